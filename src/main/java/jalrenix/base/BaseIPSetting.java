/*
 * Persisted connection record per IP. getBaseIPSettingId maps an IP string to its record position:
 * on the server it creates the record the first time the IP is seen, and on a client it asks the
 * server over RMI.
 */
package jalrenix.base;

public final class BaseIPSetting extends jalrenix.base.BaseObjectWithChilds {
	private static final long serialVersionUID = 1245075705L;
	public String sIP;
	public java.util.Date dateFirstConnection;
	public java.util.Date dateLastConnection;
	public int iConnectionCount;
	public java.util.Date dateBlockedUntil;
	public int iLastUserPos;
	public long lReceivedBytes;
	public long lSentBytes;
	public String sComment;
	public int iIpLocationPos;
	public String sHostname;
	public transient int iNewConnectionCount;
	public int iExceptionCount;
	public String sLastCall;
	public static BaseIPSetting getBaseIPSetting(int iPos) throws java.lang.Exception {
		return (BaseIPSetting)(new BaseIPSetting()).getObject(iPos);
	}
	/**
	 * Lock that serialises the recheck-and-add step, so concurrent calls for a new IP do not add
	 * it twice.
	 */
	private static final Object oForSync = new Object();
	/**
	 * Column handle for sIP, resolved lazily on the first server call and reused afterwards.
	 */
	private static sellefen.db.client.IColumn colIp;
	static java.lang.Class clsIpSetting;
	public static int getBaseIPSettingId(String sIp) throws java.lang.Exception {
		if(sellefen.util.Compiler.isSet(sIp)) {
			if(jalrenix.base.client.BaseExplorer.bIsRunningOnServer) {
				if(colIp == null) {
					java.lang.Class c = clsIpSetting;
					if(c == null) {
						try {
							c = java.lang.Class.forName("jalrenix.base.BaseIPSetting");
						} catch (java.lang.ClassNotFoundException e) {
							throw new java.lang.NoClassDefFoundError(e.getMessage());
						}
						clsIpSetting = c;
					}
					colIp = sellefen.db.client.IDatabase.Factory.getDatabase(c).getColumn("sIP");
				}
				int[] arPos = colIp.searchPositions(new String[]{sIp.trim()}, "=");
				if(arPos.length == 0) {
					jalrenix.base.BaseIPSetting ip = new jalrenix.base.BaseIPSetting();
					ip.sIP = sIp.trim();
					// The search is repeated inside the lock because another thread may have added
					// the IP after the unlocked lookup.
					synchronized(oForSync) {
						arPos = ip.search("sIP", "");
						if(arPos.length == 0) {
							ip.dateFirstConnection = new java.util.Date();
							arPos = new int[]{ip.add()};
						}
					}
				}
				return arPos[0];
			} else {
				return (Integer)jalrenix.base.client.BaseExplorer.getRMIClient().call(sIp);
			}
		} else {
			// A null or unset IP yields 0 rather than a record position.
			return 0;
		}
	}
}
