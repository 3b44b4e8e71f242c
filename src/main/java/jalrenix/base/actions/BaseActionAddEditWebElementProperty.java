/*
 * Keeps a web element property consistent with its element and its property type. The property
 * type combo box offers only the types allowed for the element's type, and choosing a type
 * overwrites the value with that type's default.
 */
package jalrenix.base.actions;

import sellefen.db.client.DatabaseConnection;
import sellefen.gui.IGuiComboBox;

import jalrenix.base.BaseAttribute;
import jalrenix.base.BaseWebAllowedPropertyType;
import jalrenix.base.BaseWebElement;
import jalrenix.base.BaseWebElementProperty;
import jalrenix.base.BaseWebPropertyType;

import java.util.Hashtable;

public class BaseActionAddEditWebElementProperty extends BaseActionAddEdit {

	protected void fieldChanged(BaseAttribute attr) throws Exception {
		super.fieldChanged(attr);
		if (attr.sFieldName.equals("iWebElementPos")) {
			refreshChangedValue("iWebPropertyTypePos");
		} else if (attr.sFieldName.equals("iWebPropertyTypePos")) {
			BaseWebElementProperty prop = (BaseWebElementProperty)objectDetails;
			// Any value the user has already typed is replaced by the default of the newly chosen
			// type.
			prop.sValue = BaseWebPropertyType.getBaseWebPropertyType(prop.iWebPropertyTypePos).sDefaultValue;
			refreshChangedValue("sValue");		
		}
	}

	protected void beforeFillingCombobox(BaseAttribute attr, IGuiComboBox combo, Hashtable htForSearch) throws Exception {
		super.beforeFillingCombobox(attr, combo, htForSearch);
		BaseWebElementProperty prop = (BaseWebElementProperty)objectDetails;
		if (attr.sFieldName.equals("iWebPropertyTypePos")) {
			Hashtable ht = new Hashtable();
			BaseWebAllowedPropertyType apt = new BaseWebAllowedPropertyType();
			// Nested search over allowed-property-type rows for the element's type, with "sys f"
			// selecting iWebPropertyTypePos as the field taken from the results.
			apt.iWebElementTypePos = BaseWebElement.getBaseWebElement(prop.iWebElementPos).getTypePos();
			ht.put("", apt);
			ht.put("sys f", "iWebPropertyTypePos");
			htForSearch.put(DatabaseConnection.getFreeKey(".", htForSearch), ht);
		}
	}

}
