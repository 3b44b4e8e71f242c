/*
 * Limits the size of a log table: on insert it cuts over-long "sText" values, and after insert,
 * once the row count exceeds MAX_LOG_SIZE, it deletes the oldest rows down to three quarters of
 * the limit. Before deleting, it can append those rows to a CSV backup. A static periodic task
 * refreshes the limit from the settings.
 */
package jalrenix.base.server;

import sellefen.db.client.IColumn;
import sellefen.db.client.IDatabase;
import sellefen.db.server.Database;
import sellefen.util.Compiler;
import sellefen.util.ThreadsPool;

import jalrenix.base.BaseInitialSettings;
import jalrenix.base.BaseTreeItem;
import jalrenix.base.actions.BaseActionAddEdit;
import jalrenix.base.actions.BaseActionExportToCSV;
import jalrenix.base.client.BaseExplorer;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Date;

public class BaseLogListener extends BaseObjectWithChildsListener {

	/**
	 * Replaced by the settings value, with a floor of 1000, whenever that value is positive.
	 */
	static int MAX_LOG_SIZE = 30000;// The maximum number of log records

	static {
		ThreadsPool.addPeriodicRunnable(new Runnable() {
			public void run() {
				try {
					BaseInitialSettings settings = BaseInitialSettings.getInitialSettings();
					// An iMaxLogCount of 500 gives 1000, while 0 keeps the current limit.
					if (settings.iMaxLogCount > 0)
						MAX_LOG_SIZE = Math.max(1000, settings.iMaxLogCount);
				} catch (Exception ex) {
					BaseExplorer.showStatus(ex);
				}
			}
		}, 3000);// Periodically refresh the limit from the settings
	}

public BaseLogListener(Class cl) throws Exception {
	super(cl);
}
public void addingObjects(int[] positions, Object[] objects) throws Exception {
	IColumn colText = db.getColumn("sText");
	if (colText != null) {
		String[] arText = (String[])colText.readArrayFromObjects(objects);
		for (int i=0; i<objects.length; i++) {
			// Text is capped at 100 characters per allowed record: at 30000 records, 3,000,000
			// characters, plus a suffix that gives the number of characters cut.
			int iMaxLength = MAX_LOG_SIZE * 100;
			if (arText[i] != null && arText[i].length() > iMaxLength)
				colText.writeValuesFromString(objects[i], arText[i].substring(0, iMaxLength) + "... (text too long, cutting " + (arText[i].length() - iMaxLength) + " chars)");
		}
	}
	// Truncation happens before the superclass sees the objects.
	super.addingObjects(positions, objects);
}
public void addedObjects(int[] positions) throws Exception {
	super.addedObjects(positions);
	if (db.size() > MAX_LOG_SIZE) {
		if (Compiler.byDebugDepth > 1) {
			System.out.println("Max log size reached (" + Compiler.getSimpleClassName(db.getClassOfObjects()) + "). Deleting the 1/4 of logs...");
		}
		// The first positions of this list, ordered by iCreationDate, are taken as the ones to
		// remove.
		int[] allPos = db.search(db.getClassOfObjects().newInstance(), "", "iCreationDate");
		// keep 3/4 of MAX_LOG_SIZE and delete the oldest of the rest
		int[] posToDel = new int[allPos.length - MAX_LOG_SIZE * 3 / 4];
		System.arraycopy(allPos, 0, posToDel, 0, posToDel.length);
		// The backup is written before the delete, while the rows can still be read.
		BaseLogListener.saveLogBackup(db, posToDel);
		db.delete(posToDel);
	}
}
public static void saveLogBackup(IDatabase db, int[] arPosToDel) throws Exception {
	if (BaseInitialSettings.getInitialSettings().bSaveLogBackup) {
		// The backup file is <db dir>Backup/<simple class name>.csv. Past 100,000,000 bytes it is
		// zipped to a file with a timestamp in its name and emptied, and new rows are then
		// appended.
		String sFileBase = Database.getDbDirectory() + "Backup" + File.separator + Compiler.getSimpleClassName(db.getClassOfObjects());
		File fileBackup = new File(sFileBase + ".csv");
		if (!fileBackup.exists())
			Compiler.writeFile(fileBackup.getPath(), new byte[0]);
		else if (fileBackup.length() > 100000000) {
			Compiler.zipFile(fileBackup.getPath(), sFileBase + Compiler.getDateFormat("yy_MM_dd_HH_mm").format(new Date()) + ".zip");
			Compiler.writeFile(fileBackup.getPath(), new byte[0]);
		}
		int iManagableId = BaseTreeItem.getManagableIdFromClass(db.getClassOfObjects());
		// The last argument tells the exporter whether the file already has content.
		byte[] arBytes = new BaseActionExportToCSV().getCSV(arPosToDel, iManagableId, BaseActionAddEdit.getAllAttributePos(iManagableId), fileBackup.length() > 0);
		FileOutputStream fout = new FileOutputStream(fileBackup, true);
		try {
			fout.write(arBytes);
			fout.flush();
		} finally {
			fout.close();
		}
	}
}
}
