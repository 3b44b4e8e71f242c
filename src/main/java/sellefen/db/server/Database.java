/*
 * Keeps every object of one persistent class as column arrays indexed by integer position, with a
 * parallel timestamp vector recording whether each position holds an object, was deleted or is
 * reserved. That state is saved to a zipped main file with rotating backups, plus small numbered
 * change files written in between. One instance per class is created lazily through getDatabase; a
 * class whose superclass implements IPersistentParent gets a child database that shares the
 * parent's positions, timestamps and lock. Public add, update, delete, search and sort calls take
 * the shared lock, notify an optional listener and may run inside a transaction spanning linked
 * databases. The nested DatabaseSynchronizer exchanges changes between two installations over RMI
 * by comparing per-position timestamps, and can hand out reserved positions so a peer can add
 * objects without collisions.
 */
package sellefen.db.server;

import sellefen.as.client.ConnectionToServer;
import sellefen.db.client.DatabaseConnection;
import sellefen.db.client.IColumn;
import sellefen.db.client.IDatabase;
import sellefen.db.client.IDatabaseListener;
import sellefen.db.server.sortable.SortableInt;
import sellefen.rmi.client.IRMIClient;
import sellefen.rmi.client.RMIClient;
import sellefen.rmi.server.RMIServlet;
import sellefen.util.Compiler;
import sellefen.util.HandledException;
import sellefen.util.IProcessorWithoutReturn;
import sellefen.util.ObjectSerializer;
import sellefen.util.StackOfIntegers;
import sellefen.util.ThreadsPool;
import sellefen.util.VectorOfIntegers;
import sellefen.util.VectorOfObjects;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.net.ConnectException;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import java.util.zip.ZipInputStream;

/**
 * Position 0 is never used: its timestamp is forced to 0 on load and isPositionExisting rejects
 * it, so valid positions start at 1. A timestamp above 0 means the object exists and holds its
 * last change second. A negative value is minus the deletion second, 0 is a free slot, and a value
 * below RESERVED_LIMIT encodes the peer database that reserved the slot.
 */
public final class Database implements IDatabase{

	public static final String DB_SYNCHRONIZER="SYS_DB_SYNCHRONIZER";
	/**
	 * Loaded databases keyed by class name; filled only by getDatabase and read by the static
	 * write, list and synchronization helpers.
	 */
	private static transient Hashtable htClassnameWithLoadedDatabase=new Hashtable();
	/**
	 * Relative directory for data files, with dots turned into path separators, so db.base_db
	 * becomes db/base_db on a slash-separated system.
	 */
	private static String sDbDirectory=new String("db.base_db").replace('.',File.separatorChar);
	private final transient String sBaseFileName;
	/**
	 * Columns keyed by saveable field name; for a child database these are only the fields
	 * declared in the subclass.
	 */
	private final transient Hashtable htColumnNamesWithColumn=new Hashtable();
	/**
	 * One entry per position, so its size is getMaxSize(); see the class comment for the meaning
	 * of the values.
	 */
	private transient VectorOfIntegers vecTimeStamps=new VectorOfIntegers();
	/**
	 * Second of the last add, update or delete for each position, deletions included;
	 * getChangedPositions scans it. It is grown lazily by checkChangeTimeArray whenever
	 * vecTimeStamps has grown.
	 */
	private transient int[] arChangeTime=new int[0];
	private final transient Class classOfObjects;
	private final transient String sClassOfObjects;
	private transient IDatabaseListener listener=null;
	/**
	 * Millisecond time of the first change not yet in the main file, 0 when everything is saved;
	 * set by setDbChanged and cleared at the start of writeToFile.
	 */
	private transient long lUnsavedSinceTime=0;
	private transient long lLastChangedTime=System.currentTimeMillis();
	/**
	 * Last access time; the periodic task compares it with the save interval to prefer a full
	 * write once the database has gone idle.
	 */
	private transient long lLastUsedTime=0;
	/**
	 * Scratch marker array used as a set without clearing: position p is in the current set when
	 * temporaryArray[p] equals the current id, and each getTempId call starts a fresh empty set.
	 */
	private transient int[] temporaryArray=new int[0];
	private transient int iNextTempId=0;
	/**
	 * Cache of existing positions, rebuilt on demand and set to null by each add, delete, rollback
	 * or restore that changes which positions exist.
	 */
	private transient int[] tempExistingPositions=null;
	/**
	 * Together with vecDeletingPositions, lets delete be re-entered from a listener without
	 * deleting the same positions twice.
	 */
	private transient boolean bIsInDelete=false;
	private transient VectorOfIntegers vecDeletingPositions=new VectorOfIntegers();
	private transient Database parentDb=null;
	private transient Object synchronisationObject=null;
	/**
	 * Positions and their previous timestamps recorded during a transaction, appended in matching
	 * order and replayed backwards by rollbackTransaction.
	 */
	private transient VectorOfIntegers vecRollbackTimestampPositions=new VectorOfIntegers();
	private transient VectorOfIntegers vecRollbackTimestampValues=new VectorOfIntegers();
	/**
	 * Positions a remote main database reserved for this installation; when bReserveRequired is
	 * set, new objects may only take positions popped from here.
	 */
	private transient StackOfIntegers stReservedFromRemotePos;
	private transient boolean bReserveRequired=false;
	/**
	 * Positions handed out by reservePositionsForAdd during the current add but not yet stored, so
	 * a nested reservation, for example from a listener, skips them.
	 */
	private transient int[] arTempReservedPos=null;
	public static final String BACKUP_ENDING="Backup";
	/**
	 * Shared output buffer for methods that collect positions; checkTempSize must be called before
	 * filling it.
	 */
	private VectorOfIntegers.FixedArrayOfIntegers farTemp=new VectorOfIntegers.FixedArrayOfIntegers(0);
	/**
	 * Timestamps below this mark a reservation; the stored value is RESERVED_LIMIT minus the
	 * reserving database id, so id 5 is kept as -2000000005.
	 */
	private static final int RESERVED_LIMIT=-2000000000;
	/**
	 * Upper bound on positions, 0 for no bound.
	 */
	private transient int iMaxAllowedSize=0;
	/**
	 * bWriteInProgress and bWriteTransientInProgress make getSynchronizationObjectForChange hold
	 * back writers for up to 5 seconds while a save takes its snapshot; bSavingInProgress keeps
	 * two full writes of one database from overlapping.
	 */
	private transient boolean bWriteInProgress;
	private transient boolean bWriteTransientInProgress;
	private transient boolean bSavingInProgress;
	/**
	 * Longest time in seconds that changes may stay only in incremental change files before the
	 * periodic task forces a full write.
	 */
	private static transient int iMaxSaveSec=60;
	/**
	 * Minimum age in seconds of a deletion before reservePositionsForAdd may reuse its position.
	 */
	private transient int iMinOverwriteSec=60*60;
	/**
	 * Number of rotating backup files, clamped to 1..10 in getBackupFileNames.
	 */
	public static int BACKUP_FILES_COUNT=3;
	private transient ColumnId colId=new ColumnId();
	private static final String TRANSIENT_ENDING="_transient";
	/**
	 * Second up to which changes are covered by the main file or an incremental change file; the
	 * next incremental file holds changes from here on.
	 */
	private transient int iSavedUntil=ThreadsPool.currentTimeSeconds();
	/**
	 * Number used as the name of the next incremental change file, 0 after a full write.
	 */
	private transient int iChangeNumber=0;
	/**
	 * Set at shutdown by writeDatabasesToFiles(true); checkExited then rejects further changes and
	 * the periodic task no longer saves.
	 */
	private transient boolean bIsExited;
	/**
	 * Objects queued by addAsynchron, added by the periodic task in one batch.
	 */
	private final transient VectorOfObjects vecToAdd=new VectorOfObjects();

	/**
	 * Maps a superclass to the subclass registered by replaceParentByChild, so asking for the
	 * superclass returns the subclass database.
	 */
	private static final Hashtable htParentByChildReplacement=new Hashtable();

	/**
	 * Returns the single database for a class, creating it on first use. The map lookup is
	 * repeated inside a lock on the class so two threads cannot build two instances. A registered
	 * child replacement is loaded instead and stored under the requested name as well. Building a
	 * database can load its parent database recursively.
	 */
	static Database getDatabase(Class classOfObjects)throws Exception{
		Object db=htClassnameWithLoadedDatabase.get(classOfObjects.getName());
		
		if(db==null){
			synchronized (classOfObjects) {
				db=htClassnameWithLoadedDatabase.get(classOfObjects.getName());
				
				if(db==null){
					Class clChild=(Class)htParentByChildReplacement.get(classOfObjects);
					
					if(clChild!=null)
						db=getDatabase(clChild);
					else
						db=new Database(classOfObjects);
					
					htClassnameWithLoadedDatabase.put(classOfObjects.getName(),db);
				}
			}
		}
		
		return (Database)db;
	}

	
	/**
	 * Afterwards getDatabase(parent) returns the database of clChild; the call must come before
	 * the parent database is first requested, since loaded databases are cached.
	 */
	public static void replaceParentByChild(Class clChild){
		htParentByChildReplacement.put(clChild.getSuperclass(),clChild);
	}

	
	public Class getClassOfObjects() {
		return classOfObjects;
	}

	private static boolean bWriteFilesInProgress=false;
	private transient boolean bIsInTransaction;

	public static void writeDatabasesToFiles()throws Exception{
		writeDatabasesToFiles(false);
	}

	/**
	 * Writes every loaded database that has unsaved changes. With bExit each database is first
	 * marked exited under its lock, so later changes throw and the periodic task stops saving. A
	 * call that finds the static flag set, because another write-all is running, returns without
	 * writing.
	 */
	public static void writeDatabasesToFiles(boolean bExit)throws Exception{
		if(bExit){
			Enumeration e=htClassnameWithLoadedDatabase.elements();
			
			while(e.hasMoreElements()){
				Database db=(Database)e.nextElement();

				synchronized (db.getSynchronizationObject()) {
					db.bIsExited=true;
				}
			}
		}

		if(!bWriteFilesInProgress){
			bWriteFilesInProgress=true;

			try{
				Enumeration e=htClassnameWithLoadedDatabase.elements();
				
				while(e.hasMoreElements())((Database)e.nextElement()).writeToFile();
			}finally{
				bWriteFilesInProgress=false;
			}
		}
	}

	/**
	 * Snapshot of the databases loaded at call time.
	 */
	public static IDatabase[] getAllDatabases()throws Exception{
		VectorOfObjects vec=new VectorOfObjects();
		Enumeration e=htClassnameWithLoadedDatabase.elements();

		while(e.hasMoreElements())vec.addElement(e.nextElement());

		IDatabase[] ar=new IDatabase[vec.size()];

		System.arraycopy(vec.getArray(),0,ar,0,ar.length);

		return ar;
	}

	/**
	 * Writes the whole database to its main file when changes are pending. The timestamp vector
	 * and columns are trimmed, then serialized and zipped in parallel pool tasks while
	 * bWriteInProgress holds back writers. The current file is then moved into a backup slot and
	 * replaced, and the transient change path is written with null content. On failure the unsaved
	 * marker is restored so a later run retries.
	 */
	private void writeToFile()throws Exception{
		synchronized (sBaseFileName) {
		// Waits for a save already running on another thread; an interrupt ends the wait early.
		try {
			while(bSavingInProgress) Thread.sleep(50);
		} catch (Exception e2) {
		}

		if(lUnsavedSinceTime>0){
			bSavingInProgress=true;

			try{
				ByteArrayOutputStream baout=new ByteArrayOutputStream();
				
				synchronized (getSynchronizationObject()) {
					bWriteInProgress=true;
				}
	
				long lStartTime=ThreadsPool.currentTimeMillis();
	
				try{
					// Cleared before the snapshot, so a change made while writing sets it again
					// and triggers another save.
					lUnsavedSinceTime=0;
					setDbUsed();
					addLog("w");
	
					// Trimming keeps one slot past the last used position; deleted and reserved
					// positions are nonzero and count as used. Example: size 100 with the last
					// nonzero timestamp at 40 shrinks the vector and every column to 41.
					int iMaxUsedPos=0;
	
					for(int i=0;i<vecTimeStamps.size();i++){
						if(vecTimeStamps.elementAt(i)!=0){
							iMaxUsedPos=i;
						}
					}
					//good if at least one empty object exists
					iMaxUsedPos++;
	
					if(iMaxUsedPos<vecTimeStamps.size()){
						vecTimeStamps.setSize(iMaxUsedPos);
	
						Enumeration eColumns=htColumnNamesWithColumn.elements();
	
						while(eColumns.hasMoreElements()){
							IColumn curCol=(IColumn)eColumns.nextElement();
							curCol.setArraySize(iMaxUsedPos);
						}
					}
	
					// Entries are name and value pairs: one per column, then the timestamp vector
					// under "sys info", then the remote reservation stack under "sys reserved"
					// when reservations are required; readFile recognizes these names.
					Vector vecToWrite=new Vector();
	
					for(Enumeration eNames=htColumnNamesWithColumn.keys();eNames.hasMoreElements();){
						String sCurKey=(String)eNames.nextElement();
						Object[] ar=new Object[]{sCurKey, htColumnNamesWithColumn.get(sCurKey)};
						vecToWrite.addElement(ar);

					}
	
					vecToWrite.addElement(new Object[]{"sys info", vecTimeStamps});
	
					if(stReservedFromRemotePos!=null && bReserveRequired){
						vecToWrite.addElement(new Object[]{"sys reserved", stReservedFromRemotePos});
					}
	
					ObjectOutputStream obOut=new ObjectOutputStream(baout);
	
					// The entry count goes first, in this stream's own block, so readFile knows
					// how many entries follow.
					obOut.writeInt(vecToWrite.size());
					obOut.flush();
	
					final byte[][] arElementBytes=new byte[vecToWrite.size()][];
					final int[] arCount=new int[1];
					final Throwable[] arEx=new Exception[1];
	
					// Each entry is zipped on a pool thread. The loop below polls the shared
					// counter every 10 ms until all tasks have finished, then rethrows a recorded
					// exception and treats any missing result as a failed write.
					for(int iElement=0;iElement<arElementBytes.length;iElement++){
						final int iIndex=iElement;
	
						ThreadsPool.runOnes(new Runnable() {
							public void run() {
								try{
									arElementBytes[iIndex]=(new ObjectSerializer()).getZipped(vecToWrite.elementAt(iIndex));
								}catch(Throwable ex){
									arEx[0]=ex;
								}finally{
									synchronized (arCount) {
										arCount[0]++;
									}
								}
							}
						});
					}
	
					while(arCount[0]<arElementBytes.length){
						Thread.sleep(10);
					}
					
					if(arEx[0]!=null)throw(Exception)arEx[0];
					
					for(int iElement=0;iElement<arElementBytes.length;iElement++){
						if(arElementBytes[iElement]==null){
							throwException("Error writing");
						}
					}

					vecToWrite.clear();
					
					// Each entry gets a fresh ObjectOutputStream with its own stream header, which
					// is why readFile opens a new ObjectInputStream per entry on the same
					// underlying stream.
					for(int iElement=0;iElement<arElementBytes.length;iElement++){
						obOut=new ObjectOutputStream(baout);
						
						obOut.writeObject(arElementBytes[iElement]);
						arElementBytes[iElement]=null;
					}
					
					obOut.reset();
					obOut.flush();
				}finally{
					// Writers may go on once the in-memory snapshot is complete; the file work
					// below only uses the byte array.
					bWriteInProgress=false;
				}
	
	            byte[] arBytes=baout.toByteArray();
	            baout=null;
	        	// The bytes pass through ConnectionToServer.ende, with the class name's bytes as
	        	// second argument, before reaching disk; getInputStreams applies the same call
	        	// when a plain zip read fails.
	        	ConnectionToServer.ende(arBytes,getClass().getName().getBytes());
	
				synchronized (sBaseFileName) {
		            File oldFile=new File(sBaseFileName);
					if (oldFile.exists()){
						// The current file moves into the first missing backup slot, or else into
						// the least recently modified one, so backups rotate; if the rename fails
						// the file is copied instead.
						String[] arBackupFileNames=getBackupFileNames();
						
						int iIndexToWrite=0;
						long lLastModified=Long.MAX_VALUE;
	
						for(int i = 0; i<arBackupFileNames.length; i++){
							File f=new File(arBackupFileNames[i]);
	
							if (!f.exists()){
								iIndexToWrite=i;
								break;
							}
	
							if (f.lastModified()<lLastModified){
								iIndexToWrite=i;
								lLastModified=f.lastModified();
							}
						}
	
						File backupFile=new File(arBackupFileNames[iIndexToWrite]);
						if (backupFile.exists()) backupFile.delete();
						if (!oldFile.renameTo(backupFile)){
							sellefen.util.Compiler.copyFiles(sBaseFileName,arBackupFileNames[iIndexToWrite]);
						}
					}
	
					sellefen.util.Compiler.writeFile(sBaseFileName, arBytes);
					sellefen.util.Compiler.writeFile(sBaseFileName+TRANSIENT_ENDING, null);
				}
	
	            // Restarts incremental numbering and counts everything changed before lStartTime
	            // as saved; changes made during the write stay newer than iSavedUntil.
	            iChangeNumber=0;
				iSavedUntil=(int)(lStartTime/1000);
				checkDebug(lStartTime);
			}catch(Exception ex){
				System.out.println("Error writing "+classOfObjects.getName()+": "+ex);
				// Restores the unsaved marker only if no change has set it meanwhile, so the
				// periodic task retries.
				if(lUnsavedSinceTime==0)lUnsavedSinceTime=ThreadsPool.currentTimeMillis();
				throw ex;
			}finally{
				bSavingInProgress=false;
			}
		}
		}
	}

	/**
	 * Backup files live in a sibling directory named like the data directory plus BACKUP_ENDING.
	 * The first name is the plain file name and the rest add _1, _2 and so on: with
	 * BACKUP_FILES_COUNT 3 and file x the names are x, x_1 and x_2 in that directory. Both
	 * directories are created when missing.
	 */
	private String[] getBackupFileNames(){
		File dir=new File(sBaseFileName.substring(0, sBaseFileName.lastIndexOf(File.separatorChar)));
		if (!dir.exists())dir.mkdirs();

		File backupDir=new File(dir+Database.BACKUP_ENDING);
		if (!backupDir.exists())backupDir.mkdirs();

		String s=backupDir.getPath()+sBaseFileName.substring(sBaseFileName.lastIndexOf(File.separatorChar));

		
		String[] arNames=new String[Math.max(1,Math.min(10,BACKUP_FILES_COUNT))];
		
		arNames[0]=s;
		
		for(int i=1;i<arNames.length;i++)arNames[i]=s+"_"+i;
		
		return arNames;
	}

	/**
	 * Loads the database for one class: reads the main file or, if that fails or holds no
	 * timestamp entry, the newest nonempty backup. It then builds or adapts one column per
	 * saveable field, replays incremental change files, clears data at positions without objects
	 * and schedules the periodic save task. Array, anonymous, primitive and interface classes are
	 * rejected.
	 */
	private Database(Class classOfObjects)throws Exception{
		if(classOfObjects.isArray()
				|| classOfObjects.isAnonymousClass()
				|| classOfObjects.isPrimitive()
				|| classOfObjects.isInterface()){
			throw new HandledException("Database-class not valid: "+classOfObjects);
		}

		this.classOfObjects=classOfObjects;
		sClassOfObjects=classOfObjects.getName();

		colId.init(null,this);

		Class parentClass=classOfObjects.getSuperclass();

		// A root database locks on itself; a child uses its parent's lock, so both change
		// together.
		synchronisationObject=this;

		if(sellefen.util.IPersistentParent.class.isAssignableFrom(parentClass)){
			parentDb=Database.getDatabase(parentClass);
			synchronisationObject=parentDb.getSynchronizationObject();
		}

		sBaseFileName=Compiler.HOME_PATH+sDbDirectory+File.separatorChar+classOfObjects.getName().replace('.','_');

		// A root database stores all public fields, inherited ones included; a child stores only
		// its declared fields, since the inherited ones live in the parent database.
		Field[] fields=
			parentDb==null
			? classOfObjects.getFields()
			: classOfObjects.getDeclaredFields();
		Hashtable htFieldNamesWithFields=new Hashtable();

		for(int i=0;i<fields.length;i++){
			if(Compiler.fieldIsSaveable(fields[i])){
				htFieldNamesWithFields.put(fields[i].getName(),fields[i]);
			}
		}

		addLog("r");

		Throwable readException=null;
		// readFile replaces vecTimeStamps only when it finds a "sys info" entry, so an unchanged
		// reference means nothing usable was read.
		VectorOfIntegers oldEmptyVec=vecTimeStamps;
		
		try{
			readFile(htFieldNamesWithFields,sBaseFileName);
		}catch(Throwable ex){
			readException=ex;
		}

		synchronized (getSynchronizationObject()) {
			if(readException!=null || vecTimeStamps==oldEmptyVec){
				String[] arBackupFileNames=getBackupFileNames();
				
				// Picks the most recently modified nonempty backup; a failed restore is only
				// reported, and the database goes on with whatever was read.
				int iIndexToRestore=-1;
				long lLastModified=0;
				
				for(int i=0;i<arBackupFileNames.length;i++){
					File f=new File(arBackupFileNames[i]);
					
					if(f.exists() && f.lastModified()>lLastModified && f.length()>0){
						iIndexToRestore=i;
						lLastModified=f.lastModified();
					}
				}
	
				if(iIndexToRestore>-1){
					System.out.println();
					System.out.println("restoring from "+arBackupFileNames[iIndexToRestore]);
					
					try{
						readFile(htFieldNamesWithFields,arBackupFileNames[iIndexToRestore]);
						System.out.println("restoring complete successfully "+arBackupFileNames[iIndexToRestore]);
					}catch(Exception eRestore){
						System.out.println("restoring failed "+arBackupFileNames[iIndexToRestore]);
					}
				}
			}
	
			// Position 0 stays never used, whatever the file contained.
			if(vecTimeStamps.size()==0)vecTimeStamps.add(0);
			else vecTimeStamps.setElementAt(0,0);
	
			int[] existingPos=getCachedExistingPositions();
	
			for(Enumeration eFieldNames=htFieldNamesWithFields.keys();eFieldNames.hasMoreElements();){
				String sCurName=(String)eFieldNames.nextElement();
				Field curField=(Field)htFieldNamesWithFields.get(sCurName);
				IColumn oCurColumn=(IColumn)htColumnNamesWithColumn.get(sCurName);
				String sClassName=curField.getType().getName();
				// The column class follows the field type, tested in this order; types matched by
				// none of the tests fall back to ColumnUnsortable.
				Class colClass=ColumnUnsortable.class;
	
				if(String.class.isAssignableFrom(curField.getType())){
					colClass=ColumnString.class;
				}else{
					if(sClassName.equals("char")){
						colClass=ColumnChar.class;
					}else{
						if(sClassName.equals("boolean")){
							colClass=ColumnBoolean.class;
						}else{
							if(sClassName.equals("double")){
								colClass=ColumnDouble.class;
							}else{
								if(sClassName.equals("float")){
									colClass=ColumnFloat.class;
								}else{
	
									if(sClassName.equals("long") || Long.class.isAssignableFrom(curField.getType())){
										colClass=ColumnLong.class;
									}else{
										if(Date.class.isAssignableFrom(curField.getType())){
											colClass=ColumnDate.class;
										}else{
											if(sClassName.equals("int")){
												colClass=ColumnInt.class;
											}else{
												if(sClassName.equals("short")){
													colClass=ColumnShort.class;
												}else{
													if(sClassName.equals("byte")){
														colClass=ColumnByte.class;
													}
												}
											}
										}
									}
								}
							}
						}
					}
				}
	
				// A stored column is kept when its class is compatible with the chosen type.
				// Otherwise a new column replaces it, sized to the position count and given
				// default values (zeros or nulls) at every existing position. That marks the
				// database changed, so the new layout gets saved.
				if(oCurColumn!=null && colClass.isAssignableFrom(oCurColumn.getClass())){
					((Column)oCurColumn).init(curField,this);
				}else{
					oCurColumn=(IColumn)colClass.newInstance();
					((Column)oCurColumn).init(curField,this);
					if(vecTimeStamps.size()>1){
						oCurColumn.setArraySize(vecTimeStamps.size());
						if(existingPos.length>0){
							oCurColumn.addValuesFromArray(
													Array.newInstance(
													curField.getType(),
													existingPos.length),
													existingPos);
							setDbChanged();
						}
					}
					htColumnNamesWithColumn.put(sCurName,oCurColumn);
				}
			}
	
			String sCurFile="";
			
			try{
				// Incremental change files are named by number in a directory beside the main
				// file. They are sorted numerically, so 10 follows 9 rather than 1, and replayed
				// in that order, deletions before additions within each file. Names that are not
				// numbers are ignored; a read error stops the replay and is only reported.
				String sChangePath=sBaseFileName+TRANSIENT_ENDING;
				sCurFile=sChangePath;
				
				File filePath=new File(sChangePath);
				
	    		if(filePath.exists() && filePath.isDirectory()) {
	    			System.out.println("Merging "+Compiler.getSimpleClassName(getClassOfObjects()));
	    			
	    			int[] arFiles=new int[0];
	    			VectorOfIntegers vecFiles=new VectorOfIntegers();
	    			
	    			String[] arChilds=filePath.list();
	    			
	     			for(int i=0;i<arChilds.length;i++){
	     				try{
	     					vecFiles.add(Integer.parseInt(arChilds[i]));
	     				}catch(NumberFormatException eNumber){
	     				}
	     			}
	     			
	     			arFiles=(new SortableInt()).sort(vecFiles.getArray());
	     			
	    			for(int i=0;i<arFiles.length;i++){
	    				sCurFile=sChangePath+File.separator+arFiles[i];
	    				
	    				DatabaseSynchronizer.SynchronizationInfo info=
	    					(DatabaseSynchronizer.SynchronizationInfo)(new ObjectSerializer()).getUnzipped(
	    					Compiler.readFile(sCurFile));

						if(Compiler.isSet(info.arDeletedPos)){
							ensureMaxSize(info.arDeletedPos);
							deleteSilent(getUniqueExistingPositions(info.arDeletedPos),ThreadsPool.currentTimeSeconds());
						}
						
						if(Compiler.isSet(info.arExistingPos)){
							ensureMaxSize(info.arExistingPos);
							addOrUpdateSilentInternal(info.arExistingPos, info.arExistingTimeStamps,info.htColumnNameWithExistingValues);
						}
	    			}
	            }    			
			}catch(Exception ex){
	    		System.out.println("Error reading "+sCurFile+": "+ex);
				HandledException.onException(ex);
	    	}
	
			// Everything loaded counts as saved up to the second after the last change.
			iSavedUntil=(int)(getLastChanged()/1000)+1;
	
	        // Reserved positions that meanwhile hold objects can no longer take new objects and
	        // are dropped from the stack.
	        if (stReservedFromRemotePos != null){
		    	int[] arReserved=stReservedFromRemotePos.getArray();
		    	stReservedFromRemotePos.clear();
	
		    	for(int i=0;i<arReserved.length;i++){
		    		if(!isPositionExisting(arReserved[i])){
		    	        stReservedFromRemotePos.put(arReserved[i]);
		    		}
		    	}
			}
	
			// Clears column values at every position from 1 up that holds no object, so those
			// cells carry no leftover values.
			int[] arNotExistingPos=new int[0];
			VectorOfIntegers vecNotExistingPos=new VectorOfIntegers();
			int iMaxSize=getMaxSize();
	
			for(int i=1;i<iMaxSize;i++){
				if(!isPositionExisting(i))vecNotExistingPos.add(i);
			}
	
			arNotExistingPos=vecNotExistingPos.getArray();
	
			for(Enumeration eColumns=htColumnNamesWithColumn.elements();eColumns.hasMoreElements();){
				Column oCurColumn=(Column)eColumns.nextElement();
	
				oCurColumn.check();
				oCurColumn.emptyArray(arNotExistingPos);
			}
	
			// Runs every 5000 ms. It first adds the queued asynchronous objects, then saves
			// pending changes. While the oldest unsaved change is at most iMaxSaveSec old and the
			// database was used recently, only positions changed since iSavedUntil go to a
			// numbered incremental file; otherwise the whole database is written. The idle limit
			// scales with size: for iMaxSaveSec 60 and 100000 positions it is 60*(1-1/2) = 30
			// seconds, and for an empty database 0.
			ThreadsPool.addPeriodicRunnable(new Runnable(){
					public void run(){
						if(vecToAdd.size()>0){
							Object[] ar;
	
							synchronized (vecToAdd) {
								ar=vecToAdd.popArray();
							}
	
							try{
								add(ar);
							}catch(Exception ex){
								HandledException.onException(ex);
							}
						}
	
						if(lUnsavedSinceTime>0 && !bIsExited){
							if(Math.abs(ThreadsPool.currentTimeMillis()-lUnsavedSinceTime)<=iMaxSaveSec*1000L &&
								!(Math.abs(ThreadsPool.currentTimeMillis()-lLastUsedTime)>iMaxSaveSec*1000L*(1-1/(1+getMaxSize()/100000f)))){
								
								// Skips when nothing changed since the last saved second or when a
								// full write is taking its snapshot.
								if(getLastChanged()/1000>=iSavedUntil && !bWriteInProgress){
									try{
										DatabaseSynchronizer.SynchronizationInfo info=null;
	
										synchronized (getSynchronizationObject()) {
											bWriteTransientInProgress=true;
										}
	
										// The snapshot is taken with bWriteTransientInProgress set
										// so writers wait. If more than a tenth of all positions
										// changed, info stays null and no incremental file is
										// written, so a full write follows once the save interval
										// has passed.
										int iStartTime=ThreadsPool.currentTimeSeconds();
	
										try{
											if(lUnsavedSinceTime>0){
												int[] arChangedPos=getChangedPositions(iSavedUntil,true);
	
												if(arChangedPos.length<=getMaxSize()/10){
													info=new DatabaseSynchronizer.SynchronizationInfo();
	
													if(arChangedPos.length>0){
														info.arExistingPos=arChangedPos;
														info.arExistingTimeStamps=getTimeStampsInternal(arChangedPos);
														info.htColumnNameWithExistingValues=getColumnNamesWithValues(arChangedPos,false);
													}
	
													info.arDeletedPos=getChangedPositions(iSavedUntil,false);
	
													if(info.arDeletedPos.length==0)info.arDeletedPos=null;
												}
											}
										}
										finally{
											bWriteTransientInProgress=false;
										}
	
										if(info!=null && (Compiler.isSet(info.arExistingPos) || Compiler.isSet(info.arDeletedPos))){
											String sChangePath=sBaseFileName+TRANSIENT_ENDING;
											
											File filePath=new File(sChangePath);
											
				    						// After a full write the numbering restarts at 0, so
				    						// the first incremental file continues after the
				    						// highest number already in the directory.
				    						if(iChangeNumber==0 && filePath.exists() && filePath.isDirectory()) {
				    							String[] arFiles=filePath.list();
				    							
			    						     	for(int i=0;i<arFiles.length;i++){
			    	     							try{
			    	     								int iFile=Integer.parseInt(arFiles[i]);
			    	    								
			    	     								if(iFile>=iChangeNumber)iChangeNumber=iFile+1;
			    	     							}catch(NumberFormatException e){
			    	     							}
			    	    		    			}
				            			
				            				}
				            			
											sellefen.util.Compiler.writeFile(sChangePath+File.separator+iChangeNumber,
														                   (new ObjectSerializer()).getZipped(info));
				        					iChangeNumber++;
											// Changes after this snapshot began go into the next
											// file.
											iSavedUntil=iStartTime;
										}
									}catch(Throwable tr){
										HandledException.onException(tr);
									}
								}
							}else{
								try{
									writeToFile();
								}catch(Throwable tr){
									HandledException.onException(tr);
								}
							}
						}
					}
					
				},5000);
		}
	}

	/**
	 * Grows the position range so the largest given position fits and never shrinks it; positions
	 * {3, 120} with size 50 grow it to 121.
	 */
	private void ensureMaxSize(int[] arPos)throws Exception{
		int iNewMaxSize=VectorOfIntegers.getMax(arPos)+1;

		if(vecTimeStamps.size()<(iNewMaxSize)){
			setMaxSize(iNewMaxSize);
		}
	}

	/**
	 * Opens a data file for readFile, trying in order the bytes as a zip entry, the bytes after
	 * ConnectionToServer.ende as a zip entry and the raw bytes as a plain object stream; if the
	 * bytes cannot be read, the file itself is streamed. Returns the underlying stream and an
	 * object stream past its header, or null when the file does not exist.
	 */
	private InputStream[] getInputStreams(String sFileName)throws Exception{

		File file=new File(sFileName);

		if(file.exists()){
			InputStream in=null;

			try{
				ObjectInputStream obIn=null;

				try{
					byte[] arBytes=Compiler.readFile(file.getPath());
					ByteArrayInputStream bain=new ByteArrayInputStream(arBytes);
					
					ZipInputStream zin=null;
					
					try{
						zin=new ZipInputStream(bain);

						zin.getNextEntry();
						obIn=new ObjectInputStream(zin);
						in=zin;
					}catch(Exception e){
						if(zin!=null)zin.close();
	
						ConnectionToServer.ende(arBytes,getClass().getName().getBytes("ASCII"));
	
						try{
							bain.reset();
							zin=new ZipInputStream(bain);
	
							zin.getNextEntry();
							obIn=new ObjectInputStream(zin);
							in=zin;
						}catch(Exception e1){
							if(zin!=null)zin.close();
							
							bain.reset();
							in=bain;
							
							obIn=new ObjectInputStream(in);
						}
					}
				}catch(Exception e){
					in=new BufferedInputStream(new FileInputStream(file));
					obIn=new ObjectInputStream(in);
				}

				return new InputStream[]{in,obIn};
			}catch(Exception ex){
				if(in!=null)in.close();
				throw ex;
			}
		}

		return null;
	}

	/**
	 * Reads the entry count, then each entry through its own object stream; entries may be zipped
	 * byte arrays. Stored columns are taken only for fields that are still saveable, so columns of
	 * removed fields are dropped. A broken entry is reported and skipped so the rest still load,
	 * but the first such error is rethrown at the end so the caller can fall back to a backup.
	 */
	private void readFile(Hashtable htFieldNamesWithFields,String sFileName)throws Exception{
		try{
			InputStream[] arStreams=getInputStreams(sFileName);
			
			if(arStreams!=null){
				InputStream in=arStreams[0];
				ObjectInputStream obIn=(ObjectInputStream)arStreams[1];
				
				int iSize=obIn.readInt();
				Exception exColumn=null;
		
				for(int i=0;i<iSize;i++){
					String sName="column "+i;
					
					obIn=new ObjectInputStream(in);
		
					try{
						Object o=obIn.readObject();
		
						if(o!=null){
							if(o instanceof byte[]){
								o=(new ObjectSerializer()).getUnzipped((byte[])o);
							}
		
							Object[] ar=(Object[])o;
							sName=(String)ar[0];
							o=ar[1];
	
							if(sName.equals("sys info")){
								vecTimeStamps=(VectorOfIntegers)o;
							}else{
								if(sName.equals("sys reserved")){
									stReservedFromRemotePos=(StackOfIntegers)o;
								}else{
									if(htFieldNamesWithFields.containsKey(sName)){
										htColumnNamesWithColumn.put(sName,(IColumn)o);
									}
								}
		
							}
						}
					}catch(Exception  ex){
						System.out.println("Error reading "+sFileName+" "+sName+": "+ex);
						if(exColumn==null)exColumn=ex;
					}
				}
				
				obIn.close();
				if(exColumn!=null)throw exColumn;
			}
		}catch(Exception ex){
			System.out.println("Error reading "+sFileName+": "+ex);
			throw ex;
		}
	}

	/**
	 * Resizes arChangeTime to the timestamp vector, keeping old entries. New entries start from
	 * the timestamp itself: an existing object keeps its change second, a deletion gives its
	 * deletion second (-500 becomes 500) and reserved or free slots give 0. The size is checked
	 * again inside the lock so concurrent callers resize only once.
	 */
	private void checkChangeTimeArray(){
		if(arChangeTime.length!=vecTimeStamps.size()){
			synchronized (getSynchronizationObject()) {
				if(arChangeTime.length!=vecTimeStamps.size()){
					int[] arOld=arChangeTime;
					arChangeTime=new int[vecTimeStamps.size()];
					System.arraycopy(arOld,0,arChangeTime,0,Math.min(arChangeTime.length,arOld.length));

					for(int i=arOld.length;i<arChangeTime.length;i++){
						int iTimestamp=vecTimeStamps.elementAt(i);
						arChangeTime[i]=iTimestamp>0?iTimestamp:!isReserved(i)?-iTimestamp:0;
					}
				}
			}
		}
	}

	/**
	 * Returns the marker array, replacing it with a zeroed one when the position count changed or
	 * the id counter nears overflow; a replacement restarts the ids at 0. getTempId calls this
	 * first, so an array fetched after getTempId is the one its id belongs to.
	 */
	int[] getTempArray(){
		if(temporaryArray.length!=vecTimeStamps.size()||
		   iNextTempId>Integer.MAX_VALUE-4){
			temporaryArray=new int[vecTimeStamps.size()];
			iNextTempId=0;
		}

		return temporaryArray;
	}

	/**
	 * Starts a new empty marker set and returns its id.
	 */
	int getTempId(){
		getTempArray();
		return ++iNextTempId;
	}

	/**
	 * Existing positions in ascending order, computed once and cached until a change clears the
	 * cache; getExistingPositions hands out a copy of this shared array.
	 */
	protected int[] getCachedExistingPositions(){
		if(tempExistingPositions==null) {
			synchronized (getSynchronizationObject()) {
				if(tempExistingPositions==null) {
					checkTempSize(vecTimeStamps.size());

					for(int i=1;i<vecTimeStamps.size();i++){
						if(vecTimeStamps.elementAt(i)>0)farTemp.add(i);
					}
					
					tempExistingPositions=farTemp.getArray();
				}
			}
		}

		return tempExistingPositions;
	}

	public int[] getExistingPositions(){
		int[] arExistingPos=getCachedExistingPositions();
		int[] ar=new int[arExistingPos.length];
		System.arraycopy(arExistingPos,0,ar,0,ar.length);
		return ar;
	}

	/**
	 * Queues objects for the periodic task, which adds them within about 5 seconds; no positions
	 * are returned.
	 */
	public void addAsynchron(Object[] ar){
		synchronized (vecToAdd) {
			vecToAdd.addElements(ar);
		}
	}

	public int addObject(Object o)throws Exception{
		return add(new Object[]{o})[0];
	}

	public int[] add(Object[] ar)throws Exception{
		return add(ar,(IDatabaseListener)null);
	}

	/**
	 * Reserves one position per object and stores the objects there, returning positions in input
	 * order. An empty array or backup mode stores nothing and returns zeros of the same length.
	 */
	public int[] add(Object[] ar,IDatabaseListener additionalListener)throws Exception{
		if(ar.length==0 || DatabaseSynchronizer.isBackup()){
			return new int[ar.length];
		}

		synchronized (getSynchronizationObjectForChange()) {
			int[] positions=reservePositionsForAdd(ar.length);
	
			add(ar,positions,additionalListener);
			return positions;
		}
	}

	public void add(Object[] ar, int[] positions)throws Exception{
		add(ar, positions,null);
	}

	/**
	 * Stores objects at given positions: starts a transaction when linked databases exist,
	 * notifies listeners before and after, and lets the parent store inherited fields first.
	 * Column values are read from the objects in chunks of at most 100000, the positions are then
	 * stamped with the current second, and objects carrying an id get their position as id. Any
	 * failure rolls the transaction back.
	 */
	private void add(Object[] ar, int[] positions, IDatabaseListener additionalListener)throws Exception{
		if(ar.length==0 || DatabaseSynchronizer.isBackup())return;

		addLog("a "+(positions.length==1?positions[0]+"":"["+positions.length+"]"));

		synchronized (getSynchronizationObjectForChange()) {
			try {
				// Only the outermost change opens and commits the transaction; nested calls run
				// inside it.
				boolean bStartTransaction = !isInTransaction() && htTransactionDatabases.size()>0;
				
				if (bStartTransaction) startTransaction();
	
				if (listener!=null)listener.addingObjects(positions,ar);
				if (additionalListener!=null)additionalListener.addingObjects(positions,ar);
	
				if (parentDb!=null)parentDb.add(ar,positions);
	
				int iAddedCount=0;
	
				while(iAddedCount<ar.length){
					int iCurCountToAdd = Math.min(100000, ar.length - iAddedCount);
					Object[] curAr = new Object[iCurCountToAdd];
					int[] curPos = new int[curAr.length];
	
					System.arraycopy(ar, iAddedCount, curAr, 0, curAr.length);
					System.arraycopy(positions, iAddedCount, curPos, 0, curPos.length);
	
					Hashtable htColumnWithValues=new Hashtable();
	
					for(Enumeration e=htColumnNamesWithColumn.elements();e.hasMoreElements();){
						IColumn col=(IColumn)e.nextElement();
	
						htColumnWithValues.put(col,col.readArrayFromObjects(curAr));
					}
	
					addIntern(curPos, htColumnWithValues);
	
					if (iAddedCount > 0 && Compiler.byDebugDepth > 1){
						System.out.println("added " + (iAddedCount + iCurCountToAdd) + " (" +
								Compiler.getSimpleClassName(classOfObjects) + ")");
					}
	
					iAddedCount += iCurCountToAdd;
				}
	
				updateTimestamps(positions);
				setDbChanged();
	
				if (listener!=null)listener.addedObjects(positions);
				if (additionalListener!=null)additionalListener.addedObjects(positions);
	
				if (bStartTransaction) comitTransaction();
	
				if (DatabaseConnection.IObjectWithId.class.isAssignableFrom(classOfObjects)){
					for(int i=0;i<ar.length;i++){
						((DatabaseConnection.IObjectWithId)ar[i]).setId(positions[i]);
					}
				}
			} catch (Exception ex) {
				rollbackTransaction();
				throw ex;
			} finally {
				// Positions reserved for this add are no longer blocked once it ends, whether it
				// succeeded or not.
				arTempReservedPos=null;
			}
	    }
	}

	private boolean isFree(int iPos,boolean[] arBlockedPos){
		if(arBlockedPos==null || arBlockedPos.length<=iPos || !arBlockedPos[iPos])return true;
		else return false;
	}

	/**
	 * Peer database id stored in a reserved slot, 0 otherwise; -2000000005 gives 5.
	 */
	private int getReserverDatabaseId(int iPos){
		return isReserved(iPos)?RESERVED_LIMIT-vecTimeStamps.elementAt(iPos):0;
	}

	private boolean isReserved(int iValidPos){
		return vecTimeStamps.elementAt(iValidPos)<RESERVED_LIMIT;
	}

	public int[] reservePositionsForAdd(int iLength)throws Exception{
		return reservePositionsForAdd(iLength,0);
	}

	/**
	 * Chooses positions for iLength new objects without storing them; a child database delegates
	 * to the root, so parent and child share positions. With bReserveRequired positions come only
	 * from the remote reservation stack. Otherwise each allowed range is searched in turn, first
	 * for old deleted slots to reuse and then for space after the last position, and any remainder
	 * is appended at the end. A positive iReserverDatabaseId marks the chosen slots as reserved
	 * for that peer.
	 */
	private int[] reservePositionsForAdd(int iLength,int iReserverDatabaseId)throws Exception{
		int[] positions=new int[iLength];

		if(iLength==0)return positions;

		checkExited();
		setDbUsed();
		
		synchronized (getSynchronizationObjectForChange()){
			if(parentDb==null){
				boolean[] arBlockedPos=null;
	
				// Positions already handed out to a running add are blocked so a nested add cannot
				// receive them.
				if(arTempReservedPos!=null){
					arBlockedPos=new boolean[VectorOfIntegers.getMax(arTempReservedPos)+1];
	
					for(int i=0;i<arTempReservedPos.length;i++){
						arBlockedPos[arTempReservedPos[i]]=true;
					}
				}
	
				int[][] arAllowedRanges=DatabaseSynchronizer.getAllowedRanges();
				int iAddedCounter=0;
	
				if(bReserveRequired){
					// Popped positions that meanwhile hold objects are discarded; running short of
					// reserved positions aborts with an error asking to reach the main server.
					if(stReservedFromRemotePos!=null && stReservedFromRemotePos.getFilledSize()>=iLength){
						int iCurPos;
	
						while(iAddedCounter<iLength){
							if(stReservedFromRemotePos.getFilledSize()>0){
								iCurPos=stReservedFromRemotePos.pop();
	
								if(!isPositionExisting(iCurPos)){
									positions[iAddedCounter++]=iCurPos;
								}
							}else{
								throwException("Reservation failed, please connect to main server.");
							}
						}
						
						ensureMaxSize(positions);
					}else{
						throwException("Reservation failed, please connect to main server.");
					}
				}else{
					for(int iRangeCounter=0;iRangeCounter<arAllowedRanges.length && iAddedCounter<positions.length;iRangeCounter++){
						int iCurMinPos=arAllowedRanges[iRangeCounter][0];
						int iCurMaxPos=arAllowedRanges[iRangeCounter][1];
						// Deleted slots are reused only when the size limit would otherwise be
						// passed, or, without a limit, once the database exceeds 100000 positions
						// or the range ends at or below 3000.
						int iPosToAdd=positions.length-iAddedCounter;
	
						// try to find deleted positions to overwrite them
						if((iMaxAllowedSize>0 && iMaxAllowedSize<getMaxSize()+iPosToAdd) ||
						   (iMaxAllowedSize==0 && (getMaxSize()>100000 || iCurMaxPos<=3000))){
							int iCurTime=ThreadsPool.currentTimeSeconds();
	
							for(int i=iCurMinPos;
							i<vecTimeStamps.size() && iAddedCounter<positions.length && i<iCurMaxPos;
							i++){
								// A reusable slot is free or deleted, not reserved, deleted more
								// than iMinOverwriteSec ago and not blocked. Since a deleted slot
								// stores minus its deletion second, iCurTime plus the timestamp is
								// the deletion's age: deleted at 1000 and now 5000 gives 4000,
								// above the default 3600.
								if(vecTimeStamps.elementAt(i)<1 &&
								   !isReserved(i) &&
								   Math.abs(iCurTime+vecTimeStamps.elementAt(i))>iMinOverwriteSec &&
								   isFree(i,arBlockedPos)){
									positions[iAddedCounter++]=i;
								}
							}
						}
	
						iPosToAdd=positions.length-iAddedCounter;
	
						// if not enough space to overwrite deleted objects
						if(iPosToAdd>0){
							if(vecTimeStamps.size()<=iCurMinPos)setMaxSize(iCurMinPos);
	
							// Candidates run upward from the current end, stopping at the range
							// end or a blocked position: with size 50 and three positions still
							// needed they are 50, 51 and 52, after which the size becomes 53.
							int iCurPos;
	
							// try to add behind the last element
							while(iAddedCounter<positions.length &&
								  (iCurPos=vecTimeStamps.size()+iAddedCounter-positions.length+iPosToAdd)<iCurMaxPos &&
								  isFree(iCurPos,arBlockedPos)){
								positions[iAddedCounter++]=iCurPos;
							}
	
							setMaxSize(vecTimeStamps.size()+iPosToAdd);
						}
					}
	
					int iPosToAdd=positions.length-iAddedCounter;
	
					// if not enough space behind the last element add it to the end
					if(iPosToAdd>0){
						int iPos;
	
						// Fallback after all ranges: appends at the end, stepping over blocked
						// positions by widening the gap.
						while(iAddedCounter<positions.length){
							iPos=vecTimeStamps.size()+iAddedCounter-positions.length+iPosToAdd;
	
							if(isFree(iPos,arBlockedPos)){
								positions[iAddedCounter++]=iPos;
							}else{
								iPosToAdd++;
							}
						}
	
						setMaxSize(vecTimeStamps.size()+iPosToAdd);
					}
					
					// Only the last chosen position is compared with the limit.
					if(iMaxAllowedSize!=0 && positions[positions.length-1]>iMaxAllowedSize){
						throwException("Max allowed size reached");
					}
				}
	
				// Marks slots as reserved for a peer; peer id 7 is stored as RESERVED_LIMIT-7.
				if(iReserverDatabaseId>0 && positions.length>0) {
					for(int i=0;i<positions.length;i++){
						vecTimeStamps.setElementAt(RESERVED_LIMIT-iReserverDatabaseId,positions[i]);
					}
	
					setDbChanged();
				}
			}else{
				positions=parentDb.reservePositionsForAdd(iLength,iReserverDatabaseId);
				
				setMaxSize(parentDb.getMaxSize());
			}
		}

		// Local reservations are remembered until the add ends, while peer reservations live in
		// the timestamp vector instead.
		if(iReserverDatabaseId==0){
			if(arTempReservedPos!=null){
				int[] arTemp=new int[arTempReservedPos.length+positions.length];
	
				System.arraycopy(arTempReservedPos,0,arTemp,0,arTempReservedPos.length);
				System.arraycopy(positions,0,arTemp,arTempReservedPos.length,positions.length);
	
				arTempReservedPos=arTemp;
			}else{
				arTempReservedPos=positions;
			}
		}

		return positions;
	}

	/**
	 * A positive limit below the current size shrinks the database at once, deleting the objects
	 * beyond it.
	 */
	public void setMaxAllowedSize(int iMaxAllowedSize) throws Exception{
		this.iMaxAllowedSize=iMaxAllowedSize;

		if(iMaxAllowedSize>0 && getMaxSize()>iMaxAllowedSize)setMaxSize(iMaxAllowedSize);
	}

	/**
	 * At least 1 second.
	 */
	public static void setMaxSaveSec(int iMaxSaveSec) {
		Database.iMaxSaveSec = Math.max(1, iMaxSaveSec);
	}

	/**
	 * Sets the position count. Shrinking first deletes existing objects at or above iSize through
	 * delete, with listeners and transaction. Column arrays are sized to the next multiple of 1000
	 * above the count, so 2500 gives 3000 and 3000 gives 4000, which spares most growth steps a
	 * column resize. The parent follows to the same size.
	 */
	public void setMaxSize(int iSize)throws Exception{
		synchronized (getSynchronizationObjectForChange()) {
			setDbUsed();
	
			if(vecTimeStamps.size()!=iSize) {
				if(iSize<vecTimeStamps.size()){
					VectorOfIntegers vecPosToDelete=new VectorOfIntegers();
	
					for(int i=iSize; i<vecTimeStamps.size();i++){
						if(isPositionExisting(i)){
							vecPosToDelete.add(i);
						}
					}
	
	
					delete(vecPosToDelete.getArray());
				}
	
				vecTimeStamps.setSize(iSize);
	
				for(Enumeration e=htColumnNamesWithColumn.elements();e.hasMoreElements();){
	                IColumn curCol=(IColumn)e.nextElement();
	                curCol.setArraySize((vecTimeStamps.size()/1000+1)*1000);
				}
	
	            checkChangeTimeArray();
				setDbChanged();
			}
	
			if(parentDb!=null) {
				parentDb.setMaxSize(iSize);
			}
		}
	}

	public void delete(int[] positions)throws Exception{
		delete(positions,(IDatabaseListener)null);
	}

	/**
	 * Deletes the existing positions among those given, ignoring duplicates and missing ones.
	 * bIsInDelete and vecDeletingPositions make it re-entrant: a listener that deletes during
	 * deletingObjects skips positions already being deleted, and only the outermost call clears
	 * this state. The parent deletes first, and listeners are told before and after.
	 */
	public void delete(int[] positions,IDatabaseListener additionalListener)throws Exception{
		if(positions.length==0 || DatabaseSynchronizer.isBackup())return;

		synchronized (getSynchronizationObjectForChange()) {
			boolean bFirstDelete=!bIsInDelete;
	
			bIsInDelete=true;
	
			try {
				positions=getUniqueExistingPositions(positions);
	
				if (vecDeletingPositions.size()>0)
					positions=filterPositions(vecDeletingPositions.getArray(),positions);
	
				if (positions.length > 0) {
	
					boolean bStartTransaction = !isInTransaction() && htTransactionDatabases.size()>0;
					
					if (bStartTransaction) startTransaction();
	
					if (parentDb!=null)parentDb.delete(positions);
	
					if (listener!=null){
						vecDeletingPositions.add(positions);
						listener.deletingObjects(positions);
					}
	
					if (additionalListener!=null)additionalListener.deletingObjects(positions);
	
					deleteSilent(positions,ThreadsPool.currentTimeSeconds());
					
					if (listener!=null)listener.deletedObjects(positions);
					if (additionalListener!=null)additionalListener.deletedObjects(positions);
	
					if (bStartTransaction) comitTransaction();
				}
			} catch (Exception ex) {
				rollbackTransaction();
				throw ex;
			} finally {
				if(bFirstDelete){
					bIsInDelete=false;
					vecDeletingPositions.clear();
				}
			}
	    }
	}

	/**
	 * Marks positions deleted without listeners or parent: each timestamp becomes minus
	 * iChangedTime and the change time iChangedTime, so a deletion at second 1000 stores -1000.
	 * Column values are removed and the existence cache cleared. Inside a transaction old
	 * timestamps are recorded for rollback. Callers must pass unique existing positions.
	 */
	private void deleteSilent(int[] arUniqueExistingPositions,int iChangedTime)throws Exception{
		if(arUniqueExistingPositions.length<=0)return;

		checkExited();
		
		synchronized (getSynchronizationObjectForChange()) {
			long lStartTime=ThreadsPool.currentTimeMillis();

			addLog("d "+(arUniqueExistingPositions.length==1?arUniqueExistingPositions[0]+"":"["+arUniqueExistingPositions.length+"]"));

			if(isInTransaction()){
				vecRollbackTimestampPositions.add(arUniqueExistingPositions);
				for(int i=0;i<arUniqueExistingPositions.length;i++){
					vecRollbackTimestampValues.add(vecTimeStamps.elementAt(arUniqueExistingPositions[i]));
				}
			}

			checkChangeTimeArray();
	
			for(int i=0;i<arUniqueExistingPositions.length;i++){
				vecTimeStamps.setElementAt(-iChangedTime,arUniqueExistingPositions[i]);
				arChangeTime[arUniqueExistingPositions[i]]=iChangedTime;
			}
	
			deleteFromColumnsIntern(arUniqueExistingPositions,htColumnNamesWithColumn);
			tempExistingPositions=null;
			setDbChanged();
			checkDebug(lStartTime);
		}
	}


	/**
	 * Iterates the keys of the given table but always looks columns up in this database's own
	 * table.
	 */
	private void deleteFromColumnsIntern(int[] arUniqueExistingPos, Hashtable htColumnNames){
		if(arUniqueExistingPos.length==0)return;

		for(Enumeration e=htColumnNames.keys();e.hasMoreElements();){
			IColumn curCol=(IColumn)htColumnNamesWithColumn.get(e.nextElement());
	
			curCol.delete(arUniqueExistingPos);
		}
	}

	
	/**
	 * Stamps positions with the current second, parent first. A position already stamped at most 9
	 * seconds ahead of now gets its old stamp plus 1, so repeated changes within one second still
	 * raise it: old 1000 and now 1000 give 1001, old 1005 gives 1006. arChangeTime always gets the
	 * plain current second, and an int column named iLastChangedDate is set to it too.
	 */
	public void updateTimestamps(int[] uniqueExistingPositions){
		if(uniqueExistingPositions.length<=0)return;
		
		synchronized (getSynchronizationObjectForChange()) {
			if(parentDb!=null)parentDb.updateTimestamps(uniqueExistingPositions);

			if(isInTransaction()){
				vecRollbackTimestampPositions.add(uniqueExistingPositions);
				for(int i=0;i<uniqueExistingPositions.length;i++){
					vecRollbackTimestampValues.add(vecTimeStamps.elementAt(uniqueExistingPositions[i]));
				}
			}

			checkChangeTimeArray();
	
			int iChangeTime=ThreadsPool.currentTimeSeconds();

			for(int i=0;i<uniqueExistingPositions.length;i++){
				int iNewChangeTime=iChangeTime;
				int iOldChangeTime=vecTimeStamps.elementAt(uniqueExistingPositions[i]);
	
				if(iOldChangeTime>=iNewChangeTime && iOldChangeTime-iNewChangeTime<10){
					iNewChangeTime=iOldChangeTime+1;
				}
	
				vecTimeStamps.setElementAt(iNewChangeTime,uniqueExistingPositions[i]);
				arChangeTime[uniqueExistingPositions[i]]=iChangeTime;
			}
	
			IColumn col=getColumn("iLastChangedDate");
	
			if(col!=null && col instanceof ColumnInt){
				col.updateValues(new int[]{iChangeTime},getUniqueExistingPositions(uniqueExistingPositions));
			}
	
			setDbChanged();
		}
	}


	/**
	 * Keeps only existing positions, dropping duplicates and keeping first-occurrence order: {4,
	 * 0, 4, 9} with 4 and 9 existing gives {4, 9}. A single existing position returns the given
	 * array itself, so callers must not count on a copy.
	 */
	public int[] getUniqueExistingPositions(int[] positions){
		if(positions.length==0)return positions;

		setDbUsed();

		synchronized (getSynchronizationObject()) {
			if(positions.length<2){
				if(positions[0]>0 &&
				   positions[0]<vecTimeStamps.size() &&
				   vecTimeStamps.elementAt(positions[0])>0){
					return positions;
				}else{
					return new int[0];
				}
			}else{
				checkTempSize(positions.length);

				int iTempId=getTempId();
				int[] arTemp=getTempArray();
	
				for(int i=0;i<positions.length;i++){
					if(isPositionExisting(positions[i])&& arTemp[positions[i]]!=iTempId) {
						farTemp.add(positions[i]);
						arTemp[positions[i]]=iTempId;
					}
				}
	
				return farTemp.getArray();
			}
		}
	}

	/**
	 * Positions whose last change is at or after iSinceTimeStamp and whose existence matches
	 * bExisting; with false it returns positions without an object, such as deletions. Change
	 * times in the future are clamped to now plus one second, so a stamp of 2000 seen at second
	 * 1500 becomes 1501.
	 */
	public int[] getChangedPositions(int iSinceTimeStamp,boolean bExisting){
		long lStartTime=ThreadsPool.currentTimeMillis();
		setDbUsed();

		synchronized (getSynchronizationObject()) {
	        checkChangeTimeArray();
		}

		VectorOfIntegers vecPos=new VectorOfIntegers();
		int iMaxTime=ThreadsPool.currentTimeSeconds()+1;

		for(int i=0;i<arChangeTime.length;i++){
	        if(arChangeTime[i]>=iSinceTimeStamp &&
	        		(vecTimeStamps.elementAt(i)>0)==bExisting){
	        	vecPos.add(i);

	        	if(arChangeTime[i]>iMaxTime)arChangeTime[i]=iMaxTime;
	        }
		}

		checkDebug(lStartTime);
		return vecPos.getArray();

	}

	/**
	 * Position 0, negative positions, positions past the end and free, deleted or reserved slots
	 * all count as not existing.
	 */
	public boolean isPositionExisting(int iPos){
		if(iPos>0 && iPos<vecTimeStamps.size() && vecTimeStamps.elementAt(iPos)>0){
			return true;
		}else{
			return false;
		}
	}

	public void update(Object objectWithValuesInFields, int[] positions,String sFieldNamesToUpdate)
	throws Exception{
		update(objectWithValuesInFields, positions, sFieldNamesToUpdate,null);
	}
	
	/**
	 * Accepts either one object or an array of objects holding the new values.
	 */
	public void update(Object objectWithValuesInFields, int[] positions,String sFieldNamesToUpdate,IDatabaseListener additionalListener)
	throws Exception{
		updateArray(
				objectWithValuesInFields instanceof Object[]?(Object[])objectWithValuesInFields:
				new Object[]{objectWithValuesInFields},
				positions,
				sFieldNamesToUpdate,
				additionalListener);
	}

	public void updateArray(Object[] arObjectsWithValuesInFields, int[] positions,String sFieldNamesToUpdate)
	throws Exception{
		updateArray(arObjectsWithValuesInFields,positions,sFieldNamesToUpdate,null);
	}
	
	/**
	 * Writes field values into existing positions. Missing positions are dropped; with several
	 * objects duplicates are removed and the objects kept aligned, while a single object is
	 * applied to every position. sFieldNamesToUpdate lists the fields to write, and when it is
	 * empty every column whose value is not the default is written. The parent updates its own
	 * fields, and timestamps and the after-listeners are touched only if something was written.
	 */
	private void updateArray(Object[] arObjectsWithValuesInFields, int[] positions,String sFieldNamesToUpdate,IDatabaseListener additionalListener)
        throws Exception{
			if(positions.length==0 || DatabaseSynchronizer.isBackup()) return;

			if(sFieldNamesToUpdate==null)sFieldNamesToUpdate="";

			addLog("u "+(positions.length==1?positions[0]+"":"["+positions.length+"]"));

			synchronized (getSynchronizationObjectForChange()) {
				int[] uniqueExistingPos=getUniqueExistingPositions(positions);
				
				if(uniqueExistingPos.length!=positions.length){
					if(uniqueExistingPos.length==0) return;

					if(arObjectsWithValuesInFields.length>1){
						int[] arTemp=getTempArray();
						int iTempId=getTempId();
						checkTempSize(positions.length);
						VectorOfObjects vecObjects=new VectorOfObjects();
	
						for(int i=0;i<positions.length;i++){
							if(isPositionExisting(positions[i]) && (arTemp[positions[i]]!=iTempId)){
								arTemp[positions[i]]=iTempId;
								farTemp.add(positions[i]);
								vecObjects.addElement(arObjectsWithValuesInFields[i]);
							}
						}
	
						uniqueExistingPos=farTemp.getArray();
						arObjectsWithValuesInFields=vecObjects.getArray();
					}
	
					positions=uniqueExistingPos;
				}

		        try {
					boolean bStartTransaction = !isInTransaction() && htTransactionDatabases.size()>0;

					if (bStartTransaction) startTransaction();

					Hashtable htColumnWithValues=new Hashtable();

					// Entries with "=" compute values from the stored ones. The character before
					// "=" goes with the expression, so "iCount+=1" names column iCount and passes
					// "+=1" to getValues. The computed values are also written into the objects,
					// and the entry is reduced to its column name for the listeners.
					if(sFieldNamesToUpdate.indexOf("=")>-1){
						String[] arNames=Compiler.split(sFieldNamesToUpdate, ",");
						StringBuilder sb=new StringBuilder();
						
						for(int i=0;i<arNames.length;i++){
							String sColName=arNames[i];
							int iDel=sColName.indexOf("=");
							
							if(iDel>-1){
								sColName=sColName.substring(0,iDel-1).trim();
								
								IColumn col=getColumn(sColName);
								Object oVal=col.getValues(positions,arNames[i].substring(iDel-1));
								htColumnWithValues.put(col,oVal);
								col.writeValuesToObjects(oVal,arObjectsWithValuesInFields);
							}
							
							sb.append((sb.length()>0?",":"")+sColName);
						}
						
						sFieldNamesToUpdate=sb.toString();
					}
		        	
					if (listener!=null)listener.updatingObjects(positions,arObjectsWithValuesInFields,sFieldNamesToUpdate);
					if (additionalListener!=null)additionalListener.updatingObjects(positions,arObjectsWithValuesInFields,sFieldNamesToUpdate);
					
					for(Enumeration e=htColumnNamesWithColumn.keys();e.hasMoreElements();){
						String sCurName=(String)e.nextElement();
						IColumn curCol=(IColumn)htColumnNamesWithColumn.get(sCurName);

						if(!htColumnWithValues.containsKey(curCol)){
							Object arrayToCast=curCol.readArrayFromObjects(arObjectsWithValuesInFields);
							// Only the first object's default flag decides whether a column is
							// written when no names are given.
							boolean[] arDefault=curCol.areDefaultValues(arrayToCast);

							if(!arDefault[0] && sFieldNamesToUpdate.length()==0 ||
							   DatabaseConnection.fieldIsSet(sCurName,sFieldNamesToUpdate)){
								htColumnWithValues.put(curCol,arrayToCast);
							}
						}
					}
	
					if(htColumnWithValues.size()>0){
						updateIntern(positions,htColumnWithValues);
						setDbChanged();
					}

					if (parentDb!=null)parentDb.updateArray(arObjectsWithValuesInFields,positions,sFieldNamesToUpdate);
					
					if(htColumnWithValues.size()>0 || parentDb!=null){
						updateTimestamps(positions);
						
						if (listener!=null)listener.updatedObjects(positions,arObjectsWithValuesInFields,sFieldNamesToUpdate);
						if (additionalListener!=null)additionalListener.updatedObjects(positions,arObjectsWithValuesInFields,sFieldNamesToUpdate);
					}
					
					if (bStartTransaction) comitTransaction();
				} catch (Exception ex) {
					rollbackTransaction();
					throw ex;
				}
			}
	}

	/**
	 * A missing position gives a new empty instance rather than null.
	 */
	public Object getObject(int iPos)throws Exception{
		if(isPositionExisting(iPos)){
			int[] positions={iPos};
			return getObjects(positions)[0];
		}else{
			return classOfObjects.newInstance();
		}
	}

	/**
	 * Builds new instances for existing positions, sets their ids when they carry one and fills
	 * parent fields before this class's fields; entries for missing positions stay null.
	 */
	public Object[] getObjects(int[] positions) throws Exception{
		if(positions.length==0)return new Object[0];

		if (listener!=null)listener.gettingObjects(positions);

		setDbUsed();

		Object[] objects=new Object[positions.length];

		addLog("g "+
				(positions.length==1?
				positions[0]+"":"["+positions.length+"]"));

		VectorOfObjects vecExistingObjects=new VectorOfObjects();
		boolean bIsLoadable=DatabaseConnection.IObjectWithId.class.isAssignableFrom(classOfObjects);
	    synchronized (getSynchronizationObject()) {
			checkTempSize(positions.length);
	
			for(int i=0;i<objects.length;i++){
				if(isPositionExisting(positions[i])){
					objects[i]=classOfObjects.newInstance();
					farTemp.add(positions[i]);
					vecExistingObjects.addElement(objects[i]);
					if(bIsLoadable){
						((DatabaseConnection.IObjectWithId)objects[i]).setId(positions[i]);
					}
				}
			}
	
			if(parentDb!=null)parentDb.fillObjectFromColumns(farTemp.getArray(),vecExistingObjects.getArray());
	
			fillObjectFromColumns(farTemp.getArray(),vecExistingObjects.getArray());
	    }

		if (listener!=null)listener.gotObjects(positions,objects);

		return objects;
	}

	private void fillObjectFromColumns(int[] arExistingPos,Object[] arObjects)throws Exception{
		if(arExistingPos.length<=0)return;

		setDbUsed();

		for(Enumeration e=htColumnNamesWithColumn.elements();e.hasMoreElements();){
			IColumn curCol=(IColumn)e.nextElement();
			curCol.writeValuesToObjects(curCol.getArrayFromPositions(arExistingPos),arObjects);
		}
	}

	/**
	 * Objects and timestamps are read under one hold of the lock so they match.
	 */
	public Object getObjectsWithTimestamps(int[] positions) throws Exception{
        synchronized (getSynchronizationObject()) {
			Object[] arObjects=getObjects(positions);
	    	int[] timestamps=getTimeStamps(positions);
	
	    	return new Object[]{arObjects,timestamps};
		}
	}

	/**
	 * Tells whether the criteria already uses sFieldName as an operand: the name at the start
	 * followed by a space or one of = < > % !, or preceded by a space, ( or ! and followed by a
	 * space, one of those operators, ) or the end. Example: in "iAge>5" the name iAge matches,
	 * while Age does not, since its only occurrence follows the letter i.
	 */
	private boolean criteriaContains(String sCriteria,String sFieldName){
		if(sCriteria.indexOf(sFieldName)==-1)return false;
		if(sCriteria.equals(sFieldName))return true;

		sCriteria=sCriteria.trim();

		if(sCriteria.equals(sFieldName))return true;

		if(sCriteria.startsWith(sFieldName)){
			char c=sCriteria.charAt(sFieldName.length());

			if(c==' '||c=='='||c=='<'||c=='>'||c=='%'||c=='!'){
				return true;
			}
		}

		String s=" "+sFieldName;

		if ((sCriteria.indexOf(s+" ")>-1) ||
			(sCriteria.indexOf(s+"=")>-1) ||
			(sCriteria.indexOf(s+">")>-1) ||
			(sCriteria.indexOf(s+"<")>-1) ||
			(sCriteria.indexOf(s+"%")>-1) ||
			(sCriteria.indexOf(s+"!")>-1) ||
			(sCriteria.indexOf(s+")")>-1) ||
			(sCriteria.endsWith(s)))
	    {
			return true;
		}

		s="("+sFieldName;

		if ((sCriteria.indexOf(s+" ")>-1) ||
			(sCriteria.indexOf(s+"=")>-1) ||
			(sCriteria.indexOf(s+">")>-1) ||
			(sCriteria.indexOf(s+"<")>-1) ||
			(sCriteria.indexOf(s+"%")>-1) ||
			(sCriteria.indexOf(s+"!")>-1) ||
			(sCriteria.indexOf(s+")")>-1) ||
			(sCriteria.endsWith(s)))
	    {
			return true;
		}

		s="!"+sFieldName;

		if ((sCriteria.indexOf(s+" ")>-1) ||
			(sCriteria.indexOf(s+"=")>-1) ||
			(sCriteria.indexOf(s+">")>-1) ||
			(sCriteria.indexOf(s+"<")>-1) ||
			(sCriteria.indexOf(s+"%")>-1) ||
			(sCriteria.indexOf(s+"!")>-1) ||
			(sCriteria.indexOf(s+")")>-1) ||
			(sCriteria.endsWith(s)))
	    {
			return true;
		}



		return false;
	}

	public int[] search(Object object) throws Exception {
		return search(object, (String)null, null);
	}

    /**
     * Puts the example object under the empty key and the criteria and sort strings under "sys c"
     * and "sys s".
     */
    public int[] search(Object object,String sCriteria, String sSortBy)throws Exception{
		Hashtable ht=new Hashtable();

		ht.put("",object);

		if(sCriteria!=null && sCriteria.length()>0)ht.put("sys c",sCriteria);

		if(sSortBy!=null && sSortBy.length()>0)ht.put("sys s",sSortBy);

		return search(ht);
    }

	public int[] search(Hashtable htColumnNamesWithObjects)throws Exception{
		return (int[])searchAsObject(htColumnNamesWithObjects);
    }

    /**
     * Runs a search described by a table: "sys c" holds the criteria, "sys s" the sort order and
     * "sys f" an optional column whose values are returned instead of positions. Other keys map
     * field names to values, with "" holding an example object. Non-default fields of the example
     * object become criteria, and any other keyed value adds its key as a criterion unless the
     * criteria already mention it. The found positions are then sorted.
     */
    public Object searchAsObject(Hashtable htColumnNamesWithObjects)throws Exception{
    	long lStartTime=ThreadsPool.currentTimeMillis();

		addLog("s");
		setDbUsed();

		String sCriteria=(String)htColumnNamesWithObjects.get("sys c");

		if(sCriteria==null)sCriteria="";

		String sFieldNameToReturn=(String)htColumnNamesWithObjects.get("sys f");

		for(Enumeration e=htColumnNamesWithObjects.keys();e.hasMoreElements();){
			String sCurKey=e.nextElement().toString();

			if(!sCurKey.equals("sys c") &&
			   !sCurKey.equals("sys s") &&
			   !sCurKey.equals("sys f")
			  ){
                Object curObject=htColumnNamesWithObjects.get(sCurKey);

                if(curObject.getClass().equals(classOfObjects)){
                	sCriteria=fillCriteriaFromObject(sCriteria,curObject);
                }else{
    				if(!criteriaContains(sCriteria,sCurKey)){
                         if(curObject.getClass().isArray() ||
                            curObject.getClass()==String.class ||
                            curObject instanceof Hashtable ||
                            getDatabase(curObject.getClass()).fillCriteriaFromObject("",curObject).length()>0){
    						 sCriteria=DatabaseConnection.addCriteria(sCriteria,sCurKey,false);
    					 }
    				}
                }
	        }
		}

		// Collapses runs of spaces so the word tests in searchPositionsIntern see single spaces.
		int iCurPosOfDoubleSpaces=sCriteria.indexOf("  ");

		while(iCurPosOfDoubleSpaces>-1){
			sCriteria=sCriteria.substring(0,iCurPosOfDoubleSpaces)+sCriteria.substring(iCurPosOfDoubleSpaces+1);
			iCurPosOfDoubleSpaces=sCriteria.indexOf("  ");
		}

		// A criteria that starts with "or " is discarded, so the search returns every existing
		// position.
		if(sCriteria.trim().startsWith("or "))sCriteria="";

		int[] positions=
			getSortedPositions(
			searchPositionsIntern(
			htColumnNamesWithObjects,
			sCriteria),
			htColumnNamesWithObjects);

		checkDebug(lStartTime);

		return sFieldNameToReturn==null || sFieldNameToReturn.length()==0?
			   positions:getColumn(sFieldNameToReturn).getArrayFromPositions(positions);
    }

	/**
	 * Adds a criterion for each non-default field of the example object not yet in the criteria,
	 * parent fields first: strings compare with like%, unsortable columns with like and all others
	 * with =.
	 */
	private String fillCriteriaFromObject(String sCriteria,Object curObject) throws Exception{
		if(parentDb!=null) sCriteria=parentDb.fillCriteriaFromObject(sCriteria, curObject);
		
		Object[] arObjects={curObject};

		Enumeration eColumnNames=htColumnNamesWithColumn.keys();

		while(eColumnNames.hasMoreElements()){
			String sCurColumnName=(String)eColumnNames.nextElement();

			if(!criteriaContains(sCriteria,sCurColumnName)){
				IColumn curCol=(IColumn)htColumnNamesWithColumn.get(sCurColumnName);

				Object arrayToCast=curCol.readArrayFromObjects(arObjects);
				boolean[] arDefault=curCol.areDefaultValues(arrayToCast);

				if(!arDefault[0]){
					sCriteria=
						DatabaseConnection.addCriteria(
						sCriteria,sCurColumnName + " "+
						(curCol instanceof ColumnString?
						 "like%":
						 (curCol instanceof ColumnUnsortable?
						  "like":"=")),
						 false);
				}
			}
		}

		return sCriteria;
	}


	/**
	 * Returns for each input index its rank in sorted order. A dotted name such as link.name sorts
	 * by a column of the linked database, whose positions the link column holds. Inputs without an
	 * existing link take the first ranks in input order and the others follow in the linked order:
	 * for three inputs where only the second has no link, it gets rank 0 and the other two get 1
	 * and 2. If no input has a link, null is returned and the order stays as it was.
	 */
	private int[] getSortedIndexes(int[] arPos,Hashtable htColumnNamesWithObjects,
		String sCurSortBy, String sPrefix)throws Exception{
		int[] sortedIndexes=null;

		int iIndex=sCurSortBy.indexOf(".");

		if(iIndex>-1){
			String sColumnName=sCurSortBy.substring(0,iIndex);
			sCurSortBy=sCurSortBy.substring(iIndex+1);

			// The linked database is found from the class of the value registered under the
			// prefixed path or the bare column name; a nested table contributes its example
			// object.
			Object o=htColumnNamesWithObjects.get(sPrefix+sColumnName);

			if(o==null)o=htColumnNamesWithObjects.get(sColumnName);

			if(o instanceof Hashtable)o=((Hashtable)o).get("");

			Database linkedDb=getDatabase(o.getClass());

			int[] arUnsorted=
					(int[])getColumn(sColumnName).getArrayFromPositions(arPos);

			VectorOfIntegers vecUnassignedPos=new VectorOfIntegers();
			VectorOfIntegers vecAssignedPos=new VectorOfIntegers();

			for(int i=0;i<arUnsorted.length;i++){
				if(arUnsorted[i]>0 &&
				   arUnsorted[i]<linkedDb.vecTimeStamps.size() &&
				   (int)linkedDb.vecTimeStamps.elementAt(arUnsorted[i])>0){
					vecAssignedPos.add(i);
				}else{
					vecUnassignedPos.add(i);
				}
			}

			if(vecUnassignedPos.size()==0){
				synchronized (linkedDb.getSynchronizationObject()) {
					sortedIndexes=
						linkedDb.getSortedIndexes(
							arUnsorted,
							htColumnNamesWithObjects,
							sCurSortBy,
							sPrefix+sColumnName+".");
				}
			}else{
				if(vecAssignedPos.size()>0){
					sortedIndexes=new int[arPos.length];

					for(int i=0;i<vecUnassignedPos.size();i++){
						sortedIndexes[vecUnassignedPos.elementAt(i)]=i;
					}

					int[] arLinkedPos=new int[vecAssignedPos.size()];

					for(int i=0;i<arLinkedPos.length;i++){
						arLinkedPos[i]=arPos[vecAssignedPos.elementAt(i)];
					}

					int[] linkedSorted;
					
					synchronized (linkedDb.getSynchronizationObject()) {
						linkedSorted =
							linkedDb.getSortedIndexes(
								(int[])getColumn(sColumnName).getArrayFromPositions(arLinkedPos),
								htColumnNamesWithObjects,
								sCurSortBy,
								sPrefix+sColumnName+".");

	
						for(int i=0;i<linkedSorted.length;i++){
							sortedIndexes[vecAssignedPos.elementAt(i)]=linkedSorted[i]+vecUnassignedPos.size();
						}
					}
				}
			}
		}else{
			IColumn col = getColumn(sCurSortBy);

			if (col==null)
				throwException("Column not found: "+sCurSortBy);

			sortedIndexes = col.getSortedIndexes(arPos);
		}

		return sortedIndexes;

	}

	/**
	 * Sorts only when there are at least two positions and a sort entry; a null table sorts by id.
	 */
	public int[] getSortedPositions(int[] arPos,Hashtable htColumnNamesWithObjects)throws Exception{
	    if(arPos.length>1){
	    	String sSortBy=htColumnNamesWithObjects==null?".":(String)htColumnNamesWithObjects.get("sys s");

	    	if(sSortBy!=null) {
	    		setDbUsed();
	    		return getSortedPositionsIntern(arPos,htColumnNamesWithObjects,sSortBy);
	    	}
	    }

		return arPos;
	}

	/**
	 * Applies comma-separated sort keys one after the other, each reordering the result of the
	 * previous one. Every "!" in a key toggles descending order and is removed, and a key ending
	 * in "." sorts by position id. Example: ranks {2,0,1} for positions {10,20,30} give
	 * {20,30,10}, or {10,30,20} when reversed.
	 */
	private int[] getSortedPositionsIntern(int[] arPos,Hashtable htColumnNamesWithObjects,String sSortBy)throws Exception{
		int iCurDelimiterIndex=-1;

		while(iCurDelimiterIndex+1<sSortBy.length()){
			int iNextDelimiterIndex=sSortBy.indexOf(',',iCurDelimiterIndex+1);

			if(iNextDelimiterIndex==-1){
				iNextDelimiterIndex=sSortBy.length();
			}

			String sCurSortBy=sSortBy.substring(iCurDelimiterIndex+1,iNextDelimiterIndex).trim();

			if(sCurSortBy.length()>0){
				boolean bReverse=false;

				int iReverseIndex=sCurSortBy.indexOf('!');

				if(iReverseIndex>-1){
					bReverse=true;
					sCurSortBy=sCurSortBy.substring(0,iReverseIndex)+
							   sCurSortBy.substring(iReverseIndex+1);
				}

				iReverseIndex--;

				while((iReverseIndex=sCurSortBy.indexOf('!',iReverseIndex+1))>-1){
					bReverse=!bReverse;
					sCurSortBy=sCurSortBy.substring(0,iReverseIndex)+
							   sCurSortBy.substring(iReverseIndex+1);
					iReverseIndex--;
				}

				int[] sortedIndexes;

			    if (sCurSortBy.endsWith("."))
			    	sortedIndexes = colId.getSortedIndexes(arPos);
			    else
			    	sortedIndexes = getSortedIndexes(arPos, htColumnNamesWithObjects,sCurSortBy,"");

			    if (sortedIndexes != null){
					int[] arCurSorted = new int[sortedIndexes.length];

					if(bReverse){
						for(int i=0;i<sortedIndexes.length;i++){
							arCurSorted[arCurSorted.length-1-sortedIndexes[i]]=arPos[i];
						}
					}else{
						for(int i=0;i<sortedIndexes.length;i++){
							arCurSorted[sortedIndexes[i]]=arPos[i];
						}
					}

					arPos=arCurSorted;
			    }
			}

			iCurDelimiterIndex=iNextDelimiterIndex;
		}

		return arPos;
	}


	/**
	 * Resolves "." and "iId" to the id column, cuts a dotted path to its first part and falls back
	 * to the parent's columns; returns null when nothing matches.
	 */
	public IColumn getColumn(String sColumnName){
		setDbUsed();

		if(sColumnName.equals(".") ||
		   sColumnName.equals("iId")
		  ){
			return colId;
		}

		if(sColumnName.indexOf(".")>0)
			sColumnName=sColumnName.substring(0,sColumnName.indexOf("."));

		IColumn col = (IColumn)htColumnNamesWithColumn.get(sColumnName);

		if(col==null && parentDb!=null)col=parentDb.getColumn(sColumnName);

		return col;
	}

	/**
	 * Timestamps for existing positions and 0 elsewhere; a child reads them from the root
	 * database.
	 */
	public int[] getTimeStamps(int[] arPos){
		if(arPos.length==0)return new int[0];

		int[] timeStamps=new int[arPos.length];

		synchronized (getSynchronizationObject()) {
			for(int i=0;i<arPos.length;i++){
				if(isPositionExisting(arPos[i])){
					timeStamps[i]=getTimeStamp(arPos[i]);
				}
			}

			return timeStamps;
		}
	}

	/**
	 * Unlike getTimeStamps it also returns the negative stamps of deleted slots, which the
	 * synchronizer uses to tell deleted from never used; only positions past the end give 0.
	 */
	private int[] getTimeStampsInternal(int[] arPos){
		int[] arTimeStamps=new int[arPos.length];

		for(int i=0;i<arTimeStamps.length;i++){
			if(arPos[i]<vecTimeStamps.size()){
				arTimeStamps[i]=getTimeStamp(arPos[i]);
			}
		}

		return arTimeStamps;
	}


	/**
	 * Reserved slots read as 0, so peers see them like never-used positions.
	 */
	int getTimeStamp(int iValidPos){
		return parentDb==null?(isReserved(iValidPos)?0:vecTimeStamps.elementAt(iValidPos)):parentDb.getTimeStamp(iValidPos);
	}

	/**
	 * Evaluates a criteria string block by block from left to right, merging each block's
	 * positions into the result with OR, or with AND when the block starts with "and "; the first
	 * block is ORed into the empty start. A leading "!" negates a block by taking the existing
	 * positions not in it, and parenthesized groups or runs up to the next " and " or " or " are
	 * evaluated recursively. There is no operator precedence: "a=1 or b=2 and c=3" means (a=1 or
	 * b=2) and c=3.
	 */
	private int[] searchPositionsIntern(Hashtable htColumnNamesWithObjects,String sCriteria)throws Exception{
		// Searches without an example object use a fresh instance for their values.
		if(!htColumnNamesWithObjects.containsKey("")){
			htColumnNamesWithObjects.put("",classOfObjects.newInstance());
		}

		int[] foundPositions=new int[0];

		sCriteria=sCriteria.trim();

		if(sCriteria.length()==0){
			foundPositions=getExistingPositions();
		}else{
			//merge the found positions of each block with AND or OR, until all blocks of the criteria are handled
			while(sCriteria.trim().length()>0){
				int[] curPositions=new int[0];
				boolean bCurMergeWithOr=true;

				if(sCriteria.toLowerCase().startsWith("and ")){
					bCurMergeWithOr=false;
					sCriteria=sCriteria.substring(3).trim();
				}else if(sCriteria.toLowerCase().startsWith("or ")){
					sCriteria=sCriteria.substring(2).trim();
				}

				boolean bMustReverse=false;

				while(sCriteria.startsWith("!")){
					bMustReverse=!bMustReverse;
					sCriteria=sCriteria.substring(1);
				}

				//check if it is a simple criteria like "weight>80"
				int iOrPosition=sCriteria.toLowerCase().indexOf(" or ");
				int iAndPosition=sCriteria.toLowerCase().indexOf(" and ");
				int iOpenBracePos=sCriteria.indexOf("(");

				// A simple criterion of the form field, operator, value, such as weight>80.
				if(iOrPosition==-1 && iAndPosition==-1 && iOpenBracePos==-1){
					try{
						//here the simple criteria are executed

						//first check if it is a NOT - Criteria
						int iPosOfReverse=sCriteria.indexOf("!");

						if(iPosOfReverse>-1){
							sCriteria=
								sCriteria.substring(0,iPosOfReverse)+
								sCriteria.substring(iPosOfReverse+1);
						}

						// The operator is the first =, else >, else <, else like; without any, "="
						// is appended so a bare field name compares against its value.
						int iPosOfComparator=-1;
	
						if(iPosOfComparator==-1)iPosOfComparator=sCriteria.indexOf("=");

						if(iPosOfComparator==-1)iPosOfComparator=sCriteria.indexOf(">");

						if(iPosOfComparator==-1)iPosOfComparator=sCriteria.indexOf("<");

	
						if(iPosOfComparator==-1)iPosOfComparator=sCriteria.toLowerCase().indexOf("like");
	
						if(iPosOfComparator==-1){
							iPosOfComparator=sCriteria.length();
							sCriteria+="=";
						}
	
						String sFieldName=sCriteria.substring(0,iPosOfComparator).trim();
	
						// The value comes from the table entry named by the field. A nested table
						// is searched in its own database, and an object of another class is
						// searched in its database by example, both giving positions; without an
						// entry the example object under "" supplies the value.
						Object curObject=htColumnNamesWithObjects.get(sFieldName);
	
						if(curObject!=null){
							if(curObject instanceof Hashtable){
								curObject=getDatabase(((Hashtable)curObject).get("").getClass()).searchAsObject((Hashtable)curObject);
							}else{
	    						if(!curObject.getClass().isArray() &&
	    						   !curObject.getClass().equals(classOfObjects) &&
	    						   !curObject.getClass().equals(String.class)){
	    							Hashtable ht=new Hashtable();
	    							ht.put("",curObject);
	    	
	    							curObject=getDatabase(curObject.getClass()).search(ht);
	    						}
							}
						}else{
							curObject=htColumnNamesWithObjects.get("");
						}

	    				while(sFieldName.startsWith("."))sFieldName=sFieldName.substring(1);
	    				while(sFieldName.endsWith("."))sFieldName=sFieldName.substring(0,sFieldName.length()-1);

	    				// An empty field name, as left by "." once dots are stripped, is an id
	    				// criterion and needs positions as value; a single position is compared
	    				// through the id column with the operator.
	    				if(sFieldName.length()==0){
		    				if(curObject instanceof int[]){
		    					curPositions=(int[])curObject;

		    					// if original criteria was "." or "iId"
		    					if(curPositions.length==1){
		    						String sComparator=sCriteria.substring(iPosOfComparator).trim();

		    						synchronized (getSynchronizationObject()) {
										curPositions=colId.searchPositions(curPositions, sComparator);
									}
		    					}
		    				}else{
		    					throwException("Criteria not valid: "+sCriteria);
		    				}
	    				}else{
		    				IColumn col=getColumn(sFieldName);
		    				
		    				// Without a column of that name here, the values are read from the
		    				// database of the mapped object's class at the positions found for it.
		    				if(col==null){
		    					IDatabase curDb=getDatabase(htColumnNamesWithObjects.get(sFieldName).getClass());

		    					synchronized (curDb.getSynchronizationObject()) {
									curPositions=(int[])curDb.getColumn(sFieldName).getArrayFromPositions((int[])curObject);
								}
		    				}else{
		    					String sComparator=sCriteria.substring(iPosOfComparator).trim();

		    					// A string containing "|" lists alternatives: a trailing empty
		    					// token is dropped and "!!" at either end adds an empty
		    					// alternative. Any other single value becomes a one-element array
		    					// of the column's type.
		    					if(!curObject.getClass().isArray()){
		    						if(curObject instanceof String){
		    							String s=(String)curObject;
		    							
		    							if(s.indexOf("|")>-1){
			    							VectorOfObjects vecTokens=new VectorOfObjects();
		    								Compiler.split((String)curObject,"|",vecTokens);
	
		    								if((vecTokens.lastElement()+"").length()==0){
		    									vecTokens.removeLastElement();
		    								}
	
		    								if(s.startsWith("!!") || s.endsWith("!!")){
		    									vecTokens.addElement("");
		    								}
	
		    								String[] ar=new String[vecTokens.size()];
		    								System.arraycopy(vecTokens.getArray(),0,ar,0,ar.length);
		    								curObject=col.getValuesFromString(ar);		    								
		    							}
		    						}else{
			    						Object[] arObjects={curObject};
			    						curObject=col.readArrayFromObjects(arObjects);
		    						}
		    					}

	    						synchronized (getSynchronizationObject()) {
			    					checkTempSize(vecTimeStamps.size());
		    						
		    						// For an AND block the current result is passed so the column
		    						// can restrict its search to it.
		    						curPositions=col.searchPositions(curObject,sComparator,
		    										 bCurMergeWithOr ? null:foundPositions,farTemp);
	    						}

	    					}
	    				}

		    			// Positions from nested searches or supplied arrays are reduced to unique
		    			// existing ones.
		    			if(curObject.getClass().isArray()){
		    				curPositions=getUniqueExistingPositions(curPositions);
		    			}

						if(iPosOfReverse>-1){
							curPositions=filterPositions(curPositions,getExistingPositions());
						}

						sCriteria="";
					}catch(Exception ex){
						throw new HandledException(ex,sCriteria+" "+Compiler.getSimpleClassName(getClassOfObjects()));
					}
				}else{
					//from here block in braces are executed, which are regarded as a single AND- or OR-element
					String sCurBlock;

					int iCurBlockEnd=0;

					// A parenthesized group forms the block only when its "(" comes before every "
					// and " and " or "; the block ends at the matching ")".
					if(iOpenBracePos>-1 && ((iOrPosition>-1 && iOrPosition>iOpenBracePos) ||
											 iOrPosition==-1) &&
											(
											 (iAndPosition>-1 && iAndPosition>iOpenBracePos) ||
											 iAndPosition==-1)){
						//get end of block
						int iOpenedBraces=0;

						for(int i=iOpenBracePos; i<sCriteria.length()&&iCurBlockEnd==0; i++){
							if(sCriteria.charAt(i)=='('){
								iOpenedBraces++;
							}else if(sCriteria.charAt(i)==')'){
								iOpenedBraces--;

								if(iOpenedBraces==0){
									iCurBlockEnd=i;
								}
							}
						}

						if(iOpenedBraces!=0)throwException("Wrong number of braces in criteria '"+sCriteria+"'");

						sCurBlock=sCriteria.substring(iOpenBracePos+1, iCurBlockEnd);

						//cut block
						iCurBlockEnd++;
					}else{
						//it is a block in the form "weight>80 and name=x", cut at first found OR- or AND-statement
						if(iOrPosition>-1 && iAndPosition>-1)iCurBlockEnd=Math.min(iOrPosition,iAndPosition);
						else if(iOrPosition>-1 && iAndPosition==-1)iCurBlockEnd=iOrPosition;
						else if(iOrPosition==-1 && iAndPosition>-1)iCurBlockEnd=iAndPosition;

						sCurBlock=sCriteria.substring(0,iCurBlockEnd);
					}

					curPositions=searchPositionsIntern(htColumnNamesWithObjects,sCurBlock);
					sCriteria=sCriteria.substring(iCurBlockEnd).trim();
				}

				if(bMustReverse)
					curPositions=filterPositions(curPositions,getExistingPositions());

	    	    foundPositions=mergePositions(foundPositions,curPositions,bCurMergeWithOr);
			}
		}

		return foundPositions;
	}

	/**
	 * Union for OR or intersection for AND, using the marker array. OR lists the shorter array
	 * first, then the longer one's positions not in it; AND keeps the longer one's positions found
	 * in the shorter. Example: {3,5,7} with {5,9} gives {5,9,3,7} for OR and {5} for AND. An empty
	 * side gives the other side for OR and nothing for AND.
	 */
	public int[] mergePositions(int[] ar1, int[] ar2, boolean bCurMergeWithOr){
		if(ar1.length==0 || ar2.length==0){
			if(bCurMergeWithOr)return ar1.length==0?ar2:ar1;
			else return new int[0];
		}else{
			synchronized (getSynchronizationObject()) {
				checkTempSize(bCurMergeWithOr?ar1.length+ar2.length:Math.min(ar1.length,ar2.length));

				//longer array ist always ar1
				if (ar1.length<ar2.length){
					int[] tmp=ar1;
					ar1=ar2;
					ar2=tmp;
				}
	
				int[] arTemp=getTempArray();
				int iTempId=getTempId();
	
				//mark all positions of ar2 with the temp id
				for(int i=0;i<ar2.length;i++){
					arTemp[ar2[i]]=iTempId;
				}
	
				if (bCurMergeWithOr) {
					//take all positions of ar2 and add the positions of ar1
					//which are not also in ar2
					farTemp.addFromArray(ar2);
	
					for(int i=0;i<ar1.length;i++){
						if (arTemp[ar1[i]]!=iTempId) {
							farTemp.add(ar1[i]);
						}
					}
				} else {
					for(int i=0;i<ar1.length;i++){
						if (arTemp[ar1[i]]==iTempId) {
							farTemp.add(ar1[i]);
						}
					}
				}
	
				return farTemp.getArray();
			}
		}
	}

	public void setListener(IDatabaseListener listener){
		this.listener=listener;
	}

	public IDatabaseListener getListener(){
		return listener;
	}

	/**
	 * Returns allPositions without those in positionsToAvoid, keeping order; positions beyond the
	 * marker array are ignored when avoiding and dropped from the result. If either array is
	 * empty, allPositions is returned unchanged.
	 */
	public int[] filterPositions(int[] positionsToAvoid, int[] allPositions){
		if(positionsToAvoid.length==0 || allPositions.length==0)return allPositions;

		setDbUsed();

		synchronized (getSynchronizationObject()) {
			int[] arTemp=getTempArray();
			int iTempId=getTempId();
	
			for(int i=0;i<positionsToAvoid.length;i++){
				if(positionsToAvoid[i]<arTemp.length){
					arTemp[positionsToAvoid[i]]=iTempId;
				}
			}
	
			checkTempSize(allPositions.length);
	
			for(int i=0;i<allPositions.length;i++){
				if(allPositions[i]<arTemp.length && arTemp[allPositions[i]]!=iTempId){
					farTemp.add(allPositions[i]);
				}
			}
	
			return farTemp.getArray();
		}
	}

	private void throwException(String sText) throws HandledException {
		throw new HandledException(sText+" ("+Compiler.getSimpleClassName(getClassOfObjects())+")");
	}

	private void addLog(String sText){
		if(Compiler.byDebugDepth>3)System.out.println(sText+" "+Compiler.getSimpleClassName(classOfObjects));
	}

	public int getMaxSize() {
		return vecTimeStamps.size();
	}

	/**
	 * Stores column values at positions, which must be distinct, or it throws. Any object already
	 * at a position has its values removed first. Columns without supplied values get default
	 * arrays (zeros or nulls), and an int column named iCreationDate gets the current second
	 * wherever it is 0. Timestamps are left to the caller.
	 */
	private void addIntern(int[] positions,
			               Hashtable htColumnWithValues)throws Exception{
		if(positions.length <=0)return;

		long lStartTime=ThreadsPool.currentTimeMillis();
		ensureMaxSize(positions);

		int[] arTemp=getTempArray();
		int iTempId=getTempId();

		for(int i=0;i<positions.length;i++){
			if (arTemp[positions[i]]==iTempId){
				throwException("Duplicate position: "+positions[i]);
			} else {
				arTemp[positions[i]]=iTempId;
			}
		}

		deleteFromColumnsIntern(getUniqueExistingPositions(positions),htColumnNamesWithColumn);

		for(Enumeration e=htColumnWithValues.keys();e.hasMoreElements();){
			IColumn col=(IColumn)e.nextElement();

			col.addValuesFromArray(
					htColumnWithValues.get(col),
					positions);
		}

		IColumn col;

		for(Enumeration e=htColumnNamesWithColumn.keys();e.hasMoreElements();){
			String sColName=(String)e.nextElement();
			col=getColumn(sColName);

			if(!htColumnWithValues.containsKey(col)){
				col.addValuesFromArray(
						Array.newInstance(
							classOfObjects.getField(sColName).getType(),
							positions.length),
							positions);
			}
		}

		col=getColumn("iCreationDate");

		if(col!=null && col instanceof ColumnInt){
			int[] arValues=(int[])col.getArrayFromPositions(positions);

			for(int i=0;i<arValues.length;i++){
				if(arValues[i]==0)arValues[i]=ThreadsPool.currentTimeSeconds();
			}

			col.updateValues(arValues,positions);
		}

		tempExistingPositions=null;
		checkDebug(lStartTime);
	}

	/**
	 * Writes the given column arrays at existing positions; timestamps are left to the caller.
	 */
	private void updateIntern(int[] arExistingPos,Hashtable htColumnWithValues)throws Exception{
		checkExited();
		long lStartTime=ThreadsPool.currentTimeMillis();
		IColumn col;

	    for(Enumeration e=htColumnWithValues.keys();e.hasMoreElements();){
	        col=(IColumn)e.nextElement();

	        col.updateValues(htColumnWithValues.get(col),arExistingPos);
		}

	    checkDebug(lStartTime);
	}


	/**
	 * Adds objects given as column arrays by field name, without listeners or transaction, and
	 * returns their positions; one of the arrays, in table order, sets the object count. Backup
	 * mode or an empty table adds nothing.
	 */
	public int[] addSilent(Hashtable htColumnNamesWithValues)throws Exception{
		if (!DatabaseSynchronizer.isBackup() && htColumnNamesWithValues.size()>0) {
			synchronized (getSynchronizationObjectForChange()) {
				Hashtable htColumnWithValues=new Hashtable();

				String sCurName;
				Object oValue;
				int iSize=0;

				for(Enumeration e=htColumnNamesWithValues.keys();e.hasMoreElements();){
					sCurName=(String)e.nextElement();
					oValue=htColumnNamesWithValues.get(sCurName);
					htColumnWithValues.put(getColumn(sCurName),oValue);
					if(iSize==0)iSize=Array.getLength(oValue);
				}

				int[] positions=reservePositionsForAdd(iSize);

				addIntern(positions,htColumnWithValues);

				updateTimestamps(positions);
				setDbChanged();

				return positions;
			}
		}

		return new int[0];
	}

	/**
	 * Stores objects at fixed positions with given timestamps, as when replaying change files or
	 * moving objects.
	 */
	public void addOrUpdateSilentInternal(int[] arPos, int[] arTimestamps, Hashtable htColumnNameWithValues)throws Exception{
		addOrUpdateSilentInternal(arPos,arTimestamps,htColumnNameWithValues,false,ThreadsPool.currentTimeSeconds());
	}

	/**
	 * Adds or overwrites objects at given positions, keeping the given timestamps and recording
	 * iChangeTime as their change time. If every position holds the same object it is an update;
	 * otherwise all positions are re-added, and during synchronization the out-of-synchronization
	 * columns keep their local values at positions that held objects. Columns unknown here are
	 * ignored, and during synchronization so are out-of-synchronization columns.
	 */
	private void addOrUpdateSilentInternal(
		int[] arPos, int[] arTimestamps,
		Hashtable htColumnNameWithValues,boolean bIsSynchronisation,int iChangeTime)throws Exception{
		if(arPos.length<=0) return;

		addLog("au "+(arPos.length==1?arPos[0]+"":"["+arPos.length+"]"));

		IColumn col;
		Hashtable htColumnWithValue=new Hashtable();
		IColumn localColumn;

		//if an object with an iCreationDate-column (not in synchronizer) was deleted and an other
		//object is added at the same position, first the old object must be deleted.
		//otherwise the old date would be the new date of the new added object.
		//here this value is saved (if it is existing and the new corresponding value to ignore is set
		//and it is not the same as the old value because this leads to an unwanted addition instead of an update
		//of a synchronized object.
		//finally, after the adding of the new object we know that all existing corresponding values are to ignore
		//because they were in synchronization with the old deleted object

		for(Enumeration e=htColumnNameWithValues.keys();e.hasMoreElements();){
			String sCurName=(String)e.nextElement();
			localColumn=getColumn(sCurName);

			if(localColumn!=null && !(bIsSynchronisation && localColumn.getOutOfSynchronization())){
			   	htColumnWithValue.put(localColumn,htColumnNameWithValues.get(sCurName));
			}
		}

		synchronized (getSynchronizationObjectForChange()) {
			int[] existingPos=getUniqueExistingPositions(arPos);
			if(existingPos.length>0){
				IColumn colCreationDate=getColumn("iCreationDate");

				// A differing positive creation date means another object now lives at that
				// position, so it is treated as new rather than updated.
				if(colCreationDate!=null &&
				   colCreationDate instanceof ColumnInt){
					int[] arNewCreationDate=(int[])htColumnNameWithValues.get(colCreationDate.getFieldName());

					if(arNewCreationDate!=null){
						int[] arOldCreationDate=(int[])colCreationDate.getArrayFromPositions(arPos);

						VectorOfIntegers vecNewIds=new VectorOfIntegers();

						for(int i=0;i<arPos.length;i++){
							if(isPositionExisting(arPos[i]) &&
							   arNewCreationDate[i]>0 &&
							   arOldCreationDate[i]>0 &&
							   arOldCreationDate[i]!=arNewCreationDate[i]){
								vecNewIds.add(arPos[i]);
							}
						}

						if(vecNewIds.size()>0){
							existingPos=filterPositions(vecNewIds.getArray(),existingPos);
						}
					}
				}
			}

			if(existingPos.length==arPos.length){
				updateIntern(arPos,htColumnWithValue);
			}else{
				Hashtable htColToRestoreWithValue=new Hashtable();

				if(bIsSynchronisation && existingPos.length>0){
					Enumeration e=htColumnNamesWithColumn.keys();

					while(e.hasMoreElements()){
						col=(IColumn)htColumnNamesWithColumn.get(e.nextElement());
						if(col.getOutOfSynchronization()){
							htColToRestoreWithValue.put(col,col.getArrayFromPositions(existingPos));
						}
					}
				}

				addIntern(arPos,htColumnWithValue);

				if(htColToRestoreWithValue.size()>0){
					updateIntern(existingPos,htColToRestoreWithValue);
				}
			}

			checkChangeTimeArray();

			for(int i=0;i<arPos.length;i++){
				vecTimeStamps.setElementAt(arTimestamps[i],arPos[i]);
				arChangeTime[arPos[i]]=iChangeTime;
			}
		}

		setDbChanged();
	}

	/**
	 * Number of existing objects.
	 */
	public int size(){
		return getCachedExistingPositions().length;
	}

	/**
	 * Column arrays by field name for the positions, optionally with the parent's columns, whose
	 * entries replace any of the same name.
	 */
	public Hashtable getColumnNamesWithValues(int[] arPos,boolean bIncludeParent){
		Hashtable ht=new Hashtable();

		setDbUsed();

		synchronized (getSynchronizationObject()) {
			for(Enumeration e=htColumnNamesWithColumn.keys();e.hasMoreElements();){
				String sCurName=(String)e.nextElement();

				ht.put(sCurName,((IColumn)htColumnNamesWithColumn.get(sCurName)).getArrayFromPositions(arPos));
			}
	
			if(bIncludeParent && parentDb!=null){
				Hashtable htParent=parentDb.getColumnNamesWithValues(arPos,bIncludeParent);
	
				Object key;
	
				for(Enumeration e=htParent.keys();e.hasMoreElements();){
					key=e.nextElement();
					ht.put(key,htParent.get(key));
				}
			}
		}

		return ht;
	}
	
	/**
	 * Synchronizes databases of two installations. The client side, started by
	 * synchronizeDatabases, periodically sends per class the positions changed since its last
	 * round with their timestamps, plus values the other side requested. The server side,
	 * getSynchronizationInfos, compares them with its own stamps and answers with values to take
	 * over, positions to delete, positions it requests and reserved positions. Incoming data is
	 * applied through addOrUpdateSilent; static settings hold this installation's id, allowed
	 * ranges, filters and priorities.
	 */
	public static final class DatabaseSynchronizer{
		/**
		 * Id of this installation, sent with every request and stored in reservations; 0 means
		 * unset and forbids reservations.
		 */
		private static transient int DATABASE_ID=0;
		/**
		 * Lets a class restrict which positions are sent and supply their values;
		 * getManagableClass may name the database to use instead of the class name.
		 */
		public static interface ISynchronisationFilter extends Serializable{
			Class getManagableClass()throws Exception;
			int[] filterPositions(int[] arExistingPos)throws Exception;
			Hashtable getValues(int[] arExistingPos)throws Exception; 
		}

		/**
		 * Adds hooks around sending a request and receiving its answer on the client, and around
		 * receiving a request and answering it on the server.
		 */
		public static interface IExtendedSynchronisationFilter extends ISynchronisationFilter{
			void sendingRequest(SynchronizationInfo info)throws Exception;
			void sentRequest(SynchronizationInfo info)throws Exception; 
			void receivingRequest(SynchronizationInfo info)throws Exception;
			void receivedRequest(SynchronizationInfo info, SynchronizationInfo foreignInfo)throws Exception; 
		}

		/**
		 * Hooks do nothing; getManagableClass and getValues return null, so the server falls back
		 * to the class name and the stored columns.
		 */
		public static class ExtendedSynchronisationFilterAdapter implements Database.DatabaseSynchronizer.IExtendedSynchronisationFilter{
			public void sendingRequest(SynchronizationInfo info) throws Exception {
			}
			public void sentRequest(SynchronizationInfo info) throws Exception {
			}
			public void receivingRequest(SynchronizationInfo info) throws Exception {
			}
			public void receivedRequest(SynchronizationInfo info,SynchronizationInfo foreignInfo) throws Exception {
			}
			public Class getManagableClass() throws Exception{
				return null;
			}
			public int[] filterPositions(int[] arExistingPos) throws Exception {
				return null;
			}
			public Hashtable getValues(int[] arIds) throws Exception {
				return null;
			}
		}

		private transient static boolean bMakeFullSync=false;

		/**
		 * Makes the next completed client round reset both since values, so the following round
		 * exchanges everything.
		 */
		public static void makeFullSync(){
			bMakeFullSync=true;
		}

		/**
		 * In backup mode local add, update and delete calls do nothing, so data changes only
		 * through synchronization.
		 */
		private static boolean bIsBackupMode=false;
		private static int iLastSynchronizedDay;
		private static final Hashtable htSynchronizedHosts=new Hashtable();
		private static transient IProcessorWithoutReturn synchronisationListener;
		private final static transient Hashtable htClassnameWithFilter=new Hashtable();
		private final static transient Hashtable htClassnameWithPriority=new Hashtable();

		public static String VERSION_KEY="SYS_VERSION";

		public static void setSynchronisationListener(IProcessorWithoutReturn proc){
			synchronisationListener=proc;
		}

		public static void setSynchronisationFilter(String sClassname,ISynchronisationFilter filter){
			htClassnameWithFilter.put(sClassname, filter);
		}

		/**
		 * Classes with a higher percent are processed first on both sides; see
		 * getSortedEnumeration.
		 */
		public static void setSynchronisationPriorityPercent(String sClassname,byte byPercent)throws Exception{
			if(byPercent<=100 && byPercent>=0){
				htClassnameWithPriority.put(sClassname,new Byte(byPercent));
			}else{
				throw new HandledException("Priority % schould be between 0 and 100");
			}
		}

		/**
		 * Orders class names by priority bucket from 100 down to 0, classes without a priority
		 * counting as 0; when no class has a positive priority the table's own key order is kept.
		 */
		private static Enumeration getSortedEnumeration(Hashtable ht){
			VectorOfObjects[] arVec=new VectorOfObjects[101];
			Byte priority;
			byte byPriority;
			Object classname;
			boolean bHasPriority=false;

			for(Enumeration e=ht.keys();e.hasMoreElements();){
				classname=e.nextElement();

				priority=(Byte)htClassnameWithPriority.get(classname);

				byPriority=0;

				if(priority!=null)byPriority=priority.byteValue();

				if(byPriority>0)bHasPriority=true;

				if(arVec[byPriority]==null)
					arVec[byPriority]=new VectorOfObjects();
				arVec[byPriority].addElement(classname);
			}

			if(bHasPriority){
				Vector vec=new Vector();

				for(int i=arVec.length-1;i>-1;i--){
					if(arVec[i]!=null){
						for(int j=0;j<arVec[i].size();j++){
							vec.add(arVec[i].elementAt(j));
						}
					}
				}

				return vec.elements();
			}else{
				return ht.keys();
			}
		}

		/**
		 * Position ranges new objects may use, as {min, max} pairs with max exclusive; by default
		 * one range from 1 upward.
		 */
		private static transient int[][] arRanges={{1,Integer.MAX_VALUE}};

		public static void setDatabaseId(int iDatabaseId){
			DATABASE_ID=iDatabaseId%147483647;
		}


		public static int getDatabaseId(){
			return DATABASE_ID;
		}

		/**
		 * Replaces the ranges only when no entry is null or of a length other than 2 and at least
		 * one entry has 0 < min < max; otherwise the call is ignored.
		 */
		public static void setAllowedRanges(int[][] arRanges){
			if(arRanges!=null){
				boolean bValidRangeFound=false;

				for(int i=0;i<arRanges.length;i++){
					if(arRanges[i]==null ||arRanges[i].length!=2){
						bValidRangeFound=false;
						break;
					}

					if(arRanges[i][0]>0 && arRanges[i][0]<arRanges[i][1]){
						bValidRangeFound=true;
					}
				}

				if(bValidRangeFound){
					DatabaseSynchronizer.arRanges=arRanges;
				}
			}
		}

		public static int[][] getAllowedRanges(){
			return arRanges;
		}

		public static void setBackupMode(){
			bIsBackupMode=true;
		}

		public static boolean isBackup(){
			return bIsBackupMode;
		}

		/**
		 * Drops every database's remote reservation stack, so later saves no longer write one.
		 */
		public static void resetReservations()throws Exception{
			Database curDb;

			for(Enumeration e=htClassnameWithLoadedDatabase.elements();e.hasMoreElements();){
				curDb=(Database)e.nextElement();

				if (curDb.stReservedFromRemotePos != null){

					synchronized (curDb.getSynchronizationObjectForChange()) {
						curDb.stReservedFromRemotePos=null;
						curDb.setDbChanged();
					}
				}
			}
		}

		/**
		 * Per class: whether to receive and to send, how many positions to keep reserved from the
		 * server, an optional filter class name and a processor called with each received
		 * SynchronizationInfo.
		 */
		public static class SynchronizationCommand{
			public static class ClassInfo{
				public boolean bReceive;
				public boolean bSend;
				public int iReserveCount;
				public String sFilterClass;
				public IProcessorWithoutReturn processor;
			}

			public long lFrequencyMillis=ConnectionToServer.getWaitTime();
			public Hashtable htClassNameWithClassInfo=new Hashtable();
		}

		/**
		 * Uses the fixed DB_SYNCHRONIZER user name.
		 */
		public static void synchronizeDatabases(String sHostAndPort,SynchronizationCommand command,String sPassword,IProcessorWithoutReturn resultProcessor){
			synchronizeDatabases(sHostAndPort,command,DB_SYNCHRONIZER,sPassword,resultProcessor);
		}

		/**
		 * Starts the periodic client for one host, once per host string, with a period of at least
		 * 2000 ms. Each run brings remote reservations in line once, builds a SynchronizationInfo
		 * per configured class, calls getSynchronizationInfos on the server over RMI and applies
		 * the answers in priority order. Failures go to resultProcessor and the next run tries
		 * again.
		 */
		public static void synchronizeDatabases(String sHostAndPort,
											    SynchronizationCommand command,
											    String sUsername,
											    String sPassword,
											    IProcessorWithoutReturn resultProcessor){
			if(!Compiler.isSet(sHostAndPort) || htSynchronizedHosts.containsKey(sHostAndPort)) return;

			htSynchronizedHosts.put(sHostAndPort,sHostAndPort);

			final long iFrequencyMillis=Math.max(2000,command.lFrequencyMillis);

			ThreadsPool.addPeriodicRunnable(new Runnable(){
				// The second since which own changes are sent and the server's second since which
				// it sends its changes; 1 means everything, as in a first or full round.
				private int iOwnSynchronizedSince=1;
				private int iForeignSynchronizedSince=1;
				private int iLastFullUpdateSec=0;
				private boolean bLastTimeFailed=false;
				private boolean bReservationChecked=false;
				// Positions per class the server asked for in its last answer; their values go out
				// with the next request.
				private final Hashtable htClassNameWithRequestedIds=new Hashtable();

				public void run(){
					try{
						// Outside backup mode a class with a reserve count may only add objects at
						// reserved positions.
						if(!isBackup()){
							Enumeration e=command.htClassNameWithClassInfo.keys();
							String sCurClass;
							SynchronizationCommand.ClassInfo curClassInfo;

							while(e.hasMoreElements()){
								sCurClass=(String)e.nextElement();
								curClassInfo=(SynchronizationCommand.ClassInfo)command.htClassNameWithClassInfo.get(sCurClass);

								if(curClassInfo.iReserveCount>0){
									getDatabase(Class.forName(sCurClass)).bReserveRequired=true;
								}
							}
						}else{
							// In backup mode a daily copy is made when the day of year moves on by
							// one or wraps to 1: all databases are written, then the data
							// directory is copied into a dated folder under the
							// daily_backup_folder property or a default inside the backup
							// directory.
							int iNewDay=Compiler.getCalendar().get(Calendar.DAY_OF_YEAR);

							if(iNewDay==iLastSynchronizedDay+1 || (iNewDay==1 && iLastSynchronizedDay>1)){
								try{
									writeDatabasesToFiles();
									String sDailyBackupFolder=System.getProperty("daily_backup_folder");

									if(!Compiler.isSet(sDailyBackupFolder)){
										sDailyBackupFolder=Compiler.HOME_PATH+Database.sDbDirectory+Database.BACKUP_ENDING+File.separatorChar+"dailyBackups"+File.separatorChar;
									}else if(!sDailyBackupFolder.endsWith(File.separator)){
										sDailyBackupFolder=sDailyBackupFolder+File.separator;
									}

									String sLastDayBackupFolder=sDailyBackupFolder+Compiler.getDateFormat("yyyyMMdd").format(new Date())+Database.BACKUP_ENDING;

									Compiler.writeFile(sLastDayBackupFolder,null);

									Compiler.copyFiles(Compiler.HOME_PATH+Database.sDbDirectory, sLastDayBackupFolder);
								}catch(Throwable tr){
									HandledException.onException(tr);
								}
							}

							iLastSynchronizedDay=iNewDay;
						}

						IRMIClient rmiClient=
							RMIClient.getRmiClient(
								sHostAndPort,
								DatabaseSynchronizer.class
								.getName(), sUsername,sPassword);

						// After a failed run a simple isBackup call checks that the server answers
						// before the full exchange.
						if(bLastTimeFailed){
							rmiClient.callSynchron("isBackup");
						}

						// Once per client, with an id set: sends the positions each class holds
						// reserved, after resizing stacks to the configured count, and keeps only
						// those the server confirms; the server frees reservations for this id
						// that the client no longer holds.
						if(!bReservationChecked && DATABASE_ID!=0) {
							Hashtable htClassNameWithReservedPos=new Hashtable();

							Enumeration e=command.htClassNameWithClassInfo.keys();
							String sCurClass;
							SynchronizationCommand.ClassInfo curClassInfo;
							Database curDb;

							while(e.hasMoreElements()){
								sCurClass=(String)e.nextElement();
								curClassInfo=(SynchronizationCommand.ClassInfo)command.htClassNameWithClassInfo.get(sCurClass);
								curDb=getDatabase(Class.forName(sCurClass));

								if(curClassInfo.iReserveCount>0){
									synchronized (curDb.getSynchronizationObject()) {
										if(curDb.stReservedFromRemotePos==null){
											curDb.stReservedFromRemotePos=new StackOfIntegers(curClassInfo.iReserveCount);
										}else{
											if(curDb.stReservedFromRemotePos.getMaxSize()!=curClassInfo.iReserveCount){
												int[] arOldReservedPos=curDb.stReservedFromRemotePos.getArray();
												
												curDb.stReservedFromRemotePos=new StackOfIntegers(curClassInfo.iReserveCount);
												
												for(int i=0;i<arOldReservedPos.length;i++){
													curDb.stReservedFromRemotePos.put(arOldReservedPos[i]);
												}
											}
										}
										
										htClassNameWithReservedPos.put(sCurClass,curDb.stReservedFromRemotePos.getArray());
									}
								}
							}

							if(htClassNameWithReservedPos.size()>0){
								htClassNameWithReservedPos=(Hashtable)rmiClient.callSynchron("checkReservedPositions",htClassNameWithReservedPos,new Integer(DATABASE_ID));

								e=htClassNameWithReservedPos.keys();

								while(e.hasMoreElements()){
									sCurClass=(String)e.nextElement();
									curDb=getDatabase(Class.forName(sCurClass));
									int[] arNewReservedPos=(int[])htClassNameWithReservedPos.get(sCurClass);

									synchronized (curDb.getSynchronizationObjectForChange()) {
										if(curDb.stReservedFromRemotePos.getFilledSize()!=arNewReservedPos.length){
											int[] arOldReserved=curDb.stReservedFromRemotePos.getArray();
											// Only positions that were in the old stack and are
											// confirmed survive.
											boolean[] arExisted=new boolean[VectorOfIntegers.getMax(arOldReserved)+1];

											for(int i=0;i<arOldReserved.length;i++){
												arExisted[arOldReserved[i]]=true;
											}

											curDb.stReservedFromRemotePos.clear();

											for(int i=0;i<arNewReservedPos.length;i++){
												if(arNewReservedPos[i]<arExisted.length && arExisted[arNewReservedPos[i]]){
													curDb.stReservedFromRemotePos.put(arNewReservedPos[i]);
												}
											}
										}
									}
								}
							}

							bReservationChecked=true;
						}

						Hashtable htOwnClassNameWithSynchInfos=new Hashtable();
						SynchronizationInfo curSynchInfo;
						Enumeration e;

						int iChangeTime=ThreadsPool.currentTimeSeconds();

						e=command.htClassNameWithClassInfo.keys();
						String sCurClass;
						SynchronizationCommand.ClassInfo curClassInfo;
						Database curDb;

						while(e.hasMoreElements()){
							sCurClass=(String)e.nextElement();
							curClassInfo=(SynchronizationCommand.ClassInfo)command.htClassNameWithClassInfo.get(sCurClass);
							curDb=getDatabase(Class.forName(sCurClass));
							curSynchInfo=new SynchronizationInfo();
							curSynchInfo.iMaxSize=curDb.getMaxSize();
							curSynchInfo.bSend=curClassInfo.bSend;
							curSynchInfo.bReceive=curClassInfo.bReceive;
							curSynchInfo.iReserverDatabaseId=DATABASE_ID;
							curSynchInfo.filter=curClassInfo.sFilterClass;
							ISynchronisationFilter filter=getFilter(sCurClass, curSynchInfo);

							synchronized (curDb.getSynchronizationObject()) {
								int[] arRequestedIds=(int[])htClassNameWithRequestedIds.get(sCurClass);

								// On a full round or when sending, own changed positions go out
								// with timestamps but without values. Deletions go out only when
								// sending, and on a full round only if this side does not also
								// receive. Positions the server requested leave the plain list,
								// since they travel with values below.
								if(iOwnSynchronizedSince<=1 || curClassInfo.bSend){
									if(curClassInfo.bSend &&
									   (iOwnSynchronizedSince>1 || !curClassInfo.bReceive)){
										curSynchInfo.arDeletedPos=
											curDb.getChangedPositions(iOwnSynchronizedSince,false);
									}

									curSynchInfo.arExistingPos=
										curDb.getChangedPositions(iOwnSynchronizedSince,true);

									if(arRequestedIds!=null && arRequestedIds.length>0){
										curSynchInfo.arExistingPos=curDb.filterPositions(arRequestedIds,curSynchInfo.arExistingPos);
									}

									if(filter!=null && curSynchInfo.bSend){
										try{
											curSynchInfo.arExistingPos=filter.filterPositions(curSynchInfo.arExistingPos);
										}catch (Exception ex) {
											HandledException.onException(ex);
										}
									}

									curSynchInfo.arExistingTimeStamps=curDb.getTimeStamps(curSynchInfo.arExistingPos);
								}

								// Requested positions that still exist go out with their values;
								// if none exist the request is dropped.
								if(arRequestedIds!=null){
									arRequestedIds=curDb.getUniqueExistingPositions(arRequestedIds);

									if(arRequestedIds.length>0){
										curSynchInfo.arRequestedPos=arRequestedIds;
										curSynchInfo.arRequestedTimeStamps=curDb.getTimeStamps(arRequestedIds);
										curSynchInfo.htColumnNameWithExistingValues=
												curDb.getColumnNamesWithValues(arRequestedIds,false);
									}else{
										htClassNameWithRequestedIds.remove(sCurClass);
									}
								}
							}

							htOwnClassNameWithSynchInfos.put(sCurClass,curSynchInfo);

							// Asks the server to top the stack up: with a reserve count of 50 and
							// 20 positions still held, 30 are requested.
							if(curClassInfo.iReserveCount>0){
								if(curDb.stReservedFromRemotePos==null){
									curDb.stReservedFromRemotePos=new StackOfIntegers(curClassInfo.iReserveCount);
								}

								curDb.bReserveRequired=true;

								curSynchInfo.iReserveCount=curClassInfo.iReserveCount-curDb.stReservedFromRemotePos.getFilledSize();

								if(curClassInfo.iReserveCount>0 && DATABASE_ID==0){
									curDb.throwException("Can not make reservation. Please set at first the DATABASE_ID.");
								}
							}

							if(filter!=null && filter instanceof IExtendedSynchronisationFilter){
								((IExtendedSynchronisationFilter)filter).sendingRequest(curSynchInfo);
							}
						}

						Hashtable htClassNameWithChangedIds=new Hashtable();

						if(htOwnClassNameWithSynchInfos.size()>0){
							if(iOwnSynchronizedSince<=1){
								// A first round also sends a version string under VERSION_KEY,
								// which the server removes before processing.
								htOwnClassNameWithSynchInfos.put(VERSION_KEY,"8.8.2.5.9");
							}

							// The "" entry carries the server second to resume from and this
							// side's clock, which the server uses to offset timestamp comparisons.
							htOwnClassNameWithSynchInfos.put("", new int[]{iForeignSynchronizedSince,ThreadsPool.currentTimeSeconds()});

							Hashtable htForeignClassNameWithSynchInfos=
									(Hashtable)rmiClient.callSynchron("getSynchronizationInfos",htOwnClassNameWithSynchInfos);

							htClassNameWithRequestedIds.clear();

							// The next round sends own changes from the start of this round and
							// receives from the second the server returned.
							iOwnSynchronizedSince=iChangeTime;

							int iForeignSince=((Integer)htForeignClassNameWithSynchInfos.get("")).intValue();

							htForeignClassNameWithSynchInfos.remove("");

							if(htForeignClassNameWithSynchInfos.size()>0){
								e=getSortedEnumeration(htForeignClassNameWithSynchInfos);

								while(e.hasMoreElements()){
									String sCurClassName=(String)e.nextElement();
									SynchronizationInfo ownSynchInfo=(SynchronizationInfo)htOwnClassNameWithSynchInfos.get(sCurClassName);
									ISynchronisationFilter filter=getFilter(sCurClassName, ownSynchInfo);

								    SynchronizationInfo foreignSynchInfo=(SynchronizationInfo)htForeignClassNameWithSynchInfos.get(sCurClassName);

									if(filter!=null && filter instanceof IExtendedSynchronisationFilter){
										((IExtendedSynchronisationFilter)filter).sentRequest(foreignSynchInfo);
									}

									if(foreignSynchInfo.arRequestedPos!=null && foreignSynchInfo.arRequestedPos.length>0){
										htClassNameWithRequestedIds.put(sCurClassName,foreignSynchInfo.arRequestedPos);
									}

									if(ownSynchInfo!=null){
										foreignSynchInfo.bReceive=ownSynchInfo.bReceive;
										foreignSynchInfo.bSend=ownSynchInfo.bSend;
									}

									curClassInfo=(SynchronizationCommand.ClassInfo)command.htClassNameWithClassInfo.get(sCurClassName);

									if(curClassInfo!=null && curClassInfo.processor!=null) {
										curClassInfo.processor.process(foreignSynchInfo);
									}

									// Positions about to change locally, collected before the
									// answer is applied: foreign deletions of existing objects,
									// and foreign objects missing here or stamped differently.
									if(resultProcessor!=null){
										curDb=getDatabase(Class.forName(sCurClassName));
										VectorOfIntegers vecChangedIds=new VectorOfIntegers();
										
										if(foreignSynchInfo.arDeletedPos!=null){
											vecChangedIds.add(curDb.getUniqueExistingPositions(foreignSynchInfo.arDeletedPos));
										}

										if(foreignSynchInfo.arExistingPos!=null){							
											for(int i=0;i<foreignSynchInfo.arExistingPos.length;i++){
												if(!curDb.isPositionExisting(foreignSynchInfo.arExistingPos[i]) ||
													curDb.getTimeStamp(foreignSynchInfo.arExistingPos[i])!=foreignSynchInfo.arExistingTimeStamps[i]){
													vecChangedIds.add(foreignSynchInfo.arExistingPos[i]);
												}
											}
										}

										htClassNameWithChangedIds.put(
												curDb.getClassOfObjects(),
												vecChangedIds.getArray());
									}

									DatabaseSynchronizer.addOrUpdateSilent(sCurClassName, foreignSynchInfo, iChangeTime);

								}
							}


							// A full round restarts the interval; once it is exceeded or
							// makeFullSync was called, both since values go back to 1 so the next
							// round is full.
							if(iForeignSynchronizedSince==1){
								iLastFullUpdateSec=iChangeTime;
							}

							if(Math.abs(iChangeTime-iLastFullUpdateSec)>iFrequencyMillis*1000 || bMakeFullSync){
								iForeignSynchronizedSince=1;
								iOwnSynchronizedSince=1;
								bMakeFullSync=false;
							}else{
								iForeignSynchronizedSince=iForeignSince;
							}
						}

						if(resultProcessor!=null)resultProcessor.process(htClassNameWithChangedIds);

						bLastTimeFailed=false;

						// When the server requested values, another round runs at once to deliver
						// them.
						if(htClassNameWithRequestedIds.size()>0 && htOwnClassNameWithSynchInfos.size()>0){
							run();
						}
					}catch (Throwable ex) {
						bLastTimeFailed=true;

						// Connection failures are reported only at higher debug depth.
						if(Compiler.byDebugDepth>2 || (Compiler.byDebugDepth>0 && !(ex instanceof ConnectException))){
							HandledException.onException(ex);
						}

						if(resultProcessor!=null)resultProcessor.process(ex);
					}
				}

			}, iFrequencyMillis);
		}

		/**
		 * Payload exchanged per class in both directions: changed positions with timestamps and
		 * optional values, deleted and requested positions, the sender's size, the flags and
		 * reservation data. filter holds a class name until getFilter replaces it with an
		 * instance.
		 */
		public static final class SynchronizationInfo implements Serializable{
			private static final long serialVersionUID=416782649;
			public int[] arExistingPos=new int[0];
			public int[] arExistingTimeStamps=new int[0];
			public int[] arDeletedPos=new int[0];
			public int iMaxSize;
			public Hashtable htColumnNameWithExistingValues;
			public int[] arRequestedPos;
			public int[] arRequestedTimeStamps;
			public boolean bSend;
			public boolean bReceive;
			public int iReserveCount;
			public int[] arReservedPos;
			public int iReserverDatabaseId;
			Object filter; 
		}

		/**
		 * Applies each class's info from the table, with one common change second.
		 */
		public static void addOrUpdateSilent(Hashtable htForeignClassNameWithSynchInfos,
											 int iDeleteTimestamp,
											 Hashtable htRequestedClassNameWithSynchInfos,
											 boolean bIsFirstTime) throws Exception{
			int iChangeTime=ThreadsPool.currentTimeSeconds();
			String sCurClassName;
			SynchronizationInfo curForeignSynchInfo;

			for(Enumeration e=htForeignClassNameWithSynchInfos.keys();e.hasMoreElements();){
				sCurClassName=(String)e.nextElement();
				curForeignSynchInfo=(SynchronizationInfo)htForeignClassNameWithSynchInfos.get(sCurClassName);
				addOrUpdateSilent(sCurClassName, curForeignSynchInfo, iChangeTime);
			}
		}

		/**
		 * Applies one class's info: deletes local objects listed as deleted, adds or updates the
		 * sent objects with their stamps, and in backup mode shrinks to the sender's size. For
		 * reserved positions it deletes anything there and pushes them onto the local reservation
		 * stack. The class name is mapped to a loaded database by simple name when needed.
		 */
		private static void addOrUpdateSilent(String sCurClassName, SynchronizationInfo curForeignSynchInfo,int iChangeTime) throws Exception {
			Database curDb=getDatabase(Class.forName(getDbClassName(sCurClassName)));

			int[] arPosToDelete=null;
			boolean bReserved=curForeignSynchInfo.arReservedPos!=null && curForeignSynchInfo.arReservedPos.length>0;

			synchronized (curDb.getSynchronizationObjectForChange()) {
				if(Compiler.isSet(curForeignSynchInfo.arDeletedPos)){
					arPosToDelete=curDb.getUniqueExistingPositions(curForeignSynchInfo.arDeletedPos);

					if(arPosToDelete.length>0){
						curDb.deleteSilent(arPosToDelete,iChangeTime);
					}
				}

				if(Compiler.isSet(curForeignSynchInfo.arExistingPos)){
			        curDb.addOrUpdateSilentInternal(
		                curForeignSynchInfo.arExistingPos,
		                curForeignSynchInfo.arExistingTimeStamps,
		                curForeignSynchInfo.htColumnNameWithExistingValues,
		                true,
		                iChangeTime);
				}

				if(curDb.getMaxSize()>curForeignSynchInfo.iMaxSize && isBackup()){
		            curDb.setMaxSize(curForeignSynchInfo.iMaxSize);
		        }

				if(bReserved){
					curDb.deleteSilent(curDb.getUniqueExistingPositions(curForeignSynchInfo.arReservedPos),ThreadsPool.currentTimeSeconds());

			        for(int i=0;i<curForeignSynchInfo.arReservedPos.length;i++){
			        	curDb.stReservedFromRemotePos.put(curForeignSynchInfo.arReservedPos[i]);
			        }

			        curDb.setDbChanged();
				}
			}

			printSyncInfo(false, arPosToDelete, curForeignSynchInfo.arExistingPos, curForeignSynchInfo.arRequestedPos, curForeignSynchInfo.arReservedPos, curDb.classOfObjects,curForeignSynchInfo.iReserverDatabaseId);
		}
		
		private static void printSyncInfo(boolean bSending,int[] arPosToDelete,int[] arExistingPos,int[] arRequestedPos,int[] arReservedPos,Class classOfObjects,int iReserverDatabaseId){

			boolean bDelete=Compiler.isSet(arPosToDelete);
			boolean bExisting=Compiler.isSet(arExistingPos);
			boolean bRequested=Compiler.isSet(arRequestedPos);
			boolean bReserved=Compiler.isSet(arReservedPos);
			
			if(Compiler.byDebugDepth>1 && (bDelete || bExisting || bRequested || bReserved)){
				System.out.println(
						(bSending?"sending":"received")+": "+
						(bDelete?arPosToDelete.length+" ids to delete "+getIdsFormated(arPosToDelete)+". ":"")+
						(bExisting?arExistingPos.length+" objects to add/update "+getIdsFormated(arExistingPos)+". ":"")+
						(bRequested?arRequestedPos.length+" ids requested "+getIdsFormated(arRequestedPos)+". ":"")+
						(bReserved?arReservedPos.length+" ids reserved "+getIdsFormated(arReservedPos)+". ":"")+
						Compiler.getSimpleClassName(classOfObjects)+
						". Partner id "+iReserverDatabaseId);
			}
		}

		/**
		 * Maps a foreign class name to a loaded database with the same simple name in another
		 * package; the name is kept when it is loaded or nothing matches.
		 */
		private static String getDbClassName(String sForeignClassName){
			if(!htClassnameWithLoadedDatabase.containsKey(sForeignClassName)){
				String sSimpleName="."+Compiler.getSimpleClassName(sForeignClassName);

				for(Enumeration e=htClassnameWithLoadedDatabase.keys();e.hasMoreElements();){
					String s=(String)e.nextElement();

					if(s.endsWith(sSimpleName))return s;
				}
			}

			return sForeignClassName;
		}

		/**
		 * Server side of a round. For each class in priority order it compares the client's
		 * reported stamps with its own and decides per position whether to send its version,
		 * request the client's or have the client delete it. It applies values the client
		 * delivered, adds its own changes since the client's last round, applies the class filter
		 * and reserves positions when asked. Returns an answer per class with anything to do, plus
		 * the current second under "".
		 */
		public Hashtable getSynchronizationInfos(Hashtable htForeignClassNameWithSynchInfos) throws Exception {
			int iChangeTime=ThreadsPool.currentTimeSeconds();
			Object o=htForeignClassNameWithSynchInfos.remove("");
			int iForeignSince=0;
			int iTimeDifSec=0;

			// The "" entry is the second from which the client wants changes and, in array form,
			// the client's clock; iTimeDifSec is the client clock minus one minus the server
			// clock, so a client at 1005 and a server at 1000 give 4.
			if(o instanceof Integer){
				iForeignSince=((Integer)o).intValue();
			}else{
				int[] ar=(int[])o;
				iForeignSince=ar[0];
				iTimeDifSec=(ar[1]-1)-iChangeTime;
			}

			if(synchronisationListener!=null)synchronisationListener.process(htForeignClassNameWithSynchInfos);

			htForeignClassNameWithSynchInfos.remove(VERSION_KEY);

			SynchronizationInfo curForeignInfo;
			Hashtable htToReturn=new Hashtable();
			VectorOfIntegers vecPosToSend;
			VectorOfIntegers vecPosToDelete;
			VectorOfIntegers vecPosToRequest;
			Database curDb;
			Class curClass;
			int[] arPosToDeleteLocally;
			ISynchronisationFilter filter;

			for(Enumeration e=getSortedEnumeration(htForeignClassNameWithSynchInfos);e.hasMoreElements();){
				long lStartTime=ThreadsPool.currentTimeMillis();

				String sCurClassName=(String)e.nextElement();
				curForeignInfo=(SynchronizationInfo)htForeignClassNameWithSynchInfos.get(sCurClassName);

				filter=getFilter(sCurClassName, curForeignInfo);

				curClass=filter!=null?filter.getManagableClass():null;

				if(curClass==null)curClass=Class.forName(getDbClassName(sCurClassName));

				curDb=getDatabase(curClass);

				synchronized (curDb.getSynchronizationObject()) {
					if(filter!=null && filter instanceof IExtendedSynchronisationFilter){
						((IExtendedSynchronisationFilter)filter).receivingRequest(curForeignInfo);
					}
										
					vecPosToSend=new VectorOfIntegers();
					vecPosToDelete=new VectorOfIntegers();
					vecPosToRequest=new VectorOfIntegers();
					arPosToDeleteLocally=new int[0];
	
					int[] arOwnForeignTimestamps=curDb.getTimeStampsInternal(curForeignInfo.arExistingPos);
		
					// A sending client with more positions grows this side to match. Deletions
					// reported by the client are answered by sending the local object back when
					// the client also receives, and applied locally otherwise.
					if(curForeignInfo.bSend){
						if(curForeignInfo.iMaxSize>curDb.getMaxSize()){
							curDb.setMaxSize(curForeignInfo.iMaxSize);
						}
						
						if(curForeignInfo.arDeletedPos!=null && curForeignInfo.arDeletedPos.length>0){
							if(curForeignInfo.bReceive){
								for(int i=0;i<curForeignInfo.arDeletedPos.length;i++){
									if(curDb.isPositionExisting(curForeignInfo.arDeletedPos[i])){
										vecPosToSend.add(curForeignInfo.arDeletedPos[i]);
									}
								}							
							}else{
								arPosToDeleteLocally=curDb.getUniqueExistingPositions(curForeignInfo.arDeletedPos);
							}
						}
					}
	
					int iMaxSize=curDb.getMaxSize();
					
					curDb.checkChangeTimeArray();
	
					// Per reported position within this side's range whose stamp differs. If this
					// side holds the object, a send-only client's version is requested, a two-way
					// client's is requested only if newer after the clock offset, and otherwise
					// the local one is sent. If this side deleted it, a two-way client is told to
					// delete unless the slot is reserved for it, a send-only one is asked for its
					// version and a receive-only one told to delete. A never-used or reserved slot
					// is requested from a sending client unless reserved for another peer, which
					// makes the client delete it.
					for(int i=0;i<curForeignInfo.arExistingPos.length;i++){
						int iCurPos=curForeignInfo.arExistingPos[i];
	
						if(iCurPos<iMaxSize &&
						   arOwnForeignTimestamps[i]!=curForeignInfo.arExistingTimeStamps[i]
						)
						{
							if(arOwnForeignTimestamps[i]>0){
								if(curForeignInfo.bSend){
									if(!curForeignInfo.bReceive){
										vecPosToRequest.add(iCurPos);
									}else{
										// Example: local stamp 1000, client stamp 1010 and offset
										// 4 give 1000 < 1006, so the client's newer version is
										// requested.
										if(arOwnForeignTimestamps[i]<curForeignInfo.arExistingTimeStamps[i]-iTimeDifSec){
											vecPosToRequest.add(iCurPos);
										}else{
											vecPosToSend.add(iCurPos);
										}
									}
								}else{
									if(curForeignInfo.bReceive){
										vecPosToSend.add(iCurPos);
									}
								}
							}else{
								if(arOwnForeignTimestamps[i]<0){
									if(curForeignInfo.bSend){
										if(curForeignInfo.bReceive){
											if(iCurPos<curDb.getMaxSize() && curDb.isReserved(iCurPos)){
												if(curDb.getReserverDatabaseId(iCurPos)==curForeignInfo.iReserverDatabaseId){
													vecPosToRequest.add(iCurPos);
												}else{
													vecPosToDelete.add(iCurPos);
												}
											}else{
												vecPosToDelete.add(iCurPos);
											}
										}else{
											vecPosToRequest.add(iCurPos);
										}
									}else{
										if(curForeignInfo.bReceive){
											vecPosToDelete.add(iCurPos);
										}
									}
								}else{ //if arOwnForeignTimestamps[i]==0
									if(curForeignInfo.bSend){
										if(curForeignInfo.bReceive){
											if(iCurPos<curDb.getMaxSize() && curDb.isReserved(iCurPos)){
												if(curDb.getReserverDatabaseId(iCurPos)==curForeignInfo.iReserverDatabaseId){
													vecPosToRequest.add(iCurPos);
												}else{
													vecPosToDelete.add(iCurPos);
												}
											}else{
												vecPosToRequest.add(iCurPos);
											}
										}else{
											vecPosToRequest.add(iCurPos);
										}
									}
								}
							}
						}
					}
		
					// For a receiving client, local changes since its last round that it did not
					// report are sent, except positions deleted here just now; on incremental
					// rounds local deletions since then go out too, minus positions already
					// planned for deletion or request.
					if(curForeignInfo.bReceive){
						int[] arOwnChangedExisitngPos=
							curDb.filterPositions(curForeignInfo.arExistingPos,
												  curDb.getChangedPositions(iForeignSince,true));

						if(arOwnChangedExisitngPos.length>0){
							vecPosToSend.add(curDb.filterPositions(arPosToDeleteLocally,arOwnChangedExisitngPos));
						}
	
						if(iForeignSince>1){
							int[] arOwnChangedDeletedPos=
								curDb.filterPositions(vecPosToDelete.getArray(),
																	  curDb.getChangedPositions(iForeignSince,false));
		
							arOwnChangedDeletedPos=curDb.filterPositions(vecPosToRequest.getArray(),arOwnChangedDeletedPos);
		
					   		vecPosToDelete.add(arOwnChangedDeletedPos);
						}
					}
		
					// Positions the filter removes are sent as deletions so the client drops them.
					if(filter!=null && vecPosToSend.size()>0){
						int[] arPosToSend=vecPosToSend.getArray();
						int[] arFilteredPos=filter.filterPositions(arPosToSend);
						vecPosToSend.setArray(arFilteredPos);
						vecPosToDelete.add(curDb.filterPositions(arFilteredPos, arPosToSend));
					}
	
					// Values delivered for earlier requests, and deletions decided here, are
					// applied now. For a two-way client, positions changed here after its last
					// round are saved first and restored afterwards with their stamps and change
					// times, out-of-synchronization columns excepted, so newer local changes win.
					if(Compiler.isSet(curForeignInfo.arRequestedPos) || Compiler.isSet(arPosToDeleteLocally)){
						int[] arPosToRestore=new int[0];
	
						if(curForeignInfo.bReceive && Compiler.isSet(curForeignInfo.arRequestedPos)){
							VectorOfIntegers vecPosToRestore=new VectorOfIntegers();
	
							for(int i=0;i<curForeignInfo.arRequestedPos.length;i++){
								if(curDb.arChangeTime[curForeignInfo.arRequestedPos[i]]>iForeignSince){
									vecPosToRestore.add(curForeignInfo.arRequestedPos[i]);
								}
							}
	
							arPosToRestore=vecPosToRestore.getArray();
						}
	
						Hashtable htColumnNamesWithValueToRestore=
								curDb.getColumnNamesWithValues(arPosToRestore,false);
	
						int[] arTimeStampsToRestore=new int[arPosToRestore.length];
						int[] arChangeTimeToRestore=new int[arPosToRestore.length];
	
						for(int i=0;i<arPosToRestore.length;i++){
							arTimeStampsToRestore[i]=(int)curDb.vecTimeStamps.elementAt(arPosToRestore[i]);
							arChangeTimeToRestore[i]=curDb.arChangeTime[arPosToRestore[i]];
						}
	
						SynchronizationInfo info=new SynchronizationInfo();
	
						info.arExistingPos=curForeignInfo.arRequestedPos;
						info.arExistingTimeStamps=curForeignInfo.arRequestedTimeStamps;
						info.htColumnNameWithExistingValues=curForeignInfo.htColumnNameWithExistingValues;
						info.iReserverDatabaseId=curForeignInfo.iReserverDatabaseId;
						info.arDeletedPos=arPosToDeleteLocally;
						info.iMaxSize=curForeignInfo.iMaxSize;
						
						addOrUpdateSilent(sCurClassName, info,iChangeTime);
	                    
	                    if(arPosToRestore.length>0){
	                    	Hashtable htColumnWithValueToRestore=new Hashtable();

	                    	IColumn col;

	                    	for(Enumeration e1=htColumnNamesWithValueToRestore.keys();e1.hasMoreElements();){
		                    	String sColumnName=(String)e1.nextElement();
		                    	col=curDb.getColumn(sColumnName);

		                    	if(!col.getOutOfSynchronization()){
			                    	htColumnWithValueToRestore.put(col,htColumnNamesWithValueToRestore.get(sColumnName));
		                    	}
	                    	}

	                    	curDb.updateIntern(arPosToRestore,htColumnWithValueToRestore);
	
			                for(int i=0;i<arPosToRestore.length;i++){
			                	curDb.vecTimeStamps.setElementAt(arTimeStampsToRestore[i],arPosToRestore[i]);
			                	curDb.arChangeTime[arPosToRestore[i]]=arChangeTimeToRestore[i];
			                }
	
			            	curDb.tempExistingPositions=null;
						}
			        }
	
					// An answer is built only when there is something to send, delete or request
					// or positions to reserve; reserved positions are also listed as deletions so
					// the client clears them.
					SynchronizationInfo info=new SynchronizationInfo();
		
					if(vecPosToSend.size()>0 ||
					   vecPosToDelete.size()>0 ||
					   vecPosToRequest.size()>0 ||
					   curForeignInfo.iReserveCount>0)
					{
						info.arExistingPos=vecPosToSend.getArray();
						info.arExistingTimeStamps=curDb.getTimeStamps(info.arExistingPos);

						if(info.arExistingPos.length>0){
							info.htColumnNameWithExistingValues=filter!=null?filter.getValues(info.arExistingPos):null;

							if(info.htColumnNameWithExistingValues==null){
								info.htColumnNameWithExistingValues=curDb.getColumnNamesWithValues(info.arExistingPos,false);
							}
						}
		
						info.iMaxSize=curDb.getMaxSize();

						info.arRequestedPos=vecPosToRequest.getArray();

						info.bReceive=curForeignInfo.bReceive;
						info.bSend=curForeignInfo.bSend;
						info.iReserverDatabaseId=DATABASE_ID;
	
						if(curForeignInfo.iReserveCount>0){
							// The chosen positions are marked with the client's id in this
							// database's stamps.
							info.arReservedPos=curDb.reservePositionsForAdd(curForeignInfo.iReserveCount,curForeignInfo.iReserverDatabaseId);
							vecPosToDelete.add(info.arReservedPos);
						}
	
						info.arDeletedPos=vecPosToDelete.getArray();
						
						printSyncInfo(true, info.arDeletedPos, info.arExistingPos, info.arRequestedPos, info.arReservedPos, curDb.classOfObjects,curForeignInfo.iReserverDatabaseId);						
						
						htToReturn.put(sCurClassName,info);
					}

					if(filter!=null && filter instanceof IExtendedSynchronisationFilter){
						((IExtendedSynchronisationFilter)filter).receivedRequest(info,curForeignInfo);
					}
				}

				curDb.checkDebug(lStartTime);
			}
			
			htToReturn.put("", new Integer(iChangeTime));

			return htToReturn;
		}

		/**
		 * Lists at most 100 ids, or 1000 at debug depth above 2, with "..." when more exist;
		 * {1,2,3} gives (1,2,3).
		 */
		private static String getIdsFormated(int[] arIds){
			if(arIds.length>0){
				StringBuilder sb=new StringBuilder();
				int iMaxCount=Math.min(Compiler.byDebugDepth>2?1000:100,arIds.length);
				
				sb.append("(");
				
				for(int i=0;i<iMaxCount;i++){
					sb.append(arIds[i]);
					
					if(i==iMaxCount-1){
						if(arIds.length>iMaxCount)sb.append("...");
					}else{
						sb.append(",");
					}
				}
				
				sb.append(")");
				
				return sb.toString();
			}else{
				return "";
			}
		}


		//////////////////////////////////////////////
		//// server side
		/////////////////////////////////////////////

		public Hashtable checkReservedPositions(Hashtable htClassNameWithReservedPos,int iReserverDatabaseId)throws Exception{
			// Server side of the reservation check for one peer id: per class it keeps the listed
			// positions still reserved for that id, once each, and frees every other slot reserved
			// for it. Returns the confirmed positions per class; id 0 returns the table unchanged.
			if(iReserverDatabaseId!=0){
				for(Enumeration e=htClassNameWithReservedPos.keys();e.hasMoreElements();){
					String sCurClassName=(String)e.nextElement();
					int[] arReservedPos=(int[])htClassNameWithReservedPos.get(sCurClassName);

					Database curDb=getDatabase(Class.forName(sCurClassName));

					VectorOfIntegers vecValidPos=new VectorOfIntegers();

					synchronized (curDb.getSynchronizationObject()) {
						int[] arTemp=curDb.getTempArray();
						int iTempId=curDb.getTempId();


						for(int i=0;i<arReservedPos.length;i++){
							if(arReservedPos[i]<curDb.vecTimeStamps.size() &&
							   curDb.getReserverDatabaseId(arReservedPos[i])==iReserverDatabaseId && arTemp[arReservedPos[i]]!=iTempId){
								arTemp[arReservedPos[i]]=iTempId;
								vecValidPos.add(arReservedPos[i]);
							}
						}

						for(int i=1;i<curDb.vecTimeStamps.size();i++){
							if(curDb.getReserverDatabaseId(i)==iReserverDatabaseId && arTemp[i]!=iTempId){
								curDb.vecTimeStamps.setElementAt(0,i);
								curDb.setDbChanged();
							}
						}
					}

					htClassNameWithReservedPos.put(sCurClassName,vecValidPos.getArray());
				}

				return htClassNameWithReservedPos;
			}

			return htClassNameWithReservedPos;
		}

		/**
		 * A filter named in the info is loaded by class name once and cached in the info; if it
		 * cannot be loaded or is not a filter, the one registered for the class name is used.
		 */
		private static ISynchronisationFilter getFilter(String sClassname,SynchronizationInfo info) {
			if(info.filter!=null){
				if(info.filter instanceof String){
					try{
						Class filterClass=Class.forName((String)info.filter,false,DatabaseSynchronizer.class.getClassLoader());

						if(ISynchronisationFilter.class.isAssignableFrom(filterClass)){
							info.filter=filterClass.newInstance();
						}
					}catch(Exception e){
					}
				}

				if(info.filter instanceof ISynchronisationFilter){
					return (ISynchronisationFilter) info.filter;
				}
			}

			return (ISynchronisationFilter) htClassnameWithFilter.get(sClassname);
		}
	}

	public long getLastChanged(){
		return lLastChangedTime;
	}

	/**
	 * Records a change: updates the last-change time, opens the unsaved interval if none is open
	 * and counts as use.
	 */
	void setDbChanged(){
		lLastChangedTime=ThreadsPool.currentTimeMillis();

		if(lUnsavedSinceTime==0){
			lUnsavedSinceTime=lLastChangedTime;
		}

		setDbUsed();
	}

	private void setDbUsed(){
		lLastUsedTime=ThreadsPool.currentTimeMillis();
	}

	public IDatabase getParentDatabase() {
		return parentDb;
	}

	private transient Hashtable htTransactionDatabases=new Hashtable();
	
	/**
	 * Links another database so both share one lock and open, commit and roll back transactions
	 * together; the link is recorded on both sides.
	 */
	public void addTransactionedClass(Class classOfObjects)throws Exception{
		Database db=getDatabase(classOfObjects);

		db.setSynchronizationObject(getSynchronizationObject());
		htTransactionDatabases.put(classOfObjects,db);
		db.htTransactionDatabases.put(this.classOfObjects,this);
	}

	/**
	 * Passes the new lock on to the parent and linked databases; the equality test ends the
	 * recursion through mutual links.
	 */
	private void setSynchronizationObject(Object o){
		if(o!=synchronisationObject){
			setDbUsed();
	
			synchronized (getSynchronizationObject()) {
				synchronisationObject=o;
	
				if (parentDb!=null)parentDb.setSynchronizationObject(o);
	
				for(Enumeration e=htTransactionDatabases.elements();e.hasMoreElements();)
					((Database)e.nextElement()).setSynchronizationObject(o);
			}
		}
	}

	/**
	 * Opens a transaction here, in the parent and in linked databases; a call while one is open
	 * does nothing.
	 */
	private void startTransaction() {
		if(!bIsInTransaction) {
			setDbUsed();
			addLog("st");
			bIsInTransaction=true;
			clearRollbackData();
	
			if (parentDb!=null)parentDb.startTransaction();
	
			for(Enumeration e=htTransactionDatabases.elements();e.hasMoreElements();)
				((Database)e.nextElement()).startTransaction();
		}
	}

	private void clearRollbackData(){
		vecRollbackTimestampPositions.clear();
		vecRollbackTimestampValues.clear();
	}

	/**
	 * Commits by dropping rollback data and letting columns, the parent and linked databases
	 * commit.
	 */
	private void comitTransaction() {
		if(bIsInTransaction) {
			setDbUsed();
			addLog("ct");
			bIsInTransaction=false;

			clearRollbackData();
	
			if (parentDb!=null)parentDb.comitTransaction();
	
			for(Enumeration e=htColumnNamesWithColumn.elements();e.hasMoreElements();)
				((Column)e.nextElement()).comitTransaction();
	
			for(Enumeration e=htTransactionDatabases.elements();e.hasMoreElements();)
				((Database)e.nextElement()).comitTransaction();
		}
	}

	/**
	 * Rolls back the parent, then restores recorded timestamps newest first, so a position changed
	 * twice ends with its value from before the transaction; columns and linked databases roll
	 * back after that.
	 */
	private void rollbackTransaction()throws Exception {
		if(bIsInTransaction) {
			setDbUsed();
			addLog("rt");
			bIsInTransaction=false;
	
			if (parentDb!=null)parentDb.rollbackTransaction();
	
			for(int i=vecRollbackTimestampPositions.size()-1;i>-1;i--){
				vecTimeStamps.setElementAt(
						vecRollbackTimestampValues.elementAt(i),
						vecRollbackTimestampPositions.elementAt(i));
			}

			clearRollbackData();

			for(Enumeration e=htColumnNamesWithColumn.elements();e.hasMoreElements();)
				((Column)e.nextElement()).rollbackTransaction();
	
			for(Enumeration e=htTransactionDatabases.elements();e.hasMoreElements();)
				((Database)e.nextElement()).rollbackTransaction();
	
			tempExistingPositions=null;
		}
	}

	boolean isInTransaction() {
		return bIsInTransaction;
	}

	/**
	 * A child database always uses the root's lock.
	 */
	public Object getSynchronizationObject(){
		return parentDb==null?synchronisationObject:parentDb.getSynchronizationObject();
	}

	/**
	 * Waits up to 5 seconds while a full or incremental save takes its snapshot, then returns the
	 * lock, going ahead even if the save is still busy.
	 */
	private Object getSynchronizationObjectForChange(){
		long lStartTime=ThreadsPool.currentTimeMillis();

		while((bWriteInProgress || bWriteTransientInProgress) && Math.abs(ThreadsPool.currentTimeMillis()-lStartTime)<5000){
			try {
				Thread.sleep(50);
			} catch (Exception e) {
			}
		}

		return getSynchronizationObject();
	}

	/**
	 * A path containing the separator is used as given; otherwise dots are read as separators.
	 */
	public static void setDbDirectory(String sDirectory){
		sDbDirectory=
			sDirectory.indexOf(File.separatorChar)>-1?
			sDirectory:
			sDirectory.replace('.',File.separatorChar);
	}

	public static String getDbDirectory(){
		return sDbDirectory;
	}

	public int[] getSortedPositions(int[] arUnsortedPositions, String sSortBy) throws Exception {
		Hashtable ht=new Hashtable();

		ht.put("sys s",sSortBy);

		return getSortedPositions(arUnsortedPositions,ht);
	}

	/**
	 * Moves objects to new positions, pairing both arrays by index and keeping values and
	 * timestamps; both arrays need the same length and the old positions must exist.
	 */
	public void reorganizePositions(int[] arOldUniqueExistingPos, int[] arNewUniquePos)throws Exception {
		setDbUsed();

		synchronized (getSynchronizationObjectForChange()) {
			Hashtable ht=getColumnNamesWithValues(arOldUniqueExistingPos,false);
			int[] arTimestamps=getTimeStamps(arOldUniqueExistingPos);

			deleteSilent(getUniqueExistingPositions(arOldUniqueExistingPos),ThreadsPool.currentTimeSeconds());
			addOrUpdateSilentInternal(arNewUniquePos, arTimestamps, ht);

		}
	}
	
	public String toString(){
		return Compiler.getSimpleClassName(classOfObjects);
	}

	public Object getArrayFromPositions(String sColumnName, int[] arPos) {
		return getColumn(sColumnName).getArrayFromPositions(arPos);
	}

	/**
	 * Prepares farTemp for up to iRequestedSize entries, enlarging it when needed and emptying it
	 * otherwise.
	 */
	private void checkTempSize(int iRequestedSize){
		synchronized (getSynchronizationObject()) {
			if(iRequestedSize>farTemp.getMaxSize()){
				farTemp=new VectorOfIntegers.FixedArrayOfIntegers(iRequestedSize);
			}else{
				farTemp.reset();
			}
		}
	}

	/**
	 * Frees every slot reserved for a peer by setting its stamp to 0.
	 */
	public void clearReservations(){
		synchronized (getSynchronizationObjectForChange()) {
			for(int i=0;i<vecTimeStamps.size();i++){
				if(isReserved(i))vecTimeStamps.setElementAt(0,i);
			}
	
			setDbChanged();
		}
	}

	public void setMinOverwriteSec(int iMinOverwriteSec){
		this.iMinOverwriteSec=Math.max(1,iMinOverwriteSec);
	}

	/**
	 * Replaces the int column of that name with an id column unless it already is one.
	 */
	public void setInternalId(String sColumnName)throws Exception{
		ColumnInt col=(ColumnInt)getColumn(sColumnName);
		
		if(!(col instanceof ColumnId)){
			synchronized (getSynchronizationObject()) {
				col=new ColumnId();
				col.init(classOfObjects.getField(sColumnName), this);
				
				htColumnNamesWithColumn.put(sColumnName, col);

				setDbChanged();
			}
		}
	}

	private void checkExited()throws HandledException {
		if(bIsExited)throw new HandledException("Database exited");
	}

	private void checkDebug(long lStartTime){
		RMIServlet.checkDebug(sClassOfObjects,(String)null,lStartTime);
	}

}
