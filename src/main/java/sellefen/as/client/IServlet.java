/*
 * Declares one handler that turns request bytes into response bytes.
 */
package sellefen.as.client;

public interface IServlet {
	public byte[] handleRequest(final byte[] arIn) throws Exception;
}
