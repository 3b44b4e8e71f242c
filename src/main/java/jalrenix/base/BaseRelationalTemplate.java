/*
 * Relational template record that resolves an executable template for a position. On the server it
 * goes through the database listener of this class. On a client it uses a synchronous remote call.
 */
package jalrenix.base;

import sellefen.db.client.DatabaseConnection;
import sellefen.db.client.IDatabase;

import jalrenix.base.client.BaseExplorer;
import jalrenix.base.server.BaseObjectWithChildsListener;

import java.util.Properties;

public final class BaseRelationalTemplate extends BaseObjectWithChilds {
  public String sProcessor;
  public int iRelationalDbPos;
  public String sName;

  public static BaseRelationalTemplate getBaseRelationalTemplate(int iPos) throws Exception {
    return (BaseRelationalTemplate)new BaseRelationalTemplate().getObject(iPos);
  }
  
  public interface IBaseRelationalTemplate {
    void process(Properties pProps, BaseRelationalTemplate drsTemplate)
      throws Exception;
  }

  /**
   * Both branches load cachedClass lazily because it keys the database and remote client lookups;
   * the server branch casts the listener to BaseObjectWithChildsListener.
   */
  public static IBaseRelationalTemplate getFormula(int iPos)
    throws Exception
  {
    if(BaseExplorer.bIsRunningOnServer) {
      if(cachedClass==null)
        try { cachedClass = Class.forName("jalrenix.base.BaseRelationalTemplate");
        } catch(ClassNotFoundException nf) { throw new NoClassDefFoundError(nf.getMessage()); }
      return (IBaseRelationalTemplate)((BaseObjectWithChildsListener)IDatabase.Factory.getDatabase(cachedClass).getListener()).getFunctionClassInstance(iPos);
    }

    DatabaseConnection dbConn = BaseExplorer.getDbConn();
    
    if(cachedClass==null)
      try { cachedClass = Class.forName("jalrenix.base.BaseRelationalTemplate");
      } catch(ClassNotFoundException nf) { throw new NoClassDefFoundError(nf.getMessage()); }

    return (IBaseRelationalTemplate)dbConn.getRMIClient(cachedClass).callSynchron("", new Integer(iPos));
  }
  
  static Class cachedClass;
  
  private static final long serialVersionUID = 1319042389L;
  
  /**
   * Marked transient, so Java serialization leaves the SQL text and the result bytes out of the
   * object's serialized form.
   */
  public transient String sSql;
  public transient byte[] arResult;
}
