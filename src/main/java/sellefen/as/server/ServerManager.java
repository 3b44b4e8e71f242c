/*
 * Keeps a static, port-keyed table of processors built by SocketProcessor.create, so a service can
 * be started on a port and later stopped by that port number. The shorter addService overloads
 * pass a null listener, a null servlet and SSL off.
 */
package sellefen.as.server;

import sellefen.as.client.IServlet;
import sellefen.util.IExitable;

import java.util.Hashtable;

public class ServerManager  {
	private static Hashtable htPortAndExitable;

	static {
		htPortAndExitable	= new Hashtable();
	}

	private ServerManager() {
	}

	public static void addService(int iPort) throws Exception {
		addService(iPort, null, null);
	}

	public static void addService(int iPort, final ISocketProcessorListener listener, final IServlet defaultServlet)
		throws Exception {

		addService(iPort, listener, defaultServlet, false);
	}

	public static void addService(
		int iPort,
		final ISocketProcessorListener listener,
		final IServlet defaultServlet,
		boolean bIsSSL)
		throws Exception {

		// The processor is stored under the port, and it must implement IExitable for exitService
		// to stop it. Adding the same port again replaces the stored entry.
		htPortAndExitable.put(
				new Integer(iPort),
				SocketProcessor.create(iPort, listener, defaultServlet, bIsSSL));

	}

	public static void exitService(int iPort) {
		// Any failure is swallowed, including an unknown port whose lookup gives null. The entry
		// stays in the table after exit.
		try {
			((IExitable)htPortAndExitable.get(new Integer(iPort))).exit();
		} catch (Exception ex) {}
	}

}
