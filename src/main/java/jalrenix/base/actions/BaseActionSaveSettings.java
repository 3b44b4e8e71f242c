package jalrenix.base.actions;

import jalrenix.base.BaseTreeItem;
import jalrenix.base.client.BaseExplorer;

public class BaseActionSaveSettings
implements Runnable {

    /** Saves the settings by running the exit runnables. */
    @Override
    public void run() {
        try {
            // The tree item name is read before the exit runnables run and is used for the
            // completion message.
            BaseTreeItem action = BaseTreeItem.getTreeItem(BaseExplorer.getExplorerTree().getFirstSelectedId());
    
            // store values and show completion
            BaseExplorer.runExitRunnables();
            BaseExplorer.showStatus(action.sName + " complete");
        } catch (Exception ex) {
            // show error
            BaseExplorer.showStatus(ex);
        }
    }

}
