/*
 * Caches the single settings record in static fields. On the server, getInitialSettings reloads
 * the record only when its timestamp changes and pushes the post size and debug options into the
 * server classes. On a client, it reads the record through the connection and queues a timestamp
 * check at most once per wait time. Both paths then apply the debug, wait-time and display-count
 * settings globally, and getInitialSettings(Class) caches other settings classes the same way.
 */
package jalrenix.base;

public final class BaseInitialSettings extends jalrenix.base.BaseObjectWithChilds {
	/**
	 * Set by getInitialSettings from iMaxShownCount, falling back to 10000 when that is 0.
	 */
	public static int MAX_SHOWN_COUNT = 0;
	private static final long serialVersionUID = 1221750562L;
	public String sServerExecutable;
	public boolean bIgnoreMigrationErrors;
	public byte byDebugDepth;
	public String sTimeZone;
	public String sProxy;
	public String sDebugClass;
	public String sExportDelimiter;
	public int iJoinSeconds;
	public String sResult;
	public int iMinimalPosition3;
	public int iMaximalPosition3;
	public int iMinimalPosition2;
	public int iMaximalPosition2;
	public int iMinimalPosition;
	public int iMaximalPosition;
	public int iDatabaseId;
	public int iMaxLogCount;
	public String sFont;
	public int iAdminUserPos;
	public String sLicence;
	public String sSenderEmailAddress;
	public int iMaxInactivityTime;
	public boolean bDebugMode;
	public String sJoinUrl;
	public int iMaxDbSaveSec;
	public int iMaxShownCount;
	public String sLogoSmall;
	public String sMandantName;
	public boolean bIsGeolocationOn;
	public int iMailServerPort;
	public boolean bSaveLogBackup;
	public long lServerVersion;
	public long lMaxAttachmentSize;
	public String sClientExecutable;
	public int iMaxPostSize;
	public String sDbSynchronizer;
	public int iDebugMillis;
	public String sLogoBig;
	public String sMailServerPort;
	public String sSenderEmailPassword;
	public String sSenderEmailLogin;
	public String sServletMapping;
	public String sMailServerHost;
	public boolean bExportWithIds;
	public boolean bTranslateShortcut;
	public String sRsaAuthenticationUrl;
	public long lLastTreeChange;
	/**
	 * Id, timestamp and object shared by every caller; an id of 0 means it has not been looked up
	 * yet.
	 */
	private transient static int iInitialSettingsId = 0;
	private transient static int iTimeStamp;
	private transient static BaseInitialSettings settings;
	/**
	 * Time in milliseconds of the last asynchronous timestamp check on a client.
	 */
	private transient static long lLastCheckTime = 0;
	public static BaseInitialSettings getInitialSettings() throws java.lang.Exception {
		try {
			if(isRunningOnServer()) {
				if(iInitialSettingsId == 0) {
					int[] arPos = new BaseInitialSettings().search();
					if(arPos.length == 0) {
						// An empty database aborts here; the exception goes to the catch below,
						// and the method returns whatever settings held before.
						throw new sellefen.util.HandledException("Database not found.");
					} else {
						iInitialSettingsId = (new BaseInitialSettings()).search()[0];
					}
				}
				// Reloads only when the stored timestamp differs, so unchanged settings cost one
				// timestamp query.
				int iNewTimestamp = (new BaseInitialSettings()).getTimeStamps(new int[]{iInitialSettingsId})[0];
				if(iNewTimestamp != iTimeStamp) {
					iTimeStamp = iNewTimestamp;
					settings = (BaseInitialSettings)(new BaseInitialSettings()).getObject(iInitialSettingsId);
					sellefen.as.server.SocketProcessor.MAX_SIZE = settings.iMaxPostSize;
					sellefen.rmi.server.RMIServlet.setDebugInfo(settings.sDebugClass, settings.iDebugMillis);
				}
			} else {
				if(iInitialSettingsId == 0) {
					iInitialSettingsId = (new BaseInitialSettings()).search()[0];
				}
				{
					sellefen.db.client.DatabaseConnection dbConn = getDbConn();
					java.lang.Class c = clsInitialSettings;
					if(c == null) {
						try {
							c = java.lang.Class.forName("jalrenix.base.BaseInitialSettings");
						} catch (java.lang.ClassNotFoundException e) {
							throw new java.lang.NoClassDefFoundError(e.getMessage());
						}
						clsInitialSettings = c;
					}
					settings = (BaseInitialSettings)dbConn.getObject(c, iInitialSettingsId);
				}
				// Math.abs also lets a clock moved backwards trigger a check instead of waiting
				// for it to catch up.
				if(Math.abs(System.currentTimeMillis() - lLastCheckTime) > sellefen.as.client.ConnectionToServer.getWaitTime()) {
					sellefen.db.client.DatabaseConnection dbConn = getDbConn();
					java.lang.Class c = clsInitialSettings;
					if(c == null) {
						try {
							c = java.lang.Class.forName("jalrenix.base.BaseInitialSettings");
						} catch (java.lang.ClassNotFoundException e) {
							throw new java.lang.NoClassDefFoundError(e.getMessage());
						}
						clsInitialSettings = c;
					}
					dbConn.checkTimestampsAsynchron(c, new int[]{iInitialSettingsId});
					lLastCheckTime = System.currentTimeMillis();
				}
			}
			sellefen.util.Compiler.byDebugDepth = settings.bDebugMode ? settings.byDebugDepth : -1;
			sellefen.util.Compiler.bDebugMode = settings.bDebugMode;
			if (settings.iJoinSeconds > 0) {
				// Seconds become milliseconds, for example 30 gives 30000; a value of 0 or less
				// keeps the current wait time.
				sellefen.as.client.ConnectionToServer.setWaitTime(settings.iJoinSeconds*1000L);
			}
			MAX_SHOWN_COUNT = settings.iMaxShownCount == 0? 10000: settings.iMaxShownCount;
		} catch (java.lang.Throwable tr) { sellefen.util.HandledException.onException(tr); }
		return settings;
	}
	public void save() throws java.lang.Exception {
		// Uses iInitialSettingsId, which stays 0 until getInitialSettings has run.
		this.update(new int[]{iInitialSettingsId}, "sys u");
	}
	public String getExportImportDelimiter() {
		return sellefen.util.Compiler.isSet(sExportDelimiter) ? sExportDelimiter : "\t";
	}
	/**
	 * Cache keyed by settings class; entries are filled on the first lookup and never removed.
	 */
	private static transient java.util.Hashtable htClassWithDesc = new java.util.Hashtable();
	static java.lang.Class clsInitialSettings;
	public static Object getInitialSettings(java.lang.Class cl) throws java.lang.Exception {
		Object[] desc = (Object[])htClassWithDesc.get(cl);
		if(desc == null) {
			// cl must be a BaseObjectWithChilds subclass with a public no-argument constructor;
			// the first id found is used.
			int[] arId = ((jalrenix.base.BaseObjectWithChilds)cl.newInstance()).search();
			if(arId.length > 0) {
			// {id, timestamp}, cached object
			desc = new Object[]{new int[]{arId[0], 0}, null};
			htClassWithDesc.put(cl, desc);
			} else {
				throw new sellefen.util.HandledException("Initial settings not found: "+sellefen.util.Compiler.getSimpleClassName(cl));
			}
		}
		int iId = ((int[])desc[0])[0];

		if(isRunningOnServer()) {
			sellefen.db.client.IDatabase db = sellefen.db.client.IDatabase.Factory.getDatabase(cl);
			int iNewTimestamp = db.getTimeStamps(new int[]{iId})[0];
			// The object is fetched only when the timestamp moved, so repeated calls reuse
			// desc[1].
			if (iNewTimestamp != ((int[])desc[0])[1]) {
				((int[])desc[0])[1] = iNewTimestamp;
				desc[1] = db.getObject(iId);
			}
			return desc[1];
		} else {
			// On a client the object comes from the connection on each call, and a timestamp check
			// is queued afterwards.
			Object o = getDbConn().getObject(cl, iId);
			getDbConn().checkTimestampsAsynchron(cl, new int[]{iId});
			return o;
		}
	}
}
