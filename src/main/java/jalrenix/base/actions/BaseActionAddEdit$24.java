/*
 * Writes a field's text into the edited object when focus leaves, the edit window is visible and
 * the text has changed.
 */
package jalrenix.base.actions;

import sellefen.gui.IGuiTextComponent;

import jalrenix.base.BaseAttribute;
import jalrenix.base.client.BaseExplorer;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

class BaseActionAddEdit$24 extends FocusAdapter {
	final BaseActionAddEdit edit;
	private final IGuiTextComponent tc;
	private final BaseAttribute attr;

	/**
	 * Stays null until the first focus gain and is refreshed only after a successful commit or
	 * restored on failure.
	 */
	private transient String sOldText;

	BaseActionAddEdit$24(BaseActionAddEdit actionAddEdit, IGuiTextComponent _tc, BaseAttribute _attr) {
		edit = actionAddEdit;
		tc = _tc;
		attr = _attr;
		sOldText = null;
	}

	public void focusGained(FocusEvent e) {
		if (sOldText == null) sOldText = tc.getText();
	}

	public void focusLost(FocusEvent e) {
		if (edit.window.isVisible() && !tc.getText().equals(sOldText)) {
			try {
				String sText = tc.getText();
				// In edit mode, text such as "+=5" on an attribute with type position 8, 2, 1, 7
				// or 6 is stored as a pending operation under the field name. It is not parsed
				// into the object.
				if (edit.bIsEdit && sellefen.util.Compiler.isSet(attr.sFieldName) && (sText.startsWith("+=") || sText.startsWith("-=") || sText.startsWith("*=") || sText.startsWith("/=")) && (attr.iTypePos == 8 || attr.iTypePos == 2 || attr.iTypePos == 1 || attr.iTypePos == 7 || attr.iTypePos == 6)) {
					edit.htAttrNameWithEditAction.put(attr.sFieldName, sText);
				}
				else {
					// An ordinary value cancels any stored operation for the field before it is
					// parsed, notified and redrawn in normalized form.
					if (sellefen.util.Compiler.isSet(attr.sFieldName)) edit.htAttrNameWithEditAction.remove(attr.sFieldName);
					edit.fillObjectFromGui(attr, edit.objectDetails, tc);
					sOldText = tc.getText();
					edit.fieldChanged(attr);
					edit.fillGuiFromObject(attr, edit.objectDetails, tc);
				}
				edit.bHasError = false;
			}
			catch (Exception ex) {
				// On failure the previous text comes back and focus returns to the field, keeping
				// the error flag set.
				edit.bHasError = true;
				tc.setText(sOldText);
				BaseExplorer.showStatus(ex);
				tc.requestFocus();
			}
		}
	}
}
