/*
 * Mouse release listener of one toolbar button that toggles which container the frame adds next.
 * Releasing the already selected button clears the frame's selection. Otherwise this button
 * becomes the selected one. The GUI button first asks for a serialized container file and wraps
 * its path in a ReusableContainer.
 */
package sellefen.gui;

import sellefen.util.Compiler;
import sellefen.util.HandledException;

import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;

/**
 * selects control from toolbar to add to container
 */
final class ToolbarActionAdapter extends MouseAdapter {
	/**
	 * Not final, because the GUI button replaces it with each file chosen.
	 */
	private IGuiContainer containerToAdd;
	private IGuiContainer buttonOnToolbar;

	final DesignerGuiFrame frame;

	ToolbarActionAdapter(DesignerGuiFrame p_frame, IGuiContainer toAdd, IGuiContainer buttonOnBar) {
		super();
		frame = p_frame;
		containerToAdd = toAdd;
		buttonOnToolbar = buttonOnBar;
}

	@Override
		public void mouseReleased(MouseEvent event) {
			//deselect selected item
			if(frame.curContainerToAdd != null && containerToAdd != null && frame.curContainerToAdd.equals(containerToAdd)) {
				// Matching uses equals on the containers, so a second release on the same button
				// clears both the frame's container and its highlighted button.
				frame.curSelectedToolbarButton.setSelected(false);
				frame.curContainerToAdd = null;
				frame.curSelectedToolbarButton = null;
			} else {
				// Compared by identity with the toolbar's GUI button.
				if(buttonOnToolbar == frame.designerToolbar.butGui) {
					try {
						FileDialog f = new FileDialog((Frame)frame.internalWindow.getParentWindow(), "Choose " + DesignerGuiFrame.ENDING + " file");
						f.setVisible(true);
						if(!event.isShiftDown() && frame.container != null) frame.container.setVisible(true); 
						// Cancelling the dialog leaves the previous selection untouched.
						if(f.getFile() == null) return;
						String sFile = f.getDirectory();
						sFile += (sFile.endsWith(File.separator)?"":File.separator) + f.getFile();
						sFile = Compiler.getHomeStriped(sFile);
						// The file is read here only to check that it yields a container; the
						// ReusableContainer is built from the path alone.
						if(DesignerGuiFrame.readSerFile(sFile) == null)
							throw new HandledException("Invalid ser file");
						containerToAdd = new DesignerGuiFrame.ReusableContainer(sFile);
					} catch(Exception ex) {
						HandledException.onException(ex);
						// On failure the selection is left unchanged.
						return;
					}
				}
				// Clears the previous button's highlight before taking over, so the old button no
				// longer shows as selected.
				if(frame.curSelectedToolbarButton != null) frame.curSelectedToolbarButton.setSelected(false);
				frame.curContainerToAdd = containerToAdd;
				frame.curSelectedToolbarButton = buttonOnToolbar;
				frame.curSelectedToolbarButton.setSelected(true);
			}
			super.mouseReleased(event);
		}
}
