/*
 * Loads, changes and applies the logged-in user's background image, which is stored as bytes in a
 * user property. The property id is looked up once, on first use, and that first lookup also
 * applies the image. changeBackgroundImage lets the user pick a file, saves it and repaints the
 * explorer's background.
 */
package jalrenix.base.actions;

import sellefen.gui.GuiContainer;
import sellefen.gui.IGuiContainer;
import sellefen.gui.MessageBox;
import sellefen.util.Compiler;
import sellefen.util.HandledException;

import jalrenix.base.BaseInitialSettings;
import jalrenix.base.BaseProperty;
import jalrenix.base.client.BaseExplorer;

import java.awt.Image;

public class BaseActionChangeBackgroundImage implements IActionWithoutSelection {

	public void run() {
		changeBackgroundImage();
	}
	
	/**
	 * Stays 0 until loadProperty finds the "background" property; 0 is what triggers the lookup.
	 */
	private static int iImagePropertyPos = 0;
	private static void loadProperty() throws Exception {
		if (iImagePropertyPos==0) {
			iImagePropertyPos = BaseProperty.searchProperty("background", BaseExplorer.getLoggedUserId(), 0);
			setBackgroundImage();
		}
	}
	
	private static final int MAX_SIZE = 200000;
	
	public static void changeBackgroundImage() {
		try {
			loadProperty();
			BaseProperty prop = BaseProperty.getProperty(iImagePropertyPos);
			byte[] ar = loadImage();
			
			// Saves when a valid image was picked; when the user cancels or picks a file that is
			// not an image, the user is instead asked whether to delete the stored image.
			if (ar != null || MessageBox.messageConfirmed("Delete image path?")) {
				prop.arBytes = ar != null ? ar : prop.arBytes == null ? new byte[0] : ar;
				prop.update("arBytes");
				setBackgroundImage();
				((IGuiContainer)BaseExplorer.getExplorerTree().getParent()).assignImage(getBackgroundImage());
			}
		} catch (Exception ex) {
			BaseExplorer.showStatus(ex);
		}
	}
	
	public static Image getBackgroundImage() {
		try {
			loadProperty();
		} catch (Exception ex) {
			BaseExplorer.showStatus(ex);
		}
		// Returns the image MessageBox already holds, even when loading the property failed.
		return MessageBox.getBackgroundImage();
	}
	
	private static void setBackgroundImage() throws Exception {
		Image image = null;
		BaseProperty prop = BaseProperty.getProperty(iImagePropertyPos);
		if (prop.arBytes!=null) {
			 image = ((GuiContainer)BaseExplorer.getExplorerTree()).getImage(prop.arBytes);
		} else {
			// With no stored bytes, the big logo from the initial settings is used.
			image = ((GuiContainer)BaseExplorer.getExplorerTree()).getImage(BaseInitialSettings.getInitialSettings().sLogoBig);
		}
		MessageBox.setBackgroundImage(image);		
	}
	
	public static byte[] loadImage() throws Exception {
		byte[] arToReturn = null;
		String sFile = MessageBox.chooseFile("Choose image");
		if (sFile != null) {
			byte[] ar = Compiler.readFile(sFile);
			// Files over 200000 bytes are refused with "Max. size = 200 KB". A file that does not
			// decode as an image returns null, as a cancelled choice does.
			if (ar.length > MAX_SIZE) throw new HandledException("Max. size = " + (MAX_SIZE / 1000) + " KB");
			if (((GuiContainer)GuiContainer.createContainer()).getImage(ar) != null) arToReturn = ar;
		}
		return arToReturn;
	}

}
