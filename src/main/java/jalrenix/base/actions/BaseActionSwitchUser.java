package jalrenix.base.actions;

import sellefen.gui.MessageBox;

import jalrenix.base.BaseTreeItem;
import jalrenix.base.client.BaseExplorer;

/**
 * Asks for confirmation and opens the login dialog to switch the user.
 */
public class BaseActionSwitchUser implements Runnable {
    public void run() {
        try {
            if (MessageBox.messageConfirmed(BaseTreeItem.getTreeItem(
                    BaseExplorer.getExplorerTree().
                    getFirstSelectedId()).sName + "?")) {
                BaseExplorer.openLoginDialog();
            }
        } catch (Exception ex) {
            BaseExplorer.showStatus(ex);
        }
    }
}
