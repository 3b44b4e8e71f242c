package jalrenix.base.actions;

import sellefen.util.HandledException;

import jalrenix.base.BaseAttribute;
import jalrenix.base.BaseTreeItem;

import java.util.Hashtable;

/**
 * Opens a temporary add dialog for a new attribute below the given attribute row, of the same
 * tree item. After saving, the cached dialog layouts are dropped so the new row appears.
 */
public class BaseActionAddChildTemp {

	public static void startAction(int iAttributePos, int iRowId) throws Exception {
		int iAddActionId = BaseTreeItem.getActionIdFromClass(BaseTreeItem.getManagableIdFromClass(BaseAttribute.class),
				BaseActionAddEdit.class, BaseActionAddEdit.ADD_SUFIX);
		if (iAddActionId <= 0) {
			throw new HandledException("Add not allowed");
		}
		BaseActionAddEdit action = (BaseActionAddEdit) BaseTreeItem.getTreeItem(iAddActionId).getNewClassInstance();
		action.init(iAddActionId, true, 0);
		Hashtable ht = new Hashtable();
		ht.put("iParentPos", new Integer(iAttributePos));
		ht.put("iTreeItemPos", new Integer(BaseAttribute.getAttribute(iAttributePos).iTreeItemPos));
		action.fillGuiFromHashtable(ht);
		action.saveListener = new Runnable() {
			public void run() {
				BaseActionAddEdit.htFillTree.clear();
			}
		};
	}
}
