/*
 * Starts a periodic search for the selected managable that reruns until that managable is no
 * longer visible. The period in milliseconds is read from the selected action item's comment,
 * defaulting to 10000; a comment that is not a whole number makes parseInt throw, the error is
 * shown, and nothing is scheduled. The scheduled task always searches on its first run and, on
 * each later run, removes itself from the pool once the managable has become hidden.
 */
package jalrenix.base.actions;

import sellefen.util.Compiler;
import sellefen.util.ThreadsPool;

import jalrenix.base.BaseTreeItem;
import jalrenix.base.client.BaseExplorer;

/**
 * Repeats the search of the selected managable periodically
 * (period in ms from the action comment, 10 seconds by default)
 * while it stays visible.
 */
public class BaseActionShowTreePeriodically implements Runnable {

  public void run() {
    try {
      final int iManagablePos = BaseActionShowTree.getSelectedManagableItemId();
      final BaseTreeItem actionItem = BaseTreeItem.getTreeItem(
              BaseExplorer.getExplorerTree().getFirstSelectedId());
      final BaseActionShowTree action = BaseActionShowTree.getAction(iManagablePos);
      long lRefreshPeriod = 10000;
      if (Compiler.isSet(actionItem.sComment)) {
        lRefreshPeriod = Integer.parseInt(actionItem.sComment);
      }
      ThreadsPool.addPeriodicRunnable(
              new Runnable() {
                // Keeps the visibility check from removing the task before its first search has
                // happened.
                private boolean bAlreadySearched = false;
                public void run() {
                  try {
                    if (bAlreadySearched && !BaseActionShowTree.isManagableVisible(iManagablePos)) {
                      ThreadsPool.removePeriodicRunnable(this);
                    }
                    action.doSearch(false);
                    bAlreadySearched = true;
                  } catch (Exception ex) {
                    BaseExplorer.showStatus(ex);
                  }

                }
              },
              lRefreshPeriod);
    } catch (Exception ex) {
      BaseExplorer.showStatus(ex);
    }
  }
}
