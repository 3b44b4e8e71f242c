/*
 * Handles a press on the load control. It asks the user for a serialized container file through an
 * AWT file dialog and reads it with DesignerGuiFrame.readSerFile. The result goes to the owning
 * designer frame, or to a newly created one when shift is held. A version suffix taken from the
 * file name is put into the toolbar's version field.
 */
package sellefen.gui;

import sellefen.util.Compiler;
import sellefen.util.HandledException;

import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;

//loads a container from a ser file into this designer, or into a new one when shift is held
class ContainerLoadAdapter extends MouseAdapter {
	final DesignerGuiFrame frame;

	ContainerLoadAdapter(DesignerGuiFrame p_frame) {
		super();
		frame = p_frame;
	}

	@Override
		public void mousePressed(MouseEvent event) {
			FileDialog f = new FileDialog((Frame)frame.internalWindow.getParentWindow(), "Choose " + DesignerGuiFrame.ENDING + " file");
			// Without shift, the designed container is hidden while the modal dialog is open and
			// shown again after it closes. With shift it is left untouched, because the load
			// targets a new frame.
			if(!event.isShiftDown() && frame.container != null) frame.container.setVisible(false); 
			f.setVisible(true);
			if(!event.isShiftDown() && frame.container != null) frame.container.setVisible(true); 
			try {
				if(f.getFile() == null) return;
				DesignerGuiFrame df = event.isShiftDown() ? new DesignerGuiFrame() : frame;
				String s = f.getDirectory();
				// Joins directory and file name with exactly one separator: "/x/" plus "a.ser"
				// stays "/x/a.ser", while "/x" gets one added.
				s += (s.endsWith(""+File.separatorChar)?"":""+File.separatorChar) + f.getFile();
				s = Compiler.getHomeStriped(s);
				IGuiContainer c = DesignerGuiFrame.readSerFile(s);
				String sOriginalName = c.getClass().getName();
				if(sOriginalName.lastIndexOf('.') > -1) sOriginalName = sOriginalName.substring(sOriginalName.lastIndexOf('.')+1);
				// The version is the text between the class's simple name and the last dot of the
				// file name, so class MyForm and file MyForm2.ser give "2". A file not starting
				// with the simple name gives an empty version.
				String sVersion = f.getFile().startsWith(sOriginalName) ? f.getFile().substring(sOriginalName.length(), f.getFile().lastIndexOf('.')) : "";
				df.setContainerToDesign(c);
				df.designerToolbar.tcVersion.setText(sVersion);
			} catch(Exception ex) {
				HandledException.onException(ex);
			}
		}
}
