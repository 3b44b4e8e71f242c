/*
 * A BaseServletLog subtype whose only addition is a static loader that fetches an entry by
 * position and casts it to this type.
 */
package jalrenix.base;

@SuppressWarnings({"unchecked", "rawtypes"})
public final class BaseXMLServiceLog
    extends BaseServletLog
{
  //constants
  private static final long serialVersionUID = 1328474802L;

  //own object
  public static BaseXMLServiceLog getBaseXMLServiceLog(int iPos) throws Exception
  {
    return (BaseXMLServiceLog)new BaseXMLServiceLog().getObject(iPos);
  }
}
