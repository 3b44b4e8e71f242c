/*
 * Relational database type record with its name and driver class, loaded by position through the
 * static getter.
 */
package jalrenix.base;

public final class BaseRelationalDbType extends BaseObjectWithChilds {
  public String sDriverClass;
  public String sName;
  
  public static BaseRelationalDbType getBaseRelationalDbType(int iPos)
      throws Exception
  {
      return (BaseRelationalDbType)new BaseRelationalDbType().getObject(iPos);
  }
  
  private static final long serialVersionUID = 1305206629L;
  
}
