/*
 * Declares callbacks for bytes read from and written to an IP, an IP-block query, and password
 * lookup by user and encryption.
 */
package sellefen.as.server;

public interface ISocketProcessorListener {
	public void		onReadFromIP(String sIP, byte[] arRequest) throws Exception;
	public void		onWriteToIP(String sIP, byte[] arAnswer, String sUser) throws Exception;
	public boolean	isIpBlocked(String sIP) throws Exception;
	public String	getPassword(String sUser, String sEncryption) throws Exception;
}
