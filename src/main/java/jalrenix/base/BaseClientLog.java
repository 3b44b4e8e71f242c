/*
 * Stores application log entries holding text, time, user and tree item, writing them directly on
 * the server and routing client calls to the server through the RMI client.
 */
package jalrenix.base;

import java.util.Date;

/**
 * Class to hold general information about the log of the application.
 *
 */
public final class BaseClientLog extends BaseObjectWithChilds
{
	public int		iUserPos;
	public Date		date;
	public String	sText;
	public int		iTreeItemPos;

	private static final long	serialVersionUID	= 1174908267;

	public BaseClientLog()
	{
		super();
	}
	public static BaseClientLog getBaseClientLog(int iPos) throws Exception
	{
		return (BaseClientLog) new BaseClientLog().getObject(iPos);
	}


	/**
	 * Returns the new entry's position.
	 */
	public static int addLogSynchron(String sText, int iActionTreeItemPos, int iUserPos) throws Exception
	{
		int iPos = 0;
		if (BaseObjectWithChilds.isRunningOnServer()) {
			BaseClientLog log = new BaseClientLog();
			log.date = new Date();
			log.sText = sText;
			// Negative tree item positions are stored as 0.
			log.iTreeItemPos = (iActionTreeItemPos < 0 ? 0 : iActionTreeItemPos);
			log.iUserPos = iUserPos;

			iPos = log.add ();
		} else {
			// On a client the insert happens on the server, and the returned Integer is the new
			// position.
			iPos = ((Integer) BaseObjectWithChilds.getRMIClient().call(sText, new Integer(iActionTreeItemPos), new Integer(iUserPos))).intValue();
		}
		return iPos;

	}

	/**
	 * Adds a log entry; from a client the entry is sent asynchronously to the server.
	 */
	public static void addLog(String sText, int iActionTreeItemPos, int iUserPos) throws Exception
	{
		if (BaseObjectWithChilds.isRunningOnServer()) {
			addLogSynchron(sText, iActionTreeItemPos, iUserPos);
		} else {
			// Asynchronous, so the client neither waits for the entry nor receives its position.
			BaseObjectWithChilds.getRMIClient().callAsynchron("addLog", sText, new Integer(iActionTreeItemPos), new Integer(iUserPos));
		}

	}
	public static void addLog(String sText) throws Exception
	{
		addLog(sText, 0);
	}
	public static void addLog(String sText, int iActionTreeItemPos) throws Exception
	{
		// On the server the user position is 0; a client passes its logged-in user.
		addLog(sText, iActionTreeItemPos,
			BaseObjectWithChilds.isRunningOnServer() ? 0 : BaseUser.getLoggedUserPos());
	}
}
