/*
 * Saves the current view for the logged-in user, passed as a one-element id array, and shows any
 * failure in the status bar.
 */
package jalrenix.base.actions;

import jalrenix.base.client.BaseExplorer;

class BaseActionShowTree$3 implements Runnable {
  final BaseActionShowTree$2 owner;

   BaseActionShowTree$3(BaseActionShowTree$2 baseAction2) {
    owner = baseAction2;
  }

  public void run() {
    try {
      BaseActionShowTree.ViewLoader.saveView(new int[] {
        BaseExplorer.getLoggedUserId()
      });
    }
    catch(Exception ex) {
      BaseExplorer.showStatus(ex);
    }
  }
}
