/*
 * On each resize of the internal window, refits its base panel, shown content, title area and
 * close button, then lays out the window again.
 */
package sellefen.gui;

import sellefen.gui.DesignerGuiFrame.InternalGuiWindow;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

/**
 * resizing window should also resize content to show and it's parent
 */
class WindowResizeAdapter extends ComponentAdapter {
	private final IGuiContainer contToShow;
	private final IGuiContainer panBase;
	private final InternalGuiWindow internalWin;
	private final IGuiContainer panTitleParent;
	private final IGuiContainer butClose;

	WindowResizeAdapter(final IGuiContainer p_contToShow, final IGuiContainer p_panBase, final InternalGuiWindow p_internalWin, final IGuiContainer p_panTitleParent, final IGuiContainer p_panClose) {
		super();
		contToShow = p_contToShow;
		panBase = p_panBase;
		internalWin = p_internalWin;
		panTitleParent = p_panTitleParent;
		butClose = p_panClose;
	}

	@Override
		public void componentResized(ComponentEvent e) {
			// Acts only while the content sits directly in the base panel; otherwise the layout is
			// left alone.
			if(contToShow.getParent() == panBase) {
				// The base panel is 7 narrower than the window and ends 4 above its bottom, so a
				// 300x200 window with the base at y 20 gives 293x176.
				panBase.setSize(internalWin.getSize().width - 3 * 2 - 1, internalWin.getSize().height - panBase.getLocation().y - 3 - 1);
				// Content is 2 narrower than the base and ends 2 above its bottom, so 293x176 with
				// the content at y 10 gives 291x164.
				contToShow.setSize(panBase.getSize().width - 2, panBase.getSize().height - contToShow.getLocation().y - 2);
				panTitleParent.setSize(panBase.getSize().width - 2 * 2, panTitleParent.getSize().height);
				// Keeps the close button flush right in the title area, one pixel above its top.
				butClose.setLocation(panTitleParent.getSize().width - butClose.getSize().width, -1);
				internalWin.panTitle.setSize(panTitleParent.getSize().width, internalWin.panTitle.getSize().height);
				internalWin.doLayout();
			}
		}
}
