/*
 * Migrates selected imported-data records into application tables on the server, while a client
 * only forwards the selected ids there. performMigration loads the records and their descriptions,
 * resolves each description's target class, columns, listeners and translation table, then links
 * the records into trees by parent position. processRecursively builds and fills the new objects
 * in memory. prepareRecursively then stores them class by class through saveClass, using
 * htSavedClasses to write each class once. Problems become import-log rows through addLog.
 */
package jalrenix.base.actions;

import sellefen.db.client.IColumn;
import sellefen.db.client.IDatabase;
import sellefen.gui.MessageBox;
import sellefen.util.HandledException;
import sellefen.util.VectorOfIntegers;
import sellefen.util.VectorOfObjects;

import jalrenix.base.BaseAttribute;
import jalrenix.base.BaseAttributeType;
import jalrenix.base.BaseImportDescription;
import jalrenix.base.BaseImportLog;
import jalrenix.base.BaseImportedData;
import jalrenix.base.BaseInitialSettings;
import jalrenix.base.BaseObjectWithChilds;
import jalrenix.base.BaseTreeItem;
import jalrenix.base.client.BaseExplorer;

import java.text.DateFormat;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;

public class BaseActionImportMigration implements Runnable {
  private BaseInitialSettings settings;
  
  /**
   * Classes already written by saveClass. It is never cleared, so each class is stored at most
   * once for the life of this instance.
   */
  private Hashtable htSavedClasses = new Hashtable();
	/**
	 * The marker is kept in iLastChangedDate rather than a separate field. saveClass sets it when
	 * a one-by-one add throws, and skips objects carrying it.
	 */
	private static final int IS_ADDED = -1; // mark data-objects that were added during error-handling
	private static final int IS_CHILD = -2; // mark data-objects that were added as child-objects (e.g. BaseAuthorizationUser) because of error or skipping
  
  public void run() {
  	try {
		  // The action is the item selected in the explorer tree, and its name becomes the
		  // confirmation question. The records come from the tree view's selection.
		  int iActionId = BaseExplorer.getExplorerTree().getFirstSelectedId();
		  BaseTreeItem action = BaseTreeItem.getTreeItem(iActionId);
		  int[] arDataIds = BaseActionShowTree.getSelectedTreeIds();
		  if (MessageBox.messageConfirmed(action.sName + "?")) {
		  	performMigration(arDataIds);
		  	BaseExplorer.showStatus("Migration complete");
		  }
    }
    catch (Exception ex) {
    	BaseExplorer.showStatus(ex);
    }
  }
  
  /**
   * Only the server branch does the work. Failures in the two recursive passes are turned into a
   * HandledException whose message refers to the import log.
   */
  public void performMigration(int[] arDataIds) throws Exception {
    if (BaseExplorer.bIsRunningOnServer) {
			BaseImportedData data = new BaseImportedData();
			Object[] arData = data.getObjects(arDataIds);
			
			settings = BaseInitialSettings.getInitialSettings();
	
			IDatabase dbData = IDatabase.Factory.getDatabase(BaseImportedData.class);
			
			IDatabase dbDesc = IDatabase.Factory.getDatabase(BaseImportDescription.class); 
			// Distinct description positions referenced by the records, so a description shared by
			// many records is loaded once.
			int[] arDescrIds = dbDesc.getUniqueExistingPositions(
					(int[]) dbData.getArrayFromPositions("iImportDescriptionPos", arDataIds));
			// Sized by the largest position so a description is found by direct index: for
			// positions {3, 7} the array has length 8 and only slots 3 and 7 are set.
			BaseImportDescription[] arDescIdToDesc = new BaseImportDescription[VectorOfIntegers.getMax(arDescrIds) + 1];
			BaseImportDescription desc = new BaseImportDescription();
			Object[] arDescr = desc.getObjects(arDescrIds);
			// map descriptions from array to positioned array
			for (int i = 0; i < arDescrIds.length; i++) {
				BaseImportDescription curDesc = (BaseImportDescription) arDescr[i];
				if (curDesc.iNewTreeItemPos > 0) {
					curDesc.newClass = BaseTreeItem.getTreeItem(curDesc.iNewTreeItemPos).getRepresentedClass();
				}
				if (curDesc.iLinkedAttributePos > 0) {
					curDesc.linkedAttribute = BaseAttribute.getAttribute(curDesc.iLinkedAttributePos);
					// oColumn is the target attribute's column. When that attribute links on to
					// another attribute, oLinkedColumn is the referenced table's column, which
					// processRecursively uses to turn text into a position.
					curDesc.oColumn = IDatabase.Factory.getDatabase(
							BaseTreeItem.getTreeItem(curDesc.linkedAttribute.iTreeItemPos).getRepresentedClass()).getColumn(
							curDesc.linkedAttribute.sFieldName);
					if (curDesc.linkedAttribute.iLinkedAttributePos > 0) {
						BaseAttribute att = BaseAttribute.getAttribute(curDesc.linkedAttribute.iLinkedAttributePos);
						curDesc.oLinkedColumn = IDatabase.Factory.getDatabase(BaseTreeItem.getTreeItem(att.iTreeItemPos).getRepresentedClass()).getColumn(att.sFieldName);	
					}
				}
				// Listener classes are instantiated by name through a no-argument constructor. A
				// missing class, or one that is not an IMigrationListener, fails the migration
				// before any record is processed.
				if (curDesc.sNewListenerClass != null && curDesc.sNewListenerClass.length() > 0) {
					curDesc.listenerForAddingObject = 
						(BaseImportDescription.IMigrationListener) Class.forName(curDesc.sNewListenerClass).newInstance();	
				}
				if (curDesc.sAttributeListenerClass != null && curDesc.sAttributeListenerClass.length() > 0) {
					curDesc.listenerForSettingValue = 
						(BaseImportDescription.IMigrationListener) Class.forName(curDesc.sAttributeListenerClass).newInstance();	
				}
				// For "yes y 1, no n 0" the table maps y and 1 to yes, and n and 0 to no. The
				// first word of each comma group is the result.
				if (curDesc.sTranslation != null && curDesc.sTranslation.length() > 0) {
					// format: ``newstring1 oldstring1a oldstring1b, newstring2 oldstring2a oldstring2b''
					// meaning: translate from one of oldstrings to newstring
					curDesc.propTranslation = new Properties();
					StringTokenizer st = new StringTokenizer(curDesc.sTranslation, ",");
					while (st.hasMoreTokens()) {
						String sCurToken = st.nextToken();
						if (sCurToken.length() > 0) {
							StringTokenizer st1 = new StringTokenizer(sCurToken, " ");
							String sTranslated = st1.nextToken();
							while (st1.hasMoreTokens()) {
								curDesc.propTranslation.put(st1.nextToken(), sTranslated);
							}
						}
					}
				}
				arDescIdToDesc[arDescrIds[i]] = // instead of i
					curDesc;
			}
			
			BaseImportedData[] arDataIdToData = new BaseImportedData[VectorOfIntegers.getMax(arDataIds) + 1];
			for (int i = 0; i < arDataIds.length; i++) {
				arDataIdToData[arDataIds[i]] = (BaseImportedData) arData[i];
			}
			
			VectorOfObjects vecRootData = new VectorOfObjects(); 
			for (int i = 0; i < arDataIds.length; i++) {
				BaseImportedData curData = (BaseImportedData) arData[i];
				// A record becomes a root when its parent position is out of range or its parent
				// is not selected, so a partial selection still migrates as smaller trees.
				if (curData.iParentPos < arDataIdToData.length 
						&& arDataIdToData[curData.iParentPos] != null) {
					BaseImportedData parentData = arDataIdToData[curData.iParentPos];
					if (parentData.vecChilds == null) parentData.vecChilds = new VectorOfObjects();
					parentData.vecChilds.addElement(curData);
				}
				else {
					vecRootData.addElement(curData);
				}
			}
			// The first pass only builds objects in memory and the second stores them. Saving a
			// class therefore sees every record of that class in the selection.
			try {
				processRecursively(vecRootData, arDescIdToDesc, null);
				prepareRecursively(vecRootData, vecRootData, arDescIdToDesc, null);
			}
			catch (Exception ex) {
				throw new HandledException("Migration failed (show import log): " + ex.getMessage());
			}
    }
		else {
			BaseExplorer.getDbConn().getRMIClient(getClass()).callSynchron("", arDataIds);
		}
	}
  
	/**
	 * Walks records depth-first, passing the enclosing record's object as parent. A record without
	 * a description class shares its parent's object, so a child record can supply an attribute of
	 * the parent. Linked-attribute values are translated, then handed to the value listener or
	 * written directly.
	 */
	private void processRecursively(VectorOfObjects vecChildData, BaseImportDescription[] arDescIdToDesc, 
			BaseObjectWithChilds oParentObject) throws Exception {
		for (int i = 0; i < vecChildData.size(); i++) {
			BaseImportedData curData = (BaseImportedData) vecChildData.elementAt(i);
			BaseImportDescription curDesc = arDescIdToDesc[curData.iImportDescriptionPos];
			
			try {
				if (curDesc.newClass != null) {
					curData.oNewObject = (BaseObjectWithChilds) curDesc.newClass.newInstance();
					if (settings.bIgnoreMigrationErrors && oParentObject != null) {
						curData.oNewObject.iLastChangedDate = IS_CHILD; // mark data-objects that were added as child-objects (e.g. BaseAuthorizationUser) because of error or skipping
					}
				}
				else {
					curData.oNewObject = oParentObject; // not defined in description: data-objects are not migrated into new table
				}	
				// there are two cases: linkedAttribute or newClass defined
				// a description can define a new table only (class or Dropdown), 
				// or it can be linked to an attribute (which may be of type Dropdown)
				if (curDesc.linkedAttribute != null) {
					String sValue = curData.sValue;
					if (sValue != null && curDesc.propTranslation != null) {
						sValue = curDesc.propTranslation.getProperty(sValue, sValue);
					}
					if (curDesc.listenerForSettingValue != null) {
						curDesc.listenerForSettingValue.setValue(curData, sValue, curDesc);
					}
					else {
						if (curDesc.oLinkedColumn != null) { // linked attribute is Dropdown
							// Blank dropdown text is stored as position 0.
							if (sValue == null || sValue.trim().length() == 0) {
								sValue = "0";
							}
							else {
								int iPos = ((IColumn) curDesc.oLinkedColumn).getPositionFromString(sValue);
								// Unknown text is an error unless the description allows adding.
								// In that case a lookup row is built from the text and stored at
								// once, its position is used, and a non-error log entry is
								// written.
								if (iPos < 1) {
									String s1 = BaseTreeItem.getTreeItem(curDesc.linkedAttribute.iTreeItemPos).sName + "." 
										+ curDesc.linkedAttribute.sLabel + ": " + sValue + " not found";
									if (! curDesc.bAddAllowed) throw new HandledException(s1);	
									Object o = ((IColumn) curDesc.oLinkedColumn).getDatabase().getClassOfObjects().newInstance();
									((IColumn) curDesc.oLinkedColumn).writeValuesFromString(o, sValue);
									iPos = ((BaseObjectWithChilds) o).add();
									addLog(s1 + ", added.", curData, false);
								}
								sValue = "" + iPos; //use pos instead
							}
						}
						else if (sValue != null && sValue.length() > 0
								&& curDesc.linkedAttribute.iTypePos == BaseAttributeType.getAttributeTypePos((byte) 9)
								&& curDesc.sDateFormat != null && curDesc.sDateFormat.length() > 0) {
							DateFormat df = sellefen.util.Compiler.getDateFormat(curDesc.sDateFormat);
							sValue = sellefen.util.Compiler.formatDate(df.parse(sValue));
						}
						((IColumn) curDesc.oColumn).writeValuesFromString(curData.oNewObject, sValue);
					}				
				}
			}
			catch (Exception ex) {
				// The failure is logged against the record. When errors are ignored, processing
				// continues and the record's children are still handled.
				addLog(ex.toString(), curData, true);
				if (! settings.bIgnoreMigrationErrors) throw ex; // bubble up
			}
			
			if (curData.vecChilds != null) {
				processRecursively(curData.vecChilds, arDescIdToDesc, curData.oNewObject);
			}
		}	
	}
	
	/**
	 * Gathers every record of class cl from the whole tree, deletes the ids the listeners queued,
	 * then tries one bulk add. If that add throws and errors are ignored, it falls back to adding
	 * objects one by one. The class counts as saved even after individual failures.
	 */
	private void saveClass(Class cl, VectorOfObjects vecRootData, 
			BaseImportDescription[] arDescIdToDesc) throws Exception {
		if (! htSavedClasses.containsKey(cl)) {
			VectorOfObjects vecDatawithObjecttoAdd = new VectorOfObjects();
			VectorOfIntegers vecIdsToDelete = new VectorOfIntegers();
			prepareClassRecursively(cl, vecRootData, arDescIdToDesc, null, vecDatawithObjecttoAdd, vecIdsToDelete);
			// With no matching record nothing is deleted or added, yet the class is still marked
			// as saved.
			if (vecDatawithObjecttoAdd.size() > 0) {
				// delete before add
				IDatabase.Factory.getDatabase(cl).delete(vecIdsToDelete.getArray());
				try {
					VectorOfObjects vecObjects = new VectorOfObjects();					
					for (int i = 0; i < vecDatawithObjecttoAdd.size(); i++) {
						BaseObjectWithChilds o = ((BaseImportedData) vecDatawithObjecttoAdd.elementAt(i)).oNewObject;
						// Objects that already have a nonzero id are stored, and are left out.
						if (o.getId() == 0) vecObjects.addElement(o);
					}
					// write all instances of class in one chunk (fast)
					IDatabase.Factory.getDatabase(cl).add(vecObjects.getArray());
				}
				catch (Exception ex) {
					if (settings.bIgnoreMigrationErrors) {
						// insert one by one
						for (int i = 0; i < vecDatawithObjecttoAdd.size(); i++) {
							BaseImportedData curData = (BaseImportedData) vecDatawithObjecttoAdd.elementAt(i);
							BaseObjectWithChilds curObject = curData.oNewObject;
							if (curObject.getId() == 0 && curObject.iLastChangedDate != IS_ADDED) {
								try {
									addLog("adding " + curObject.getClass(), curData, false);
									curObject.add();
								}
								catch (Exception e) {
									addLog(e.toString(), curData, true);
									curObject.iLastChangedDate = IS_ADDED;
								}
							}
						}
					}
					else {
						throw ex; // bubble up
					}
				}
			}
			htSavedClasses.put(cl, cl);
		}
	}
	
	/**
	 * Second pass. Each unsaved new object triggers saving its class. When an adding listener
	 * exists and the parent is unsaved, the parent's class is saved first, so the parent is stored
	 * before the listener prepares the child. Failures are always rethrown here.
	 */
	private void prepareRecursively(VectorOfObjects vecRootData, VectorOfObjects vecChildData, 
			BaseImportDescription[] arDescIdToDesc, BaseObjectWithChilds oParentObject) throws Exception {
		for (int i = 0; i < vecChildData.size(); i++) {
			BaseImportedData curData = (BaseImportedData) vecChildData.elementAt(i);
			BaseImportDescription curDesc = arDescIdToDesc[curData.iImportDescriptionPos];
			try {
				if (curDesc.iNewTreeItemPos > 0 && curData.oNewObject != null && curData.oNewObject.getId() == 0) {
					if (curDesc.listenerForAddingObject != null && oParentObject != null && oParentObject.getId() == 0) {
						saveClass(oParentObject.getClass(), vecRootData, arDescIdToDesc);
					}
					saveClass(curData.oNewObject.getClass(), vecRootData, arDescIdToDesc);
				}
			}
			catch (Exception ex) {
				addLog(ex.toString(), curData, true);
				throw ex; // bubble up
			}
			if (curData.vecChilds != null) {
				prepareRecursively(vecRootData, curData.vecChilds, arDescIdToDesc, curData.oNewObject);
			}
		}
	}
	
	/**
	 * Collects records whose new object is exactly of class cl (subclasses do not match). Each
	 * unsaved one is given to its adding listener with the enclosing object as parent, and the
	 * listener may queue ids in vecIdsToDelete.
	 */
	private void prepareClassRecursively(Class cl, VectorOfObjects vecChildData, 
			BaseImportDescription[] arDescIdToDesc, 
			BaseObjectWithChilds oParentObject, 
			VectorOfObjects vecDataWithObjectToAdd, 
			VectorOfIntegers vecIdsToDelete) throws Exception {
		for (int i = 0; i < vecChildData.size(); i++) {
			BaseImportedData curData = (BaseImportedData) vecChildData.elementAt(i);
			BaseImportDescription curDesc = arDescIdToDesc[curData.iImportDescriptionPos];
			if (curDesc.iNewTreeItemPos > 0 && curData.oNewObject != null && curData.oNewObject.getClass().equals(cl)) {
				try {
					vecDataWithObjectToAdd.addElement(curData);
					if (curDesc.listenerForAddingObject != null && curData.oNewObject != null
							&& curData.oNewObject.getId() == 0) {
						curDesc.listenerForAddingObject.prepareObjectForSaving(curData.oNewObject, oParentObject, curData, vecIdsToDelete);
					}					
				}
				catch (Exception ex) {
					addLog(ex.toString(), curData, true);
					throw ex; // bubble up
				}
			}
			if (curData.vecChilds != null) {
				prepareClassRecursively(cl, curData.vecChilds, arDescIdToDesc, curData.oNewObject, vecDataWithObjectToAdd, vecIdsToDelete);
			}
		}
	}
	
	/**
	 * Stores one log row immediately, linked to the record and its imported file. bWithErrors
	 * separates failures from notices such as added lookup values.
	 */
	public static void addLog(String sText, BaseImportedData data, boolean bWithErrors) throws Exception {
		BaseImportLog log = new BaseImportLog();
		log.sText = sText;
		log.bWithErrors = bWithErrors;
		log.iImportedDataPos = data.getId();
		log.iImportedFilePos = data.iImportedFilePos;
		log.add();
	}
}
