package jalrenix.base;

import sellefen.as.client.ConnectionToServer;
import sellefen.db.client.DatabaseConnection;
import sellefen.gui.IGuiContainer;
import sellefen.rmi.client.IRMIClient;
import sellefen.rmi.client.RMIClient;
import sellefen.util.Compiler;
import sellefen.util.ThreadsPool;

import jalrenix.base.client.BaseExplorer;
import jalrenix.base.server.BaseServer;

import java.util.Date;

/**
 * A connected client: a user at a computer (written at each sign-in) or a server joined through
 * BaseInitialSettings.sJoinUrl. The licence check counts the records connected within the last hour.
 * <p>
 * Command language of executeCommand (server argument "command ...", BasePlannedTask.sTextCommand,
 * "cmd:" values of the print servlet):
 * <pre>
 *   synchronize to &lt;url&gt; [paths] [check]    copy changed files to the server at url (BaseServer.synchronizeServer)
 *   synchronize from &lt;url&gt; [path] [check]   copy changed files from the server at url
 *   restart                                 stop the server and run sServerExecutable
 *   anything else                           run as an operating system process (waits at most 10 s)
 * </pre>
 */
public final class BaseClientDescription extends BaseObjectWithChilds
{
	public String	sName;
	public String	sComputerName;
	public String	sVersion;
	public int		iLicenceNr;
	public int		iPort;
	public int		iDatabaseId;
	public Date		dateLastConnection;
	public String	sIP; //old column, moved to iIPSettingPos
	public int		iIPSettingPos;
	public String	sCommand; //command waiting for this joined client; taken and cleared at its next connection

	private static final long	serialVersionUID	= 1254729600L;

	public BaseClientDescription()
	{
		super();
	}
	public static BaseClientDescription getBaseClientDescription(int iPos) throws Exception
	{
		return (BaseClientDescription) new BaseClientDescription().getObject(iPos);
	}

	/**
	 * Splits an old name "user-SYS_COMP-computer" into sName and sComputerName and saves the record.
	 */
	public void parseName() throws Exception
	{
		int iIndex = sName == null ? -1 : sName.indexOf(ConnectionToServer.COMP_DELIMITER);
		if (iIndex > -1) {
			sComputerName = sName.substring(iIndex + ConnectionToServer.COMP_DELIMITER.length());
			sName = sName.substring(0, iIndex);
		}
		update();
	}

	/**
	 * Registers this description on the join server every iJoinSeconds (default 60) and runs the command
	 * waiting there for it.
	 */
	public void startCommandExecutionThread(DatabaseConnection joinConn) throws Exception
	{
		final IRMIClient rmiClient = joinConn.getRMIClient(BaseClientDescription.class);
		final BaseClientDescription desc = this;
		int iSeconds = BaseInitialSettings.getInitialSettings().iJoinSeconds;
		ThreadsPool.addPeriodicRunnable(new Runnable() {
			public void run() {
				try {
					String sCommand = (String) rmiClient.callSynchron("connect", desc);
					if (Compiler.isSet(sCommand)) executeCommand(sCommand);
				} catch (Throwable ex) {
					BaseExplorer.showStatus(ex);
				}
			}
		}, (iSeconds > 0 ? iSeconds : 60) * 1000L);
	}

	/**
	 * Called on the join server: adds or refreshes the description of a joined client and returns (and
	 * clears) the command waiting for it.
	 */
	public static String connect(BaseClientDescription desc) throws Exception
	{
		BaseClientDescription stored = new BaseClientDescription();
		stored.sName = desc.sName;
		stored.sComputerName = desc.sComputerName;
		stored.iPort = desc.iPort;
		stored.iDatabaseId = desc.iDatabaseId;
		int[] arPos = stored.search("sName= and sComputerName= and iPort= and iDatabaseId=");
		desc.dateLastConnection = new Date();
		if (arPos.length == 0) {
			desc.sCommand = null;
			desc.add();
			return null;
		}
		stored = getBaseClientDescription(arPos[0]);
		desc.sCommand = null;
		desc.update(arPos[0], "sVersion,iLicenceNr,dateLastConnection,sCommand");
		return stored.sCommand;
	}

	public static void executeCommand(String sCommand) throws Exception
	{
		sCommand = sCommand.trim();
		String sLower = sCommand.toLowerCase();
		if (sLower.startsWith("synchronize ")) BaseServer.synchronizeServer(sCommand.substring("synchronize ".length()).trim());
		else if (sLower.equals("restart")) BaseServer.restartServer();
		else if (sCommand.length() > 0) Compiler.executeProcess(sCommand);
	}

	/**
	 * Same as executeCommand(String); the container of the report is not changed by a command.
	 */
	public static void executeCommand(String sCommand, IGuiContainer cont) throws Exception
	{
		executeCommand(sCommand);
	}

	/**
	 * Calls the static function sFunctionName of sClassName on the server sIPForRMI (as SYS_DB_SYNCHRONIZER),
	 * through the server sIntermediateUrl when given (it makes the call in its turn).
	 */
	public static Object callSynchron(String sIPForRMI, int iMaxWaitSeconds, String sClassName, String sFunctionName, Object[] arParam, String sIntermediateUrl) throws Exception
	{
		String sPassword = BaseInitialSettings.getInitialSettings().sDbSynchronizer;
		if (Compiler.isSet(sIntermediateUrl)) {
			return RMIClient.getRmiClient(sIntermediateUrl, BaseClientDescription.class.getName(), "SYS_DB_SYNCHRONIZER", sPassword).callSynchron("callSynchron", new Object[] {sIPForRMI, new Integer(iMaxWaitSeconds), sClassName, sFunctionName, arParam, null});
		}
		return RMIClient.getRmiClient(sIPForRMI, sClassName, "SYS_DB_SYNCHRONIZER", sPassword).callSynchron(sFunctionName, arParam);
	}
}
