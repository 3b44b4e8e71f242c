/*
 * Mouse listener for the "Show" label of an email that is linked to a tree item. On release it
 * reveals the linked object in the tree and reports any failure in the status line.
 */
package jalrenix.base.actions;

import jalrenix.base.BaseInternalEmail;
import jalrenix.base.client.BaseExplorer;

import java.awt.event.MouseAdapter;

class BaseActionAddEditInternalEmailShowListener extends MouseAdapter{
	

	final private BaseActionAddEditInternalEmail action;
	private final BaseInternalEmail curEmail;
	
	BaseActionAddEditInternalEmailShowListener(BaseActionAddEditInternalEmail action, BaseInternalEmail curEmail){
		this.action = action;
		this.curEmail = curEmail;
	}
	
	public void mouseReleased(java.awt.event.MouseEvent e){
        try{
        	// Positions are read when the click happens, so they reflect the email's current
        	// fields.
        	BaseActionShowTree.showInTree(curEmail.iLinkedTreeItemPos, curEmail.iLinkedObjectPos, true);			
        }catch(Exception ex){
            BaseExplorer.showStatus(ex);
        }
	}			
}
