package jalrenix.base.actions;

import sellefen.gui.MessageBox;

import jalrenix.base.BaseAttribute;
import jalrenix.base.client.BaseExplorer;

/**
 * Asks for a new order number of a detail row and stores it in the attribute. The cached
 * layout of the dialog is dropped, so the next dialog shows the rows in the new order.
 */
public class BaseActionSetOrder {

	public void startAction(int iManagableId, int iActionItemId, int iAttributeRowId) throws Exception {
		BaseAttribute attr = BaseAttribute.getAttribute(iAttributeRowId);
		String sOrder = MessageBox.getInput(attr.sLabel + " order", attr.iOrder + "");
		if (sOrder != null && sOrder.trim().length() > 0) {
			attr.iOrder = Integer.parseInt(sOrder.trim());
			BaseExplorer.getDbConn().update(attr, new int[] {
				iAttributeRowId
			}, "iOrder");
			BaseActionAddEdit.htFillTree.remove(iManagableId + " " + iActionItemId);
			BaseActionAddEdit.htFillTree.remove(iManagableId + " " + iActionItemId + " 1");
			BaseExplorer.showStatus("Order changed");
		}
	}
}
