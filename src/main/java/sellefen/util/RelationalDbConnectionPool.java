/*
 * Keeps one pool per connection string in a static table, and each pool hands out wrappers around
 * JDBC connections. A caller takes a wrapper from getConnection, opens statements through
 * createStatement, and returns it with releaseConnection. Returning it closes those statements and
 * records the release time in the idle table. A static task running every 60000 ms closes idle
 * entries older than ten minutes, or already closed. All idle-table access is synchronized on the
 * shared static table, and the raw JDBC connection is opened lazily on first use.
 */
package sellefen.util;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;

public final class RelationalDbConnectionPool {
	/**
	 * Idle limit in seconds (600); it is multiplied by 1000 before being compared with millisecond
	 * times.
	 */
	private static final int MAX_IDLE_SECONDS = 10*60;
	
	public interface IRelationalDbConnection{
		Connection getRawConnection() throws Exception;
		Statement createStatement() throws Exception;
		void releaseConnection() throws Exception;
	}

	private static final Hashtable htConnectionStringWithPool = new Hashtable();

	static{
		// Candidates are collected and removed while holding the lock; they are closed after the
		// lock is left, so slow closes do not block getConnection.
		ThreadsPool.addPeriodicRunnable(new Runnable(){
			public void run() {
				//connections are closed in order: statements first, then the connection
				VectorOfObjects vecConnectionsToClose = new VectorOfObjects();
				synchronized(htConnectionStringWithPool){
					for(Enumeration enHashtable = htConnectionStringWithPool.elements(); enHashtable.hasMoreElements(); ){
						RelationalDbConnectionPool pool = (RelationalDbConnectionPool)enHashtable.nextElement();
						for(Enumeration e = pool.htConnectionWithLastUseTime.keys(); e.hasMoreElements(); ){
							RelationalDbConnection conn = (RelationalDbConnection)e.nextElement();
							Date date = (Date)pool.htConnectionWithLastUseTime.get(conn);
							try{
								// Uses the absolute time difference, so a last-use time far ahead
								// of the clock also counts as idle.
								if (Math.abs(date.getTime() - ThreadsPool.currentTimeMillis()) <= 1000*MAX_IDLE_SECONDS && !conn.getRawConnection().isClosed()) {
									continue;
								}
								vecConnectionsToClose.addElement(conn);
								pool.htConnectionWithLastUseTime.remove(conn);
							}catch(Exception ex){
								pool.htConnectionWithLastUseTime.remove(conn);
							}
						}
					}
				}
				
				if (vecConnectionsToClose.size() > 0){
					if (Compiler.byDebugDepth>1) System.out.println("closing "+vecConnectionsToClose.size()+" connection(s)");
					for(int i=0; i<vecConnectionsToClose.size(); i++){
						RelationalDbConnection conn = (RelationalDbConnection)vecConnectionsToClose.elementAt(i);
						try{
							conn.releaseStatements();
						}catch(Exception e){}
						try{
							conn.getRawConnection().close();
						}catch(Exception e){}
						// Clearing rawConn means any later getRawConnection on this wrapper opens
						// a fresh connection.
						conn.rawConn = null;
					}
				}
			}}
			, 60000);
	}

	public static RelationalDbConnectionPool getConnectionPool(final String sDriverClass, final String sConnectionString) throws Exception{
		return getConnectionPool(sDriverClass, sConnectionString, null);
	}

	/**
	 * Pools are keyed by the connection string alone; once a pool exists, the driver class and
	 * properties of later calls are ignored.
	 */
	public static RelationalDbConnectionPool getConnectionPool(final String sDriverClass, final String sConnectionString, final Properties prop) throws Exception{
		synchronized(htConnectionStringWithPool){
			RelationalDbConnectionPool pool = (RelationalDbConnectionPool)htConnectionStringWithPool.get(sConnectionString);
			if(pool==null){
				pool = new RelationalDbConnectionPool(sDriverClass, sConnectionString, prop);
				htConnectionStringWithPool.put(sConnectionString, pool);
			}
			return pool;
		}
	}

	private String sDriverClass, sConnectionString;
	private Properties prop;
	private Hashtable htConnectionWithLastUseTime = new Hashtable();

	private RelationalDbConnectionPool(final String sDriverClass, final String sConnectionString, Properties prop){
		this.sDriverClass = sDriverClass;
		// For DB2 drivers without explicit properties, the text after the last ':' is parsed as
		// properties and cut from the URL. For example, "jdbc:db2:SAMPLE:charSet=UTF-8;" becomes
		// the URL "jdbc:db2:SAMPLE" with charSet=UTF-8.
		if(prop==null && sDriverClass.toLowerCase().indexOf(".db2.")>-1 && sConnectionString.indexOf(":")>-1){ //properties are given after the last ":"
			int iIndex = sConnectionString.lastIndexOf(":");
			prop = getProperties(sConnectionString.substring(iIndex+1));
			this.sConnectionString = sConnectionString.substring(0, iIndex);
		}else{
			this.sConnectionString = sConnectionString;
		}
		this.prop = prop==null ? getProperties(this.sConnectionString) : prop;
	}

	public static final String CHARSET = "charSet";

	/**
	 * Splits on ';' and keeps trimmed key=value pairs with a non-empty key, adding
	 * charSet=ISO-8859-1 when absent. For example, "a=1; b = 2;x" gives a=1, b=2 and the default
	 * charSet.
	 */
	public static Properties getProperties(String sConnectionString){
		Properties prop = new Properties();
		StringTokenizer st = new StringTokenizer(sConnectionString, ";");
		while(st.hasMoreTokens()){
			String s = st.nextToken();
			int iIndex = s.indexOf("=");
			if(iIndex>0){
				prop.put(s.substring(0, iIndex).trim(), s.substring(iIndex+1).trim());
			}
		}
		if(!prop.containsKey(CHARSET)) prop.put(CHARSET, "ISO-8859-1");
		return prop;
	}

	/**
	 * Always returns non-null connection.
	 */
	public IRelationalDbConnection getConnection(){
		RelationalDbConnection conn = null;
		synchronized(htConnectionStringWithPool){
			while(htConnectionWithLastUseTime.size()>0){
				// Takes whichever idle wrapper the Hashtable enumerates first and removes it,
				// discarding wrappers whose connection is closed.
				conn = (RelationalDbConnection)htConnectionWithLastUseTime.keys().nextElement();
				htConnectionWithLastUseTime.remove(conn);
				try{
					if(!conn.getRawConnection().isClosed()){
						break;
					}else{
						conn = null;
					}
				}catch(Exception ex){
					HandledException.onException(ex);
				}
			}
		}
		if(conn==null){
			if (Compiler.byDebugDepth > 2) System.out.println("creating new relational db connection");
			// A new wrapper opens no JDBC connection until getRawConnection is first called.
			conn = this.new RelationalDbConnection();
		}
		return conn;
	}

	private final class RelationalDbConnection implements IRelationalDbConnection{
		private Connection rawConn;
		private VectorOfObjects vecStatements = new VectorOfObjects();

 		public Connection getRawConnection() throws Exception{
			if(rawConn==null){
				Class.forName(sDriverClass);
				rawConn = prop==null ? DriverManager.getConnection(sConnectionString) : DriverManager.getConnection(sConnectionString, prop);
			}
			return rawConn;
		}

		public Statement createStatement() throws Exception{
			Statement st = getRawConnection().createStatement();
			// Tracked so that releaseStatements can close every statement when the wrapper is
			// released or reclaimed.
			vecStatements.addElement(st);
			return st;
		}

		private void releaseStatements(){
			for(int i=0; i<vecStatements.size(); i++){
				try{
					((Statement)vecStatements.elementAt(i)).close();
				}catch(Exception e){
				}
			}
			vecStatements.clear();
		}

		public void releaseConnection() throws Exception{
			releaseStatements();
			synchronized(htConnectionStringWithPool){
				// Putting the wrapper back with the current time makes it available to the next
				// getConnection and starts its idle clock.
				htConnectionWithLastUseTime.put(this, new Date());
			}
		}

		protected void finalize() throws Throwable{
			if(rawConn!=null){
				releaseStatements();
				rawConn.close();
				rawConn = null;
			}
			super.finalize();
		}

	}

}
