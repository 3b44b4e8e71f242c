/*
 * Detail dialog for relational database columns.
 */
package jalrenix.base.actions;

import sellefen.db.client.DatabaseConnection;
import sellefen.gui.IGuiComboBox;

import jalrenix.base.BaseAttribute;
import jalrenix.base.BaseRelationalDb;
import jalrenix.base.BaseRelationalDbColumn;
import jalrenix.base.BaseRelationalDbTable;

import java.util.Hashtable;

public class BaseActionAddEditRelationalDbColumn extends BaseActionAddEdit {
		
	
	protected void beforeFillingCombobox(BaseAttribute attr, IGuiComboBox combo, Hashtable htForSearch) throws Exception{
		super.beforeFillingCombobox(attr,combo,htForSearch);		
		// The column type combobox lists only types of the column's database type, found by
		// following column, table, database and database type. The type is added as a criterion
		// under a free key based on "iDbTypePos".
		if(attr.sFieldName.equals("iColumnTypePos"))			
			htForSearch.put(DatabaseConnection.getFreeKey("iDbTypePos",htForSearch), new int[] {BaseRelationalDb.getBaseRelationalDb(BaseRelationalDbTable.getBaseRelationalDbTable(((BaseRelationalDbColumn)objectDetails).iDbTablePos).iRelationalDbPos).iDbTypePos});
	}
	
}
