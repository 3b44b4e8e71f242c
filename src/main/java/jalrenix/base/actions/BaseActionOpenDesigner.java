/*
 * Opens the designer frame. When the class is loaded on a client, it also registers the d, q and s
 * keyboard shortcuts for the designer, the SQL query and saving the view as a shortcut.
 */
package jalrenix.base.actions;

import sellefen.gui.DesignerGuiFrame;
import sellefen.gui.GuiContainer;

import jalrenix.base.client.BaseExplorer;

public class BaseActionOpenDesigner implements IActionWithoutSelection {
  public void run() {
  	BaseExplorer.managePositions("Designer", DesignerGuiFrame.openDesignerFrame(), 0);
  }
  
  static {
  	// This runs at class loading, so the shortcuts exist only once this class has been loaded. On
  	// the server nothing is registered.
  	if (! BaseExplorer.bIsRunningOnServer) {
  		try {
		  	GuiContainer.addKeyboardShortcut('d', new Runnable() {
		  		public void run() {
		  			new BaseActionOpenDesigner().run();
		  		}
		  	});
      	// query
		  	GuiContainer.addKeyboardShortcut('q', new Runnable() {
		  		public void run() {
		  			new BaseActionSqlQuery().run();
	  			}
		  	});
      	// save shortcut
				GuiContainer.addKeyboardShortcut('s', new Runnable() {
					public void run() {
						new BaseActionSaveViewAsShortcut().run();
					}
				});
      }
  		catch (Exception ex) {
  			BaseExplorer.showStatus(ex);
  		}
  	}
  }
}
