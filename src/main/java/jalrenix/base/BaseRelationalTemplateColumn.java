/*
 * Record that links a column of a relational template to a relational column and a template table,
 * with a label, a parameter and a sort order; it is loaded by position.
 */
package jalrenix.base;

public final class BaseRelationalTemplateColumn extends BaseObjectWithChilds {
  public String sLabel;
  public String sParam;
  public int iRelationalTemplatePos;
  public int iOrder;
  public int iRelationalColumnPos;
  public int iRelationalTemplateTablePos;
  
  public static BaseRelationalTemplateColumn getBaseRelationalTemplateColumn(int iPos) throws Exception {
      return (BaseRelationalTemplateColumn)new BaseRelationalTemplateColumn().getObject(iPos);
  }
  
  private static final long serialVersionUID = 1319042704L;
}
