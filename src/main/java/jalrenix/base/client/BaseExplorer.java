package jalrenix.base.client;

import sellefen.as.client.ConnectionToServer;
import sellefen.db.client.DatabaseConnection;
import sellefen.gui.DesignerGuiFrame;
import sellefen.gui.GuiContainer;
import sellefen.gui.IGuiContainer;
import sellefen.gui.IGuiTable;
import sellefen.gui.IGuiTextComponent;
import sellefen.gui.IGuiTree;
import sellefen.gui.MessageBox;
import sellefen.rmi.client.IRMIClient;
import sellefen.util.HandledException;
import sellefen.util.IProcessorWithoutReturn;
import sellefen.util.ThreadsPool;

import jalrenix.base.BaseAttribute;
import jalrenix.base.BaseObjectWithChilds;
import jalrenix.base.BasePermission;
import jalrenix.base.BaseProperty;
import jalrenix.base.BaseTooltip;
import jalrenix.base.BaseTreeItem;
import jalrenix.base.BaseUser;
import jalrenix.base.actions.BaseActionAddEdit;
import jalrenix.base.actions.BaseActionChangeFonts;
import jalrenix.base.actions.BaseActionHideExplorerTree;
import jalrenix.base.actions.BaseActionSetFilter;
import jalrenix.base.actions.BaseActionShowTree;
import jalrenix.base.actions.BaseActionShowTreeItemTree;
import jalrenix.base.client.controls.LoginPanel;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

/**
 * Main class of the explorer client. It opens the main window and the login panel, builds the
 * explorer tree after a good login and holds the static state the actions use.
 * Start: java jalrenix.base.client.BaseExplorer [server url [username]]
 */
public class BaseExplorer {
	public static final long START_TIME = System.currentTimeMillis();
	// the server sets BaseObjectWithChilds' flag before any project class is loaded
	public static boolean bIsRunningOnServer = BaseObjectWithChilds.isRunningOnServer();
	static boolean bIsApplet;
	static IGuiTree explorerTree;
	static String sUsername;
	static String sPassword;
	static String sDbUrl;
	static Frame parentFrame;
	static IGuiContainer panBase;
	static BaseExplorerPanel pan;
	static DatabaseConnection dbConn;
	static Hashtable htExitRunnables = new Hashtable();
	public static IProcessorWithoutReturn loginProcessor;
	static int iTrackingUserId;
	static int iLoggedUserId;
	static int iOpenConnections;
	static double dAverageConnectionSpeed;
	static Class<?> baseTreeItemClass;
	static long lLastUpdateTime;
	static long lRequestStartTime;
	/** window positions per user: key is "<key>/<tree item id>", value the Rectangle of the window */
	static final String POSITIONS_KEY = "windowPositions";
	static Hashtable htKeyWithBounds = new Hashtable();
	static Hashtable htKeyWithWindow = new Hashtable();
	Hashtable htContainerWithRedrawProcessor = new Hashtable();
	int iStatusLocationX;

	BaseExplorer(Frame parentFrame, String sDbUrl, boolean bIsApplet) {
		BaseExplorer.parentFrame = parentFrame;
		BaseExplorer.sDbUrl = sDbUrl;
		BaseExplorer.bIsApplet = bIsApplet;
		loadDefaultFont();
		pan = new BaseExplorerPanel(this, parentFrame);
		panBase = GuiContainer.createContainer();
		pan.add((Component) panBase);
		// on top of the applet, which an applet's frame already holds
		parentFrame.add(pan, 0);
		MessageBox.setDefaultOwner(panBase);
		if (!bIsApplet) {
			parentFrame.addWindowListener(new ExplorerWindowListener(this));
		}
		GuiContainer.addGlobalMouseListener(new TranslationEditListener(this));
		// connection status: errors and texts go to showStatus, percentages drive the two bars
		ConnectionToServer.setDefaultProcessor(new IProcessorWithoutReturn() {
			public void process(Object o) {
				if (o instanceof Throwable) {
					showStatus((Throwable) o);
				} else if (o instanceof String) {
					showStatus((String) o);
				} else if (o instanceof Integer) {
					long lNow = System.currentTimeMillis();
					if (((Integer) o).intValue() == 0) {
						iOpenConnections++;
						lRequestStartTime = lNow;
					} else if (((Integer) o).intValue() == 100) {
						iOpenConnections = Math.max(0, iOpenConnections - 1);
						lLastUpdateTime = lNow;
						// 1 for an instant reply, 0.5 for a reply after one second
						dAverageConnectionSpeed = (dAverageConnectionSpeed + 1000.0 / (1000 + Math.max(0, lNow - lRequestStartTime))) / 2;
					}
					pan.repaint();
				}
			}
		});
		pan.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		parentFrame.validate();
		parentFrame.setVisible(true);
		// the login waits for the user, so it runs apart from the caller (the applet loads its
		// resources meanwhile)
		ThreadsPool.runOnes(new Runnable() {
			public void run() {
				openLoginDialog();
			}
		});
	}

	public static void main(String[] args) {
		Frame frame = new Frame("Explorer");
		frame.setSize(800, 600);
		frame.setLocationRelativeTo(null);
		if (args.length > 1) {
			sUsername = args[1];
		}
		new BaseExplorer(frame, args.length > 0 ? args[0] : "localhost", false);
	}

	public static void showStatus(String s) {
		if (s != null && s.length() > 0) {
			System.out.println(s);
			if (!bIsRunningOnServer) {
				BaseActionHideExplorerTree.addLog(s);
			}
		}
	}

	public static void showStatus(Throwable th) {
		HandledException.onException(th);
		showStatus(String.valueOf(th));
	}

	public static IGuiTree getExplorerTree() {
		return explorerTree;
	}

	public static DatabaseConnection getDbConn() {
		return dbConn;
	}

	public static int getLoggedUserId() {
		return iLoggedUserId;
	}

	/**
	 * RMI client of the calling class: frames of this class are skipped, so a call without a
	 * function name reaches the same-named method of the caller on the server.
	 */
	public static IRMIClient getRMIClient() throws Exception {
		StackTraceElement[] arStack = Thread.currentThread().getStackTrace();
		for (int i = 2; i < arStack.length; i++) {
			if (!arStack[i].getClassName().equals(BaseExplorer.class.getName())) {
				return BaseObjectWithChilds.getRMIClient(Class.forName(arStack[i].getClassName()));
			}
		}
		return null;
	}

	public static Date getServerTime() {
		return new Date();
	}

	/**
	 * Applies the stored bounds of (key, tree item) to the window and remembers the window, so
	 * that savePositionProperties stores its bounds. Returns false if no bounds are stored; the window
	 * is then sized and centred.
	 */
	public static boolean managePositions(String sKey, IGuiContainer window, int iTreeItemId) {
		String sFullKey = sKey + "/" + iTreeItemId;
		htKeyWithWindow.put(sFullKey, window);
		Rectangle rect = (Rectangle) htKeyWithBounds.get(sFullKey);
		if (rect == null) {
			// none stored: the window gets at least a usable size, centred in the frame as createTreeWindow does
			Dimension dim = new Dimension(Math.max(720, ((Component) window).getSize().width), Math.max(480, ((Component) window).getSize().height));
			((Component) window).setBounds((parentFrame.getSize().width - dim.width) / 2, (parentFrame.getSize().height - dim.height) / 2, dim.width, dim.height);
			return false;
		}
		((Component) window).setBounds(rect);
		return true;
	}

	public static void addExitRunnable(Runnable r) {
		htExitRunnables.put(r.getClass(), r);
	}

	/**
	 * Runs every exit runnable and keeps them; a failing one does not stop the others.
	 */
	public static void runExitRunnables() {
		for (Enumeration en = htExitRunnables.elements(); en.hasMoreElements();) {
			try {
				((Runnable) en.nextElement()).run();
			} catch (Exception ex) {
				showStatus(ex);
			}
		}
	}

	/**
	 * Adds the shortcut of the attribute iId, as the list menu's "Add attribute as 'shortcut'": it
	 * shows the attribute's value of the row selected in the list of its tree item. Called after
	 * BaseTreeItem.addToHistory from the fields of BaseActionAddEdit: a double-click on a field or
	 * its label (bFlag false) adds one; the focus of an attachment field (bFlag true), which comes
	 * again on each visit of the field, adds one only while no shortcut of the attribute is shown.
	 */
	public static void addShortcut(int iId, int[] arSelIds, boolean bFlag) throws Exception {
		BaseActionShowTree.ShortcutDescriptor[] arShown = BaseActionShowTree.ShortcutDescriptor.getVisibleDescriptors();
		for (int i = 0; bFlag && i < arShown.length; i++) {
			if (arShown[i].iAttributePos == iId) {
				return;
			}
		}
		BaseAttribute attr = BaseAttribute.getAttribute(iId);
		BaseActionShowTree.ShortcutDescriptor desc = new BaseActionShowTree.ShortcutDescriptor();
		desc.iManagableId = attr.iTreeItemPos;
		desc.arSelIds = arSelIds;
		desc.sName = attr.sLabel;
		desc.iAttributePos = iId;
		desc.bIsBackgroundElement = true;
		BaseActionShowTree.addShortcut(desc);
	}

	/**
	 * The panel paints through a grayscale buffer when its name is "true".
	 */
	public static void setColorDisabled(boolean bDisabled) {
		if (pan != null) {
			pan.setName(String.valueOf(bDisabled));
			pan.invalidate();
			pan.repaint();
		}
	}

	public static Frame getParentFrame() {
		return parentFrame;
	}

	public static String getStackTrace(Throwable th) {
		StringWriter sw = new StringWriter();
		th.printStackTrace(new PrintWriter(sw));
		return sw.toString();
	}

	/**
	 * Reads the window positions of the user: one line per window, "key<TAB>x<TAB>y<TAB>width<TAB>height".
	 */
	public static void loadPositionProperties(int iUserPos) {
		try {
			htKeyWithBounds.clear();
			StringTokenizer st = new StringTokenizer(BaseProperty.getPropertyValue(POSITIONS_KEY, iUserPos, 0), "\n");
			while (st.hasMoreTokens()) {
				String[] ar = st.nextToken().split("\t");
				htKeyWithBounds.put(ar[0], new Rectangle(Integer.parseInt(ar[1]), Integer.parseInt(ar[2]), Integer.parseInt(ar[3]), Integer.parseInt(ar[4])));
			}
		} catch (Exception ex) {
			showStatus(ex);
		}
	}

	public static void savePositionProperties(int iUserPos) {
		try {
			for (Enumeration en = htKeyWithWindow.keys(); en.hasMoreElements();) {
				String sKey = (String) en.nextElement();
				htKeyWithBounds.put(sKey, ((Component) htKeyWithWindow.get(sKey)).getBounds());
			}
			StringBuffer sb = new StringBuffer();
			for (Enumeration en = htKeyWithBounds.keys(); en.hasMoreElements();) {
				String sKey = (String) en.nextElement();
				Rectangle rect = (Rectangle) htKeyWithBounds.get(sKey);
				sb.append(sKey).append('\t').append(rect.x).append('\t').append(rect.y).append('\t').append(rect.width).append('\t').append(rect.height).append('\n');
			}
			BaseProperty.setPropertyValue(POSITIONS_KEY, sb.toString(), iUserPos, 0);
		} catch (Exception ex) {
			showStatus(ex);
		}
	}

	/**
	 * Saves the settings, starts a new client with the same server url (not in an applet, where
	 * the page has to be reloaded) and ends this one.
	 */
	public static void restartClient(boolean bFlag) {
		try {
			runExitRunnables();
			if (bIsApplet) {
				showStatus("Please reload the page");
				return;
			}
			new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
					BaseExplorer.class.getName(), sDbUrl).inheritIO().start();
			ThreadsPool.exitSystem();
			System.exit(0);
		} catch (Exception ex) {
			showStatus(ex);
		}
	}

	/**
	 * Shows the login panel and waits for a good login, then sets the logged user, runs the
	 * startup loads, builds (or shows again) the explorer tree and fills it.
	 */
	public static void openLoginDialog() {
		try {
			if (explorerTree != null) {
				explorerTree.setVisible(false);
			}
			LoginPanel loginControl = (LoginPanel) DesignerGuiFrame.getGuiContainer(LoginPanel.class);
			loginControl.labUrl.setText(sDbUrl);
			if (sUsername != null) {
				loginControl.tcUsername.setText(sUsername);
			}
			int[] arNewUserId = new int[1];
			DatabaseConnection oldDbConn = dbConn;
			// may log in at once when the password is given with the username
			LoginKeyListener keyListener = new LoginKeyListener(loginControl, arNewUserId);
			loginControl.tcUsername.addListener(keyListener);
			loginControl.tcPassword.addListener(keyListener);
			GuiContainer.addListenerRecursively(loginControl, new LoginMouseListener(loginControl));
			if (dbConn == oldDbConn) {
				panBase.add(loginControl, 0);
				loginControl.setLocation((panBase.getSize().width - loginControl.getSize().width) / 2, (panBase.getSize().height - loginControl.getSize().height) / 2);
				pan.setCursor(Cursor.getDefaultCursor());
				setFocus(loginControl);
			}
			// LoginKeyListener replaces dbConn only after a good login
			while (dbConn == oldDbConn) {
				Thread.sleep(100);
			}
			pan.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			iLoggedUserId = iTrackingUserId = arNewUserId[0];
			BaseUser.setLoggedUserPos(iLoggedUserId);
			BaseTreeItem.loadObjectsAtStartup(iLoggedUserId, true);
			BaseTooltip.setDictionaryProvider();
			BaseActionChangeFonts.initView();
			BasePermission.loadPermittedAndReadonlyAttrIds(iLoggedUserId);
			BaseActionAddEdit.loadAllAttributes(iLoggedUserId);
			BaseActionSetFilter.loadLinkedAttributes(iLoggedUserId);
			ThreadsPool.runOnes(new Runnable() {
				public void run() {
					try {
						BaseTreeItem.loadObjectsAtStartup(iLoggedUserId, false);
					} catch (Exception ex) {
						showStatus(ex);
					}
				}
			});
			if (!bIsApplet) {
				parentFrame.setBounds(GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds());
				parentFrame.validate();
			} else {
				AppletStarter.setTitle(sUsername);
			}
			new ExplorerTreeAction().run();
			if (explorerTree != null) {
				// the tree holds the tree items the user may see
				Hashtable ht = new Hashtable();
				ht.put("", new BaseTreeItem());
				ht.put(".", new BasePermission().getPermittedTreeItemIds(iLoggedUserId));
				ht.put("sys s", "iOrder");
				BaseActionShowTree.fillSearchResult(ht, explorerTree, false, false);
			}
		} catch (Exception ex) {
			showStatus(ex);
		}
	}

	/**
	 * Focus goes to the username field while it is empty, otherwise to the password field.
	 */
	static void setFocus(LoginPanel loginControl) {
		(loginControl.tcUsername.getText().trim().length() == 0 ? loginControl.tcUsername : loginControl.tcPassword).requestFocus();
	}

	/**
	 * A font given with -Dfont=name-style-size (java.awt.Font.decode) replaces the default font.
	 */
	public static void loadDefaultFont() {
		if (System.getProperty("font") != null) {
			GuiContainer.DEFAULT_FONT = Font.decode(System.getProperty("font"));
		}
	}

	public static long getLastUpdateTime() {
		return lLastUpdateTime;
	}

	/**
	 * Saves the settings through the exit runnables and ends the client.
	 */
	public void exit() {
		runExitRunnables();
		if (dbConn != null) {
			try {
				dbConn.flush();
			} catch (Exception ex) {
				showStatus(ex);
			}
			dbConn.exit();
		}
		ThreadsPool.exitSystem();
		if (!bIsApplet) {
			System.exit(0);
		}
	}

	/**
	 * Mouse handler for the login panel. The URL label edits the server URL, on-screen keys type into
	 * the focused field, and clicks on the panel background toggle panNumbers.
	 */
	static class LoginMouseListener extends MouseAdapter {
		private final LoginPanel loginControl;

		LoginMouseListener(LoginPanel loginPanel) {
			this.loginControl = loginPanel;
			// Reads as (applet with a login processor) or RSA login, so either case starts with
			// panNumbers expanded.
			if (BaseExplorer.bIsApplet
			   && BaseExplorer.loginProcessor != null ||
			   ConnectionToServer.bRsaLogin) {
				this.switchExpanded();
			}
		}

		private void switchExpanded() {
			// In an applet panNumbers is always shown; otherwise each call flips its visibility.
			boolean bShowNumbers = !this.loginControl.panNumbers.isVisible()
			   || BaseExplorer.bIsApplet;
			this.loginControl.panNumbers.setVisible(bShowNumbers);
			// The parent's height ends at the top of panNumbers when hidden, or at its bottom when
			// shown.
			this.loginControl.panBase.getParent().setSize(
				this.loginControl.panBase.getSize().width,
				this.loginControl.panNumbers.getLocation().y
				   + (bShowNumbers ? this.loginControl.panNumbers.getSize().height : 0));
			this.loginControl.panBase.getParent().doLayout();
			// Only a standalone frame without a login processor is resized, to the panel height plus
			// the frame's top and bottom insets.
			if (!BaseExplorer.bIsApplet && BaseExplorer.loginProcessor == null) {
				BaseExplorer.parentFrame.setSize(BaseExplorer.parentFrame.getSize().width,
					this.loginControl.panBase.getSize().height +
						BaseExplorer.parentFrame.getInsets().top +
						BaseExplorer.parentFrame.getInsets().bottom);
				BaseExplorer.parentFrame.doLayout();
				BaseExplorer.panBase.getParent().doLayout();
			}
			// Centres the login panel in panBase; odd pixel differences round down.
			this.loginControl.setLocation((BaseExplorer.panBase.getSize().width - this.loginControl.getSize().width) / 2, (BaseExplorer.panBase.getSize().height - this.loginControl.getSize().height) / 2);
		}

		public void mouseReleased(MouseEvent mouseEvent) {
			Component guiContainer = mouseEvent.getComponent();
			if (guiContainer == this.loginControl.labUrl) {
				// The input box is anchored to the password field once a username has been typed,
				// otherwise to the username field.
				String sNewUrl = MessageBox.getInput("Connect to:",
					this.loginControl.tcUsername.getText().length() > 0 ? this.loginControl.tcPassword
					   : this.loginControl.tcUsername,
					BaseExplorer.sDbUrl);
				if (sellefen.util.Compiler.isSet(sNewUrl) && !sNewUrl.equals(BaseExplorer.sDbUrl)) {
					BaseExplorer.sDbUrl = sNewUrl;
					this.loginControl.labUrl.setText(BaseExplorer.sDbUrl);
				}
			} else {
				IGuiTextComponent textComp = this.loginControl.tcUsername;
				// Keys go to the password field only while it has focus; otherwise to the username
				// field.
				if (GuiContainer.getContainerWithFocus() == this.loginControl.tcPassword) {
					textComp = this.loginControl.tcPassword;
				}

				// While the target field is not editable, every click except the URL label is ignored.
				if (textComp.getEditable()) {
					if (guiContainer.equals(this.loginControl.labClear)) {
						this.loginControl.tcUsername.setText("");
						if (this.loginControl.tcPassword.isVisible()) {
							this.loginControl.tcPassword.setText("");
						}
						this.loginControl.tcUsername.requestFocus();
					} else if (guiContainer != this.loginControl.panBase && guiContainer.getParent() != this.loginControl.panBase) {
						if (guiContainer.equals(this.loginControl.labTab)) {
							// Swaps between the two fields and puts the caret at the end.
							textComp = textComp == this.loginControl.tcUsername ? this.loginControl.tcPassword
							   : this.loginControl.tcUsername;
							textComp.requestFocus();
							textComp.setCaretPosition(textComp.getText().length());
						} else if (guiContainer.equals(this.loginControl.labEnter)) {
							((Component) textComp).dispatchEvent(new KeyEvent((Component) textComp,
								KeyEvent.KEY_RELEASED, ThreadsPool.currentTimeMillis(), 0, KeyEvent.VK_ENTER, '\n'));
						} else {
							// on-screen key: append the first character of its label
							int iKeyCode = ((IGuiContainer) guiContainer).getText().charAt(0);
							// Always appends at the end of the text, wherever the caret was, so the
							// caret is moved to the end afterwards.
							textComp.setText(new StringBuffer(String.valueOf(textComp.getText())).append((char) iKeyCode).toString());
							textComp.setCaretPosition(textComp.getText().length());
						}
					} else {
						this.switchExpanded();
					}
				}
			}
		}
	}

	/**
	 * Builds the explorer tree on the first run and only shows it again on later runs.
	 */
	static class ExplorerTreeAction extends BaseActionShowTreeItemTree {
		/**
		 * Only the icon path and name attributes get controls, and the last control the superclass
		 * adds is dropped whenever there is more than one.
		 */
		protected void prepareTreeControls(BaseAttribute baseAttribute, IGuiContainer panControl, IGuiContainer panValue, int iCurX, int iColumnDeltaX, int iHeaderXShift) throws Exception {
			if (baseAttribute.sFieldName.equals("sIconPath") || baseAttribute.sFieldName.equals("sName")) {
				super.prepareTreeControls(baseAttribute, panControl, panValue, iCurX, iColumnDeltaX, iHeaderXShift);
				if (panControl.getComponentCount() > 1) {
					panControl.remove(panControl.getComponentCount() - 1);
				}
			}
		}

		public void run() {
			if (BaseExplorer.explorerTree == null) {
				try {
					BaseExplorer.loadPositionProperties(BaseExplorer.iLoggedUserId);

					// class object is cached in BaseExplorer after the first lookup
					Class<?> treeItemClass = BaseExplorer.baseTreeItemClass;
					if (treeItemClass == null) {
						try {
							treeItemClass = Class.forName("jalrenix.base.BaseTreeItem");
						} catch (ClassNotFoundException classNotFoundException) {
							// This is an Error, so it is not caught by the Exception handler below.
							throw new NoClassDefFoundError(classNotFoundException.getMessage());
						}
						BaseExplorer.baseTreeItemClass = treeItemClass;
					}
					this.initAction(BaseTreeItem.getManagableIdFromClass(treeItemClass), 0);

					BaseExplorer.explorerTree = this.getTree();
					BaseExplorer.explorerTree.getRowParent().setLocation(0, 0);
					BaseExplorer.explorerTree.setSelectionMode((byte) 1);
					IProcessorWithoutReturn processorWithoutReturn = new ShortcutMenuProcessor(this);
					BaseExplorer.explorerTree.getRowParent().addChildProcessor(processorWithoutReturn);
					BaseExplorer.pan.setCursor(Cursor.getDefaultCursor());
					BaseExplorer.panBase.add(BaseExplorer.explorerTree);
					BaseActionShowTreeItemTree.addPopupListener(BaseExplorer.panBase);
					BaseActionHideExplorerTree.checkTreeHidden();
					ThreadsPool.runOnes(new TreeLayoutTask(this));
					BaseExplorer.explorerTree.addListener(new TreeActionListener(this));

					// The frame is disposed first because Frame.setUndecorated is allowed only while
					// the frame is not displayable.
					if (!BaseExplorer.bIsApplet && System.getProperty("fullscreen") != null) {
						BaseExplorer.parentFrame.dispose();
						BaseExplorer.parentFrame.setUndecorated(true);
						BaseExplorer.parentFrame.setVisible(true);
						BaseExplorer.parentFrame.setLocation(0, 0);
						BaseExplorer.parentFrame.setSize(Toolkit.getDefaultToolkit().getScreenSize());
					}
				} catch (Exception exception) {
					// If this happens before getTree is assigned, explorerTree stays null and the next
					// run retries the build.
					BaseExplorer.showStatus(exception);
				}
			} else {
				BaseExplorer.explorerTree.setVisible(true);
			}
			// Both the first and later runs clear the image and text of panBase.
			BaseExplorer.panBase.assignImage("");
			BaseExplorer.panBase.setText("");
		}

		public void render(IGuiContainer panRow, IGuiTable table, int iId) {
			super.render(panRow, table, iId);
			GuiContainer.translateRecursively(panRow);
		}
	}
}
