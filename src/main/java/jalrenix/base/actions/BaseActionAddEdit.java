/*
 * Runs the add, edit, copy and show dialog for one managed object type. init works out the mode
 * from the action item's comment, picks the target ids, builds a working copy of the object in
 * objectDetails and applies conditioned permissions. It then fills a detail tree whose rows are
 * attribute ids; render and fillDetailRow turn each row into a label and an editor. Editors write
 * back through fillObjectFromGui and fieldChanged, which add field names to the comma list
 * sChangedFields and rerun the runnables that tie one attribute to another. The save runnable,
 * started by the OK row or Enter, updates only the listed fields on the selected ids or adds new
 * objects, then reports old and new values. Static tables cache attribute ids, prepared trees,
 * expanded rows and open windows across dialogs.
 */
package jalrenix.base.actions;

import sellefen.db.client.DatabaseConnection;
import sellefen.gui.DesignerGuiFrame;
import sellefen.gui.GuiCheckBox;
import sellefen.gui.GuiComboBox;
import sellefen.gui.GuiContainer;
import sellefen.gui.GuiMouseAdapter;
import sellefen.gui.GuiPopupMenu;
import sellefen.gui.GuiTextComponent;
import sellefen.gui.GuiTree;
import sellefen.gui.IDesignable;
import sellefen.gui.IGuiComboBox;
import sellefen.gui.IGuiContainer;
import sellefen.gui.IGuiTable;
import sellefen.gui.IGuiTextComponent;
import sellefen.gui.IGuiTree;
import sellefen.gui.ISelectionListener;
import sellefen.gui.MessageBox;
import sellefen.util.HandledException;
import sellefen.util.ObjectSerializer;
import sellefen.util.ThreadsPool;
import sellefen.util.VectorOfIntegers;
import sellefen.util.VectorOfObjects;

import jalrenix.base.BaseAttribute;
import jalrenix.base.BaseAttributeType;
import jalrenix.base.BaseInitialSettings;
import jalrenix.base.BaseObjectWithChilds;
import jalrenix.base.BasePermission;
import jalrenix.base.BaseProperty;
import jalrenix.base.BaseRenderer;
import jalrenix.base.BaseTreeItem;
import jalrenix.base.client.BaseExplorer;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.MouseListener;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

public class BaseActionAddEdit implements java.lang.Runnable, sellefen.gui.IGuiTableRenderer {
	/**
	 * Prefixes matched against the action item's comment. A comment starting with "-u" makes the
	 * dialog an edit and one starting with "-a" an add. "-ac" and "-acf" must equal the whole
	 * comment; both also start with "-a", so they count as adds too, and "-acf" also loads the
	 * selection the way an edit does.
	 */
	public static final String UPDATE_SUFIX = "-u";
	public static final String ADD_SUFIX = "-a";
	private static final String ADD_CHILD_SUFFIX = "-ac";
	private static final String ADD_CHILD_FORCED_SUFFIX = "-acf";
	/**
	 * Default label width in pixels, used when an attribute's iLabelWidth is 0.
	 */
	protected final static int LABEL_WIDTH = 165;
	/**
	 * Height that render writes into any attribute whose iHeight is zero or negative before its
	 * row is built.
	 */
	final static protected int DEFAULT_HEIGHT = 22;
	/**
	 * Name of the per-user property holding the expanded row ids of each managed type as a
	 * space-separated list.
	 */
	public static final String EXPANDED_PROPERTY_NAME = "expanded";
	/**
	 * Field that fieldChanged numbers automatically when its attribute is unique together with
	 * another attribute.
	 */
	public static final String ORDER_FIELD_NAME = "iOrder";
	/**
	 * Cache from managed type id to every attribute id, including attributes that are not real
	 * fields. Not final because on a client the reply of loadAllAttributes replaces the whole
	 * table.
	 */
	private static transient Hashtable<Integer, int[]> htManagableIdWithAllAttributeIds = new Hashtable<Integer, int[]>();
	/**
	 * Cache from managed type id to only the real attribute ids, derived from the table above by
	 * getAllAttributePos.
	 */
	private final static transient Hashtable<Integer, int[]> htManagableIdWithRealAttributeIds = new Hashtable<Integer, int[]>();
	/**
	 * Maps the original object of a dialog to its window. When init gets no explicit object id, it
	 * reuses the window found here for the same object instead of building a new one.
	 */
	transient static Hashtable htObjectWithWindow = new Hashtable();
	/**
	 * Expanded row ids per managed type. fillTree loads them lazily from the user property, and
	 * the exit runnable in the static block writes them back.
	 */
	transient static Hashtable htManagableIdWithExpandedIds = new Hashtable();
	/**
	 * Per linked attribute id, the ids of every object of that attribute's class, filled on first
	 * use by getValueFromLinkedAttribute.
	 */
	private static transient Hashtable htLinkedAttrIdWithObjectPos = new Hashtable();
	/**
	 * Working object that editors read from and write to. The save runnable sends it to the
	 * database, and the linked-in-detail runnables write derived values into it.
	 */
	protected transient BaseObjectWithChilds objectDetails;
	/**
	 * Comma-separated names of the fields the user or the code changed. markAsChanged keeps each
	 * name once, and the save runnable uses the list as the field list of the update.
	 */
	protected transient String sChangedFields = "";
	private transient Runnable saveRunnable;
	protected transient IGuiContainer window;
	protected transient int iManagableId;
	/**
	 * Conditioned permission ids of the current action. They are checked against the object on add
	 * and save, and they restrict the candidates of combo boxes.
	 */
	transient int[] arConditionedPermissionIds = new int[0];
	protected transient IGuiTree detailTree;
	/**
	 * Time of the last combo search started by createComboBox. The periodic task flushes the
	 * connection once more than 100 ms have passed and then resets the value to 0.
	 */
	private static long lLastMustFlushTime = 0;
	transient boolean bHasError = false;
	/**
	 * Attributes that carry a file dialog, collected again on each fillTree.
	 */
	private transient BaseAttribute[] arAttributesWithPath = new BaseAttribute[0];
	protected transient int[] selIds = new int[0];
	/**
	 * True for comments starting with "-u" and also for read-only actions, so a show dialog
	 * follows the edit paths.
	 */
	transient boolean bIsEdit;
	private transient boolean bIsReadOnly;
	/**
	 * Attribute ids hidden by setAttributeVisible, mapped to the child structure they had. Only
	 * ids found here can be restored.
	 */
	private transient Hashtable htHiddenAttributesWithChilds = new Hashtable();
	/**
	 * Field name to attribute id for every attribute passed to prepareLinkedInDetailAttributes.
	 * Lookups by name return nothing for fields that were never registered there.
	 */
	transient Hashtable htAttrNameWithId = new Hashtable();
	/**
	 * Set at the end of the first window build. In edit mode the linked-in-detail runnables only
	 * overwrite values once it is true, so loading an existing object does not replace its stored
	 * values.
	 */
	private transient boolean bFillTreeComplete = false;
	protected transient String sActionComment = "";
	/**
	 * Optional callback run after a successful save and before the window is hidden.
	 */
	transient Runnable saveListener = null;
	/**
	 * Attributes the user may see but not change. They are filled only for single-object edits and
	 * lock their rows in fillDetailRow.
	 */
	private transient Hashtable htReadOnlyAttributes = new Hashtable();
	/**
	 * Action item id to the property id that stores its background colour, so searchProperty runs
	 * once per action.
	 */
	private static Hashtable htActionPosToColorPropertyPos = new Hashtable();
	private int iColorPropertyPos;
	/**
	 * Prepared tree contents per key of the form "managedId actionId", with " 1" appended for
	 * single-object edits. Each entry is an array holding the tree's child structure and the
	 * read-only attribute table.
	 */
	static transient Hashtable htFillTree = new Hashtable();
	protected transient int iActionItemId;
	/**
	 * True while callRenderers runs renderers for a user change. Renderers read it through
	 * isChangeRenderingInProgress.
	 */
	private transient boolean bChangedRenderingInProgress;
	/**
	 * Id of the synthetic row that shows the OK and Cancel links; 0 until render creates it.
	 */
	private transient int iOkCancelRowId;
	transient BaseActionShowTree actionShowTree;
	/**
	 * Field name to a text that the save runnable appends to the name in the update field list.
	 * fillDetailRow also shows that text in place of the field value.
	 */
	transient Hashtable htAttrNameWithEditAction = new Hashtable();
	/**
	 * The order attribute found by fillTree: named iOrder, unique, and unique together with
	 * another attribute.
	 */
	private transient BaseAttribute attrOrder = null;

	static {
		// On exit, each cached expanded-id array is saved as a space-separated string; for example
		// {3, 7} becomes "3 7". Errors only reach the status line.
		BaseExplorer.addExitRunnable(new Runnable() {
			public void run() {
				try {
					for (Enumeration e = htManagableIdWithExpandedIds.keys(); e.hasMoreElements();) {
						Integer managableId = (Integer) e.nextElement();
						int[] arIds = (int[]) htManagableIdWithExpandedIds.get(managableId);
						String s = "";
						for (int i = 0; i < arIds.length; i++) {
							s += arIds[i] + " ";
						}
						BaseProperty.setPropertyValue(EXPANDED_PROPERTY_NAME, s.trim(),
								BaseExplorer.getLoggedUserId(), managableId.intValue());
					}
				} catch (Exception ex) {
					BaseExplorer.showStatus(ex);
				}
			}
		});
		// Runs every 100 ms. The flush happens only when a combo search was queued and more than
		// 100 ms have passed since, so several searches started close together go out in one
		// flush.
		ThreadsPool.addPeriodicRunnable(new Runnable() {
			public void run() {
				if (lLastMustFlushTime > 0 && (ThreadsPool.currentTimeMillis() - lLastMustFlushTime > 100)) {
					lLastMustFlushTime = 0;
					try {
						BaseExplorer.getDbConn().flush();
					} catch (Exception ex) {
						BaseExplorer.showStatus(ex);
					}
				}
			}
		}, 100);
	} // static

	/**
	 * Field names whose rows must be rebuilt at the next render. render removes each entry once it
	 * has rebuilt the row.
	 */
	private Hashtable htAttrNameToRefresh = new Hashtable();

	/**
	 * Queues the row of a field for rebuilding and redraws. The field also joins sChangedFields in
	 * add mode, or when an edit or copy targets exactly one id. With several ids it is not marked,
	 * so values derived by the code stay out of a bulk update.
	 */
	public final void refreshChangedValue(String sAttrName) {
		if (sAttrName != null) {
			if ((!isEdit() && !isCopy()) || ((isEdit() || isCopy()) && selIds != null && selIds.length == 1)) {
				markAsChanged(sAttrName);
			}
			htAttrNameToRefresh.put(sAttrName, sAttrName);
			detailTree.redrawAllRows();
		}
	}

	/**
	 * Replays the values recorded by "Save as shortcut": each field is set on the dialog's object,
	 * marked as changed and its row redrawn.
	 */
	public void fillGuiFromHashtable(Hashtable htFieldNameWithValue) throws Exception {
		for (Enumeration e = htFieldNameWithValue.keys(); e.hasMoreElements();) {
			String sName = (String) e.nextElement();
			// Values are set through public fields by reflection, so every key must name a public
			// field of the object's class with a matching type.
			objectDetails.getClass().getField(sName).set(objectDetails, htFieldNameWithValue.get(sName));
			// Fields with a prepared row go through fieldChanged, which also runs file handling
			// and linked runnables. Others are only added to the changed list.
			Integer id = (Integer) htAttrNameWithId.get(sName);
			if (id != null) {
				fieldChanged(getAttributeToRender(id.intValue()));
			} else {
				markAsChanged(sName);
			}
			refreshChangedValue(sName);
		}
		detailTree.redrawAllRows();
	}

	/**
	 * Loads the attribute objects of every id in the detail tree and queues every named field for
	 * rebuilding. Rows without a field name are redrawn but not rebuilt.
	 */
	protected void refreshAllRows() throws Exception {
		Object[] arAttr = (Object[]) new BaseAttribute().getObjects(detailTree.getIds());
		for (int i = 0; i < arAttr.length; i++) {
			BaseAttribute curAttr = (BaseAttribute) arAttr[i];
			if (curAttr.sFieldName != null) {
				htAttrNameToRefresh.put(curAttr.sFieldName, curAttr.sFieldName);
			}
		}
		detailTree.redrawAllRows();
	}

	/**
	 * Adds a one-entry popup menu that lets the user pick a new background colour. changeColor
	 * stores the pick under iColorPropertyPos, so setBackgroundColor(null) must have run before to
	 * set that id.
	 */
	private void setColorListener(final IGuiContainer cont) {
		GuiPopupMenu.setPopupMenuOwner(cont, new String[] {
			"Color change"
		}, new sellefen.util.IProcessorWithoutReturn() {
			public void process(Object o) {
				try {
					setBackgroundColor(changeColor(detailTree, iColorPropertyPos, detailTree.getRowParent()
							.getBackground(), DesignerGuiFrame.getInactiveWindowTitleBackground()));
					detailTree.redrawAllRows();
				} catch (Exception ex) {
					BaseExplorer.showStatus(ex);
				}
			}
		}, true);
	} // setColorListener

	/**
	 * A null colour means the stored one is used. The property id is looked up once per action and
	 * cached. A stored RGB text wins; otherwise the background of the managed type's show-tree
	 * action is used, or the inactive title colour when no such action exists.
	 */
	protected void setBackgroundColor(Color colBackground) {
		try {
			if (colBackground == null) {
				colBackground = DesignerGuiFrame.getInactiveWindowTitleBackground();
				Integer key = new Integer(iActionItemId);
				Object value = htActionPosToColorPropertyPos.get(key);
				if (value == null) {
					value = new Integer(BaseProperty.searchProperty("col",
							BaseExplorer.getLoggedUserId(), iActionItemId));
					htActionPosToColorPropertyPos.put(key, value);
				}
				iColorPropertyPos = ((Integer) value).intValue();
				BaseProperty prop = BaseProperty.getProperty(iColorPropertyPos);
				if (prop.sValue != null && prop.sValue.length() > 0) {
					colBackground = GuiTextComponent.getColorFromRGB(prop.sValue);
				} else {
					BaseActionShowTree treeAction = BaseActionShowTree.getAction(iManagableId);
					if (treeAction != null) {
						colBackground = treeAction.getTree().getBackground();
					}
				}
			}
			detailTree.setBackground(colBackground);
			detailTree.setForeground(colBackground);
			detailTree.getScrolablePanel().setForeground(colBackground);
		} catch (Exception ex) {
			BaseExplorer.showStatus(ex);
		}
	} // setBackgroundColor

	/**
	 * Builds titles such as "Edit (3 objects, Orders)" for an edit of three ids. A read-only
	 * dialog uses "Show" instead of the action name, and with no action item only "(Orders)"
	 * remains.
	 */
	protected String getWindowTitle(BaseTreeItem managableTreeItem, BaseTreeItem actionTreeItem) {
		return (actionTreeItem == null ? ""
				: (((bIsReadOnly ? "Show" : actionTreeItem.sName) + " "))) + "("
				+ ((isEdit() && selIds.length > 1) ? selIds.length + " objects, " : "") + managableTreeItem.sName + ")";
	} // getWindowTitle

	protected void loadConditionedPermissions(int iActionItemId) throws Exception {
		arConditionedPermissionIds = BasePermission.getConditionedPermissionIds(iActionItemId);
	}

	/**
	 * Runs the action whose item is first selected in the explorer tree, with no preset object,
	 * and shows the window.
	 */
	public void run() {
		try {
			init(BaseExplorer.getExplorerTree().getFirstSelectedId(), true, 0);
		} catch (Exception ex) {
			BaseExplorer.showStatus(ex);
		}
	}

	/**
	 * Resolves mode, target ids and working object, builds the dialog window unless a visible one
	 * can be reused, and shows it when bShowWindow is set. A nonzero iObjectId pins the dialog to
	 * that object and bypasses window reuse. If a step fails, the exception propagates to the
	 * caller.
	 */
	public void init(int iActionItemId, boolean bShowWindow, int iObjectId) throws Exception {
		this.iActionItemId = iActionItemId;
		BaseTreeItem actionItem = BaseTreeItem.getTreeItem(iActionItemId);
		sActionComment = actionItem.sComment == null ? "" : actionItem.sComment;
		bIsEdit = sActionComment.startsWith(UPDATE_SUFIX);
		// A read-only action is forced into edit mode, so it loads the selected object instead of
		// starting a new one.
		bIsReadOnly = isReadOnly();
		bIsEdit = bIsReadOnly || bIsEdit;
		iManagableId = BaseTreeItem.getManagableIdFromChild(iActionItemId);
		actionShowTree = BaseActionShowTree.getAction(iManagableId);
		BaseTreeItem managableTreeItem = BaseTreeItem.getTreeItem(iManagableId);
		boolean bIsAdd = sActionComment.startsWith(ADD_SUFIX);
		// Holding exactly one of Control or Shift on an add or edit action starts a CSV import
		// instead of the dialog. An edit passes "-ee", an add with Shift passes null, and an add
		// with Control passes "-ae". Holding both keys falls through to the normal dialog.
		if (bShowWindow && (bIsEdit || bIsAdd) && (GuiContainer.isControlDown() || GuiContainer.isShiftDown())
				&& !(GuiContainer.isControlDown() && GuiContainer.isShiftDown())) {
			BaseActionImportFromCSV imp = new BaseActionImportFromCSV();
			imp.startImport(iActionItemId, bIsEdit ? "-ee"
					: (GuiContainer.isShiftDown() ? null : "-ae"));
			return;
		}
		boolean bForceAddChild = sActionComment.equals(ADD_CHILD_FORCED_SUFFIX);
		if (iObjectId == 0) {
			// An edit, copy or forced child add only fetches the selection when selIds is still
			// empty, so ids set on the instance beforehand are kept.
			if (isEdit() || isCopy() || bForceAddChild) {
				if (selIds.length == 0) {
					selIds = BaseActionShowTree.getSelectedTreeIds(iManagableId, isCopy(), true, true);
				}
			} else {
				selIds = BaseActionShowTree.getSelectedTreeIds(iManagableId, false, false, true);
			}
		} else {
			selIds = new int[] {
				iObjectId
			};
		}
		// The stored object is loaded only for an edit or copy of exactly one id. For several ids
		// the dialog starts from a blank instance, so only fields the user changes get written to
		// all of them.
		BaseObjectWithChilds originalObject = (BaseObjectWithChilds) ((isEdit() || isCopy()) && selIds.length == 1
				? ((BaseObjectWithChilds) managableTreeItem.getNewClassInstance()).getObject(selIds[0])
				: managableTreeItem.getNewClassInstance());
		loadConditionedPermissions(iActionItemId);
		// The working object is a copy made by ObjectSerializer and gets the original's id set
		// explicitly. The original stays as the window-reuse key and as the source of the old
		// values in the status message.
		objectDetails = (BaseObjectWithChilds) new ObjectSerializer().getCopy(originalObject);
		objectDetails.setId(originalObject.getId());
		// Conditioned permissions are skipped for read-only dialogs. An add pre-fills each
		// condition's value into the object. A single edit that fails the conditions becomes
		// read-only. A bulk edit is refused when a search restricted by the conditions finds fewer
		// objects than were selected.
		if (arConditionedPermissionIds.length > 0 && !bIsReadOnly) {
			if (!isEdit()) {
				DatabaseConnection dbConn = BaseExplorer.getDbConn();
				// The Class object is resolved by name once and kept in a static field; the same
				// pattern recurs below for other classes.
				Class c = cachedBasePermissionClass;
				if (c == null) {
					try {
						c = Class.forName("jalrenix.base.BasePermission");
					} catch(ClassNotFoundException 	e) {
						throw new NoClassDefFoundError(	e.getMessage());
					}
					cachedBasePermissionClass = c;
				}
				Object[] arCondPerm = dbConn.getObjects(c,
						arConditionedPermissionIds);
				for (int i = 0; i < arCondPerm.length; i++) {
					BasePermission curPerm = (BasePermission) arCondPerm[i];
					if (curPerm.iAttributePos > 0) {
						BaseAttribute curAttr = BaseAttribute.getAttribute(curPerm.iAttributePos);
						// Only conditions on the type's own plain attributes are applied. The
						// condition text goes through a scratch container so it is parsed like
						// user input.
						if (curAttr.iLinkedAttributePos == 0 && BaseActionShowTree.isOwnAttribute(iManagableId, curAttr)) {
							IGuiContainer temp = GuiContainer.createContainer();
							temp.setText(curPerm.sValue);
							fillObjectFromGui(curAttr, objectDetails, temp);
						}
					}
				}
			} else if (selIds.length == 1) {
				try {
					BasePermission.checkConditionedPermissionDenied(arConditionedPermissionIds,
							iManagableId, originalObject);
				} catch (HandledException 	e1) {
					bIsReadOnly = true;
				}
			} else {
				// The search uses a blank instance as template under "" and restricts it to the
				// selected ids under ".". A result shorter than the selection means at least one
				// id fails a condition.
				Hashtable ht = new Hashtable();
				ht.put("", managableTreeItem.getNewClassInstance());
				ht.put(".", selIds);
				BasePermission.fillConditionedPermission(iManagableId, ht, arConditionedPermissionIds, true);
				if (BaseExplorer.getDbConn().search(ht).length < selIds.length) {
					throw new HandledException("Permission denied");
				}
			}
		}
		// Only dialogs without an explicit object id look up an existing window for this object.
		if (iObjectId == 0) {
			window = (IGuiContainer) htObjectWithWindow.get(originalObject);
		}
		// A new window is built when none was found or the found one is hidden. Otherwise the
		// visible window is just brought forward below.
		if (window == null || !window.isVisible()) {
			detailTree = GuiTree.createTree();
			// Whenever the tree renders rows, a flush of the connection is queued with a 50 ms
			// delay, so lookups requested during rendering are sent.
			detailTree.addListener(new sellefen.gui.GuiTableAdapter() {
				public void rendering(sellefen.gui.IGuiTable table, int[] ids) {
					if (detailTree.getIdsCount() > 0) {
						ThreadsPool.runOnes(new Runnable() {
							public void run() {
								try {
									Thread.sleep(50);
									BaseExplorer.getDbConn().flush();
								} catch (Exception ex) {
									BaseExplorer.showStatus(ex);
								}
							}
						});
					}
				}
			});
			detailTree.getRowParent().setLocation(0, 0);
			detailTree.setRenderer(this);
			// Passing null resolves the stored colour and also sets iColorPropertyPos, which the
			// colour popup needs.
			setBackgroundColor(null);
			IGuiContainer panActions = GuiContainer.createContainer();
			IGuiContainer butSave = GuiContainer.createContainer();
			butSave.setSize(16, 16);
			butSave.setLocation(0, 1);
			butSave.assignImage("jalrenix/base/client/controls/images/save.gif");
			butSave.setRollover(true);
			butSave.setPreserveImageSize(true);
			butSave.addListener(new BaseActionAddEditShortcutMouseListener(this, iActionItemId));
			GuiPopupMenu.setTooltip(butSave, "Save as shortcut");
			panActions.add(butSave);
			IGuiContainer butPrint = GuiContainer.createContainer();
			butPrint.setSize(16, 16);
			// Icons are 16 pixels wide and 18 apart, so the print icon sits at x 18 and the panel
			// is 18 + 16 + 1 = 35 pixels wide.
			butPrint.setLocation(butSave.getLocation().x + 18, 1);
			butPrint.assignImage("jalrenix/base/client/controls/images/print.gif");
			butPrint.setRollover(true);
			butPrint.setPreserveImageSize(true);
			butPrint.addListener(new BaseActionAddEditPrintListener(this));
			GuiPopupMenu.setTooltip(butPrint, "Print");
			panActions.setSize(butPrint.getLocation().x + butPrint.getSize().width + 1, 0);
			panActions.add(butPrint);
			window = BaseActionShowTree.createTreeWindow("detail", detailTree, getWindowTitle(
					managableTreeItem, actionItem), iManagableId, panActions);
			managableTreeItem.addIconContainer(((DesignerGuiFrame.InternalGuiWindow) window).getTitlePanel(), 12, 12, true);
			// Save logic, run from the OK row and from Enter. A read-only dialog skips straight to
			// hiding the window. Any exception is shown on the status line and leaves the window
			// open, because hiding happens only at the end of the try block.
			saveRunnable = new Runnable() {
				public void run() {
					final IGuiContainer contTrans = getDetailTree();
					int iOriginTransparency = contTrans.getBackgroundTransparencyPercent();
					try {
						if (!bIsReadOnly) {
							// The tree and its parent are dimmed to 70 percent transparency with a
							// wait cursor during the save. The finally block restores the
							// transparency.
							contTrans.setBackgroundTransparencyPercent(70);
							((IGuiContainer) contTrans.getParent()).setBackgroundTransparencyPercent(contTrans
									.getBackgroundTransparencyPercent());
							GuiContainer.setCursorRecursively((java.awt.Component) detailTree, java.awt.Cursor
									.getPredefinedCursor(java.awt.Cursor.WAIT_CURSOR));
							// The visible show tree of the parent managed type gets the new or
							// moved rows. It stays null when no show-tree action is registered for
							// this type.
							IGuiTree tree = null;
							if (BaseActionShowTree.getAction(iManagableId) != null) {
								BaseActionShowTree showTreeAction = BaseActionShowTree
										.getVisibleActionRecursively(BaseActionShowTree.getAction(iManagableId)
												.getParentManagableId());
								if (showTreeAction != null) {
									tree = showTreeAction.getTree();
								}
							}
							int iAddedId = 0;
							// Control is read once at save time. With an edit it saves the object
							// as a new one; with an add it generates one object per combination of
							// linked selections.
							boolean bControlDown = GuiContainer.isControlDown();
							if (isEdit() && !bControlDown) {
								// The update field list is the changed fields plus one entry per
								// edit action, written as the field name followed by its text.
								String sFieldToUpdate = sChangedFields;
								for (Enumeration e = htAttrNameWithEditAction.keys(); e.hasMoreElements();) {
									String sKey = (String) e.nextElement();
									sFieldToUpdate += (sFieldToUpdate.length() > 0 ? "," : "") + sKey
											+ htAttrNameWithEditAction.get(sKey);
								}
								if (sFieldToUpdate.length() > 0) {
									if (selIds.length == 1) {
										// A single edit also writes iLastChangedUserPos when the
										// stored value names another user and the field is not
										// already in the list.
										if (objectDetails.iLastChangedUserPos != BaseExplorer.getLoggedUserId()
												&& !DatabaseConnection.fieldIsSet("iLastChangedUserPos", sFieldToUpdate)) {
											sFieldToUpdate += (sFieldToUpdate.length() > 0 ? "," : "")
													+ "iLastChangedUserPos";
										}
										BaseExplorer.getDbConn().update(objectDetails,
												new int[] {
														selIds[0]
												}, sFieldToUpdate);
										// If the parent tree shows the row, it is moved under the
										// object's possibly changed parent.
										if (tree != null && tree.containsId(selIds[0])) {
											tree.setParentId(((BaseObjectWithChilds) objectDetails).iParentPos,
													selIds[0]);
										}
										Class representedClass = BaseTreeItem.getTreeItem(iManagableId)
												.getRepresentedClass();
										Class c1 = cachedBaseAttributeClass;
										if (c1 == null) {
											try {
												c1 = Class.forName("jalrenix.base.BaseAttribute");
											} catch(ClassNotFoundException 	e2) {
												throw new NoClassDefFoundError(	e2.getMessage());
											}
											cachedBaseAttributeClass = c1;
										}
										// When the managed type is the attribute class itself, the
										// tree of the edited attribute's tree item is rebuilt so
										// the change shows up there.
										if (representedClass.equals(c1)) {
											BaseActionShowTree.recreateTree(BaseAttribute.getAttribute(selIds[0]).iTreeItemPos);
										}
									} else if (selIds.length > 1) {
										// A bulk edit asks for confirmation with the action name
										// and count, and always adds iLastChangedUserPos to the
										// update.
										if (MessageBox.messageConfirmed(actionItem.sName + " " + selIds.length
												+ " objects?")) {
											sFieldToUpdate += (sFieldToUpdate.length() > 0 ? "," : "")
													+ "iLastChangedUserPos";
											BaseExplorer.getDbConn().update(objectDetails, selIds, sFieldToUpdate);
										}
									}
									if (tree != null) {
										tree.redrawAllRows();
										tree.flushRedraw();
									}
								}
							} else {
								// New objects must pass the conditioned permissions. A
								// HandledException from this check, which init also treats as a
								// denial, ends the save in the catch below.
								BasePermission.checkConditionedPermissionDenied(arConditionedPermissionIds, iManagableId,
										objectDetails);
								VectorOfIntegers vecIds = new VectorOfIntegers();
								// For each linked attribute that has a row, is not
								// filter-disabled, and whose target type is visible, the ids
								// selected in that tree are collected. The object is then copied
								// once per combination; for example two ids on one attribute and
								// three on another give 2 × 3 = 6 objects.
								if (!isEdit() && bControlDown) {
									int[] arAllAttrPos = getAllAttributePos(iManagableId);
									int[][] arSelLinkedPos = new int[arAllAttrPos.length][];
									for (int i = 0; i < arAllAttrPos.length; i++) {
										BaseAttribute curAttr = BaseAttribute.getAttribute(arAllAttrPos[i]);
										if (curAttr.iLinkedAttributePos > 0 && !curAttr.bFilterDisabled
												&& detailTree.containsId(arAllAttrPos[i])) {
											int iLinkedManagableId = curAttr.getLinkedAttribute().iTreeItemPos;
											if (BaseActionShowTree.isManagableVisible(iLinkedManagableId)) {
												arSelLinkedPos[i] = BaseActionShowTree.getAction(iLinkedManagableId)
														.getTree().getSelectedIds();
											}
										}
									}
									BaseObjectWithChilds curObjectDetails = objectDetails;
									Object[] arExisting = new Object[] {
										curObjectDetails
									};
									for (int i = 0; i < arAllAttrPos.length; i++) {
										if (arSelLinkedPos[i] != null && arSelLinkedPos[i].length > 0) {
											VectorOfObjects vec = new VectorOfObjects();
											for (int j = 0; j < arExisting.length; j++) {
												Object o = arExisting[j];
												for (int k = 0; k < arSelLinkedPos[i].length; k++) {
													curObjectDetails = (jalrenix.base.BaseObjectWithChilds) new ObjectSerializer()
															.getCopy(o);
													BaseAttribute a = BaseAttribute.getAttribute(arAllAttrPos[i]);
													curObjectDetails
															.getClass()
															.getField(a.sFieldName)
															.set(curObjectDetails, new Integer(arSelLinkedPos[i][k]));
													fieldChanged(a);
													vec.addElement(curObjectDetails);
												}
											}
											arExisting = vec.getArray();
										}
									}
									// Generation happens only for more than one combination. A
									// single combination falls through to the ordinary add, and
									// cancelling the confirmation raises "Generation canceled".
									if (arExisting.length > 1) {
										objectDetails = curObjectDetails;
										if (!MessageBox.messageConfirmed("Generate " + arExisting.length
												+ " objects?")) {
											throw new HandledException("Generation canceled");
										}
										// All generated objects are added in one call. The last
										// returned id becomes the id to select and to report.
										vecIds.add(BaseExplorer.getDbConn().add(arExisting));
										iAddedId = vecIds.lastElement();
									}
								}
								if (vecIds.size() == 0) {
									// Saving an edit as a new object with Control needs an add
									// action of this class for the managed type; otherwise "Add
									// not allowed" is raised.
									if (isEdit() && bControlDown) {
										int iManagableId = BaseActionAddEdit.this.iManagableId;
										Class c1 = cachedBaseActionAddEditClass;
										if (c1 == null) {
											try {
												c1 = Class.forName("jalrenix.base.actions.BaseActionAddEdit");
											} catch(ClassNotFoundException 	e) {
												throw new NoClassDefFoundError(	e.getMessage());
											}
											cachedBaseActionAddEditClass = c1;
										}
										if (BaseTreeItem.getActionIdFromClass(iManagableId,c1, ADD_SUFIX) <= 0) {
											throw new HandledException("Add not allowed");
										}
									}
									// The added object is read back by its new id, so
									// objectDetails reflects the stored state used for the parent
									// id and the linked refresh.
									iAddedId = objectDetails.add();
									objectDetails = (BaseObjectWithChilds) objectDetails.getObject(iAddedId);
									vecIds.add(iAddedId);
								}
								if (vecIds.size() > 0) {
									// Without a parent tree, the type's own show tree is used and
									// its window is shown so the new rows appear.
									if (tree == null) {
										BaseActionShowTree action = BaseActionShowTree.getAction(iManagableId);
										if (action != null) {
											tree = action.getTree();
											action.showWindow(true);
										}
									}
									if (tree != null) {
										tree.addTreeIds(((BaseObjectWithChilds) objectDetails).iParentPos,
												vecIds.getArray());
										tree.setSelectedId(iAddedId);
									}
								}
							}
							String sStatus = "";
							String sFooter = "";
							IGuiContainer tempCont = GuiContainer.createContainer();
							// The status footer lists each changed field. The new text is rendered
							// from objectDetails and the old text from originalObject through the
							// same scratch container. For example a price edited from 5 to 7 gives
							// "Price old=5, new=7"; old values are omitted for bulk edits because
							// the original is a blank object.
							if (isEdit() && !bControlDown) {
								sStatus = "Edited " + (selIds.length) + " object" + (selIds.length == 1 ? "" : "s");
								for (StringTokenizer st = new StringTokenizer(sChangedFields, ","); st
										.hasMoreTokens();) {
									Integer id = (Integer) htAttrNameWithId.get(st.nextToken());
									if (id != null) {
										BaseAttribute attr = getAttributeToRender(id);
										if (attr != null) {
											fillGuiFromObject(attr, objectDetails, tempCont);
											String sNewValue = tempCont.getText();
											fillGuiFromObject(attr, originalObject, tempCont);
											sFooter += sellefen.util.Compiler.NEW_LINE + attr.sLabel
															+ (selIds.length == 1 ? " old=" + tempCont.getText() + ","
																	: "")
															+ " new=" + sNewValue;
										}
									}
								}
								// Edit-action fields report their appended text as the new value.
								for (Enumeration e = htAttrNameWithEditAction.keys(); e.hasMoreElements();) {
									String sKey = (String) e.nextElement();
									BaseAttribute attr = getAttributeToRender(getAttributeIdFromName(sKey));
									fillGuiFromObject(attr, originalObject, tempCont);
									sFooter += sellefen.util.Compiler.NEW_LINE + sKey
											+ (selIds.length == 1 ? " old=" + tempCont.getText() + "," : "") + " new="
											+ htAttrNameWithEditAction.get(sKey);
								}
							} else {
								// For example "Added object", or "Added 3 objects" for a copy of
								// three ids.
								sStatus = "Added "
										+ (isCopy() ? selIds.length + " " : "")
										+ "object"
										+ ((isCopy() && selIds.length > 1) ? "s" : "");
								BaseActionShowTree action = BaseActionShowTree.getAction(iManagableId);
								if (action != null) {
									// The selected ids are marked as read in the type's show tree.
									action.ad.setIsRead(selIds, true);
								}
							}
							// The reported object is the single edited id, or the last added id
							// for adds and Control saves. A bulk edit reports no unique name.
							int iObjectId = 0;
							if (isEdit() && selIds.length == 1 && !bControlDown) {
								iObjectId = selIds[0];
							} else if (!isEdit() || bControlDown) {
								iObjectId = iAddedId;
							}
							String sUniqueName = iObjectId == 0 ? "" : getUniqueName(iManagableId, iObjectId);
							BaseExplorer.showStatus(sStatus + " (" + managableTreeItem.sName + ")"
									+ sellefen.util.Compiler.NEW_LINE + sUniqueName + sFooter
									+ sellefen.util.Compiler.NEW_LINE);
							// Other open trees showing objects this one links to are refreshed,
							// since their displayed values may depend on it.
							refreshLinkedObjects(objectDetails);
							if (saveListener != null) {
								saveListener.run();
							}
						}
						window.setVisible(false);
						// Focus returns to the visible show tree of this type, and its selection
						// listeners fire again.
						BaseActionShowTree action = BaseActionShowTree.getVisibleActionRecursively(iManagableId);
						if (action != null) {
							action.getTree().requestFocus();
							action.getTree().selectionChanged();
						}
					} catch (Exception ex) {
						BaseExplorer.showStatus(ex);
					} finally {
						contTrans.setBackgroundTransparencyPercent(iOriginTransparency);
						((IGuiContainer) contTrans.getParent()).setBackgroundTransparencyPercent(iOriginTransparency);
					}
					GuiContainer.setCursorRecursively((Component) detailTree, java.awt.Cursor.getDefaultCursor());
				}
			};
			// Windows opened without an explicit object id are registered for reuse by the same
			// object.
			if (iObjectId == 0) {
				window.addListener(new BaseActionAddEdit$10(this, originalObject));
				htObjectWithWindow.put(originalObject, window);
			}
			// The tree is filled before the parent default and prepareObjectToShow, because both
			// look up rows and field names that fillTree registers.
			fillTree(iManagableId, iActionItemId, false);
			// Child adds take the first selected id as parent. fieldChanged runs only when the
			// dialog has an iParentPos row, since only then is its id registered.
			if (selIds.length > 0 && (bForceAddChild || sActionComment.equals(ADD_CHILD_SUFFIX))) {
				((BaseObjectWithChilds) objectDetails).iParentPos = selIds[0];
				int iParentAttrId = getAttributeIdFromName("iParentPos");
				if (iParentAttrId > 0) {
					fieldChanged(BaseAttribute.getAttribute(iParentAttrId));
				}
			}
			prepareObjectToShow(objectDetails);
			detailTree.flushRedraw();
			// Set after the initial fill, so from now on edit-mode linked runnables may overwrite
			// values.
			bFillTreeComplete = true;
			BaseExplorer.getDbConn().flush();
		}
		// When the window was hidden before, a task waits 200 ms, marks a single edited object as
		// read in the show tree and requests focus again. Errors in that task are ignored.
		if (bShowWindow) {
			boolean bWasVisible = window.isVisible();
			window.setVisible(true);
			window.requestFocus();
			if(!bWasVisible) {
				ThreadsPool.runOnes(new Runnable() {
					public void run() {
						try {
							Thread.sleep(200);
							if (bIsEdit && selIds.length == 1) {
								BaseActionShowTree action = BaseActionShowTree.getAction(iManagableId);
								if (action != null) {
									action.ad.setIsRead(new int[] {selIds[0]}, true);
								}
							}
						} catch (Exception e) {
						}
						window.requestFocus();
					}
				});
			}
		}
	}

	/**
	 * Returns a label such as "(Code=A12)" using the first unique attribute in attribute order, or
	 * "(internal id=42)" when the type has none. The object is loaded by id from a fresh instance
	 * of the represented class.
	 */
	public static String getUniqueName(int iManagableId, int iObjectId) throws Exception {
		Object object = ((BaseObjectWithChilds) BaseTreeItem.getTreeItem(iManagableId)
				.getRepresentedClass().newInstance()).getObject(iObjectId);
		BaseAttribute uniqueAttr = null;
		Object[] arAllAttr = new BaseAttribute().getObjects(BaseActionAddEdit.getAllAttributePos(iManagableId));
		for (int i = 0; i < arAllAttr.length; i++) {
			BaseAttribute curAttr = (BaseAttribute) arAllAttr[i];
			if (curAttr.bIsUnique) {
				uniqueAttr = curAttr;
				break;
			}
		}
		IGuiContainer tempCont = GuiContainer.createContainer();
		String sUniqueName = "";
		if (uniqueAttr != null) {
			BaseActionShowTree.fillGuiDefault(uniqueAttr, object, tempCont);
			sUniqueName = "(" + uniqueAttr.sLabel + "=" + tempCont.getText() + ")";
		} else {
			sUniqueName = "(internal id=" + iObjectId + ")";
		}
		return sUniqueName;
	}

	/**
	 * For every named attribute of the object's type that links to another managed type and holds
	 * a positive id, that linked object is refreshed. A visible tree gets its cache entry for the
	 * id cleared and is redrawn; otherwise the timestamp is checked asynchronously. The
	 * attribute's value must be an Integer.
	 */
	static void refreshLinkedObjects(Object objectDetails) throws Exception {
		int iManagableId = BaseTreeItem.getManagableIdFromClass(objectDetails.getClass());
		int[] allAttributeIds = getAllAttributePos(iManagableId);
		DatabaseConnection dbConn = BaseExplorer.getDbConn();
		Class c = cachedBaseAttributeClass;
		if (c == null) {
			try {
				c = Class.forName("jalrenix.base.BaseAttribute");
			} catch(ClassNotFoundException 	e) {
				throw new NoClassDefFoundError(	e.getMessage());
			}
			cachedBaseAttributeClass = c;
		}
		Object[] arAttr = dbConn.getObjects(c, allAttributeIds);
		for (int i = 0; i < allAttributeIds.length; i++) {
			BaseAttribute curAttr = (BaseAttribute) arAttr[i];
			BaseAttribute curLinkedAttr = curAttr.getLinkedAttribute();
			if (curAttr.sFieldName != null && curAttr.sFieldName.length() > 0 &&
					curLinkedAttr != null && curLinkedAttr.iTreeItemPos != iManagableId) {
				int iLinkedPos = ((Integer) curAttr.getValue(objectDetails)).intValue();
				if (iLinkedPos > 0) {
					Class cl = BaseTreeItem.getTreeItem(curLinkedAttr.iTreeItemPos).getRepresentedClass();
					if (BaseActionShowTree.isManagableVisible(curLinkedAttr.iTreeItemPos)) {
						BaseActionShowTree visibleAction = BaseActionShowTree.getVisibleActionRecursively(curLinkedAttr.iTreeItemPos);
						BaseExplorer.getDbConn().clearCache(BaseTreeItem.getTreeItem(visibleAction.getManagableId()).getRepresentedClass(), new int[] {iLinkedPos});
						visibleAction.getTree().redrawAllRows();
					} else {
						BaseExplorer.getDbConn().checkTimestampsAsynchron(cl, new int[] {iLinkedPos});
					}
				}
			}
		}
	}

	/**
	 * Registers each attribute's field name and id. It also ties every attribute that takes its
	 * value or visibility from another attribute of this type to that source. The runnable goes
	 * into the source's list, and updateLinkedGui runs the whole list right away, so earlier
	 * registrations are evaluated again as later ones are added.
	 */
	protected void prepareLinkedInDetailAttributes(int[] arAttrIds) throws Exception {
		for (int i = 0; i < arAttrIds.length; i++) {
			final int iAttrId = arAttrIds[i];
			final BaseAttribute attr = getAttributeToRender(iAttrId);
			if (attr.sFieldName != null) {
				htAttrNameWithId.put(attr.sFieldName, new Integer(iAttrId));
			}
			if (attr.iLinkedInDetailAttributePos > 0 && objectDetails != null) {
				BaseAttribute curLinkedAttr = getAttributeToRender(attr.iLinkedInDetailAttributePos);
				if (BaseActionShowTree.isOwnAttribute(iManagableId, curLinkedAttr)) {
					VectorOfObjects vec = (VectorOfObjects) htAttrWithLinkedInDialogRunnables.get(curLinkedAttr);
					if (vec == null) {
						vec = new VectorOfObjects();
						htAttrWithLinkedInDialogRunnables.put(curLinkedAttr, vec);
					}
					// Recomputes one dependent attribute from its source. With
					// sLinkedInDetailValue set, the source's current text decides the row's
					// visibility. Without it, the source value, or a value reached through up to
					// three further hops, is copied into the dependent field.
					final Runnable runnable = new Runnable() {
						public void run() {
							try {
								BaseAttribute linkedAttr = getAttributeToRender(attr.iLinkedInDetailAttributePos);
								IGuiContainer contWithNewValue = GuiContainer.createContainer();
								BaseAttribute attrForCont = null;
								boolean bIsValueSet = sellefen.util.Compiler.isSet(attr.sLinkedInDetailValue);
								// A second attribute names a field to read from the object the
								// source points to. If it belongs neither to this type nor to the
								// source's target type, the row is either refreshed or made
								// visible only when a single global object's value equals the
								// source value.
								if (attr.iLinkedInDetailSecondAttributePos > 0) {
									BaseAttribute secondLinkedAttr = getAttributeToRender(attr.iLinkedInDetailSecondAttributePos);
									if (!BaseActionShowTree.isOwnAttribute(iManagableId, secondLinkedAttr) &&
											!BaseActionShowTree.isOwnAttribute(linkedAttr.getLinkedAttribute().iTreeItemPos, secondLinkedAttr)) {
										if (((BaseObjectWithChilds) attr).iParentPos != 0 && attr.iLinkedAttributePos != 0 &&
												secondLinkedAttr.iLinkedAttributePos != 0 &&
												BaseAttribute.getAttribute(((BaseObjectWithChilds) attr).iParentPos).iLinkedAttributePos == secondLinkedAttr.iLinkedAttributePos) {
											refreshChangedValue(attr.sFieldName);
										} else {
											setAttributeVisible(iAttrId, (getValueFromLinkedAttribute(attr.iLinkedInDetailSecondAttributePos) + "").equals(linkedAttr.getValue(objectDetails) + ""));
										}
									} else {
										// Follows the chain. The source id loads an object of the
										// second attribute's type; when third and fourth
										// attributes are set, each further hop reads the next id
										// and loads the next object. The last value found is used,
										// and any zero id stops the chain.
										int iLinkedId = ((Integer) linkedAttr.getValue(objectDetails)).intValue();
										if (iLinkedId > 0) {
											Class secondLinkedClass = BaseTreeItem.getTreeItem(secondLinkedAttr.iTreeItemPos).getRepresentedClass();
											Object secondLinkedObject = BaseExplorer.getDbConn().getObject(secondLinkedClass, iLinkedId);
											if (attr.iLinkedInDetailThirdAttributePos > 0) {
												iLinkedId = ((Integer) secondLinkedAttr.getValue(secondLinkedObject)).intValue();
												if (iLinkedId > 0) {
													secondLinkedAttr = getAttributeToRender(attr.iLinkedInDetailThirdAttributePos);
													secondLinkedClass = BaseTreeItem.getTreeItem(secondLinkedAttr.iTreeItemPos).getRepresentedClass();
													secondLinkedObject = BaseExplorer.getDbConn().getObject(secondLinkedClass, iLinkedId);
													if (attr.iLinkedInDetailFourthAttributePos > 0) {
														iLinkedId = ((Integer) secondLinkedAttr.getValue(secondLinkedObject)).intValue();
														if (iLinkedId > 0) {
															secondLinkedAttr = getAttributeToRender(attr.iLinkedInDetailFourthAttributePos);
															secondLinkedClass = BaseTreeItem.getTreeItem(secondLinkedAttr.iTreeItemPos).getRepresentedClass();
															secondLinkedObject = BaseExplorer.getDbConn().getObject(secondLinkedClass, iLinkedId);
														}
													}
												}
											}
											if (iLinkedId > 0) {
												if (!bIsValueSet) {
													// Copies are skipped for copies. In edit mode they
													// wait until the fill is complete and only replace
													// values that are not Integers or are a zero
													// Integer, so stored links are kept.
													if (!isCopy() && (!isEdit() || bFillTreeComplete)) {
														Object oOldValue = attr.getValue(objectDetails);
														if (!isEdit() || !(oOldValue instanceof Integer) || ((Integer) oOldValue).intValue() == 0) {
															attr.setValue(objectDetails, secondLinkedAttr.getValue(secondLinkedObject));
															refreshChangedValue(attr.sFieldName);
															updateLinkedGui(attr);
														}
													}
												} else {
													attrForCont = secondLinkedAttr;
													fillGuiFromObject(secondLinkedAttr, secondLinkedObject, contWithNewValue);
												}
											}
										}
									}
								} else {
									if (!bIsValueSet) {
										if (!isEdit() || bFillTreeComplete) {
											Object oOldValue = attr.getValue(objectDetails);
											if (!isEdit() || !(oOldValue instanceof Integer) || ((Integer) oOldValue).intValue() == 0) {
												attr.setValue(objectDetails, linkedAttr.getValue(objectDetails));
												refreshChangedValue(attr.sFieldName);
											}
										}
									} else {
										attrForCont = linkedAttr;
										fillGuiFromObject(linkedAttr, objectDetails, contWithNewValue);
									}
								}
								// Each leading "!" flips the result. The row is visible when the
								// text is in the comma list, unless the list was inverted. For
								// example, with "!A,B" and text "B" the row hides, and with text
								// "C" it shows. Empty text that matches nothing always hides.
								if (bIsValueSet) {
									boolean bReverse = false;
									String sValue = attr.sLinkedInDetailValue;
									while (sValue.startsWith("!")) {
										bReverse = !bReverse;
										sValue = sValue.substring(1);
									}
									String sCurText = contWithNewValue.getText().trim();
									// For the two attribute types looked up by codes 8 and 2, a
									// text that reads as 0 counts as empty.
									if (attrForCont != null && (attrForCont.iTypePos == BaseAttributeType.getAttributeTypePos((byte) 8) || attrForCont.iTypePos == BaseAttributeType.getAttributeTypePos((byte) 2))) {
										if (contWithNewValue.getTextAsDouble() == 0) {
											sCurText = "";
										}
									}
									setAttributeVisible(iAttrId,
											!(sCurText.equals(sValue) || sValue.startsWith(sCurText + ",") ||
													sValue.endsWith("," + sCurText) || sValue.indexOf("," + sCurText + ",") > -1)
													? (sCurText.length() == 0 ? false : bReverse)
													: !bReverse);
								}
								return;
							} catch (Exception ex) {
								BaseExplorer.showStatus(ex);
							}
						}
					};
					vec.addElement(runnable);
					updateLinkedGui(curLinkedAttr);
				}
			}
		}
	}

	/**
	 * Source attribute to the runnables of the attributes that depend on it. Keys are attribute
	 * objects, so lookups rely on BaseAttribute equality.
	 */
	private transient Hashtable htAttrWithLinkedInDialogRunnables = new Hashtable();

	/**
	 * Does nothing for field names that have no registered row.
	 */
	protected void setAttributeVisible(String sName, boolean bVisible) throws Exception {
		Object o = htAttrNameWithId.get(sName);
		if (o != null) {
			setAttributeVisible(((Integer) o).intValue(), bVisible);
		}
	}

	/**
	 * Returns 0 for names not registered by prepareLinkedInDetailAttributes; callers treat 0 as
	 * "no row".
	 */
	protected int getAttributeIdFromName(String sName) {
		Integer id = (Integer) htAttrNameWithId.get(sName);
		if (id != null) {
			return id.intValue();
		}
		return 0;
	}

	private void setAttributeVisible(int iAttrId, boolean bVisible) throws Exception {
		setAttributeVisible(iAttrId, bVisible, false);
	}

	/**
	 * Hiding removes the row with its subtree and keeps the subtree for later restore. Unless
	 * bKeepValue is set, each hidden named field is cleared by parsing empty text. fieldChanged
	 * runs only on a real change; a null value becoming an empty string does not count. Showing
	 * works only for rows hidden this way.
	 */
	protected void setAttributeVisible(int iAttrId, boolean bVisible, boolean bKeepValue) throws Exception {
		if (detailTree.containsId(iAttrId)) {
			if (!bVisible) {
				VectorOfIntegers vecIds = new VectorOfIntegers();
				vecIds.add(iAttrId);
				vecIds.add(detailTree.getChildIds(iAttrId, true, false));
				htHiddenAttributesWithChilds.put(new Integer(iAttrId), detailTree.getChildIdsAsObject(iAttrId));
				detailTree.removeId(iAttrId);
				if (!bKeepValue) {
					IGuiContainer temp = GuiContainer.createContainer();
					for (int i = 0; i < vecIds.size(); i++) {
						BaseAttribute curAttr = getAttributeToRender(vecIds.elementAt(i));
						if (curAttr.sFieldName != null && curAttr.sFieldName.length() > 0) {
							Object oldValue = curAttr.getValue(objectDetails);
							temp.setText("");
							fillObjectFromGui(curAttr, objectDetails, temp);
							Object newValue = curAttr.getValue(objectDetails);
							// A change means the values are neither the same object nor equal. The
							// null-to-empty-string case is excluded by the third test.
							if (oldValue != newValue
									&& (oldValue == null || newValue == null || !oldValue.equals(newValue))
									&& (oldValue != null || newValue.toString().length() != 0)) {
								fieldChanged(curAttr);
							}
						}
					}
				}
			}
		} else if (bVisible) {
			Object o = htHiddenAttributesWithChilds.get(new Integer(iAttrId));
			if (o != null) {
				// The row goes back under its attribute's parent, and its saved children are
				// restored.
				detailTree.addTreeId(((BaseObjectWithChilds) getAttributeToRender(iAttrId)).iParentPos, iAttrId);
				detailTree.addTreeIdsAsObject(o);
				int[] arChildAttrPos = detailTree.getChildIds(iAttrId, true, true);
				// Five or fewer descendants expand fully. Otherwise, five or fewer direct children
				// expand one level, and larger subtrees stay collapsed.
				if (arChildAttrPos.length <= 5) {
					detailTree.setExpanded(iAttrId, true, true);
				} else if (detailTree.getChildIds(iAttrId, false, true).length <= 5) {
					detailTree.setExpanded(iAttrId, true, false);
				}
				if (arChildAttrPos.length > 0) {
					updateLinkedGui(getAttributeToRender(iAttrId));
				}
				for (int i = 0; i < arChildAttrPos.length; i++) {
					BaseAttribute curAttr = getAttributeToRender(arChildAttrPos[i]);
					updateLinkedGui(curAttr);
					if (curAttr.sFieldName != null) {
						refreshChangedValue(curAttr.sFieldName);
					}
				}
				htHiddenAttributesWithChilds.remove(new Integer(iAttrId));
				// The OK/Cancel row is re-added with an id above the restored row and its
				// children. For example, with 500, a restored id 612 and a child 640, it becomes
				// 641.
				if (iOkCancelRowId > 0) {
					detailTree.removeId(iOkCancelRowId);
					iOkCancelRowId = Math.max(iOkCancelRowId, iAttrId + 1);
					iOkCancelRowId = Math.max(iOkCancelRowId, VectorOfIntegers.getMax(arChildAttrPos) + 1);
					detailTree.addId(iOkCancelRowId);
				}
			}
		}
	}

	/**
	 * Adds the "iWidth>" criterion to the "sys c" criteria of the attribute search. This class
	 * does nothing more; an override may change the search further.
	 */
	protected void beforeFillingAttributes(Hashtable htSearch) {
		htSearch.put("sys c",
				DatabaseConnection.addCriteria((String) htSearch.get("sys c"),
						"iWidth>", false));
	}
	
	/**
	 * Builds the rows of the detail tree for a type and action. The permitted attribute search
	 * runs once per cache key, and later dialogs copy the cached structure and read-only table.
	 * Defaults, expanded rows and the linked-attribute wiring are applied on every call.
	 */
	protected void fillTree(int iManagableId, int iActionId, boolean bSetVisible) throws Exception {
		String sKey = iManagableId + " " + iActionId + ((isEdit() && !isCopy() && selIds.length == 1) ? " 1" : "");
		Object oAllreadyFilled = htFillTree.get(sKey);
		if (oAllreadyFilled == null) {
			Hashtable htSearch = BaseAttribute.getSearchHashtable(iManagableId);
			// A single edit loads permitted and read-only ids. Both lists join in the "."
			// restriction, and the read-only ones are also recorded for locking. Other modes get
			// only the permitted ids.
			if (isEdit() && !isCopy() && selIds.length == 1) {
				int[][] arPermitedAndReadonlyAttributePos = BasePermission.getPermittedAndReadOnlyAttributeIds(
						iManagableId, iActionId, BaseExplorer.getLoggedUserId());
				if (arPermitedAndReadonlyAttributePos[1].length > 0) {
					int[] arAllAttrPos = new int[arPermitedAndReadonlyAttributePos[0].length
							+ arPermitedAndReadonlyAttributePos[1].length];
					System.arraycopy(arPermitedAndReadonlyAttributePos[0], 0, arAllAttrPos, 0,
							arPermitedAndReadonlyAttributePos[0].length);
					System.arraycopy(arPermitedAndReadonlyAttributePos[1], 0, arAllAttrPos,
							arPermitedAndReadonlyAttributePos[0].length, arPermitedAndReadonlyAttributePos[1].length);
					htSearch.put(".", arAllAttrPos);
					for (int i = 0; i < arPermitedAndReadonlyAttributePos[1].length; i++) {
						BaseAttribute curAttr = getAttributeToRender(arPermitedAndReadonlyAttributePos[1][i]);
						htReadOnlyAttributes.put(curAttr, curAttr);
					}
				} else {
					htSearch.put(".",
							arPermitedAndReadonlyAttributePos[0]);
				}
			} else {
				htSearch.put(".", BasePermission
						.getPermittedAttributeIds(iManagableId, iActionId, BaseExplorer.getLoggedUserId()));
			}
			beforeFillingAttributes(htSearch);
			((BaseAttribute) htSearch.get("")).sFieldName = "iTypeTreeItemPos";
			// Adds the "sFieldName!" criterion to the search before the tree is filled.
			htSearch.put("sys c",
					DatabaseConnection.addCriteria(
							(String) htSearch.get("sys c"), "sFieldName!", false));
			BaseActionShowTree.fillSearchResult(htSearch, detailTree, bSetVisible, false);
			
			// Rows for named attributes that are not real fields are removed, except in the filter
			// dialog.
			if (!(this instanceof BaseActionSetFilter)) {
				int[] arAllAttrPos = detailTree.getChildIds(0, true, false);
				Object[] arAttr = (Object[]) new BaseAttribute().getObjects(arAllAttrPos);
				for (int i=0; i<arAttr.length; i++) {
					if (sellefen.util.Compiler.isSet(((BaseAttribute) arAttr[i]).sFieldName) && !((BaseAttribute) arAttr[i]).isRealField()) {
						detailTree.removeId(arAllAttrPos[i]);
					}
				}
			}
			
			// The read-only table is cached by reference, so later dialogs with the same key share
			// one Hashtable.
			oAllreadyFilled = new Object[] {detailTree.getChildIdsAsObject(0), htReadOnlyAttributes};
			htFillTree.put(sKey, oAllreadyFilled);
		} else {
			Object[] ar = (Object[]) oAllreadyFilled;
			detailTree.addTreeIdsAsObject(ar[0]);
			htReadOnlyAttributes = (Hashtable) ar[1];
		}
		int[] arAllAttrIds = getAllAttributePos(iManagableId);
		Object[] arAllAttr = new BaseAttribute().getObjects(arAllAttrIds);
		VectorOfObjects vecAttrWithPath = new VectorOfObjects();
		for (int i = 0; i < arAllAttr.length; i++) {
			BaseAttribute curAttr = (BaseAttribute) arAllAttr[i];
			if (curAttr.bFileDialog) {
				vecAttrWithPath.addElement(curAttr);
			}
			// Only plain adds get defaults. A literal default is parsed like user input, and
			// "SYS_DATE" becomes the server time, formatted as a date or as a date-time depending
			// on bIsOnlyDate. A value taken from an attribute of another type without a second hop
			// uses that type's single object.
			if (!isEdit() && !isCopy() && sActionComment.startsWith(ADD_SUFIX)) {
				if (curAttr.iLinkedAttributePos == 0 && sellefen.util.Compiler.isSet(curAttr.sDefaultValue)) {
					IGuiContainer cont = GuiContainer.createContainer();
					cont.setText(curAttr.sDefaultValue.equals("SYS_DATE") ? (curAttr.bIsOnlyDate ? sellefen.util.Compiler.formatDate(BaseExplorer.getServerTime()) : sellefen.util.Compiler.formatDateTime(BaseExplorer.getServerTime(), true)) : curAttr.sDefaultValue);
					fillObjectFromGui(curAttr, objectDetails, cont);
				} else if (curAttr.iLinkedInDetailAttributePos != 0 && curAttr.iLinkedInDetailSecondAttributePos == 0 &&
						!BaseActionShowTree.isOwnAttribute(iManagableId, getAttributeToRender(curAttr.iLinkedInDetailAttributePos))) {
					Object oldValue = curAttr.getValue(objectDetails);
					Object newValue = getValueFromLinkedAttribute(curAttr.iLinkedInDetailAttributePos);
					if (oldValue != newValue
							&& (oldValue == null || newValue == null || !oldValue.equals(newValue))) {
						curAttr.setValue(objectDetails, newValue);
					}
				}
			}
			if (curAttr.sFieldName != null) {
				// Creation and last-change dates are never shown in the dialog.
				if (curAttr.sFieldName.equals("iLastChangedDate") || curAttr.sFieldName.equals("iCreationDate")) {
					detailTree.removeId(arAllAttrIds[i]);
				} else if (curAttr.sFieldName.equals(ORDER_FIELD_NAME) && curAttr.bIsUnique && curAttr.iUniqueLinkedAttributePos > 0) {
					attrOrder = curAttr;
				}
			}
		}
		arAttributesWithPath = new BaseAttribute[vecAttrWithPath.size()];
		System.arraycopy(vecAttrWithPath.getArray(), 0, arAttributesWithPath, 0, arAttributesWithPath.length);
		prepareLinkedInDetailAttributes(arAllAttrIds);
		// Expanded ids are read from the user property once per type and then served from the
		// static table.
		Object o = htManagableIdWithExpandedIds.get(new Integer(iManagableId));
		if (o == null) {
			VectorOfIntegers vecIds = new VectorOfIntegers();
			java.util.StringTokenizer st = new java.util.StringTokenizer(BaseProperty.getPropertyValue(
					EXPANDED_PROPERTY_NAME, BaseExplorer.getLoggedUserId(), iManagableId));
			while (st.hasMoreTokens()) {
				vecIds.add(Integer.parseInt(st.nextToken()));
			}
			o = vecIds.getArray();
			htManagableIdWithExpandedIds.put(new Integer(iManagableId), o);
		}
		detailTree.setExpanded((int[]) o, true);
		detailTree.setSelectionMode((byte) 1);
	} // fillTree

	/**
	 * Example: a null name gives "Row not selected".
	 */
	public static String getNoSelectionMessage(String sManagableName) {
		return (sManagableName == null ? "Row" : sManagableName) + " not selected";
	} // getNoSelectionMessage

	/**
	 * Only for new objects: each link to another type is pre-set from the current selection. A
	 * permanent filter on a type that is not an IPersistentParent uses the first selected id, and
	 * that selection must not be empty. Otherwise the first selected row of the visible tree is
	 * used. Setting values can reveal more rows, so the method repeats while the row count grows.
	 */
	protected void prepareObjectToShow(Object objectToShow) throws Exception {
		if (!isEdit() && !isCopy()) {
			int[] arAttrIds = detailTree.getChildIds(0, true, false);
			for (int i = 0; i < arAttrIds.length; i++) {
				final BaseAttribute curAttr = getAttributeToRender(arAttrIds[i]);
				if (curAttr.sFieldName != null && curAttr.sFieldName.length() > 0 && curAttr.iLinkedAttributePos > 0) {
					if (curAttr.getLinkedAttribute().iTreeItemPos != iManagableId) {
						int iFirstSelId = 0;
						boolean bFromPermanentFilter = false;
						if (curAttr.bPermanentFilter) {
							Class c = cachedPersistentParentClass;
							if (c == null) {
								try {
									c = Class.forName("sellefen.util.IPersistentParent");
								} catch(ClassNotFoundException e) {
									throw new NoClassDefFoundError(	e.getMessage());
								}
								cachedPersistentParentClass = c;
							}
							if (!c.isAssignableFrom(BaseTreeItem.getTreeItem(
									curAttr.getLinkedAttribute().iTreeItemPos).getRepresentedClass())) {
								iFirstSelId = BaseActionShowTree.getSelectedTreeIds(curAttr.getLinkedAttribute().iTreeItemPos,
										false, true, true)[0];
								bFromPermanentFilter = true;
							}
						}
						if (!bFromPermanentFilter && BaseActionShowTree.isManagableVisible(curAttr.getLinkedAttribute().iTreeItemPos)) {
							iFirstSelId = BaseActionShowTree.getVisibleActionRecursively(
									curAttr.getLinkedAttribute().iTreeItemPos).getTree().getFirstSelectedId();
						}
						if (iFirstSelId > 0 && ((Integer) curAttr.getValue(objectToShow)).intValue() != iFirstSelId) {
							curAttr.setValue(objectToShow, new Integer(iFirstSelId));
							fieldChanged(curAttr);
							refreshChangedValue(curAttr.sFieldName);
						}
					}
				}
			}
			int[] arNewAttrPos = detailTree.getChildIds(0, true, false);
			if (arNewAttrPos.length > arAttrIds.length) {
				prepareObjectToShow(objectToShow);
			}
		}
	} // prepareObjectToShow

	/**
	 * A path with a separator after its first character is read as a local file. It must exist and
	 * fit the maximum attachment size; then only the file name is stored and the bytes are
	 * attached. For example "/tmp/a.pdf" stores "a.pdf". A name without a separator leaves the
	 * bytes as they are, and an empty path clears them.
	 */
	private void readAttachmentBytesFromFile(final BaseAttribute attr) throws Exception {
		String sCurPath = (String) attr.getValue(objectDetails);
		if (sCurPath != null && sCurPath.length() > 0) {
			if (sCurPath.indexOf(java.io.File.separatorChar, 1) > 0) {
				long lMaxSize = BaseInitialSettings.getInitialSettings().lMaxAttachmentSize;
				byte[] arCurBytes = sellefen.util.Compiler.readFile(sCurPath);
				if (arCurBytes == null) {
					throw new HandledException("Attachment not found: " + sCurPath);
				}
				if (arCurBytes.length > lMaxSize) {
					throw new HandledException("Maximal size is " + lMaxSize + " bytes");
				} else {
					attr.setValue(objectDetails, sCurPath.substring(sCurPath.lastIndexOf(java.io.File.separatorChar) + 1));
					refreshChangedValue(attr.sFieldName);
					setAttachmentBytes(attr, arCurBytes);
				}
			}
		} else {
			setAttachmentBytes(attr, null);
		}
	} // readAttachmentBytesFromFile

	/**
	 * The bytes field, the name field and the number field all join the changed list, so they are
	 * written together.
	 */
	final void setAttachmentBytes(BaseAttribute attr, byte[] arBytes) throws Exception {
		String sByteFieldName = attr.getBytesFieldName();
		objectDetails.getClass().getField(sByteFieldName).set(objectDetails, arBytes);
		markAsChanged(sByteFieldName);
		markAsChanged(attr.sFieldName);
		markAsChanged(attr.getNumberFieldName());
	}

	/**
	 * Looks up attributes by id. Other dialogs override this to supply attributes of their own.
	 */
	protected BaseAttribute getAttributeToRender(int iId) throws Exception {
		return BaseAttribute.getAttribute(iId);
	} // getAttributeToRender

	protected void enterClickedOnRow() throws Exception {
		if (saveRunnable != null) {
			saveRunnable.run();
		}
	}

	/**
	 * Turns serialized bytes back into an array. Null input or any failure while deserializing
	 * gives null.
	 */
	static Object[] getDecripted(byte[] arEncriptedBytes) {
		if (arEncriptedBytes != null) {
			try {
				return (Object[]) new ObjectSerializer().deserializeObject(arEncriptedBytes);
			} catch(Exception e) {
				return null;
			}
		}
		return null;
	}

	/**
	 * Appends a name once: marking "a", "b", then "a" again gives "a,b". Null and empty names are
	 * ignored.
	 */
	protected void markAsChanged(String sAttrFieldName) {
		if (sAttrFieldName != null && sAttrFieldName.length() > 0
				&& !DatabaseConnection.fieldIsSet(sAttrFieldName, sChangedFields)) {
			sChangedFields += (sChangedFields.length() > 0 ? "," : "") + sAttrFieldName;
		}
	}

	/**
	 * Reacts to a user or code change. Holding Alt only marks the field, with no file handling,
	 * linked updates or auto numbering.
	 */
	protected void fieldChanged(final BaseAttribute attr) throws Exception {
		markAsChanged(attr.sFieldName);
		if (!GuiContainer.isAltDown()) {
			if (attr.bFileDialog) {
				String sCurPath = (String) attr.getValue(objectDetails);
				if (attr.bIsAttachment) {
					readAttachmentBytesFromFile(attr);
				} else if (sCurPath != null && sCurPath.indexOf(java.io.File.separatorChar) > -1 &&
						sCurPath.toLowerCase().startsWith(sellefen.util.Compiler.HOME_PATH.toLowerCase())) {
					if (sCurPath.endsWith(".java")) {
						sCurPath = sCurPath.substring(0, sCurPath.length() - new String("java").length()) + "class";
					}
					if (sCurPath.endsWith(".class")) {
						sCurPath = sellefen.util.Compiler.getClassName(sCurPath);
					} else {
						sCurPath = sellefen.util.Compiler.getHomeStriped(sCurPath);
					}
					attr.setValue(objectDetails, sCurPath);
					refreshChangedValue(attr.sFieldName);
				}
			}
			updateLinkedGui(attr);
			// In a plain add, setting the attribute the order is unique with fills iOrder while it
			// is 0. The search finds objects with the same value, sorted and keyed on the order
			// field, and takes the last result plus one. With no results it starts at 1 when the
			// order attribute must be filled, else at 0.
			if (attrOrder != null && attr.getId() == attrOrder.iUniqueLinkedAttributePos && !isEdit() && !isCopy() && !isReadOnly()) {
				Object oVal = attr.getValue(objectDetails);
				if (oVal != null && (!(oVal instanceof Number) || ((Number) oVal).intValue() != 0) && ((Integer) attrOrder.getValue(objectDetails)).intValue() == 0){
					BaseObjectWithChilds o = (BaseObjectWithChilds) objectDetails.getClass().newInstance();
					attr.setValue(o, attr.getValue(objectDetails));
					Hashtable ht = new Hashtable();
					ht.put("", o);
					ht.put("sys c", attr.sFieldName);
					ht.put("sys s", ORDER_FIELD_NAME);
					ht.put("sys f", ORDER_FIELD_NAME);
					int[] arExistingOrder = o.search(ht); 
					int iNewOrder = attrOrder.bMustBeFilled ? 1 : 0;
					if (arExistingOrder.length > 0) {
						iNewOrder = arExistingOrder[arExistingOrder.length-1] + 1;
					}
					attrOrder.setValue(objectDetails, new Integer(iNewOrder));
					refreshChangedValue(attrOrder.sFieldName);
				}
			}
		}
	} // fieldChanged

	/**
	 * The label is rebuilt from the linked object, and it is resized and the tree redrawn only
	 * when the text changed.
	 */
	protected void setSecondLinkedText(IGuiContainer lab, BaseAttribute attr) throws Exception {
		if (lab != null && attr.iLinkedAttributePos > 0 && attr.iLinkedSecondAttributePos > 0) {
			String sOldText = lab.getText();
			lab.setText("");
			actionShowTree.addSecondLinkedText(attr, objectDetails, lab);
			if (!lab.getText().equals(sOldText)) {
				lab.setSize(lab.getPreferredSize().width, lab.getSize().height);
				detailTree.redrawAllRows();
			}
		}
	} // setSecondLinkedText

	/**
	 * Runs the dependents of an attribute. Alt without Control suppresses them, and so does a bulk
	 * edit, so derived values never spread over several objects.
	 */
	protected void updateLinkedGui(BaseAttribute attr) throws Exception {
		if (!GuiContainer.isAltDown() || GuiContainer.isControlDown()) {
			if (!isEdit() || selIds.length < 2) {
				VectorOfObjects vec = (VectorOfObjects) htAttrWithLinkedInDialogRunnables.get(attr);
				if (vec != null) {
					for (int i = 0; i < vec.size(); i++) {
						((Runnable) vec.elementAt(i)).run();
					}
				}
			}
		}
	} // updateLinkedGui

	/**
	 * A dialog is read-only when its action item's class is the show-tree action or extends it. An
	 * item without a class, a zero action id or a lookup error yields false.
	 */
	protected boolean isReadOnly() {
		if (iActionItemId > 0) {
			try {
				BaseTreeItem actionItem = BaseTreeItem.getTreeItem(iActionItemId);
				if (!sellefen.util.Compiler.isSet(actionItem.sClass)) {
					return false;
				}
				Class c = cachedBaseActionShowTreeClass;
				if (c == null) {
					try {
						c =  Class.forName("jalrenix.base.actions.BaseActionShowTree");
					} catch(ClassNotFoundException 	e) {
						throw new NoClassDefFoundError(	e.getMessage());
					}
					cachedBaseActionShowTreeClass = c;
				}
				return (c.isAssignableFrom(actionItem.getRepresentedClass()));
			} catch (Exception ex) {
				BaseExplorer.showStatus(ex);
				return false;
			}
		} else {
			return false;
		}
	} // isReadOnly

	protected boolean isEdit() {
		return bIsEdit;
	} // isEdit

	/**
	 * Called with the search table before a combo's candidates are searched. It does nothing here.
	 */
	protected void beforeFillingCombobox(BaseAttribute attr, IGuiComboBox combo, Hashtable htForSearch) throws Exception {
	}

	/**
	 * The anonymous processor's initializer builds the candidate search for a linked attribute and
	 * starts it asynchronously. Its process method fills the combo when the ids arrive. Setting
	 * lLastMustFlushTime makes the periodic task flush the queued search shortly after.
	 */
	protected IGuiComboBox createComboBox(final BaseAttribute attr, final IGuiContainer panRow) throws Exception {
		final IGuiComboBox combo = GuiComboBox.createComboBox();
		new sellefen.util.IProcessorWithoutReturn() {
		{
			final BaseAttribute linkedAttr = attr.getLinkedAttribute();
			Class 	linkedClass = BaseTreeItem.getTreeItem(linkedAttr.iTreeItemPos).getRepresentedClass();
			lLastMustFlushTime = ThreadsPool.currentTimeMillis();
			Hashtable ht = new Hashtable();
			ht.put("", linkedClass.newInstance());
			if (attr.iLinkedAttributeSortedByPos > 0) {
				ht.put("sys s", BaseAttribute.getAttribute(attr.iLinkedAttributeSortedByPos).sFieldName);
			}
			// Candidates are restricted by the target type's own conditioned permissions and by
			// those of this action.
			if (linkedAttr.iTreeItemPos != iManagableId) {
				BaseActionShowTree showTreeAction = BaseActionShowTree.getAction(linkedAttr.iTreeItemPos);
				if (showTreeAction != null) {
					BasePermission.fillConditionedPermission(linkedAttr.iTreeItemPos, ht,
							showTreeAction.getConditionalPermissionIds(), false);
				}
			}
			BasePermission.fillConditionedPermission(
					linkedAttr.iTreeItemPos, ht, arConditionedPermissionIds, false);
			combo.setData(ht);
			// Holding Shift skips the dependency filter and the beforeFillingCombobox hook.
			// Otherwise, when the second attribute lives in the target type and both point at the
			// same type, candidates are limited to the id in the first attribute.
			if (!GuiContainer.isShiftDown()) {
				if (attr.iLinkedInDetailAttributePos > 0 && attr.iLinkedInDetailSecondAttributePos > 0) {
					BaseAttribute attrLinkedInDetail = BaseAttribute.getAttribute(attr.iLinkedInDetailAttributePos);
					BaseAttribute attrLinkedInDetailSecond = BaseAttribute.getAttribute(attr.iLinkedInDetailSecondAttributePos);
					if (linkedAttr.iTreeItemPos == attrLinkedInDetailSecond.iTreeItemPos && attrLinkedInDetail.iLinkedAttributePos > 0 && attrLinkedInDetail.iLinkedAttributePos == attrLinkedInDetailSecond.iLinkedAttributePos) {
						ht.put(DatabaseConnection.getFreeKey(attrLinkedInDetailSecond.sFieldName, ht), new int[] {((Integer) attrLinkedInDetail.getValue(objectDetails)).intValue()});
					}
				}
				beforeFillingCombobox(attr, combo, ht);
			}
			callRenderers(attr.getId(), combo, false);
			// For a single edit or copy, the current id goes under the first free key made of dots
			// and is combined into "sys c". The old criteria are wrapped in parentheses first.
			if ((isEdit() || isCopy()) && selIds.length == 1) {
				String 	sKey = ".";
				while (ht.containsKey(sKey)) {
					sKey += ".";
				}
				ht.put(sKey, new int[]{((Integer) attr.getValue(objectDetails)).intValue()});
				String sOldCriteria = (String) ht.get("sys c");
				if (sOldCriteria != null && sOldCriteria.length() > 0) {
					sOldCriteria = "(" + sOldCriteria + ")";
				}
				ht.put("sys c", DatabaseConnection.addCriteria(
								sOldCriteria, sKey, true));
			}
			BaseExplorer.getDbConn().searchAsynchron(ht, this);
		}
		public void process(Object o) {
			try {
				fillComboBox((int[]) o, combo, attr);
			} catch (Exception ex) {
				BaseExplorer.showStatus(ex);
			}
		} // process
		};
		return combo;
	} // createComboBox

	protected void fillGuiFromObject(BaseAttribute attr, Object o, IGuiContainer cont) throws Exception {
		BaseActionShowTree.fillGuiDefault(attr, o, cont);
	} // fillGuiFromObject

	/**
	 * Builds the id list behind the combo. A leading 0 slot stays unless a value is mandatory (add
	 * or single edit, no copy, must be filled, no linked must-be-filled). In edit mode a current
	 * id missing from the results is inserted before them. For example, results [5, 9], value 7
	 * and an optional edit give [0, 7, 5, 9].
	 */
	protected void fillComboBox(final int[] arTempIds, final IGuiComboBox combo, final BaseAttribute attr) throws Exception {
		int iValue = ((Integer) attr.getValue(objectDetails)).intValue();
		boolean bFound = iValue == 0;
		if (iValue > 0) {
			for (int i = 0; i < arTempIds.length; i++) {
				if (arTempIds[i] == iValue) {
					bFound = true;
					break;
				}
			}
		}
		int[] arIds = new int[arTempIds.length + ((!isEdit() || selIds.length < 2) && !isCopy() && attr.bMustBeFilled && attr.iMustBeFilledLinkedWithAttributePos == 0 ? 0 : 1)
				+ ((bFound || !isEdit()) ? 0 : 1)];
		if (!bFound && isEdit()) {
			arIds[arIds.length - arTempIds.length - 1] = iValue;
		}
		System.arraycopy(arTempIds, 0, arIds, arIds.length - arTempIds.length, arTempIds.length);
		BaseAttribute linkedAttr = attr.getLinkedAttribute();
		Class linkedClass = BaseTreeItem.getTreeItem(linkedAttr.iTreeItemPos).getRepresentedClass();
		Object[] arObjects = BaseExplorer.getDbConn().getObjects(linkedClass, arIds);
		BaseExplorer.getDbConn().checkTimestampsAsynchron(linkedClass, arIds);
		String[] arStrings = new String[arObjects.length];
		int iSelPos = -1;
		IGuiContainer tempCont = GuiContainer.createContainer();
		if (attr.bIsTranslated) {
			GuiContainer.translateRecursively(combo);
		}
		for (int i = 0; i < arStrings.length; i++) {
			fillGuiFromObject(linkedAttr, arObjects[i], tempCont);
			arStrings[i] = tempCont.getText();
			if (iValue == arIds[i]) {
				iSelPos = i;
			}
		}
		// The listener is detached while items change, so filling the combo does not write into
		// the object.
		combo.setSelectionListener(null);
		combo.setObjects(arStrings);
		ISelectionListener listener = new ISelectionListener() {
			public void selectionChanged(IGuiContainer cont) {
				try {
					// A selection is written only when it differs from the stored id. A negative
					// position writes 0, and the second label, dependents and change renderers
					// follow.
					if (combo.getSelectedPosition() < arIds.length
							&& ((Integer) attr.getValue(objectDetails)).intValue() != ((combo.getSelectedPosition() < 0) ? 0
									: arIds[combo.getSelectedPosition()])) {
						IGuiContainer panRow = (IGuiContainer) combo.getParent();
						if (panRow != null) {
							attr.setValue(objectDetails, new Integer(
									(combo.getSelectedPosition() < 0) ? 0 : arIds[combo.getSelectedPosition()]));
							if (attr.iLinkedSecondAttributePos > 0) {
								IGuiContainer labSecond = panRow.getComponentCount() > 2 ? (IGuiContainer) panRow
										.getComponent(2) : null;
								setSecondLinkedText(labSecond, attr);
							}
							fieldChanged(attr);
							callRenderers(attr.getId(), cont, true);
						}
					}
				} catch (Exception ex) {
					BaseExplorer.showStatus(ex);
				}
			}
		};
		combo.setSelectionListener(listener);
		// The matching entry is selected, or none when the value is 0. With exactly one entry, or
		// a stored id that cannot be found, the first entry is selected.
		if (combo.getObjects().length != 1 && (iSelPos >= 0 || iValue == 0)) {
			combo.setSelectedPosition(iSelPos);
		} else {
			combo.setSelectedPosition(0);
		}
		// The listener is run once by hand, so a forced first selection is written into the
		// object.
		listener.selectionChanged(combo);
		callRenderers(attr.getId(), combo, false);
	} // fillComboBox

	/**
	 * Shows a linked value as text with two 10×10 arrow buttons at the right edge, the second
	 * below the first. The text width is iWidth − 10, and the first button is left out in
	 * read-only dialogs. Both buttons and the text share one listener object.
	 */
	protected IGuiContainer getLinkedGui(final BaseAttribute attr, final Object objectDetails, final IGuiContainer labSecond)
			throws Exception {
		final BaseAttribute linkedAttr = attr.getLinkedAttribute();
		final Class linkedClass = BaseTreeItem.getTreeItem(linkedAttr.iTreeItemPos).getRepresentedClass();
		final IGuiTextComponent tc = GuiTextComponent.createTextComponent();
		fillGuiFromObject(attr, objectDetails, tc);
		if (attr.bIsTranslated) {
			tc.setText(GuiContainer.getTranslatedDefault(tc.getText()));
		}
		IGuiContainer butIn = GuiContainer.createContainer();
		butIn.setRollover(true);
		butIn.setSize(10, 10);
		butIn.setLocation(attr.iWidth - butIn.getSize().width, 0);
		butIn.assignImage("/jalrenix/base/client/controls/images/arrowLeft.gif");
		final IGuiContainer butOut = (IGuiContainer) new ObjectSerializer().getCopy(butIn);
		butOut.setLocation(butIn.getLocation().x, butIn.getSize().height);
		butOut.assignImage("jalrenix/base/client/controls/images/arrowRight.gif");
		tc.setSize(butIn.getLocation().x, attr.iHeight);
		IGuiContainer cont = GuiContainer.createContainer();
		cont.add(tc);
		if (!isReadOnly()) {
			cont.add(butIn);
		}
		cont.add(butOut);
		cont.setRightTextAlingment(true);
		final BaseActionAddEdit$1$LinkedListener linkedListener = new BaseActionAddEdit$1$LinkedListener(this, tc, attr,
				objectDetails, linkedClass, linkedAttr, labSecond, butOut);
		tc.addListener(linkedListener);
		butIn.addListener(new BaseActionAddEdit$18(this, tc, linkedListener));
		butOut.addListener(new BaseActionAddEdit$19(this, linkedListener));
		linkedListener.setButOutVisiblity();
		return cont;
	} // getLinkedGui

	/**
	 * A second label is made only when the second attribute belongs to the same type as the linked
	 * attribute.
	 */
	protected IGuiContainer getSecondLab(BaseAttribute attr) throws Exception {
		if (attr.iLinkedAttributePos > 0 && attr.iLinkedSecondAttributePos > 0 &&
				BaseAttribute.getAttribute(attr.iLinkedSecondAttributePos).iTreeItemPos == BaseAttribute.getAttribute(attr.iLinkedAttributePos).iTreeItemPos) {
			IGuiTextComponent lab = GuiTextComponent.createTextComponent();
			lab.setEditable(false);
			lab.setBackgroundTransparencyPercent(100);
			return lab;
		} else {
			return null;
		}
	}

	/**
	 * Builds one attribute row. Its height is the larger of the field and label heights times the
	 * row scale, plus 1; for example 22 and 0 at scale 1 give 23. A label marks mandatory fields
	 * with "*" and fields with a function with "(f)".
	 */
	protected void fillDetailRow(final IGuiContainer panRow, final BaseAttribute attr) throws Exception {
		panRow.setSize(panRow.getSize().width, Math.round(Math.max(attr.iHeight, attr.iLabelHeight)*panRow.getScale()) + 1);
		panRow.getParent().setSize(panRow.getParent().getSize().width, panRow.getSize().height);
		IGuiContainer label = GuiContainer.createContainer();
		label.setText(attr.sLabel + (attr.bMustBeFilled && attr.iMustBeFilledLinkedWithAttributePos == 0 ? "*" : "")
				+ (sellefen.util.Compiler.isSet(attr.sFunction) ? "(f)" : ""));
		if (attr.getId() > 0) {
			label.addListener(new GuiMouseAdapter() {
				public void mouseDoubleClicked(IGuiContainer comp) {
					try {
						BaseTreeItem.addToHistory(attr.getId());
						BaseExplorer.addShortcut(attr.getId(), null, false);
					} catch (Exception ex) {
						BaseExplorer.showStatus(ex);
					}
				} // doubleClicked
			});
		}
		int iLabelWidth = (attr.iLabelWidth == 0 ? LABEL_WIDTH : attr.iLabelWidth);
		if (panRow.getComponentCount() == 0) {
			label.setForeground(GuiContainer.COLOR_OF_FOREGROUND);
			label.setSize(iLabelWidth, attr.iLabelHeight == 0 ? panRow.getSize().height : attr.iLabelHeight);
			GuiContainer.translateRecursively(label);
			panRow.add(label);
			label.addListener(new BaseActionAddEdit$20(this, attr));
			// A label wider than its slot is drawn one font point smaller.
			if (label.getPreferredSize().width > iLabelWidth) {
				label.setFont(new java.awt.Font(label.getFont().getName(), 0, label.getFont().getSize() - 1));
			}
			setColorListener(panRow);
		}
		// Rows without a field name are group headings: the label only, sized to its text.
		if (!sellefen.util.Compiler.isSet(attr.sFieldName)) {
			label.setSize(label.getPreferredSize().width, label.getSize().height);
		} else {
			IGuiContainer cont = null;
			IGuiContainer labSecond = getSecondLab(attr);
			if (attr.iLinkedAttributePos > 0) {
				if (labSecond != null && attr.bIsTranslated) {
					GuiContainer.translateRecursively(labSecond);
				}
				if (attr.bLinkWithCombobox && !isReadOnly()) {
					cont = createComboBox(attr, panRow);
				} else {
					cont = getLinkedGui(attr, objectDetails, labSecond);
				}
				// For a new object before the fill completes, a task waits 100 ms, lays out,
				// flushes, and reruns the attribute's dependents once its linked value is loaded.
				if (!isEdit() && !bFillTreeComplete) {
					ThreadsPool.runOnes(new Runnable() {
						public void run() {
							try {
								Thread.sleep(100);
								detailTree.doLayout();
								BaseExplorer.getDbConn().flush();
								updateLinkedGui(attr);
							} catch (Exception ex) {
								BaseExplorer.showStatus(ex);
							}
						}
					});
				}
			} else if (BaseAttributeType.getAttributeType(attr.iTypePos).byType == BaseAttributeType.BOOLEAN) {
				cont = GuiCheckBox.createCheckBox();
				fillGuiFromObject(attr, objectDetails, cont);
				cont.setSelectionListener(new ISelectionListener() {
					public void selectionChanged(IGuiContainer cont) {
						try {
							fillObjectFromGui(attr, objectDetails, cont);
							fieldChanged(attr);
						} catch (Exception ex) {
							BaseExplorer.showStatus(ex);
						}
					}
				});
			} else {
				// A text attribute that takes its choices from another attribute gets a combo. Its
				// entries are an empty string followed by that attribute's values over all objects
				// of its type, and content validation is off so other text can be typed.
				IGuiTextComponent tc = attr.iLinkedAsComboAttrPos > 0 ? GuiComboBox.createComboBox() : GuiTextComponent.createTextComponent();
				if (attr.iLinkedAsComboAttrPos > 0) {
					final BaseAttribute curAttr = BaseAttribute.getAttribute(attr.iLinkedAsComboAttrPos);
					Hashtable ht = new Hashtable();
					ht.put("", BaseTreeItem.getTreeItem(curAttr.iTreeItemPos).getNewClassInstance());
					ht.put("sys s", curAttr.sFieldName);
					BaseExplorer.getDbConn().searchAsynchron(ht, new sellefen.util.IProcessorWithoutReturn() {
						public void process(Object o) {
							try {
								Class curClass = BaseTreeItem.getTreeItem(curAttr.iTreeItemPos).getRepresentedClass();
								Object[] ar = BaseExplorer.getDbConn().getObjects(curClass, (int[]) o);
								String[] arStrings = new String[ar.length == 0 ? 0 : ar.length + 1];
								if (arStrings.length > 0) {
									arStrings[0] = "";
								}
								for (int i = 1; i < arStrings.length; i++) {
									arStrings[i] = curAttr.getValue(ar[i - 1]) + "";
								}
								((IGuiComboBox) tc).setObjects(arStrings);
								fillGuiFromObject(attr, objectDetails, tc);
							} catch (Exception ex) {
								BaseExplorer.showStatus(ex);
							}
						}
					});
					((IGuiComboBox) tc).setContentValidation(false);
				}
				// Fields taller than 42 pixels become multiline with a font one point smaller.
				if (attr.iHeight > 42) {
					tc.setMultiline(true);
					tc.setFont(new java.awt.Font(tc.getFont().getName(), tc.getFont().getStyle(),
							tc.getFont().getSize() - 1));
				}
				// Date, file-dialog and colour fields get editor modes 1, 2 and 4 in that order of
				// precedence.
				if (BaseAttributeType.getAttributeType(attr.iTypePos).byType == BaseAttributeType.DATE) {
					tc.setMode((byte) 1);
				} else if (attr.bFileDialog) {
					tc.setMode((byte) 2);
				} else if (attr.bColor) {
					tc.setMode((byte) 4);
				}
				tc.addListener(new BaseActionAddEdit$24(this, tc, attr));
				tc.addListener(new GuiMouseAdapter() {
					public void mouseDoubleClicked(IGuiContainer comp) {
						try {
							if (tc.getMode() == 0) {
								BaseTreeItem.addToHistory(attr.getId());
								BaseExplorer.addShortcut(attr.getId(), null, false);
							}
						} catch (Exception ex) {
							BaseExplorer.showStatus(ex);
						}
					} // doubleClicked
					public void focusGained(IGuiContainer cont) {
						if (tc.getMode() != 0) {
							tc.selectAll();
						}
					}
				});
				cont = tc;
				// A field with an edit-action entry shows that text instead of its stored value.
				String sAction = (String) htAttrNameWithEditAction.get(attr.sFieldName == null ? "" : attr.sFieldName);
				if (sAction == null) {
					fillGuiFromObject(attr, objectDetails, cont);
				} else {
					cont.setText(sAction);
				}
			}
			cont.setSize(attr.iWidth, attr.iHeight);
			cont.setLocation(iLabelWidth, (panRow.getSize().height - cont.getSize().height) / 2);
			panRow.add(cont);
			cont.setVisible(false);
			cont.setVisible(true);
			if (attr.iLinkedAttributePos > 0) {
				BaseTreeItem.getTreeItem(attr.getLinkedAttribute().iTreeItemPos).addIconContainer(label, 8, 8, false);
			}
			if (labSecond != null) {
				labSecond.setSize(labSecond.getPreferredSize().width, cont.getSize().height);
				labSecond.setLocation(cont.getLocation().x + cont.getSize().width, cont.getLocation().y);
				panRow.add(labSecond);
				setSecondLinkedText(labSecond, attr);
			}
			// Attachments in read-only dialogs become a label that opens the attachment, and empty
			// ones stay as they are. Editable ones get a "Choose" link and, when a new file was
			// picked in this dialog, an "Encrypt" link that shares its listener.
			if (attr.bIsAttachment) {
				if (bIsReadOnly) {
					if (cont.getText().length() > 0) {
						IGuiContainer lab = GuiContainer.createContainer();
						lab.setSize(cont.getSize().width, cont.getSize().height);
						lab.setLocation(cont.getLocation().x, cont.getLocation().y);
						panRow.remove(cont);
						panRow.add(lab);
						lab.setText(cont.getText());
						cont = lab;
						BaseActionShowTree.addShowAttachmentListener(cont, objectDetails, attr.sFieldName);
					}
				} else {
					final IGuiTextComponent tc = (IGuiTextComponent) cont;
					tc.setMode((byte) 2);
					final IGuiContainer labChoose = GuiContainer.createContainer();
					labChoose.setText("Choose");
					GuiContainer.translateRecursively(labChoose);
					labChoose.setSize(labChoose.getPreferredSize().width + 5, tc.getSize().height);
					labChoose.setLocation(tc.getLocation().x + tc.getSize().width, tc.getLocation().y);
					labChoose.setForeground(Color.blue);
					labChoose.setTextShadowed(true);
					labChoose.setRollover(true);
					MouseListener ml = new BaseActionAddEdit$25(this, tc, labChoose, attr);
					labChoose.addListener(ml);
					panRow.add(labChoose);
					if (cont.getText().length() > 0 && DatabaseConnection.fieldIsSet(attr.sFieldName,	sChangedFields)) {
						IGuiContainer labEncript = GuiContainer.createContainer();
						labEncript.setFont(labChoose.getFont());
						labEncript.setForeground(Color.blue);
						labEncript.assignImage("jalrenix/base/client/controls/images/lock.jpg");
						labEncript.setPreserveImageSize(true);
						labEncript.setImageTransparencyPercent(80);
						GuiContainer.translateRecursively(labEncript);
						labEncript.setText("Encrypt");
						labEncript.setRollover(true);
						labEncript.setLocation(labChoose.getSize().width + labChoose.getLocation().x + 10, labChoose.getLocation().y);
						labEncript.setSize(labEncript.getPreferredSize().width + 10, labChoose.getSize().height);
						labEncript.setRightTextAlingment(true);
						panRow.add(labEncript);
						labEncript.addListener(ml);
					}
					tc.addListener(new BaseActionAddEdit$26(this, attr));
					tc.addListener(new GuiMouseAdapter() {
						public void focusGained(IGuiContainer cont) {
							try {
								BaseTreeItem.addToHistory(attr.getId());
								BaseExplorer.addShortcut(attr.getId(), null, true);
							} catch (Exception ex) {
								BaseExplorer.showStatus(ex);
							}
						}
					});
				}
			}
			// A linked field in a plain add that has a default is marked as changed. "SYS_USER"
			// stores the logged user's id. Any other default is typed into the field between
			// synthetic focus-gained and focus-lost events, so the field's own listener resolves
			// the text, and a task then redraws the row.
			if (!isEdit() && !isCopy() && !DatabaseConnection.fieldIsSet(attr.sFieldName, sChangedFields)
					&& attr.iLinkedAttributePos > 0 && sellefen.util.Compiler.isSet(attr.sDefaultValue)
					&& sActionComment.startsWith(ADD_SUFIX)) {
				Component comp = cont instanceof GuiComboBox ? (Component) cont : cont.getComponent(0);
				if (comp instanceof GuiComboBox) {
					BaseExplorer.getDbConn().flush();
				}
				markAsChanged(attr.sFieldName);
				if (attr.sDefaultValue.equals("SYS_USER")) {
					attr.setValue(objectDetails, new Integer(BaseExplorer.getLoggedUserId()));
					fillGuiFromObject(attr, objectDetails, (IGuiContainer) comp);
				} else {
					((GuiContainer) cont).processEventSynchron(new java.awt.event.FocusEvent(comp,
							java.awt.event.FocusEvent.FOCUS_GAINED));
					((IGuiContainer) comp).setText(attr.sDefaultValue);
					((GuiContainer) cont).processEventSynchron(new java.awt.event.FocusEvent(comp,
							java.awt.event.FocusEvent.FOCUS_LOST));
					ThreadsPool.runOnes(new Runnable() {
						public void run() {
							try {
								detailTree.flushRedraw();
								refreshChangedValue(attr.sFieldName);
							} catch (Exception ex) {
								BaseExplorer.showStatus(ex);
							}
						}
					});
					detailTree.requestFocus();
				}
			}
			callRenderers(attr.getId(), (IGuiContainer) cont, false);
		}
		// Read-only dialogs and read-only attributes of a single edit get rows that are locked,
		// drawn 33 percent brighter, with images at 50 percent transparency.
		if (bIsReadOnly || (isEdit() && !isCopy() && selIds.length == 1 && htReadOnlyAttributes.containsKey(attr))) {
			GuiContainer.setForegroundRecursively((java.awt.Component) panRow, GuiContainer
					.getBrighterInPercent(GuiContainer.COLOR_OF_FOREGROUND, 33));
			GuiContainer.setLockedRecursively(panRow, true);
			GuiContainer.setImageTransparencyRecursively(panRow, 50);
		}
		// The label tooltip shows the comment, or the function when there is no comment. Linked
		// fields shown without a combo instead show the label of the linked attribute.
		if (sellefen.util.Compiler.isSet(attr.sComment) || sellefen.util.Compiler.isSet(attr.sFunction)) {
			GuiPopupMenu.setTooltip(label, new GuiPopupMenu.IMenuItemProvider() {
				public Object[] getMenuItems() {
					return new String[] {(sellefen.util.Compiler.isSet(attr.sComment)) ? attr.sComment : attr.sFunction};
				}
			});
		} else if (attr.iLinkedAttributePos > 0 && !attr.bLinkWithCombobox) {
			final BaseAttribute linkedAttr = attr.getLinkedAttribute();
			GuiPopupMenu.setTooltip(label, new GuiPopupMenu.IMenuItemProvider() {
				public Object[] getMenuItems() {
					return new String[] {linkedAttr.sLabel};
				}
			});
		}
	} // fillDetailRow

	public boolean isChangeRenderingInProgress() {
		return bChangedRenderingInProgress;
	}

	/**
	 * Runs the renderers registered for this action and attribute with the working object.
	 * bIsChange tells them whether the call comes from a user selection.
	 */
	protected void callRenderers(int iAttributePos, IGuiContainer cont, boolean bIsChange) throws Exception {
		BaseRenderer.IBaseRenderer[] arRenderes = BaseRenderer.getRenderers(iActionItemId, iAttributePos);
		if (arRenderes != null) {
			bChangedRenderingInProgress = bIsChange;
			for (int i = 0; i < arRenderes.length; i++) {
				arRenderes[i].render(cont, objectDetails, this);
			}
			bChangedRenderingInProgress = false;
		}
	} // callRenderers

	/**
	 * Returns the attribute's value only when its class has exactly one stored object, otherwise
	 * null. The id list is cached per attribute.
	 */
	private Object getValueFromLinkedAttribute(int iLinkedAttrPos) throws Exception {
		int[] arId = (int[]) htLinkedAttrIdWithObjectPos.get(new Integer(iLinkedAttrPos));
		BaseAttribute linkedAttr = getAttributeToRender(iLinkedAttrPos);
		Class cl = BaseTreeItem.getTreeItem(linkedAttr.iTreeItemPos).getRepresentedClass();
		if (arId == null) {
			Hashtable ht = new Hashtable();
			ht.put("", cl.newInstance());
			arId = BaseExplorer.getDbConn().search(ht);
			htLinkedAttrIdWithObjectPos.put(new Integer(iLinkedAttrPos), arId);
		}
		if (arId.length == 1) {
			return linkedAttr.getValue(BaseExplorer.getDbConn().getObject(cl, arId[0]));
		} else {
			return null;
		}
	}

	/**
	 * Plain add and edit dialogs are never copies; a copy dialog overrides this.
	 */
	protected boolean isCopy() {
		return false;
	}
	
	/**
	 * Row that last gained focus, and whether the synthetic focus-lost for it was already sent.
	 */
	transient IGuiContainer rowWithFocus = null;
	transient boolean bFocusDispatched;
	
	/**
	 * Draws one row of the detail tree. The first render appends an OK/Cancel row with id (largest
	 * id + 1) × 100, so a largest id of 57 gives 5800. Other rows are rebuilt only when the panel
	 * held another id or their field was queued for refresh.
	 */
	public void render(final IGuiContainer panRow, final IGuiTable table, int iId) {
		try {
			if (iOkCancelRowId == 0 && !bIsReadOnly) {
				int[] arPos = detailTree.getChildIds(0, true, true);
				if (arPos.length > 0) {
					iOkCancelRowId = (VectorOfIntegers.getMax(arPos) + 1) * 100;
					detailTree.addId(iOkCancelRowId);
				}
			}
			if (iId == iOkCancelRowId) {
				panRow.removeAll();
				panRow.setData(null);
				IGuiContainer labOk = GuiContainer.createContainer();
				GuiContainer.translateRecursively(labOk);
				labOk.setFont(new java.awt.Font(labOk.getFont().getName(), java.awt.Font.BOLD, labOk.getFont().getSize()));
				labOk.setText(BaseTreeItem.getTreeItem(iActionItemId).sName);
				labOk.setSize(labOk.getPreferredSize().width, labOk.getPreferredSize().height);
				labOk.addListener(new BaseActionAddEdit$30(this));
				labOk.setRollover(true);
				labOk.setBackground(panRow.getBackground());
				IGuiContainer labCancel = ((IDesignable) labOk).getCopy();
				GuiContainer.translateRecursively(labCancel);
				labCancel.setText("Cancel");
				labCancel.setSize(labCancel.getPreferredSize().width, labOk.getSize().height);
				labCancel.addListener(new BaseActionAddEditHideWindowListener(this));
				if (!BaseActionShowTreeItemTree.bHideIcons) {
					MessageBox.applyButtonImage(labOk, true);
					MessageBox.applyButtonImage(labCancel, false);
					labOk.setSize(labOk.getSize().width + 18, labOk.getSize().height);
					labCancel.setSize(labCancel.getSize().width + 18, labCancel.getSize().height);
				}
				// Centres the two links with a gap derived from the free width. For example, width
				// 400, OK 60 and Cancel 80 give a distance of 65, OK at x 75 and Cancel at x 216.
				int iDistance = (table.getSize().width - (labOk.getSize().width + labCancel.getSize().width)) / 4;
				labOk.setLocation(Math.max(0, table.getSize().width / 2 - labOk.getSize().width - iDistance), 4);
				labCancel.setLocation(Math.max(labOk.getSize().width + 5, table.getSize().width / 2 + iDistance / 4), 4);
				panRow.add(labOk);
				panRow.add(labCancel);
				GuiContainer.setBackgroundTransparencyRecursively(((IGuiContainer) panRow.getParent()), 100);
			} else {
				BaseAttribute attr = getAttributeToRender(iId);
				boolean bMustRender = false;
				String sNewData = iId + "";
				Object oldData = panRow.getData();
				if (oldData == null || !oldData.equals(sNewData)) {
					bMustRender = true;
					panRow.setData(sNewData);
				}
				if (attr.sFieldName != null && htAttrNameToRefresh.get(attr.sFieldName) != null) {
					bMustRender = true;
					htAttrNameToRefresh.remove(attr.sFieldName);
				}
				// One-time styling of the tree, guarded by its smooth-background flag: the colour
				// popup, the background image, and the transparency settings.
				if (!detailTree.getBackgroundSmoothly()) {
					setColorListener(detailTree);
					detailTree.setBackgroundSmoothly(true);
					if (!BaseActionShowTree.bSkipImage) {
						detailTree.setPreserveImageSize(true);
						detailTree.assignImage(BaseActionChangeBackgroundImage.getBackgroundImage());
					}
					detailTree.setImageTransparencyPercent(95);
					GuiContainer.setSkipFocusRecursively(((IGuiContainer) detailTree.getParent()), true);
					GuiContainer.setBackgroundTransparencyRecursively(detailTree, 100);
					detailTree.setBackgroundTransparencyPercent(0);
				}
				if (bMustRender) {
					if (attr.iHeight <= 0) {
						attr.iHeight = DEFAULT_HEIGHT;
					}
					panRow.removeAll();
					fillDetailRow(panRow, attr);
					panRow.addChildProcessor(new BaseActionAddEditRecursiveKeyListener(this, panRow, attr));
					GuiContainer.setListenerRecursively(panRow, new BaseActionAddEditRowFocusListener(this, panRow));
					// After a rebuild, the focused row is refocused. The first time only, a
					// synthetic focus-lost is sent to it first.
					if (rowWithFocus != null) {
						if (!bFocusDispatched) {
							bFocusDispatched = true;
							((GuiContainer) rowWithFocus).processEventSynchron(new java.awt.event.FocusEvent(((java.awt.Component) rowWithFocus), java.awt.event.FocusEvent.FOCUS_LOST));
						}
						rowWithFocus.requestFocus();
					}
					GuiContainer.addListenerRecursively(panRow, new GuiMouseAdapter() {
						// Opens the first component of the row that is not a locked text field: a
						// combo shows its dialog, anything else gets focus and starts editing if
						// it can.
						private void showEditor() {
							GuiContainer.setBackgroundTransparencyRecursively((IGuiContainer) panRow.getParent(), 100);
							for (int i = 0; i < panRow.getComponentCount(); i++) {
								IGuiContainer curCont = (IGuiContainer) panRow.getComponent(i);
								if (!curCont.isTextComponent() || !((IGuiTextComponent) curCont).isLocked()) {
									if (curCont instanceof GuiComboBox) {
										GuiComboBox.showDialog((IGuiComboBox) curCont);
									} else {
										curCont.requestFocus();
										if (curCont.canBeEdited()) {
											curCont.startEditing(false);
										}
									}
									break;
								}
							}
						}
						// A double click on a heading row starts a child-add for that attribute.
						// In edit mode, a double click on a linked field shows the linked tree
						// and, when that tree's single selection is the stored id, opens the
						// object. Any other row opens its editor.
						public void mouseDoubleClicked(IGuiContainer cont) {
							if (!sellefen.util.Compiler.isSet(attr.sFieldName)) {
								try {
									if (rowWithFocus != null) {
										rowWithFocus.requestFocus();
									}
									BaseActionAddChildTemp.startAction(attr.getId(), iId);
								} catch (Exception ex) {
									BaseExplorer.showStatus(ex);
								}
							} else if (isEdit() && attr.iLinkedAttributePos > 0) {
								try {
									final BaseAttribute linkedAttr = attr.getLinkedAttribute();
									if (BaseActionShowTree.isManagableVisible(linkedAttr.iTreeItemPos)) {
										final BaseActionShowTree visibleAction = BaseActionShowTree
												.getVisibleActionRecursively(linkedAttr.iTreeItemPos);
										if (visibleAction.getTree().getRowParent().getParent().isVisible()) {
											visibleAction.getTree().requestFocus();
											visibleAction.getTree().redrawAllRows();
											visibleAction.getTree().flushRedraw();
											BaseExplorer.getDbConn().flush();
											visibleAction.getTree().requestFocus();
										} else {
											visibleAction.showWindow(false);
										}
										int[] arId = visibleAction.getTree().getSelectedIds();
										if (arId.length == 1 && arId[0] == ((Integer) attr.getValue(objectDetails))
												.intValue()) {
											BaseActionShowObject.startAction(new BaseActionRef(BaseTreeItem.getTreeItem(
													linkedAttr.iTreeItemPos).sClass, iActionItemId));
										}
									}
								} catch (Exception ex) {
									BaseExplorer.showStatus(ex);
								}
							} else {
								showEditor();
							}
						} // mouseDoubleClicked
						// The right button starts ordering of the row. Other clicks open the
						// editor unless the dialog is read-only or a focus-lost was already
						// dispatched.
						public void mouseClicked(IGuiContainer cont, int iButtonPressed) {
							if (iButtonPressed == java.awt.event.InputEvent.BUTTON3_MASK) {
								try {
									new BaseActionSetOrder().startAction(iManagableId, iActionItemId, iId);
								} catch (Exception ex) {
									BaseExplorer.showStatus(ex);
								}
							} else if (!bIsReadOnly && !bFocusDispatched) {
								showEditor();
							}
						} // mouseClicked
						public void focusGained(IGuiContainer cont) {
							detailTree.flushRedraw();
							rowWithFocus = panRow;
						} // focusGained
					});
					GuiContainer.setBackgroundTransparencyRecursively(((IGuiContainer) panRow.getParent()), 100);
				}
			}
		} catch (Exception ex) {
			BaseExplorer.showStatus(ex);
		}
	} // render

	/**
	 * Parses the control's text into the attribute, then rewrites the control from the stored
	 * value. In a date-time field, 3 to 5 characters are read as a time: "930" becomes 9:30 and
	 * "09:30" becomes 9:30. The day comes from the last earlier attribute of the same type with a
	 * value, else from a later one, else from the server time. Parse errors leave the text as
	 * typed.
	 */
	private static void fillObjectFromGuiDefault(BaseAttribute attr, Object objectToShow, IGuiContainer cont, BaseActionAddEdit  action) throws 	Exception {
		String sText = cont.getText();
		attr.setValueFromText(objectToShow, sText);
		if (action != null && BaseAttributeType.getAttributeType(attr.iTypePos).byType == BaseAttributeType.DATE) {
			if (!attr.bIsOnlyDate && sText.length() > 2 && sText.length() < 6) {
				try {
					Date day = null;
					Object[] arAllAttr = new BaseAttribute().getObjects(getAllAttributePos(action.iManagableId));
					for (int i = 0; i < arAllAttr.length; i++) {
						BaseAttribute curAttr = (BaseAttribute) arAllAttr[i];
						if (curAttr.iTypePos == attr.iTypePos) {
							if (curAttr.equals(attr)) {
								if (day != null) {
									break;
								}
							} else if (curAttr.getValue(objectToShow) != null) {
								day = (Date) curAttr.getValue(objectToShow);
							}
						}
					}
					if (day == null) {
						day = BaseExplorer.getServerTime();
					}
					Calendar 	cal = sellefen.util.Compiler.getCalendar(false);
					cal.setTime(day);
					cal.set(Calendar.SECOND, 0);
					cal.set(Calendar.MILLISECOND, 0);
					String sMinutes = sText.substring(sText.length() - 2);
					if (sMinutes.startsWith("0")) {
						sMinutes = sMinutes.substring(1);
					}
					// The hours are what precedes the last two digits and an optional colon. A
					// leading zero is dropped only from two-digit hours, and seconds and
					// milliseconds are zeroed.
					String 	sHours = sText.substring(0, sText.length() - ((sText.charAt(sText.length() - 3) == ':') ? 3 : 2));
					if (sHours.length() == 2 && sHours.startsWith("0")) {
						sHours = sHours.substring(1);
					}
					cal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(sHours));
					cal.set(Calendar.MINUTE, Integer.parseInt(sMinutes));
					sText = sellefen.util.Compiler.formatDateTime(cal.getTime(), true, false);
				} catch 	(Exception 	e) {
				}
			}
			attr.setValueFromText(objectToShow, sText);
			action.fillGuiFromObject(attr, objectToShow, cont);
		} else {
			BaseActionShowTree.fillGuiDefault(attr, objectToShow, cont);
		}
	} // fillObjectFromGuiDefault

	/**
	 * Every write from the GUI into the object also runs the attribute's renderers, as a
	 * non-change call.
	 */
	protected void fillObjectFromGui(BaseAttribute attr, Object objectToShow, IGuiContainer cont) throws Exception {
		fillObjectFromGuiDefault(attr, objectToShow, cont, this);
		callRenderers(attr.getId(), cont, false);
	} // fillObjectFromGui

	public static int[] getAllAttributePos(int iManagableId) throws Exception {
		return getAllAttributePos(iManagableId, false);
	}
	
	/**
	 * Ids are cached per type. The real-field list is derived from the full list, which comes from
	 * the attribute search. Ids of 0 or less give an empty array.
	 */
	public static int[] getAllAttributePos(int iManagableId, boolean bIncludeNotRealAttributes) throws Exception {
		if (iManagableId > 0) {
			Hashtable<Integer, int[]> ht = bIncludeNotRealAttributes ? htManagableIdWithAllAttributeIds
					: htManagableIdWithRealAttributeIds;
			int[] allAttributeIds = ht.get(new Integer(iManagableId));
			if (allAttributeIds == null) {
				if (bIncludeNotRealAttributes) {
					Hashtable 	htForSearch = BaseAttribute.getSearchHashtable(iManagableId);
					allAttributeIds = (int[]) new BaseAttribute().search(htForSearch);
				} else {
					allAttributeIds = BaseAttribute.getRealAttributePos(getAllAttributePos(iManagableId, true));
				}
				ht.put(new Integer(iManagableId), allAttributeIds);
			}
			return allAttributeIds;
		}
		return new int[0];
	}

	/**
	 * On the server, returns each permitted managed item's attribute ids. On a client, asks the
	 * server asynchronously, replaces the full-list cache when the reply arrives, and returns null
	 * at once.
	 */
	public static synchronized Hashtable loadAllAttributes(int iUserId) throws Exception {
		if (BaseExplorer.bIsRunningOnServer) {
			Hashtable ht = new Hashtable();
			int[] arPermittedIds = (int[]) new BasePermission().getPermittedTreeItemIds(iUserId);
			Object[] arItems = new BaseTreeItem().getObjects(arPermittedIds);
			for (int i = 0; i < arPermittedIds.length; i++) {
				BaseTreeItem curItem = (BaseTreeItem) arItems[i];
				if (curItem.isManagableObject()) {
					ht.put(new Integer(arPermittedIds[i]), new BaseAttribute().search(BaseAttribute
							.getSearchHashtable(arPermittedIds[i])));
				}
			}
			return ht;
		} else {
			BaseExplorer.getRMIClient().callAsynchronWithReply("loadAllAttributes", new Object[] { new Integer(iUserId) },
					new sellefen.util.IProcessorWithoutReturn() {
						public void process(Object o) {
							htManagableIdWithAllAttributeIds = (Hashtable) o;
						}
					});
			return null;
		}
	} // loadAllAttributes

	/**
	 * Called with a filter dialog before values are taken from a list. It does nothing here.
	 */
	protected void beforeGettingFromList(BaseAttribute attr, BaseActionSetFilter filterAction) throws Exception {}

	protected boolean getFillTreeComplete() {
		return bFillTreeComplete;
	}

	/**
	 * Lets the user pick a colour. A new colour with all three channels at 30 or less, such as
	 * (20, 25, 30), is refused with a HandledException. Any other new colour is applied to the
	 * container tree and stored as an RGB text under the property id. No choice, or the same
	 * colour, returns the old one.
	 */
	static Color changeColor(IGuiContainer cont, int iColorPropertyPos, Color oldColor, Color defaultColor) throws Exception {
		Color newCol = GuiTextComponent.changeColor(cont, oldColor, defaultColor);
		if (newCol != null && !oldColor.equals(newCol)) {
			int iMin = 30;
			if (newCol.getRed() <= iMin && newCol.getGreen() <= iMin && newCol.getBlue() <= iMin) {
				throw new HandledException("Min. " + iMin + " " + iMin + " " + iMin);
			} else {
				GuiContainer.setBackgroundRecursively((Component) cont, newCol);
				BaseProperty.setPropertyValue(iColorPropertyPos, GuiTextComponent.getRGBFromColor(newCol));
				BaseExplorer.showStatus("Color change complete");
				return newCol;
			}
		} else {
			return oldColor;
		}
	} // changeColor

	public IGuiTree getDetailTree() {
		return detailTree;
	}
	
	/**
	 * A field is editable when it has a registered row still in the tree, the dialog is not
	 * read-only, and the attribute is not in the read-only table.
	 */
	boolean isFieldEditable(String sFieldName) throws Exception {
		int iAttrPos = getAttributeIdFromName(sFieldName);
		if (iAttrPos > 0 && !isReadOnly() 
 				&& getAttributeToRender(iAttrPos) != null && getDetailTree().containsId(iAttrPos) 
 				&& !htReadOnlyAttributes.containsKey(getAttributeToRender(iAttrPos))) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Class objects resolved by name on first use and shared by all instances.
	 */
	static Class cachedBasePermissionClass;
	static Class cachedBaseAttributeClass;
	static Class cachedBaseActionAddEditClass;
	static Class cachedPersistentParentClass;
	static Class cachedBaseActionShowTreeClass;
	static Class cachedUnusedClass;

}
