package jalrenix.base.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import sellefen.gui.GuiContainer;
import sellefen.gui.IGuiContainer;
import sellefen.gui.IGuiTable;
import sellefen.gui.IGuiTree;
import sellefen.gui.controls.GuiMessageBox;

import jalrenix.base.BaseAttributeType;
import jalrenix.base.BaseIPSetting;
import jalrenix.base.BasePermission;
import jalrenix.base.BaseTreeItem;
import jalrenix.base.actions.BaseActionPrint;
import jalrenix.base.actions.BaseActionShowGroupedTotal;
import jalrenix.base.actions.BaseActionShowTree;
import jalrenix.base.actions.BaseActionShowTreeItemTree;
import jalrenix.base.client.controls.LoginPanel;
import jalrenix.base.client.controls.ManagableReport;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.event.KeyEvent;
import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Starts a server with the initial data in its own process (in this JVM BaseExplorer.bIsRunningOnServer
 * stays false), opens the explorer against it and logs in through the login panel: first with a wrong
 * password, then with the right one, then uses lists of the logged-in explorer. Needs a display (xvfb-run).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BaseExplorerTest {
	static Process server;

	@BeforeClass
	public static void startServerAndExplorer() throws Exception {
		new BaseExplorer(new Frame(), "127.0.0.1:" + startServer(), false);
	}

	/** Starts the server on a new database in a temporary folder; returns its port. */
	static int startServer() throws Exception {
		Assume.assumeFalse("needs a display", GraphicsEnvironment.isHeadless());
		File dir = Files.createTempDirectory("jalrenix-explorer").toFile();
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
		return iPort;
	}

	@AfterClass
	public static void stopServer() throws Exception {
		if (server != null) {
			server.destroy();
			server.waitFor();
		}
	}

	@Test
	public void a_wrongPasswordShowsErrorAndKeepsLoginPanel() throws Exception {
		LoginPanel loginControl = (LoginPanel) waitFor(LoginPanel.class);
		login(loginControl, "wrong");
		GuiMessageBox mb = (GuiMessageBox) waitFor(GuiMessageBox.class);
		assertTrue(mb.labText.getText(), mb.labText.getText().startsWith("Login failed."));
		GuiContainer.sendMouseClickedEventToComponent((Component) mb.butYes, null);
		assertEquals(0, BaseExplorer.getLoggedUserId());
		assertEquals(BaseExplorer.panBase, loginControl.getParent());
		assertEquals("", loginControl.tcPassword.getText());
	}

	@Test
	public void b_rightPasswordBuildsTreeOfPermittedItems() throws Exception {
		login((LoginPanel) waitFor(LoginPanel.class), "admin123");
		for (int i = 0; i < 600 && (BaseExplorer.getExplorerTree() == null || BaseExplorer.getExplorerTree().getIdsCount() == 0); i++) {
			Thread.sleep(100);
		}
		assertNotNull(BaseExplorer.getExplorerTree());
		assertTrue(BaseExplorer.getLoggedUserId() > 0);
		assertTrue(BaseExplorer.getLastUpdateTime() > 0);
		int[] arPermitted = new BasePermission().getPermittedTreeItemIds(BaseExplorer.getLoggedUserId());
		int[] arShown = BaseExplorer.getExplorerTree().getChildIds(0, true, false);
		Arrays.sort(arPermitted);
		Arrays.sort(arShown);
		assertTrue(arShown.length > 10);
		assertArrayEquals(arPermitted, arShown);
	}

	@Test
	public void c_printOfSelectedRowsOpensAUsableWindowWithTheRowsBelowTheTitle() throws Exception {
		int iManagableId = BaseTreeItem.getManagableIdFromClass(BaseAttributeType.class);
		BaseActionShowTree action = BaseActionShowTree.getAction(iManagableId);
		action.doSearch(false);
		for (int i = 0; i < 100 && action.getTree().getIdsCount() == 0; i++) {
			Thread.sleep(100);
		}
		action.getTree().setSelected(true);
		BaseActionPrint.showReport(action.getTree(), iManagableId, "Attribute types");
		ManagableReport report = (ManagableReport) waitFor(ManagableReport.class);
		// no bounds are stored for the new user's print window: it still gets a usable size
		Component win = (Component) report.getParentInternalWindow();
		assertTrue(win.getSize().toString(), win.getSize().width >= 720 && win.getSize().height >= 480);
		IGuiTable table = (IGuiTable) find((Container) report.panBase, IGuiTable.class);
		Component header = (Component) report.panHeader;
		assertTrue(((Component) table).getLocation().y >= header.getLocation().y + header.getSize().height);
		assertTrue(((Component) table).getSize().height >= table.getMaxHeight());
	}

	@Test
	public void c_treeItemsShowTheirTree() throws Exception {
		// the one show-tree action of the tree items, as their "Tree" action and every selection finds it
		assertTrue(BaseActionShowTree.getAction(BaseTreeItem.getManagableIdFromClass(BaseTreeItem.class)) instanceof BaseActionShowTreeItemTree);
	}

	@Test
	public void d_trafficPerUserGroupsTheIpSettingsByUser() throws Exception {
		// the seeded grouped total sums the long byte counters of the IP settings per last user
		BaseIPSetting ip = new BaseIPSetting();
		ip.sIP = "10.1.2.3";
		ip.iLastUserPos = BaseExplorer.getLoggedUserId();
		ip.lReceivedBytes = 5000000000L;
		int iIpSettingsId = BaseTreeItem.getManagableIdFromClass(BaseIPSetting.class);
		BaseTreeItem traffic = BaseTreeItem.getTreeItem(BaseTreeItem.getActionIdFromClass(iIpSettingsId, BaseActionShowGroupedTotal.class, null));
		IGuiTree tree = new BaseActionShowGroupedTotal().getTree(new int[] {ip.add()}, iIpSettingsId, traffic.sComment);
		assertTrue(tree.containsId(BaseExplorer.getLoggedUserId()));
	}

	static void login(LoginPanel loginControl, String sPassword) throws Exception {
		for (int i = 0; i < 100 && !loginControl.tcPassword.getEditable(); i++) {
			Thread.sleep(100);
		}
		loginControl.tcUsername.setText("admin");
		loginControl.tcPassword.setText(sPassword);
		final GuiContainer tc = (GuiContainer) loginControl.tcPassword;
		// to the field itself (AWT's dispatchEvent hands key events to the focus owner, which may not be the field
		// yet), in a thread of its own as the event queue would: the login's message box waits for its answer
		new Thread() {
			public void run() {
				tc.processEventSynchron(new KeyEvent(tc, KeyEvent.KEY_RELEASED, System.currentTimeMillis(), 0, KeyEvent.VK_ENTER, '\n'));
			}
		}.start();
	}

	static IGuiContainer waitFor(Class cl) throws Exception {
		for (int i = 0; i < 300; i++) {
			Component comp = BaseExplorer.panBase == null ? null : find((Container) BaseExplorer.panBase, cl);
			if (comp != null) {
				return (IGuiContainer) comp;
			}
			Thread.sleep(100);
		}
		throw new AssertionError("no " + cl.getName() + " shown");
	}

	private static Component find(Container parent, Class cl) {
		Component[] arChilds = parent.getComponents();
		for (int i = 0; i < arChilds.length; i++) {
			Component comp = cl.isInstance(arChilds[i]) && arChilds[i].isVisible() ? arChilds[i]
					: arChilds[i] instanceof Container ? find((Container) arChilds[i], cl) : null;
			if (comp != null) {
				return comp;
			}
		}
		return null;
	}
}
