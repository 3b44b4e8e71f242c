package jalrenix.base.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import jalrenix.base.client.controls.LoginPanel;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.Test;

/**
 * The applet in AppletHost against a server on a new database: after the login the frame shows the
 * title that the applet gives its page. Needs a display (xvfb-run).
 */
public class AppletHostTest {
	static Process server;

	@Test
	public void loginInAppletSetsTitleOfFrame() throws Exception {
		Assume.assumeFalse("needs a display", GraphicsEnvironment.isHeadless());
		File dir = Files.createTempDirectory("jalrenix-applethost").toFile();
		int iPort;
		try (ServerSocket socket = new ServerSocket(0)) {
			iPort = socket.getLocalPort();
		}
		server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Djava.awt.headless=true", "-cp", System.getProperty("java.class.path"),
				"jalrenix.base.server.BaseServer", String.valueOf(iPort), "skipcompile").directory(dir).redirectErrorStream(true).redirectOutput(new File(dir, "server.log")).start();
		for (long lEnd = System.currentTimeMillis() + 60000; ; Thread.sleep(500)) {
			try (Socket socket = new Socket("127.0.0.1", iPort)) {
				break;
			} catch (Exception ex) {
				assertTrue("no server on port " + iPort, System.currentTimeMillis() < lEnd && server.isAlive());
			}
		}
		AppletHost.main(new String[] {"http://127.0.0.1:" + iPort + "/primary/"});
		BaseExplorerTest.login((LoginPanel) BaseExplorerTest.waitFor(LoginPanel.class), "admin123");
		for (int i = 0; i < 300 && !"admin".equals(BaseExplorer.getParentFrame().getTitle()); i++) {
			Thread.sleep(100);
		}
		assertEquals("admin", BaseExplorer.getParentFrame().getTitle());
	}

	@AfterClass
	public static void stopServer() throws Exception {
		if (server != null) {
			server.destroy();
			server.waitFor();
		}
	}
}
