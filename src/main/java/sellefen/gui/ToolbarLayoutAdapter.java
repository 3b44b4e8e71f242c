package sellefen.gui;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

/**
 * places toolbar at the left with full height and the scrollable panel in the remaining width to its right
 */
class ToolbarLayoutAdapter extends ComponentAdapter {
	final DesignerGuiFrame frame;

	ToolbarLayoutAdapter(DesignerGuiFrame p_frame) {
		super();
		frame = p_frame;
		// Lays out once at construction; null is passed because the event is unused.
		componentResized(null);
	}
    
	@Override
		public void componentResized(ComponentEvent e) {
			// Does nothing until the toolbar exists.
			if(frame.designerToolbar != null) {
				frame.designerToolbar.setLocation(0, 0);
				frame.designerToolbar.setSize(frame.designerToolbar.getSize().width, frame.designerToolbar.getParent().getSize().height);
				frame.scrollablePanel.setLocation(frame.designerToolbar.getSize().width, 0);
				// Panel width is the parent width minus the toolbar width, e.g. 800 - 40 = 760.
				frame.scrollablePanel.setSize(frame.scrollablePanel.getParent().getSize().width-frame.scrollablePanel.getLocation().x, frame.designerToolbar.getSize().height);
				frame.scrollablePanel.getParent().doLayout();
			}
		}
}
