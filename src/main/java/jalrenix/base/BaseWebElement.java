/*
 * Holds one stored web element record as public fields, with a typed loader, a type lookup that
 * falls back through template elements, and a resolver for the element's HTML-producing
 * implementation. getFormula chooses its path from BaseExplorer.bIsRunningOnServer. On the server
 * it asks this class's database listener directly; otherwise it makes a synchronous RMI call
 * through the client connection. Both paths share the lazily filled cachedClass.
 */
package jalrenix.base;

import sellefen.db.client.DatabaseConnection;
import sellefen.db.client.IDatabase;
import sellefen.util.VectorOfObjects;

import jalrenix.base.client.BaseExplorer;
import jalrenix.base.server.BaseObjectWithChildsListener;
import jalrenix.base.server.BaseWebServlet;

import java.util.Hashtable;
import java.util.Properties;

@SuppressWarnings({"unchecked", "rawtypes"})
public final class BaseWebElement
    extends BaseObjectWithChilds
{
  //attributes
  public String sCode;
  public int iAttributePos;
  public String sText;
  public int iTemplateWebElementPos;
  public boolean bIsInvisible;
  public int iWebElementTypePos;
  public int iOrder;
  public String sDescription;
  public int iNumber;

  //constants
  private static final long serialVersionUID = 1315908233L;

  public static final String ELEMENT_ID = "element_id";

  //own object
  public static BaseWebElement getBaseWebElement(int iPos) throws Exception
  {
    // Creates a fresh instance only to reach the inherited getObject, then casts the returned
    // record to this type.
    return (BaseWebElement)new BaseWebElement().getObject(iPos);
  }

  //transient attributes
  public transient VectorOfObjects vecChildElements;
  // Transient like vecChildElements, so Java serialization skips both.
  public transient Hashtable htPropertyTypeToProperty;

  public int getTypePos() throws Exception
  {
    // An element's own type wins. Otherwise the template chain is followed recursively: type 0
    // with template 7, whose type is 3, returns 3. When neither field is positive the result is 0.
    if (iWebElementTypePos > 0)
    {
      return iWebElementTypePos;
    }
    else if (iTemplateWebElementPos > 0)
    {
      return getBaseWebElement(iTemplateWebElementPos).getTypePos();
    }
    else
    {
      return 0;
    }
  }

  //transient attributes
  public transient IBaseWebElement formula;

  /**
   * Interface which describe method.
   */
  public interface IBaseWebElement
  {
    public String getHtml(BaseWebServlet servlet, Properties prop, BaseWebElement webElement, Object webElementDesc) throws Exception;
  }

  //static to-formula
  static Class cachedClass;

  public static IBaseWebElement getFormula(int iPos) throws Exception
  {
    if (BaseExplorer.bIsRunningOnServer)
    {
      Class cls = cachedClass;
      if (cls == null)
      {
        try
        {
          cachedClass = cls = Class.forName("jalrenix.base.BaseWebElement");
        }
        catch (ClassNotFoundException ex)
        {
          throw new java.lang.NoClassDefFoundError(ex.getMessage());
        }
      }
      // Server side: the function instance comes from the listener of this class's database, which
      // must be a BaseObjectWithChildsListener for the cast to succeed.
      return (IBaseWebElement)((BaseObjectWithChildsListener)IDatabase.Factory.getDatabase(cls).getListener()).getFunctionClassInstance(iPos);
    }

    DatabaseConnection dbConn = BaseExplorer.getDbConn();
    Class cls = cachedClass;
    if (cls == null)
    {
      try
      {
        cachedClass = cls = Class.forName("jalrenix.base.BaseWebElement");
      }
      catch (ClassNotFoundException ex)
      {
        throw new java.lang.NoClassDefFoundError(ex.getMessage());
      }
    }
    // Client side: the position is boxed and sent with an empty string as the first argument in a
    // blocking RMI call, and the reply is cast to IBaseWebElement.
    return (IBaseWebElement)dbConn.getRMIClient(cls).callSynchron("", new Integer(iPos));
  }
}
