/*
 * Save callback that an add action, opened from a link field, holds as its saveListener. It writes
 * the new record's id into the link attribute, redraws the field and focuses it, and clears the
 * edit's error flag.
 */
package jalrenix.base.actions;

import sellefen.gui.IGuiContainer;
import sellefen.gui.IGuiTextComponent;

import jalrenix.base.BaseAttribute;
import jalrenix.base.client.BaseExplorer;

class BaseActionAddEdit$16 implements Runnable {
	final BaseActionAddEdit$1$LinkedListener linkedListener;
	private final BaseAttribute attr;
	private final Object objectDetails;
	private final BaseActionAddEdit actionForAdd;
	private final IGuiTextComponent tc;
	private final IGuiContainer labSecond;

	BaseActionAddEdit$16(BaseActionAddEdit$1$LinkedListener _linkedListener, BaseAttribute _attr, Object _objectDetails, BaseActionAddEdit _actionForAdd, IGuiTextComponent _tc, IGuiContainer _labSecond) {
		linkedListener = _linkedListener;
		attr = _attr;
		objectDetails = _objectDetails;
		actionForAdd = _actionForAdd;
		tc = _tc;
		labSecond = _labSecond;
	}

	public void run() {
		// Nothing happens once the detail tree's window is no longer visible.
		if (linkedListener.edit.detailTree.getParentInternalWindow().isVisible()) {
			try {
				attr.setValue(objectDetails, new Integer(actionForAdd.objectDetails.getId()));
				linkedListener.edit.fillGuiFromObject(attr, objectDetails, tc);
				// The second label is refreshed only when the attribute has a second linked
				// attribute position above 0.
				if (attr.iLinkedSecondAttributePos > 0) linkedListener.edit.setSecondLinkedText(labSecond, attr);
				tc.requestFocus();
				linkedListener.edit.bHasError = false;
			}
			catch (Exception ex) {
				BaseExplorer.showStatus(ex);
			}
		}
	}
}
