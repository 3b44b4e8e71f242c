package jalrenix.base.actions;

import sellefen.gui.MessageBox;

import jalrenix.base.BaseTreeItem;
import jalrenix.base.client.BaseExplorer;
import jalrenix.base.server.BaseServer;

/**
* The action to synchronize database with another database.
*/
public class BaseActionSynchronizeFrom implements Runnable {


  /**
  * Runs the action after confirmation.
  */
  public void run() {
    try {
      int iActionId = BaseExplorer.getExplorerTree().getFirstSelectedId();
      BaseTreeItem actionTreeItem = BaseTreeItem.getTreeItem(iActionId);
      if (MessageBox.messageConfirmed("Overwrite local files?")) {
        BaseExplorer.showStatus("Synchronizing... After synchronization the server will be restarted.");
        // The selected tree item's comment text is passed on as the synchronisation URL.
        synchronize(actionTreeItem.sComment);
        BaseExplorer.showStatus("Synchronization complete");

      }
    } catch (Exception ex) {
      BaseExplorer.showStatus(ex);
    }
  }


  /**
  * Synchronizes database. On the client side the call is forwarded to the server.
  * @param sURL - the url of the synchronisation database.
  */
  public void synchronize(String sURL) throws Exception {
    if (BaseExplorer.bIsRunningOnServer) {
      // On the server the URL is handed over with a "from " prefix.
      BaseServer.synchronizeServer("from " + sURL);
    } else {
      // On the client only the URL is sent, so the server-side instance of this class does the
      // actual synchronisation.
      BaseExplorer.getDbConn().getRMIClient(getClass()).callSynchron("", sURL);
    }
  }
}
