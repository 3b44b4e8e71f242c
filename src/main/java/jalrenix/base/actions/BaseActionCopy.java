/*
 * Copies selected objects together with their selected children, and optionally the objects linked
 * to them, into new rows. run collects the selection and opens the shared add/edit window, where
 * the user fills fields to override. enterClickedOnRow turns the edited object and any
 * Ctrl-selected link targets into arguments for copy, and then shows the new rows. On the server,
 * copy splits mixed child types by class, then copies level by level and maps each child's parent
 * to the new copy of that parent. The beforeAdd and copiedObjects hooks are empty here. On a
 * client, copy forwards the same arguments through RMI.
 */
package jalrenix.base.actions;

import sellefen.db.client.DatabaseConnection;
import sellefen.db.client.IColumn;
import sellefen.db.client.IDatabase;
import sellefen.gui.GuiContainer;
import sellefen.gui.MessageBox;
import sellefen.util.Compiler;
import sellefen.util.HandledException;
import sellefen.util.ObjectSerializer;
import sellefen.util.VectorOfIntegers;
import sellefen.util.VectorOfObjects;

import jalrenix.base.BaseAttribute;
import jalrenix.base.BaseObjectWithChilds;
import jalrenix.base.BaseTreeItem;
import jalrenix.base.client.BaseExplorer;

import java.lang.reflect.Field;
import java.util.Enumeration;
import java.util.Hashtable;

public class BaseActionCopy extends BaseActionAddEdit {
  public void run() {
    try {
      iManagableId = BaseActionShowTree.getSelectedManagableItemId();
      iActionId = BaseExplorer.getExplorerTree().getFirstSelectedId();
      // These are the positions that copy duplicates, and their count also appears in the window
      // title.
      this.idsToCopy = BaseActionShowTree.getSelectedTreeIds(iManagableId, true, true, true);
      super.run();
    } catch (Exception ex) {
      BaseExplorer.showStatus(ex);
    }
  }

  protected void prepareObjectToShow(Object objectToShow) throws Exception {
  }

  protected String getWindowTitle(BaseTreeItem managableTreeItem, BaseTreeItem actionTreeItem) {
    // For example, action "Copy", 3 ids, item "Order" and several selected rows give "Copy 3
    // objects (Order) - fill only the fields to be changed."
    return actionTreeItem.sName + " " + idsToCopy.length + " " + (idsToCopy.length == 1 ? "object" : "objects") +
                                   " (" + managableTreeItem.sName + ")" + (selIds.length > 1 ? " - fill only the fields to be changed." : "");
  }

  protected void enterClickedOnRow() throws Exception {
    BaseTreeItem item = BaseTreeItem.getTreeItem(iActionId);
    // Marking both user fields as changed makes copy write them even when they hold default
    // values, so each copy carries the logged-in user.
    markAsChanged("iCreatorUserPos");
    markAsChanged("iLastChangedUserPos");
    // A serialized copy is used, so setting the user ids here leaves the window's objectDetails
    // untouched.
    BaseObjectWithChilds oForUpdate = (BaseObjectWithChilds)new ObjectSerializer().getCopy(objectDetails);
    oForUpdate.iLastChangedUserPos = BaseExplorer.getLoggedUserId();
    oForUpdate.iCreatorUserPos = BaseExplorer.getLoggedUserId();
    Hashtable htFieldnameWithSelPos = null;

    if (GuiContainer.isControlDown()) {
      // More objects can be generated from selected linked elements
      int iCoef = 1;
      int[] arAllAttrPos = BaseActionAddEdit.getAllAttributePos(iManagableId);
      for (int i = 0; i < arAllAttrPos.length; i++) {
        BaseAttribute curAttr = BaseAttribute.getAttribute(arAllAttrPos[i]);
        // A field is expanded only if it is a link, its filter is enabled, it is shown in the
        // detail tree, and the user changed it.
        if (curAttr.iLinkedAttributePos > 0 && !curAttr.bFilterDisabled &&
            detailTree.containsId(arAllAttrPos[i]) &&
            DatabaseConnection.fieldIsSet(curAttr.sFieldName, sChangedFields)) {
          int iLinkedManagableId = curAttr.getLinkedAttribute().iTreeItemPos;
          if (BaseActionShowTree.isManagableVisible(iLinkedManagableId)) {
            int[] arCurSelPos = BaseActionShowTree.getAction(iLinkedManagableId).getTree().getSelectedIds();
            if (arCurSelPos.length > 1) {
              if (htFieldnameWithSelPos == null) {
                htFieldnameWithSelPos = new Hashtable();
              }
              htFieldnameWithSelPos.put(curAttr.sFieldName, arCurSelPos);
              // The number of copies multiplies across fields. For example, two fields with 3 and
              // 4 selected targets give 12 variants per copied object, so 2 ids lead to "Generate
              // 24 objects?".
              iCoef *= arCurSelPos.length;
            }
          }
        }
      }
      if (iCoef > 1) {
        if (!MessageBox.messageConfirmed("Generate " + (idsToCopy.length * iCoef) + " objects?")) {
          // Throwing stops the action before anything is added.
          throw new HandledException("Generation canceled");
        }
      }
    }

    int[] arPos = copy(BaseTreeItem.getTreeItem(iManagableId).getRepresentedClass(),
                       idsToCopy, oForUpdate, item.sComment, sChangedFields, htFieldnameWithSelPos);
    if (arPos.length > 0) {
      BaseActionShowTree action = BaseActionShowTree.getAction(iManagableId);
      VectorOfIntegers vec = new VectorOfIntegers();
      // The tree is shown with its current top-level ids plus the new positions, and then the
      // first new position is selected.
      vec.add(action.getTree().getChildIds(0, true, false));
      vec.add(arPos);
      window.setVisible(false);
      BaseActionShowTree.showInTree(iManagableId, vec.getArray(), true);
      action.getTree().setSelectedId(arPos[0]);
    }
  }

  protected void beforeAdd(Object[] arCopy, int[] arOriginalPos) throws Exception{
  }

  public int[] copy(Class cl, int[] arOriginalPos, Object optionalObjectToUpdate, String sComment, String sChangedFieldNames) throws Exception{
    return copy(cl, arOriginalPos, optionalObjectToUpdate, sComment, sChangedFieldNames, null);
  }

  static Class persistentParentClass;

  public int[] copy(Class cl, int[] arOriginalPos, Object optionalObjectToUpdate, String sComment, String sChangedFieldNames,
                    Hashtable htFieldnameWithSelPos)  throws Exception {
    // An empty selection is returned as it is, without a server call.
    if (arOriginalPos.length == 0) {
      return arOriginalPos;
    }
    int iManagableId = BaseTreeItem.getManagableIdFromClass(cl);
    if (BaseExplorer.bIsRunningOnServer) {
      VectorOfIntegers vecNewIds = new VectorOfIntegers();
      IDatabase db = IDatabase.Factory.getDatabase(cl);
      // Locking the class's database object keeps a whole copy, with all its levels, together
      // against other code that synchronizes on it.
      synchronized (db) {
        Class c = persistentParentClass;
        if (c == null) {
          try {
            c = Class.forName("sellefen.util.IPersistentParent");
          } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
          }
          persistentParentClass = c;
        }

        boolean bRootParent = false;
        if (c.isAssignableFrom(cl)) {
          Class c1 = persistentParentClass;
          if (c1 == null) {
            try {
              c1 = Class.forName("sellefen.util.IPersistentParent");
            } catch (ClassNotFoundException e) {
              throw new NoClassDefFoundError(e.getMessage());
            }
            persistentParentClass = c1;
          }
          // A class counts as the root parent when it implements IPersistentParent but its
          // superclass does not. Rows of such a class are then copied through the class their type
          // item represents.
          bRootParent = !c1.isAssignableFrom(cl.getSuperclass());
        }
        if (bRootParent) {
          // Root parent: objects of each child type are copied with their own class
          arOriginalPos = db.getSortedPositions(arOriginalPos, "iTypeTreeItemPos");
          int[] arChildTypes = (int[])db.getColumn("iTypeTreeItemPos").getArrayFromPositions(arOriginalPos);
          int iStartIndex = -1;
          for (int i = 0; i < arChildTypes.length; i++) {
            // Positions are sorted by type, so each run of equal types ends where the next type
            // differs. For example, types [5,5,7] give the runs 0..1 and 2..2, and each run is
            // copied separately.
            if (i == arChildTypes.length - 1 || arChildTypes[i] != arChildTypes[i + 1]) {
              int[] arCurPos = new int[i - iStartIndex];
              System.arraycopy(arOriginalPos, iStartIndex + 1, arCurPos, 0, arCurPos.length);
              // The nested call passes the field selections on.
              vecNewIds.add(copy(BaseTreeItem.getTreeItem(arChildTypes[i]).getRepresentedClass(), arCurPos, optionalObjectToUpdate, sComment, sChangedFieldNames, htFieldnameWithSelPos));
              iStartIndex = i;
            }
          }
          return vecNewIds.getArray();
        } else {

          Hashtable ht = new Hashtable();
          // The search combines the selection with its child positions, and its result is the
          // first level to copy. The merge loops below rely on this level being sorted by position
          // ("sys s" ".").
          int[] arChildPos = ( (BaseObjectWithChilds)cl.newInstance()).getChildPos(arOriginalPos, false);

          ht.put(".", arOriginalPos);
          ht.put("..", arChildPos);
          ht.put("sys c", "..!");
          ht.put("sys s", ".");
          int[] arSortedPos = db.search(ht);
          Object[] arObjects = db.getObjects(arSortedPos);
          boolean bWithLinkedElements = false;
          String sLinkedClassNames = "";
          // A comment such as "-linked" on the action item turns on linked copying. Any text after
          // the prefix is a list of class names that limits which linked classes are copied; with
          // no text, all linked classes are copied.
          if (sComment != null && sComment.startsWith(COPY_WITH_LINKED)) {
            // Copy with linked
            bWithLinkedElements = true;
            sLinkedClassNames = sComment.substring(COPY_WITH_LINKED.length());
          }

          int[] arLinkedToMeAttrPos = bWithLinkedElements ?
              BaseActionSetFilter.getLinkedToMeAttrIds(iManagableId) : null;
          Object[] arLinkedToMeAttr = bWithLinkedElements ?
              new BaseAttribute().getObjects(arLinkedToMeAttrPos) : null;
          boolean bParentUpdated = false;

          VectorOfIntegers vecFromPos = new VectorOfIntegers();
          // Each pass copies one level of the hierarchy. The loop ends when the selection holds no
          // children of the level just copied.
          while (arSortedPos.length > 0) {

            if (optionalObjectToUpdate != null) {
              // The columns to consider come from the database of the update object's class, but
              // the values are read and written through this class's columns.
              Hashtable htColumnNames = IDatabase.Factory.getDatabase(optionalObjectToUpdate.getClass()).
                                        getColumnNamesWithValues(new int[0], true);
              for (Enumeration e = htColumnNames.keys(); e.hasMoreElements(); ) {
                String sCurFieldName = (String)e.nextElement();
                IColumn curCol = db.getColumn(sCurFieldName);
                Object newValues = curCol.readArrayFromObjects(new Object[] {
                                                               optionalObjectToUpdate});
                boolean bIsDefault = curCol.areDefaultValues(newValues)[0];
                // A value is applied unless it is a default that the user did not mark as changed.
                // iParentPos is also skipped after the first level, so it does not overwrite the
                // parent links remapped below.
                if ( (bParentUpdated && sCurFieldName.equals("iParentPos")) || (bIsDefault && !DatabaseConnection.fieldIsSet(sCurFieldName, sChangedFieldNames))) {
                  // Keep updated parent and default
                } else {
                  curCol.writeValuesToObjects(newValues, arObjects);
                }
              }
            }
            beforeAdd(arObjects, arSortedPos);

            if (htFieldnameWithSelPos != null && htFieldnameWithSelPos.size() > 0) {
              for (Enumeration e = htFieldnameWithSelPos.keys(); e.hasMoreElements(); ) {
                VectorOfObjects vecToAdd = new VectorOfObjects();
                String sCurFieldName = (String)e.nextElement();
                int[] arCurSelPos = (int[])htFieldnameWithSelPos.get(sCurFieldName);
                IColumn curCol = db.getColumn(sCurFieldName);
                ObjectSerializer ser = new ObjectSerializer();
                for (int i = 0; i < arCurSelPos.length; i++) {
                  // Each selected target gets a serialized copy of all current objects, with this
                  // field set to that target. For example, 2 objects and 3 targets give 6, and a
                  // second field multiplies the result again.
                  Object[] arCurObjects = (Object[])ser.getCopy(arObjects);
                  int[] arCurValues = new int[arCurObjects.length];
                  for (int j = 0; j < arCurValues.length; j++) {
                    arCurValues[j] = arCurSelPos[i];
                  }
                  curCol.writeValuesToObjects(arCurValues, arCurObjects);
                  vecToAdd.addElements(arCurObjects);
                }
                arObjects = vecToAdd.getArray();
              }
            }
            int[] arNewPos = db.add(arObjects);
            // The old positions of each level are collected in order, so copiedObjects receives
            // matching source and target arrays.
            vecFromPos.add(arSortedPos);

            if (bWithLinkedElements) {
              for (int i = 0; i < arLinkedToMeAttrPos.length; i++) {
                BaseAttribute curAttr = (BaseAttribute)arLinkedToMeAttr[i];
                IDatabase curDb = IDatabase.Factory.getDatabase(BaseTreeItem.getTreeItem(
                    curAttr.iTreeItemPos).getRepresentedClass());
                if (sLinkedClassNames.length() == 0 || DatabaseConnection.fieldIsSet(
                    Compiler.getSimpleClassName(curDb.getClassOfObjects()), sLinkedClassNames)) {
                  Hashtable curHt = new Hashtable();
                  // Finds the linked rows that point at this level's originals, sorted by the link
                  // field so that rows with the same target form one run.
                  curHt.put(curAttr.sFieldName, arSortedPos);
                  curHt.put("sys s", curAttr.sFieldName);
                  int[] arCurPos = curDb.search(curHt);
                  int[] arCurLinkedPos = (int[])curDb.getColumn(curAttr.sFieldName).getArrayFromPositions(
                      arCurPos);
                  int iCurCounter = -1;
                  int iSortedCounter = 0;
                  Object curObjectForUpdate = curDb.getClassOfObjects().newInstance();
                  Field curField = curDb.getClassOfObjects().getField(curAttr.sFieldName);
                  for (int j = 0; j < arCurPos.length; j++) {
                    // At the end of each run, the merge moves through the ascending arSortedPos to
                    // the matching original. The run is then copied with the link field set to
                    // that original's new position at the same index.
                    if (j == arCurPos.length - 1 || arCurLinkedPos[j] != arCurLinkedPos[j + 1]) {
                      for (; iSortedCounter < arSortedPos.length; iSortedCounter++) {
                        if (arCurLinkedPos[j] == arSortedPos[iSortedCounter]) {
                          int[] arCurPosToCopy = new int[j - iCurCounter];
                          System.arraycopy(arCurPos, iCurCounter + 1, arCurPosToCopy, 0, arCurPosToCopy.length);
                          iCurCounter = j;
                          curField.setInt(curObjectForUpdate, arNewPos[iSortedCounter]);
                          try {
                            // A fresh instance is passed with no changed field names, so only its
                            // non-default values are written, the link field among them. sComment
                            // is passed on, so linked objects follow the same "-linked" rule.
                            copy(curDb.getClassOfObjects(), arCurPosToCopy,
                                 curObjectForUpdate, sComment, "");
                          } catch (Exception ex) {
                            try {
                              // If a linked copy fails, this level's new rows are deleted before
                              // the error is passed on.
                              db.delete(arNewPos);
                            } catch (Exception ex1) {
                              BaseExplorer.showStatus(ex1);
                            }
                            throw ex;
                          }
                          break;
                        }
                      }
                    }
                  }
                }
              }
            }

            vecNewIds.add(arNewPos);

            ht.clear();
            // The next level holds the originals whose parent was just copied, still limited to
            // the selection, sorted by parent.
            ht.put("iParentPos", arSortedPos);
            ht.put(".", arOriginalPos);
            ht.put("sys s", "iParentPos");
            arChildPos = db.search(ht);
            arObjects = db.getObjects(arChildPos);
            // This array is indexed by position, so the objects can be reordered after sorting by
            // position below.
            Object[] arPosToObject = new Object[VectorOfIntegers.getMax(arChildPos) + 1];
            int iParentCounter = 0;
            for (int i = 0; i < arObjects.length; i++) {
              BaseObjectWithChilds curChild = (BaseObjectWithChilds)arObjects[i];
              while (iParentCounter < arSortedPos.length) {
                // Children are sorted by parent and arSortedPos is ascending, so one forward
                // pointer is enough. For example, with arSortedPos [4,9] and arNewPos [20,21], a
                // child under 9 skips 4 and gets parent 21.
                if (curChild.iParentPos > arSortedPos[iParentCounter]) {
                  iParentCounter++;
                } else {
                  if (curChild.iParentPos == arSortedPos[iParentCounter]) {
                    curChild.iParentPos = arNewPos[iParentCounter];
                  }
                  break;
                }
              }
              arPosToObject[arChildPos[i]] = curChild;
            }

            bParentUpdated = true;
            arSortedPos = db.getSortedPositions(arChildPos, ".");
            arObjects = new Object[arSortedPos.length];
            for (int i = 0; i < arSortedPos.length; i++) {
              arObjects[i] = arPosToObject[arSortedPos[i]];
            }
          }
          copiedObjects(cl, vecFromPos.getArray(), vecNewIds.getArray());
        }
      }
      return vecNewIds.getArray();
    } else {
      // The client sends the same arguments to the server-side copy and reports how many rows came
      // back.
      int[] arCopyPos = (int[])BaseExplorer.getDbConn().getRMIClient(getClass()).callSynchron("copy",
          new Object[] {
          cl, arOriginalPos, optionalObjectToUpdate, sComment, sChangedFieldNames, htFieldnameWithSelPos});
      BaseExplorer.showStatus("Copied " + arCopyPos.length + " object" + (arCopyPos.length == 1 ? "" : "s") +
                              " (" + BaseTreeItem.getTreeItem(iManagableId).sName + ")");
      return arCopyPos;
    }
  }

  protected boolean isCopy() {
    return true;
  }

  protected void copiedObjects(Class cl, int[] arFromPos, int[] arToPos) throws Exception {
  }

  private transient int[] idsToCopy;
  private transient int iManagableId;
  private transient int iActionId;
  /**
   * This prefix of the action item's comment switches on copying of linked objects.
   */
  private static final String COPY_WITH_LINKED = "-linked";
}
