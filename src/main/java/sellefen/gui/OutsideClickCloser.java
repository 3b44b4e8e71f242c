/*
 * Mouse listener that requests closing its internal window when a press lands within the source
 * component's bounds.
 */
package sellefen.gui;

import sellefen.gui.DesignerGuiFrame.InternalGuiWindow;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * closes the window when pressing inside the component
 */
class OutsideClickCloser extends MouseAdapter {
	private final InternalGuiWindow internalWin;

	OutsideClickCloser(InternalGuiWindow p_internalWin) {
		super();
		internalWin = p_internalWin;
	}

	@Override
		public void mousePressed(MouseEvent e) {
			// Bounds are inclusive at both ends: for a 100x50 component, x from 0 to 100 and y
			// from 0 to 50 count.
			if(e.getX() >= 0 && e.getX() <= ( (java.awt.Component)e.getComponent()).getSize().width && e.getY() >= 0 && e.getY() <= ( (java.awt.Component)e.getComponent()).getSize().height) internalWin.closeRequested();
		}
}
