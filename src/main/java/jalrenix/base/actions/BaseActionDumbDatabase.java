/*
 * Dumps the database to files. On the server it runs straight away. On a client it first asks for
 * confirmation, forwards the call over RMI, and reports how long it took.
 */
package jalrenix.base.actions;

import sellefen.gui.MessageBox;
import sellefen.util.ThreadsPool;

import jalrenix.base.client.BaseExplorer;

public class BaseActionDumbDatabase
implements IActionWithoutSelection
{
	public void run()
	{
		try
		{
			if (BaseExplorer.bIsRunningOnServer) dumpDatabase();
			else if (MessageBox.messageConfirmed("Dump database?"))
			{
				long startTime = ThreadsPool.currentTimeMillis();
				dumpDatabase();
				// Integer division truncates the time, so 2500 ms is shown as 2 seconds.
				BaseExplorer.showStatus("Dumped database ("+(ThreadsPool.currentTimeMillis()-startTime)/1000+" seconds)");
			}
		}
		catch (Exception ex) {BaseExplorer.showStatus(ex);}
	}
	public static void dumpDatabase()
	throws Exception
	{
		// Calls the static no-argument writeDatabasesToFiles through reflection on the server.
		if (BaseExplorer.bIsRunningOnServer) Class.forName("sellefen.db.server.Database").getMethod("writeDatabasesToFiles").invoke(null);
		else BaseExplorer.getRMIClient().call();
	}
}
