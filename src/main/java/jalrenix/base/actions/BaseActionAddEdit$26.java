/*
 * On a popup trigger, copies this attribute's value and its number field from the record selected
 * in the managable tree into the edited object. Both fields are then marked changed and the
 * display is refreshed.
 */
package jalrenix.base.actions;

import sellefen.gui.GuiContainer;

import jalrenix.base.BaseAttribute;
import jalrenix.base.BaseObjectWithChilds;
import jalrenix.base.client.BaseExplorer;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.lang.reflect.Field;

class BaseActionAddEdit$26 extends MouseAdapter {
	final BaseActionAddEdit edit;
	private final BaseAttribute attr;

	BaseActionAddEdit$26(BaseActionAddEdit actionAddEdit, BaseAttribute _attr) {
		edit = actionAddEdit;
		attr = _attr;
	}

	public void mouseReleased(MouseEvent e) {
		if (GuiContainer.isPopupTrigger()) {
			try {
				int[] arSelPos = BaseActionShowTree.getSelectedTreeIds(((BaseActionAddEdit) edit).iManagableId, false, false);
				// Skipped when nothing is selected or when the selected record is the one being
				// edited.
				if (arSelPos.length > 0 && edit.objectDetails.getId() != arSelPos[0]) {
					BaseObjectWithChilds o = edit.objectDetails.getObject(arSelPos[0]);
					attr.setValue(edit.objectDetails, attr.getValue(o));
					// Class.getField finds only public fields, so the number field must be public.
					Field numberField = edit.objectDetails.getClass().getField(attr.getNumberFieldName());
					numberField.set(edit.objectDetails, numberField.get(o));
					edit.markAsChanged(attr.sFieldName);
					edit.markAsChanged(numberField.getName());
					edit.refreshChangedValue(attr.sFieldName);
				}
			}
			catch (Exception ex) {
				BaseExplorer.showStatus(ex);
			}
		}
	}
}
