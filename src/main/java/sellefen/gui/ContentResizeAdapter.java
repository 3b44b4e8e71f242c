/*
 * Keeps the shown container sized to its internal window whenever that window is resized, then
 * lays out the window again.
 */
package sellefen.gui;

import sellefen.gui.DesignerGuiFrame.InternalGuiWindow;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

/**
 * resizes content to fit inside the window
 */
class ContentResizeAdapter extends ComponentAdapter {
	private final IGuiContainer contToShow;
	private final InternalGuiWindow internalWin;

	ContentResizeAdapter(final IGuiContainer p_contToShow, final InternalGuiWindow p_internalWin) {
		super();
		contToShow = p_contToShow;
		internalWin = p_internalWin;
	}

	@Override
		public void componentResized(ComponentEvent e) {
			// Subtracts 3*2+1 = 7 pixels from each dimension, so a 200x100 window gives 193x93
			// content.
			contToShow.setSize(internalWin.getSize().width-3*2-1, internalWin.getSize().height-3*2-1);
			internalWin.doLayout();
		}
}
