/*
 * Background task that saves the detail dialog's input as a shortcut. It keeps each attribute name
 * that is marked in the action's changed fields. It reads the public field of that name from the
 * detail object by reflection and keeps it if the value is not null. The resulting name-to-value
 * table goes to BaseActionShowTree.saveDialogAsShortcut along with the managable id and the action
 * item id, and any error is shown in the status line.
 */
package jalrenix.base.actions;

import sellefen.db.client.DatabaseConnection;

import jalrenix.base.client.BaseExplorer;

import java.util.Enumeration;
import java.util.Hashtable;

class BaseActionAddEditSaveShortcutTask implements Runnable{
	
	final private BaseActionAddEditShortcutMouseListener mouseListener;
	final private int actionItemId;
	
	BaseActionAddEditSaveShortcutTask(BaseActionAddEditShortcutMouseListener mouseListener, int actionItemId){
		this.mouseListener = mouseListener;
		this.actionItemId = actionItemId;
	}
	
	public void run(){
		try{
			Thread.sleep(50);
			//search for Attributes, to add in the GUI-search
			Hashtable htFilledAttributeNameWithValue = new Hashtable();
			Enumeration en = mouseListener.action.htAttrNameWithId.keys();
			while(en.hasMoreElements()){
				String sName = (String)en.nextElement();
				if(DatabaseConnection.fieldIsSet(sName, mouseListener.action.sChangedFields)){
					// getField finds only public fields, so an attribute without a matching public
					// field throws and ends the whole save through the catch below.
					Object o = mouseListener.action.objectDetails.getClass().getField(sName).get(mouseListener.action.objectDetails);
					//skip null values
					if(o != null)
						htFilledAttributeNameWithValue.put(sName, o);
				}
			}			
			//save Search as Shortcut
			BaseActionShowTree.saveDialogAsShortcut(mouseListener.action.iManagableId, actionItemId, htFilledAttributeNameWithValue);
		}catch(Exception ex){
			BaseExplorer.showStatus(ex);
		}
	}			
}
