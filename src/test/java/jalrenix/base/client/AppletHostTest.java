package jalrenix.base.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import jalrenix.base.client.controls.LoginPanel;

import org.junit.AfterClass;
import org.junit.Test;

/**
 * The applet in AppletHost against a server on a new database: after the login the frame shows the
 * title that the applet gives its page. Needs a display (xvfb-run).
 */
public class AppletHostTest {
	@Test
	public void loginInAppletSetsTitleOfFrame() throws Exception {
		int iPort = BaseExplorerTest.startServer();
		AppletHost.main(new String[] {"http://127.0.0.1:" + iPort + "/primary/"});
		BaseExplorerTest.login((LoginPanel) BaseExplorerTest.waitFor(LoginPanel.class), "admin123");
		for (int i = 0; i < 300 && !"admin".equals(BaseExplorer.getParentFrame().getTitle()); i++) {
			Thread.sleep(100);
		}
		assertEquals("admin", BaseExplorer.getParentFrame().getTitle());
	}

	static boolean bMarkerInitialised;

	static class Marker {
		static {
			bMarkerInitialised = true;
		}
	}

	@Test
	public void processorOfTheLinkMustBeAProcessor() throws Exception {
		try {
			AppletStarter.checkProcessor("http://127.0.0.1/primary/?processor=" + Marker.class.getName() + "&x");
			fail();
		} catch (ClassCastException ex) {
			assertFalse(bMarkerInitialised);
		}
	}

	@AfterClass
	public static void stopServer() throws Exception {
		BaseExplorerTest.stopServer();
	}
}
