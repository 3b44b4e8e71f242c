/*
 * A mouse release opens the linked-record picker through the listener's getFromList, but only
 * while tc is editable. Errors are reported in the status bar.
 */
package jalrenix.base.actions;

import sellefen.gui.IGuiTextComponent;

import jalrenix.base.client.BaseExplorer;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class BaseActionAddEdit$18 extends MouseAdapter {
	private final IGuiTextComponent tc;
	private final BaseActionAddEdit$1$LinkedListener linkedListener;

	BaseActionAddEdit$18(BaseActionAddEdit actionAddEdit, IGuiTextComponent _tc, BaseActionAddEdit$1$LinkedListener _linkedListener) {
		tc = _tc;
		linkedListener = _linkedListener;
	}

	public void mouseReleased(MouseEvent e) {
		try {
			if (tc.getEditable()) linkedListener.getFromList();
		}
		catch (Exception ex) {
			BaseExplorer.showStatus(ex);
		}
	}
}
