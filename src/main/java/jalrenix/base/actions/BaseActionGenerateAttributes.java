/*
 * Creates BaseAttribute records for the selected relational database columns that do not yet have
 * an attribute with the same field name under their table's tree item. Each new attribute takes
 * its label from the column name and its type and widths from the column type's attribute type.
 * The id of each new attribute is then written back into the column's iAttributePos. On a client
 * the column positions are sent over RMI, and the number of generated attributes is returned.
 */
package jalrenix.base.actions;

import sellefen.db.client.IDatabase;
import sellefen.gui.MessageBox;
import sellefen.util.VectorOfIntegers;
import sellefen.util.VectorOfObjects;

import jalrenix.base.BaseAttribute;
import jalrenix.base.BaseAttributeType;
import jalrenix.base.BaseRelationalDbColumn;
import jalrenix.base.BaseRelationalDbColumnType;
import jalrenix.base.BaseRelationalDbTable;
import jalrenix.base.BaseTreeItem;
import jalrenix.base.client.BaseExplorer;

import java.util.Hashtable;

public class BaseActionGenerateAttributes
implements Runnable
{
	public void run()
	{
		try
		{
			BaseTreeItem action = BaseTreeItem.getTreeItem(BaseExplorer.getExplorerTree().getFirstSelectedId());
			int[] arColumnPos = BaseActionShowTree.getSelectedTreeIds(BaseActionShowTree.getSelectedManagableItemId(), false, true, true);
			if (MessageBox.messageConfirmed(action.sName+'?'))
				BaseExplorer.showStatus(action.sName+" complete. "+generateAttributes(arColumnPos)+" attribute(s) generated");
		}
		catch (Exception ex)
		{
			BaseExplorer.showStatus(ex);
		}
	}
	public int generateAttributes(int[] arColumnPos)
	throws Exception
	{
		if (BaseExplorer.bIsRunningOnServer)
		{
			IDatabase dbColumn = IDatabase.Factory.getDatabase(BaseRelationalDbColumn.class);
			// The selected positions are passed through a search that also constrains their table,
			// and arColumnPos is replaced by its result before the columns are loaded.
			Hashtable ht = new Hashtable();
			ht.put(".", arColumnPos);
			Hashtable htTable = new Hashtable();
			htTable.put("", new BaseRelationalDbTable());
			htTable.put("sys c", "iTreeItemPos!");
			ht.put("iDbTablePos", htTable);
			ht.put("sys s", "iNumber,iDbTablePos");
			arColumnPos = dbColumn.search(ht);
			//--
			Object[] arColumns = dbColumn.getObjects(arColumnPos);
			BaseAttributeType attrType;
			BaseAttribute attr;
			VectorOfObjects vecAttrToAdd = new VectorOfObjects();
			VectorOfIntegers vecColPosToUpdate = new VectorOfIntegers();
			int iOrder = 0;
			for (int i=0; i<arColumns.length; i++)
			{
				BaseRelationalDbColumn col = (BaseRelationalDbColumn) arColumns[i];
				// iOrder restarts at 0 whenever the table changes from the previous column, so
				// this relies on columns of one table being adjacent. It counts only new
				// attributes, so tables A, A, B give orders 0, 1, 0.
				if (i > 0 && col.iDbTablePos != ((BaseRelationalDbColumn) arColumns[i-1]).iDbTablePos) iOrder = 0;
				BaseRelationalDbTable table = BaseRelationalDbTable.getBaseRelationalDbTable(col.iDbTablePos);
				attr = new BaseAttribute();
				attr.iTreeItemPos = table.iTreeItemPos;
				attr.sFieldName = col.sName;
				// A column that already has an attribute with this tree item and field name is
				// skipped and not counted.
				if (attr.search().length == 0)
				{
					attr.sLabel = col.sName;
					attr.iTypePos = BaseRelationalDbColumnType.getBaseRelationalDbColumnType(col.iColumnTypePos).iAttributeTypePos;
					attrType = BaseAttributeType.getAttributeType(attr.iTypePos);
					attr.iWidth = attrType.iDefaultWidth;
					attr.iWidthInList = attrType.iDefaultWidth;
					// New attributes get a fixed height of 21.
					attr.iHeight = 21;
					attr.iOrder = iOrder++;
					vecAttrToAdd.addElement(attr);
					vecColPosToUpdate.add(col.getId());
				}
			}
			// The returned ids are paired with vecColPosToUpdate index by index, which relies on
			// add returning ids in the order the attributes were given.
			int[] arAttrIds = IDatabase.Factory.getDatabase(BaseAttribute.class).add(vecAttrToAdd.getArray());
			dbColumn.getColumn("iAttributePos").updateValues(arAttrIds, vecColPosToUpdate.getArray());
			// Timestamps change only for the columns that received an attribute id.
			dbColumn.updateTimestamps(vecColPosToUpdate.getArray());
			return arAttrIds.length;
		}
		else return ((Integer) BaseExplorer.getRMIClient().call(arColumnPos)).intValue();
	}
}
