/*
 * Detail dialog for monitoring rules, where the attribute to choose depends on the chosen tree
 * item.
 */
package jalrenix.base.actions;

import sellefen.gui.IGuiComboBox;

import jalrenix.base.BaseAttribute;
import jalrenix.base.BaseMonitoringRule;

import java.util.Hashtable;

public class BaseActionAddEditMonitoringRule extends BaseActionAddEdit {
		
	protected void fieldChanged(BaseAttribute attr) throws Exception{
		// Changing the tree item clears the selected attribute and redraws it before the base
		// handling runs.
		if(attr.sFieldName.equals("iTreeItemPos")){
			((BaseMonitoringRule)objectDetails).iAttributePos = 0;
			refreshChangedValue("iAttributePos");
		}
		super.fieldChanged(attr);
	}		
		
	protected void beforeFillingCombobox(BaseAttribute attr, IGuiComboBox combo, Hashtable htForSearch) throws Exception{
		super.beforeFillingCombobox(attr,combo,htForSearch);
		// Limits the attribute combobox to attributes of the rule's current tree item, by setting
		// that item on the search prototype stored under the empty key.
		if(attr.sFieldName.equals("iAttributePos"))
			((BaseAttribute)htForSearch.get("")).iTreeItemPos = ((BaseMonitoringRule)objectDetails).iTreeItemPos;
	}
}
