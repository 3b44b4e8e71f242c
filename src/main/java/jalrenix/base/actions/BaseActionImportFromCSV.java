/*
 * Imports records from delimited text into a managed database class. The text comes either from a
 * chosen file or from a generated spreadsheet that is opened and then watched for saves.
 * startImport picks the source from the action's comment. runImportFromExcel polls the temp file
 * and hands changed content to importAndShowStatus, which sends data starting with RAW_BYTES to
 * importRaw and all other data to importAndGetIds. importAndGetIds runs twice: a dry run that
 * counts records and collects errors, then, after the user confirms, an effective run that writes
 * them. Both import methods touch the database only when BaseExplorer.bIsRunningOnServer is set;
 * otherwise they forward their arguments through the RMI client.
 */
package jalrenix.base.actions;

import sellefen.as.client.ConnectionToServer;
import sellefen.db.client.IColumn;
import sellefen.db.client.IDatabase;
import sellefen.db.client.IDatabaseListener;
import sellefen.db.server.Database;
import sellefen.gui.GuiContainer;
import sellefen.gui.MessageBox;
import sellefen.gui.ReportGuiFrame;
import sellefen.util.Compiler;
import sellefen.util.HandledException;
import sellefen.util.IProcessorWithoutReturn;
import sellefen.util.ObjectSerializer;
import sellefen.util.ThreadsPool;
import sellefen.util.VectorOfBytes;
import sellefen.util.VectorOfIntegers;
import sellefen.util.VectorOfObjects;

import jalrenix.base.BaseAttribute;
import jalrenix.base.BaseInitialSettings;
import jalrenix.base.BaseObjectWithChilds;
import jalrenix.base.BasePermission;
import jalrenix.base.BaseTreeItem;
import jalrenix.base.client.BaseExplorer;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;
import java.lang.reflect.Array;
import java.util.Hashtable;

public class BaseActionImportFromCSV implements Runnable {

	/**
	 * Comment prefixes that select spreadsheet mode. "-ee" is a prefix of "-eews", so a "-eews"
	 * comment also passes startsWith(EDIT_EXCEL), and the longer prefix has to be tested inside
	 * that branch.
	 */
	public static final String ADD_EXCEL = "-ae";
	public static final String EDIT_EXCEL = "-ee";
	public static final String EDIT_EXCEL_WITHOUT_SELECTION = "-eews";

	/**
	 * Class objects cached on first use by startImport and importRaw, so Class.forName runs once
	 * per class.
	 */
	static Class addEditActionClass;
	static Class databaseClass;
	
	void startImport(final int iActionId, String sComment) throws Exception {
		// The action is a child of the managable tree item, and that item names the class being
		// imported.
		final int iManagableId = BaseTreeItem.getManagableIdFromChild(iActionId);
		BaseTreeItem managableItem = BaseTreeItem.getTreeItem(iManagableId);
		// With no comment the user picks a file. A comment starting with "-ae", "-ee" or "-eews"
		// opens a spreadsheet. Any other comment does nothing.
		if (!Compiler.isSet(sComment)) {
			final String sFile = MessageBox.chooseFile("Importing " + managableItem.sName);
            if (sFile != null) {
                ThreadsPool.runOnes(new Runnable() {
                    public void run() {
                        try {
                            Thread.sleep(1000);	// wait to close file-selection dialog
                            importAndShowStatus(Compiler.readFile(sFile), iManagableId, iActionId, null);
                        } catch (Exception e) {
            				BaseExplorer.showStatus(e);
            			}
                    }
                });
            }
		} else {
			boolean bIsEdit = (sComment.startsWith(EDIT_EXCEL));
			if (bIsEdit || sComment.startsWith(ADD_EXCEL)) {
				// arSelPos later becomes arEditPos. It is null for add, which means add mode. It
				// is an empty array for "-eews", which still means edit mode, but records are then
				// matched only by unique key. Otherwise it holds the selected tree ids, in the
				// order of the exported rows.
				final int[] arSelPos = (bIsEdit ?
						(sComment.startsWith(EDIT_EXCEL_WITHOUT_SELECTION) ? new int[0] :
							BaseActionShowTree.getSelectedTreeIds(iManagableId, false, false, true)) : null);
				VectorOfIntegers vecAttrPos = new VectorOfIntegers();
				Class addEditClass = addEditActionClass;
				if (addEditClass == null) {
					try {addEditClass = Class.forName("jalrenix.base.actions.BaseActionAddEdit");} catch (ClassNotFoundException cnfe) {throw new NoClassDefFoundError(cnfe.getMessage());}
					addEditActionClass = addEditClass;
				}
				// The spreadsheet columns come from the add/edit action, found with "-u" for edit
				// or "-a" for add. If no such action exists (id <= 0), vecAttrPos stays empty and
				// the header has no fields.
				int iAddEditActionId = BaseTreeItem.getActionIdFromClass(iManagableId, addEditClass, (bIsEdit ? "-u" : "-a"));
				if (iAddEditActionId > 0) {
					int[] arAddEditAttrPos = BasePermission.getPermittedAttributeIds(iManagableId, iAddEditActionId, BaseExplorer.getLoggedUserId());
					Object[] arAddEditAttr = new BaseAttribute().getObjects(arAddEditAttrPos);
					for (int i = 0; i < arAddEditAttr.length; i++) {
						BaseAttribute curAttr = (BaseAttribute)arAddEditAttr[i];
						// Only permitted attributes with a positive width that are real fields
						// become columns.
						if ((curAttr.iWidth > 0) && curAttr.isRealField()) {
							vecAttrPos.add(arAddEditAttrPos[i]);
						}
					}
				}
				String s = new BaseActionExportToCSV().getFieldNames(new BaseAttribute().getObjects(vecAttrPos.getArray()), true);
				if (bIsEdit) {	// add selected records
					// In edit mode, the selected records are exported below the header, so each
					// data row n corresponds to arSelPos[n-1] when imported.
					String sTemp = new String(new BaseActionExportToCSV().getCSV(arSelPos, iManagableId, vecAttrPos.getArray(), true, true), "utf-8");
					s += (Compiler.NEW_LINE + sTemp);
				}
				// The processor runs on every accepted save of the spreadsheet. It imports through
				// a fresh instance with arSelPos as the edit positions.
				runImportFromExcel(s, (bIsEdit ? "edit" : "add"), new IProcessorWithoutReturn() {
					public void process(Object o) {
						try {
							byte[] arBytes = (byte[])o;
							new BaseActionImportFromCSV().importAndShowStatus(arBytes, iManagableId, iActionId, arSelPos);
						} catch (Exception e) {
							BaseExplorer.showStatus(e);
						}
					}
				});
			}
			
		}
	}
	
	public static void runImportFromExcel(String s, String sPrefix, final IProcessorWithoutReturn processor) throws Exception {
        // Writes the spreadsheet bytes to a temp file and opens it. The checksum of the untouched
        // file is kept so that a save without changes is not imported.
        final File f = Compiler.writeToTempAndRun(ReportGuiFrame.getExcelBytes(s), sPrefix, "xls");
        final int iChecksum = VectorOfBytes.getChecksum(Compiler.readFile(f.getPath()));
        // Polls the file with period 5000. A changed modification time triggers a read. The
        // content is imported only if its checksum differs from the original one, so every later
        // save with edited content imports again.
        ThreadsPool.addPeriodicRunnable(new Runnable() {
			private long lLastModified = f.lastModified();
        	public void run() {
				if (f.lastModified() != this.lLastModified) {
					long lModified = f.lastModified();
					try {
						byte[] arBytes = Compiler.readFile(f.getPath());
						// The new timestamp is stored only after a successful read, so a file that
						// could not be read (null) is retried on the next tick.
						if (arBytes != null) this.lLastModified = lModified;
						if ((arBytes != null) && (VectorOfBytes.getChecksum(arBytes) != iChecksum)) {
							// The saved bytes are decoded with Java's "Unicode" charset (UTF-16
							// with byte-order detection) and re-encoded as UTF-8, which is what
							// importAndShowStatus expects.
							String s = new String(arBytes, "Unicode");
							processor.process(s.getBytes("utf-8"));
						}
					} catch (Exception e) {
            			BaseExplorer.showStatus(e);
            		}
				}
            }
        }, 5000);
	}
	
	
	/**
	 * Precondition: bytes starts with RAW_BYTES. importAndShowStatus calls this only after
	 * checking that prefix. On the client, the prefixed bytes are sent unchanged to the server,
	 * which strips the prefix there.
	 */
	public int[] importRaw(byte[] bytes, boolean bAddOnly) throws Exception {
		if (BaseExplorer.bIsRunningOnServer) {
			byte[] cleaned = new byte[bytes.length - BaseActionExportToCSV.RAW_BYTES.length];
			System.arraycopy(bytes, BaseActionExportToCSV.RAW_BYTES.length, cleaned, 0, cleaned.length);
			bytes = cleaned;
			{
				byte[] bytesForKey = bytes;
				Class databaseCls = databaseClass;
				if (databaseCls == null) {
					try {databaseCls = Class.forName("sellefen.db.server.Database");} catch (ClassNotFoundException cnfe) {throw new NoClassDefFoundError(cnfe.getMessage());}
					databaseClass = databaseCls;
				}
				// The stripped bytes and the bytes of the database class name are passed to
				// ConnectionToServer.ende before the data is unzipped.
				ConnectionToServer.ende(bytesForKey, databaseCls.getName().getBytes());
			}
			bytes = (byte[])new ObjectSerializer().getUnzipped(bytes);
			ByteArrayInputStream bin = new ByteArrayInputStream(bytes);
			// Deserialization resolves only class names accepted by isAllowedImportClass and
			// refuses every proxy class.
			ObjectInputStream obin = new ObjectInputStream(bin) {
				protected Class resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
					if (!isAllowedImportClass(desc.getName())) {
						throw new InvalidClassException(desc.getName(), "class not allowed in import");
					}
					return super.resolveClass(desc);
				}
				protected Class resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException {
					throw new InvalidClassException("proxy", "class not allowed in import");
				}
			};
			// Stream layout: UTF class name, int[] ids, then, only when ids is non-empty, int[]
			// timestamps and a Hashtable of columns.
			String sClassName = obin.readUTF();
			// The class is loaded without initialization and must be a BaseObjectWithChilds before
			// any database is looked up for it.
			Class cl = Class.forName(sClassName, false, BaseActionImportFromCSV.class.getClassLoader());
			if (!BaseObjectWithChilds.class.isAssignableFrom(cl)) {
				throw new InvalidClassException(sClassName, "class not allowed in import");
			}
			int[] ids = (int[])obin.readObject();
			if (ids.length > 0) {
				int[] arTimestamps = (int[])obin.readObject();
				Hashtable htCol = (Hashtable)obin.readObject();
				// Add-only mode returns the new positions from addSilent. Otherwise the ids read
				// from the stream are returned after addOrUpdateSilentInternal.
				if (bAddOnly) {
					ids = IDatabase.Factory.getDatabase(cl).addSilent(htCol);
				} else {
					((Database)IDatabase.Factory.getDatabase(cl)).addOrUpdateSilentInternal(ids, arTimestamps, htCol);
				}
			}
			return ids;
		}
		return (int[])BaseExplorer.getRMIClient().call(bytes, new Boolean(bAddOnly));
	}

	/**
	 * Array prefixes are removed first, so "[I" leaves "I", a primitive, which is accepted.
	 * "[Ljava.lang.String;" leaves "java.lang.String", which is accepted through the package
	 * prefix check.
	 */
	private static boolean isAllowedImportClass(String sName) {
		String s = sName;
		while (s.startsWith("[")) {
			s = s.substring(1);
		}
		if (s.length() == 1) {
			return true;	// primitive array component
		}
		if (s.startsWith("L") && s.endsWith(";")) {
			s = s.substring(1, s.length() - 1);
		}
		return s.startsWith("java.lang.") || s.startsWith("java.util.") || s.startsWith("java.math.")
				|| s.startsWith("sellefen.") || s.startsWith("jalrenix.");
	}
	

	/**
	 * The first selected tree item is the import action itself, and its comment drives
	 * startImport.
	 */
	public void run() {
		try {
			final int iActionId = BaseExplorer.getExplorerTree().getFirstSelectedId();
			BaseTreeItem action = BaseTreeItem.getTreeItem(iActionId);
			startImport(iActionId, action.sComment);
		} catch (Exception e) {
			BaseExplorer.showStatus(e);
		}
	}
	
	/**
	 * arEditPos null means add mode, and the status text says "Added". Null or empty input skips
	 * all work and reports 0 objects.
	 */
	private void importAndShowStatus(byte[] ar, int iManagableId, int iActionId, int[]arEditPos) throws Exception {
		BaseExplorer.showStatus("Importing... Please wait.");
		int[] arIds = new int[0];
		BaseTreeItem managableItem = BaseTreeItem.getTreeItem(iManagableId);
		if (ar != null && ar.length > 0) {
			boolean bIsRaw = false;
			// Data is raw only if it is at least as long as RAW_BYTES and matches it byte for
			// byte.
			if (ar.length >= BaseActionExportToCSV.RAW_BYTES.length) {
				bIsRaw = true;
				int i = 0;
				while (i < BaseActionExportToCSV.RAW_BYTES.length) {
					if (ar[i] != BaseActionExportToCSV.RAW_BYTES[i]) {
						bIsRaw = false;
						break;
					}
					i++;
				}
			}
			if (bIsRaw) {	// raw
				// Holding Alt makes a raw import add-only instead of add-or-update.
				arIds = importRaw(ar, GuiContainer.isAltDown());
			} else {
				// Dry run (bEffectiveImport false): nothing is written, but records are counted
				// and listener errors collected. It uses the attributes permitted for the import
				// action itself.
				ImportResult result = importAndGetIds(new String (ar, "utf-8"), iManagableId, 
						BasePermission.getPermittedAttributeIds(iManagableId, iActionId, BaseExplorer.getLoggedUserId()),
						BaseExplorer.getLoggedUserId(), arEditPos, false);
				if (result.iCount > 0) {
					// For example, a dry run with 3 records, no fatal error and add mode asks "Do
					// you want to add 3 objects?".
					String sQuestion = (result.bHasFatalError ? "Can not " : "Do you want to ") + 
							(arEditPos == null ? "add" : "edit following") + " " + result.iCount + " " + (result.iCount == 1 ? "object" : "objects");
					// In edit mode the dry run returns the matched positions, so they are shown
					// before the user confirms. In add mode arIds is null here.
					if (result.arIds != null) {
						showIds(result.arIds, managableItem);
					}
					if (Compiler.isSet(result.sExceptions)) {
						sQuestion += (":" + Compiler.NEW_LINE + Compiler.NEW_LINE + result.sExceptions);
					}
					if (result.bHasFatalError) {
						MessageBox.showMessage(sQuestion);
					} else {
						if (MessageBox.messageConfirmed(sQuestion + "?")) {
							// The second call repeats the whole parse with bEffectiveImport true
							// and performs the write.
							result = importAndGetIds(new String (ar, "utf-8"), iManagableId, 
									BasePermission.getPermittedAttributeIds(iManagableId, iActionId, BaseExplorer.getLoggedUserId()),
									BaseExplorer.getLoggedUserId(), arEditPos, true);
							arIds = result.arIds;
							if (arEditPos != null) {
								// Edited records are dropped from the client cache so the next
								// display reads the updated values.
								BaseExplorer.getDbConn().clearCache(managableItem.getRepresentedClass(), arIds);
							}
						}
					}
				}
			}
			showIds(arIds, managableItem);
		}
		BaseExplorer.showStatus((arEditPos == null ? "Added" : "Edited") + " " + arIds.length + " " + (arIds.length == 1 ? "object" : "objects") + " (" + managableItem.sName + ")");
	}
	
	/**
	 * Runs the managable item's show-tree search with a map holding a new instance under "" and
	 * the ids under ".". An empty id array does nothing.
	 */
	private void showIds(int[] arIds, BaseTreeItem managableItem) throws Exception {
		if (arIds.length > 0) {
			BaseActionShowTree actionShowTree = BaseActionShowTree.getAction(managableItem.getId());
			if (actionShowTree != null) {
				Hashtable ht = new Hashtable();
				ht.put("", managableItem.getNewClassInstance());
				ht.put(".", arIds);
				actionShowTree.doSearch(true, ht, false);
			}
		}
	}
	
	public static final class DelimitedStringFileReader {
		/**
		 * Reads delimited lines one record at a time. The caller reads vecSplited (or get/getInt)
		 * after each splitNextLine call.
		 */
		private BufferedReader br;
		private final String sDelimiter;
		public String sCurLine;
		public int iCurLineNumber = -1;
		public VectorOfObjects vecSplited = new VectorOfObjects();	// vector of strings
		
		public DelimitedStringFileReader(byte[] arBytes, String sDelimiter) throws Exception {
			this.sDelimiter = sDelimiter;
			ByteArrayInputStream bin = new ByteArrayInputStream(arBytes);
			this.br = new BufferedReader(new InputStreamReader(bin, "utf-8"));
		}
		/**
		 * 
		 * @param iExpectedToken 0 = no check on expected tokens number and do not merge with next lines
		 * @throws Exception
		 */
		public void splitNextLine(int iExpectedToken) throws Exception {
			vecSplited.clear();
			// When Compiler.isSet rejects the line read, vecSplited stays empty. importAndGetIds
			// treats that as the end of the records.
			this.sCurLine = this.br.readLine();
			if (Compiler.isSet(this.sCurLine)) {
				this.iCurLineNumber++;
				if (this.iCurLineNumber == 0) {	// first line can be leaded with dummy placed by Excel
					int iCounter = 0;
					while (iCounter < this.sCurLine.length()) {
						if (this.sCurLine.charAt(iCounter) == this.sDelimiter.charAt(0) || Character.isLetter(this.sCurLine.charAt(iCounter))) {
							break;
						}
						iCounter++;
					}
					// Up to two leading characters before the first letter or delimiter are
					// dropped. For example, "##Name;City" becomes "Name;City". A prefix of three
					// or more stays as it is.
					if ((iCounter > 0) && (iCounter < 3)) {
						this.sCurLine = this.sCurLine.substring(iCounter);
					}
				}
				Compiler.split(this.sCurLine, this.sDelimiter, vecSplited);
				if (iExpectedToken > 0) {
					// A value containing a line break arrives split over several physical lines.
					// Lines are read until the token count reaches iExpectedToken. A line ending
					// with the delimiter that is one token short counts as complete, with a final
					// empty field.
					while (vecSplited.size() < iExpectedToken && !(this.sCurLine.endsWith(this.sDelimiter) && (vecSplited.size() + 1 == iExpectedToken))) {
						this.sCurLine = this.br.readLine();
						if (!Compiler.isSet(this.sCurLine)) {
							// End of input in the middle of a record returns the tokens merged so
							// far as the record.
							return;
						}
						int iPos = vecSplited.size();
						Compiler.split(this.sCurLine, this.sDelimiter, vecSplited);
						// The last token so far and the first token of the new line are joined
						// with NEW_LINE. For example, with 3 expected, "a;x" then "y;c" gives a,
						// "x" + NEW_LINE + "y", c.
						vecSplited.setElementAt((String)vecSplited.elementAt(iPos - 1) + Compiler.NEW_LINE + (String)vecSplited.elementAt(iPos), iPos - 1);
						vecSplited.remove(iPos);
					}
				}
			}
		}
		public String get(int iIndex) {
			return (String)vecSplited.elementAt(iIndex);
		}
		public int getInt(int iIndex) {
			// Throws NumberFormatException if the token is not an integer.
			return Integer.parseInt(get(iIndex));
		}
	}
	
	/**
	 * Returned to the client through the RMI call, hence Serializable.
	 */
	private static final class ImportResult implements Serializable {
		private static final long serialVersionUID = 168168443;
		int[] arIds = new int[0];	// can be added or edited records
		/**
		 * Number of objects collected for adding or updating, not the number of lines read.
		 */
		int iCount;
		/**
		 * Error lines from the dry run, each followed by NEW_LINE. Listener errors end with "
		 * (!)".
		 */
		String sExceptions;
		/**
		 * Set when a listener rejects an object. The caller then only shows the message and offers
		 * no import.
		 */
		boolean bHasFatalError;

	}
	
	/**
	 * 
	 * @param arEditPos	only for editing: each line of import string will be assoc. with appropriate position in arEditPos (null = add mode)
	 * @param bEffectiveImport true: called by user to execute import
	 * @throws Exception
	 */
	public ImportResult importAndGetIds(String s, int iManagableId, int[] arAllowedAttrPos, int iUserPos, int[] arEditPos, boolean bEffectiveImport) throws Exception {
		// An unset string, a non-positive managable id or no allowed attributes returns an empty
		// ImportResult without contacting the server.
		if (Compiler.isSet(s) && iManagableId > 0 && arAllowedAttrPos.length > 0) {
			if (BaseExplorer.bIsRunningOnServer) {
				// Header cells may name an attribute by field name or by label, so both map to the
				// attribute.
				Hashtable htAttr = new Hashtable();
				BaseAttribute[] arAttr = new BaseAttribute[arAllowedAttrPos.length];
				System.arraycopy((new BaseAttribute()).getObjects(arAllowedAttrPos), 0, arAttr, 0, arAttr.length);
				for (int i = 0; i < arAttr.length; i++) {
					BaseAttribute curAttr = arAttr[i];
					if (curAttr.isRealField()) {
						htAttr.put(curAttr.sFieldName, curAttr);	// field name has precedence on label
						if (Compiler.isSet(curAttr.sLabel) && !htAttr.containsKey(curAttr.sLabel)) {
							htAttr.put(curAttr.sLabel, curAttr);
						}
					}
				}
				BaseInitialSettings settings = BaseInitialSettings.getInitialSettings();
				// Each "\n" not preceded by "\r" gets a "\r" inserted when NEW_LINE has two
				// characters. For example, "a\nb" becomes "a\r\nb".
				if (Compiler.NEW_LINE.length() > 1 && s.length() > 0) {
					StringBuilder sb = new StringBuilder();
					sb.append(s.charAt(0));
					for (int i = 1; i < s.length(); i++) {
						if (s.charAt(i) == '\n' && s.charAt(i - 1) != '\r') {
							sb.append('\r');
						}
						sb.append(s.charAt(i));
					}
					s = sb.toString();
				}
				DelimitedStringFileReader reader = new DelimitedStringFileReader(s.getBytes("utf-8"), settings.getExportImportDelimiter());
				String sCurColumnName = "";	// for catch exeption
				try {
					// The header is split without merging. Its token count becomes the expected
					// size for every data record.
					reader.splitNextLine(0);
					VectorOfObjects vecSplited = reader.vecSplited;
					int iExpectedSize = vecSplited.size();
					IColumn[] arColumns = new IColumn[vecSplited.size()];
					arAttr = new BaseAttribute[arColumns.length];
					IColumn[] arLinkedColumns = new IColumn[vecSplited.size()];
					IDatabase db = IDatabase.Factory.getDatabase(BaseTreeItem.getTreeItem(iManagableId).getRepresentedClass());
					String sAllColumnNames = "";
					// a unique attribute without linked attribute wins, otherwise the first unique one with linked attribute is used
					int iUniqueIndex = -1;
					IColumn colUniqueLinked = null;
					for (int i = 0; i < arColumns.length; i++) {
						sCurColumnName = ((String)vecSplited.elementAt(i)).trim();
						// Header cells that match no allowed attribute leave arAttr[i] null, and
						// that column is ignored in every record.
						arAttr[i] = (BaseAttribute)htAttr.get(sCurColumnName);
						if (arAttr[i] != null) {
							// A comma-terminated list of all matched field names, such as
							// "name,city,", passed to the update calls.
							sAllColumnNames += (arAttr[i].sFieldName + ",");	// all columns to import has been updated, not only filled columns
							arColumns[i] = db.getColumn(arAttr[i].sFieldName);
							// When exports carry display values instead of ids, linked attributes
							// are resolved through the linked class's column.
							if (!settings.bExportWithIds) {
								BaseAttribute linkedAttr = arAttr[i].getLinkedAttribute();
								if (linkedAttr != null) {
									arLinkedColumns[i] = IDatabase.Factory.getDatabase(BaseTreeItem.getTreeItem(linkedAttr.iTreeItemPos).getRepresentedClass()).getColumn(linkedAttr.sFieldName);
								}
							}
							// Only attributes that are both unique and required can identify an
							// existing record. For example, with a unique "code" (no link) and a
							// unique "name" linked to another attribute, "code" is used wherever
							// it appears.
							if (arAttr[i].bIsUnique && arAttr[i].bMustBeFilled) {
								if (arAttr[i].iUniqueLinkedAttributePos == 0) {
									iUniqueIndex = i;
									colUniqueLinked = null;
								} else if (iUniqueIndex == -1){
									iUniqueIndex = i;
									// colUniqueLinked reads the linked attribute's field from the
									// same imported object, so the key is the pair of both values.
									colUniqueLinked = db.getColumn(BaseAttribute.getAttribute(arAttr[i].iUniqueLinkedAttributePos).sFieldName);
								}
							}
						}
					}
					// Cleared so that errors in the first data read are not reported against the
					// last header column.
					sCurColumnName = "";
					reader.splitNextLine(iExpectedSize);
					IDatabaseListener listener = db.getListener();
					VectorOfIntegers vecPosToUpdate = new VectorOfIntegers();	// for add or update
					VectorOfObjects vecObjects = new VectorOfObjects();	// for add or update
					Hashtable htProcessUniqueKeys = new Hashtable();
					StringBuilder sbExceptions = new StringBuilder();
					ImportResult result = new ImportResult();
					while (vecSplited.size() > 0) {	// records loop
						// Each data row fills a fresh instance of the database's object class.
						// Cells beyond the header width are ignored.
						BaseObjectWithChilds curOb = (BaseObjectWithChilds)db.getClassOfObjects().newInstance();
						for (int iIndex = 0; iIndex < vecSplited.size() && iIndex < arColumns.length; iIndex++) {
							if (arAttr[iIndex] != null) {
								sCurColumnName = arAttr[iIndex].sLabel;
								String sCurValue = (String)vecSplited.elementAt(iIndex);
								if (sCurValue.length() > 0 && sCurValue.charAt(0) == '"' && sCurValue.charAt(sCurValue.length() - 1) == '"') {
									// strip surrounding quotes and a ="..." wrapper
									sCurValue = sCurValue.substring(1, sCurValue.length() - 1);
									if (sCurValue.startsWith("=\"") && sCurValue.endsWith("\"")) {
										sCurValue = sCurValue.substring(2, sCurValue.length() - 1);
									}
									if (sCurValue.startsWith("\"") && sCurValue.endsWith("\"")) {
										sCurValue = sCurValue.substring(1, sCurValue.length() - 1);
									}
								}
								if (!settings.bExportWithIds && arLinkedColumns[iIndex] != null) {
									// A blank linked value becomes position 0. Otherwise the text
									// is looked up in the linked column and the found position is
									// written as a string.
									int iCurPos = ((sCurValue == null || sCurValue.trim().length() == 0) ? 0 : 
											arLinkedColumns[iIndex].getPositionFromString(sCurValue));
									sCurValue = iCurPos + "";
								} else {
									sCurValue = BaseActionExportToCSV.getFormatedString(sCurColumnName, sCurValue);
								}
								try {
									arColumns[iIndex].writeValuesFromString(curOb, sCurValue);
								} catch (Exception e) {
									if (bEffectiveImport) { // issue exception is already handled when calling import
									} else {
										addToBuffer(sbExceptions, reader, sCurColumnName, e, false);
									}
								}
							}
						}
						int iCurEditPos = 0;
						boolean bIsDoublet = false;
						// In edit mode, record n (iCurLineNumber n) uses arEditPos[n-1]. Records
						// beyond the array, or any record when the array is empty, fall back to
						// the unique-key lookup.
						if (arEditPos != null && arEditPos.length > (reader.iCurLineNumber - 1)) {
							iCurEditPos = arEditPos[reader.iCurLineNumber - 1];
						} else if (iUniqueIndex > -1){
							Object ar = arColumns[iUniqueIndex].readArrayFromObjects(new Object[]{curOb});
							// Only a non-default unique value is looked up or checked for
							// doublets.
							if (!arColumns[iUniqueIndex].areDefaultValues(ar)[0]) {
								Object oKey = Array.get(ar, 0);
								if (colUniqueLinked == null) {
									// A position of 0 means no match. The value is then retried in
									// upper case and, if that also fails, in lower case.
									iCurEditPos = arColumns[iUniqueIndex].getPositionsFromArray(ar)[0];
									if (oKey != null && oKey instanceof String) {
										String sUpper = ((String)oKey).toUpperCase();
										if (!sUpper.equals(oKey)) {
											if (iCurEditPos == 0) {
												iCurEditPos = arColumns[iUniqueIndex].getPositionFromString(sUpper);
												if (iCurEditPos == 0) {
													String sLower = sUpper.toLowerCase();
													if (!sLower.equals(oKey)) {
														iCurEditPos = arColumns[iUniqueIndex].getPositionFromString(sLower);
													}
												}
											}
											// The key is stored in upper case, so "abc" and "ABC"
											// in the same import count as doublets.
											oKey = sUpper;
										}
									}
								} else {
									// With a linked unique attribute, all matching positions are
									// collected for each of the two values and combined by
									// db.mergePositions. The first resulting position is used.
									int[] arCurEditPos = arColumns[iUniqueIndex].searchPositions(ar, "=");
									if (oKey != null && oKey instanceof String) {
										String sUpper = ((String)oKey).toUpperCase();
										if (!sUpper.equals(oKey)) {
											if (arCurEditPos.length == 0) {
												arCurEditPos = arColumns[iUniqueIndex].searchPositions(new String[]{sUpper}, "=");
												if (arCurEditPos.length == 0) {
													String sLower = sUpper.toLowerCase();
													if (!sLower.equals(oKey)) {
														arCurEditPos = arColumns[iUniqueIndex].searchPositions(new String[]{sLower}, "=");
													}
												}
											}
											oKey = sUpper;
										}
									}
									Object arLinked = colUniqueLinked.readArrayFromObjects(new Object[]{curOb});
									if (!colUniqueLinked.areDefaultValues(arLinked)[0]) {
										Object oLinkedKey = Array.get(arLinked, 0);
										int[] arCurLinkedEditPos = colUniqueLinked.searchPositions(arLinked, "=");
										if (oLinkedKey != null && oLinkedKey instanceof String) {
											String sUpper = ((String)oLinkedKey).toUpperCase();
											if (!sUpper.equals(oLinkedKey)) {
												if (arCurLinkedEditPos.length == 0) {
													arCurLinkedEditPos = colUniqueLinked.searchPositions(new String[]{sUpper}, "=");
													if (arCurLinkedEditPos.length == 0) {
														String sLower = sUpper.toLowerCase();
														if (!sLower.equals(oLinkedKey)) {
															arCurLinkedEditPos = colUniqueLinked.searchPositions(new String[]{sLower}, "=");
														}
													}
												}
												oLinkedKey = sUpper;
											}
										}
										// The doublet key joins both values. For example, "A1" and
										// "x" give "A1X".
										oKey = oKey + "" + oLinkedKey;
										arCurEditPos = db.mergePositions(arCurEditPos, arCurLinkedEditPos, false);
									} else {
										// A default linked value gives no match, but the key alone
										// still counts for doublet detection.
										arCurEditPos = new int[0];
									}
									if (arCurEditPos.length > 0) {
										iCurEditPos = arCurEditPos[0];
									}
								}
								// htProcessUniqueKeys holds keys already seen in this import. A
								// repeated key only blocks adding; it does not affect updates.
								if (htProcessUniqueKeys.containsKey(oKey)) {
									bIsDoublet = true;
								} else {
									htProcessUniqueKeys.put(oKey, oKey);
								}
							}
						}
						// In add mode a record whose unique key matches an existing record is
						// neither added nor updated. In edit mode a record without an existing
						// position is dropped.
						if (iCurEditPos > 0) {
							if (arEditPos != null && db.isPositionExisting(iCurEditPos)) {
								if (!bEffectiveImport) {
									try {
										// The dry run lets the listener check each update. A
										// rejection marks the whole import as fatal.
										listener.updatingObjects(new int[]{iCurEditPos}, new Object[]{curOb}, sAllColumnNames);
									} catch (Exception e) {
										result.bHasFatalError = true;
										addToBuffer(sbExceptions, reader, "", e, true);
									}
								}
								vecPosToUpdate.add(iCurEditPos);
								vecObjects.addElement(curOb);
								curOb.iLastChangedUserPos = iUserPos;
							}
						} else if (arEditPos == null && !bIsDoublet) {
							if (!bEffectiveImport) {
								try {
									// The new object has no position yet, so a single placeholder
									// 0 is passed.
									listener.addingObjects(new int[1], new Object[]{curOb});
								} catch (Exception e) {
									result.bHasFatalError = true;
									addToBuffer(sbExceptions, reader, "", e, true);
								}
							}
							curOb.iCreatorUserPos = iUserPos;
							vecObjects.addElement(curOb);
						}
						reader.splitNextLine(iExpectedSize);
					}
					if (bEffectiveImport) {
						// All collected objects are written in one call while the database object
						// is locked.
						synchronized(db) {
							if (arEditPos != null) {
								db.updateArray(vecObjects.getArray(), vecPosToUpdate.getArray(), sAllColumnNames);
							} else {
								vecPosToUpdate.add(db.add(vecObjects.getArray()));
							}
						}
					}
					// A dry run in add mode has no positions yet, so arIds is null there.
					result.arIds = (bEffectiveImport || arEditPos != null ? vecPosToUpdate.getArray() : null);
					result.iCount = vecObjects.size();
					result.sExceptions = sbExceptions.toString();
					return result;
				} catch (Exception e) {
					BaseExplorer.showStatus(e);
					// The error is shown on the server and rethrown as a HandledException carrying
					// the record number, column label and raw line.
					throw new HandledException("Exception: " + getExceptionText(reader, sCurColumnName, e) + Compiler.NEW_LINE + 
							"Line: " + reader.sCurLine);
				}
			}
			// The client sends all arguments to the server, boxed for the RMI call.
			return (ImportResult)BaseExplorer.getRMIClient().call(new Object[] {s, new Integer(iManagableId), arAllowedAttrPos, 
					new Integer(iUserPos), arEditPos, new Boolean(bEffectiveImport)});
		}
		return new ImportResult();
	}
	
	private void addToBuffer(StringBuilder sbExceptions, DelimitedStringFileReader reader, String sCurColumnName, Exception e, boolean bSevere) {
		// The text grows until 10000 characters. After that each further error adds a single ".",
		// which shows how many were cut off.
		if (sbExceptions.length() < 10000) {
			sbExceptions.append(getExceptionText(reader, sCurColumnName, e) + (bSevere ? " (!)" : "") + Compiler.NEW_LINE);
		} else {
			sbExceptions.append(".");
		}
	}
	
	private String getExceptionText(DelimitedStringFileReader reader, String sCurColumnName, Exception e) {
		return "line " + reader.iCurLineNumber +
		(Compiler.isSet(sCurColumnName) ? (" column '" + sCurColumnName + "'") : "") + 
		": " + e;
		
	}
}
