/*
 * Shows the server log entries for the items selected in the tree in a message box. getLogsText
 * reads the log database directly when running on the server. Otherwise it asks the server,
 * through an RMI call, to run the same method, so the server takes the first branch. The server
 * log class is loaded on first use and cached in a static field shared by all instances.
 */
package jalrenix.base.actions;

import sellefen.db.client.IColumn;
import sellefen.db.client.IDatabase;
import sellefen.gui.MessageBox;

import jalrenix.base.client.BaseExplorer;

import java.util.Date;

public class BaseActionShowLog implements Runnable
{
	/**
	 * Filled lazily on the first server-side call and reused afterwards; access is not
	 * synchronized.
	 */
	static Class serverLogClass;

	public void run()
	{
		try
		{
			int iManagableId = BaseActionShowTree.getSelectedManagableItemId();
			int[] idsToShow = BaseActionShowTree.getSelectedTreeIds(iManagableId, true, true);
			MessageBox.showMessageExtended(
				"Server log",
				new String(getLogsText(idsToShow)));
		}
		catch (Exception ex)
		{
			BaseExplorer.showStatus(ex);
		}
	}

	public byte[] getLogsText(int[] arPos) throws Exception
	{
		if (BaseExplorer.bIsRunningOnServer)
		{
			Class logClass = serverLogClass;

			if (logClass == null)
			{
				//load the server log class once and cache it
				try
				{
					logClass = Class.forName("jalrenix.base.BaseServerLog");
				}
				catch (ClassNotFoundException e)
				{
					// Turns the checked exception into an Error, so a missing log class is not
					// reported as an ordinary Exception.
					throw new NoClassDefFoundError(e.getMessage());
				}
				serverLogClass = logClass;
			}

			IDatabase dbLog = IDatabase.Factory.getDatabase(logClass);
			StringBuffer sb = new StringBuffer();
			String arText[];
			long arDates[];
			// The positions are filtered and both columns are read under one lock, so arText[i]
			// and arDates[i] belong to the same entry.
			synchronized (dbLog)
			{
				arPos = dbLog.getUniqueExistingPositions(arPos);
				IColumn colText = dbLog.getColumn("sText");
				arText = (String[]) colText.getArrayFromPositions(arPos);
				IColumn colDate = dbLog.getColumn("date");
				arDates = (long[]) colDate.getArrayFromPositions(arPos);
			}
			// Each entry becomes one line: the formatted date, ": ", the text, then a newline.
			for (int i = 0; i < arText.length; i++)
			{
				sb.append(sellefen.util.Compiler.formatDateTime(new Date(arDates[i]), true));
				sb.append(": ");
				sb.append(arText[i]);
				sb.append(sellefen.util.Compiler.NEW_LINE);
			}
			return sb.toString().getBytes();
		}
		else
		{
			//ask the server for the log text
			return (byte[])BaseExplorer.getDbConn().getRMIClient(this.getClass()).callSynchron(
				"getLogsText",
				arPos);
		}
	}
}
