package jalrenix.base.actions;

import sellefen.gui.DesignerGuiFrame;
import sellefen.gui.GuiContainer;
import sellefen.gui.GuiTextComponent;
import sellefen.gui.GuiTree;
import sellefen.gui.IDesignable;
import sellefen.gui.IGuiContainer;
import sellefen.gui.IGuiTextComponent;
import sellefen.util.ThreadsPool;

import jalrenix.base.BaseAttribute;
import jalrenix.base.BaseTreeItem;
import jalrenix.base.client.BaseExplorer;

import java.awt.Font;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

/**
  * Client: Produces tree for selecting visible columns for managable item (when showing tree of items).
  * The tree is opened as internal frame and contains fields of managable item (or inherited) and
  * number that represents width of the column. Input with 0 width hides the column.
  */
public class BaseActionSelectVisibleColumns extends BaseActionAddEdit {
	/**
	  * Appended as sComment value to indicate action for selecting printable columns.
	  */
	public static final String PRINT_SUFIX = "-p";
	/**
	  * Appended as sComment value to indicate action for selecting visible columns.
	  */
	public static final String SHOW_SUFIX = "-s";
	
	private transient boolean bIsPrint;
	/**
	 * Id of action that produce main (for showing or printing) tree (BaseActionShowTree)
	 */
	private transient int iShowTreeActionId;
	/**
	  * List of attributes with their column widths, filled from the action descriptor
	  * and updated when a width field loses focus.
	  * Key is Integer (BaseAttribute id) and value is new width.
	  */
	transient Hashtable htAttrIdWithWidth = new Hashtable();
	/**
	 * Cache of one action per managable item and suffix, keyed by the id followed by sComment,
	 * e.g. "12-p". A null sComment is appended as "null".
	 */
	private static transient Hashtable htManagableIdWithAction = new Hashtable();
	/**
	 * Cached class of BaseActionShowTree.
	 */
	static Class classBaseActionShowTree;
	
	public void run() {
		try {
			iActionItemId = BaseExplorer.getExplorerTree().getFirstSelectedId();
			BaseActionSelectVisibleColumns action =
				getAction(BaseActionShowTree.getSelectedManagableItemId(),
					BaseTreeItem.getTreeItem(iActionItemId).sComment);
			// The cached action may have been built for an earlier selection, so the item id is
			// refreshed on every run.
			action.iActionItemId = iActionItemId;
	  		action.setBackgroundColor(null);
			window = action.detailTree.getParentInternalWindow();
			action.detailTree.doLayout();
			window.setVisible(true);
			action.refreshAllRows();
		} catch(Exception ex) {
			BaseExplorer.showStatus(ex);
		}
	}
	/**
	 * Returns list of managable item's attributes with their column widths.
	 * Hold attribute id with index of Integer and width of corresponding column with value.
	 *
	 * @return table of attributes with their widths
	 */
	Hashtable getChangedAttrIds() {
		return htAttrIdWithWidth;
	}
	private void initAction(final int iManagableId, String sComment, final int iShowTreeActionId) throws Exception {
		this.iManagableId = iManagableId;
		this.iShowTreeActionId = iShowTreeActionId;
		BaseTreeItem managableItem = BaseTreeItem.getTreeItem(iManagableId);
		this.detailTree = GuiTree.createTree();
		detailTree.setRenderer(this);
		// labels
		IGuiContainer labWidth = GuiContainer.createContainer();
		labWidth.setSize(160, 18);
		labWidth.setText("Width (0=unvisible)");
		labWidth.setFont(new Font(labWidth.getFont().getName(),
			Font.PLAIN, labWidth.getFont().getSize() - 1));
		labWidth.setTextShadowed(true);
		labWidth.setLocation(175, 1);
		// Copied from the width label to share its font and shadow, so only text, position and
		// size change.
		IGuiContainer labName = (IGuiContainer)((IDesignable)labWidth).getCopy();
		labName.setText("Name");
		labName.setLocation(12, 1);
		labName.setSize(165, 18);

		detailTree.getScrolablePanel().add(labName);
		detailTree.getScrolablePanel().add(labWidth);
		
		// Runs after both labels are added so that both are translated.
		GuiContainer.translateRecursively(detailTree.getScrolablePanel());
		// Only an exact PRINT_SUFIX selects printable mode. SHOW_SUFIX, null or any other comment
		// selects visible columns.
		bIsPrint = (sComment != null) && sComment.equals(PRINT_SUFIX);
		BaseActionShowTree.createTreeWindow("printableColumns", this.detailTree,
				new StringBuffer("Select ").append(bIsPrint? "printable":"visible").append(" columns")
						.append(" (").append(managableItem.sName).append(")").toString(), iManagableId);
		managableItem.addIconContainer(((DesignerGuiFrame.InternalGuiWindow)detailTree.getParentInternalWindow())
                    .getTitlePanel(), 12, 12, true);
		// fill widths which are set for action
		BaseActionShowTree.ActionDescriptor ad = BaseActionShowTree.ActionDescriptor.getDescriptor(
						this.iShowTreeActionId, BaseExplorer.getLoggedUserId());
		String s = bIsPrint? ad.sPrintableWidth : ad.sColumnWidth;
		// The width string has the form "id width;id width;". For example "17 120;23;" gives
		// 17→120 and 23→0, since a missing width means hidden. Empty entries between ';' are
		// skipped, and a non-numeric token throws out of initAction.
		StringTokenizer stProp = new StringTokenizer( (s == null)? "":s, ";");
		while(stProp.hasMoreTokens()) {
			StringTokenizer curTok = new StringTokenizer( stProp.nextToken(), " ");
			int iId = Integer.parseInt(curTok.nextToken());
			int iWidth = curTok.hasMoreTokens()? Integer.parseInt(curTok.nextToken()) : 0;
			htAttrIdWithWidth.put(new Integer(iId), new Integer(iWidth));
		}
		// and save
		htManagableIdWithAction.put(new StringBuffer(String.valueOf(iManagableId)).append(sComment).toString(), this);
		// fill column names
		ThreadsPool.runOnes(new Runnable() {
			public void run() {
				try {
					fillTree(iManagableId, iShowTreeActionId, false);
				} catch(Exception ex) {
					BaseExplorer.showStatus(ex);
				}
			}
		});
	}
	protected void beforeFillingAttributes(Hashtable htSearch) {}
	/**
	  * Returns appropriate action or create new if it is not alrady created.
	  *
	  * @param iManagableId managable item to display
	  * @param sComment suffix of the action, <code>PRINT_SUFIX</code> for printable columns
	  * @return action for specified parameters, or null if the managable item has no show tree action
	  */
	public static BaseActionSelectVisibleColumns getAction(int iManagableId,
				String sComment) throws Exception {
		BaseActionSelectVisibleColumns action =
				(BaseActionSelectVisibleColumns) htManagableIdWithAction.get(new StringBuffer(
					String.valueOf(iManagableId)).append(sComment).toString());
		if(action == null) {
			Class classBaseActionShowTree = BaseActionSelectVisibleColumns.classBaseActionShowTree;
			if(classBaseActionShowTree == null)
				try {
					// The class is looked up once and kept in a static field, and a missing class
					// is rethrown as an Error.
					BaseActionSelectVisibleColumns.classBaseActionShowTree = classBaseActionShowTree =
							Class.forName("jalrenix.base.actions.BaseActionShowTree");
				} catch(ClassNotFoundException e) {
					throw new NoClassDefFoundError(e.getMessage());
				}
			int iShowTreeActionId = BaseTreeItem.getActionIdFromClass(iManagableId, classBaseActionShowTree, null);
			// A non-positive id means the item has no show tree action. Null is returned and
			// nothing is cached, so the lookup repeats on the next call.
			if(iShowTreeActionId > 0) {
				action = new BaseActionSelectVisibleColumns();
				action.initAction(iManagableId, sComment, iShowTreeActionId);
			}
		}
		return action;
	}
	protected void fillDetailRow(IGuiContainer panRow, final BaseAttribute attr) throws Exception {
		if(attr.sFieldName == null || attr.sFieldName.length() <= 0)
			super.fillDetailRow(panRow, attr); 
		else {
			// get attribute used in the tree for this managable item
			BaseAttribute attrForLabel = BaseActionShowTree.getAction(iManagableId).getAttributeForTree(attr);
			// first create label
			String sOldFieldName = (attrForLabel.sFieldName == null)? "" : attrForLabel.sFieldName;
			// Blanking the field name makes the superclass render a label only. Height 21 matches
			// the width field below, and both values are restored afterwards.
			attrForLabel.sFieldName = ""; // to produce label
			int iOldHeight = attrForLabel.iHeight;
			attrForLabel.iHeight = 21;
			super.fillDetailRow(panRow, attrForLabel);
			attrForLabel.sFieldName = sOldFieldName;
			attrForLabel.iHeight = iOldHeight;
			final IGuiTextComponent tc = GuiTextComponent.createTextComponent();
			final Integer attrId = new Integer(attr.getId());
			// A width stored from the descriptor or an earlier edit takes precedence over the
			// attribute's default width.
			Integer oValue = (Integer) htAttrIdWithWidth.get(attrId);
			if(oValue != null)
				tc.setText(oValue.intValue());
			else
				tc.setText(attr.iWidthInList);
			tc.setListener(new FocusAdapter() {
				public void focusLost(FocusEvent e) {
					// If the text does not parse, the field is reset to the attribute's default
					// width and that default is stored.
					int iWidth = attr.iWidthInList;
					try {
						iWidth = (int) tc.getTextAsLong();
					} catch(Exception ex) {
						BaseExplorer.showStatus(ex);
					}
					tc.setText(iWidth);
					// save for next time
					htAttrIdWithWidth.put(attrId, new Integer(iWidth));
				}
			});
			tc.setSize(40, 21);
			// Centres the field vertically, e.g. a 25-pixel row gives (25-21)/2 = 2.
			tc.setLocation(165, (panRow.getSize().height - tc.getSize().height) / 2);
			panRow.add(tc);
		}
	}
	void save() throws Exception {
  		String sNewValue = "";
  		// fill new attribute widths
  		for(Enumeration e = htAttrIdWithWidth.keys(); e.hasMoreElements();) {
  			Integer id = (Integer) e.nextElement();
  			int iWidth = ((Integer)htAttrIdWithWidth.get(id)).intValue();
  			// save if new is not the same
  			BaseAttribute curAttr = BaseAttribute.getAttribute(id);
  			if(curAttr.iWidthInList != iWidth) {
  				// Only widths that differ from the attribute's default are written. A zero width
  				// is written as a bare id, e.g. "23;", which parses back to 0. Entry order follows
  				// Hashtable enumeration, so it is unspecified.
  				sNewValue += new StringBuffer(String.valueOf(id.intValue())).append((iWidth > 0)?
  					new StringBuffer(" ").append(iWidth).toString() : "").append(";").toString();
  				}
  			}
  		BaseActionShowTree.ActionDescriptor ad = BaseActionShowTree.ActionDescriptor.getDescriptor(
  							iShowTreeActionId, BaseExplorer.getLoggedUserId());
  		// This replaces the whole stored string, so entries equal to the default are dropped.
  		if(bIsPrint)
  			ad.sPrintableWidth = sNewValue;
  		else
  			ad.sColumnWidth = sNewValue;
	}
	protected void enterClickedOnRow() throws Exception {
		// Printable widths do not affect the displayed tree, so only visible-column mode rebuilds
		// it.
		if(!bIsPrint) // column widths will be changed
			BaseActionShowTree.recreateTree(iManagableId);
		detailTree.getParentInternalWindow().setVisible(false);
		// store column widths in the action descriptor
		save();
	}
}
