/*
 * Lets the user edit their "externalEmail" property, prefilled with the current value, and reports
 * completion using the selected tree item's name.
 */
package jalrenix.base.actions;

import sellefen.gui.MessageBox;

import jalrenix.base.BaseProperty;
import jalrenix.base.BaseTreeItem;
import jalrenix.base.client.BaseExplorer;

public class BaseActionChangeExternalEmail implements Runnable {
	
	public static final String PROPERTY_NAME = "externalEmail";
	private static int iPropertyPos = 0;

	public void run() {
		try {
			BaseTreeItem action = BaseTreeItem.getTreeItem(BaseExplorer.getExplorerTree().getFirstSelectedId());
			// The property id is looked up once and then reused for later runs.
			if (iPropertyPos==0) iPropertyPos = BaseProperty.searchProperty(PROPERTY_NAME, BaseExplorer.getLoggedUserId(), 0);
			BaseProperty prop = BaseProperty.getProperty(iPropertyPos);
			String sEmail = MessageBox.getInput("Email", MessageBox.getDefaultOwner(),prop.sValue);
			// Cancelling leaves the property unchanged, but an empty input is saved as given.
			if (sEmail != null) {
				BaseProperty.setPropertyValue(iPropertyPos,sEmail);
				BaseExplorer.showStatus("'" + action.sName + "' complete");
			}
		} catch (Exception ex) {
			BaseExplorer.showStatus(ex);
		}
	}
	
}
