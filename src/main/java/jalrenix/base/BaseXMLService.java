/*
 * Holds one stored XML service configuration as public fields. These cover output format flags,
 * encoding, an IP filter, which of search, add, update and delete are allowed, and log retention
 * in days, with a static loader by position.
 */
package jalrenix.base;

@SuppressWarnings({"unchecked", "rawtypes"})
public final class BaseXMLService
    extends BaseObjectWithChilds
{
  //attributes
  public String sEncoding;
  public boolean bAsResultset;
  public boolean bIsSQL;
  public boolean bIsJSON;
  public boolean bHTMLAllowed;
  public boolean bIsCSV;
  public int iMaxLogDays;
  public boolean bDeleteAllowed;
  public boolean bUpdateAllowed;
  public boolean bAddAllowed;
  public boolean bSearchAllowed;
  public int iLinkedTreeItemPos;
  public String sIPFilter;
  public String sClass;
  public String sName;

  //constants
  private static final long serialVersionUID = 1276088394L;

  //own object
  public static BaseXMLService getBaseXMLService(int iPos) throws Exception
  {
    return (BaseXMLService)new BaseXMLService().getObject(iPos);
  }
}
