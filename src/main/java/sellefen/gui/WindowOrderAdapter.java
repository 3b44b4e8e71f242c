/*
 * On a popup-trigger release, moves its internal window back within its parent's component list.
 */
package sellefen.gui;

import sellefen.gui.DesignerGuiFrame.InternalGuiWindow;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * reorders windows in their parent container
 */
class WindowOrderAdapter extends MouseAdapter {
	private final InternalGuiWindow internalWin;

	WindowOrderAdapter(final InternalGuiWindow p_internalWin) {
		super();
		internalWin = p_internalWin;
	}

	@Override
		public void mouseReleased(MouseEvent e) {
			if(GuiContainer.isPopupTrigger()) {
				java.awt.Component[] arChilds = internalWin.getParent().getComponents();
				// Scans from the last index down to 1 for the rearmost titled internal window and
				// inserts this one at that index. In AWT higher indices paint beneath lower ones,
				// so the window is sent back. Index 0 is never checked, and with no match the
				// order stays.
				for (int i = (arChilds.length-1); i > 0; i--) {
					if (arChilds[i] instanceof InternalGuiWindow && ( (InternalGuiWindow)arChilds[i]).panTitle != null) {
						internalWin.getParent().add(internalWin, i);
						return;
					}
				}
			}
		}
}
