package jalrenix.base.actions;

import jalrenix.base.BaseTreeItem;

/**
 * Opens the object selected in the visible list of the referenced class as a double click on
 * its row does: its edit action, or a read-only dialog when there is none.
 */
public class BaseActionShowObject {

	public static void startAction(BaseActionRef ref) throws Exception {
		BaseActionShowTree action = BaseActionShowTree.getVisibleActionRecursively(BaseTreeItem
				.getManagableIdFromClass(ref.sClassName));
		if (action != null) {
			action.onTreeAction(BaseTreeItem.getActionIdFromClass(action.getManagableId(), BaseActionAddEdit.class,
					BaseActionAddEdit.UPDATE_SUFIX), action.getTree());
		}
	}
}
