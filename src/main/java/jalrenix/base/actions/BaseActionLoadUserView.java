package jalrenix.base.actions;

import sellefen.gui.MessageBox;

import jalrenix.base.BaseTreeItem;
import jalrenix.base.client.BaseExplorer;

/**
 * 
 * Saves the view for the selected users or loads the view of the first selected user,
 * depending on the comment of the action.
 */
public class BaseActionLoadUserView implements Runnable {
	private static final String SAVE = "-s"; // store at BaseTreeItem.sComment
	
  public void run() {
  	try {
	  	BaseTreeItem action = BaseTreeItem.getTreeItem(BaseExplorer.getExplorerTree().getFirstSelectedId());
	  	int[] arUserPos = BaseActionShowTree.getSelectedTreeIds(
					BaseActionShowTree.getSelectedManagableItemId(), 
					false, true, true);
	  	if (MessageBox.messageConfirmed(action.sName + "? " + arUserPos.length 
	  			+ " user" + (arUserPos.length == 1 ? "" : "s") + " selected.")) {
	  		// Only an exact "-s" comment saves the view for all selected users; anything else
	  		// loads a view.
	  		if (action.sComment != null && action.sComment.equals(SAVE)) {
	  			BaseActionShowTree.ViewLoader.saveView(arUserPos);
	  		}
	  		else {
	  			// Loads only the first selected user's view, even when several are selected.
	  			BaseActionShowTree.ViewLoader.loadView(arUserPos[0]);
	  		}
  			BaseExplorer.showStatus(action.sName + " complete");	  			
		  }
    }
    catch (Exception ex) {
    	BaseExplorer.showStatus(ex);
    }
  }
}
