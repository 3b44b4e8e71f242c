/*
 * Describes a configured servlet record and looks it up by position, by implementing class name,
 * or as its handler instance. getFormula asks the servlet database's listener for the instance at
 * a position, but returns null while the database is a backup. Implementations turn raw request
 * bytes into response bytes through IBaseServlet.
 */
package jalrenix.base;

import sellefen.as.client.IServlet;
import sellefen.db.client.IDatabase;
import sellefen.db.server.Database;

public final class BaseServlet extends BaseObjectWithChilds {
	

	public String sPassword;
	
	
	public String sCode;
	public int iMaxReadBytes;
	
	public int iMaxLogDays;
	
	public String sIPFilter;
	public String sClass;
	public String sName;
	
	private static final long serialVersionUID=1252758251L;
	
	public static BaseServlet getBaseServlet(final int iPos) throws Exception {
		return (BaseServlet)new BaseServlet().getObject(iPos);
	}

	public static IBaseServlet getFormula(final int iPos) throws Exception {
		if (Database.DatabaseSynchronizer.isBackup()) {
			return null;
		} else {
			return (IBaseServlet) IDatabase.Factory.getDatabase(servletClass==null?(servletClass=jalrenix.base.BaseServlet.class):servletClass).getListener().getFunctionClassInstance(iPos);
		}
	}
	
	static Class servletClass;
	
	public static int findServletId(final Class cl) throws Exception {
		final BaseServlet s = new BaseServlet();
		s.sClass = cl.getName();
		final int[] arPos = s.search("sClass");
		// Returns the first matching position, or 0 when no record stores this class name.
		return arPos.length>0?arPos[0]:0;
	}
	
	public interface IBaseServlet extends IServlet {
		public byte[] handleRequest(final byte[] arRequestBytes) throws Exception;
	}
	
	
}
