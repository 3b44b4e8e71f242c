/*
 * Toggles the frame's magic stick mode on press and syncs the toolbar button selection and its
 * panel visibility with the new state.
 */
package sellefen.gui;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class MagicStickToggleAdapter extends MouseAdapter {
	final DesignerGuiFrame frame;

	MagicStickToggleAdapter(DesignerGuiFrame p_frame) {
		super();
		frame = p_frame;
	}

	@Override
		public void mousePressed(MouseEvent event) {
			frame.bIsMagicStickMode = !frame.bIsMagicStickMode;
			// Each toggle restarts with no current container and tab index 0.
			frame.curMagicStickContainer = null;
			frame.iNextTabIndex = 0;
			frame.designerToolbar.butMagikStick.setSelected(frame.bIsMagicStickMode);
			frame.designerToolbar.panMagicStick.setVisible(frame.bIsMagicStickMode);
		}
}
