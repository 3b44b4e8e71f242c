package jalrenix.base.actions;

import jalrenix.base.client.BaseExplorer;

public class BaseActionSaveViewAsShortcut
implements IActionWithoutSelection {

    /** Saves the current opened view as a shortcut. */
    @Override
    public void run() {
        // Any failure while saving appears in the status instead of being thrown.
        try {
            // save view as shortcut
            BaseActionShowTree.saveViewAsShortcut();
        } catch (Exception ex) {
            // show error
            BaseExplorer.showStatus(ex);
        }
    }

}
