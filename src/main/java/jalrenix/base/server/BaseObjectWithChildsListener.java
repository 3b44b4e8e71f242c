/*
 * Enforces the attribute rules of one tree-managed database class by reacting to its add, update
 * and delete callbacks. The constructor reads the attribute definitions once and sorts them into
 * arrays and maps: links, unique values, unique pairs, required fields, locked fields, attachments
 * and function source. The before-callbacks (addingObjects, updatingObjects, deletingObjects)
 * validate the incoming objects and fill in numbers and ids. The after-callbacks (addedObjects,
 * updatedObjects, deletedObjects) recheck the stored data and may delete or revert rows before
 * rethrowing. Alongside this it stores attachments as numbered files, appends history rows to a
 * companion database, runs monitoring rules that send mail, and compiles per-row function source
 * into cached class instances. A static block schedules a periodic licence check and converts
 * stored client IP strings.
 */
package jalrenix.base.server;

import sellefen.as.client.ConnectionToServer;
import sellefen.db.client.DatabaseAdapter;
import sellefen.db.client.DatabaseConnection;
import sellefen.db.client.IColumn;
import sellefen.db.client.IDatabase;
import sellefen.db.server.ColumnInt;
import sellefen.db.server.Database;
import sellefen.gui.GuiContainer;
import sellefen.gui.IGuiContainer;
import sellefen.util.HandledException;
import sellefen.util.IPersistentParent;
import sellefen.util.Randomizer;
import sellefen.util.ThreadsPool;
import sellefen.util.VectorOfIntegers;
import sellefen.util.VectorOfObjects;

import jalrenix.base.BaseAttribute;
import jalrenix.base.BaseAttributeType;
import jalrenix.base.BaseClientDescription;
import jalrenix.base.BaseIPSetting;
import jalrenix.base.BaseInitialSettings;
import jalrenix.base.BaseInternalEmail;
import jalrenix.base.BaseMessage;
import jalrenix.base.BaseMonitoringRule;
import jalrenix.base.BaseObjectWithChilds;
import jalrenix.base.BasePlannedTask;
import jalrenix.base.BaseProperty;
import jalrenix.base.BaseTreeItem;
import jalrenix.base.BaseUser;
import jalrenix.base.actions.BaseActionAddEdit;
import jalrenix.base.actions.BaseActionShowTree;
import jalrenix.base.client.BaseExplorer;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

public class BaseObjectWithChildsListener extends DatabaseAdapter {

  /**
   * Database of the listened class; every position, column and timestamp used below refers to it
   * unless another database is named.
   */
  protected final transient IDatabase db;
  /**
   * Parallel to arForeignLinkedAttributes by index: columns in other managable classes whose
   * attribute links to one of this class's attributes, used by deletingObjects to find rows that
   * reference the rows being deleted.
   */
  private final transient IColumn[] arForeignLinkedColumns;
  private final transient BaseAttribute[] arForeignLinkedAttributes;
  /**
   * arOwnLinkedColumns, arOwnLinkedDatabases and arOwnLinkedAttributes are parallel by index and
   * describe this class's own link columns; a null database entry means the target class has a
   * custom URL, and its ids are then not checked for existence.
   */
  private final transient IColumn[] arOwnLinkedColumns;
  private final transient IDatabase[] arOwnLinkedDatabases;
  private final transient BaseAttribute[] arOwnLinkedAttributes;
  /**
   * Attributes whose value must be unique on its own, including the internal-id attribute, which
   * addingObjects fills from the position instead of checking.
   */
  private final transient BaseAttribute[] arUniqueAttributes;
  /**
   * Maps a unique attribute to its partner attribute; only the combination of both values must be
   * unique, and checkLinkedUniqueAttributes tests each pair after add and update.
   */
  private final transient Hashtable htLinkedUniqueAttributes = new Hashtable();
  private final transient  BaseAttribute[] arAttachmentAttributes;
  private final transient  BaseAttribute[] arMustBeFilledAttributes;
  /**
   * Maps a must-be-filled attribute to a partner; the check passes when at least one of the two
   * has a non-default value.
   */
  private final transient Hashtable htLinkedMustBeFilledAttributes = new Hashtable();
  private final transient BaseAttribute[] arFunctionAttributes;
  private final transient BaseAttribute[] arLockedAttributes;
  /**
   * Every own attribute that is a real field, in the same order as the filtered position array the
   * constructor builds, so index i matches arLinkedPos[i] there.
   */
  private final transient BaseAttribute[] arAllOwnAttributes;

  /**
   * At most one of these is set: a class whose superclass implements IPersistentParent gets its
   * type id written on add, while a class that implements it itself forwards deletes and timestamp
   * updates to its subtype databases.
   */
  private transient boolean bIsPersistentParent = false, bHasPersistentParent = false;
  private final transient int iManagableId;
  /**
   * History database whose tree item names this class in iHistoryOfTreeItemPos, or null when there
   * is none; checkHistory does nothing while it is null.
   */
  private final transient IDatabase dbHistory;
  private final transient IColumn[] arAllOwnColumns;
  /**
   * Monitoring rules keyed by rule id; each callback walks its values and uses the rule's flags to
   * decide whether to evaluate it.
   */
  protected final Hashtable htMonitoringRuleIdWithRule = new Hashtable();
  /**
   * Package that every generated function class is declared in; getFunctionClassInstances and
   * deleteFunctionClasses build class names from it.
   */
  private static final String sFunctionPackage = "temp";

  /**
   * Derives every rule array from the attribute database, then fills the timestamps that are
   * missing, loads the last history snapshot per id, and starts a background sweep of attachment
   * files.
   */
  protected BaseObjectWithChildsListener(Class classOfObjects) throws Exception {
    db = IDatabase.Factory.getDatabase(classOfObjects);
    final IDatabase dbAttr = IDatabase.Factory.getDatabase(BaseAttribute.class);
    // Locking the attribute database keeps its rows stable while several reads of positions and
    // objects from it are combined.
    synchronized(dbAttr) {
      iManagableId = BaseTreeItem.getManagableIdFromClass(db.getClassOfObjects());
      int[] arOwnAttrPos = BaseAttribute.findAttributePos(iManagableId);
      // Finds attributes of any class whose iLinkedAttributePos equals one of this class's
      // attribute positions, meaning foreign fields that point at rows of this class.
      final Object[] arLinkedAttr = dbAttr.getObjects(dbAttr.getColumn("iLinkedAttributePos").searchPositions(arOwnAttrPos,"="));
      VectorOfObjects vecColumns = new VectorOfObjects();
      VectorOfObjects vecAttributes = new VectorOfObjects();
      for(int i = 0;i < arLinkedAttr.length;i++) {
        BaseAttribute curAttr = (BaseAttribute) arLinkedAttr[i];
        // iParentPos is left out because deletingObjects removes child rows through a separate
        // iParentPos search before it handles foreign links.
        if (curAttr.isRealField() && !curAttr.sFieldName.equals("iParentPos")) {
          final BaseTreeItem curItem = BaseTreeItem.getTreeItem(curAttr.iTreeItemPos);
          if (curItem.isManagableObject()) {
            IColumn col = IDatabase.Factory.getDatabase(curItem.getRepresentedClass()).getColumn(curAttr.sFieldName);
            // A linked attribute whose field has no column in its class is skipped, so it takes no
            // part in delete checks.
            if (col != null) {
              vecAttributes.addElement(curAttr);
              vecColumns.addElement(col);
            }
          }
        }
      }
      arForeignLinkedColumns = new IColumn[vecColumns.size()];
      System.arraycopy(vecColumns.getArray(),0,arForeignLinkedColumns,0,arForeignLinkedColumns.length);
      arForeignLinkedAttributes = new BaseAttribute[vecAttributes.size()];
      System.arraycopy(vecAttributes.getArray(),0,arForeignLinkedAttributes,0,arForeignLinkedAttributes.length);

      VectorOfObjects vecUniqueAttr = new VectorOfObjects();
      VectorOfObjects vecAttachedAttr = new VectorOfObjects();
      VectorOfObjects vecMustBeFilledAttr = new VectorOfObjects();
      VectorOfObjects vecFunctionAttr = new VectorOfObjects();
      VectorOfObjects vecLockedAttr = new VectorOfObjects();

      Object[] ownAttrObjects = dbAttr.getObjects(arOwnAttrPos);
      // Keeps only real-field attributes and reassigns arOwnAttrPos to them, so that
      // arAllOwnAttributes[i] and the iLinkedAttributePos values read later share the same index.
      VectorOfIntegers vecRealAttrPos = new VectorOfIntegers();
      for (int i = 0; i < ownAttrObjects.length; i++) {
        if (((BaseAttribute) ownAttrObjects[i]).isRealField()) {
          vecRealAttrPos.add(arOwnAttrPos[i]);
        }
      }
      arOwnAttrPos = vecRealAttrPos.getArray();
      ownAttrObjects = dbAttr.getObjects(arOwnAttrPos);
      arAllOwnAttributes = new BaseAttribute[ownAttrObjects.length];
      System.arraycopy(ownAttrObjects,0,arAllOwnAttributes,0,ownAttrObjects.length);

      for(int i = 0;i < arAllOwnAttributes.length;i++) {
        BaseAttribute curAttr = (BaseAttribute) arAllOwnAttributes[i];
        if (curAttr.sFieldName != null && curAttr.sFieldName.length() > 0) {
          // The internal-id branch comes first, so an attribute flagged both internal id and
          // unique is added to the unique list only once and also becomes the database's internal
          // id.
          if (curAttr.bIsInternalId) {
            ((Database) db).setInternalId(curAttr.sFieldName);
            vecUniqueAttr.addElement(curAttr);
          } else if (curAttr.bIsUnique) {
            // A positive iUniqueLinkedAttributePos makes this a pair. If the partner is already a
            // key, its entry is replaced, so A→B followed by B→A leaves only B→A and the pair is
            // checked once.
            if (curAttr.iUniqueLinkedAttributePos > 0) {
              BaseAttribute linkedUniqueAttr = BaseAttribute.getAttribute(curAttr.iUniqueLinkedAttributePos);
              if (htLinkedUniqueAttributes.containsKey(linkedUniqueAttr)) {
                htLinkedUniqueAttributes.remove(linkedUniqueAttr);
              }
              htLinkedUniqueAttributes.put(curAttr,linkedUniqueAttr);
            } else {
              vecUniqueAttr.addElement(curAttr);
            }
          }
          if (curAttr.bIsAttachment) {
            vecAttachedAttr.addElement(curAttr);
          }
          if (curAttr.bMustBeFilled) {
            // Same pairing as for unique attributes: when both sides of a required pair point at
            // each other, only the entry added last stays.
            if (curAttr.iMustBeFilledLinkedWithAttributePos > 0) {
              final BaseAttribute linkedMustBeFilledAttr = BaseAttribute.getAttribute(curAttr.iMustBeFilledLinkedWithAttributePos);
              if (htLinkedMustBeFilledAttributes.containsKey(linkedMustBeFilledAttr)) {
                htLinkedMustBeFilledAttributes.remove(linkedMustBeFilledAttr);
              }
              htLinkedMustBeFilledAttributes.put(curAttr,linkedMustBeFilledAttr);
            } else {
              vecMustBeFilledAttr.addElement(curAttr);
            }
          }
          if (curAttr.sFunction != null && curAttr.sFunction.length() > 0) {
            vecFunctionAttr.addElement(curAttr);
          }
          if (curAttr.bIsLocked) {
            vecLockedAttr.addElement(curAttr);
          }
        }
      }

      arUniqueAttributes = new BaseAttribute[vecUniqueAttr.size()];
      System.arraycopy(vecUniqueAttr.getArray(),0,arUniqueAttributes,0,arUniqueAttributes.length);
      arAttachmentAttributes = new BaseAttribute[vecAttachedAttr.size()];
      System.arraycopy(vecAttachedAttr.getArray(),0,arAttachmentAttributes,0,arAttachmentAttributes.length);
      arMustBeFilledAttributes = new BaseAttribute[vecMustBeFilledAttr.size()];
      System.arraycopy(vecMustBeFilledAttr.getArray(),0,arMustBeFilledAttributes,0,arMustBeFilledAttributes.length);
      arFunctionAttributes = new BaseAttribute[vecFunctionAttr.size()];
      System.arraycopy(vecFunctionAttr.getArray(),0,arFunctionAttributes,0,arFunctionAttributes.length);
      // The class is registered as transactioned when unique pairs or function attributes exist;
      // these are the cases where the after-callbacks may delete or revert stored rows.
      if (htLinkedUniqueAttributes.size() > 0 || arFunctionAttributes.length > 0) {
        db.addTransactionedClass(db.getClassOfObjects());
      }
      arLockedAttributes = new BaseAttribute[vecLockedAttr.size()];
      System.arraycopy(vecLockedAttr.getArray(),0,arLockedAttributes,0,arLockedAttributes.length);
      VectorOfObjects vecOwnLinkedColumns = new VectorOfObjects();
      VectorOfObjects vecOwnLinkedDatabases = new VectorOfObjects();
      VectorOfObjects vecOwnLinkedAttr = new VectorOfObjects();
      VectorOfObjects vecAllOwnColumns = new VectorOfObjects();
      // One iLinkedAttributePos per filtered own attribute; a value above zero marks this field as
      // a link to another class.
      int[] arLinkedPos = (int[])dbAttr.getColumn("iLinkedAttributePos").getArrayFromPositions(arOwnAttrPos);
      for(int i = 0;i < arOwnAttrPos.length;i++) {
        BaseAttribute curAttr = (BaseAttribute) arAllOwnAttributes[i];
        if (sellefen.util.Compiler.isSet(curAttr.sFieldName)) {
          final IColumn curCol = db.getColumn(curAttr.sFieldName);
          if (curCol != null) {
            vecAllOwnColumns.addElement(curCol);
            if (arLinkedPos[i] > 0 && curAttr.isRealField()) {
              Class linkedClass = BaseTreeItem.getTreeItem(curAttr.getLinkedAttribute().iTreeItemPos).getRepresentedClass();
              if (linkedClass != null) {
                vecOwnLinkedColumns.addElement(curCol);
                // The target database is taken only when no custom URL is configured for the
                // linked class; otherwise null is stored and checkLinkedPositions skips the
                // existence test for this column.
                vecOwnLinkedDatabases.addElement(!sellefen.util.Compiler.isSet(DatabaseConnection.getCustomUrl(linkedClass.getName())) ? IDatabase.Factory.getDatabase(linkedClass) : null);
                vecOwnLinkedAttr.addElement(curAttr);
              }
            }
          } else if (sellefen.util.Compiler.byDebugDepth > 1) {
            System.out.println(sellefen.util.Compiler.getSimpleClassName(db.getClassOfObjects())+" "+curAttr.sFieldName+" not found");
          }
        }
      }
      arOwnLinkedColumns = new IColumn[vecOwnLinkedColumns.size()];
      arOwnLinkedDatabases = new IDatabase[vecOwnLinkedDatabases.size()];
      arOwnLinkedAttributes = new BaseAttribute[vecOwnLinkedAttr.size()];
      arAllOwnColumns = new IColumn[vecAllOwnColumns.size()];
      System.arraycopy(vecOwnLinkedColumns.getArray(),0,arOwnLinkedColumns,0,arOwnLinkedColumns.length);
      System.arraycopy(vecOwnLinkedDatabases.getArray(),0,arOwnLinkedDatabases,0,arOwnLinkedDatabases.length);
      System.arraycopy(vecOwnLinkedAttr.getArray(),0,arOwnLinkedAttributes,0,arOwnLinkedAttributes.length);
      System.arraycopy(vecAllOwnColumns.getArray(),0,arAllOwnColumns,0,arAllOwnColumns.length);

      // The instance cache is sized to the database's maximum size and filled for every row found
      // by an empty search; a compile failure is only reported, so construction still finishes.
      if (arFunctionAttributes.length > 0) {
        arPosToFunctionInstance = new Object[db.getMaxSize()];
        try {
          getFunctionClassInstances(db.search(new Hashtable()));
        } catch(Exception ex) {
          BaseExplorer.showStatus(ex);
        }
      }
    }

    // The superclass is tested first, so a class that both inherits and implements
    // IPersistentParent is treated as a child only.
    if (IPersistentParent.class.isAssignableFrom(db.getClassOfObjects().getSuperclass())) {
      bHasPersistentParent = true;
    } else if (IPersistentParent.class.isAssignableFrom(db.getClassOfObjects())) {
      bIsPersistentParent = true;
    }
    // Positions returned by this search on iLastChangedDate against a fresh instance get that
    // column set to the database's own timestamps for the same positions.
    final int[] arLastChangedIsZeroPos = db.search(db.getClassOfObjects().newInstance(),"iLastChangedDate","");
    db.getColumn("iLastChangedDate").updateValues(db.getTimeStamps(arLastChangedIsZeroPos),arLastChangedIsZeroPos);

    if (iManagableId > 0) {
      BaseTreeItem item = new BaseTreeItem();
      item.iHistoryOfTreeItemPos = iManagableId;
      // Searches tree items whose iHistoryOfTreeItemPos equals this class's id; the first match
      // supplies the history class.
      final int[] foundItems = item.search();
      if (foundItems.length > 0) {
        dbHistory = IDatabase.Factory.getDatabase(BaseTreeItem.getTreeItem(foundItems[0]).getRepresentedClass());
        dbHistory.addTransactionedClass(classOfObjects);
        // Indexed by the id of the main row, holding the history object recorded last for it,
        // which skipHistory later compares with new snapshots.
        arIdToHistorisedObject = new Object[db.getMaxSize()];
        final int[] arHistoryPos = dbHistory.getSortedPositions(dbHistory.getExistingPositions(),"iCreationDate,iHistoryOfId");
        final int[] arHistoryOfId = (int[])dbHistory.getArrayFromPositions("iHistoryOfId",arHistoryPos);
        for(int i = 0;i < arHistoryPos.length;i++) {
          // History rows are sorted by iCreationDate, then iHistoryOfId; a row is kept when it is
          // the last in the list or the next row has a different iHistoryOfId, and only when that
          // id still exists in the main database.
          if (db.isPositionExisting(arHistoryOfId[i]) && (i == arHistoryPos.length-1 || arHistoryOfId[i] != arHistoryOfId[i+1])) {
            arIdToHistorisedObject[arHistoryOfId[i]] = dbHistory.getObject(arHistoryPos[i]);
          }
        }
      } else {
        dbHistory = null;
      }
    } else {
      dbHistory = null;
    }
    if (arAttachmentAttributes.length > 0) {
      // Runs once in the background: collects every attachment number above zero as a file name,
      // then compares that set with the files in the attachment directory.
      ThreadsPool.runOnes(new Runnable() {

        Hashtable htNumbers = new Hashtable();

        public void run() {
          try {
            // Numbers are read under the database's synchronization object so the column cannot
            // change during the read; the file work below runs outside the lock.
            synchronized(db.getSynchronizationObject()) {
              for(int i = 0;i < arAttachmentAttributes.length;i++) {
                final IColumn col = db.getColumn(arAttachmentAttributes[i].getNumberFieldName());
                final int[] arNumbers = (int[])col.getArrayFromPositions(col.searchPositions(new int[1],">"));
                for(int j = 0;j < arNumbers.length;j++) {
                  htNumbers.put(""+arNumbers[j],"");
                }
              }
            }
            // With no attachment numbers in use at all, nothing is removed, even if files exist.
            if (htNumbers.size() > 0) {
              VectorOfObjects vecToDelete = new VectorOfObjects();
              final String sPath = BaseProperty.getAttachmentPath(db.getClassOfObjects().getName());
              if (new File(sPath).exists()) {
                final String[] childs = new File(sPath).list();
                for(int i = 0;i < childs.length;i++) {
                  // Each referenced name that is found is removed from htNumbers, so htNumbers
                  // ends up holding only the numbers that have no file.
                  if (!htNumbers.containsKey(childs[i])) {
                    vecToDelete.addElement(childs[i]);
                  } else {
                    htNumbers.remove(childs[i]);
                  }
                }
                // Files are removed only when every referenced number had its file; one missing
                // file leaves all unreferenced files in place. Each is written with null contents,
                // the same call deleteAttachments uses.
                if (htNumbers.size() == 0 && vecToDelete.size() > 0) {
                  System.out.println("Deleting "+vecToDelete.size()+" unused attachments ("+sellefen.util.Compiler.getSimpleClassName(db.getClassOfObjects())+")");
                  for(int i = 0;i < vecToDelete.size();i++) {
                    sellefen.util.Compiler.writeFile(sPath + vecToDelete.elementAt(i),null);
                  }
                }
              }
            }
          } catch(Exception ex) {
            BaseExplorer.showStatus(ex);
          }
        }
      });
    }
  }

  /**
   * For each own link column, every non-zero id must exist in the target database, or, for a self
   * link, be one of the positions being written. A missing id throws on add; on update it is
   * overwritten with 0 in that object.
   */
  private void checkLinkedPositions(Object[] arNewObjects,int[] positions,boolean bIsUpdate) throws Exception {
    for(int i = 0;i < arOwnLinkedColumns.length;i++) {
      final int[] curPos = (int[])arOwnLinkedColumns[i].readArrayFromObjects(arNewObjects);
      nextPosition:
      for(int j = 0;j < curPos.length;j++) {
        if (curPos[j] == 0) {
          continue;
        }
        // A null target database means the id cannot be checked here and is accepted.
        if (arOwnLinkedDatabases[i] == null || arOwnLinkedDatabases[i].isPositionExisting(curPos[j])) {
          continue;
        }
        // A self-referencing link may point at a row of the same batch. For example, while
        // positions {10,11} are updated, a link value 11 passes even if it fails the existence
        // test.
        if (arOwnLinkedColumns[i].getDatabase().equals(db)) {
          for(int k = 0;k < positions.length;k++) {
            if (positions[k] == curPos[j]) {
              continue nextPosition;
            }
          }
        }
        if (!bIsUpdate) {
          throw new HandledException(arOwnLinkedAttributes[i].sLabel+" does not exist: id="+curPos[j]);
        } else {
          // Writes a single 0 into the object at index j only, clearing the dangling link instead
          // of rejecting the update.
          arOwnLinkedColumns[i].writeValuesToObjects(new int[1],new Object[]{arNewObjects[j]});
        }
      }
    }
  }

  /**
   * Appends the row's unique name only for a positive position; addingObjects passes no positions,
   * so the add message has the label alone.
   */
  protected void throwNotFilledException(String sLabel,int iPos) throws Exception {
    throw new HandledException(sLabel+" - value not filled"+(iPos > 0 ? " "+BaseActionAddEdit.getUniqueName(iManagableId,iPos) : ""));
  }

  /**
   * Throws on the first row whose required field holds a default value. On edit, only fields named
   * in sFieldsSetToDefault are checked, so a partial update of other fields is not rejected for
   * old empty values.
   */
  private void checkMustBeFilledAttributes(Object[] arNewObjects,boolean bIsEdit,String sFieldsSetToDefault,int[] arPos) throws Exception {
    for(int i = 0;i < arMustBeFilledAttributes.length;i++) {
      if (bIsEdit && !DatabaseConnection.fieldIsSet(arMustBeFilledAttributes[i].sFieldName,sFieldsSetToDefault)) {
        continue;
      }
      final IColumn curCol = db.getColumn(arMustBeFilledAttributes[i].sFieldName);
      // Index j of arDefault matches index j of arNewObjects and of arPos, which is why arPos[j]
      // names the offending row.
      final boolean[] arDefault = curCol.areDefaultValues(curCol.readArrayFromObjects(arNewObjects));
      for(int j = 0;j < arDefault.length;j++) {
        if (arDefault[j]) {
          throwNotFilledException(arMustBeFilledAttributes[i].sLabel+" ("+BaseTreeItem.getTreeItem(arMustBeFilledAttributes[i].iTreeItemPos).sName+")",arPos == null ? 0 : arPos[j]);
        }
      }
    }
    if (htLinkedMustBeFilledAttributes.size() > 0) {
      Enumeration e = htLinkedMustBeFilledAttributes.keys();
      while(e.hasMoreElements()) {
        BaseAttribute curAttr = (BaseAttribute)e.nextElement();
        BaseAttribute curLinkedAttr = (BaseAttribute)htLinkedMustBeFilledAttributes.get(curAttr);
        // On edit, a pair is skipped only when neither of its fields is in the changed list.
        if (bIsEdit && !DatabaseConnection.fieldIsSet(curAttr.sFieldName,sFieldsSetToDefault) && !DatabaseConnection.fieldIsSet(curLinkedAttr.sFieldName,sFieldsSetToDefault)) {
          continue;
        }
        final IColumn curCol = db.getColumn(curAttr.sFieldName);
        final IColumn curLingedCol = db.getColumn(curLinkedAttr.sFieldName);

        final boolean[] arDefault = curCol.areDefaultValues(curCol.readArrayFromObjects(arNewObjects));
        final boolean[] arLinkedDefault = curLingedCol.areDefaultValues(curLingedCol.readArrayFromObjects(arNewObjects));
        for(int j = 0;j < arDefault.length;j++) {
          // Fails only when both values of the pair are default. For example, phone empty and
          // email set passes, while both empty throws "phone or email".
          if (arDefault[j] && arLinkedDefault[j]) {
            throwNotFilledException(curAttr.sLabel+" or "+curLinkedAttr.sLabel,arPos == null ? 0 : arPos[j]);
          }
        }
      }
    }
  }

  /**
   * Checks only stored values: any row in arPos with a non-default value in a locked column blocks
   * the operation; deletingObjects uses this form.
   */
  public void checkLocked(int[] arPos) throws Exception {
    checkLocked(arPos,null,null);
  }

  private void checkLocked(int[] arPos,Object[] arNewValues,String sFieldsSetToDefault) throws Exception {
    for(int i = 0;i < arLockedAttributes.length;i++) {
      final IColumn col = db.getColumn(arLockedAttributes[i].sFieldName);
      // When new values are given and the locked field is among the changed ones, the change is
      // allowed if every new value is default (clearing the lock) or if the changed list is
      // exactly this one field.
      if (arNewValues != null && DatabaseConnection.fieldIsSet(arLockedAttributes[i].sFieldName,sFieldsSetToDefault)) {
        final boolean[] arDefault = col.areDefaultValues(col.readArrayFromObjects(arNewValues));
        boolean bAllSetToDefault = true;
        for(int j = 0;j < arDefault.length;j++) {
          if (!arDefault[j]) {
            bAllSetToDefault = false;
            break;
          }
        }
        if (bAllSetToDefault || (sFieldsSetToDefault != null && sFieldsSetToDefault.equals(arLockedAttributes[i].sFieldName))) {
          continue;
        }
      }
      // Otherwise every stored value must still be default. For example, a locked flag that is
      // already true on row 7 makes any other change to row 7 throw.
      final boolean[] arDefault = col.areDefaultValues(col.getArrayFromPositions(arPos));
      for(int j = 0;j < arDefault.length;j++) {
        if (!arDefault[j]) {
          throw new HandledException("Change not allowed - "+BaseTreeItem.getTreeItem(arLockedAttributes[i].iTreeItemPos).sName+" "+BaseActionAddEdit.getUniqueName(iManagableId,arPos[j])+" ("+arLockedAttributes[i].sLabel+")");
        }
      }
    }
  }

  /**
   * Runs before the stored rows change: it snapshots rule conditions, validates links, locks,
   * limits, uniqueness, hierarchy and required fields, then writes attachments, prepares function
   * recompilation and records history.
   */
  public void updatingObjects(final int[] arPos,final Object[] arNewValues,String sFieldsChanged) throws Exception {
    Enumeration e = htMonitoringRuleIdWithRule.elements();
    while(e.hasMoreElements()) {
      BaseMonitoringRule r = (BaseMonitoringRule)e.nextElement();
      // For rules that fire only on change, records whether each old row already met the
      // condition; updatedObjects passes this to checkRule, so a rule fires only on a
      // false-to-true transition.
      if (r.bOnlyOnChange && r.isEdit(sFieldsChanged)) {
        Object[] arOldValues = db.getObjects(arPos);
        r.arConditionWasMet = new boolean[arPos.length];
        for(int i = 0;i < arPos.length;i++) {
          r.arConditionWasMet[i] = r.rule.isConditionMet(arOldValues[i]);
        }
      }
    }
    checkLinkedPositions(arNewValues,arPos,true);
    checkLocked(arPos,arNewValues,sFieldsChanged);
    checkMinMax(arNewValues,true,sFieldsChanged);

    if (sFieldsChanged != null && sFieldsChanged.length() > 0) {
      for(int i = 0;i < arUniqueAttributes.length;i++) {
        // The internal id is never changed through updates, and only unique fields in the changed
        // list are checked.
        if (arUniqueAttributes[i].bIsInternalId || !DatabaseConnection.fieldIsSet(arUniqueAttributes[i].sFieldName,sFieldsChanged)) {
          continue;
        }
        final IColumn curCol = db.getColumn(arUniqueAttributes[i].sFieldName);
        final Object arCurColumnValues = curCol.readArrayFromObjects(arNewValues);
        // A single value applied to several rows cannot be unique unless it is default, so any
        // non-default value throws at once.
        if (arPos.length > 1 && arNewValues.length == 1) {
          if (!curCol.areDefaultValues(arCurColumnValues)[0]) {
            throwAlreadyExistsException(arUniqueAttributes[i].sLabel,getStringValue(arUniqueAttributes[i],db.getObject(arPos[0])));
          }
        } else {
          // For a one-row update, any other row holding the same non-default value is a duplicate.
          // For example, updating row 5 to "X" when row 9 already has "X" throws, while a match
          // only on row 5 itself passes.
          if (arPos.length == 1) {
            final int[] arSamePos = curCol.searchPositions(arCurColumnValues,"=");
            if (arSamePos.length > 1 || (arSamePos.length == 1 && arSamePos[0] != arPos[0])) {
              final boolean[] arDefault = curCol.areDefaultValues(curCol.getArrayFromPositions(arSamePos));
              for(int j = 0;j < arDefault.length;j++) {
                if (!arDefault[j]) {
                  throwAlreadyExistsException(arUniqueAttributes[i].sLabel,getStringValue(arUniqueAttributes[i],db.getObject(arSamePos[0])));
                }
              }
            }
          }
        }
      }
    }
    for(int i = 0;i < arPos.length;i++) {
      // A single new value may be applied to every position, so index 0 is used when only one
      // object is supplied.
      BaseObjectWithChilds o = (BaseObjectWithChilds)(arNewValues.length == 1 ? arNewValues[0] : arNewValues[i]);
      // Rejects a negative parent and any new parent that is the row itself or one of its
      // descendants, which would create a cycle.
      if (o.iParentPos < 0 || isParentAndChild(arPos[i],o.iParentPos)) {
        throw new HandledException("Recursive hierarchy");
      }
    }
    checkMustBeFilledAttributes(arNewValues,true,sFieldsChanged,arPos);
    for(int i = 0;i < arAttachmentAttributes.length;i++) {
      if (DatabaseConnection.fieldIsSet(arAttachmentAttributes[i].sFieldName,sFieldsChanged)) {
        final Field curField = db.getClassOfObjects().getField(arAttachmentAttributes[i].sFieldName);
        // When each row has its own object, only rows whose attachment name became empty lose
        // their files; a single shared object with an empty name clears the files of every
        // position.
        if (arNewValues.length == arPos.length) {
          for(int j = 0;j < arPos.length;j++) {
            if (!sellefen.util.Compiler.isSet((String)curField.get(arNewValues[j]))) {
              deleteAttachments(arAttachmentAttributes[i],new int[]{arPos[j]});
            }
          }
        } else {
          if (!sellefen.util.Compiler.isSet((String)curField.get(arNewValues[0]))) {
            deleteAttachments(arAttachmentAttributes[i],arPos);
          }
        }
      }
    }
    for(int i = 0;i < arNewValues.length;i++) {
      BaseObjectWithChilds o = (BaseObjectWithChilds)arNewValues[i];
      // Objects arriving without an id take it from the position at the same index.
      if (o.getId() == 0) {
        ((BaseObjectWithChilds)arNewValues[i]).setId(arPos[i]);
      }
    }

    setAttachments(arNewValues,false,sFieldsChanged);
    // The old function source is kept in arOldFunctionValues so checkFunctionChanges can write it
    // back if the new source fails to compile, and the class files built for the current names are
    // removed.
    if (isFunctionChanged(sFieldsChanged)) {
      arOldFunctionValues = new String[arFunctionAttributes.length][];
      for(int i = 0;i < arOldFunctionValues.length;i++) {
        arOldFunctionValues[i] = (String[])db.getColumn(arFunctionAttributes[i].sFieldName).getArrayFromPositions(arPos);
      }
      deleteFunctionClasses(arPos);
    }
    checkHistory(arPos);
    // Linked-id checking is active only after setLinkedColumnToCheck; the ids gathered here are
    // checked in updatedObjects.
    if (colLinkedIdsForCheck != null) {
      fillIdsToCheck(arPos);
    }
  }

  /**
   * Copies the column values of each row in arPos into new history objects and adds those that the
   * history listener does not skip, stamping each with its row's iLastChangedDate as creation
   * date.
   */
  private void checkHistory(final int[] arPos) throws Exception {
    if (dbHistory == null || arPos.length == 0) {
      return;
    }
    // The snapshot cache grows with 1000 spare slots once the main database's maximum size passes
    // its length, so indexing by position stays in range.
    if (arIdToHistorisedObject.length < db.getMaxSize()) {
      Object[] arTemp = new Object[db.getMaxSize()+1000];
      System.arraycopy(arIdToHistorisedObject,0,arTemp,0,arIdToHistorisedObject.length);
      arIdToHistorisedObject = arTemp;
    }
    Object[] arHistoryObjects = new Object[arPos.length];
    for(int i = 0;i < arHistoryObjects.length;i++) {
      arHistoryObjects[i] = dbHistory.getClassOfObjects().newInstance();
    }
    final Hashtable htColNameWithValue = db.getColumnNamesWithValues(arPos,true);
    final Enumeration e = htColNameWithValue.keys();
    while(e.hasMoreElements()) {
      final String sColName = (String)e.nextElement();
      db.getColumn(sColName).writeValuesToObjects(htColNameWithValue.get(sColName),arHistoryObjects);
    }
    final VectorOfObjects vecToAdd = new VectorOfObjects();
    BaseObjectWithChildsListener historyListener = (BaseObjectWithChildsListener)dbHistory.getListener();
    final int iStartTime = ThreadsPool.currentTimeSeconds();
    // The history database's listener may not be registered yet, so this polls once a second for
    // up to 10 seconds before going on.
    while(historyListener == null && Math.abs(ThreadsPool.currentTimeSeconds()-iStartTime) < 10) {
      Thread.sleep(1000);
      historyListener = (BaseObjectWithChildsListener)dbHistory.getListener();
    }
    final Field historyIdField = dbHistory.getClassOfObjects().getField("iHistoryOfId");
    VectorOfIntegers vecChangeDate = new VectorOfIntegers();
    for(int i = 0;i < arPos.length;i++) {
      historyIdField.setInt(arHistoryObjects[i],arPos[i]);
      // The history listener's skipHistory compares the snapshot recorded last for this id with
      // the new one; the cache is updated only for snapshots that are actually added.
      if (!historyListener.skipHistory(arIdToHistorisedObject[arPos[i]],arHistoryObjects[i])) {
        vecToAdd.addElement(arHistoryObjects[i]);
        arIdToHistorisedObject[arPos[i]] = arHistoryObjects[i];
        vecChangeDate.add(((BaseObjectWithChilds)arHistoryObjects[i]).iLastChangedDate);
      }
    }
    final int[] arHistPos = dbHistory.add(vecToAdd.getArray());
    // Creation dates come from the collected iLastChangedDate values in add order, matching the
    // positions returned by the add.
    dbHistory.getColumn("iCreationDate").updateValues(vecChangeDate.popArray(),arHistPos);
  }

  /**
   * True when any function attribute's field appears in the given field list; update callbacks use
   * it to decide whether compiled classes must be rebuilt.
   */
  private boolean isFunctionChanged(String sFieldNamesSetToDefault) {
    for(int i = 0;i < arFunctionAttributes.length;i++) {
      if (DatabaseConnection.fieldIsSet(arFunctionAttributes[i].sFieldName,sFieldNamesSetToDefault)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Fires the rule's action for every object that meets the condition now and did not before; with
   * no previous conditions, every matching object fires. A receiver text must be set before any
   * mail is queued.
   */
  void checkRule(BaseMonitoringRule r,Object[] objects,boolean[] arOldConditions) throws Exception {
    VectorOfObjects vecObjectsToMail = new VectorOfObjects();
    for(int i = 0;i < objects.length;i++) {
      if (r.rule.isConditionMet(objects[i]) && (arOldConditions == null || !arOldConditions[i])) {
        r.rule.onAction(objects[i]);
        vecObjectsToMail.addElement(objects[i]);
      }
    }
    if (vecObjectsToMail.size() > 0 && sellefen.util.Compiler.isSet(r.sReceiver)) {
      // Receivers are resolved only once per rule, from the first firing object, and cached on the
      // rule; later firings reuse the same lists even if other objects would name other receivers.
      if (r.arExternalReceiverEmails == null) {
        final VectorOfObjects vecExt = new VectorOfObjects();
        final VectorOfIntegers vecInt = new VectorOfIntegers();
        StringTokenizer st = new StringTokenizer(r.rule.getReceivers(vecObjectsToMail.elementAt(0)),",;");
        while(st.hasMoreTokens()) {
          String s = st.nextToken().trim();
          // A token containing '@' is an external address; any other token is looked up as a user
          // name, and an unknown name is reported and skipped.
          if (s.indexOf('@') > -1) {
            vecExt.addElement(s);
          } else {
            try {
              vecInt.add(BaseUser.getUserId(s));
            } catch(HandledException ex) {
              BaseExplorer.showStatus(ex);
            }
          }
        }
        r.arExternalReceiverEmails = new String[vecExt.size()];
        System.arraycopy(vecExt.getArray(),0,r.arExternalReceiverEmails,0,r.arExternalReceiverEmails.length);
        r.arInternalReceiverUserPos = vecInt.getArray();
      }
      // Mail is built and sent on a pool thread, so a failure there is reported without affecting
      // the database operation.
      ThreadsPool.runOnes(new Runnable() {

        public void run() {
          try {
            String sSubject = r.rule.getSubject(vecObjectsToMail.elementAt(0));
            if (sSubject == null) {
              sSubject = "";
            }
            // Several objects share one mail: the subject of the first gets "... (n)" appended.
            // For example, three objects give "Stock low... (3)", with the bodies separated by a
            // blank line.
            if (vecObjectsToMail.size() > 1) {
              sSubject += "... ("+vecObjectsToMail.size()+")";
            }
            StringBuilder sbTotalBody = new StringBuilder();
            for(int i = 0;i < vecObjectsToMail.size();i++) {
              String sCurBody = r.rule.getBody(vecObjectsToMail.elementAt(i));
              if (sellefen.util.Compiler.isSet(sCurBody)) {
                if (i > 0) {
                  sbTotalBody.append(sellefen.util.Compiler.NEW_LINE+" "+sellefen.util.Compiler.NEW_LINE);
                }
                sbTotalBody.append(sCurBody);
              }
            }
            for(int i = 0;i < r.arInternalReceiverUserPos.length;i++) {
              BaseInternalEmail.sendMail(sSubject,sbTotalBody.toString(),0,r.arInternalReceiverUserPos[i]);
            }
            for(int i = 0;i < r.arExternalReceiverEmails.length;i++) {
              final BaseInternalEmailListener.ExternalEmailSender sender = new BaseInternalEmailListener.ExternalEmailSender();
              sender.sendExternalEmail(r.arExternalReceiverEmails[i],sSubject,sbTotalBody.toString());
            }
          } catch(Exception ex) {
            BaseExplorer.showStatus(ex);
          }
        }
      });
    }
  }

  /**
   * Runs before new rows are stored: it fires adding rules, sets the type id, validates links,
   * assigns or checks unique values, numbers linked unique pairs, checks required fields and
   * limits, then sets ids, creation dates and attachments.
   */
  public void addingObjects(int[] arPos,Object[] arObjects) throws Exception {
    if (arPos.length == 0) {
      return;
    }
    Enumeration e = htMonitoringRuleIdWithRule.elements();
    while(e.hasMoreElements()) {
      final BaseMonitoringRule r = (BaseMonitoringRule)e.nextElement();
      if (r.bOnAdding) {
        checkRule(r,arObjects,null);
      }
    }

    if (bHasPersistentParent) {
      Field typeField = db.getClassOfObjects().getField("iTypeTreeItemPos");
      for(int i = 0;i < arObjects.length;i++) {
        typeField.setInt(arObjects[i],iManagableId);
      }
    }
    checkLinkedPositions(arObjects,arPos,false);
    for(int i = 0;i < arUniqueAttributes.length;i++) {
      IColumn curCol = db.getColumn(arUniqueAttributes[i].sFieldName);
      // The internal-id attribute simply takes each row's position as its value.
      if (arUniqueAttributes[i].bIsInternalId) {
        curCol.writeValuesToObjects(arPos,arObjects);
      } else {
        // An int unique column that links nowhere, is not paired, and is required or first in the
        // list is numbered automatically instead of being checked for duplicates.
        if (curCol.getClass().equals(ColumnInt.class) && arUniqueAttributes[i].iLinkedAttributePos == 0 && arUniqueAttributes[i].iUniqueLinkedAttributePos == 0 && (arUniqueAttributes[i].bMustBeFilled || i == 0)) {
          if (arPos[0] > 0) {
            int[] arOldValues = (int[])curCol.readArrayFromObjects(arObjects);
            // A row keeps its own value when it is non-zero and not found among stored values;
            // every other row takes the next free number.
            int[] arExistingIndexes = curCol.getPositionsFromArray(arOldValues);

            int[] arNextNumbers = new int[arPos.length];
            int iFilledCount = 0;
            final int[][] arRanges = Database.DatabaseSynchronizer.getAllowedRanges();
            // Numbers start at the column's current maximum plus one, but not below the range
            // start, and move to the next allowed range at its upper bound; the last range has no
            // bound. For example, ranges {1,1000},{5001,9000} with a maximum of 998 and four rows
            // give 999, 5001, 5002, 5003.
            for(int iRangeCounter = 0;iFilledCount < arNextNumbers.length && iRangeCounter < arRanges.length;iRangeCounter++) {
              final int iCurMinPos = arRanges[iRangeCounter][0];
              final int iCurMaxPos = arRanges[iRangeCounter][1];
              int iNextNumber = Math.max(iCurMinPos,(((ColumnInt)curCol).getMaxValue() + 1));

              while(iFilledCount < arNextNumbers.length && (iNextNumber < iCurMaxPos || iRangeCounter == arRanges.length-1)) {
                arNextNumbers[iFilledCount++] = iNextNumber++;
              }
            }
            int iNextNumberCounter = 0;
            int[] arNewValues = new int[arPos.length];
            for(int j = 0;j < arNewValues.length;j++) {
              // For example, old values {0, 42, 7}, where 7 is already stored and 42 is not,
              // become {next, 42, next+1}.
              arNewValues[j] = arOldValues[j] != 0 && arExistingIndexes[j] <= 0 ? arOldValues[j] : arNextNumbers[iNextNumberCounter++];
            }
            curCol.writeValuesToObjects(arNewValues,arObjects);
          }
        } else {
          // Other unique columns are compared only with stored rows; duplicates within the batch
          // itself are caught in addedObjects.
          final Object oNewValues = curCol.readArrayFromObjects(arObjects);
          final int[] arSamePos = curCol.searchPositions(oNewValues,"=");
          if (arSamePos.length > 0) {
            boolean[] arDefault = curCol.areDefaultValues(curCol.getArrayFromPositions(arSamePos));
            for(int j = 0;j < arDefault.length;j++) {
              if (!arDefault[j]) {
                throwAlreadyExistsException(arUniqueAttributes[i].sLabel,getStringValue(arUniqueAttributes[i],db.getObject(arSamePos[0])));
              }
            }
          }
        }
      }
    }
    // For a required attribute of the type registered for code 1, which is paired with a link
    // attribute, numbers are counted separately within each value of the linked field.
    if (htLinkedUniqueAttributes.size() > 0 && arPos[0] > 0) {
      Enumeration linkedUniqueEnum = htLinkedUniqueAttributes.keys();
      while(linkedUniqueEnum.hasMoreElements()) {
        BaseAttribute curAttr = (BaseAttribute)linkedUniqueEnum.nextElement();
        if (!curAttr.bMustBeFilled || curAttr.iTypePos != BaseAttributeType.getAttributeTypePos((byte) 1) || curAttr.iLinkedAttributePos != 0 || curAttr.iMustBeFilledLinkedWithAttributePos != 0) {
          continue;
        }
        BaseAttribute curLinkedAttr = BaseAttribute.getAttribute(curAttr.iUniqueLinkedAttributePos);
        if (curLinkedAttr.iLinkedAttributePos > 0) {
          IColumn curCol = db.getColumn(curAttr.sFieldName);
          int[] arNewValues = (int[])curCol.readArrayFromObjects(arObjects);
          boolean bHasValue = false;
          // Numbering happens only when every new value is zero; a single non-zero value leaves
          // the whole batch as supplied.
          for(int idx = 0;idx < arNewValues.length;idx++) {
            if (arNewValues[idx] != 0) {
              bHasValue = true;
              break;
            }
          }
          if (bHasValue) {
            continue;
          }
          final IColumn curLinkedCol = db.getColumn(curLinkedAttr.sFieldName);
          final int[] arNewLinkedValues = (int[])curLinkedCol.readArrayFromObjects(arObjects);
          final int[] arExistingPos = curLinkedCol.searchPositions(arNewLinkedValues,"=");
          final int[] arExistingValue = (int[])curCol.getArrayFromPositions(arExistingPos);
          final int[] arExistingLinkedValue = (int[])curLinkedCol.getArrayFromPositions(arExistingPos);
          // The counter array is indexed by the linked value and holds the highest number seen for
          // it. For example, linked values {3,3,4}, where stored rows with 3 reach 5 and none has
          // 4, give {6,7,1}.
          final int[] arNextNumber = new int[Math.max(VectorOfIntegers.getMax(arNewLinkedValues),VectorOfIntegers.getMax(arExistingLinkedValue)) + 1];
          for(int m = 0;m < arExistingValue.length;m++) {
            arNextNumber[arExistingLinkedValue[m]] = Math.max(arNextNumber[arExistingLinkedValue[m]],arExistingValue[m]);
          }
          for(int m = 0;m < arNewValues.length;m++) {
            arNewValues[m] = ++arNextNumber[arNewLinkedValues[m]];
          }
          curCol.writeValuesToObjects(arNewValues,arObjects);
        }
      }
    }
    checkMustBeFilledAttributes(arObjects,false,null,null);
    checkMinMax(arObjects,false,null);

    // Ids and creation dates are set only after every check has passed, so a rejected batch leaves
    // its objects without them.
    for(int i = 0;i < arObjects.length;i++) {
      ((BaseObjectWithChilds)arObjects[i]).setId(arPos[i]);
      ((BaseObjectWithChilds)arObjects[i]).iCreationDate = ThreadsPool.currentTimeSeconds();
    }
    // Attachment bytes move to numbered files here, and the byte fields are cleared before the
    // rows are stored.
    setAttachments(arObjects,true,null);
  }

  /**
   * Checks date bounds, maximum string length and numeric bounds for each own attribute; on
   * update, only fields in the changed list are checked.
   */
  private void checkMinMax(Object[] arObjectsToCheck,boolean bIsUpdate,String sFieldsSetToDefault) throws Exception {
    long lMinValue;
    long lMaxValue;
    long[] arValues;
    for(int i = 0;i < arAllOwnAttributes.length;i++) {
      if (arAllOwnAttributes[i].sFieldName == null || (bIsUpdate && !DatabaseConnection.fieldIsSet(arAllOwnAttributes[i].sFieldName,sFieldsSetToDefault))) {
        continue;
      }
      // A null date, or one at epoch time 0, means no bound; a stored value of 0 is treated as
      // empty and never fails.
      boolean bHasMinDate = (arAllOwnAttributes[i].dateMinValue != null && arAllOwnAttributes[i].dateMinValue.getTime() != 0);
      boolean bHasMaxDate = (arAllOwnAttributes[i].dateMaxValue != null && arAllOwnAttributes[i].dateMaxValue.getTime() != 0);
      if (bHasMinDate || bHasMaxDate) {
        arValues = (long[])db.getColumn(arAllOwnAttributes[i].sFieldName).readArrayFromObjects(arObjectsToCheck);
        if (bHasMinDate) {
          lMinValue = arAllOwnAttributes[i].dateMinValue.getTime();
          for(int j = 0;j < arValues.length;j++) {
            if (arValues[j] != 0 && arValues[j] < lMinValue) {
              throw new HandledException(arAllOwnAttributes[i].sLabel+" (minimal value="+sellefen.util.Compiler.formatDate(arAllOwnAttributes[i].dateMinValue)+")");
            }
          }
        }
        if (bHasMaxDate) {
          lMaxValue = arAllOwnAttributes[i].dateMaxValue.getTime();
          for(int j = 0;j < arValues.length;j++) {
            if (arValues[j] != 0 && arValues[j] > lMaxValue) {
              throw new HandledException(arAllOwnAttributes[i].sLabel+" (maximal value="+sellefen.util.Compiler.formatDate(arAllOwnAttributes[i].dateMaxValue)+")");
            }
          }
        }
      }
      // Only attributes with a positive iMaxLength are checked, with their values read as strings;
      // null values pass.
      if (arAllOwnAttributes[i].iMaxLength > 0) {
        String[] arValues1 = (String[])db.getColumn(arAllOwnAttributes[i].sFieldName).readArrayFromObjects(arObjectsToCheck);
        for(int j = 0;j < arValues1.length;j++) {
          if (arValues1[j] != null && arValues1[j].length() > arAllOwnAttributes[i].iMaxLength) {
            throw new HandledException(arAllOwnAttributes[i].sLabel+" (maximal length="+arAllOwnAttributes[i].iMaxLength+")");
          }
        }
      }

      // A numeric bound of exactly 0 counts as no bound, so a limit of zero cannot be expressed.
      boolean bHasMinNumber = arAllOwnAttributes[i].dMinValue != 0;
      boolean bHasMaxNumber = arAllOwnAttributes[i].dMaxValue != 0;
      if (bHasMinNumber || bHasMaxNumber) {
        final IColumn curCol = db.getColumn(arAllOwnAttributes[i].sFieldName);
        Object arValues1 = curCol.readArrayFromObjects(arObjectsToCheck);
        if (bHasMinNumber) {
          // The column compares its value array with the bound; a result of -1 against the
          // minimum, or 1 against the maximum, rejects the batch.
          if (curCol.compare(arValues1,arAllOwnAttributes[i].dMinValue,false) == -1) {
            throw new HandledException(arAllOwnAttributes[i].sLabel+" (minimal value="+sellefen.util.Compiler.formatNumber(arAllOwnAttributes[i].dMinValue,2)+")");
          }
        }
        if (bHasMaxNumber) {
          if (curCol.compare(arValues1,arAllOwnAttributes[i].dMaxValue,true) == 1) {
            throw new HandledException(arAllOwnAttributes[i].sLabel+" (maximal value="+sellefen.util.Compiler.formatNumber(arAllOwnAttributes[i].dMaxValue,2)+")");
          }
        }
      }
    }
  }

  /**
   * Shared message for every unique and unique-pair failure, quoting the label and the clashing
   * value as displayed.
   */
  protected static void throwAlreadyExistsException(String sAttributeName,String sValue) throws Exception {
    throw new HandledException("'"+sAttributeName+"' allready exists ("+sValue+")");
  }

  /**
   * Runs before rows are removed: it checks locks, fires deleting rules, refuses when undeletable
   * references exist, then removes child rows, referencing rows, attachments, subtype rows and
   * function classes, and records history.
   */
  public void deletingObjects(int[] arPos) throws Exception {
    checkLocked(arPos);
    Enumeration e = htMonitoringRuleIdWithRule.elements();
    while(e.hasMoreElements()) {
      final BaseMonitoringRule r = (BaseMonitoringRule)e.nextElement();
      if (r.bOnDeleting) {
        checkRule(r,db.getObjects(arPos),null);
      }
    }
    final int[][] arLinkedPosToDelete = new int[arForeignLinkedAttributes.length][];
    for(int i = 0;i < arForeignLinkedColumns.length;i++) {
      // Rows in any class whose linked field points at a row being deleted; for a self link,
      // filterPositions is applied against arPos so rows of this batch are handled together.
      arLinkedPosToDelete[i] = arForeignLinkedColumns[i].searchPositions(arPos,"=");
      if (arForeignLinkedColumns[i].getDatabase() == db) {
        arLinkedPosToDelete[i] = db.filterPositions(arPos,arLinkedPosToDelete[i]);
      }

      // When the linking attribute forbids deletion, any remaining reference aborts the delete
      // with a count. For example: "At first delete linked 2 objects (Orders) (Customer)".
      if (!arForeignLinkedAttributes[i].bIsDeleteAllowed && arLinkedPosToDelete[i].length > 0) {
        throw new HandledException("At first delete linked "+arLinkedPosToDelete[i].length+" object"+(arLinkedPosToDelete[i].length == 1 ? "" : "s")+" ("+BaseTreeItem.getTreeItem(arForeignLinkedAttributes[i].iTreeItemPos).sName+") ("+arForeignLinkedAttributes[i].sLabel+")");
      }
    }
    // Child rows are deleted first through their iParentPos, then referencing rows in their own
    // databases; all of this happens after every check has passed.
    db.delete(db.getColumn("iParentPos").searchPositions(arPos,"="));
    for(int i = 0;i < arForeignLinkedColumns.length;i++) {
      arForeignLinkedColumns[i].getDatabase().delete(arLinkedPosToDelete[i]);
    }
    for(int i = 0;i < arAttachmentAttributes.length;i++) {
      deleteAttachments(arAttachmentAttributes[i],arPos);
    }
    if (bIsPersistentParent) {
      Hashtable ht = new Hashtable();
      ht.put("sys s","iTypeTreeItemPos");
      // Positions are sorted by iTypeTreeItemPos so each run of equal types goes to one database.
      // For example, types {0,3,3,7} send positions 1–2 to type 3's database and position 3 to
      // type 7's; type 0 is skipped.
      arPos = db.getSortedPositions(arPos,ht);
      int[] arTypePos = (int[])db.getColumn("iTypeTreeItemPos").getArrayFromPositions(arPos);
      int iLastTypeCounter = 0;
      for(int i = 0;i < arTypePos.length;i++) {
        if (i == arTypePos.length-1 || arTypePos[i] != arTypePos[i+1]) {
          if (arTypePos[i] > 0) {
            int[] arPosToDelete = new int[i+1-iLastTypeCounter];
            System.arraycopy(arPos,iLastTypeCounter,arPosToDelete,0,arPosToDelete.length);
            IDatabase.Factory.getDatabase(BaseTreeItem.getTreeItem(arTypePos[i]).getRepresentedClass()).delete(arPosToDelete);
          }
          iLastTypeCounter = i+1;
        }
      }
    }
    // arPos is now in type order, which function-class removal, history and linked-id collection
    // accept because they work per position.
    deleteFunctionClasses(arPos);
    checkHistory(arPos);
    if (colLinkedIdsForCheck != null) {
      fillIdsToCheck(arPos);
    }
  }

  /**
   * Linked ids gathered in deletingObjects are checked only now, after the rows are gone.
   */
  public void deletedObjects(int[] arPos) throws Exception {
    if (colLinkedIdsForCheck != null) {
      checkLinkedIds();
    }
  }

  /**
   * Returns true when iChildPos equals iParentPos or is below it, by walking iParentPos upward
   * from the child. For example, with 9→7→5, asking (5, 9) reaches 5 and returns true.
   */
  private boolean isParentAndChild(int iParentPos,int iChildPos) throws Exception {
    if (iParentPos == iChildPos) {
      return true;
    }
    if (!db.isPositionExisting(iParentPos) || !db.isPositionExisting(iChildPos)) {
      return false;
    }
    int[] singlePos = new int[1];
    final IColumn colParents = db.getColumn("iParentPos");
    do {
      // The walk stops with false as soon as it reaches a position that does not exist, which is
      // where a chain above the parent ends.
      if (!db.isPositionExisting(iChildPos)) {
        return false;
      }
      singlePos[0] = iChildPos;
      iChildPos = ((int[])colParents.getArrayFromPositions(singlePos))[0];
    } while (iChildPos != iParentPos);
    return true;
  }

  /**
   * Moves attachment bytes from the objects into files under unique numbers. On update, only
   * attachments in the changed list are handled.
   */
  private void setAttachments(Object[] objects,boolean bIsAdd,String sFieldsToUpdate) throws Exception {
    if (arAttachmentAttributes.length == 0) {
      return;
    }
    // The next number starts at the highest number used in any attachment column, so numbers are
    // unique across all attachment fields of the class.
    int iNextNumber = 0;
    for(int i = 0;i < arAttachmentAttributes.length;i++) {
      iNextNumber = Math.max(((ColumnInt) db.getColumn(((BaseAttribute)arAttachmentAttributes[i]).getNumberFieldName())).getMaxValue(),iNextNumber);
    }
    final int[][] arRanges = Database.DatabaseSynchronizer.getAllowedRanges();
    // Raises the start into the allowed ranges. For example, ranges {1,1000},{5001,9000} and a
    // maximum of 1200 give 5001, so the first new number is 5002; a start already inside a range
    // stops the loop.
    for(int i = 0;i < arRanges.length;i++) {
      if (iNextNumber < arRanges[i][0]) {
        iNextNumber = arRanges[i][0];
      } else if (iNextNumber <= arRanges[i][1]) {
        break;
      }
    }
    for(int i = 0;i < arAttachmentAttributes.length;i++) {
      if (!bIsAdd && !DatabaseConnection.fieldIsSet(arAttachmentAttributes[i].sFieldName,sFieldsToUpdate)) {
        continue;
      }
      final Field curBytesField = db.getClassOfObjects().getField(arAttachmentAttributes[i].getBytesFieldName());
      final Field curNumberField = db.getClassOfObjects().getField(arAttachmentAttributes[i].getNumberFieldName());
      final IColumn curNumberCol = db.getColumn(curNumberField.getName());

      for(int j = 0;j < objects.length;j++) {
        final byte[] arCurBytes = (byte[])curBytesField.get(objects[j]);
        int iCurNumber = curNumberField.getInt(objects[j]);
        // Handles rows with new bytes, and on update also rows that already have a number; rows
        // without either are left alone.
        if ((iCurNumber != 0 && !bIsAdd) || (arCurBytes != null && arCurBytes.length > 0)) {
          boolean bUseNextNumber = iCurNumber == 0 || bIsAdd;
          // An existing number is kept unless more than one row uses it; a shared number gets a
          // fresh one so files do not overwrite each other.
          if (!bUseNextNumber) {
            final int[] arExistingPos = curNumberCol.searchPositions(new int[]{iCurNumber},"=");
            bUseNextNumber = arExistingPos.length > 1;
          }
          if (bUseNextNumber) {
            iCurNumber = ++iNextNumber;
            curNumberField.setInt(objects[j],iCurNumber);
          }
          // On update, a row with a number but no bytes reaches this with null, the same null
          // write deleteAttachments uses. The bytes field is cleared afterwards so the row itself
          // never stores them.
          writeAttachmentBytes(iCurNumber,arCurBytes);
          curBytesField.set(objects[j],null);
        }
      }
    }
  }

  /**
   * Removes the files of the given rows, but keeps files whose number is also used by another row
   * outside arPos.
   */
  private void deleteAttachments(BaseAttribute attachedAttr,int[] arPos) throws Exception {
    IColumn colNumber = db.getColumn(attachedAttr.getNumberFieldName());
    int[] arNumbers = (int[])colNumber.getArrayFromPositions(arPos);
    // Reads the numbers of rows sharing these numbers, filtered against arPos, then drops the rows
    // holding those numbers from arPos, so only the remaining rows' files are written with null.
    int[] arNumbersStillExisting = (int[])colNumber.getArrayFromPositions(db.filterPositions(arPos,colNumber.searchPositions(arNumbers,"=")));
    arPos = db.filterPositions(colNumber.searchPositions(arNumbersStillExisting,"="),arPos);
    arNumbers = (int[])colNumber.getArrayFromPositions(arPos);
    for(int i = 0;i < arPos.length;i++) {
      writeAttachmentBytes(arNumbers[i],null);
    }
  }

  /**
   * A number of 0 means no attachment and is ignored. Non-null bytes are stored behind a random
   * prefix as long as the class name: the data is combined with that prefix, and the prefix with
   * the class name, through ConnectionToServer.ende.
   */
  private void writeAttachmentBytes(int iNumber,byte[] arBytes) throws Exception {
    if (iNumber > 0) {
      if (arBytes != null) {
        byte[] arClassNameBytes = db.getClassOfObjects().getName().getBytes("ASCII");
        byte[] arRandomBytes = Randomizer.getRandomByteArray(arClassNameBytes.length);
        ConnectionToServer.ende(arBytes,arRandomBytes);
        ConnectionToServer.ende(arRandomBytes,arClassNameBytes);
        final byte[] arTemp = arBytes;
        arBytes = new byte[arBytes.length + arRandomBytes.length];
        System.arraycopy(arRandomBytes,0,arBytes,0,arRandomBytes.length);
        System.arraycopy(arTemp,0,arBytes,arRandomBytes.length,arTemp.length);
      }
      sellefen.util.Compiler.writeFile(BaseProperty.getAttachmentPath(db.getClassOfObjects().getName())+iNumber,arBytes);
    }
  }

  /* FUNCTIONS */

  protected String getFunctionHeader(BaseAttribute attr,int iPos) throws Exception {
    // Default header for a function method is the attribute's stored sFunction text; subclasses
    // may override it per row, since iPos is passed.
    return attr.sFunction;
  }

  /**
   * Names the interface that generated classes implement, the nested type I<SimpleName> of the
   * class. For example, a.b.Item gives a.b.Item.IItem, and '$' is turned into '.' where it is
   * used.
   */
  protected String getFunctionInterface(int iPos) throws Exception {
    return db.getClassOfObjects().getName()+".I"+sellefen.util.Compiler.getSimpleClassName(db.getClassOfObjects());
  }

  /**
   * Returns one function instance per position, in input order. It reuses cached instances and
   * builds class source for the others, sharing instances between rows with identical source both
   * within this call and across calls. It then loads or compiles the classes and removes generated
   * source files at the end. Synchronized because the caches are shared.
   */
  protected final synchronized Object[] getFunctionClassInstances(int[] arUniquePos) throws Exception {
    final Object[] forReturn = new Object[arUniquePos.length];
    if (arFunctionAttributes.length > 0 && arUniquePos.length > 0) {
      // The position-indexed cache grows to the database's maximum size so new positions can be
      // stored.
      if (arPosToFunctionInstance.length < db.getMaxSize()) {
        final Object[] arTemp = arPosToFunctionInstance;
        arPosToFunctionInstance = new Object[db.getMaxSize()];
        System.arraycopy(arTemp,0,arPosToFunctionInstance,0,arTemp.length);
      }
      Class classOfObjects = db.getClassOfObjects();
      String[] arClassNamesToCompile = new String[arUniquePos.length];
      byte[][] arBodiesToCompile = new byte[arUniquePos.length][];
      String[] arPath = new String[arUniquePos.length];

      String[] arEnteredSource = new String[arUniquePos.length];
      Hashtable htSourceWithPosition = new Hashtable();
      StringBuffer sbEnteredSource;
      Object oPos, oInstace;
      int[] arReflectedPos = new int[arUniquePos.length];
      boolean bAllFormulasPrepared = true;
      String sFormulaId = "";

      // arReflectedPos[i] starts as i and is redirected to the first index with identical source,
      // so duplicates reuse that index's instance after compiling.
      for(int i = 0;i < arUniquePos.length;i++) {
        arReflectedPos[i] = i;
        if (db.isPositionExisting(arUniquePos[i])) {
          forReturn[i] = arPosToFunctionInstance[arUniquePos[i]];
          if (forReturn[i] == null && db.isPositionExisting(arUniquePos[i])) {
            // Planned tasks without a command get no class and stay null.
            if (classOfObjects.equals(BasePlannedTask.class) && !sellefen.util.Compiler.isSet(BasePlannedTask.getBasePlannedTask(arUniquePos[i]).sCommand)) {
              continue;
            }
            bAllFormulasPrepared = false;
            String sCurClassSimpleName = getFunctionClassname(arUniquePos[i]);
            final StringBuffer sbClassBody = new StringBuffer();
            sbEnteredSource = new StringBuffer();
            sbClassBody.append("package "+sFunctionPackage+";"
              +sellefen.util.Compiler.NEW_LINE
              +"public final class "+sCurClassSimpleName
              +" implements "+getFunctionInterface(arUniquePos[i]).replace('$','.')+",java.io.Serializable"
              +sellefen.util.Compiler.NEW_LINE+"{"+sellefen.util.Compiler.NEW_LINE);

            // The entered source is each function value followed by a comma, in attribute order.
            // For example, values "a+b" and empty give "a+b,,". It is the key for sharing
            // identical formulas.
            for(int j = 0;j < arFunctionAttributes.length;j++) {
              final String sCurValue = getFunctionValue(arFunctionAttributes[j],arUniquePos[i]);
              if (sellefen.util.Compiler.isSet(sCurValue)) {
                sbEnteredSource.append(sCurValue);
              }

              sbEnteredSource.append(',');
              String sFunctionHeader = getFunctionHeader(arFunctionAttributes[j],arUniquePos[i]);
              if (!sFunctionHeader.startsWith("public")) {
                sFunctionHeader = "public "+sFunctionHeader;
              }

              String sFunctionBody = sCurValue == null ? "" : sCurValue;
              // A body without "return " in a non-void method is turned into a return. For
              // example, under "public double price()", "qty*2" becomes "return qty*2;" and an
              // empty body becomes "return 0;"; boolean returns false and any other type null.
              if (sFunctionBody.indexOf("return ") == -1 && sFunctionHeader.indexOf(" void ") == -1) {
                final String[] arNumbers = new String[]{
                  "int","byte","long","char","float","double"};
                boolean bIsNumber = false;
                for(int k = 0;k < arNumbers.length;k++) {
                  final int iNumberIndex = sFunctionHeader.indexOf(" "+arNumbers[k]+" ");
                  // The type only counts as numeric when it appears before "(", so a numeric
                  // parameter does not change the default.
                  if (iNumberIndex > -1 && iNumberIndex < sFunctionHeader.indexOf("(")) {
                    bIsNumber = true;
                    break;
                  }
                }
                sFunctionBody = "return "+(sellefen.util.Compiler.isSet(sFunctionBody) ? sFunctionBody : (bIsNumber ? "0" : (sFunctionHeader.indexOf(" boolean ") > -1 ? "false" : "null")));
                if (!sFunctionBody.endsWith(";")) {
                  sFunctionBody += ";";
                }
              }

              sbClassBody.append('\t'+sFunctionHeader
                +sellefen.util.Compiler.NEW_LINE
                +'\t'+'{'
                +sellefen.util.Compiler.NEW_LINE
                +'\t'+'\t'+sFunctionBody
                +sellefen.util.Compiler.NEW_LINE
                +'\t'+'}'
                +sellefen.util.Compiler.NEW_LINE);
            }
            sbClassBody.append(sellefen.util.Compiler.NEW_LINE+'}');

            // Identical source already seen in this call only redirects the index; otherwise a
            // matching instance from an earlier call is reused, and only new source is scheduled
            // for compiling.
            oPos = htSourceWithPosition.get(sbEnteredSource.toString());
            if (oPos == null) {
              oInstace = htSourceWithFunctionInstance.get(sbEnteredSource.toString());
              if (oInstace == null) {
                arClassNamesToCompile[i] = sFunctionPackage+"."+sCurClassSimpleName;
                // Only the id of the row scheduled last is kept, for the debug message printed
                // before compiling.
                sFormulaId = "id="+arUniquePos[i];
                arBodiesToCompile[i] = sbClassBody.toString().getBytes();
                arPath[i] = sellefen.util.Compiler.getSourcePath(arClassNamesToCompile[i]);
                arEnteredSource[i] = sbEnteredSource.toString();
              } else {
                forReturn[i] = oInstace;
              }
              htSourceWithPosition.put(sbEnteredSource.toString(),new Integer(i));
            } else {
              arReflectedPos[i] = ((Integer)oPos).intValue();
            }
          }
        }
      }

      if (!bAllFormulasPrepared) {
        try {
          // When compiling is switched off or the database is a backup, nothing is loaded or
          // cached, and the rows without an instance return null.
          if (!BaseServer.bSkipCompile && !Database.DatabaseSynchronizer.isBackup()) {
            if (sFormulaId.length() > 0 && sellefen.util.Compiler.byDebugDepth > 2) {
              System.out.println();
              System.out.print("Preparing "+sellefen.util.Compiler.getSimpleClassName(classOfObjects)+" ("+sFormulaId+(arUniquePos.length > 1 ? "..." : "")+") ");
            }
            // A class that already loads by its name is used without compiling and removed from
            // the compile list; a load failure just leaves it to be compiled.
            for(int i = 0;i < arUniquePos.length;i++) {
              if (forReturn[i] == null && arClassNamesToCompile[i] != null) {
                try {
                  forReturn[i] = Class.forName(arClassNamesToCompile[i]).newInstance();
                  htSourceWithFunctionInstance.put(arEnteredSource[i],forReturn[i]);
                  htClassNameWithBytes.put(arClassNamesToCompile[i],sellefen.util.Compiler.readFile(sellefen.util.Compiler.getPath(arClassNamesToCompile[i])+".class"));
                  arClassNamesToCompile[i] = null;
                } catch(Exception ex) {
                  /* Not compiled yet */
                }
              }
            }
            sellefen.util.Compiler.compile(arClassNamesToCompile,arBodiesToCompile,arPath);

            for(int i = 0;i < arUniquePos.length;i++) {
              if (forReturn[i] == null) {
                // After compiling, a null name here marks a duplicate of another index, so it
                // takes that index's instance.
                if (arClassNamesToCompile[i] == null) {
                  forReturn[i] = forReturn[arReflectedPos[i]];
                } else {
                  forReturn[i] = Class.forName(arClassNamesToCompile[i]).newInstance();
                  htSourceWithFunctionInstance.put(arEnteredSource[i],forReturn[i]);
                  htClassNameWithBytes.put(arClassNamesToCompile[i],sellefen.util.Compiler.readFile(sellefen.util.Compiler.getPath(arClassNamesToCompile[i])+".class"));
                }
              }
              // Every position is cached, including those left null, so a later call retries them.
              arPosToFunctionInstance[arUniquePos[i]] = forReturn[i];
            }
          }
        } finally {
          // Runs even when compiling throws: the source files of the classes still in the list are
          // written with null.
          for(int i = 0;i < arUniquePos.length;i++) {
            if (arClassNamesToCompile[i] != null) {
              sellefen.util.Compiler.writeFile(sellefen.util.Compiler.getSourcePath(arClassNamesToCompile[i]),null);
            }
          }
        }
      }
    }
    return forReturn;
  }

  /**
   * Reads the stored source text of the row, or null when the attribute has no column.
   */
  protected String getFunctionValue(BaseAttribute attr,int iPos) throws Exception {
    IColumn col = db.getColumn(attr.sFieldName);
    return col != null ? col.getStringFromPosition(iPos) : null;
  }

  private transient Object[] arPosToFunctionInstance = null;
  /**
   * Maps entered source to an instance across calls, so rows with the same formula share one
   * compiled class.
   */
  private final transient Hashtable htSourceWithFunctionInstance = new Hashtable();

  private String getFunctionClassname(int iPos) throws Exception {
    // The name is simple class name, position and the row's timestamp modulo 10000. For example,
    // position 12 with timestamp 1234567 gives Item_12_4567; deleteFunctionClasses derives it
    // again from the timestamp current at its call.
    return sellefen.util.Compiler.getSimpleClassName(db.getClassOfObjects())+"_"+iPos+"_"+(db.getTimeStamps(new int[]{iPos})[0] % 10000);
  }

  private void deleteFunctionClasses(int[] arPos) throws Exception {
    if (arFunctionAttributes.length > 0) {
      for(int i = 0;i < arPos.length;i++) {
        sellefen.util.Compiler.writeFile(sellefen.util.Compiler.getPath(sFunctionPackage+"."+getFunctionClassname(arPos[i]))+".class",null);
      }
    }
  }

  /**
   * Class bytes kept by class name after each load or compile; getClassBytes returns null for
   * classes not built here.
   */
  private final Hashtable htClassNameWithBytes = new Hashtable();

  protected byte[] getClassBytes(Class cl) {
    return (byte[])htClassNameWithBytes.get(cl.getName());
  }

  public final Object getFunctionClassInstance(int iPos) throws Exception {
    return getFunctionClassInstances(new int[]{iPos})[0];
  }

  /**
   * Separator between licence fields; format writes it, and the periodic check splits on the same
   * '&' character.
   */
  private static final char DELIMITER = '&';

  /**
   * Old function source per attribute and row, set in updatingObjects and written back by
   * checkFunctionChanges only on failure; it is cleared after each check.
   */
  private transient String[][] arOldFunctionValues = null;

  static {
    // Every 10 seconds, validates the licence string from the initial settings, saves the
    // resulting status text when it changes, and stops the server when no check has passed for
    // five minutes.
    ThreadsPool.addPeriodicRunnable(new Runnable() {

      private transient long lLastOk = ThreadsPool.currentTimeMillis();

      public void run() {
        try {
          final BaseInitialSettings settings = BaseInitialSettings.getInitialSettings();
          final String sLicence = (String)settings.getClass().getField("sLicence").get(settings);
          String sException = null;
          String sParsingResult = "";
          if (sLicence == null || sLicence.length() == 0) {
            sException = "not found";
          } else {
            try {
              int iDelimiterPos = sLicence.lastIndexOf('&');
              // The text after the last delimiter must equal the checksum of everything before it;
              // any mismatch or parse error gives "not valid".
              if (Integer.parseInt(sLicence.substring(iDelimiterPos + 1)) != getChecksum(sLicence.substring(0,iDelimiterPos))) {
                throw new HandledException("");
              }
              final StringTokenizer st = new StringTokenizer(sLicence,"&");
              final int iNumber = Integer.parseInt(st.nextToken());
              final String sAddressName = st.nextToken();
              final int iMaxUserCount = Integer.parseInt(st.nextToken());
              final Date dateValidTill = sellefen.util.Compiler.parseDate(st.nextToken());
              final int iLimitedPos = Integer.parseInt(st.nextToken());
              final BaseTreeItem limitedTreeItem = iLimitedPos > 0 ? BaseTreeItem.getTreeItem(iLimitedPos) : null;
              final int iLimitedCount = Integer.parseInt(st.nextToken());
              BaseClientDescription desc = new BaseClientDescription();
              // Counts active client connections among descriptions from the last day, sorted by
              // last connection, name and database id. A row counts when it connected within the
              // last hour and either differs in name or database from the previous row, or
              // connected within the last 30 seconds.
              Calendar cal = sellefen.util.Compiler.getCalendar();
              cal.add(Calendar.DAY_OF_YEAR,-1);
              desc.dateLastConnection = cal.getTime();
              Hashtable ht = DatabaseConnection.getDateFromToHashtable(new Date(),desc,"dateLastConnection");
              ht.put("sys s","dateLastConnection!,sName,iDatabaseId");
              final Object[] arActiveDesc = desc.getObjects(desc.search(ht));
              int iActiveCount = 0;
              for(int i = 0;i < arActiveDesc.length;i++) {
                desc = (BaseClientDescription)arActiveDesc[i];
                if (Math.abs(ThreadsPool.currentTimeMillis() - desc.dateLastConnection.getTime()) < 3600000L
                      &&
                    (i == 0 || !desc.sName.equals(((BaseClientDescription)arActiveDesc[i-1]).sName) || desc.iDatabaseId != ((BaseClientDescription)arActiveDesc[i-1]).iDatabaseId || (desc.dateLastConnection != null && Math.abs(ThreadsPool.currentTimeMillis() - desc.dateLastConnection.getTime()) < 30000))) {
                  iActiveCount++;
                }
              }
              // The checks run in this order: user count, expiry date, then the row limit on the
              // optional limited tree item; only the first failure is reported.
              if (iActiveCount > iMaxUserCount) {
                sException = "user - max. count reached ("+iMaxUserCount+")";
              } else if (System.currentTimeMillis() > dateValidTill.getTime()) {
                sException = "expired "+sellefen.util.Compiler.formatDateTime(new Date(),true)+" > "+sellefen.util.Compiler.formatDateTime(dateValidTill,true);
              } else if (limitedTreeItem != null && IDatabase.Factory.getDatabase(limitedTreeItem.getRepresentedClass()).search(new Hashtable()).length > iLimitedCount) {
                sException = limitedTreeItem.sName+" - max. count reached ("+iLimitedCount+")";
              } else {
                // The usage percentage is added once more than half the allowed users are active.
                // The expiry date is shown when under 2592000000 ms remain; otherwise the database
                // id is shown.
                sParsingResult = "Licenced for: "+sAddressName+", licence number "+iNumber+(iActiveCount*2 > iMaxUserCount ? " ("+(iActiveCount*100/iMaxUserCount)+"% used)" : "")+(dateValidTill.getTime()-ThreadsPool.currentTimeMillis() < 2592000000L ? " (valid to: "+sellefen.util.Compiler.formatDate(dateValidTill)+")" : ", db "+Database.DatabaseSynchronizer.getDatabaseId());
              }
            } catch(Exception e) {
              sException = "not valid";
            }
          }
          // The "Licence - " error text replaces the result only when running on the server.
          sParsingResult = sException != null && BaseExplorer.bIsRunningOnServer ? "Licence - "+sException : sParsingResult;
          // Settings are saved only when the text differs; a null stored result compares as
          // "null".
          if (!sParsingResult.equals(""+settings.sResult)) {
            settings.sResult = sParsingResult;
            settings.save();
          }
          if (sException != null) {
            System.out.println("result: "+sParsingResult);
            // A failure stops the server and exits only when the last successful check is more
            // than five minutes old; each success resets that time.
            if (Math.abs(ThreadsPool.currentTimeMillis()-lLastOk) > 5*60*1000L) {
              BaseServer.stopServer();
              System.exit(0);
            }
          } else {
            lLastOk = ThreadsPool.currentTimeMillis();
          }
        } catch(Throwable tr) {
          BaseExplorer.showStatus(tr);
        }
      }
    },10*1000L);
    // Once, on class load, takes every client description with a non-empty sIP, resolves the
    // address to an IP-setting id, clears sIP and reparses the name; no save call is made here.
    try {
      final IDatabase dbDesc = IDatabase.Factory.getDatabase(BaseClientDescription.class);
      synchronized(dbDesc.getSynchronizationObject()) {
        final int[] arPos = new BaseClientDescription().search("sIP!");
        if (arPos.length > 0) {
          Object[] arDesc = dbDesc.getObjects(arPos);
          for(int i = 0;i < arDesc.length;i++) {
            BaseClientDescription d = (BaseClientDescription)arDesc[i];
            d.iIPSettingPos = BaseIPSetting.getBaseIPSettingId(d.sIP);
            d.sIP = null;
            d.parseName();
          }
        }
      }
    } catch(Exception ex) {
      BaseExplorer.showStatus(ex);
    }
  }

  /**
   * Runs after rows are stored: it compiles functions (deleting the rows on failure), checks
   * unique pairs and duplicates within the batch, resets locked fields, and runs linked-id checks.
   */
  public void addedObjects(int[] arPos) throws Exception {
    if (arFunctionAttributes.length > 0) {
      checkFunctionChanges(arPos,false);
    }
    checkLinkedUniqueAttributes(arPos);
    // Duplicates within a batch are found by sorting the new rows on the field and comparing
    // neighbours. On a match the whole batch is deleted before throwing. Int columns are skipped
    // because addingObjects numbers them.
    if (arPos.length > 1) {
      for(int i = 0;i < arUniqueAttributes.length;i++) {
        final IColumn curCol = db.getColumn(arUniqueAttributes[i].sFieldName);
        if (!(curCol instanceof ColumnInt)) {
          final int[] arSortedPos = db.getSortedPositions(arPos,arUniqueAttributes[i].sFieldName);
          final boolean[] arDefault = curCol.areDefaultValues(curCol.getArrayFromPositions(arSortedPos));
          for(int j = 1;j < arSortedPos.length;j++) {
            if (!arDefault[j] && curCol.compare(arSortedPos[j-1],arSortedPos[j]) != -1) {
              final String sExistingValue = getStringValue(arUniqueAttributes[i],db.getObject(arSortedPos[j]));
              db.delete(arPos);
              throwAlreadyExistsException(arUniqueAttributes[i].sLabel,sExistingValue);
            }
          }
        }
      }
    }
    for(int i = 0;i < arLockedAttributes.length;i++) {
      final IColumn col = db.getColumn(arLockedAttributes[i].sFieldName);
      // Each locked column is reset to false on the new rows, so a copied lock flag never carries
      // into a new object.
      col.updateValues(new boolean[1],arPos);
    }
    if (colLinkedIdsForCheck != null) {
      fillIdsToCheck(arPos);
      checkLinkedIds();
    }
  }

  /**
   * Runs after rows change: it fires edit rules against the conditions snapshotted earlier,
   * recompiles changed functions, checks unique pairs, updates subtype timestamps and checks
   * linked ids.
   */
  public void updatedObjects(int[] arPos,final Object[] arNewValues,String sFieldsChanged) throws Exception {
    Enumeration e = htMonitoringRuleIdWithRule.elements();
    while(e.hasMoreElements()) {
      BaseMonitoringRule r = (BaseMonitoringRule)e.nextElement();
      if (r.isEdit(sFieldsChanged)) {
        // The snapshot is used only when its length matches this batch; otherwise every matching
        // row fires.
        checkRule(r,db.getObjects(arPos),r.bOnlyOnChange && r.arConditionWasMet != null && r.arConditionWasMet.length == arPos.length ? r.arConditionWasMet : null);
      }
    }

    if (isFunctionChanged(sFieldsChanged)) {
      checkFunctionChanges(arPos,true);
    }
    checkLinkedUniqueAttributes(arPos);
    // Timestamp updates go to each subtype's database, grouped by iTypeTreeItemPos exactly as
    // deletingObjects groups deletes.
    if (bIsPersistentParent) {
      Hashtable ht = new Hashtable();
      ht.put("sys s","iTypeTreeItemPos");
      arPos = db.getSortedPositions(arPos,ht);
      int[] arTypePos = (int[])db.getColumn("iTypeTreeItemPos").getArrayFromPositions(arPos);
      int iLastTypeCounter = 0;
      for(int i = 0;i < arTypePos.length;i++) {
        if (i == arTypePos.length-1 || arTypePos[i] != arTypePos[i+1]) {
          if (arTypePos[i] > 0) {
            int[] arPosToUpdateTimestamp = new int[i+1-iLastTypeCounter];
            System.arraycopy(arPos,iLastTypeCounter,arPosToUpdateTimestamp,0,arPosToUpdateTimestamp.length);
            IDatabase.Factory.getDatabase(BaseTreeItem.getTreeItem(arTypePos[i]).getRepresentedClass()).updateTimestamps(arPosToUpdateTimestamp);
          }
          iLastTypeCounter = i+1;
        }
      }
    }
    if (colLinkedIdsForCheck != null) {
      fillIdsToCheck(arPos);
      checkLinkedIds();
    }
  }

  /**
   * For each unique pair, searches every row sharing the pair values of the given positions,
   * sorted by partner field then field, so duplicates become neighbours.
   */
  private void checkLinkedUniqueAttributes(int[] positions) throws Exception {
    if (htLinkedUniqueAttributes.size() > 0) {
      Enumeration e = htLinkedUniqueAttributes.keys();
      while(e.hasMoreElements()) {
        BaseAttribute curAttr = (BaseAttribute)e.nextElement();
        BaseAttribute curLinkedAttr = (BaseAttribute)htLinkedUniqueAttributes.get(curAttr);
        String sSortBy = curLinkedAttr.sFieldName+","+curAttr.sFieldName;

        Hashtable ht = new Hashtable();

        IColumn col1 = db.getColumn(curAttr.sFieldName);
        IColumn col2 = db.getColumn(curLinkedAttr.sFieldName);

        ht.put(curAttr.sFieldName,col1.getArrayFromPositions(positions));
        ht.put(curLinkedAttr.sFieldName,col2.getArrayFromPositions(positions));
        ht.put("sys s",sSortBy);
        int[] arAllPositions = db.search(ht);
        for(int i = 1;i < arAllPositions.length;i++) {
          if (col1.compare(arAllPositions[i-1],arAllPositions[i]) == 0 && col2.compare(arAllPositions[i-1],arAllPositions[i]) == 0) {
            // A one-row change to an "iOrder" field of the type registered for code 1 renumbers
            // the order within the partner group instead of failing.
            if (positions.length == 1 && curAttr.iTypePos == BaseAttributeType.getAttributeTypePos((byte) 1) && curAttr.sFieldName.equals("iOrder")) {
              BaseTreeItemListener.updateOrder(db,positions,curLinkedAttr.sFieldName);
            } else if (!col1.areDefaultValues(col1.getArrayFromPositions(new int[]{arAllPositions[i]}))[0] && !col2.areDefaultValues(col2.getArrayFromPositions(new int[]{arAllPositions[i]}))[0]) {
              Object o3 = db.getObject(arAllPositions[i]);
              throwAlreadyExistsException(curAttr.sLabel+" + "+curLinkedAttr.sLabel,getStringValue(curAttr,o3)+" + "+getStringValue(curLinkedAttr,o3));
            }
          }
        }
      }
    }
  }

  /**
   * Renders a value as the GUI would show it, by filling a fresh container with the attribute's
   * default display and reading its text.
   */
  protected String getStringValue(BaseAttribute attr,Object o) throws Exception {
    IGuiContainer cont = GuiContainer.createContainer();
    BaseActionShowTree.fillGuiDefault(attr,o,cont);
    return cont.getText();
  }

  /**
   * Drops the cached instances of these positions and rebuilds them. If that fails, an edit writes
   * the old source back and an add deletes the rows, then the error is rethrown.
   */
  private void checkFunctionChanges(int[] positions,boolean bIsEdit) throws Exception {
    for(int i = 0;i < positions.length;i++) {
      if (positions[i] < arPosToFunctionInstance.length) {
        arPosToFunctionInstance[positions[i]] = null;
      }
    }
    try {
      getFunctionClassInstances(positions);
    } catch(Exception ex) {
      if (bIsEdit) {
        for(int j = 0;j < arFunctionAttributes.length;j++) {
          db.getColumn(arFunctionAttributes[j].sFieldName).updateValues(arOldFunctionValues[j],positions);
        }
      } else {
        db.delete(positions);
      }
      throw ex;
    } finally {
      arOldFunctionValues = null;
    }
  }

  /**
   * Builds the licence text: number, name, user limit, expiry date, limited item and its count
   * joined by '&', plus the checksum of that text. This is the layout the periodic check parses.
   */
  protected final String format(int iNumber,String sAddressName,int iMaxUserCount,Date dateValidTill,int iLimitedTreeItemPos,int iLimitedCount) throws Exception {
    final String s = new StringBuffer().append(iNumber).append(DELIMITER).append(sAddressName)
      .append(DELIMITER).append(iMaxUserCount)
      .append(DELIMITER).append(sellefen.util.Compiler.formatDate(dateValidTill))
      .append(DELIMITER).append(iLimitedTreeItemPos)
      .append(DELIMITER).append(iLimitedCount)
      .toString();
    return s+DELIMITER+getChecksum(s);
  }

  /**
   * Records the user's connection time at most once per minute and returns the friends seen
   * online, along with the result of a message search for this user.
   */
  public static Object ping(int[] arFriendUserPos,int iUserKey,int iUserPos) throws Exception {
    BaseUser user = BaseUser.getUser(iUserPos);
    if (user.dateLastConnection == null || Math.abs(user.dateLastConnection.getTime()-ThreadsPool.currentTimeMillis()) > 60000L) {
      user.dateLastConnection = new Date();
      user.update("dateLastConnection");
    }
    int[] arOnlineFriendsUserPos = new int[0];

    if (arFriendUserPos.length > 0) {
      BaseUser userFilter = new BaseUser();
      userFilter.dateLastConnection = new Date(ThreadsPool.currentTimeMillis()-70000L); //stored at most every 60 s above, pinged every few seconds
      Hashtable ht = new Hashtable();
      ht.put("",userFilter);
      ht.put(".",arFriendUserPos);
      ht.put("sys c","dateLastConnection>");
      arOnlineFriendsUserPos = new BaseUser().search(ht);
    }
    BaseMessage message = new BaseMessage();
    message.iToUserPos = iUserPos;

    // The result is a two-element array: online friend positions first, then the message search
    // result.
    return new Object[]{arOnlineFriendsUserPos,message.search("iToUserPos","iLastChangedDate,iFromUserPos")};
  }

  /**
   * Deterministic checksum keyed by the sDbSynchronizer setting and the settings class name;
   * changing that setting makes earlier licence strings fail the check.
   */
  private static int getChecksum(String s) throws Exception {
    String sKey = BaseInitialSettings.getInitialSettings().sDbSynchronizer+BaseInitialSettings.class.getName();
    byte[] data = (s+Short.MAX_VALUE+s.length()+s).getBytes("utf-8");
    int iSeed = 1;
    for(int i = 0;i < sKey.length();i++) {
      ConnectionToServer.ende(data,sKey.substring(i).getBytes("utf-8"));
      for(int j = 0;j < data.length+Math.abs((byte) iSeed);j++) {
        final int iOldSeed = iSeed;
        final int iCurIndex = Math.min(data.length-1,j);
        data[iCurIndex] += sKey.charAt(i);
        iSeed *= data[iCurIndex] == 0 ? sKey.charAt(i) : data[iCurIndex];
        if (iSeed == 0) {
          iSeed = iOldSeed + sKey.charAt(i);
        } else {
          iSeed = Math.abs(iSeed);
        }
      }
    }
    return Math.abs(iSeed);
  }

  /**
   * Hook called on the history database's listener; the default never skips, so every snapshot is
   * stored.
   */
  protected boolean skipHistory(Object oLastHistorisedVersion,Object oNewVersion) {
    return false;
  }

  /**
   * Linked-id checking state: null until setLinkedColumnToCheck is called. The callbacks collect
   * the column's ids in vecLinkedIdsToCheck, and checkLinkedIds pops them.
   */
  private transient ColumnInt colLinkedIdsForCheck;
  private transient IDatabase dbLinkedForCheck;
  private transient VectorOfIntegers vecLinkedIdsToCheck = new VectorOfIntegers();

  /**
   * Enables linked-id checking on an int column; later callbacks pass the affected ids that still
   * exist in linkedClass's database to checkLinkedIds(int[]).
   */
  protected final void setLinkedColumnToCheck(String sLinkedColName,Class linkedClass) throws Exception {
    colLinkedIdsForCheck = (ColumnInt)db.getColumn(sLinkedColName);
    dbLinkedForCheck = IDatabase.Factory.getDatabase(linkedClass);
  }

  private void fillIdsToCheck(final int[] positions) throws Exception {
    vecLinkedIdsToCheck.add((int[])colLinkedIdsForCheck.getArrayFromPositions(positions));
  }

  private void checkLinkedIds() throws Exception {
    // Pops every collected id, keeping only unique existing ones, so each id is checked once per
    // batch and the list starts empty again.
    final int[] arChangedIds = dbLinkedForCheck.getUniqueExistingPositions(vecLinkedIdsToCheck.popArray());
    if (arChangedIds.length > 0) {
      checkLinkedIds(arChangedIds);
    }
  }

  /**
   * Hook with no default action; it receives existing ids from the linked database that were
   * touched by the latest changes.
   */
  protected void checkLinkedIds(int[] arLinkedIds) throws Exception {
  }

  /**
   * For every own link field named in sSortBy as prefix+field+".", puts a blank instance of the
   * linked class under that key. It recurses with the extended prefix into the linked class's
   * listener, unless the link points back to this class. For example, "iCustomerPos.sName" adds an
   * empty customer under "iCustomerPos".
   */
  public void fillLinkedFields(final Hashtable ht,String sSortBy,String sPrefix) throws Exception {
    if (!sellefen.util.Compiler.isSet(sSortBy)) {
      return;
    }
    BaseAttribute attr;
    for(int i = 0;i < arOwnLinkedAttributes.length;i++) {
      attr = arOwnLinkedAttributes[i];
      if (!ht.containsKey(sPrefix+attr.sFieldName)) {
        int iIndex = sSortBy.indexOf(sPrefix+attr.sFieldName+".");
        if (iIndex > -1) {
          Object o = BaseTreeItem.getTreeItem(attr.getLinkedAttribute().iTreeItemPos).getNewClassInstance();
          ht.put(sPrefix+attr.sFieldName,o);
          if (!o.getClass().equals(db.getClassOfObjects())) {
            ((BaseObjectWithChildsListener)IDatabase.Factory.getDatabase(o.getClass()).getListener()).fillLinkedFields(ht,sSortBy,sPrefix+attr.sFieldName+".");
          }
        }
      }
    }
    // The parent database's listener is asked with the same prefix, so inherited link fields are
    // also covered.
    IDatabase dbParent = db.getParentDatabase();
    if (dbParent != null) {
      ((BaseObjectWithChildsListener)dbParent.getListener()).fillLinkedFields(ht,sSortBy,sPrefix);
    }
  }

  /**
   * Last history object per main-row id; built in the constructor and grown in checkHistory.
   */
  private Object[] arIdToHistorisedObject;

}
