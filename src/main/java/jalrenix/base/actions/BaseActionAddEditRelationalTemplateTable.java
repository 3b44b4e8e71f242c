/*
 * Narrows the combo box choices and clears dependent fields on the form that edits a relational
 * template table, so that each choice stays consistent with the choices it depends on.
 * beforeFillingCombobox adds conditions to the search hashtable that fills a combo box, based on
 * the template's database, the chosen table and the chosen own column of the object being edited.
 * fieldChanged clears dependent fields in a chain: the template, then the table, then the linked
 * template table and the own column, then the linked column. Holding Shift while changing a field
 * skips the whole chain.
 */
package jalrenix.base.actions;

import sellefen.db.client.DatabaseConnection;
import sellefen.gui.GuiContainer;
import sellefen.gui.IGuiComboBox;

import jalrenix.base.BaseAttribute;
import jalrenix.base.BaseRelationalDbColumn;
import jalrenix.base.BaseRelationalDbTable;
import jalrenix.base.BaseRelationalTemplate;
import jalrenix.base.BaseRelationalTemplateTable;

import java.util.Hashtable;

public class BaseActionAddEditRelationalTemplateTable extends BaseActionAddEdit {

	protected void beforeFillingCombobox(BaseAttribute attr, IGuiComboBox combo, Hashtable htForSearch) throws Exception {
		super.beforeFillingCombobox(attr, combo, htForSearch);
		BaseRelationalTemplateTable table = (BaseRelationalTemplateTable) objectDetails;
		if (attr.sFieldName.equals("iRelationalTablePos")) {
			((BaseRelationalDbTable)htForSearch.get("")).iRelationalDbPos = BaseRelationalTemplate.getBaseRelationalTemplate(table.iRelationalTemplatePos).iRelationalDbPos;
			// Adds a nested search of template tables of the same template and registers it under
			// a free key with the "!" suffix; "sys f" names iRelationalTablePos as the field taken
			// from its results.
			String sKey = DatabaseConnection.getFreeKey(".", htForSearch);
			Hashtable ht = new Hashtable();
			BaseRelationalTemplateTable t = new BaseRelationalTemplateTable();
			t.iRelationalTemplatePos = table.iRelationalTemplatePos;
			ht.put("", t);
			ht.put("sys f", "iRelationalTablePos");
			htForSearch.put(sKey, ht);
			DatabaseConnection.addCriteria(htForSearch, sKey + "!", false);			
		} else if (attr.sFieldName.equals("iLinkedTemplateTablePos")) {
			Hashtable htTablePos = new Hashtable();
			BaseRelationalDbTable t = new BaseRelationalDbTable();
			t.iRelationalDbPos = BaseRelationalTemplate.getBaseRelationalTemplate(table.iRelationalTemplatePos).iRelationalDbPos;
			htTablePos.put("", t);
			// The "." list holds only the currently chosen database table, and it is registered as
			// the ".!" criterion of this nested table search.
			htTablePos.put(".", new int[] {table.iRelationalTablePos});
			DatabaseConnection.addCriteria(htTablePos, ".!", false);
			htForSearch.put(DatabaseConnection.getFreeKey("iRelationalTablePos", htForSearch), htTablePos);
			((BaseRelationalTemplateTable)htForSearch.get("")).iRelationalTemplatePos = table.iRelationalTemplatePos;
		} else if (attr.sFieldName.equals("iOwnRelationalColumnPos")) {
			((BaseRelationalDbColumn)htForSearch.get("")).iDbTablePos = table.iRelationalTablePos;
		} else if (attr.sFieldName.equals("iLinkedRelationalColumnPos")) {
			BaseRelationalDbColumn col = (BaseRelationalDbColumn)htForSearch.get("");
			// The linked column must come from the database table behind the linked template table
			// and must have the same column type as the own column, so both of those must already
			// be chosen.
			col.iDbTablePos = BaseRelationalTemplateTable.getBaseRelationalTemplateTable(table.iLinkedTemplateTablePos).iRelationalTablePos;
			col.iColumnTypePos = BaseRelationalDbColumn.getBaseRelationalDbColumn(table.iOwnRelationalColumnPos).iColumnTypePos;
		}
	}

	protected void fieldChanged(BaseAttribute attr) throws Exception {
		super.fieldChanged(attr);
		if (GuiContainer.isShiftDown()) return;
		if (attr.hasName("iRelationalTemplatePos")) {
			BaseRelationalTemplateTable table = (BaseRelationalTemplateTable) objectDetails;
			table.iRelationalTablePos = 0;
			// The recursive call runs the next step of the chain, which clears the linked template
			// table and the own column and then, through their own branches, the linked column.
			fieldChanged(getAttributeToRender(getAttributeIdFromName("iRelationalTablePos")));
			refreshChangedValue("iRelationalTablePos");
		} else if (attr.hasName("iRelationalTablePos")) {
			BaseRelationalTemplateTable table = (BaseRelationalTemplateTable) objectDetails;
			table.iLinkedTemplateTablePos = 0;
			table.iOwnRelationalColumnPos = 0;
			fieldChanged(getAttributeToRender(getAttributeIdFromName("iLinkedTemplateTablePos")));
			fieldChanged(getAttributeToRender(getAttributeIdFromName("iOwnRelationalColumnPos")));
			refreshChangedValue("iLinkedTemplateTablePos");
			refreshChangedValue("iOwnRelationalColumnPos");			
		} else if (attr.hasName("iOwnRelationalColumnPos")) {
			BaseRelationalTemplateTable table = (BaseRelationalTemplateTable) objectDetails;
			// Only the linked column depends on the own column, because its combo box filters by
			// the own column's type.
			table.iLinkedRelationalColumnPos = 0;
			refreshChangedValue("iLinkedRelationalColumnPos");
		}
	}

}
