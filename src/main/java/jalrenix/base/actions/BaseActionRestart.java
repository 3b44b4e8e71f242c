package jalrenix.base.actions;

import sellefen.db.server.Database;
import sellefen.gui.GuiContainer;
import sellefen.gui.MessageBox;
import sellefen.util.ThreadsPool;

import jalrenix.base.client.BaseExplorer;
import jalrenix.base.server.BaseServer;

/**
 * On the server, run restarts at once. A client resets reservations with Control held, otherwise
 * it asks the server to run restartAsynchron.
 */
public class BaseActionRestart
implements IActionWithoutSelection {

    /** Run the restart method for server. */
    @Override
    public void run() {
        try {
            if (BaseExplorer.bIsRunningOnServer) {
                // restart server now without verification
                BaseServer.restartServer();
            } else if (GuiContainer.isControlDown()) {
                // ask for clean of reservations
                if (MessageBox.messageConfirmed("Reset reservations?")) {
                    resetReservations();
                    // show message about reset
                    BaseExplorer.showStatus("Reset complete");
                }
            } else {
                // restart server only after confirmation
                if (MessageBox.messageConfirmed("Restart server?")) {
                    BaseExplorer.getRMIClient().callSynchron(
                        "restartAsynchron");
                    // show message about restart on server
                    BaseExplorer.showStatus("Server restarted");
                }
            }
        } catch (Exception ex) {
            // show error
            BaseExplorer.showStatus(ex);
        }
    }

    /** Runs the restart on a pooled thread. */
    public void restartAsynchron() {
        // start restart asynchronically
        ThreadsPool.runOnes(this);
    }

    /** Reset reservations. */
    public void resetReservations()
    throws Exception {
        if (BaseExplorer.bIsRunningOnServer) {
            // implement reset of reservations
            Database.DatabaseSynchronizer.resetReservations();
        } else {
            // go to server site
            BaseExplorer.getRMIClient().call();
        }
    }

}
