/*
 * Record that places a relational table in a template with its order and parameter, and joins it
 * to another template table through its own column and a linked column, optionally as a left join.
 */
package jalrenix.base;

public final class BaseRelationalTemplateTable extends BaseObjectWithChilds {
  public int iOrder;
  public boolean bLeftJoin;
  public String sParam;
  public int iRelationalTablePos;
  public int iLinkedRelationalColumnPos;
  public int iOwnRelationalColumnPos;
  public int iLinkedTemplateTablePos;
  public int iRelationalTemplatePos;
  
  public static BaseRelationalTemplateTable getBaseRelationalTemplateTable(int iPos) throws Exception {
      return (BaseRelationalTemplateTable)new BaseRelationalTemplateTable().getObject(iPos);
  }
  
  private static final long serialVersionUID = 1319042702L;
}
