/*
 * Finds broken references in the database and shows them in the explorer. On the server,
 * getInvalidPositions goes through the tree items that represent managable objects. For each one
 * it runs every column's own check and tests every filled link field against the database of the
 * linked class. It also resets dangling parent links on the rows it finds. On a client the same
 * table comes from the RMI client. run then asks the user whether to show the results. Integer
 * keys map tree item ids to invalid positions, which are opened in the tree. String keys map class
 * names to check messages, which are shown as status text.
 */
package jalrenix.base.actions;

import sellefen.db.client.DatabaseConnection;
import sellefen.db.client.IColumn;
import sellefen.db.client.IDatabase;
import sellefen.db.server.Column;
import sellefen.gui.MessageBox;
import sellefen.util.Compiler;
import sellefen.util.HandledException;
import sellefen.util.VectorOfIntegers;

import jalrenix.base.BaseAttribute;
import jalrenix.base.BaseTreeItem;
import jalrenix.base.client.BaseExplorer;

import java.util.Enumeration;
import java.util.Hashtable;

public class BaseActionCheckDatabase implements Runnable {
  public void run() {
    try {
      BaseTreeItem action = BaseTreeItem.getTreeItem(BaseExplorer.getExplorerTree().getFirstSelectedId());
      // Two kinds of key come back. A tree item id (Integer) maps to an int[] of invalid
      // positions, and a simple class name (String) maps to the joined column check messages.
      Hashtable htManagablePosWithInvalidPos = getInvalidPositions();
      if (htManagablePosWithInvalidPos.size() > 0) {
        // The plural only changes the wording, for example 1 gives "Show 1 inconsistent class?"
        // and 3 gives "Show 3 inconsistent classes?".
        if (MessageBox.messageConfirmed("Show " + htManagablePosWithInvalidPos.size() + " inconsistent class" + (htManagablePosWithInvalidPos.size() == 1 ? "" : "es") + "?")) {
          for (Enumeration e = htManagablePosWithInvalidPos.keys(); e.hasMoreElements();) {
            Object oKey = e.nextElement();
            if (oKey instanceof Integer) {
              Integer key = (Integer)oKey;
              BaseActionShowTree.showInTree(key.intValue(), (int[])htManagablePosWithInvalidPos.get(key), false, true);
            } else {
              // Keys that are not Integer are class names, so their value is the report text.
              BaseExplorer.showStatus("" + htManagablePosWithInvalidPos.get(oKey));
            }
          }
        }
      } else {
        // Reached only when nothing was found, so the action's own name is reported as complete.
        BaseExplorer.showStatus(action.sName + " complete");
      }
    } catch (Exception ex) {
      BaseExplorer.showStatus(ex);
    }
  }

  /**
   * These Class objects are looked up by name on the first server call and kept here for later
   * calls.
   */
  static Class treeItemClass;
  static Class attributeClass;

  public Hashtable getInvalidPositions() throws Exception   {
    if (BaseExplorer.bIsRunningOnServer) {
      Class c = treeItemClass;
      if (c == null) {
        try {
          c = Class.forName("jalrenix.base.BaseTreeItem");
        } catch (ClassNotFoundException e) {
          throw new NoClassDefFoundError(e.getMessage());
        }
        treeItemClass = c;
      }
      IDatabase dbItem = IDatabase.Factory.getDatabase(c);
      // Tree items matching the "sClass!" criterion are the candidates, and only those reporting
      // isManagableObject are checked below.
      int[] arItemPos = new BaseTreeItem().search("sClass!", "");
      Object[] arItem = dbItem.getObjects(arItemPos);
      Hashtable htToReturn = new Hashtable();

      Class c1 = attributeClass;
      if (c1 == null) {
        try {
          c1 = Class.forName("jalrenix.base.BaseAttribute");
        } catch (ClassNotFoundException e) {
          throw new NoClassDefFoundError(e.getMessage());
        }
        attributeClass = c1;
      }
      IDatabase dbAttr = IDatabase.Factory.getDatabase(c1);
      for (int i = 0; i < arItem.length; i++) {
        BaseTreeItem curItem = (BaseTreeItem)arItem[i];
        if (curItem.isManagableObject()) {
          IDatabase curDb = IDatabase.Factory.getDatabase(curItem.getRepresentedClass());
          // The attributes of the current item are narrowed by the "iLinkedAttributePos!"
          // criterion, and the loop below reads each result as a link to another item's attribute.
          Hashtable htAttr = BaseAttribute.getSearchHashtable(curItem.getId());
          DatabaseConnection.addCriteria(htAttr, "iLinkedAttributePos!", false);
          int[] arLinkedAttrPos = dbAttr.search(htAttr);
          Object[] arLinkedAttr = dbAttr.getObjects(arLinkedAttrPos);
          // The column checks, the link scan and the parent reset all run under this lock, so they
          // form one unit against other code that locks the same object.
          synchronized (curDb.getSynchronizationObject()) {
            // Called with an empty position array, so only the keys are used, as the list of
            // column names.
            Hashtable htColNames = curDb.getColumnNamesWithValues(new int[0], false);
            StringBuilder sb = new StringBuilder();
            for (Enumeration e = htColNames.keys(); e.hasMoreElements(); ) {
              String sColName = (String)e.nextElement();
              // Each non-empty message becomes one line of the report. For example, two failing
              // columns give two lines under the class's simple name.
              String s = ( (Column)curDb.getColumn(sColName)).check();
              if (Compiler.isSet(s)) {
                sb.append(s + Compiler.NEW_LINE);
              }
            }
            if (sb.length() > 0) {
              htToReturn.put(Compiler.getSimpleClassName(curDb.getClassOfObjects()), sb.toString());
            }

            VectorOfIntegers vecInvalidPos = new VectorOfIntegers();
            for (int j = 0; j < arLinkedAttrPos.length; j++) {
              BaseAttribute curAttr = (BaseAttribute)arLinkedAttr[j];
              if (curAttr.isRealField()) {
                BaseAttribute curLinkedAttr = curAttr.getLinkedAttribute();
                IColumn curCol = curDb.getColumn(curAttr.sFieldName);
                if (curCol != null) {
                  // The single zero in new int[1] is the comparison value, so this keeps existing
                  // rows whose link field is greater than 0, that is, set.
                  int[] arCurFilledPos = curDb.getUniqueExistingPositions(curCol.searchPositions(new int[1], ">"));
                  // The values come back in the same order as arCurFilledPos, so index k pairs a
                  // row with the position it points to.
                  int[] arCurFilledValues = (int[])curDb.getArrayFromPositions(curAttr.sFieldName, arCurFilledPos);
                  IDatabase curLinkedDb = IDatabase.Factory.getDatabase(BaseTreeItem.getTreeItem(curLinkedAttr.iTreeItemPos).getRepresentedClass());
                  for (int k = 0; k < arCurFilledValues.length; k++) {
                    // A target that is missing in the linked class's database marks the row. For
                    // example, a value of 57 with no position 57 there adds this row's position.
                    if (!curLinkedDb.isPositionExisting(arCurFilledValues[k])) {
                      vecInvalidPos.add(arCurFilledPos[k]);
                    }
                  }
                } else {
                  // A link attribute without a column is reported and skipped, and the scan goes
                  // on with the next attribute.
                  BaseExplorer.showStatus(new HandledException("Column does not exists: " +
                                                               BaseTreeItem.getTreeItem(curAttr.iTreeItemPos).sName + "." + curAttr.sFieldName));
                }
              }
            }
            // Removes duplicates, because a row can fail on more than one link field.
            int[] arInvalidPos = curDb.getUniqueExistingPositions(vecInvalidPos.getArray());
            if (arInvalidPos.length > 0) {
              // A non-zero iParentPos that points to a missing row is reset to 0, the single value
              // in new int[1]. Rows with parent 0 or with an existing parent are left as they are.
              int[] arParentPos = (int[])curDb.getArrayFromPositions("iParentPos", arInvalidPos);
              VectorOfIntegers vecPosToUpdate = new VectorOfIntegers();
              for (int j = 0; j < arParentPos.length; j++) {
                if (arParentPos[j] != 0 && !curDb.isPositionExisting(arParentPos[j])) {
                  vecPosToUpdate.add(arInvalidPos[j]);
                }
              }
              if (vecPosToUpdate.size() > 0) {
                curDb.getColumn("iParentPos").updateValues(new int[1], vecPosToUpdate.getArray());
              }
              // Every invalid row is reported, including those whose parent was just reset.
              htToReturn.put(new Integer(curItem.getId()), arInvalidPos);
            }
          }
        }
      }
      return htToReturn;
    } else {
      return (Hashtable)BaseExplorer.getRMIClient().call();
    }
  }

}
