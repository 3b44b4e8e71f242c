/*
 * Hides its internal window whenever the component it listens to is hidden, tying the window's
 * visibility to that component.
 */
package sellefen.gui;

import sellefen.gui.DesignerGuiFrame.InternalGuiWindow;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

class WindowHideAdapter extends ComponentAdapter {

	final InternalGuiWindow internalWin;

	WindowHideAdapter(InternalGuiWindow p_internalWin) {
		super();
		internalWin = p_internalWin;
	}

	@Override
		public void componentHidden(ComponentEvent e) {
			internalWin.setVisible(false);
		}
}
