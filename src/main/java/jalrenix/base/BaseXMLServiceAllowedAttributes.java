/*
 * Describes one attribute exposed by an XML service, linked through iXmlServicePos and
 * iAttributePos, with its order, label, default value and parser and formatter code strings.
 * getFormula resolves an IBaseXMLServiceAllowedAttributes implementation by position. It uses this
 * class's database listener on the server and a synchronous RMI call on a client. The transient
 * formater, parser and attrDesc fields are skipped by Java serialization.
 */
package jalrenix.base;

import sellefen.db.client.DatabaseConnection;
import sellefen.db.client.IDatabase;

import jalrenix.base.client.BaseExplorer;
import jalrenix.base.server.BaseObjectWithChildsListener;

@SuppressWarnings({"unchecked", "rawtypes"})
public final class BaseXMLServiceAllowedAttributes
    extends BaseObjectWithChilds
{
  //attributes
  public String sDefaultValue;
  public int iOrder;
  public String sParserCode;
  public String sFormatterCode;
  public String sLabel;
  public int iAttributePos;
  public int iXmlServicePos;

  //constants
  private static final long serialVersionUID = 1310740087L;

  //own object
  public static BaseXMLServiceAllowedAttributes getBaseXMLServiceAllowedAttributes(int iPos) throws Exception
  {
    return (BaseXMLServiceAllowedAttributes)new BaseXMLServiceAllowedAttributes().getObject(iPos);
  }

  //transient attributes
  public transient Object attrDesc;
  public transient IBaseXMLServiceAllowedAttributes formater;
  public transient IBaseXMLServiceAllowedAttributes parser;

  /**
   * Interface which describe method.
   */
  public interface IBaseXMLServiceAllowedAttributes
  {
    /**
     * format yields a String from attrDesc and a language number. parse takes a String value and
     * an extra param and returns nothing, so its effect must land in its arguments or elsewhere.
     */
    public String format(Object attrDesc, int iLanguage) throws Exception;
    public void parse(Object attrDesc, String sValue, Object param) throws Exception;
  }

  //static to-formula
  static Class cachedClass;

  public static IBaseXMLServiceAllowedAttributes getFormula(int iPos) throws Exception
  {
    if (BaseExplorer.bIsRunningOnServer)
    {
      Class cls = cachedClass;
      if (cls == null)
      {
        try
        {
          cachedClass = cls = Class.forName("jalrenix.base.BaseXMLServiceAllowedAttributes");
        }
        catch (ClassNotFoundException ex)
        {
          throw new java.lang.NoClassDefFoundError(ex.getMessage());
        }
      }
      return (IBaseXMLServiceAllowedAttributes)((BaseObjectWithChildsListener)IDatabase.Factory.getDatabase(cls).getListener()).getFunctionClassInstance(iPos);
    }

    DatabaseConnection dbConn = BaseExplorer.getDbConn();
    Class cls = cachedClass;
    if (cls == null)
    {
      try
      {
        cachedClass = cls = Class.forName("jalrenix.base.BaseXMLServiceAllowedAttributes");
      }
      catch (ClassNotFoundException ex)
      {
        throw new java.lang.NoClassDefFoundError(ex.getMessage());
      }
    }
    // The position is boxed and sent with an empty string as the first argument. The reply is
    // cast, so a result of another type fails with ClassCastException.
    return (IBaseXMLServiceAllowedAttributes)dbConn.getRMIClient(cls).callSynchron("", new Integer(iPos));
  }
}
