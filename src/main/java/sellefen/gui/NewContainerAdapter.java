package sellefen.gui;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

//starts designing a new container in this designer, or in a new one when shift is held
class NewContainerAdapter extends MouseAdapter {
	final DesignerGuiFrame frame;

	NewContainerAdapter(DesignerGuiFrame p_frame) {
		super();
		frame = p_frame;
	}

	@Override
		public void mousePressed(MouseEvent event) {
			// Shift opens a new designer; otherwise the current design is replaced.
			DesignerGuiFrame df = event.isShiftDown() ? new DesignerGuiFrame() : frame;
			df.setContainerToDesign(DesignerGuiFrame.getNewContainer());
		}
}
