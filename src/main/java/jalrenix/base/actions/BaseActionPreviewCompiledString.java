/*
 * Shows the value of the first selected compiled string, optionally fed with a parameter written
 * as code. On the server, a non-empty parameter is stored in the compiled string named
 * SYS_PARAMETER, which is created if missing. It is then evaluated and its result is passed to the
 * selected formula. A client sends the position and parameter over RMI.
 */
package jalrenix.base.actions;

import sellefen.gui.MessageBox;

import jalrenix.base.BaseCompiledString;
import jalrenix.base.client.BaseExplorer;

public class BaseActionPreviewCompiledString implements Runnable {
  private static final String SYS_PARAMETER = "SYS_PARAMETER";
  /**
   * Static, so the last parameter is offered again as the default.
   */
  private static String sParam;

  public void run() {
    try {
      int[] idsToPreview = BaseActionShowTree.getSelectedTreeIds(BaseActionShowTree.getSelectedManagableItemId(),
          true, true, true);
      String sNewParam = MessageBox.getInput("Optional parameter", sParam);
      // Cancel returns null and skips the preview.
      if (sNewParam != null) {
        sParam = sNewParam;
        MessageBox.showMessage(getPreview(idsToPreview[0], sParam));
      }
    }
    catch (Exception ex) {
      BaseExplorer.showStatus(ex);
    }
  }

  public String getPreview(int iPos, String sParam) throws Exception {
    if (BaseExplorer.bIsRunningOnServer) {
      Object oParam = null;
      // An empty parameter leaves oParam null for the selected formula.
      if (sParam.length() > 0) {
        BaseCompiledString s = new BaseCompiledString();
        s.sName = SYS_PARAMETER;
        int[] arPos = s.search("sName");
        if (arPos.length == 0) {
          s.sCode = sParam;
          arPos = new int[] {
            s.add()
          }
          ;
        }
        BaseCompiledString test = BaseCompiledString.getBaseCompiledString(arPos[0]);
        // The stored code is rewritten only when it differs.
        if (! test.sCode.equals(sParam)) {
          test.sCode = sParam;
          test.update("sCode");
        }
        oParam = BaseCompiledString.getFormula(test.getId()).get("");
        System.out.println(oParam);
      }
      return "" + (BaseCompiledString.getFormula(iPos)).get(oParam);
    }
    return (String) BaseExplorer.getRMIClient().call(new Integer(iPos), sParam);
  }
}
