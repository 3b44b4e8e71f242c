/*
 * Shows the first selected web element by passing the OS open command a URL built from the
 * connection's host and port and the element's number.
 */
package jalrenix.base.actions;

import jalrenix.base.BaseWebElement;
import jalrenix.base.client.BaseExplorer;

public class BaseActionPreviewWebElement implements Runnable {
  public void run() {
    try {
      int iManagableId = BaseActionShowTree.getSelectedManagableItemId();
      int[] selIds = BaseActionShowTree.getSelectedTreeIds(iManagableId, false, true, true);
      sellefen.util.Compiler.executeProcess(
          (sellefen.util.Compiler.getOS() == "WINDOWS" ? "start " : "open ") + // elsewhere the desktop's "open" (xdg-utils)
          BaseExplorer.getDbConn().getHostAndPort() + "/web?" 
          + BaseWebElement.ELEMENT_ID + "=" 
          + BaseWebElement.getBaseWebElement(selIds[0]).iNumber, 10 * 1000L); // timeout: 10 sec
    }
    catch (Exception ex) {
      BaseExplorer.showStatus(ex);
    }
  }
}
