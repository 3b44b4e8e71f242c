/*
 * Declares what a servlet registration supplies: the servlet, an IP filter string, a read-size
 * limit, a header check and a response callback.
 */
package sellefen.as.server;

import sellefen.as.client.IServlet;

import java.util.Properties;

public interface IServletDescriptor {
	public IServlet	getServlet();
	public String 	getIPFilter();
	public void		onResponse(byte[] arIn, byte[] arOut);
	public int 		getMaxReadBytes();
	public void		checkHeader(Properties ptHead) throws Exception;
}
