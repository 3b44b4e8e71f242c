/*
 * Detail dialog for relational template columns that keeps the template, template table,
 * relational column and order fields consistent. beforeFillingCombobox limits template tables to
 * the chosen template and ties the relational column choice to the template table. fieldChanged
 * cascades: a new template clears the table and runs the table-change step, and a new table clears
 * the column and proposes the next order value. Holding Shift while changing a field skips this
 * cascade.
 */
package jalrenix.base.actions;

import sellefen.db.client.DatabaseConnection;
import sellefen.gui.GuiContainer;
import sellefen.gui.IGuiComboBox;

import jalrenix.base.BaseAttribute;
import jalrenix.base.BaseRelationalDbColumn;
import jalrenix.base.BaseRelationalTemplateColumn;
import jalrenix.base.BaseRelationalTemplateTable;

import java.util.Hashtable;

public class BaseActionAddEditRelationalTemplateColumn extends BaseActionAddEdit {
	
	protected void beforeFillingCombobox(BaseAttribute attr, IGuiComboBox combo, Hashtable htForSearch) throws Exception{
		super.beforeFillingCombobox(attr,combo,htForSearch);					
		BaseRelationalTemplateColumn tempCol = (BaseRelationalTemplateColumn)objectDetails;
		if(attr.sFieldName.equals("iRelationalTemplateTablePos"))
			((BaseRelationalTemplateTable)htForSearch.get("")).iRelationalTemplatePos = tempCol.iRelationalTemplatePos;				
		else if(attr.sFieldName.equals("iRelationalColumnPos")){
			//filter by Table
			String sKey = DatabaseConnection.getFreeKey(".", htForSearch);
			Hashtable ht = new Hashtable();
			BaseRelationalTemplateColumn c = new BaseRelationalTemplateColumn();
			c.iRelationalTemplateTablePos = tempCol.iRelationalTemplateTablePos;
			ht.put("", c);
			ht.put("sys f", "iRelationalColumnPos");
			htForSearch.put(sKey, ht);
			DatabaseConnection.addCriteria(htForSearch, new StringBuffer(sKey).append("!").toString(), false);
			((BaseRelationalDbColumn)htForSearch.get("")).iDbTablePos = BaseRelationalTemplateTable.getBaseRelationalTemplateTable(tempCol.iRelationalTemplateTablePos).iRelationalTablePos;			
		}
	}
	
	protected void fieldChanged(BaseAttribute attr) throws Exception{
		super.fieldChanged(attr);
		if(!GuiContainer.isShiftDown()){
			BaseRelationalTemplateColumn templCol = (BaseRelationalTemplateColumn)objectDetails;
			if(attr.hasName("iRelationalTemplatePos")){
				templCol.iRelationalTemplateTablePos = 0;
				refreshChangedValue("iRelationalTemplateTablePos");	
				// Recursive call, so resetting the table also runs the table-change branch below.
				fieldChanged(getAttributeToRender(getAttributeIdFromName("iRelationalTemplateTablePos")));
			}else if(attr.hasName("iRelationalTemplateTablePos")){
				//increase number by 1. this fit for normal ordering. But can lead to uncorrect Element if the order was not correct before
				templCol.iRelationalColumnPos = 0;
				refreshChangedValue("iRelationalColumnPos");	
				Hashtable htCol = new Hashtable();
				htCol.put("", new BaseRelationalTemplateColumn());
				//search for the columns of this template, sorted by order
				Hashtable htTable = new Hashtable();
				BaseRelationalTemplateTable table = new BaseRelationalTemplateTable();				
				// The search covers the columns of every template table that belongs to the same
				// template, sorted by iOrder.
				table.iRelationalTemplatePos = BaseRelationalTemplateTable.getBaseRelationalTemplateTable(templCol.iRelationalTemplateTablePos).iRelationalTemplatePos;
				htTable.put("", table);								
				htCol.put("iRelationalTemplateTablePos",htTable);
				htCol.put("sys s", "iOrder");
				int[] arPos = templCol.search(htCol);
				// The new order is one more than the order of the last sorted column; for example,
				// orders 0, 1 and 4 give 5, and no columns give 0.
				templCol.iOrder = arPos.length > 0 ? BaseRelationalTemplateColumn.getBaseRelationalTemplateColumn(arPos[arPos.length-1]).iOrder+1 : 0;
				refreshChangedValue("iOrder");
			}
		}
	}
	
}
