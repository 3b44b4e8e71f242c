/*
 * Before a mouse press reaches enterClickedOnRow, the focused GUI container gives up focus and
 * gets a synchronous focus-lost event, so its pending edit is committed. Errors go to the status
 * bar, and the press is still passed to the superclass.
 */
package jalrenix.base.actions;

import sellefen.gui.GuiContainer;
import sellefen.gui.IGuiContainer;

import jalrenix.base.client.BaseExplorer;

import java.awt.Component;
import java.awt.event.FocusEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class BaseActionAddEdit$30 extends MouseAdapter {
	final BaseActionAddEdit edit;

	BaseActionAddEdit$30(BaseActionAddEdit actionAddEdit) {
		edit = actionAddEdit;
	}

	public void mousePressed(MouseEvent e) {
		try {
			Component c = (Component) (GuiContainer.getContainerWithFocus());
			if (c != null) {
				if (c instanceof IGuiContainer) {
					c.transferFocus();
					((GuiContainer) c).processEventSynchron(new FocusEvent(c, FocusEvent.FOCUS_LOST));
				}
			}
			edit.enterClickedOnRow();
		}
		catch (Exception ex) {
			BaseExplorer.showStatus(ex);
		}
		super.mousePressed(e);
	}
}
