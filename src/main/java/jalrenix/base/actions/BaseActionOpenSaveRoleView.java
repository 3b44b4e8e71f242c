/*
 * Moves shortcut-window layouts between the screen and roles. With a comment starting "-o", the
 * selected roles' stored layouts are shown; otherwise the visible layout is serialized into the
 * selected roles.
 */
package jalrenix.base.actions;

import sellefen.gui.MessageBox;
import sellefen.util.ObjectSerializer;

import jalrenix.base.BaseRole;
import jalrenix.base.BaseTreeItem;
import jalrenix.base.client.BaseExplorer;

public class BaseActionOpenSaveRoleView implements Runnable {
  private static final String OPEN = "-o";
  
	public void run() {
		try {
			BaseTreeItem action = BaseTreeItem.getTreeItem(BaseExplorer.getExplorerTree().getFirstSelectedId());
			boolean bIsOpen = action.sComment != null && action.sComment.startsWith(OPEN);
			int[] arRolePos = BaseActionShowTree.getSelectedTreeIds(BaseActionShowTree.getSelectedManagableItemId(), false, true, true);			
			if (MessageBox.messageConfirmed(action.sName + "?")) {	
				if (bIsOpen) {
					BaseRole r = new BaseRole();
					Object[] arRoles = r.getObjects(arRolePos);
					for (int i = 0; i < arRolePos.length; i++) {
						r = (BaseRole) arRoles[i];
						// The second argument is false only for the first role and true for all
						// later ones.
						BaseActionShowTree.ShortcutDescriptor.setVisibleDescriptors(r.arShortcutBytes, i > 0 , false);
					}
				}
				else {
					BaseRole r = new BaseRole();
					r.arShortcutBytes = new ObjectSerializer().serializeObject(BaseActionShowTree.ShortcutDescriptor.getVisibleDescriptors());
					// Only arShortcutBytes is written, for all selected positions in one call, so
					// every selected role gets the same layout.
					r.update(arRolePos, "arShortcutBytes");
				}
				BaseExplorer.showStatus(action.sName + " complete");
			}
		}
		catch (Exception ex) {
			BaseExplorer.showStatus(ex);
		}
	}
}
