package jalrenix.base;

import sellefen.db.client.DatabaseConnection;
import sellefen.db.client.IColumn;
import sellefen.db.client.IDatabase;
import sellefen.util.HandledException;

import java.util.Date;
import java.util.Hashtable;

public final class BaseUser extends BaseObjectWithChilds {

	public String sEmail;
	public Date dateExpiresAt;
	public String sComputerNameFilter;
	public boolean bIsDisabled;
	public String sIPFilter;
	public Date dateLastConnection;
	public String sName;
	public String sPassword;
	public int iLanguagePos;
	public String sFullName;
	public boolean bPasswordChanged;
	public boolean bIsFemale;


    
    public static final byte MIN_PASSWORD_LENGTH = 6;


	private static final long serialVersionUID = 1169726570L;
    
    private static transient Object colUserNameOnServer;
    
    // Cache of user name with its position in the table
    private static Hashtable htUserNameWithPos = new Hashtable();
    private static transient int iLoggedUserPos = 0;
    static Class userClass;
    
    public static int getLoggedUserPos() {
		return iLoggedUserPos;
	}

	public static void setLoggedUserPos(int iLoggedUserPos) {
		BaseUser.iLoggedUserPos = iLoggedUserPos;
	}
	
	/**
	 * Get the id of a user by name
	 * @param sName Name of the user
	 * @return id in the Database
	 * @throws Exception if the user is not found
	 */
    public static int getUserId(String sName) throws Exception {
    	return getUserId(sName, null);
    }

	/**
	 * Get the id of a user by name
	 * If there are more than one user with the same name than you should provide a <b>dbConn</b>
	 * with the desired user's Database name 
	 * @param sName Name of the user
	 * @param dbConn
	 * @return id in the Database
	 * @throws Exception if the user is not found
	 */
	public static int getUserId(String sName, DatabaseConnection dbConn) throws Exception {
		int iId = 0;
    	if (sName != null && sName.length() > 0) {
	    	Integer id = (Integer)htUserNameWithPos.get(sName);
	    	if (id == null) {
		    	if (dbConn != null || BaseObjectWithChilds.getDbConn() != null) {
		    		DatabaseConnection connection = dbConn != null ? dbConn : BaseObjectWithChilds.getDbConn();
	    			Class cls = userClass; if (cls == null) { try { userClass = cls = Class.forName("jalrenix.base.BaseUser"); } catch (ClassNotFoundException e) { throw new NoClassDefFoundError(e.getMessage()); } }
		    		iId = ((Integer)connection.getRMIClient(cls).callSynchron("getUserId", sName)).intValue();
		    	} else {
		    		if (colUserNameOnServer == null) {
		    			Class cls = userClass; if (cls == null) { try { userClass = cls = Class.forName("jalrenix.base.BaseUser"); } catch (ClassNotFoundException e) { throw new NoClassDefFoundError(e.getMessage()); } }
		    			colUserNameOnServer = IDatabase.Factory.getDatabase(cls).getColumn("sName");
		    		}
		    		// Case sensitive search first
		    		int[] arIds = ((IColumn)colUserNameOnServer).searchPositions(new String[]{sName}, "=");
		    		if (arIds.length == 0) {
		    			int[] arLikeIds = ((IColumn)colUserNameOnServer).searchPositions(new String[]{sName}, "like%");
		    			String[] arNames = (String[])((IColumn)colUserNameOnServer).getArrayFromPositions(arLikeIds);
		    			for (int i = 0; i < arNames.length; i++) {
		    				if (arNames[i].length() == sName.length()) {
		    					iId = arLikeIds[i];
		    					break;
		    				}
		    			}
		    		} else {
		    			iId = arIds[0];
		    		}
		    	}
		    	if (iId > 0) {
		    		htUserNameWithPos.put(sName, new Integer(iId));
		    	}
	    	} else {
	    		iId = id.intValue();
	    	}
    	}
    	
    	if (iId == 0) {
    		throw new HandledException("User not found: " + sName);
    	}
    	
    	return iId;
    }
    
    /**
	 * Get a user
	 * @param iPos Position of the user
	 * @return the JalreNix user
	 * @throws Exception
	 */
	public static BaseUser getUser(int iPos) throws Exception {
		return (BaseUser)new BaseUser().getObject(iPos);
	}

	/**
	 * Disables the users whose dateExpiresAt has passed and writes one client log per disabled account.
	 */
	public static void disableExpiredUsersAndCreateBrokenAccountLogs() throws Exception {
		BaseUser u = new BaseUser();
		int[] arPos = u.search("bIsDisabled and dateExpiresAt!");
		u.dateExpiresAt = new Date();
		IDatabase db = IDatabase.Factory.getDatabase(BaseUser.class);
		arPos = db.filterPositions(u.search("dateExpiresAt>"), arPos);
		// Users matched by both searches are disabled in a single update.
		if (arPos.length > 0) {
			u.bIsDisabled = true;
			u.update(arPos, "bIsDisabled");
			String[] arNames = (String[]) db.getArrayFromPositions("sName", arPos);
			for (int i = 0; i < arPos.length; i++) BaseClientLog.addLog("Account expired, user disabled: " + arNames[i], 0, arPos[i]);
		}
	}

	public void checkUserLogin() throws Exception {
		if (! sellefen.util.Compiler.isSet(sPassword)) {
			throw new HandledException("Password incorrect for user " + sName);
		} else if (bIsDisabled) {
			throw new HandledException("Disabled user: " + sName);
		}
	}
}
