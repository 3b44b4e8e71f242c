/*
 * Root AWT panel of the explorer. It paints itself and its children into an off-screen image, then
 * copies that to the screen in one step. On top of the children it draws the registered redraw
 * processors, a server date line, a status text and two small connection bars. When the tree's
 * size differs from the frame's inner area, paint resizes the panel, base panel and tree instead
 * of drawing. Incoming AWT events go through an ExtendedBufferiser to PanelEventForwarder, which
 * calls back into sendEventToSuper.
 */
package jalrenix.base.client;

import sellefen.gui.DesignerGuiFrame;
import sellefen.gui.GuiContainer;
import sellefen.gui.GuiPopupMenu;
import sellefen.util.ExtendedBufferiser;
import sellefen.util.IProcessorWithoutReturn;

import jalrenix.base.BaseInitialSettings;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Panel;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.Enumeration;

class BaseExplorerPanel extends Panel {
	final BaseExplorer explorer;

	/**
	 * Off-screen buffer sized to the panel. It is dropped by invalidate and rebuilt lazily by
	 * paint.
	 */
	private Image image;
	private final Frame parentFrame;
	private final IProcessorWithoutReturn eventBuf;
	/**
	 * Last date text drawn. A repaint is requested only when the minute-resolution text changes.
	 */
	private transient String sOldTime;

	BaseExplorerPanel(BaseExplorer explorer, Frame parentFrame) {
		this.explorer = explorer;
		this.parentFrame = parentFrame;

		this.eventBuf = ExtendedBufferiser.create(new PanelEventForwarder(this));
		enableEvents(AWTEvent.COMPONENT_EVENT_MASK);
		setLayout(new java.awt.BorderLayout());
	}

	/**
	 * Calls paint directly, skipping AWT's default background clear, since the buffered image
	 * covers the whole area.
	 */
	public void update(Graphics g) {
		paint(g);
	}

	public void invalidate() {
		super.invalidate();
		// Dropping the buffer forces paint to allocate a new one at the panel's current size.
		image = null;
	}

	/**
	 * Events are not handled here. They reach the default handling only when the buffer calls
	 * PanelEventForwarder.process.
	 */
	protected void processEvent(AWTEvent event) {
		eventBuf.process(event);
	}

	final void sendEventToSuper(AWTEvent event) {
		super.processEvent(event);
	}

	public void paint(Graphics g) {
		try {
			// Inner area of the frame. For example, an 800x600 frame with insets 30 top, 4 on the
			// other sides gives 792x566.
			Dimension size = parentFrame.getSize();
			Insets insets = parentFrame.getInsets();
			size.width -= insets.left + insets.right;
			size.height -= insets.top + insets.bottom;
			// Draws only when there is no tree or the tree already matches the inner area.
			// Otherwise the else branch resizes and the next paint draws.
			if (explorer.explorerTree == null || explorer.explorerTree.getSize().equals(size)) {
				if (image == null) {
					// A panel whose name is "true" is buffered in grayscale. Any other name, or
					// none, uses 3-byte colour.
					image = new BufferedImage(getSize().width, getSize().height,
							getName() != null && getName().equals("true") ? BufferedImage.TYPE_BYTE_GRAY : BufferedImage.TYPE_3BYTE_BGR);
				}
				Graphics imageGraph = image.getGraphics();
				Rectangle clip = g.getClipBounds();
				// Limits buffer painting to the region AWT asked to repaint.
				imageGraph.setClip(clip.x, clip.y, clip.width, clip.height);
				super.paint(imageGraph);
				try {
					for (Enumeration enu = explorer.htContainerWithRedrawProcessor.keys(); enu.hasMoreElements();) {
						Container container = (Container)enu.nextElement();
						// Processors of hidden containers are removed from the table rather than
						// called.
						if (container.isVisible()) {
							((IProcessorWithoutReturn)explorer.htContainerWithRedrawProcessor.get(container)).process(imageGraph);
						} else {
							explorer.htContainerWithRedrawProcessor.remove(container);
						}
					}
				} catch (Exception e) {
					explorer.showStatus(e);
				}
				if (explorer.explorerTree != null && explorer.explorerTree.getIdsCount() > 0) {
					imageGraph.setColor(Color.gray);
					try {
						if (DesignerGuiFrame.InternalGuiWindow.bTransparencyEnabled && imageGraph instanceof Graphics2D) {
							((Graphics2D)imageGraph).setComposite(
									java.awt.AlphaComposite.getInstance(java.awt.AlphaComposite.SRC_OVER, 0.5f));
						}
						imageGraph.setFont(new Font(explorer.explorerTree.getFont().getName(), Font.PLAIN, 11));
						String sDateText = GuiContainer.getTranslatedDefault(sellefen.util.Compiler
								.getDateFormat("dd MMMM yyyy, EEE, HH:mm").format(explorer.getServerTime()));
						imageGraph.drawString(
								sDateText,
								explorer.explorerTree.getSize().width - imageGraph.getFontMetrics().stringWidth(sDateText) - 14,
								explorer.explorerTree.getSize().height - 23);
						if (sOldTime == null || !sOldTime.equals(sDateText)) {
							sOldTime = sDateText;
							// Requesting a repaint only on a changed text keeps the date current
							// without repainting on every paint call.
							repaint();
						}
						String sText = GuiContainer.getTranslatedDefault(BaseInitialSettings.getInitialSettings().sResult);

						// The status text is right-aligned 24 px from the tree's edge.
						// iStatusLocationX is stored on the explorer and also places the two bars
						// to its left.
						explorer.iStatusLocationX = explorer.explorerTree.getSize().width
								- imageGraph.getFontMetrics().stringWidth(sText) - 24;
						int iY = explorer.explorerTree.getSize().height - 8;

						imageGraph.drawString(sText, explorer.iStatusLocationX + 10, iY);

						// Bar height is capped at 10 px. For example, 3 open connections draw a 3
						// px bar and 15 draw a 10 px bar.
						int iHeight = Math.min(10, BaseExplorer.iOpenConnections);
						imageGraph.setColor(DesignerGuiFrame.colActiveWindowTitleBackground);
						imageGraph.fillRoundRect(explorer.iStatusLocationX - 5, iY - iHeight, 5, iHeight, 2, 2);
						imageGraph.setColor(GuiContainer.getDarker(imageGraph.getColor(), 64));
						imageGraph.drawRoundRect(explorer.iStatusLocationX - 6, iY - iHeight, 5, iHeight, 2, 2);

						// Speed bar scaled to 10 px, coloured from red towards green. For example,
						// speed 0.5 gives height 5, ratio 0.5 and colour (127,127,0).
						iHeight = (int)(10 * BaseExplorer.dAverageConnectionSpeed);
						double dHeightPercent = (double)iHeight / (double)10;
						imageGraph.setColor(new Color((int)(255 - (255 * dHeightPercent)), (int)(255 * dHeightPercent), 0));
						imageGraph.fillRoundRect(explorer.iStatusLocationX + 3, iY - iHeight, 5, iHeight, 2, 2);
						imageGraph.setColor(GuiContainer.getDarker(imageGraph.getColor(), 64));
						imageGraph.drawRoundRect(explorer.iStatusLocationX + 2, iY - iHeight, 5, iHeight, 2, 2);

						if (DesignerGuiFrame.InternalGuiWindow.bTransparencyEnabled && imageGraph instanceof Graphics2D) {
							((Graphics2D)imageGraph).setComposite(
									java.awt.AlphaComposite.getInstance(java.awt.AlphaComposite.SRC_OVER, 0.0f));
						}
					} catch (Exception e) {
						explorer.showStatus(e);
					}
				}
				// The composed buffer is copied to the screen in one call.
				g.drawImage(image, 0, 0, null);
				imageGraph.dispose();
			} else {
				setSize(size);
				explorer.panBase.setSize(size.width, size.height);
				explorer.explorerTree.setSize(size.width, size.height);
				explorer.explorerTree.doLayout();
				GuiPopupMenu.closeMenu(explorer.explorerTree);
			}
		} catch (Throwable th) {
			explorer.showStatus(th);
		}
	}
}
