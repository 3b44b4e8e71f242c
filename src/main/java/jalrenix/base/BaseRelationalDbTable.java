/*
 * Holds a relational table record and finds a table's position either by tree item and database,
 * or by name, schema and database. Both lookups answer 0 when the search finds nothing.
 */
package jalrenix.base;

import sellefen.util.Compiler;

public final class BaseRelationalDbTable extends BaseObjectWithChilds {
  public int iAdditionalSQLCriteriaPos;
  public int iOrder;
  public int iPlannedTaskPos;
  public int iLastValueColumnPos;
  public boolean bImport;
  public boolean bExportWithIds;
  public String sLastSyncValue;
  public String sDescription;
  public String sSchema;
  public int iRelationalDbPos;
  public String sName;
  public int iTreeItemPos;
  
  public static BaseRelationalDbTable getBaseRelationalDbTable(int iPos) throws Exception {
      return (BaseRelationalDbTable)new BaseRelationalDbTable().getObject(iPos);
  }
  
  private static final long serialVersionUID = 1305206632L;

  public static int getBaseRelationalDbTablePos(int iTreeItemPos) throws Exception {
    // Passes 0 as the database position.
    return getBaseRelationalDbTablePos(iTreeItemPos, 0);
  }

  public static int getBaseRelationalDbTablePos(int iTreeItemPos, int iRelationalDbPos)
      throws Exception
  {
    BaseRelationalDbTable TABLE = new BaseRelationalDbTable();
    TABLE.iTreeItemPos = iTreeItemPos;
    TABLE.iRelationalDbPos = iRelationalDbPos;
    int[] arPos = TABLE.search("iTreeItemPos","");
    // Takes the first matching position, or 0 when the search result is empty.
    return arPos.length>0 ? arPos[0] : 0;
  }
  
  public static int getBaseRelationalDbTablePos(String sTableName, String sSchema, int iRelationalDbPos)
    throws Exception
  {
    BaseRelationalDbTable TABLE = new BaseRelationalDbTable();
    TABLE.sSchema = sSchema;
    TABLE.iRelationalDbPos = iRelationalDbPos;
    TABLE.sName = sTableName;
    int[] arPos = TABLE.search("sName","");
    return arPos.length>0 ? arPos[0] : 0;
  }
  
  public String getName() {
    // Prefixes the schema and a dot only when the schema is set, so dbo and Orders give
    // dbo.Orders, and an unset schema gives just Orders.
    return (Compiler.isSet(sSchema) ? sSchema+"." : "")+sName;
  }
  

}
