/*
 * Limits the attributes that can be allowed for an XML service to those under the tree item that
 * the service is linked to, and refreshes that list when the service changes.
 */
package jalrenix.base.actions;

import sellefen.db.client.DatabaseConnection;
import sellefen.gui.IGuiComboBox;

import jalrenix.base.BaseAttribute;
import jalrenix.base.BaseXMLService;
import jalrenix.base.BaseXMLServiceAllowedAttributes;

import java.util.Hashtable;

public class BaseActionAddEditXMLServiceAllowedAttributes extends BaseActionAddEdit {

	protected void fieldChanged(BaseAttribute attr) throws Exception {
		super.fieldChanged(attr);
		if (attr.sFieldName.equals("iXmlServicePos")) {
			refreshChangedValue("iAttributePos");
		}
	}

	protected void beforeFillingCombobox(BaseAttribute attr, IGuiComboBox combo, Hashtable htForSearch) throws Exception {
		super.beforeFillingCombobox(attr, combo, htForSearch);
		if (attr.sFieldName.equals("iAttributePos")) {
			BaseXMLServiceAllowedAttributes allowedAttr = (BaseXMLServiceAllowedAttributes)objectDetails;
			// Requires the chosen service to be set, because its iLinkedTreeItemPos becomes the
			// only iTreeItemPos the attribute search accepts.
			htForSearch.put(DatabaseConnection.getFreeKey("iTreeItemPos", htForSearch), new int[] {BaseXMLService.getBaseXMLService(allowedAttr.iXmlServicePos).iLinkedTreeItemPos});
		}
	}

}
