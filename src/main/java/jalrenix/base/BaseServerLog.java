/*
 * Stores timestamped server log text; addLog writes a record asynchronously on the server and
 * otherwise forwards the text to the server's addLog through an asynchronous RMI call, so callers
 * do not wait.
 */
package jalrenix.base;

import jalrenix.base.client.BaseExplorer;

import java.util.Date;

public final class BaseServerLog extends BaseObjectWithChilds {
	
	public Date date;
	public String sText;
	
	private static final long serialVersionUID=1171455870L;
	
	public static void addLog(final String sText) throws Exception {
		if (BaseExplorer.bIsRunningOnServer) {
			BaseServerLog log = new BaseServerLog();
			log.date = new Date();
			log.sText = sText;
			log.addAsynchron();
		} else {
			BaseExplorer.getDbConn().getRMIClient(logClass==null?(logClass=jalrenix.base.BaseServerLog.class):logClass).callAsynchron("addLog",sText);
		}
	}		
			
	static Class logClass;
	
	
}
