/*
 * Stores named string properties keyed by a user position and a tree item position. On the server,
 * a lookup searches for the property and adds it when none matches; a client first scans its own
 * cached property ids and otherwise asks the server over RMI. The class also synchronises program
 * files between server and client. The server keeps a cached table of client file names with
 * checksums and sums those checksums into a version number kept in the initial settings. It
 * answers a client's checksum table with the bytes of changed files, and writing such files can
 * restart the server. It also spells numbers in words from a comma-separated property.
 */
package jalrenix.base;

import sellefen.gui.MessageBox;
import sellefen.rmi.client.IRMIClient;
import sellefen.rmi.client.RMIClient;
import sellefen.util.Compiler;
import sellefen.util.FileSynchroniser;
import sellefen.util.ThreadsPool;
import sellefen.util.VectorOfObjects;

import jalrenix.base.client.BaseExplorer;
import jalrenix.base.server.BaseServer;

import java.io.File;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

public final class BaseProperty extends BaseObjectWithChilds {

	/**
	 * Together with sName and iTreeItemPos, this identifies a property; the client-side search
	 * treats 0 as matching any user.
	 */
	public int iUserPos;
	public int iTreeItemPos;
	public String sName = "";
	public String sValue = "";
	public byte[] arBytes;
	
	static final long serialVersionUID = 841618154L;
	
	/**
	 * Maps client file names to Integer checksums on the server. Initialiser rebuilds it, and
	 * getChangedFiles reads and prunes it when bForClient is set.
	 */
	private static Hashtable htLocalClientFilenamesWithChecksum = new Hashtable();

	/**
	 * Raw SYS_NUMBERS text, loaded once and then split into arNumbers.
	 */
	private static transient String sNumbersInVerbs = null;
	/**
	 * When non-null, the client scans these property ids before asking the server.
	 */
	static int[] arOwnPropIds;
	
	/**
	 * These three fields cache the dated file table for getChangedFiles(String, Date), keyed by
	 * path and the time it was built.
	 */
	private static transient String sLastDatePath;
	private static transient Hashtable htLastDateHt = new Hashtable();
	private static transient long lLastDateTime;
		
	static {
		if (BaseExplorer.bIsRunningOnServer) ThreadsPool.runOnes(new Initialiser()); // Prepares the client files cache on the server.
	}

	/**
	 * Dots in the class name become separators, so "a.b.C" gives the home parent folder plus
	 * attachment/a/b/C/ where the separator is '/'.
	 */
	public static String getAttachmentPath(String sClassName) {
		return Compiler.getHomeParentFolder() + new String(new StringBuffer("attachment.").append(sClassName).append(".").toString()).replace('.', File.separatorChar);
	}
	
	/**
	 * Runs prepareClientFilesCache and reports any exception through showStatus instead of
	 * throwing it.
	 */
	private static class Initialiser implements Runnable {
		public void run() {
			try {
				prepareClientFilesCache();
			}
			catch(Exception ex) {
			
				BaseExplorer.showStatus(ex);
			}					
		}
		
		int iLastPrepareTime = 0;		
		/**
		 * Rebuilds only when more than 60 seconds have passed since this instance's last rebuild;
		 * synchronized on the instance, so concurrent calls on one Initialiser queue up.
		 */
		private synchronized void prepareClientFilesCache() throws Exception {
			if (Math.abs(ThreadsPool.currentTimeSeconds() - iLastPrepareTime) > 60) { 
				htLocalClientFilenamesWithChecksum = getFilenamesWithChecksum("", true);

				long lServerVersion = 0;
				Enumeration e = htLocalClientFilenamesWithChecksum.keys();
				while(e.hasMoreElements()) {
					// The version is the sum of all checksums, kept in a long so it does not wrap;
					// checksums 5 and 7 give 12.
					lServerVersion += ((Integer) htLocalClientFilenamesWithChecksum.get(e.nextElement())).intValue();
				}
									
				BaseInitialSettings set = BaseInitialSettings.getInitialSettings();
				// Settings are saved only when the sum differs, which avoids a write on every
				// refresh.
				if (set.lServerVersion != lServerVersion) {
				 set.lServerVersion = lServerVersion;
				 set.save();				
				}					
				
				iLastPrepareTime = ThreadsPool.currentTimeSeconds();
			}
		}
	}
	 	
	public static String getPropertyValue(String sName) throws Exception {
		return getPropertyValue(sName, 0, 0);
	}

	/**
	 * A null sValue is returned as "". Because the server-side search adds missing properties,
	 * reading an unknown name there creates it.
	 */
	public static String getPropertyValue(String sName, int iUserPos, int iTreeItemPos) throws Exception {
		String s = getProperty(searchProperty(sName, iUserPos, iTreeItemPos)).sValue; 
		return (s == null) ? "" : s;
	}

	public static BaseProperty getProperty(int iPos) throws Exception {
		BaseProperty prop = (BaseProperty) new BaseProperty().getObject(iPos);
															
		if (!BaseExplorer.bIsRunningOnServer) {
			// The client starts a timestamp check for this id in the background and returns the
			// object without waiting.
			BaseExplorer.getDbConn().checkTimestampsAsynchron(BaseProperty.class, new int[] {iPos});
		}
		
		return prop; 
	}   

	public static int searchProperty(String sName, int iUserPos, int iTreeItemPos) throws Exception {
		return searchProperties(sName, new int[] {iUserPos}, iTreeItemPos)[0];
	}

	/**
	 * The result is aligned with arUserPos; an empty array returns an empty result without any
	 * search or remote call.
	 */
	public static int[] searchProperties(String sName, int[] arUserPos, int iTreeItemPos) throws Exception {
		int[] arToReturn = new int[arUserPos.length];
                 
		if (arUserPos.length > 0) { 
			if (BaseExplorer.bIsRunningOnServer) {
				for(int i = 0; i < arToReturn.length; i++) {
					BaseProperty prop = new BaseProperty(); 
					prop.sName = sName;
					prop.iUserPos = arUserPos[i];
					// A negative tree item position is stored and searched as 0.
					prop.iTreeItemPos = (iTreeItemPos < 0) ? 0 : iTreeItemPos;
	
					int[] ids = prop.search("sName and iUserPos and iTreeItemPos", "");
					// The first hit on all three fields wins; with no hit, a new property is added
					// and its position is returned.
					arToReturn[i] = (ids.length == 0) ? prop.add() : ids[0];
				}
			}
			else { 		
				// The fast path needs exactly one user position, a non-null name and loaded own
				// ids. Here 0 for the user or tree position acts as a wildcard, so {0}, 0, "X"
				// returns the first own property named X.
				if ((arUserPos.length == 1) && (sName != null) && (arOwnPropIds != null)) {
					Object[] arOwnProp = BaseExplorer.getDbConn().getObjects(BaseProperty.class, arOwnPropIds);
					for(int i = 0; i < arOwnPropIds.length; i++) {
						BaseProperty curProp = (BaseProperty) arOwnProp[i];
						if (((arUserPos[0] == 0) || (curProp.iUserPos == arUserPos[0])) && ((iTreeItemPos == 0) || (curProp.iTreeItemPos == iTreeItemPos)) && (curProp.sName.equals(sName))) {
							arToReturn[0] = arOwnPropIds[i];
							return arToReturn;
						}
					}
				}
			
				// Otherwise the same search runs on the server through RMI, with the tree position
				// boxed.
				arToReturn = (int[]) BaseExplorer.getDbConn().getRMIClient(BaseProperty.class).callSynchron("searchProperties", sName, arUserPos, new Integer(iTreeItemPos));		
			}
		}

		return arToReturn;
	} 

	public static void setPropertyValue(int iPos, String sValue) throws Exception {
	  // Only the sValue field is written to the object at iPos; the other fields of this blank
	  // instance are not sent.
	  BaseProperty prop = new BaseProperty();
	  prop.sValue = sValue;
	  if (BaseExplorer.bIsRunningOnServer) {
	  	prop.update(new int[] {iPos}, "sValue");
	  }
	  else {
	  	BaseExplorer.getDbConn().update(prop, new int[] {iPos}, "sValue", true);
	  }
	}
	
	public static void setPropertyValue(String sName, String sValue, int iUserPos, int iTreeItemPos) throws Exception {
	  // On the server, this creates the property first if the name is missing for that user and
	  // tree item.
	  setPropertyValue(searchProperty(sName, iUserPos, iTreeItemPos), sValue);
	}
	
	public static Hashtable synchronizeClient(Hashtable ht) throws Exception {
		
		// The server refreshes the cache before the diff, so a client never compares against a
		// table older than a minute.
		if (BaseExplorer.bIsRunningOnServer) {
			new Initialiser().prepareClientFilesCache();			
			ht = getChangedFiles("", ht, true);
		}
		else {
			try {
				String s = BaseExplorer.getDbConn().getHostAndPort();

				if (!s.startsWith("http://localhost:") && !s.startsWith("http://localhost/") && !s.startsWith("http://127.0.0.1")) {
					// The client sends its own checksum table; the reply maps names to new bytes,
					// or to empty arrays.
					ht = (Hashtable) BaseExplorer.getDbConn().getRMIClient(BaseProperty.class).callSynchron("synchronizeClient", getFilenamesWithChecksum("", true));
					
					boolean bClassFound = false;
							
					for(Enumeration e = ht.keys(); e.hasMoreElements();) {
						String sNextName = "" + (Object) e.nextElement();
						byte[] arBytes = (byte[]) ht.get(sNextName); 
	
						try {
							// The user is asked only if at least one non-empty .class file came
							// back; a null entry throws, is swallowed, and is skipped.
							if ((arBytes.length > 0) && sNextName.endsWith(".class")) {
								bClassFound = true;
								break;
							}
						} catch(Exception ex) {}
					}
					
					if (bClassFound && (ht.size() > 0) && MessageBox.messageConfirmed("Do you want to update client with server version?")) { 
						writeChangedFiles(ht);
					}
				}
			}
			catch(Exception ex) {
				// Any failure is reported in the status, and whatever ht held at that point is
				// returned.
				BaseExplorer.showStatus(ex);
			}			
		}
		
	  
	  return ht;
	}
	
	public static void writeChangedFiles(Hashtable htFilenamesWithBytes) throws Exception {
		
		if (htFilenamesWithBytes.size() > 0) { 
			boolean bRestart = false;
			// A restart is needed as soon as one name is not an external path.
			for(Enumeration e = htFilenamesWithBytes.keys(); e.hasMoreElements();) {
			  String sCurName = (String) e.nextElement(); 
			
				if (!FileSynchroniser.isExternalPath(sCurName)) {
					bRestart = true;
					break;
				}			
			}
      
      if (bRestart) {
			  Compiler.executeProcess("", 1000);
      }
      
      if (BaseExplorer.bIsRunningOnServer) {
      	// The server stops before files are overwritten.
      	if (bRestart) BaseServer.stopServer();
      }
      else {
      	bRestart = false;
      }

      FileSynchroniser.writeChangedFiles(htFilenamesWithBytes);
			
			if (BaseExplorer.bIsRunningOnServer) {
				if (bRestart) {
				  // The restart runs in a pool thread after one second, so this method returns
				  // first.
				  ThreadsPool.runOnes(new Runnable() {
		
					  public void run() {
					  	try {
					  		Thread.sleep(1000);
				  			BaseServer.restartServer();
					  	} catch(Exception ex) {
					  		BaseExplorer.showStatus(ex);					  		
					  	}					  		
					  }
				  });
				}
			}
			else {
				if (bRestart) BaseExplorer.restartClient(false);
			}
		}
	}	

	public static long[] getFileDates(VectorOfObjects vecPath) throws Exception {
		long[] arDates = new long[vecPath.size()];

		for(int i = 0; i < vecPath.size(); i++) {
			String sPath = Compiler.validateFilePath((String) vecPath.elementAt(i));
			// Paths that are not external are resolved under HOME_PATH; a missing file leaves its
			// entry at 0.
			File f = new File(((FileSynchroniser.isExternalPath(sPath)) ? "" : Compiler.HOME_PATH) + sPath);

			if (f.exists()) {
			  arDates[i] = f.lastModified();   				
			}
		}
    
		return arDates;
	}

	/**
	 * Returns the bytes of files dated strictly after dateSince. For example, with files dated
	 * t-1, t+5 and t+9 and dateSince t, it returns the last two, and the "" key holds t+9. With no
	 * match, "" holds Date(0).
	 */
	public static Hashtable getChangedFiles(String sPath, Date dateSince) throws Exception {
		sPath = Compiler.isSet(sPath)
		      ? Compiler.validateFolderPath(sPath)
		      : Compiler.HOME_PATH;

		Hashtable htLocalFilenamesWithDate;
		synchronized(BaseProperty.class) {
			// The table is rebuilt when the path changes or an hour has passed; otherwise a hit
			// skips rescanning the tree.
			if ((sLastDatePath == null) || !sLastDatePath.equals(sPath) || (Math.abs(ThreadsPool.currentTimeMillis() - lLastDateTime) > 60 * 60 * 1000)) { 
				htLastDateHt = getFilenamesWithChecksum(sPath, false, true);
				sLastDatePath = sPath;
				lLastDateTime = ThreadsPool.currentTimeMillis();
			}
			htLocalFilenamesWithDate = htLastDateHt;
		}

		Date maxDate = new Date(0);
		Hashtable htToReturn = new Hashtable();  
		 
		for(Enumeration e = htLocalFilenamesWithDate.keys(); e.hasMoreElements();) {
			String sCurKey = (String) e.nextElement(); 
			Date curDate = (Date) htLocalFilenamesWithDate.get(sCurKey);
				
			if (dateSince.before(curDate)) {
				htToReturn.put(sCurKey, Compiler.readFile(sPath + sCurKey));

				if (curDate.after(maxDate)) {
				  maxDate = curDate;
				}					
			}
		}

		// The empty key holds the newest date of the returned files.
		htToReturn.put("", maxDate);
		
		return htToReturn;
	}

	
	/**
	 * Normalises remote names so they compare equal to local keys. Local files with a missing or
	 * different remote checksum are returned with their bytes. Remote-only names get empty arrays.
	 * Example: local {a:5, b:7} and remote {a:5, c:3} return b's bytes and an empty array for c.
	 */
	public static Hashtable getChangedFiles(String sPathDelimitedByComma, Hashtable htRemoteFilenamesWithChecksum, boolean bForClient) throws Exception {
		
		Hashtable htValidated = new Hashtable();
		
		for(Enumeration e = htRemoteFilenamesWithChecksum.keys(); e.hasMoreElements();) {
			String sRemoteFilename = (String) e.nextElement();
			htValidated.put(Compiler.validateFilePath(sRemoteFilename), htRemoteFilenamesWithChecksum.get(sRemoteFilename));
		}
		
		htRemoteFilenamesWithChecksum = htValidated;

		if (!Compiler.isSet(sPathDelimitedByComma)) sPathDelimitedByComma = Compiler.HOME_PATH;		
		
		String sRoot = FileSynchroniser.isExternalPath(sPathDelimitedByComma) ? sPathDelimitedByComma : Compiler.HOME_PATH;
		
		// With bForClient, this is the shared cache itself, so the removal below also prunes it.
		Hashtable htLocalFilenamesWithChecksum = bForClient 
		                                       ? htLocalClientFilenamesWithChecksum
		                                       : getFilenamesWithChecksum(sPathDelimitedByComma, false);
 		Hashtable htToReturn = new Hashtable();
			
		for(Enumeration e = htLocalFilenamesWithChecksum.keys(); e.hasMoreElements();) {
			String sCurKey = (String) e.nextElement(); 
			int iLocalCheckSum = ((Integer) htLocalFilenamesWithChecksum.get(sCurKey)).intValue();
			Integer remoteCheckSum = (Integer) htRemoteFilenamesWithChecksum.get(sCurKey);
				
			if ((remoteCheckSum == null) || (remoteCheckSum.intValue() != iLocalCheckSum)) {
				String sLocalFilePath = sRoot + sCurKey; 
    
				// A 0 checksum for a file that no longer exists drops the entry, and it is
				// reported as empty only if the remote side still lists it.
				if ((iLocalCheckSum == 0) && !new File(sLocalFilePath).exists()) {
					htLocalFilenamesWithChecksum.remove(sCurKey);
    
     		if (remoteCheckSum != null) {
     			htToReturn.put(sCurKey, new byte[] {});
     		}
				}
				else {
					byte[] arBytes = Compiler.readFile(sLocalFilePath);
	
					if (arBytes != null) {
						htToReturn.put(sCurKey, arBytes);
	        }
				}
			}
				
			// Every local name is removed from the remote copy, matched or not, so only
			// remote-only names remain for the loop below.
			htRemoteFilenamesWithChecksum.remove(sCurKey);
		}		

		for(Enumeration e = htRemoteFilenamesWithChecksum.keys(); e.hasMoreElements();) {
			htToReturn.put(e.nextElement(), new byte[] {});
		}
		
	return htToReturn;
	}

	/**
	 * All three overloads funnel into FileSynchroniser, defaulting the root to HOME_PATH and
	 * bFillDates to false.
	 */
	public static void fillFilenamesWithBytesRecursively(String sRelativePath, Hashtable ht, boolean bForClient) throws Exception {
		fillFilenamesWithBytesRecursively(Compiler.HOME_PATH, sRelativePath, ht, bForClient);
	}

	public static void fillFilenamesWithBytesRecursively(String sRoot, String sRelativePath, Hashtable ht, boolean bForClient) throws Exception {
		fillFilenamesWithBytesRecursively(sRoot, sRelativePath, ht, bForClient, false);
	}

	public static void fillFilenamesWithBytesRecursively(String sRoot, String sRelativePath, Hashtable ht, boolean bForClient, boolean bFillDates) throws Exception {
		FileSynchroniser.fillFilenamesWithBytesRecursively(sRoot, sRelativePath, ht, bForClient, bFillDates);
	}

	/**
	 * Delegates with bFillDates false, so the values are checksums rather than dates.
	 */
	public static Hashtable getFilenamesWithChecksum(String sPathDelimitedByComma, boolean bForClient) throws Exception {
		return getFilenamesWithChecksum(sPathDelimitedByComma, bForClient, false);
	}

	public static Hashtable getFilenamesWithChecksum(String sPathDelimitedByComma, boolean bForClient, boolean bFillDates) throws Exception {
		return FileSynchroniser.getFilenamesWithChecksum(sPathDelimitedByComma, bForClient, bFillDates);
	}
	
	/**
	 * Index 0 is "" and token k sits at index k. The speller reads indices below 100 directly and
	 * uses 100 to 103 as the words for the hundreds, thousands, millions and billions places.
	 */
	private static String[] arNumbers = null;

	public static String getNumberInVerbs(int iNumber) throws Exception {
	
		if (arNumbers == null) {
			if (sNumbersInVerbs == null) sNumbersInVerbs = getPropertyValue("SYS_NUMBERS");
			StringTokenizer st = new StringTokenizer(sNumbersInVerbs, ",");
			// One extra slot holds the leading "", so 0 spells as an empty string.
			arNumbers = new String[st.countTokens() + 1];
			
			int iCounter = 0;
		
			arNumbers[iCounter++] = "";
			while(st.hasMoreTokens()) {
				arNumbers[iCounter++] = st.nextToken();				
			}
		}		
		
		boolean bIsNegative = (iNumber < 0);
		if (bIsNegative) iNumber = -iNumber;

		String sToReturn = getNumberInVerbsRecursively(iNumber).trim();
			
		// Only the first letter is upper-cased; a minus sign is prefixed after that.
		if (sToReturn.length() > 0) sToReturn = Character.toUpperCase(sToReturn.charAt(0)) + sToReturn.substring(1);
		if (bIsNegative) sToReturn = "-" + sToReturn;

		return sToReturn.trim();
	}

	/**
	 * Splits by the largest place and recurses. 2345 gives spell(2), then [101], then spell(345),
	 * where 345 gives spell(3), [100] and spell(45). A multiplier of 1 is omitted, so 1500 starts
	 * with [101]. Values at or above Integer.MAX_VALUE yield "".
	 */
	private static String getNumberInVerbsRecursively(int iNumber) throws Exception {
		String sToReturn = "";
		if (iNumber < 100) {
		  sToReturn = arNumbers[iNumber];
		}
		else if (iNumber < 1000) {
		  sToReturn = ((iNumber / 100 < 2) ? "" : getNumberInVerbsRecursively(iNumber / 100) + " ") + arNumbers[100] + " " + getNumberInVerbsRecursively(iNumber % 100); 
		}
		else if (iNumber < 1000000) {
		  sToReturn = ((iNumber / 1000 < 2) ? "" : getNumberInVerbsRecursively(iNumber / 1000) + " ") + arNumbers[101] + " " + getNumberInVerbsRecursively(iNumber % 1000); 
		}
		else if (iNumber < 1000000000) {
		  sToReturn = ((iNumber / 1000000 < 2) ? "" : getNumberInVerbsRecursively(iNumber / 1000000) + " ") + arNumbers[102] + " " + getNumberInVerbsRecursively(iNumber % 1000000); 
		}
		else if (iNumber < Integer.MAX_VALUE) {
		  sToReturn = ((iNumber / 1000000000 < 2) ? "" : getNumberInVerbsRecursively(iNumber / 1000000000) + " ") + arNumbers[103] + " " + getNumberInVerbsRecursively(iNumber % 1000000000); 
		}
		
		return sToReturn;
	}
	
	public static void synchronizeAttachmentsFrom(String sFromUrl, Class cl) throws Exception {
		
		BaseInitialSettings settings = BaseInitialSettings.getInitialSettings();
		// Connects to the remote server under SYS_DB_SYNCHRONIZER, using the synchroniser setting
		// from the initial settings.
		IRMIClient rmiClient = RMIClient.getRmiClient(sFromUrl, BaseProperty.class.getName(), "SYS_DB_SYNCHRONIZER", settings.sDbSynchronizer);
		
    // The remote side supplies its own attachment path for the class, which is mirrored into the
    // local attachment path.
    BaseServer.synchronizeFilesFrom(sFromUrl, BaseProperty.getAttachmentPath(cl.getName()), (String) rmiClient.callSynchron("getAttachmentPath", cl.getName()), false);
	}
}
