/*
 * Static helpers for syncing local files with a server. getChangedFiles sends the server, over
 * RMI, either a table of local names and checksums or a date. It then prefixes each returned name
 * with the local root and drops names that resolve outside that root. writeChangedFiles writes or
 * deletes each named file. getFilenamesWithChecksum walks comma-separated paths through
 * fillFilenamesWithBytesRecursively, subtracts paths marked with "!", and turns file bytes into
 * checksums unless dates are requested.
 */
package sellefen.util;

import sellefen.as.client.IConnectionToServer;
import sellefen.rmi.client.IRMIClient;
import sellefen.rmi.client.RMIClient;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

public final class FileSynchroniser {

	private FileSynchroniser() {}

	public static Hashtable getChangedFiles(
		IConnectionToServer fromConn, String sLocalPath, String sRemotePath,
		Date dateSince) throws Exception {
		IRMIClient rmiClient = RMIClient.getRmiClient(fromConn,
			"jalrenix.base.BaseProperty");

		Hashtable ht;// Hashtable<Filename(String), Checksum(Integer)>
		if (dateSince==null) {
			ht = getFilenamesWithChecksum(sLocalPath,false);
			// With no date, the full local checksum table goes to the server along with Boolean
			// false.
			ht = (Hashtable)rmiClient.callSynchron(
					"getChangedFiles", sRemotePath, ht, new Boolean(false));
		} else {
			ht = (Hashtable)rmiClient.callSynchron(
					"getChangedFiles", sRemotePath, dateSince);
			// The reply holds an extra entry under the empty key; it is taken out so that it is
			// not turned into a file path below.
			dateSince = (Date)ht.remove("");
		}
		// An absolute or drive-style local path becomes the root; otherwise names are resolved
		// against HOME_PATH.
		String sRoot = isExternalPath(sLocalPath)
		               ? Compiler.validateFolderPath(sLocalPath)
		               : Compiler.HOME_PATH;
		Hashtable htCorrected = new Hashtable();
		String sCanonicalRoot = new File(sRoot).getCanonicalPath();
		for (Enumeration e = ht.keys(); e.hasMoreElements();) {
			String sCurKey = (String)e.nextElement();
			Object value = ht.get(sCurKey);
			// Guards against names that escape the root: with canonical root "/data/app", the key
			// "../x" canonicalizes to "/data/x", which does not start with "/data/app/", so it is
			// skipped.
			if (!isInsideFolder(sCanonicalRoot, sRoot+sCurKey)) {
				if (Compiler.byDebugDepth>0)
					System.out.println("skipping "+sCurKey);
				continue;
			}
			htCorrected.put(sRoot+sCurKey, value);
		}
		return htCorrected;
	}

	private static boolean isInsideFolder(String sCanonicalRoot, String sPath)
		throws IOException {
		String sTarget = new File(sPath).getCanonicalPath();
		// Appending the separator stops a sibling such as "/data/app2" from passing as being
		// inside "/data/app".
		String sPrefix = sCanonicalRoot.endsWith(File.separator)
		                 ? sCanonicalRoot : sCanonicalRoot + File.separator;
		return sTarget.equals(sCanonicalRoot) || sTarget.startsWith(sPrefix);
	}

	public static void writeChangedFiles(Hashtable htFilenamesWithBytes) throws
		Exception {
		for (Enumeration e = htFilenamesWithBytes.keys(); e.hasMoreElements(); ) {
			String sCurName = (String)e.nextElement();
			byte[] curBytes = (byte[])htFilenamesWithBytes.get(sCurName);
			File f = new File(
					(isExternalPath(sCurName) ? "" : Compiler.HOME_PATH) + sCurName);
			String sAction = "deleting";
			// An empty array means the file is to be deleted, and the result of delete is ignored;
			// each value must be a non-null byte array.
			if (curBytes.length == 0) {
				if (f.exists()) f.delete();
			} else {
				sAction = "adding";
				Compiler.writeFile(f.getPath(), curBytes);
			}
			if (Compiler.byDebugDepth>0)
				System.out.println(sAction+" "+Compiler.getHomeStriped(f.getPath()));
		}
	}

	public static boolean isExternalPath(String sPath) {
		// Examples: "/tmp" and "C:\x" count as external, while ":x" does not, because a colon at
		// index 0 is not accepted.
		return sPath.startsWith("/") || sPath.indexOf(":")>0;
	}

	public static Hashtable getFilenamesWithChecksum(
		String sPathDelimitedByComma,
		boolean bForClient) throws Exception {
		return getFilenamesWithChecksum(sPathDelimitedByComma, bForClient,
                                        false);
	}

	public static Hashtable getFilenamesWithChecksum(
		String sPathDelimitedByComma,
		boolean bForClient, boolean bFillDates) throws Exception {
		// Hashtable<Filename(String), Checksum(Integer)>
		Hashtable ht = new Hashtable();
		// An empty string walks all of HOME_PATH.
		if (sPathDelimitedByComma.length()!=0) {
			Hashtable htToAvoid = new Hashtable();
			StringTokenizer st = new StringTokenizer(sPathDelimitedByComma, ",");
			int iTokenCount=0;
			while (st.hasMoreTokens()) {
				String sCurPath=st.nextToken().trim();
				boolean bAvoid=false;
				if (sCurPath.startsWith("!")) {
					sCurPath = sCurPath.substring(1);
					bAvoid=true;
				}
				String sRoot = Compiler.HOME_PATH;
				if (isExternalPath(sCurPath)) {
					// An external path is accepted only as the single token: both "/a,b" and
					// "b,/a" throw. The "!" is stripped first, so "!/a" alone also counts.
					if (st.hasMoreTokens() || iTokenCount>0) {
						throw new HandledException("Multiple external folders are not supported");
					}
					sRoot = sCurPath ;
					sCurPath = "";
				}
				iTokenCount++;
				fillFilenamesWithBytesRecursively(
						sRoot, sCurPath, bAvoid ? htToAvoid : ht, bForClient, bFillDates);
			}
			// Exclusions are subtracted only after every token is walked, so the order of tokens
			// does not matter.
			for (Enumeration en=htToAvoid.keys(); en.hasMoreElements();) {
				ht.remove(en.nextElement());
			}
		} else {
			fillFilenamesWithBytesRecursively(
					Compiler.HOME_PATH, "", ht, bForClient, bFillDates);
		}
		if (!bFillDates) {
			// Only the values of existing keys are replaced, so the key set being enumerated stays
			// the same.
			for (Enumeration e = ht.keys(); e.hasMoreElements(); ) {
				Object curKey = e.nextElement();
				byte[] curBytes = (byte[])ht.get(curKey);
				ht.put(curKey, new Integer(VectorOfBytes.getChecksum(curBytes)));
			}
		}
		return ht;
	}

	public static void fillFilenamesWithBytesRecursively(String sRelativePath,
		Hashtable ht, boolean bForClient) throws Exception {
		fillFilenamesWithBytesRecursively(Compiler.HOME_PATH, sRelativePath,
              ht, bForClient);
	}

	public static void fillFilenamesWithBytesRecursively(String sRoot,
		String sRelativePath, Hashtable ht,
		boolean bForClient) throws Exception {
		fillFilenamesWithBytesRecursively(
				sRoot, sRelativePath, ht, bForClient, false);

	}

	public static void fillFilenamesWithBytesRecursively(String sRoot,
		String sRelativePath, Hashtable ht,
		boolean bForClient, boolean bFillDates) throws Exception {
		sRoot = Compiler.validateFolderPath(sRoot);
		sRelativePath = Compiler.validateFilePath(sRelativePath);
		File f = new File(sRoot + sRelativePath);
		if (f.isDirectory()) {
			// A directory whose path ends in "backup" (in any case) or "temp", or in "server" when
			// walking for a client, is skipped along with everything inside it.
			if ((sRelativePath.toLowerCase().endsWith("backup")
				|| sRelativePath.endsWith("temp")
				|| (bForClient && sRelativePath.endsWith("server")))) {
				return;
			} // ignore
			String[] childs = f.list();
			if ((sRelativePath.length() > 0
				 && !sRelativePath.endsWith(File.separator))) {
				// Adds a separator so that child names join as "dir/child" rather than "dirchild".
				sRelativePath += File.separatorChar;
			}
			for (int i = 0; i < childs.length; i++) {
				fillFilenamesWithBytesRecursively(
						sRoot, sRelativePath+childs[i], ht, bForClient, bFillDates);
			}
		} else {
			// Since && binds tighter than ||, a file is skipped in any of these cases. It lies
			// directly in HOME_PATH and is not base.jar. It is any Thumbs.db. For a client, its
			// relative path has no dot anywhere or ends in .java.
			if ((Compiler.isSet(sRoot) && sRoot.equals(Compiler.HOME_PATH))
					&& sRelativePath.indexOf(File.separatorChar)<0
					&& !sRelativePath.equals("base.jar")
					|| sRelativePath.endsWith("Thumbs.db")
					|| (bForClient && (sRelativePath.indexOf('.')==-1
					|| sRelativePath.endsWith(".java"))))
				return; // ignore
			if (bFillDates) {
				ht.put(sRelativePath, new Date(f.lastModified()));
			} else {
				byte[] ar = Compiler.readFile(f.getPath());
				// Files that read back as null are left out of the table.
				if (ar != null)
					ht.put(sRelativePath, ar);
			}
		}
	}

}
