/*
 * Provides the filter editor for one managable item: a detail tree of attribute rows plus five
 * extra rows (free criteria, creation and change date, creator and last changer), whose typed
 * texts are kept in the Properties map prop. initAction builds the rows and restores the values
 * saved for the logged user. fillSearchHashtable then turns each stored text into filled search
 * objects and "sys c" criteria strings, and adds the selections of visible linked trees. One
 * instance per managable id is cached in a static table, which is used by getAction, by a periodic
 * task that re-runs searches on trees linked to a changed selection, and by an exit task that
 * writes the values back. Positions of attributes linked to an item are found on the server, or
 * fetched by RMI on the client, and kept in a second static table.
 */
package jalrenix.base.actions;

import sellefen.db.client.DatabaseConnection;
import sellefen.db.client.IDatabase;
import sellefen.gui.DesignerGuiFrame;
import sellefen.gui.GuiComboBox;
import sellefen.gui.GuiContainer;
import sellefen.gui.GuiPopupMenu;
import sellefen.gui.GuiTextComponent;
import sellefen.gui.GuiTree;
import sellefen.gui.IGuiComboBox;
import sellefen.gui.IGuiContainer;
import sellefen.gui.IGuiTextComponent;
import sellefen.util.Compiler;
import sellefen.util.IPersistentParent;
import sellefen.util.IProcessorWithoutReturn;
import sellefen.util.ThreadsPool;
import sellefen.util.VectorOfIntegers;
import sellefen.util.VectorOfObjects;

import jalrenix.base.BaseAttribute;
import jalrenix.base.BaseAttributeType;
import jalrenix.base.BaseObjectWithChilds;
import jalrenix.base.BasePermission;
import jalrenix.base.BaseProperty;
import jalrenix.base.BaseTreeItem;
import jalrenix.base.BaseUser;
import jalrenix.base.client.BaseExplorer;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;

public class BaseActionSetFilter extends BaseActionAddEdit
{
	/**
	 * Cache of managable id to its filter action. getAction fills it before initAction runs, and
	 * the periodic task and the exit task in the static block iterate it.
	 */
	private static transient Hashtable htManagableIdWithAction = new Hashtable();
	// managable id -> positions of the attributes linked to it
	private static transient Hashtable htManagableIdWithLinkedAttrPos = new Hashtable();
	/**
	 * Key under which a nested search table holds the upper-bound object of a range search (see
	 * getObjectForSearchTo).
	 */
	public static final String TO_FIELD_NAME = ".....";
	/**
	 * Field name of the free criteria row. The static fillSearchHashtable skips it, and the
	 * instance version copies its text straight into "sys c".
	 */
	public static final String CRITERIA_FIELD_NAME = "SYS_CRITERIA";
	/**
	 * Field name to the raw text typed in that row. Hashtable rejects null, so values are empty
	 * strings at worst. Non-empty values are saved as "key=value;" on exit.
	 */
	private transient Properties prop = new Properties();
	/**
	 * Separates the from and to parts of a range value. For example "1..9" splits into "1" and
	 * "9".
	 */
	static final String	DELIMITER = "..";
	/**
	 * Attribute positions of this filter whose link reaches a foreign tree. Step 2 of
	 * fillSearchHashtable turns the visible selection of those trees into criteria.
	 */
	private transient VectorOfIntegers vecLinkedAttributIds = new VectorOfIntegers();
	protected transient VectorOfIntegers vecLinkedToMeAttributIds = new VectorOfIntegers(); // once the filter searches, search also on this tree
	/**
	 * Id of the user property "filterProperties" for this item. It is read in initAction and
	 * overwritten by the exit task when the text changed.
	 */
	private transient int iPropertyId;
	/**
	 * Selection change time of this item's visible tree, as seen by the periodic task. It is
	 * updated only together with lastSelectedIds.
	 */
	private transient long lLastSelectedChanged;
	/**
	 * Selected ids seen last by the periodic task. They are compared element by element, so order
	 * matters.
	 */
	private transient int[] lastSelectedIds = new int[0];
	/**
	 * Field name to the attribute used when translating a stored value. It also holds the special
	 * attributes under their field names.
	 */
	private transient Hashtable htFieldNameWithAttribute = new Hashtable();
	/**
	 * Last non-empty date filter text produced by fillSearchHashtable, returned by getDateFilter.
	 */
	private transient String sDateFilter = "";
	/**
	 * This item's id plus the ids of its persistent-parent superclasses. It stays null until
	 * initAction sets it, so isOwnTreeItem must not run earlier.
	 */
	private transient int[] arOwnTreeItemIds = null;
	// 5 special Attributes for all Filters
	private transient int iCriteriaAttributePos, iLastChangedDateAttributePos, iCreationDateAttributePos, iLastChangedUserAttributePos, iCreatorUserAttributePos;
	/**
	 * Lazily searched position of the user sName attribute. 0 means it has not been searched yet.
	 */
	private static int iUserNameAttrPos;

	/**
	 * Without Ctrl, hides the filter row of the tree view and shows this item's filter window with
	 * its rows refreshed. With Ctrl held, only toggles the filter row in the tree window.
	 */
	public void run()
	{
		try
		{
			// The managable id comes from the current explorer selection, and the window shown
			// belongs to the cached action for that id, not necessarily to this instance.
			iManagableId = BaseActionShowTree.getSelectedManagableItemId();
			BaseActionShowTree actionShowTree = BaseActionShowTree.getAction(iManagableId);
			if (!GuiContainer.isControlDown())
			{
				actionShowTree.setFilterRowVisible(false);
				// show ActionSetFilter
				BaseActionSetFilter action = getAction(iManagableId);
				action.iActionItemId = BaseExplorer.getExplorerTree().getFirstSelectedId();
 				action.setBackgroundColor(null);
				action.window = action.detailTree.getParentInternalWindow();
				action.refreshAllRows();
				action.detailTree.doLayout();
				action.window.setVisible(true);
				((GuiContainer)action.detailTree).validate();
				action.detailTree.requestFocus();
			}
			else
			{
				// toggle Criteria-Row
				actionShowTree.toggleFilterRow();

				actionShowTree.getTree().getParentInternalWindow().setVisible(true);
			}
		}
		catch(Exception ex)
		{
			BaseExplorer.showStatus(ex);
		}
	}

	/**
	 * Does nothing and returns false when no value is stored. Otherwise it drops every value,
	 * replaces objectDetails with a new instance of its class (a no-argument constructor is
	 * required), and refreshes the control of each id returned for the root, so the controls show
	 * empty texts. The clear button ignores the result.
	 */
	boolean clearFilter() throws Exception
	{
		if (prop.size() > 0)
		{
			prop.clear();
			objectDetails = (BaseObjectWithChilds)objectDetails.getClass().newInstance();
			int[] arAttrId = detailTree.getChildIds(0, true, false);
			// should also reset control-values
			for(int i = 0; i < arAttrId.length; i++)
			{
				refreshChangedValue(getAttributeToRender(arAttrId[i]).sFieldName);
			}

			return true;
		}

		return false;
	}

	/**
	 * Linear scan over arOwnTreeItemIds, so it requires initAction to have run first.
	 */
	private boolean isOwnTreeItem(int iTreeItemId) throws Exception
	{
		for(int i = 0; i < arOwnTreeItemIds.length; i++)
		{
			if (arOwnTreeItemIds[i] == iTreeItemId)
				return true;
		}

		return false;
	}

	/**
	 * Reports edit mode unconditionally for the filter rows.
	 */
	protected boolean isEdit()
	{
		return true;
	}

	/**
	 * The steps run in a fixed order: the own tree ids must exist before the attribute loop calls
	 * isOwnTreeItem, fillTree must run before attribute positions are read, and the special rows
	 * are added only after the loop has decided which of them the item already provides.
	 */
	protected void initAction(int iActionId, final int iManagableId) throws Exception
	{
		this.iManagableId = iManagableId;
		loadConditionedPermissions(iActionId);
		objectDetails = (BaseObjectWithChilds)BaseTreeItem.getTreeItem(iManagableId).getNewClassInstance();
		arOwnTreeItemIds = getOwnTreeItemIds(iManagableId);
		detailTree = GuiTree.createTree();
		detailTree.setRenderer(this);
		detailTree.getRowParent().setLocation(0, 0);
		BaseTreeItem managableItem = BaseTreeItem.getTreeItem(iManagableId);
		// buttonBar with ClearFilter
		IGuiContainer panActions = GuiContainer.createContainer();
		IGuiContainer butClearFilter = GuiContainer.createContainer();
		butClearFilter.setSize(16, 16);
		butClearFilter.setLocation(0, 1);
		butClearFilter.assignImage("jalrenix\\base\\client\\controls\\images\\clearFilter.gif");
		butClearFilter.setRollover(true);
		butClearFilter.setPreserveImageSize(true);
		// Releasing the mouse on this button clears all filter values. Errors only go to the
		// status line.
		butClearFilter.addListener(new MouseAdapter()
									{
										public void mouseReleased(MouseEvent e)
										{
											try
											{
												clearFilter();
											}
											catch(Exception ex)
											{
												BaseExplorer.showStatus(ex);
											}
										}
									}
		);
		GuiPopupMenu.setTooltip(butClearFilter, "Clear filter");
		// button 'save as shortcut'
		IGuiContainer butSaveFilterAsShortcut = GuiContainer.createContainer();
		butSaveFilterAsShortcut.setSize(butClearFilter.getSize().width, butClearFilter.getSize().height);
		butSaveFilterAsShortcut.setLocation(butClearFilter.getSize().width+1, 1);
		butSaveFilterAsShortcut.assignImage("jalrenix/base/client/controls/images/save.gif");
		butSaveFilterAsShortcut.setRollover(true);
		butSaveFilterAsShortcut.setPreserveImageSize(true);
		// Builds a search table from the tree view's current filter and stores it as a shortcut.
		// Nothing happens when no tree action exists for the item.
		butSaveFilterAsShortcut.addListener(new MouseAdapter()
									{
										public void mouseReleased(MouseEvent e)
										{
											try
											{
												BaseActionShowTree action = BaseActionShowTree.getAction(iManagableId);
												if (action != null)
												{
													Hashtable ht = new Hashtable();
													action.prepareSearchHashtable(ht, false);
													BaseActionShowTree.saveFilterAsShortcut(iManagableId, ht);
												}
											}
											catch(Exception ex)
											{
												BaseExplorer.showStatus(ex);
											}
										}
									}
		);
		GuiPopupMenu.setTooltip(butSaveFilterAsShortcut, "Save filter as shortcut");
		// The panel is just wide enough for both buttons: 17 (x of the save button) + 16 (its
		// width) + 1 = 34 pixels.
		panActions.setSize(butSaveFilterAsShortcut.getSize().width+butSaveFilterAsShortcut.getLocation().x+1, 0);
		panActions.add(butClearFilter);
		panActions.add(butSaveFilterAsShortcut);
		// The title shows the action name, the item name and a usage hint built with DELIMITER, so
		// the hint reads "1..9".
		BaseActionShowTree.createTreeWindow("filter", detailTree, BaseTreeItem.getTreeItem(iActionId).sName+" ("+managableItem.sName+") (for example  *air, or 1"+DELIMITER+"9)", iManagableId, panActions);
		managableItem.addIconContainer(((DesignerGuiFrame.InternalGuiWindow)detailTree.getParentInternalWindow()).getTitlePanel(), 12, 12, true);

		iPropertyId = BaseProperty.searchProperty("filterProperties", BaseExplorer.getLoggedUserId(), iManagableId);
		// Saved text has the form "field=value;field=value;". Each token is split at its first
		// '=', and tokens without '=' are ignored. For example "sName=*air;iAge=1..9;" gives two
		// entries.
		StringTokenizer stProp = new StringTokenizer(BaseProperty.getProperty(iPropertyId).sValue, ";");
		Properties oldProp = new Properties();
		while(stProp.hasMoreTokens())
		{
			String sCur = (String)stProp.nextToken();
			int iPos = sCur.indexOf('=');
			if (iPos > -1)
				oldProp.put(sCur.substring(0, iPos), sCur.substring(iPos+1));
		}
		fillTree(iManagableId, iActionId, false);
		int[] arIds = BaseActionAddEdit.getAllAttributePos(iManagableId, true);
		// 5 special Attributes for all Filters get positions after the highest attribute position
		iCriteriaAttributePos = VectorOfIntegers.getMax(arIds)+1;
		iCreationDateAttributePos = iCriteriaAttributePos+1;
		iLastChangedDateAttributePos = iCreationDateAttributePos+1;
		iCreatorUserAttributePos = iLastChangedDateAttributePos+1;
		iLastChangedUserAttributePos = iCreatorUserAttributePos+1;
		// collect the linked attributes and restore the saved filter values
		for(int i = 0; i < arIds.length; i++)
		{
			// Only attributes with a field name take part in linking, value restoring and
			// special-slot detection.
			BaseAttribute curAttr = getAttributeToRender(arIds[i]);

			if (Compiler.isSet(curAttr.sFieldName))
			{
				BaseAttribute curLinkedAttr = curAttr.getLinkedAttribute();
				// A link counts only when it leads outside this item's own trees and filtering is
				// not disabled for the attribute.
				if (curLinkedAttr != null && !isOwnTreeItem(curLinkedAttr.iTreeItemPos) && !curAttr.bFilterDisabled)
				{
					// permanent filter without children is removed
					if (curAttr.bPermanentFilter && detailTree.getChildIds(arIds[i], true, false).length == 0)
						detailTree.removeId(arIds[i]);

					// Real fields are linked directly. Otherwise the link must go one step further
					// into a different tree that is also not one of this item's own trees.
					if (curAttr.isRealField())
						vecLinkedAttributIds.add(arIds[i]);
					else
					{
						BaseAttribute nextLinkedAttr = curLinkedAttr.getLinkedAttribute();
						if (nextLinkedAttr != null && nextLinkedAttr.iTreeItemPos != curLinkedAttr.iTreeItemPos)
						{
							if (!isOwnTreeItem(nextLinkedAttr.iTreeItemPos))
								vecLinkedAttributIds.add(arIds[i]);
						}
					}
				}
				// Registered even when its row was removed, so a stored value for it can still be
				// translated.
				htFieldNameWithAttribute.put(curAttr.sFieldName, curAttr);
				String sValue = (String)oldProp.get(curAttr.sFieldName);
				// A saved value is restored only while its row is still in the tree.
				if (sValue != null && detailTree.containsId(arIds[i]))
					setProperty(curAttr.sFieldName, sValue);
				// If the item already has an attribute with a special field name, that slot is set
				// to 0, so no extra row is added for it and getAttributeToRender ignores it.
				if (Compiler.isSame(curAttr.sFieldName, "iCreationDate"))
					iCreationDateAttributePos = 0;
				else if (Compiler.isSame(curAttr.sFieldName, "iLastChangedDate"))
					iLastChangedDateAttributePos = 0;
				else if (Compiler.isSame(curAttr.sFieldName, "iCreatorUserPos"))
					iCreatorUserAttributePos = 0;
				else if (Compiler.isSame(curAttr.sFieldName, "iLastChangedUserPos"))
					iLastChangedUserAttributePos = 0;
			}
		}
		// 5 special attributes
		detailTree.addId(++iCriteriaAttributePos);
		// Each kept slot is pre-incremented before use, which keeps zeroed slots at 0. Date and
		// user rows become children of the criteria row.
		htFieldNameWithAttribute.put(CRITERIA_FIELD_NAME, getAttributeToRender(iCriteriaAttributePos));
		if (iCreationDateAttributePos > 0)
		{
			detailTree.addTreeId(iCriteriaAttributePos, ++iCreationDateAttributePos);
			htFieldNameWithAttribute.put("iCreationDate", getAttributeToRender(iCreationDateAttributePos));
		}
		if (iLastChangedDateAttributePos > 0)
		{
			detailTree.addTreeId(iCriteriaAttributePos, ++iLastChangedDateAttributePos);
			htFieldNameWithAttribute.put("iLastChangedDate", getAttributeToRender(iLastChangedDateAttributePos));
		}
		if (iCreatorUserAttributePos > 0)
		{
			detailTree.addTreeId(iCriteriaAttributePos, ++iCreatorUserAttributePos);
			htFieldNameWithAttribute.put("iCreatorUserPos", getAttributeToRender(iCreatorUserAttributePos));
		}
		if (iLastChangedUserAttributePos > 0)
		{
			detailTree.addTreeId(iCriteriaAttributePos, ++iLastChangedUserAttributePos);
			htFieldNameWithAttribute.put("iLastChangedUserPos", getAttributeToRender(iLastChangedUserAttributePos));
		}
		// Special values are restored after their rows exist. A value also restored in the loop is
		// set again with the same text.
		if (oldProp.get("iLastChangedDate") != null)
			setProperty("iLastChangedDate", (String)oldProp.get("iLastChangedDate"));
		if (oldProp.get(CRITERIA_FIELD_NAME) != null)
			setProperty(CRITERIA_FIELD_NAME, (String)oldProp.get(CRITERIA_FIELD_NAME));
		if (oldProp.get("iCreationDate") != null)
			setProperty("iCreationDate", (String)oldProp.get("iCreationDate"));
		if (oldProp.get("iCreatorUserPos") != null)
			setProperty("iCreatorUserPos", (String)oldProp.get("iCreatorUserPos"));
		if (oldProp.get("iLastChangedUserPos") != null)
			setProperty("iLastChangedUserPos", (String)oldProp.get("iLastChangedUserPos"));
		// Linked to me
		vecLinkedToMeAttributIds.add(getLinkedToMeAttrIds(iManagableId));
	}

	/**
	 * Returns the cached action for the item, or creates one. Returns null when the item has no
	 * filter action configured.
	 */
	public static BaseActionSetFilter getAction(int iManagableItemId) throws Exception
	{
		BaseActionSetFilter action = (BaseActionSetFilter)htManagableIdWithAction.get(new Integer(iManagableItemId));
		if (action == null)
		{
			int iActionId = BaseTreeItem.getActionIdFromClass(iManagableItemId, BaseActionSetFilter.class, null);
			if (iActionId > 0)
			{
				// The instance is cached before initAction, so a getAction call for the same id
				// made during initialization returns this instance instead of creating another.
				action = (BaseActionSetFilter)BaseTreeItem.getTreeItem(iActionId).getNewClassInstance();
				// registered before it is initialized
				htManagableIdWithAction.put(new Integer(iManagableItemId), action);
				action.initAction(iActionId, iManagableItemId);
			}
		}

		return action;
	}

	/**
	 * Each call builds a new attribute, so changes to the result don't affect the other rows.
	 */
	public static BaseAttribute getCriteriaAttribute() throws Exception
	{
		BaseAttribute attr = new BaseAttribute();
		attr.sLabel = "Criteria";
		attr.sFieldName = CRITERIA_FIELD_NAME;
		attr.iTypePos = BaseAttributeType.getAttributeTypePos((byte)0);
		attr.iWidth = 250;

		return attr;
	}

	public static BaseAttribute getLastChangedAttribute() throws Exception
	{
		BaseAttribute attr = new BaseAttribute();
		attr.sLabel = "Changed at";
		attr.sFieldName = "iLastChangedDate";
		attr.iTypePos = BaseAttributeType.getAttributeTypePos((byte)1);
		attr.iWidth = 120;

		return attr;
	}

	public static BaseAttribute getCreationDateAttribute() throws Exception
	{
		BaseAttribute attr = new BaseAttribute();
		attr.sLabel = "Created at";
		attr.sFieldName = "iCreationDate";
		attr.iTypePos = BaseAttributeType.getAttributeTypePos((byte)1);
		attr.iWidth = 120;

		return attr;
	}

	/**
	 * Linking to the user name attribute makes fillSearchHashtable follow the link into the user
	 * tree when this row has a value.
	 */
	public static BaseAttribute getCreatorUserAttribute() throws Exception
	{
		BaseAttribute attr = new BaseAttribute();
		attr.sLabel = "Created by";
		attr.sFieldName = "iCreatorUserPos";
		attr.iTypePos = BaseAttributeType.getAttributeTypePos((byte)1);
		attr.iWidth = 150;
		attr.iLinkedAttributePos = getUserNameAttrPos();
		return attr;
	}

	public static BaseAttribute getLastChangedUserAttribute() throws Exception
	{
		BaseAttribute attr = new BaseAttribute();
		attr.sLabel = "Last changed by";
		attr.sFieldName = "iLastChangedUserPos";
		attr.iTypePos = BaseAttributeType.getAttributeTypePos((byte)1);
		attr.iWidth = 150;
		attr.iLinkedAttributePos = getUserNameAttrPos();
		return attr;
	}

	/**
	 * Synchronized so that concurrent first calls search only once. The first hit is cached in the
	 * static field, and an empty result throws on index 0.
	 */
	private static synchronized int getUserNameAttrPos() throws Exception
	{
		if (iUserNameAttrPos == 0) // don't do this twice
		{
			BaseAttribute attr = new BaseAttribute();
			attr.iTreeItemPos = BaseTreeItem.getManagableIdFromClass(BaseUser.class);
			attr.sFieldName = "sName";
			iUserNameAttrPos = attr.search()[0];
		}

		return iUserNameAttrPos;
	}

	/**
	 * Positions above 0 that match a kept special slot get a synthetic attribute. Zeroed slots
	 * never match because of the iId > 0 guard, and every other id goes to the superclass.
	 */
	protected BaseAttribute getAttributeToRender(int iId) throws Exception
	{
		if (iId > 0)
		{
			if (iId == iCriteriaAttributePos)
				return getCriteriaAttribute();
			else if (iId == iCreationDateAttributePos)
				return getCreationDateAttribute();
			else if (iId == iLastChangedDateAttributePos)
				return getLastChangedAttribute();
			else if (iId == iCreatorUserAttributePos)
				return getCreatorUserAttribute();
			else if (iId == iLastChangedUserAttributePos)
				return getLastChangedUserAttribute();
		}

		return super.getAttributeToRender(iId);
	}

	/**
	 * The superclass fills the row while the field name is blank and the height is 21. Then the
	 * real name is put back and this method adds its own control. The height is restored in the
	 * finally block.
	 */
	protected void fillDetailRow(IGuiContainer panRow, BaseAttribute attr) throws Exception
	{
		String sFieldName = attr.sFieldName == null ? "" : attr.sFieldName;
		// empty field name while the super class fills the row
		attr.sFieldName = "";
		int iOldHeight = attr.iHeight;

		try
		{
			attr.iHeight = 21;
			super.fillDetailRow(panRow, attr);
			attr.sFieldName = sFieldName;
			if (attr.sFieldName.length() == 0)
				return;
			IGuiContainer cont;
			// Boolean rows get a combo box offering blank, true and false. Linked rows with
			// combo-box linking get the inherited combo box. Other rows get a text field, in mode
			// 1 for dates.
			if (BaseAttributeType.getAttributeType(attr.iTypePos).byType == BaseAttributeType.BOOLEAN)
			{
				cont = GuiComboBox.createComboBox();
				((IGuiComboBox)cont).setObjects(new String[] { "", GuiContainer.getTranslatedDefault("true"), GuiContainer.getTranslatedDefault("false") });
			}
			else if (attr.iLinkedAttributePos > 0 && attr.bLinkWithCombobox)
				cont = createComboBox(attr, panRow);
			else
			{
				cont = GuiTextComponent.createTextComponent();
				if (isDate(attr))
					((IGuiTextComponent)cont).setMode((byte)1);
			}
			// set props
			Object oProp = getProperty(sFieldName);
			// The stored text is put into the new control, so a row rebuilt by refresh shows its
			// filter value.
			if (oProp != null)
			{
				if (cont instanceof IGuiComboBox)
					BaseExplorer.getDbConn().flush();
				cont.setText((String)oProp);
			}
			addFocusLostListener(cont, attr);
			// add to GUI
			cont.setSize((attr.iWidth == 0 ? BaseAttributeType.getAttributeType(attr.iTypePos).iDefaultWidth : attr.iWidth), attr.iHeight);
			cont.doLayout();
			// For example, a 25-pixel row and a 21-pixel control give y = 2. The x position is the
			// label width, or 165 when it is 0.
			cont.setLocation(attr.iLabelWidth == 0 ? 165 : attr.iLabelWidth, (panRow.getSize().height - cont.getSize().height) / 2);
			panRow.add(cont);
			callRenderers(attr.getId(), cont, false);
		}
		finally
		{
			attr.iHeight = iOldHeight;
		}
	}

	/**
	 * Stores the control text as the filter value whenever focus leaves the control.
	 */
	protected void addFocusLostListener(final IGuiContainer cont, final BaseAttribute attr)
	{
		cont.addListener(new FocusAdapter()
						{
							public void focusLost(FocusEvent e)
							{
								String sText = cont.getText();
								// must get written value here
								if (attr.bIsTranslated)
								{
									GuiContainer.translateRecursively(cont, null, false); // show original text
									sText = cont.getText();
									GuiContainer.translateRecursively(cont); // translate again
								}
								if (attr.sFieldName.length() > 0)
									setProperty(attr.sFieldName, sText);
							}
						}
		);
	}

	/**
	 * Hashtable rejects null, so sValue must not be null.
	 */
	void setProperty(String sKey, String sValue)
	{
		prop.put(sKey, sValue);
	}

	String getProperty(String sKey)
	{
		return (String)prop.get(sKey);
	}

	/**
	 * Selects the item in the explorer, runs the tree search so that it picks up these values,
	 * focuses the tree when it is visible, then hides the filter window.
	 */
	protected void enterClickedOnRow() throws Exception
	{
		BaseExplorer.getExplorerTree().setSelectedId(iManagableId);
		BaseActionShowTree action = BaseActionShowTree.getAction(iManagableId);
		action.doSearch(true); // applies the search parameters
		if (BaseActionShowTree.isManagableVisible(iManagableId))
			BaseActionShowTree.getAction(iManagableId).getTree().requestFocus();
		// close filter immediately
		detailTree.getParentInternalWindow().setVisible(false);
	}

	/**
	 * Hook for subclasses. Returning true means the field was put into the search table by the
	 * subclass: the generic translation is skipped and the filter counts as set.
	 */
	protected boolean filterAdded(String sFieldName, String sValue, Hashtable htForSearch) throws Exception
	{
		return false;
	}

	/**
	 * Creates the nested upper-bound table on first use, holding a new instance of the class of
	 * ht's "" object. Each call adds "field<" to that table's criteria and returns the object to
	 * fill with the upper bound.
	 */
	private static Object getObjectForSearchTo(Hashtable ht, String sFieldName) throws Exception
	{
		Hashtable htTo = (Hashtable)ht.get(TO_FIELD_NAME);
		if (htTo == null)
		{
			htTo = new Hashtable();
			htTo.put("", ht.get("").getClass().newInstance());
			ht.put(TO_FIELD_NAME, htTo);
		}
		htTo.put("sys c", DatabaseConnection.addCriteria((String)htTo.get("sys c"), sFieldName+"<", false));

		return htTo.get("");
	}

	// arHt[0] and arValue[0] are updated in place; returns the last linked attribute
	private static BaseAttribute fillLinkedFilterRecursively(Hashtable[] arHt, BaseAttribute attr, String[] arValue) throws Exception
	{
		// Example: with a second link set, "+abc" follows the second link and continues with
		// "abc". Otherwise the first link is followed.
		BaseAttribute attrMediate = attr;
		Hashtable htMediate = arHt[0];
		// has a second linkedAttribute and value is with *+*-prefix?
		if (attrMediate.iLinkedSecondAttributePos > 0 && arValue[0].startsWith("+"))
		{
			attr = BaseAttribute.getAttribute(attrMediate.iLinkedSecondAttributePos);
			arValue[0] = arValue[0].substring(1); // eat +
		}
		else
			attr = attrMediate.getLinkedAttribute();
		arHt[0] = (Hashtable)htMediate.get(attrMediate.sFieldName);
		// The nested table for the mediating field is created once, with a new object of the
		// target tree. Only then is the mediating field added as a criterion: prefixed with "!"
		// when the value starts with "!" and is longer than 1, and that "!" is dropped from the
		// value.
		if (arHt[0] == null) // no criteria yet?
		{
			arHt[0] = new Hashtable();
			arHt[0].put("", BaseTreeItem.getTreeItem(attr.iTreeItemPos).getNewClassInstance());
			htMediate.put(attrMediate.sFieldName, arHt[0]);
			boolean bIsReverse = arValue[0].startsWith("!") && arValue[0].length() > 1;
			DatabaseConnection.addCriteria(htMediate, (bIsReverse ? "!" : "")+attrMediate.sFieldName, false);
			if (bIsReverse)
				arValue[0] = arValue[0].substring(1); // eat !
		}
		// also wants a linked attribute?
		if (attr.iLinkedAttributePos > 0)
			attr = fillLinkedFilterRecursively(arHt, attr, arValue);

		return attr;
	}

	/**
	 * Translates one field's text into the search table and returns the date filter text, or ""
	 * for non-date fields. The criteria row is left to the caller. Values of linked attributes are
	 * applied to the innermost nested table of the link chain, under the last attribute's field
	 * name.
	 */
	public static String fillSearchHashtable(Hashtable htForSearch, String sFieldName, String sValue, BaseAttribute attr, BaseActionAddEdit fillerAction) throws Exception
	{
		if (Compiler.isSet(sFieldName) && sFieldName.equalsIgnoreCase(BaseActionSetFilter.CRITERIA_FIELD_NAME))
			return "";

		Hashtable curHt = htForSearch;
		// is filtered over hierarchy?
		if (attr.iLinkedAttributePos > 0)
		{
			// The exact values "!" and "!!" add "field.!" or "field." on the top table and return
			// without following the link.
			if (sValue.equals("!"))
			{
				DatabaseConnection.addCriteria(htForSearch, sFieldName+".!", false);
				return "";
			}
			else if (sValue.equals("!!"))
			{
				DatabaseConnection.addCriteria(htForSearch, sFieldName+".", false);
				return "";
			}
			Hashtable[] arHt = new Hashtable[] { htForSearch };
			String[] arValue = new String[] { sValue };
			attr = fillLinkedFilterRecursively(arHt, attr, arValue);
			sValue = arValue[0];
			curHt = arHt[0];
			sFieldName = attr.sFieldName;
		}
		String sDateFilter = "";
		// Object that will be filled
		Object objectForSearch = curHt.get("");
		// Criteria-String
		String sCriteria = (String)curHt.get("sys c");
		int iDelimiterPos = sValue.indexOf(DELIMITER);
		if (iDelimiterPos > -1) // deal with *from-to*
		{
			String sValueFrom = sValue.substring(0, iDelimiterPos);
			String sValueTo = sValue.substring(iDelimiterPos + DELIMITER.length());
			String sDateFromFilter = "";
			if (sValueFrom.length() > 0)
			{
				if (isDate(attr))
				{
					// A "d" prefix strips the time from the parsed date, and an "h" prefix calls
					// the stripping with the flag set. The lower bound is then moved one second
					// earlier before "field>" is added, so 10:00:00 is stored as 09:59:59.
					Date date = Compiler.parseDate(sValueFrom);
					if (sValueFrom.startsWith("d"))
						date = Compiler.getTimeStriped(date);
					else if (sValueFrom.startsWith("h"))
						date = Compiler.getTimeStriped(date, true);
					sDateFilter = Compiler.formatDateTime(date, false)+DELIMITER; // no time
					sDateFromFilter = sDateFilter;
					if (date != null && date.getTime() != 0)
						date = new Date(date.getTime() - 1000);
					fillObject(objectForSearch, Compiler.formatDateTime(date, true, true), attr, fillerAction);
				}
				else
				{
					byte byType = BaseAttributeType.getAttributeType(attr.iTypePos).byType;
					if (byType != BaseAttributeType.STRING) // not a string?
					{
						// Numeric lower bounds are lowered by one unit before "field>" is added:
						// "5..9" on an integer field stores 4, a double or float is lowered by
						// 0.000001. Text that fails to parse is kept unchanged without an error.
						try
						{
							IGuiContainer cont = GuiContainer.createContainer();
							if (byType == BaseAttributeType.DOUBLE || byType == BaseAttributeType.FLOAT)
								cont.setText(Compiler.parseNumber(sValueFrom)-0.000001);
							else
								cont.setText(new Long(sValueFrom).longValue()-1);
							sValueFrom = cont.getText();
						}
						catch (Exception ex)
						{
						}
					}

					fillObject(objectForSearch, sValueFrom, attr, fillerAction);
				}
				sCriteria = DatabaseConnection.addCriteria(sCriteria, sFieldName+">", false);
			}
			if (sValueTo.length() > 0)
			{
				// The upper bound goes into the separate upper-bound object.
				fillObject(getObjectForSearchTo(curHt, sFieldName), sValueTo, attr, fillerAction);
				// date?
				if (isDate(attr))
				{
					Date date = Compiler.parseDate(sValueTo);
					if (sValueTo.startsWith("d"))
						date = Compiler.getTimeStriped(date);
					else if (sValueTo.startsWith("h"))
						date = Compiler.getTimeStriped(date, true);
					// sDateFromFilter ends with DELIMITER when set, which gives "from..to". With
					// an empty lower part the result is "..to".
					sDateFilter = sDateFromFilter+(sDateFromFilter.endsWith(DELIMITER) ? "" : DELIMITER)+Compiler.formatDateTime(date, false);
					// A date-only upper bound is replaced by the following day, so that whole day
					// falls inside the range.
					if (Compiler.getTimeStriped(date).equals(date)) // no time, but date
					{
						// Tage mit 1 addieren
						Calendar cal = Compiler.getCalendar();
						cal.setTime(date);
						cal.add(Calendar.DAY_OF_YEAR, 1); // +1 day
						fillObject(getObjectForSearchTo(curHt, sFieldName), Compiler.formatDate(cal.getTime()), attr, fillerAction);
					}
				}
			}
		}
		else
		{
			boolean bReverse = false;
			// reversed search? prefix can be *!!*
			while(sValue.startsWith("!"))
			{
				bReverse = !bReverse;
				sValue = sValue.substring(1); // eat 1st
			}
			// A leading "*" on a string attribute turns the search into a like comparison, negated
			// in reverse mode.
			if (sValue.startsWith("*") && BaseAttributeType.getAttributeType(attr.iTypePos).byType == BaseAttributeType.STRING)
			{
				sCriteria = DatabaseConnection.addCriteria(sCriteria, sFieldName+" "+(bReverse ? "!" : "")+"like", false);
				sValue = sValue.substring(1); // eat 1st
			}
			boolean bIsString = attr.iTypePos == BaseAttributeType.getAttributeTypePos((byte)0);
			// For unique or type-0-mismatched attributes, tabs and line breaks separate values.
			// Others also split on spaces and commas. For example "1, 2 3" becomes "1||2|3".
			if (attr.bIsUnique || !bIsString)
			{
				// separators become '|'
				sValue = sValue.replace('\t', '|');
				sValue = Compiler.replace(sValue, Compiler.NEW_LINE, "|");
				sValue = sValue.replace('\n', '|');
				if (!bIsString)
				{
					sValue = sValue.replace(' ', '|');
					sValue = sValue.replace(',', '|');
				}
			}
			// A leading "=" on a type-0 attribute adds an equality criterion.
			if (bIsString && sValue.startsWith("="))
			{
				sCriteria = DatabaseConnection.addCriteria(sCriteria, sFieldName+"=", false);
				sValue = sValue.substring("=".length()); // eat 1st
			}
			int iPipeIndex = sValue.indexOf("|");
			// A value list is stored under a free key for the field instead of filling the object.
			// Type-0 attributes without criteria get "field like%".
			if (iPipeIndex > -1)
			{
				if (bIsString && !Compiler.isSet(sCriteria))
					sCriteria = sFieldName+" "+"like%";
				curHt.put(DatabaseConnection.getFreeKey(attr.sFieldName, htForSearch), sValue);
			}
			else
				fillObject(objectForSearch, sValue, attr, fillerAction);
			// date?
			if (isDate(attr))
			{
				// An empty value stands for time 0. A value without seconds is widened into a
				// window: one day when the time is midnight, one hour with an "h" prefix,
				// otherwise one minute. For example 14:30 gives 14:29:59 and 14:31:00, with
				// "field>", or "field!>" in reverse mode.
				Date date = (sValue.length() == 0 ? new Date(0) : Compiler.parseDate(sValue));
				if (sValue.startsWith("d"))
					date = Compiler.getTimeStriped(date);
				else if (sValue.startsWith("h"))
					date = Compiler.getTimeStriped(date, true);
				Calendar cal = Compiler.getCalendar();
				cal.setTime(date);
				sDateFilter = Compiler.formatDateTime(date, false);
				// no second is set?
				if (cal.get(Calendar.SECOND) == 0)
				{
					cal.add(cal.get(Calendar.HOUR_OF_DAY) == 0 && cal.get(Calendar.MINUTE) == 0 ? Calendar.DAY_OF_YEAR : (sValue.startsWith("h") ? Calendar.HOUR_OF_DAY : Calendar.MINUTE), 1);
					fillObject(objectForSearch, Compiler.formatDateTime(new Date(date.getTime()-1000), true, true), attr, fillerAction); // from
					fillObject(getObjectForSearchTo(curHt, sFieldName), Compiler.formatDateTime(new Date(cal.getTime().getTime()), true, true), attr, fillerAction); // to
					sCriteria = DatabaseConnection.addCriteria(sCriteria, sFieldName+(bReverse ? "!" : "")+">", false);
				}
				else if (bReverse) // reverse search?
					sCriteria = DatabaseConnection.addCriteria(sCriteria, sFieldName+"!", false);
			}
			else if (BaseAttributeType.getAttributeType(attr.iTypePos).byType == BaseAttributeType.BOOLEAN)
				sCriteria = DatabaseConnection.addCriteria(sCriteria, sFieldName+(bReverse ? "!" : ""), false);
			else if (bReverse) // reverse search?
			{
				if (BaseAttributeType.getAttributeType(attr.iTypePos).byType == BaseAttributeType.STRING && sValue.length() == 0)
					sCriteria = DatabaseConnection.addCriteria(sCriteria, sFieldName+">", false);
				else
					sCriteria = DatabaseConnection.addCriteria(sCriteria, sFieldName+"!"+(BaseAttributeType.getAttributeType(attr.iTypePos).byType == BaseAttributeType.STRING ? " like%" : ""), false);
			}
			else if (sValue.length() == 0)
				sCriteria = DatabaseConnection.addCriteria(sCriteria, sFieldName+(BaseAttributeType.getAttributeType(attr.iTypePos).byType == BaseAttributeType.STRING ? "!>" : ""), false);
		}
		// Criteria are written back to the table the values went into, which for linked attributes
		// is the nested one.
		if (sCriteria != null)
			curHt.put("sys c", sCriteria);

		return sDateFilter;
	}

	/**
	 * The two special date fields count as dates even though they are created with type code 1.
	 */
	private static boolean isDate(BaseAttribute attr) throws Exception
	{
		return BaseAttributeType.getAttributeType(attr.iTypePos).byType == BaseAttributeType.DATE ||
			   Compiler.isSame(attr.sFieldName, "iCreationDate") || Compiler.isSame(attr.sFieldName, "iLastChangedDate");
	}

	/**
	 * Fills htForSearch from all stored values and visible linked selections. Returns a status
	 * suffix such as " (filtered) (linked with: B,A)".
	 */
	public String fillSearchHashtable(Hashtable htForSearch) throws Exception
	{
		htForSearch.put("", BaseTreeItem.getTreeItem(iManagableId).getNewClassInstance());
		boolean bFilterIsSet = false;
		sDateFilter = "";
		// The filler is chosen once and kept: the item's edit action with "-a", else with "-u",
		// else this action.
		if (objectFillerAction == null)
		{
			objectFillerAction = this;
			// override with the AddEdit-Action if it exists
			int iId = BaseTreeItem.getActionIdFromClass(iManagableId, BaseActionAddEdit.class, "-a");
			if (iId == 0)
				iId = BaseTreeItem.getActionIdFromClass(iManagableId, BaseActionAddEdit.class, "-u");
			if (iId > 0)
				objectFillerAction = (BaseActionAddEdit)BaseTreeItem.getTreeItem(iId).getNewClassInstance();
		}
		// 1. fill hashtable
		Enumeration e = prop.keys();
		while(e.hasMoreElements())
		{
			String sFieldName = (e.nextElement()).toString();
			String sValue = getProperty(sFieldName).toString();
			if (filterAdded(sFieldName, sValue, htForSearch))
				bFilterIsSet = true;
			else if (sValue.length() > 0)
			{
				// A failing field is reset to "" and reported, and the other fields still run.
				// bFilterIsSet is already true for it.
				try
				{
					bFilterIsSet = true;
					BaseAttribute attr = (BaseAttribute)htFieldNameWithAttribute.get(sFieldName);
					String sNewDateFilter = fillSearchHashtable(htForSearch, sFieldName, sValue, attr, objectFillerAction);
					if (sNewDateFilter.length() > 0)
						sDateFilter = sNewDateFilter;
				}
				catch(Exception ex)
				{
					// reset property
					setProperty(sFieldName, "");
					BaseExplorer.showStatus(ex);
				}
			}
		}
		// 2. fills hashtable with the selections of linked trees
		String sLinkedWith = "";
		Hashtable htManagableIdWithVecFieldnames = new Hashtable();
		for(int i = 0; i < vecLinkedAttributIds.size(); i++)
		{
			BaseAttribute curAttr = BaseAttribute.getAttribute(vecLinkedAttributIds.elementAt(i));
			int iCurManagableId = curAttr.iTreeItemPos;
			// For this item's own attributes the link chain is walked. The selection check runs at
			// the last tree of the chain, or at every tree on it when the attribute is a real
			// field.
			if (isOwnTreeItem(curAttr.iTreeItemPos))
			{
				BaseAttribute linkedAttr = curAttr.getLinkedAttribute();
				while(linkedAttr != null)
				{
					iCurManagableId = linkedAttr.iTreeItemPos;
					linkedAttr = linkedAttr.getLinkedAttribute();
					if (linkedAttr == null || curAttr.isRealField())
						sLinkedWith = checkLinkedWith(curAttr, iCurManagableId, htManagableIdWithVecFieldnames, htForSearch, sLinkedWith);
				}
			}
			else
				sLinkedWith = checkLinkedWith(curAttr, iCurManagableId, htManagableIdWithVecFieldnames, htForSearch, sLinkedWith);
		}
		// 3. criteria of several linked trees of the same managable are or-ed
		// (only if SYS_CRITERIA is empty)
		if (!Compiler.isSet(getProperty(BaseActionSetFilter.CRITERIA_FIELD_NAME)))
		{
			String sCriteria = (String)htForSearch.get("sys c");
			e = htManagableIdWithVecFieldnames.elements();
			while(e.hasMoreElements())
			{
				VectorOfObjects vecCurFieldnames = (VectorOfObjects)e.nextElement();
				if (vecCurFieldnames.size() > 1) // 2 or more linked trees?
				{
					String sCurCriteria = (String)vecCurFieldnames.elementAt(0);
					for(int i = 1; i < vecCurFieldnames.size(); i++)
						sCurCriteria = DatabaseConnection.addCriteria(sCurCriteria, (String)vecCurFieldnames.elementAt(i), true); // or-ed criteria
					sCriteria = DatabaseConnection.addCriteria(sCriteria, "("+sCurCriteria+")", false);
				}
			}
			if (sCriteria != null)
				htForSearch.put("sys c", sCriteria);
		}
		else
			htForSearch.put("sys c", getProperty(BaseActionSetFilter.CRITERIA_FIELD_NAME));

		return (bFilterIsSet ? (" (filtered)") : "")+
			   (sLinkedWith.length() > 0 ? (" (linked with: "+sLinkedWith+")") : "");
	}

	/**
	 * Uses the selection of the visible tree of iCurManagableId, including the hierarchy unless
	 * that is disabled. It adds criteria only for a non-empty selection or a permanent filter, in
	 * which case an empty id array is used. Returns sLinkedWith with the tree name prepended.
	 */
	private String checkLinkedWith(BaseAttribute curAttr, int iCurManagableId, Hashtable htManagableIdWithVecFieldnames, Hashtable htForSearch, String sLinkedWith) throws Exception
	{
		int[] arCurSelectedIds = new int[0];
		if (BaseActionShowTree.isManagableVisible(iCurManagableId))
			arCurSelectedIds = BaseActionShowTree.getVisibleActionRecursively(iCurManagableId).getTree().getSelectedIds(!curAttr.bHierarchyDisabled);
		// criteria?
		if (arCurSelectedIds.length > 0 || curAttr.bPermanentFilter)
		{
			// With bIncludeLinkedParent the selected ids are replaced by their parent positions.
			if (curAttr.bIncludeLinkedParent)
				arCurSelectedIds = ((BaseObjectWithChilds)BaseTreeItem.getTreeItem(iCurManagableId).getNewClassInstance()).getParentPos(arCurSelectedIds, true);
			VectorOfObjects vecCurFieldnames = (VectorOfObjects)htManagableIdWithVecFieldnames.get(new Integer(iCurManagableId));
			if (vecCurFieldnames == null)
			{
				vecCurFieldnames = new VectorOfObjects(); // Vector of Strings
				htManagableIdWithVecFieldnames.put(new Integer(iCurManagableId), vecCurFieldnames);
			}
			if (isOwnTreeItem(curAttr.iTreeItemPos))
			{
				String s = DatabaseConnection.getFreeKey(curAttr.getRealFieldName()+".", htForSearch);
				BaseAttribute curLinkedAttr = curAttr.getLinkedAttribute();
				if (curLinkedAttr != null && curLinkedAttr.iTreeItemPos != iCurManagableId)
				{
					// Builds a chain of nested tables, one per link, until an attribute of the
					// selected tree is reached. The ids then go under a free key of that
					// attribute's field name in the innermost table.
					String sCurName = s;
					// zyklischer Suchalgorithmus
					while(curLinkedAttr != null)
					{
						if (curLinkedAttr.iTreeItemPos == iCurManagableId)
						{
							htForSearch.put(DatabaseConnection.getFreeKey(curAttr.sFieldName+".", htForSearch), arCurSelectedIds);
							break;
						}
						Hashtable htLinked = new Hashtable();
						htLinked.put("", BaseTreeItem.getTreeItem(curLinkedAttr.iTreeItemPos).getRepresentedClass().newInstance());
						htForSearch.put(sCurName, htLinked);
						sCurName = curLinkedAttr.getRealFieldName()+".";
						htForSearch = htLinked;
						curAttr = curLinkedAttr;
						curLinkedAttr = curAttr.getLinkedAttribute();
					}
				}
				else
					htForSearch.put(s, arCurSelectedIds);
				vecCurFieldnames.addElement(s);
			}
			else
			{
				// A foreign attribute pointing at this item gets its own nested table: the
				// selected ids under ".", and under "sys f" the field whose values are looked up
				// in that table.
				String sOwnIdsName = DatabaseConnection.getFreeKey(".", htForSearch);
				Hashtable ht = new Hashtable();
				ht.put("", BaseTreeItem.getTreeItem(iCurManagableId).getNewClassInstance());
				ht.put(".", arCurSelectedIds);
				ht.put("sys f", curAttr.sFieldName); // field that is found in table
				htForSearch.put(sOwnIdsName, ht);
				vecCurFieldnames.addElement(sOwnIdsName);
			}
			// The newest tree name comes first, so A then B gives "B,A".
			sLinkedWith = BaseTreeItem.getTreeItem(iCurManagableId).sName+(sLinkedWith.length() == 0 ? "" : ",")+sLinkedWith;
		}

		return sLinkedWith;
	}

	public String getDateFilter()
	{
		return sDateFilter;
	}

	private transient BaseActionAddEdit objectFillerAction = null;

	static
	{
		// Both tasks are registered only on the client.
		if (!BaseExplorer.bIsRunningOnServer)
		{
			ThreadsPool.addPeriodicRunnable(new Runnable()
											{
												public void run()
												{
													try
													{
														Enumeration e = htManagableIdWithAction.elements();
														while(e.hasMoreElements())
														{
															BaseActionSetFilter curAction = (BaseActionSetFilter)e.nextElement();
															long lNewChangeTime = 0;
															// A hidden tree counts as change time 0, so hiding a
															// tree that had a selection is also noticed.
															if (BaseActionShowTree.isManagableVisible(curAction.iManagableId))
																lNewChangeTime = BaseActionShowTree.getVisibleActionRecursively(curAction.iManagableId).lLastSelectionChanged;
															if (lNewChangeTime != curAction.lLastSelectedChanged)
															{
																// After a timestamp change it waits 100 ms before
																// reading the selection. Because the timestamp is
																// stored only when the ids differ, a changed time
																// with the same ids is checked again on every run.
																Thread.sleep(100);
																int[] newSelectedIds = new int[0];
																if (BaseActionShowTree.isManagableVisible(curAction.iManagableId)) // if currently visible
																	newSelectedIds = BaseActionShowTree.getVisibleActionRecursively(curAction.iManagableId).getTree().getSelectedIds();

																boolean bIsSelectionSame = curAction.lastSelectedIds.length == newSelectedIds.length;
																for(int i = 0; bIsSelectionSame && i < newSelectedIds.length; i++)
																	bIsSelectionSame = curAction.lastSelectedIds[i] == newSelectedIds[i];
																if (!bIsSelectionSame)
																{
																	curAction.lastSelectedIds = newSelectedIds;
																	curAction.lLastSelectedChanged = lNewChangeTime;
																	// new selection -> update all linked action
																	for(int i = 0; i < curAction.vecLinkedToMeAttributIds.size(); i++)
																	{
																		BaseAttribute curAttr = BaseAttribute.getAttribute(curAction.vecLinkedToMeAttributIds.elementAt(i));
																		BaseActionShowTree action = BaseActionShowTree.getVisibleActionRecursively(curAttr.iTreeItemPos);
																		if (action != null)
																		{
																			// Only trees that have a filter action are searched
																			// again. getAction creates that action when it isn't
																			// cached yet.
																			if (getAction(action.getManagableId()) != null)
																				action.doSearch(false, new Hashtable(), false, true);
																		}
																	}
																}
															}
														}
													}
													catch(Exception ex)
													{
														BaseExplorer.showStatus(ex);
													}
												}
											},200
			);
			// bei Exit Eigenschaften speichern
			BaseExplorer.addExitRunnable(new Runnable()
										 {
										 	public void run()
               				{
												try
												{
													Enumeration e = htManagableIdWithAction.keys();
													while(e.hasMoreElements())
													{
														Integer managableId = (Integer)e.nextElement();
														BaseActionSetFilter action = (BaseActionSetFilter)htManagableIdWithAction.get(managableId);
														// Writes non-empty values in the "key=value;" form
														// read by initAction, and stores them only when the
														// text differs from the saved one.
														String sNewValue = "";
														Enumeration e1 = action.prop.keys();
														while(e1.hasMoreElements())
														{
															String sKey = (e1.nextElement()).toString();
															String sValue = action.getProperty(sKey);
															if (sValue.length() > 0)
																sNewValue += sKey+"="+sValue+";";
														}
														BaseProperty oldProp = BaseProperty.getProperty(action.iPropertyId);
														if (!sNewValue.equals(oldProp.sValue))
															BaseProperty.setPropertyValue(action.iPropertyId, sNewValue);
													}
												}
												catch(Exception ex)
												{
													BaseExplorer.showStatus(ex);
												}
										  }
										 }
			);
		}
	}

	/**
	 * A temporary container converts the text. The two special date fields are stored as whole
	 * seconds, so 1500 ms becomes 1. Other fields use the filler action, or the attribute itself
	 * when no filler is given.
	 */
	private static void fillObject(Object o, String sValue, BaseAttribute attr, BaseActionAddEdit objectFillerAction) throws Exception
	{
		IGuiContainer dummyCont = GuiContainer.createContainer();
		dummyCont.setText(sValue);
		if (attr.sFieldName.equals("iLastChangedDate"))
		{
			Date d = dummyCont.getTextAsDate();
			((BaseObjectWithChilds)o).iLastChangedDate = (int)(d.getTime() / 1000);
		}
		else if (attr.sFieldName.equals("iCreationDate"))
		{
			Date d = dummyCont.getTextAsDate();
			((BaseObjectWithChilds)o).iCreationDate = (int)(d.getTime() / 1000);
		}
		else
		{
			if (objectFillerAction == null)
				attr.setValueFromText(o, sValue);
			else
				objectFillerAction.fillObjectFromGui(attr, o, dummyCont);
		}
	}

	protected void updateLinkedGui(BaseAttribute attr)
	{
		// nothing to do here, I hold only a text-field
	}

	/**
	 * Collects the item id, then follows superclasses while they implement IPersistentParent. The
	 * loop stops at a non-persistent superclass or at id 0.
	 */
	private static int[] getOwnTreeItemIds(int iManagableId) throws Exception
	{
		VectorOfIntegers vecManagableIds = new VectorOfIntegers();
		int iCurManagableId = iManagableId;
		while(iCurManagableId != 0)
		{
			vecManagableIds.add(iCurManagableId);

			Class superClass = BaseTreeItem.getTreeItem(iCurManagableId).getRepresentedClass().getSuperclass();
			if (!IPersistentParent.class.isAssignableFrom(superClass))
				break;

			iCurManagableId = BaseTreeItem.getManagableIdFromClass(superClass);
		}

		return vecManagableIds.getArray();
	}

	// returns the linked attribute positions of all managables permitted for the user
	public static synchronized Hashtable loadLinkedAttributes(int iUserId) throws Exception
	{
		// On the server the result is built for each permitted managable item. arItems is indexed
		// like arPermittedIds.
		if (BaseExplorer.bIsRunningOnServer)
		{
			// get ids for this user
			Hashtable ht = new Hashtable();
			BasePermission permission = new BasePermission();
			int[] arPermittedIds = permission.getPermittedTreeItemIds(iUserId);
			BaseTreeItem treeItem = new BaseTreeItem();
			Object[] arItems = treeItem.getObjects(arPermittedIds);
			for(int i = 0; i < arPermittedIds.length; i++)
			{
				BaseTreeItem curItem = (BaseTreeItem)arItems[i];
				if (curItem.isManagableObject())
					ht.put(new Integer(arPermittedIds[i]), getLinkedToMeAttrIds(arPermittedIds[i]));
			}

			return ht;
		}
		else
		{
			// asynchronous call, the reply replaces the lookup table
			DatabaseConnection dbConn = BaseExplorer.getDbConn();
			// The reply replaces the whole static table, which also drops entries cached meanwhile
			// by getLinkedToMeAttrIds. The method itself returns null on the client.
			dbConn.getRMIClient(BaseActionSetFilter.class).callAsynchronWithReply("loadLinkedAttributes", new Object[] { new Integer(iUserId) },
				new IProcessorWithoutReturn()
				{
					public void process(Object o)
					{
						htManagableIdWithLinkedAttrPos = (Hashtable)o;
					}
				}
			);

			return null; // don't know yet
		}
	}

	public static int[] getLinkedToMeAttrIds(int iManagableId) throws Exception
	{
		// Results are cached per id. A miss is computed on the server, or fetched by RMI on the
		// client.
		int[] arLinkedAttrPos = (int[])htManagableIdWithLinkedAttrPos.get(new Integer(iManagableId));
		if (arLinkedAttrPos == null) // not even in lookuptable
		{
			if (BaseExplorer.bIsRunningOnServer)
			{
				int[] arOwnTreeItemIds = getOwnTreeItemIds(iManagableId);
				IDatabase dbAttr = IDatabase.Factory.getDatabase(BaseAttribute.class);
				// search for all attributes which belong to the TreeItems
				int[] arOwnAttrPos = dbAttr.getColumn("iTreeItemPos").searchPositions(arOwnTreeItemIds, "=");
				int[] arAttrPos = dbAttr.getUniqueExistingPositions(getLinkedAttrPosRecursively(arOwnTreeItemIds, arOwnAttrPos));
				// kill duplicate Tree-Items
				int[] arAttrTreeItemPos = (int[])dbAttr.getArrayFromPositions("iTreeItemPos", arAttrPos);
				// One attribute per tree is kept, namely the first found. arUsed is indexed by
				// tree position, so it is sized by the highest position plus one.
				boolean[] arUsed = new boolean[VectorOfIntegers.getMax(arAttrTreeItemPos)+1];
				VectorOfIntegers vecIds = new VectorOfIntegers();
				for(int i = 0; i < arAttrPos.length; i++)
				{
					if (!arUsed[ (int)arAttrTreeItemPos[i] ])
					{
						vecIds.add(arAttrPos[i]);
						arUsed[arAttrTreeItemPos[i]] = true;
					}
				}
				arLinkedAttrPos = vecIds.getArray();
			}
			else
				arLinkedAttrPos = (int[])BaseExplorer.getRMIClient().call(new Integer(iManagableId));

			htManagableIdWithLinkedAttrPos.put(new Integer(iManagableId), arLinkedAttrPos);
		}

		return arLinkedAttrPos;
	}

	private static int[] getLinkedAttrPosRecursively(int[] arOwnTreeItemIds, int[] arOwnAttrPos) throws Exception
	{
		// Searches attributes whose link points at the given positions, with the criteria
		// combining a negated tree condition and bFilterDisabled. The trees of the hits are merged
		// into the tree set and the hits become the link targets of the next level. It recurses
		// until a level finds nothing.
		Hashtable ht = new Hashtable();
		ht.put("iTreeItemPos", arOwnTreeItemIds);
		ht.put("iLinkedAttributePos", arOwnAttrPos);
		ht.put("sys c", "iTreeItemPos!= and bFilterDisabled");
		IDatabase dbAttr = IDatabase.Factory.getDatabase(BaseAttribute.class);
		int[] arLinkedAttrPos = dbAttr.search(ht);
		// the trees found are searched again for attributes linked to them
		if (arLinkedAttrPos.length > 0)
		{
			VectorOfIntegers vecPos = new VectorOfIntegers();
			vecPos.add(arLinkedAttrPos);
			vecPos.add(getLinkedAttrPosRecursively(IDatabase.Factory.getDatabase(BaseTreeItem.class).mergePositions((int[])dbAttr.getArrayFromPositions("iTreeItemPos", arLinkedAttrPos), arOwnTreeItemIds, true),
												   arLinkedAttrPos)
			);
			arLinkedAttrPos = vecPos.getArray();
		}

		return arLinkedAttrPos;
	}

	public void removeLinkedManagable(int iManagableId) throws Exception
	{
		// Walks backwards so that removing an element does not shift elements that are still to be
		// visited.
		for(int i = vecLinkedToMeAttributIds.size()-1; i > -1; i--)
		{
			BaseAttribute curAttr = BaseAttribute.getAttribute(vecLinkedToMeAttributIds.elementAt(i));
			if (iManagableId == curAttr.iTreeItemPos)
				vecLinkedToMeAttributIds.remove(i);
		}
	}

	protected void beforeFillingAttributes(Hashtable htSearch)
	{
		// nothing to do here
	}
}
