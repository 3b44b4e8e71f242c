/*
 * Mouse listener shared by the components of one internal window through its registrar. It sets
 * image transparency for the whole window recursively on enter and exit.
 */
package sellefen.gui;

import sellefen.gui.DesignerGuiFrame.InternalGuiWindow;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * Makes the window opaque while the mouse is over it and slightly transparent otherwise.
 */
class HoverTransparencyAdapter extends MouseAdapter {
	private final InternalGuiWindow internalWin;

	final HoverTransparencyRegistrar registrar;

	HoverTransparencyAdapter(HoverTransparencyRegistrar p_registrar, InternalGuiWindow p_internalWin) {
		super();
		registrar = p_registrar;
		internalWin = p_internalWin;
	}

	@Override
		public void mouseEntered(MouseEvent e) {
			GuiContainer.setImageTransparencyRecursively(internalWin, 0);
		}

	@Override
		public void mouseExited(MouseEvent e) {
			// Leaving sets the recursive transparency value to 4; entering resets it to 0.
			GuiContainer.setImageTransparencyRecursively(internalWin, 4);
		}
}
