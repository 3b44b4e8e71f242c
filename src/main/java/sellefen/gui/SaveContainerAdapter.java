/*
 * Press listener that saves the frame's current container; failures go to
 * HandledException.onException.
 */
package sellefen.gui;

import sellefen.util.HandledException;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

//saves the currently designed container
class SaveContainerAdapter extends MouseAdapter {
	final DesignerGuiFrame frame;

	SaveContainerAdapter(DesignerGuiFrame p_frame) {
		super();
		frame = p_frame;
	}

	@Override
		public void mousePressed(MouseEvent event) {
			try {
				frame.saveCurContainer();
				// The changed flag is cleared only after a save that threw nothing.
				frame.bHasChanged = false;
			} catch(Exception ex) {
				HandledException.onException(ex);
			}
		}
}
