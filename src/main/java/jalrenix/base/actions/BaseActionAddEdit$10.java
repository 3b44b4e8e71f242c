/*
 * When the edit window is hidden, it removes the original object from the shared object-to-window
 * table. It also stores the detail tree's expanded ids under this action's iManagableId.
 */
package jalrenix.base.actions;

import jalrenix.base.BaseObjectWithChilds;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

class BaseActionAddEdit$10 extends ComponentAdapter {
	final BaseActionAddEdit edit;
	private final BaseObjectWithChilds originalObject;

	BaseActionAddEdit$10(BaseActionAddEdit actionAddEdit, BaseObjectWithChilds _originalObject) {
		edit = actionAddEdit;
		originalObject = _originalObject;
	}

	public void componentHidden(ComponentEvent e) {
		BaseActionAddEdit.htObjectWithWindow.remove(originalObject);
		BaseActionAddEdit.htManagableIdWithExpandedIds.put(new Integer(((BaseActionAddEdit) edit).iManagableId), edit.detailTree.getExpandedIds());
	}
}
