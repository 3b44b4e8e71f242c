/*
 * Paints an internal window's size icon on top of the container's normal painting. While the size
 * is switched it draws two overlapping outlined rectangles; otherwise it draws one larger framed
 * rectangle.
 */
package sellefen.gui;

import sellefen.gui.DesignerGuiFrame.InternalGuiWindow;

import java.awt.Graphics;

/**
 * Paint internal window icon, that looks differently depending on its size.
 */
class WindowIconPainter extends GuiContainer {
	private final InternalGuiWindow internalWin;

	WindowIconPainter (final InternalGuiWindow p_internalWin) {
		super();
		internalWin = p_internalWin;
	}

	@Override
		public void paint(Graphics g) {
			super.paint(g);

			// With transparency enabled, alpha is 1 minus percent/100, so 30 percent gives 0.7
			// opacity, and values above 100 clamp to 0.
			if (InternalGuiWindow.bTransparencyEnabled && getImageTransparencyPercent(true) > 0 && g instanceof java.awt.Graphics2D) {
				( (java.awt.Graphics2D)g).setComposite(java.awt.AlphaComposite.getInstance(java.awt.AlphaComposite.SRC_OVER, (float)Math.max(0, 100-getImageTransparencyPercent(true))/(float)100.0));
			}
			// Outlines start in a darker shade of the selection colour, and inner outlines are
			// brightened from it.
			g.setColor(GuiContainer.getDarker(COLOR_OF_SELECTION));
			if(internalWin.bIsSizeSwitched) {
				g.drawRect(6, 5, 6, 4);
				g.drawRect(2, 7, 6, 4);
				g.setColor(GuiContainer.getBrighterInPercent(g.getColor(), 80));
				g.drawRect(3, 8, 4, 2);
				g.setColor(getBackground());
				g.drawRect(4, 9, 2, 1);
			} else {
				// Unswitched icon: an 8x7 outer frame with an inner frame brightened by 50
				// percent.
				g.drawRect(3, 5, 8, 7);
				g.setColor(GuiContainer.getBrighterInPercent(g.getColor(), 50));
				g.drawRect(5, 7, 4, 3);
			}
		}
}
