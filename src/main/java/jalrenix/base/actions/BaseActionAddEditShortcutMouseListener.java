/*
 * Shortcut button listener. On release, if the action has a show-tree action, it moves focus to
 * the explorer tree and hands the saving to a BaseActionAddEditSaveShortcutTask in the thread
 * pool. Otherwise nothing happens, and errors go to the status line.
 */
package jalrenix.base.actions;

import sellefen.util.ThreadsPool;

import jalrenix.base.client.BaseExplorer;

import java.awt.event.MouseAdapter;

class BaseActionAddEditShortcutMouseListener extends MouseAdapter{
	
	/**
	 * Package-private so that the save task can read the action's fields and detail object.
	 */
	final BaseActionAddEdit action;
	final private int actionItemId;
	
	BaseActionAddEditShortcutMouseListener(BaseActionAddEdit action, int actionItemId){
		this.action = action;
		this.actionItemId = actionItemId;
	}
	
	public void mouseReleased(java.awt.event.MouseEvent e){
        try{
        	if(action.actionShowTree!=null){
				//move the focus to show the Tree
		        BaseExplorer.getExplorerTree().requestFocus();
		        ThreadsPool.runOnes(new BaseActionAddEditSaveShortcutTask(this, actionItemId));
			}
        }catch(Exception ex){
            BaseExplorer.showStatus(ex);
        }
	}			
}
