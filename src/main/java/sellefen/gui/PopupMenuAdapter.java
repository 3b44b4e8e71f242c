/*
 * Mouse release listener bound to one selected control. On a popup trigger it marks the design as
 * changed and lets the control fill a new popup menu at the click point, then focuses the control.
 */
package sellefen.gui;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

//mouse up adapter showing the popup menu of the selected control and focusing it
class PopupMenuAdapter extends MouseAdapter {
	private final IDesignable curSelectedControl;

	final DesignerGuiFrame frame;

	PopupMenuAdapter(DesignerGuiFrame p_frame, IDesignable cur) {
		super();
		frame = p_frame;
		curSelectedControl = cur;
	}

	@Override
		public void mouseReleased(MouseEvent event) {
			if(event.getComponent() instanceof IGuiContainer) {
				if(GuiContainer.isPopupTrigger()) {
					frame.bHasChanged = true;
					// The menu is placed 5 pixels up and left of the pointer, so a release at
					// (20,30) opens it at (15,25).
					curSelectedControl.addItemsToPopupMenu(new GuiPopupMenu((IGuiContainer)event.getComponent(), event.getX()-5, event.getY()-5));
				}
				((java.awt.Component)curSelectedControl).requestFocus();
			}
		}
}
