/*
 * Holds one stored web element property record, tied to its element by iWebElementPos, and
 * resolves the implementation that renders it as HTML. When BaseExplorer.bIsRunningOnServer is
 * set, getFormula asks this class's database listener for a function instance by position.
 * Elsewhere it calls the server synchronously over RMI. The class object used by both branches is
 * cached in cachedClass after the first lookup.
 */
package jalrenix.base;

import sellefen.db.client.DatabaseConnection;
import sellefen.db.client.IDatabase;

import jalrenix.base.client.BaseExplorer;
import jalrenix.base.server.BaseObjectWithChildsListener;
import jalrenix.base.server.BaseWebServlet;

import java.util.Properties;

@SuppressWarnings({"unchecked", "rawtypes"})
public final class BaseWebElementProperty
    extends BaseObjectWithChilds
{
  //attributes
  public String sCode;
  public int iAttributePos;
  public int iLinkToElementPos;
  public int iExtendPropertyPos;
  public int iNumber;
  public byte[] sAttachmentBytes;
  public int sAttachmentNumber;
  public String sAttachment;
  public String sValue;
  public int iWebPropertyTypePos;
  public int iWebElementPos;

  //constants
  private static final long serialVersionUID = 1315403368L;

  //own object
  public static BaseWebElementProperty getBaseWebElementProperty(int iPos) throws Exception
  {
    // Loads through the inherited getObject on a throwaway instance and casts the result.
    return (BaseWebElementProperty)new BaseWebElementProperty().getObject(iPos);
  }

  public interface IBaseWebElementProperty
  {
    public String getHtml(BaseWebServlet servlet, Properties prop, BaseWebElement webElement, Object property) throws Exception;
  }

  //static to-formula
  static Class cachedClass;

  public static IBaseWebElementProperty getFormula(int iPos) throws Exception
  {
    if (BaseExplorer.bIsRunningOnServer)
    {
      Class cls = cachedClass;
      if (cls == null)
      {
        try
        {
          // A failed Class.forName is rethrown as NoClassDefFoundError, which is an Error, so
          // callers catching Exception will not intercept it.
          cachedClass = cls = Class.forName("jalrenix.base.BaseWebElementProperty");
        }
        catch (ClassNotFoundException ex)
        {
          throw new java.lang.NoClassDefFoundError(ex.getMessage());
        }
      }
      return (IBaseWebElementProperty)((BaseObjectWithChildsListener)IDatabase.Factory.getDatabase(cls).getListener()).getFunctionClassInstance(iPos);
    }

    DatabaseConnection dbConn = BaseExplorer.getDbConn();
    Class cls = cachedClass;
    if (cls == null)
    {
      try
      {
        cachedClass = cls = Class.forName("jalrenix.base.BaseWebElementProperty");
      }
      catch (ClassNotFoundException ex)
      {
        throw new java.lang.NoClassDefFoundError(ex.getMessage());
      }
    }
    return (IBaseWebElementProperty)dbConn.getRMIClient(cls).callSynchron("", new Integer(iPos));
  }
}
