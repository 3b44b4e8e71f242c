/*
 * Keeps a web element's type choices and its display order in step with its parent. When the
 * parent changes, or when a new element is first shown, updateNumber places the element after its
 * siblings. The type combo box is limited to the types allowed under the parent's type, and those
 * are looked up once and then cached.
 */
package jalrenix.base.actions;

import sellefen.db.client.DatabaseConnection;
import sellefen.gui.IGuiComboBox;

import jalrenix.base.BaseAttribute;
import jalrenix.base.BaseWebElement;
import jalrenix.base.BaseWebElementType;

import java.util.Hashtable;

public class BaseActionAddEditWebElement extends BaseActionAddEdit {

	protected void fieldChanged(BaseAttribute attr) throws Exception {
		super.fieldChanged(attr);
		if (attr.hasName("iParentPos")) {
			refreshChangedValue("iWebElementTypePos");
			// Refreshing the type combo box first makes it refill against the new parent's allowed
			// child types.
			updateNumber();
		}
	}
	
	private void updateNumber() throws Exception {
		BaseActionShowTree action = BaseActionShowTree.getAction(iManagableId);
		if (action!=null) {
			BaseWebElement el = (BaseWebElement)objectDetails;
			// Sets iOrder to one more than the highest order among the parent's children, or to 0
			// when there are none. For example, siblings with orders 0 and 3 give 4. Nothing
			// happens if no tree action is registered for this form.
			int[] arChildPos = action.getTree().getChildIds(el.iParentPos,false,true);
			Object[] arChilds = el.getObjects(arChildPos);
			int iMaxOrder = 0;
			for (int i=0;i<arChilds.length;i++) {
				iMaxOrder = Math.max(iMaxOrder, ((BaseWebElement)arChilds[i]).iOrder + 1);
			}
			if (el.iOrder != iMaxOrder) {
				el.iOrder = iMaxOrder;
				refreshChangedValue("iOrder");
			}
		}
		
	}

	protected void prepareObjectToShow(Object objectToShow) throws Exception {
		// Only new elements get an order before they are shown; edits and copies keep their stored
		// value.
		if (!isCopy() && !isEdit()) updateNumber();
		super.prepareObjectToShow(objectToShow);
	}
	
	/**
	 * Maps a parent type id to the ids of its allowed child types. Entries are filled on first use
	 * and never removed here, so type changes made later are not reflected.
	 */
	private static Hashtable htParentTypeWithChilds = new Hashtable();
	protected void beforeFillingCombobox(BaseAttribute attr, IGuiComboBox combo, Hashtable htForSearch) throws Exception {
		super.beforeFillingCombobox(attr, combo, htForSearch);
		BaseWebElement el = (BaseWebElement)objectDetails;
		if (attr.hasName("iWebElementTypePos")) {
			int iParentTypePos = BaseWebElement.getBaseWebElement(el.iParentPos).getTypePos();
			// A parent with type 0 adds no restriction, and the full type list is offered.
			if (iParentTypePos != 0) {
				int[] arChildTypePos = (int[])htParentTypeWithChilds.get(new Integer(iParentTypePos));
				if (arChildTypePos == null) {
					BaseWebElementType type = new BaseWebElementType();
					type.iParentPos = iParentTypePos;
					arChildTypePos = type.search("iParentPos","");
					htParentTypeWithChilds.put(new Integer(iParentTypePos), arChildTypePos);
				}				
				DatabaseConnection.addCriteria(htForSearch, "iParentPos",false);
				// The id-list criterion is added only when the parent type has child types.
				if (arChildTypePos.length>0) {
					String sKey = DatabaseConnection.getFreeKey(".", htForSearch);
					htForSearch.put(sKey, arChildTypePos);
					DatabaseConnection.addCriteria(htForSearch, sKey, true);					
				}
			}
		}
	}
	
}
