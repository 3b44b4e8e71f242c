/*
 * Holds one stored web element type record, with its name, colour, description and flags for
 * skipping translation or the closing tag, plus a static loader by position.
 */
package jalrenix.base;

@SuppressWarnings({"unchecked", "rawtypes"})
public final class BaseWebElementType
    extends BaseObjectWithChilds
{
  //attributes
  public boolean bSkipTranslation;
  public String sColor;
  public boolean bSkipClosingTag;
  public String sDescription;
  public String sName;

  //constants
  private static final long serialVersionUID = 1315403369L;

  //own object
  public static BaseWebElementType getBaseWebElementType(int iPos) throws Exception
  {
    return (BaseWebElementType)new BaseWebElementType().getObject(iPos);
  }
}
