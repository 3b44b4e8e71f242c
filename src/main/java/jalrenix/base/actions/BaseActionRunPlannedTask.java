package jalrenix.base.actions;

import jalrenix.base.BasePlannedTask;
import jalrenix.base.client.BaseExplorer;

public class BaseActionRunPlannedTask
implements Runnable {

    /** Runs the first selected planned task. */
    @Override
    public void run() {
        try {
            // find selected database
            final int iManagableId =
                BaseActionShowTree.getSelectedManagableItemId();
            // Only the first selected task runs. An empty selection throws at arPos[0], and the
            // error is shown in the status.
            final int[] arPos =
                BaseActionShowTree.getSelectedTreeIds(iManagableId, true, true, true);
            // execute selected planned task
            BasePlannedTask.executeTask(
                arPos[0], null, BaseExplorer.getLoggedUserId(), false, 0
            );
        } catch (Exception ex) {
            // show error
            BaseExplorer.showStatus(ex);
        }
    }

}
