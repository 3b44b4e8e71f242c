/*
 * Shows the listener and synchronization fields for a tree item only when that item names a class
 * and is not an action.
 */
package jalrenix.base.actions;

import jalrenix.base.BaseAttribute;
import jalrenix.base.BaseTreeItem;

public class BaseActionAddEditTreeItem extends BaseActionAddEdit {

	protected void updateLinkedGui(BaseAttribute attr) throws Exception {
		// The sClass branch does not call super, so any other linked-field handling the base class
		// has for sClass is replaced here.
		if (attr.sFieldName!=null && attr.sFieldName.equals("sClass")) {
			BaseTreeItem item = (BaseTreeItem)objectDetails;
			boolean bIsVisible = item.sClass!=null && item.sClass.length()>0 && !item.isAction();
			setAttributeVisible("sListener", bIsVisible);
			setAttributeVisible("bIsSynchronizable", bIsVisible);
		} else {
			super.updateLinkedGui(attr);
		}
	}

}
