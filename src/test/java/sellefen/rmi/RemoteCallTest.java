/*
 * Runs a real call over loopback. It opens a service with RMIServlet on a free port and uses a
 * fresh database directory. It then stores, searches and reads a Note through DatabaseConnection,
 * and calls the static check method through RMIClient. The finally block shuts the service down
 * and restores the old database directory.
 */
package sellefen.rmi;

import static org.junit.Assert.*;

import java.io.File;
import java.net.ServerSocket;

import org.junit.Test;

import sellefen.as.server.ISocketProcessorListener;
import sellefen.as.server.ServerManager;
import sellefen.db.client.DatabaseConnection;
import sellefen.db.server.Database;
import sellefen.rmi.client.IRMIClient;
import sellefen.rmi.client.RMIClient;
import sellefen.rmi.server.RMIServlet;
import sellefen.util.HandledException;

/**
 * A remote call over loopback: DatabaseConnection/RMIClient -> ServerManager/SocketProcessor -> RMIServlet.
 */
public class RemoteCallTest {

	/**
	 * Serializable so it can be sent to the server and stored there.
	 */
	public static class Note implements java.io.Serializable {
		public String sText;
		public int iPrio;
	}

	/**
	 * Called remotely by name, because the client names RemoteCallTest as its target class.
	 */
	public static int check(String s) throws Exception {
		if (s.length() == 0) {
			throw new IllegalArgumentException("empty text");
		}
		return s.length();
	}

	@Test
	public void addSearchAndExceptionThroughServer() throws Exception {
		int iPort;
		// Binding port 0 yields a free port; the socket is closed so the service can bind that
		// port.
		try (ServerSocket sock = new ServerSocket(0)) {
			iPort = sock.getLocalPort();
		}
		String sOldDir = Database.getDbDirectory();
		// nanoTime makes the directory new for each run, so stored data from earlier runs cannot
		// change the search result.
		Database.setDbDirectory("target" + File.separator + "rmitest" + System.nanoTime());
		// stand-in for the server's listener: one user with its password
		ServerManager.addService(iPort, new ISocketProcessorListener() {
			public void onReadFromIP(String sIP, byte[] arRequest) {
			}
			public void onWriteToIP(String sIP, byte[] arAnswer, String sCall) {
			}
			public boolean isIpBlocked(String sIP) {
				return false;
			}
			public String getPassword(String sIP, String sKeyRequest) throws Exception {
				// Only key requests starting with "tester" get a password; any other request fails
				// as an unknown user.
				if (!sKeyRequest.startsWith("tester")) {
					throw new HandledException("User not found");
				}
				return "secret1";
			}
		}, new RMIServlet());
		try {
			DatabaseConnection conn = DatabaseConnection.getDbConn("127.0.0.1:" + iPort, "tester", "secret1");
			Note note = new Note();
			note.sText = "call Bob";
			note.iPrio = 2;
			int iPos = conn.add(note);
			assertTrue(iPos > 0);
			Note query = new Note();
			query.sText = "call";
			// A query with only "call" set is expected to find exactly the one stored note.
			assertArrayEquals(new int[] {iPos}, conn.search(query));
			assertEquals("call Bob", ((Note) conn.getObject(Note.class, iPos)).sText);

			IRMIClient client = RMIClient.getRmiClient("127.0.0.1:" + iPort, RemoteCallTest.class.getName(), "tester", "secret1");
			// "abc" has length 3.
			assertEquals(Integer.valueOf(3), client.callSynchron("check", "abc"));
			try {
				client.callSynchron("check", "");
				fail();
			} catch (IllegalArgumentException ex) {
				assertEquals("empty text", ex.getMessage());
			}
			try {
				// check has no two-argument form, so the client receives NoSuchMethodException.
				client.callSynchron("check", "a", "b");
				fail();
			} catch (NoSuchMethodException ex) {
			}
		} finally {
			ServerManager.exitService(iPort);
			Database.setDbDirectory(sOldDir);
		}
	}
}
