/*
 * Opens a report window over the explorer tree and, when one is returned, places it through
 * managePositions and shows it.
 */
package jalrenix.base.actions;

import sellefen.gui.IGuiContainer;
import sellefen.gui.ReportGuiFrame;

import jalrenix.base.client.BaseExplorer;

public class BaseActionOpenReport implements IActionWithoutSelection {
  public void run() {
  	try {
	  	IGuiContainer win = ReportGuiFrame.openReport(BaseExplorer.getExplorerTree(), 
	  			null);
	  	// With a null window nothing is placed or shown.
	  	if (win != null) {
	  		BaseExplorer.managePositions("openReport", win, 0);
	  		win.setVisible(true);
	  	}
  	}
    catch (Exception ex) {
		BaseExplorer.showStatus(ex);
    }
  }
}
