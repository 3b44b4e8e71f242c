/*
 * Toggles a picture container on each mouse release between its original geometry and a scaled,
 * centred, fully opaque version. The size, location and transparency given at construction are
 * what it compares against and restores.
 */
package sellefen.gui;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * toggles image control between original and scaled, centered in its parent
 */
class PictureZoomAdapter extends MouseAdapter {
	private final IGuiContainer labPicture;
	private final Dimension originalSize;
	private final int iScaleFsctor;
	private final Point originalLocation;
	private final int originalImageTransparencyPercent;

	PictureZoomAdapter(final IGuiContainer p_labPicture,
			final Dimension p_originalSize, final int p_iScaleFsctor,
			final Point p_originalLocation,
			final int p_originalImageTransparencyPercent) {
		super();
		labPicture = p_labPicture;
		originalSize = p_originalSize;
		iScaleFsctor = p_iScaleFsctor;
		originalLocation = p_originalLocation;
		originalImageTransparencyPercent = p_originalImageTransparencyPercent;
	}

	@Override
		public void mouseReleased(MouseEvent e) {
			// The current size decides the direction: equal to the original means zoom in, and
			// anything else means restore.
			if(labPicture.getSize().equals(originalSize)) {
				// Without an image nothing happens, so the control keeps its original size.
				if(labPicture.getImage() != null) {
					labPicture.setSize(originalSize.width * iScaleFsctor, originalSize.height * iScaleFsctor);
					// Centres inside the parent. A parent 400 wide and a scaled width of 200 (100
					// times factor 2) give x = (400-200)/2 = 100; a picture larger than the parent
					// gets a negative offset.
					labPicture.setLocation((labPicture.getParent().getSize().width-labPicture.getSize().width)/2, (labPicture.getParent().getSize().height-labPicture.getSize().height)/2);
					labPicture.setImageTransparencyPercent(0);
				}
			} else {
				// Restores the size, location and transparency captured at construction.
				labPicture.setSize(originalSize.width, originalSize.height);
				labPicture.setLocation(originalLocation.x, originalLocation.y);
				labPicture.setImageTransparencyPercent(originalImageTransparencyPercent);
			}
		}
}
