/*
 * Runs the languages list's add, edit, delete, filter, CSV and shortcut actions, plus an imported
 * file, the way the explorer starts them, against a BaseServer in a child process on a free port
 * and a new database directory. The setup adds two conditioned permissions for admin through a
 * direct DatabaseConnection, then logs the explorer in and waits for the languages list's first
 * search. Each test drives a dialog through the helpers: start selects the action row and runs it,
 * field finds a row's text component, type and pressEnter or clickOk submit. All tests share the
 * one server, database and explorer, and they use different short names.
 */
package jalrenix.base.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import sellefen.db.client.DatabaseConnection;
import sellefen.gui.GuiContainer;
import sellefen.gui.IGuiContainer;
import sellefen.gui.IGuiTextComponent;
import sellefen.gui.controls.GuiMessageBox;

import jalrenix.base.BaseAttribute;
import jalrenix.base.BaseImportDescription;
import jalrenix.base.BaseImportedData;
import jalrenix.base.BaseImportedFile;
import jalrenix.base.BaseLanguage;
import jalrenix.base.BasePermission;
import jalrenix.base.BaseTreeItem;
import jalrenix.base.BaseUser;
import jalrenix.base.client.BaseExplorer;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Records of the languages list (and an imported file) through the actions as the explorer starts them (the action row
 * selected in the explorer tree, then the action run), against a server started on a new database
 * directory. Opens windows: run under xvfb-run.
 */
public class BaseActionAddEditTest {
	/**
	 * Child server process; it stays null when the display assumption skips the class, which
	 * stopServer checks.
	 */
	private static Process server;
	/**
	 * Managable id of the languages item. It is set only after login, and the one-argument start
	 * uses it.
	 */
	private static int iLanguageId;

	@BeforeClass
	public static void startServerAndExplorer() throws Exception {
		Assume.assumeFalse("needs a display (xvfb-run)", GraphicsEnvironment.isHeadless());
		int iPort;
		// A free port: the socket takes an ephemeral port and closes, so the server can bind that
		// port afterwards.
		try (ServerSocket s = new ServerSocket(0)) {
			iPort = s.getLocalPort();
		}
		File classRoot = new File(BaseLanguage.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		// a new database under the class root (the server's working directory), its log beside it
		final File log = new File(classRoot.getParentFile(), "addedit-server.log");
		// The nanoTime suffix gives every run a fresh database directory, so records such as T1
		// from an earlier run cannot break the searches that expect one match.
		server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), "jalrenix.base.server.BaseServer", iPort + "", "dbpath",
				"db.addedit" + System.nanoTime(), "skipcompile").directory(classRoot).redirectErrorStream(true)
				.redirectOutput(log).start();
		// Polls the log every 100 ms for up to 60 s until the server prints "Started".
		waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return new String(Files.readAllBytes(log.toPath())).contains("Started");
			}
		}, 60);
		// before the login (permissions are loaded with it), as admin: a language whose short name
		// is ZZ may not be edited (conditioned permission of the edit action)
		DatabaseConnection db = DatabaseConnection.getDbConn("localhost:" + iPort, "admin", "admin123");
		BaseTreeItem item = new BaseTreeItem();
		item.sClass = BaseLanguage.class.getName();
		// The item first matches the languages tree item by class; the first hit becomes the
		// parent id of the action rows searched next.
		item.iParentPos = db.search(item, "sClass", "")[0];
		int iLangId = item.iParentPos;
		item.sClass = BaseActionAddEdit.class.getName();
		item.sComment = "-u";
		BaseAttribute attr = new BaseAttribute();
		attr.iTreeItemPos = iLangId;
		attr.sFieldName = "sShortName";
		BaseUser user = new BaseUser();
		user.sName = "admin";
		BasePermission perm = new BasePermission();
		perm.iUserPos = db.search(user, "sName", "")[0];
		// Edit rows with comment "-u" exist under many lists; the loop keeps the one whose parent
		// is the languages item.
		int[] arEditIds = db.search(item, "sClass and sComment", "");
		Object[] arEdits = db.getObjects(BaseTreeItem.class, arEditIds);
		for (int i = 0; i < arEdits.length; i++) {
			if (((BaseTreeItem) arEdits[i]).iParentPos == iLangId) {
				perm.iTreeItemPos = arEditIds[i];
			}
		}
		// The permission ties the admin user, the edit action row and the sShortName attribute
		// together, with the value "!ZZ".
		perm.iAttributePos = db.search(attr, "iTreeItemPos and sFieldName", "")[0];
		perm.sValue = "!ZZ";
		db.add(perm);
		// and only the languages T1 and T2 may be deleted (a list of allowed values)
		item.sClass = BaseActionDelete.class.getName();
		// The same perm object is reused: only the action row and the value change before the
		// second add. The search names only sClass, so the "-u" comment still in item does not
		// narrow it.
		int[] arDeleteIds = db.search(item, "sClass", "");
		Object[] arDeletes = db.getObjects(BaseTreeItem.class, arDeleteIds);
		for (int i = 0; i < arDeletes.length; i++) {
			if (((BaseTreeItem) arDeletes[i]).iParentPos == iLangId) {
				perm.iTreeItemPos = arDeleteIds[i];
			}
		}
		perm.sValue = "T1,T2";
		db.add(perm);
		// Supplies admin123 as standard input before main starts, for the password the explorer
		// reads at login.
		System.setIn(new ByteArrayInputStream("admin123\n".getBytes()));
		BaseExplorer.main(new String[] {"localhost:" + iPort, "admin"});
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return BaseExplorer.getExplorerTree() != null && BaseExplorer.getExplorerTree().getIdsCount() > 0;
			}
		}, 60);
		// after login the user's view is loaded (BaseActionShowTree$2), which starts the lists anew; then the edit id is set
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return BaseActionShowTree.iEditAttributeActionId != 0;
			}
		}, 60);
		iLanguageId = BaseTreeItem.getManagableIdFromClass(BaseLanguage.class);
		// Opens the languages list; the wait that follows keeps tests from adding rows that the
		// list's first search would replace.
		start(BaseActionShowTree.class, null);
		// the list's first search replaces its rows: the tests add theirs after its status "... found (Languages)"
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return Arrays.toString(BaseActionHideExplorerTree.stLogs.getArray()).contains("found (Languages)");
			}
		}, 60);
	}

	@AfterClass
	public static void stopServer() {
		if (server != null) {
			server.destroy();
		}
	}

	@Test
	public void addEditDelete() throws Exception {
		// The "-a" comment selects the add row of the languages actions, not the "-u" edit row.
		BaseActionAddEdit add = (BaseActionAddEdit) start(BaseActionAddEdit.class, "-a");
		type(add, "sShortName", "T1");
		type(add, "sName", "Test one");
		// Enter in the last field submits. Success shows as exactly one record for T1 and a hidden
		// dialog.
		pressEnter(add, "sName");
		final int[] arIds = search("T1");
		assertEquals(1, arIds.length);
		assertEquals("Test one", language(arIds[0]).sName);
		assertFalse(add.window.isVisible());

		// The edit action opens the record selected in the list, so the new id is selected first.
		BaseActionShowTree.getAction(iLanguageId).getTree().setSelectedId(arIds[0]);
		BaseActionAddEdit edit = (BaseActionAddEdit) start(BaseActionAddEdit.class, "-u");
		assertEquals("Test one", field(edit, "sName").getText());
		type(edit, "sName", "Test two");
		// Submits with the OK row this time, so both ways of saving are covered.
		clickOk(edit);
		assertEquals("Test two", language(arIds[0]).sName);

		BaseActionShowTree.getAction(iLanguageId).getTree().setSelectedId(arIds[0]);
		// Delete asks for confirmation and its message box waits for the answer, so it runs in
		// another thread. T1 is in the allowed values "T1,T2" of the delete permission.
		answer(new Runnable() {
			public void run() {
				try {
					start(BaseActionDelete.class, null);
				} catch (Exception ex) {
					throw new RuntimeException(ex);
				}
			}
		});
		// The record must be gone from the database and the row from the list.
		assertEquals(0, search("T1").length);
		assertFalse(BaseActionShowTree.getAction(iLanguageId).getTree().containsId(arIds[0]));
	}

	@Test
	public void requiredFieldLeftEmptyIsRefused() throws Exception {
		// sShortName is left empty, so the save must be refused: no record, and the dialog stays
		// open.
		BaseActionAddEdit add = (BaseActionAddEdit) start(BaseActionAddEdit.class, "-a");
		type(add, "sName", "Without short name");
		pressEnter(add, "sName");
		BaseLanguage lang = new BaseLanguage();
		lang.sName = "Without short name";
		assertEquals(0, lang.search("sName", "").length);
		assertTrue(add.window.isVisible());
		// Hidden so the open dialog does not stay in the way of later tests.
		add.window.setVisible(false);
	}

	@Test
	public void editRefusedByPermissionChangesNothing() throws Exception {
		// Added directly, not through the dialog, so the edit permission "!ZZ" is the only thing
		// that can refuse the save.
		int iId = addLanguage("ZZ", "Locked");
		BaseActionShowTree.getAction(iLanguageId).getTree().addId(iId);
		BaseActionShowTree.getAction(iLanguageId).getTree().setSelectedId(iId);
		BaseActionAddEdit edit = (BaseActionAddEdit) start(BaseActionAddEdit.class, "-u");
		type(edit, "sName", "Changed");
		pressEnter(edit, "sName");
		// The refused save leaves the stored name as it was.
		assertEquals("Locked", language(iId).sName);
	}

	@Test
	public void doubleClickInFieldAddsShortcutOfField() throws Exception {
		int iId = addLanguage("S1", "Shortcut one");
		BaseActionShowTree.getAction(iLanguageId).getTree().addId(iId);
		BaseActionShowTree.getAction(iLanguageId).getTree().setSelectedId(iId);
		final BaseActionAddEdit edit = (BaseActionAddEdit) start(BaseActionAddEdit.class, "-u");
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return edit.getDetailTree() != null;
			}
		}, 10);
		Component tc = (Component) field(edit, "sName");
		((GuiContainer) tc).processEventSynchron(new MouseEvent(tc, MouseEvent.MOUSE_RELEASED,
				System.currentTimeMillis(), 0, 5, 5, 2, false, MouseEvent.BUTTON1));
		// The shortcut descriptor the double click added is the last in the vector.
		BaseActionShowTree.ShortcutDescriptor desc = (BaseActionShowTree.ShortcutDescriptor) BaseActionShowTree.vecShortcutDesc.lastElement();
		assertEquals(edit.getAttributeIdFromName("sName"), desc.iAttributePos);
		// it shows the field of the row selected in the list
		assertEquals("Shortcut one", desc.labName.getText());
		edit.window.setVisible(false);
	}

	@Test
	public void filterNarrowsList() throws Exception {
		final int iF1 = addLanguage("F1", "Filter one");
		addLanguage("F2", "Filter two");
		start(BaseActionSetFilter.class, null);
		// start opens the filter dialog; getAction returns that dialog's instance for the
		// languages list.
		BaseActionSetFilter filter = BaseActionSetFilter.getAction(iLanguageId);
		type(filter, "sShortName", "F1");
		pressEnter(filter, "sShortName");
		// The list must narrow to exactly F1; F2 and every other row drop out.
		waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				int[] arIds = BaseActionShowTree.getAction(iLanguageId).getTree().getIds();
				return arIds.length == 1 && arIds[0] == iF1;
			}
		}, 10);
		// Cleared so later tests see the unfiltered list.
		filter.clearFilter();
	}

	@Test
	public void exportThenImportGivesSameValues() throws Exception {
		// Export, delete, then import: the reimported rows must carry the same names under new
		// searches.
		int[] arIds = new int[] {addLanguage("C1", "Csv one"), addLanguage("C2", "Csv two")};
		int iExportId = BaseTreeItem.getActionIdFromClass(iLanguageId, BaseActionExportToCSV.class, null);
		byte[] arCsv = new BaseActionExportToCSV().getCSV(arIds, iLanguageId, BasePermission.getPermittedAttributeIds(
				iLanguageId, iExportId, BaseExplorer.getLoggedUserId()), false);
		BaseExplorer.getDbConn().delete(BaseLanguage.class, arIds);
		assertEquals(0, search("C1").length + search("C2").length);
		int iImportId = BaseTreeItem.getActionIdFromClass(iLanguageId, BaseActionImportFromCSV.class, null);
		new BaseActionImportFromCSV().importAndGetIds(new String(arCsv, "utf-8"), iLanguageId, BasePermission
				.getPermittedAttributeIds(iLanguageId, iImportId, BaseExplorer.getLoggedUserId()),
				BaseExplorer.getLoggedUserId(), null, true);
		assertEquals("Csv one", language(search("C1")[0]).sName);
		assertEquals("Csv two", language(search("C2")[0]).sName);
	}

	@Test
	public void importedFileAddedWithChosenFileIsParsed() throws Exception {
		// A default root description, and a child where each new line becomes a row of at most 20
		// characters.
		BaseImportDescription desc = new BaseImportDescription(); // the first line to the file, each further line a row
		desc.bIsDefault = true;
		int iRootId = desc.add();
		desc = new BaseImportDescription();
		desc.iParentPos = iRootId;
		desc.bIsNewLine = true;
		desc.iValueLength = 20;
		desc.add();
		File csv = File.createTempFile("import", ".csv");
		Files.write(csv.toPath(), "name\nfirst row\n".getBytes());
		// The imported file's add row, found under the imported files item instead of the
		// languages item.
		BaseActionAddEdit add = (BaseActionAddEdit) start(BaseTreeItem.getManagableIdFromClass(BaseImportedFile.class), BaseActionAddImportedFile.class, "-a");
		type(add, "sFile", csv.getPath()); // the path the file dialog gives
		clickOk(add);
		final BaseImportedData data = new BaseImportedData();
		data.sValue = "first row";
		// Parsing may finish after the dialog closes, so this polls for up to 10 s until the data
		// row exists.
		waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return data.search("sValue", "").length == 1;
			}
		}, 10);
	}

	/** selects the action row of the languages item in the explorer tree and runs the action */
	static Runnable start(Class actionClass, String sComment) throws Exception {
		return start(iLanguageId, actionClass, sComment);
	}

	static Runnable start(int iManagableId, Class actionClass, String sComment) throws Exception {
		// The comment tells rows of the same class apart, such as "-a" add and "-u" edit.
		int iActionId = BaseTreeItem.getActionIdFromClass(iManagableId, actionClass, sComment);
		BaseExplorer.getExplorerTree().setSelectedId(iActionId);
		// A new instance of the row's action class runs synchronously on the calling thread and is
		// returned for the tests to inspect.
		Runnable action = (Runnable) BaseTreeItem.getTreeItem(iActionId).getNewClassInstance();
		action.run();
		return action;
	}

	/** runs the job, which asks a question, and answers it with Yes */
	private static void answer(Runnable job) throws Exception {
		Thread t = new Thread(job);
		t.start();
		GuiMessageBox mb = null;
		// Looks through every frame each 100 ms, for up to 10 s, for a visible message box.
		for (int i = 0; i < 100 && mb == null; i++) {
			Thread.sleep(100);
			for (int j = 0; j < Frame.getFrames().length && mb == null; j++) {
				mb = findMessageBox(Frame.getFrames()[j]);
			}
		}
		assertNotNull(mb);
		GuiContainer.sendMouseClickedEventToComponent((Component) mb.butYes, null);
		// Waits at most 10 s for the job to end after Yes is clicked.
		t.join(10000);
	}

	/**
	 * Depth-first search; returns the first visible message box, or null.
	 */
	private static GuiMessageBox findMessageBox(Container parent) {
		Component[] arChilds = parent.getComponents();
		for (int i = 0; i < arChilds.length; i++) {
			if (arChilds[i] instanceof GuiMessageBox && arChilds[i].isVisible()) {
				return (GuiMessageBox) arChilds[i];
			} else if (arChilds[i] instanceof Container) {
				GuiMessageBox mb = findMessageBox((Container) arChilds[i]);
				if (mb != null) {
					return mb;
				}
			}
		}
		return null;
	}

	/** the text field of the row of the field, as the dialog renders it */
	private static IGuiTextComponent field(final BaseActionAddEdit action, String sFieldName) throws Exception {
		// Each field row carries its attribute id as text data, which identifies the row.
		final String sRowData = action.getAttributeIdFromName(sFieldName) + "";
		final IGuiTextComponent[] arTc = new IGuiTextComponent[1];
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// the window may open narrower than its rows (see notes), a user widens it then
				IGuiContainer window = action.getDetailTree().getParentInternalWindow();
				// A window under 100 pixels wide is widened to 500 by 300, as a user would.
				if (window.getSize().width < 100) {
					window.setSize(500, 300);
				}
				// Redrawing and flushing makes the rows build their components before the search.
				action.getDetailTree().redrawAllRows();
				action.getDetailTree().flushRedraw();
				arTc[0] = findField((Container) action.getDetailTree().getRowParent(), sRowData);
				return arTc[0] != null;
			}
		}, 10);
		return arTc[0];
	}

	/**
	 * Returns the first text component inside the row whose data matches, searching the children
	 * depth-first.
	 */
	private static IGuiTextComponent findField(Container parent, String sRowData) {
		Component[] arChilds = parent.getComponents();
		for (int i = 0; i < arChilds.length; i++) {
			if (arChilds[i] instanceof IGuiContainer && sRowData.equals(((IGuiContainer) arChilds[i]).getData())) {
				Component[] arRowChilds = ((Container) arChilds[i]).getComponents();
				for (int j = 0; j < arRowChilds.length; j++) {
					if (arRowChilds[j] instanceof IGuiTextComponent) {
						return (IGuiTextComponent) arRowChilds[j];
					}
				}
			} else if (arChilds[i] instanceof Container) {
				IGuiTextComponent tc = findField((Container) arChilds[i], sRowData);
				if (tc != null) {
					return tc;
				}
			}
		}
		return null;
	}

	/** types the text and leaves the field */
	private static void type(BaseActionAddEdit action, String sFieldName, String sText) throws Exception {
		IGuiTextComponent tc = field(action, sFieldName);
		((GuiContainer) tc).processEventSynchron(new FocusEvent((Component) tc, FocusEvent.FOCUS_GAINED));
		tc.setText(sText);
		((GuiContainer) tc).processEventSynchron(new FocusEvent((Component) tc, FocusEvent.FOCUS_LOST));
	}

	private static void pressEnter(BaseActionAddEdit action, String sFieldName) throws Exception {
		IGuiTextComponent tc = field(action, sFieldName);
		((GuiContainer) tc).processEventSynchron(new KeyEvent((Component) tc, KeyEvent.KEY_RELEASED,
				System.currentTimeMillis(), 0, KeyEvent.VK_ENTER, '\n'));
	}

	/** a click on the OK row (the action's name) of the dialog */
	private static void clickOk(final BaseActionAddEdit action) throws Exception {
		// The OK row shows the action item's name as its text.
		final String sOk = BaseTreeItem.getTreeItem(action.iActionItemId).sName;
		final IGuiContainer[] arLabOk = new IGuiContainer[1];
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				action.getDetailTree().flushRedraw();
				arLabOk[0] = findText((Container) action.getDetailTree().getRowParent(), sOk);
				return arLabOk[0] != null;
			}
		}, 10);
		GuiContainer.sendMouseClickedEventToComponent((Component) arLabOk[0], null);
	}

	private static IGuiContainer findText(Container parent, String sText) {
		Component[] arChilds = parent.getComponents();
		for (int i = 0; i < arChilds.length; i++) {
			if (arChilds[i] instanceof IGuiContainer && sText.equals(((IGuiContainer) arChilds[i]).getText())
					&& !(arChilds[i] instanceof IGuiTextComponent)) {
				return (IGuiContainer) arChilds[i];
			} else if (arChilds[i] instanceof Container) {
				IGuiContainer cont = findText((Container) arChilds[i], sText);
				if (cont != null) {
					return cont;
				}
			}
		}
		return null;
	}

	private static int addLanguage(String sShortName, String sName) throws Exception {
		BaseLanguage lang = new BaseLanguage();
		lang.sShortName = sShortName;
		lang.sName = sName;
		return lang.add();
	}

	private static int[] search(String sShortName) throws Exception {
		BaseLanguage lang = new BaseLanguage();
		lang.sShortName = sShortName;
		return lang.search("sShortName", "");
	}

	private static BaseLanguage language(int iId) throws Exception {
		// Clearing the cache makes getObject read the record from the server, not an older cached
		// copy.
		BaseExplorer.getDbConn().clearCache(BaseLanguage.class, new int[] {iId});
		return (BaseLanguage) new BaseLanguage().getObject(iId);
	}

	private static void waitFor(Callable<Boolean> condition, int iSeconds) throws Exception {
		// Polls iSeconds times 10 at 100 ms, so 60 gives up to 600 polls, about 60 s; the last
		// assert reports a timeout.
		for (int i = 0; i < iSeconds * 10 && !condition.call(); i++) {
			Thread.sleep(100);
		}
		assertTrue(condition.call());
	}
}
