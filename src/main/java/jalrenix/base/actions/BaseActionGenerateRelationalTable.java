/*
 * Generates three kinds of records, choosing by the prefix of the selected action item's comment:
 * relational table and column records from managed tree items, tree items from relational tables,
 * and real tables in the remote databases. run reads the selections and user input on the client
 * and calls one of three generator methods. Each generator works only when running on the server
 * and otherwise forwards its arguments through the RMI client. generateTablesInRemoteDb reads the
 * column records that generateRelationalTablesInBase stores, so a table needs its columns stored
 * before it can be created remotely.
 */
package jalrenix.base.actions;

import sellefen.db.client.IDatabase;
import sellefen.gui.MessageBox;
import sellefen.util.Compiler;
import sellefen.util.VectorOfIntegers;
import sellefen.util.VectorOfObjects;

import jalrenix.base.BaseAttribute;
import jalrenix.base.BaseAttributeType;
import jalrenix.base.BaseInitialSettings;
import jalrenix.base.BaseObjectWithChilds;
import jalrenix.base.BaseRelationalDb;
import jalrenix.base.BaseRelationalDbColumn;
import jalrenix.base.BaseRelationalDbColumnType;
import jalrenix.base.BaseRelationalDbTable;
import jalrenix.base.BaseTreeItem;
import jalrenix.base.client.BaseExplorer;

public class BaseActionGenerateRelationalTable implements IActionWithoutSelection {
    /**
     * Comment prefix of the action item that selects creating the chosen relational tables in
     * their remote databases.
     */
    private static final String EXPORT = "-e";
    /**
     * Comment prefix that selects creating tree items for the chosen relational tables, placed
     * next to a template item the user names.
     */
    private static final String BASE_TABLE = "-bt";

    public void run() {
        try {
            // The first selected explorer item is the action itself: its sName becomes the
            // confirmation question and its sComment picks the mode.
            BaseTreeItem action = BaseTreeItem.getTreeItem(BaseExplorer.getExplorerTree().getFirstSelectedId());
            // A set comment with neither prefix does nothing; an unset comment falls through to
            // generating table records from selected databases and tree items.
            if (Compiler.isSet(action.sComment)) {
                if (action.sComment.startsWith(EXPORT)) {
                    int[] arRelTablePos =
                        BaseActionShowTree.getSelectedTreeIds(
                            BaseTreeItem.getManagableIdFromClass(BaseRelationalDbTable.class),
                            false,
                            true,
                            true);
                    if (MessageBox.messageConfirmed(action.sName + "?")) {
                        generateTablesInRemoteDb(arRelTablePos);
                        // The count is the number of requested positions, e.g. 1 gives "1 table
                        // generated" and 3 gives "3 tables generated".
                        BaseExplorer.showStatus(arRelTablePos.length + " table" + (arRelTablePos.length == 1 ? "" : "s") + " generated");
                    }
                } else if (action.sComment.startsWith(BASE_TABLE)) {
                    int[] arRelTablePos =
                        BaseActionShowTree.getSelectedTreeIds(
                            BaseTreeItem.getManagableIdFromClass(BaseRelationalDbTable.class),
                            false,
                            true,
                            true);
                    // A non-numeric entry makes Integer.parseInt throw, which the catch below
                    // shows as status; an empty entry skips generation.
                    String sTemplateTreeitemPos = MessageBox.getInput("Enter template tree item number");
                    if (Compiler.isSet(sTemplateTreeitemPos)) {
                        BaseActionShowTree.showInTree(
                        	BaseTreeItem.getManagableIdFromClass(BaseTreeItem.class),
                            generateBaseTables(arRelTablePos, Integer.parseInt(sTemplateTreeitemPos), BaseExplorer.getLoggedUserId()),
                            true);
                    }
                }
            } else {
                // Every selected database is later paired with every selected tree item.
                int[] arDbPos =
                    BaseActionShowTree.getSelectedTreeIds(
                        BaseTreeItem.getManagableIdFromClass(BaseRelationalDb.class),
                        false,
                        true,
                        true);
                int[] arItemPos =
                    BaseActionShowTree.getSelectedTreeIds(
                        BaseTreeItem.getManagableIdFromClass(BaseTreeItem.class),
                        false,
                        true,
                        true);
                if (MessageBox.messageConfirmed(action.sName + "?")) {
                    BaseActionShowTree.showInTree(
                        BaseTreeItem.getManagableIdFromClass(BaseRelationalDbTable.class),
                        generateRelationalTablesInBase(arDbPos, arItemPos, BaseExplorer.getLoggedUserId()),
                        true);
				}
            }
		} catch (Exception ex) {
			// Errors from any branch end here and are only shown in the status, not rethrown.
			BaseExplorer.showStatus(ex);
		}
    }

    /**
     * Creates or reuses one tree item per relational table and links the table to it; the returned
     * positions follow the order of arRelTablePos.
     */
    public int[] generateBaseTables(int[] arRelTablePos, int iTemplateTreeItemPos, int iUserPos)
        throws Exception {
        if (BaseExplorer.bIsRunningOnServer) {
            Object[] arRelTable = new BaseRelationalDbTable().getObjects(arRelTablePos);
            BaseTreeItem template = BaseTreeItem.getTreeItem(iTemplateTreeItemPos);
            BaseTreeItem[] arItem = new BaseTreeItem[arRelTablePos.length];
            int[] arTreeItemPos = new int[arRelTablePos.length];
            int i = 0;
            while (i < arItem.length) {
                BaseRelationalDbTable table = (BaseRelationalDbTable)arRelTable[i];
                (arItem[i] = new BaseTreeItem()).sClass = Compiler.getPackage(template.sClass) + "." + table.sName;
                int[] arExistingPos = arItem[i].search("sClass");
                arItem[i].iCreatorUserPos = iUserPos;
                // Items follow the template in order: for a template with iOrder 10, the first
                // table gets 11 and the second 12.
                arItem[i].iOrder = template.iOrder + 1 + i;
                ((BaseObjectWithChilds)arItem[i]).iParentPos = template.iParentPos;
                arItem[i].sIconPath = template.sIconPath;
                arItem[i].sName = table.sName;
                // reuse an existing tree item with the same class instead of adding a duplicate
                arTreeItemPos[i] = (arExistingPos.length == 0 ? arItem[i].add() : arExistingPos[0]);
                // The table is linked to whichever position was chosen, new or existing, and only
                // that field is written back.
                table.iTreeItemPos = arTreeItemPos[i];
                table.update("iTreeItemPos");
                i += 1;
            }
            return arTreeItemPos;
        } else {
            // On a client the work is delegated through the RMI client, with the primitive
            // arguments boxed as Integer.
            return (int[])
                BaseExplorer.getRMIClient().call(
                    arRelTablePos,
                    new Integer(iTemplateTreeItemPos),
                    new Integer(iUserPos));
        }
    }

    /**
     * Adds one table record per pair of selected database and managable tree item, e.g. 2
     * databases and 3 items of which one is not managable give 4 tables, and returns the new table
     * positions.
     */
    public int[] generateRelationalTablesInBase(int[] arDbPos, int[] arTreeItemPos, int iUserPos)
        throws Exception {
        if (BaseExplorer.bIsRunningOnServer) {
            // Columns of all tables are collected here and stored in one batch after both loops.
            VectorOfObjects vecColToAdd = new VectorOfObjects();
            VectorOfIntegers vecTablePos = new VectorOfIntegers();
            int i = 0;
            for (i = 0; i < arDbPos.length; i++) {
                BaseRelationalDb relDb = BaseRelationalDb.getBaseRelationalDb(arDbPos[i]);
                for (int j = 0; j < arTreeItemPos.length; j++) {
                    BaseTreeItem item = BaseTreeItem.getTreeItem(arTreeItemPos[j]);
                    if (item.isManagableObject()) {
                        BaseRelationalDbTable table = new BaseRelationalDbTable();
                        table.iRelationalDbPos = relDb.getId();
                        table.iTreeItemPos = item.getId();
                        table.sName = Compiler.getSimpleClassName(item.sClass);
                        table.iCreatorUserPos = iUserPos;
                        // bExportWithIds from the initial settings also decides below whether
                        // column types follow attribute links.
                        table.bExportWithIds = BaseInitialSettings.getInitialSettings().bExportWithIds;
                        // Each table is stored at once so table.getId() is available to its
                        // columns; the positions are kept for the rollback below.
                        vecTablePos.add(table.add());
                        int[] arAttrPos = BaseActionAddEdit.getAllAttributePos(item.getId());
                        Object[] arAttr = new BaseAttribute().getObjects(arAttrPos);
                        boolean bInternalIdFound = false;
                        int k = 0;
                        while (k < arAttr.length) {
                            BaseAttribute attr = (BaseAttribute)arAttr[k];
                            // Attributes without a field name get no column.
                            if (Compiler.isSet(attr.sFieldName)) {
                                BaseRelationalDbColumn col = new BaseRelationalDbColumn();
                                col.iAttributePos = attr.getId();
                                col.iDbTablePos = table.getId();
                                col.sName = attr.sFieldName;
                                col.iCreatorUserPos = iUserPos;
                                if (attr.bIsInternalId) {
                                    bInternalIdFound = true;
                                }
                                // without ids, the column takes the type of the last attribute in the link chain
                                if (!table.bExportWithIds) {
                                    while (attr.iLinkedAttributePos > 0) {
                                        attr = attr.getLinkedAttribute();
                                    }
                                }
                                // The type is mapped from the database type and the attribute
                                // type, so one attribute can get different column types in
                                // different databases.
                                col.iColumnTypePos =
                                    BaseRelationalDbColumnType.getColumnTypePos(
                                        relDb.iDbTypePos,
                                        attr.iTypePos);
                                vecColToAdd.addElement(col);
                            }
                            k++;
                        }
                        // A table with no internal id attribute gets a generated iId column that
                        // has no attribute, typed from attribute type code 1.
                        if (!bInternalIdFound) {
                            BaseRelationalDbColumn col = new BaseRelationalDbColumn();
                            col.iDbTablePos = table.getId();
                            col.sName = "iId";
                            col.iCreatorUserPos = iUserPos;
                            col.iColumnTypePos =
                                BaseRelationalDbColumnType.getColumnTypePos(
                                    relDb.iDbTypePos,
                                    BaseAttributeType.getAttributeTypePos((byte)1));
                            // Index 0 is the front of the shared vector, ahead of the columns of
                            // every table collected so far.
                            vecColToAdd.insertElement(col, 0);
                        }
                    }
                }
            }
            try {
                IDatabase.Factory.getDatabase(BaseRelationalDbColumn.class).add(vecColToAdd.getArray());
            } catch (Exception ex) {
                // roll back the tables added above when their columns cannot be stored
                new BaseRelationalDbTable().delete(vecTablePos.popArray());
                throw ex;
            }
            // On success the table positions are returned in creation order, and run shows them in
            // the tree.
            return vecTablePos.getArray();
        } else {
            return (int[]) BaseExplorer.getRMIClient().call(arDbPos, arTreeItemPos, new Integer(iUserPos));
        }
    }

    /**
     * Builds and runs one CREATE TABLE statement per relational table on that table's own
     * database, from its stored column records.
     */
    public void generateTablesInRemoteDb(int[] arDbTablePos)
        throws Exception {
        if (BaseExplorer.bIsRunningOnServer) {
            Object[] arTables = new BaseRelationalDbTable().getObjects(arDbTablePos);
            for (int i = 0; i < arTables.length; i++) {
                BaseRelationalDbTable t = (BaseRelationalDbTable)arTables[i];
                BaseRelationalDbColumn c = new BaseRelationalDbColumn();
                c.iDbTablePos = t.getId();
                // The probe object c carries the table position, and the search is given both
                // iDbTablePos and iNumber; columns are listed in the returned order.
                Object[] arColumns = c.getObjects(c.search("iDbTablePos", "iNumber"));
                StringBuilder sb = new StringBuilder();
                String sPrimaryKey = null;
                for (int j = 0; j < arColumns.length; j++) {
                    c = (BaseRelationalDbColumn)arColumns[j];
                    BaseRelationalDbColumnType type = BaseRelationalDbColumnType.getBaseRelationalDbColumnType(c.iColumnTypePos);
                    BaseAttribute attr = BaseAttribute.getAttribute(c.iAttributePos);
                    String sLength = "";
                    // Lengths are added only for named types: type codes 0 and 5 get a single
                    // size, codes 8 and 2 get precision and scale.
                    if (type.sName != null) {
                        if (type.iAttributeTypePos == BaseAttributeType.getAttributeTypePos((byte)0)
							|| type.iAttributeTypePos == BaseAttributeType.getAttributeTypePos((byte)5)) {
                            int iLength = 1;
                            if (type.iAttributeTypePos != BaseAttributeType.getAttributeTypePos((byte)5)) {
                                // Code 5 keeps length 1 and code 0 gets 4000, giving " (1)" or "
                                // (4000)".
                                iLength = 4000;
                            }
                            sLength = " (" + iLength + ")";
                        } else if (type.iAttributeTypePos == BaseAttributeType.getAttributeTypePos((byte)8)
                                   || type.iAttributeTypePos == BaseAttributeType.getAttributeTypePos((byte)2)) {
                            // Precision is fixed at 18 and scale is at least 2: iFractionDigits 4
                            // gives " (18,4)", 0 or 1 gives " (18,2)".
                            sLength = " (18," + Math.max(2, attr.iFractionDigits) + ")";
                        }
                    }
                    // Every definition but the last ends with a comma, so the primary key clause
                    // below brings its own leading comma.
                    sb.append(c.sName + " " + type.sName + sLength + (j == arColumns.length - 1 ? "" : ",") + Compiler.NEW_LINE);
                    // an internal id always becomes the primary key, otherwise the first unique unlinked column
                    if (attr.bIsInternalId || c.iAttributePos == 0 && c.sName != null && c.sName.equals("iId")) {
                        sPrimaryKey = c.sName;
                    } else if (sPrimaryKey == null && attr.bIsUnique && attr.iUniqueLinkedAttributePos == 0) {
                        sPrimaryKey = c.sName;
                    }
                }
                // With no internal id, generated iId or qualifying unique column, the table is
                // created without a primary key.
                if (Compiler.isSet(sPrimaryKey)) {
                    sb.append(", PRIMARY KEY (" + sPrimaryKey + ")");
                }
                BaseRelationalDb db = BaseRelationalDb.getBaseRelationalDb(t.iRelationalDbPos);
                // Table and column names are concatenated into the SQL as stored, without quoting.
                db.executeQuery("CREATE TABLE " + t.sName + "(" + sb + ")");
            }
        } else {
            // On a client the call is forwarded and its result ignored.
            BaseExplorer.getRMIClient().call(arDbTablePos);
        }
    }
}
