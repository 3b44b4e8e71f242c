/*
 * On mouse release of the maximize button, switches the internal window's size.
 */
package sellefen.gui;

import sellefen.gui.DesignerGuiFrame.InternalGuiWindow;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * maximization should switch size
 */
class MaximizeAdapter extends MouseAdapter {
	private final InternalGuiWindow internalWin;
	private final IGuiContainer butMaximize;

	MaximizeAdapter(final InternalGuiWindow p_internalWin, final IGuiContainer p_button) {
		super();
		internalWin = p_internalWin;
		butMaximize = p_button;
	}

	@Override
		public void mouseReleased(MouseEvent e) {
			internalWin.switchSize();
			// The button is repainted after the switch so it is drawn again for the new state.
			butMaximize.repaint();
		}
}
