/*
 * Holds one stored web property type record: its name, description, default value and flags
 * marking it translatable, an attachment or a link, with a static loader by position.
 */
package jalrenix.base;

@SuppressWarnings({"unchecked", "rawtypes"})
public final class BaseWebPropertyType
    extends BaseObjectWithChilds
{
  //attributes
  public boolean bIsTranslatable;
  public String sDescription;
  public boolean bIsAttachment;
  public boolean bIsLink;
  public String sDefaultValue;
  public String sName;

  //constants
  private static final long serialVersionUID = 1315403370L;

  //own object
  public static BaseWebPropertyType getBaseWebPropertyType(int iPos) throws Exception
  {
    return (BaseWebPropertyType)new BaseWebPropertyType().getObject(iPos);
  }
}
