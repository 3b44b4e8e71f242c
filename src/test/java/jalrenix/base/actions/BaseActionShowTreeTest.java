package jalrenix.base.actions;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import sellefen.gui.GuiContainer;

import jalrenix.base.BaseTreeItem;
import jalrenix.base.BaseUser;
import jalrenix.base.client.BaseExplorer;

import java.awt.Component;
import java.awt.GraphicsEnvironment;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.Test;

/**
 * A shortcut made from the selected rows of a list, against a server on a new database and a
 * logged-in explorer. Opens windows: run under xvfb-run.
 */
public class BaseActionShowTreeTest {
	private static Process server;

	@Test
	public void shortcutOfSelectedRowsShowsItsNameAndCtrlKeyRunsIt() throws Exception {
		Assume.assumeFalse("needs a display (xvfb-run)", GraphicsEnvironment.isHeadless());
		int iPort;
		try (ServerSocket s = new ServerSocket(0)) {
			iPort = s.getLocalPort();
		}
		File classRoot = new File(BaseUser.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		File log = new File(classRoot.getParentFile(), "showtree-server.log");
		server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), "jalrenix.base.server.BaseServer", iPort + "", "dbpath",
				"db.showtree" + System.nanoTime(), "skipcompile").directory(classRoot).redirectErrorStream(true)
				.redirectOutput(log).start();
		for (int i = 0; i < 600 && !new String(Files.readAllBytes(log.toPath())).contains("Started"); i++) {
			Thread.sleep(100);
		}
		System.setIn(new ByteArrayInputStream("admin123\n".getBytes()));
		BaseExplorer.main(new String[] {"localhost:" + iPort, "admin"});
		for (int i = 0; i < 600 && (BaseExplorer.getExplorerTree() == null || BaseExplorer.getExplorerTree().getIdsCount() == 0); i++) {
			Thread.sleep(100);
		}
		// after login the user's view is loaded (BaseActionShowTree$2), which starts the lists anew; then the edit id is set
		for (int i = 0; i < 600 && BaseActionShowTree.iEditAttributeActionId == 0; i++) {
			Thread.sleep(100);
		}
		BaseActionShowTree action = BaseActionShowTree.getAction(BaseTreeItem.getManagableIdFromClass(BaseUser.class));
		action.doSearch(true);
		for (int i = 0; i < 100 && action.getTree().getIdsCount() == 0; i++) {
			Thread.sleep(100);
		}
		int[] arSelIds = {action.getTree().getIds()[0]};
		action.getTree().setSelectedId(arSelIds[0]);
		action.addShortcut();
		BaseActionShowTree.ShortcutDescriptor desc = (BaseActionShowTree.ShortcutDescriptor) BaseActionShowTree.vecShortcutDesc.lastElement();
		// the shortcut window shows the list's name and has a size
		assertEquals("Users", desc.labName.getText());
		assertTrue(desc.win.getSize().width > 0 && desc.win.getSize().height > 0);
		// Ctrl+J runs the shortcut: the hidden list comes back with the rows of the shortcut selected
		desc.chShortcut = 'J';
		desc.addKeyboardShortcut();
		action.getTree().getParentInternalWindow().setVisible(false);
		action.getTree().setSelectedId(-1);
		Component cont = (Component) BaseExplorer.getExplorerTree();
		((GuiContainer) cont).processEventSynchron(new KeyEvent(cont, KeyEvent.KEY_RELEASED, System.currentTimeMillis(),
				InputEvent.CTRL_DOWN_MASK, KeyEvent.VK_J, 'j'));
		for (int i = 0; i < 50 && !action.getTree().getParentInternalWindow().isVisible(); i++) {
			Thread.sleep(100);
		}
		Thread.sleep(1000);
		assertTrue(action.getTree().getParentInternalWindow().isVisible());
		assertArrayEquals(arSelIds, action.getTree().getSelectedIds());
	}

	@AfterClass
	public static void stopServer() throws Exception {
		if (server != null) {
			server.destroy();
			server.waitFor();
		}
	}
}
