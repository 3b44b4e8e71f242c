/*
 * Ctrl with a popup trigger and without Alt opens the renderer editor for this action item and
 * attribute, then refreshes all rows. Any other release toggles the attribute's node in the detail
 * tree.
 */
package jalrenix.base.actions;

import sellefen.gui.GuiContainer;

import jalrenix.base.BaseAttribute;
import jalrenix.base.BaseRenderer;
import jalrenix.base.client.BaseExplorer;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class BaseActionAddEdit$20 extends MouseAdapter {
	final BaseActionAddEdit edit;
	private final BaseAttribute attr;

	BaseActionAddEdit$20(BaseActionAddEdit actionAddEdit, BaseAttribute _attr) {
		edit = actionAddEdit;
		attr = _attr;
	}

	public void mouseReleased(MouseEvent e) {
		try {
			if (GuiContainer.isControlDown() && !GuiContainer.isAltDown() && GuiContainer.isPopupTrigger()) {
				BaseRenderer.addOrEditRenderer(((BaseActionAddEdit) edit).iActionItemId, attr.getId());
				try {
					edit.refreshAllRows();
				}
				catch (Exception ex) {
					BaseExplorer.showStatus(ex);
				}
			}
			else edit.detailTree.setExpanded(attr.getId(), !edit.detailTree.getExpanded(attr.getId()), false);
		}
		catch (Exception ex) {
			BaseExplorer.showStatus(ex);
		}
	}
}
