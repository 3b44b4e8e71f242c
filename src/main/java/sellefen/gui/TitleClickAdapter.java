/*
 * Title bar click listener that switches the internal window's size.
 */
package sellefen.gui;

import sellefen.gui.DesignerGuiFrame.InternalGuiWindow;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * double click should switch size
 */
class TitleClickAdapter extends MouseAdapter {
	private final InternalGuiWindow internalWin;
	private final IGuiContainer panTitleParent;

	TitleClickAdapter(final InternalGuiWindow p_internalWin, final IGuiContainer p_panTitleParent) {
		super();
		internalWin = p_internalWin;
		panTitleParent = p_panTitleParent;
	}

	@Override
		public void mouseClicked(MouseEvent e) {
			// Switches on a double click, on any click while the window is less than twice the
			// title area's height (a 30 high window with a 20 high title area), or whenever the
			// window is already switched.
			if(e.getClickCount() == 2 || internalWin.getSize().height < 2 * panTitleParent.getSize().height || internalWin.bIsSizeSwitched) internalWin.switchSize();
		}
}
