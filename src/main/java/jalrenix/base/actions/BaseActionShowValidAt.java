/*
 * Searches the selected managable for the records that were valid at a date the user enters. The
 * action item's comment names, separated by spaces, one or more linked fields followed by a date
 * field. On the server, getValidPos loads rows whose date field is compared against the entered
 * date and keeps one row per group of consecutive rows that share linked values; on the client,
 * the same call is forwarded through the RMI client. The positions found are handed to the tree
 * action as a search restriction.
 */
package jalrenix.base.actions;

import sellefen.db.client.IColumn;
import sellefen.db.client.IDatabase;
import sellefen.gui.MessageBox;
import sellefen.util.Compiler;
import sellefen.util.VectorOfIntegers;

import jalrenix.base.BaseTreeItem;
import jalrenix.base.client.BaseExplorer;

import java.util.Date;
import java.util.Hashtable;
import java.util.StringTokenizer;

/**
 * Show valid at.
 */
public class BaseActionShowValidAt implements Runnable {

  public void run() {
    try {
      final int iActionId =
              BaseExplorer.getExplorerTree().getFirstSelectedId();
      final BaseTreeItem actionItem = BaseTreeItem.getTreeItem(iActionId);
      final int iManagableId =
              BaseActionShowTree.getSelectedManagableItemId();
      Date date = MessageBox.getInputDate(BaseExplorer.getServerTime(), "", true);
      if (date != null && date.getTime() > 0) {
        // A date that getTimeStriped leaves unchanged is moved to the last millisecond of that
        // day: a date at 00:00:00.000 becomes 23:59:59.999, which is 86399999 ms later.
        if (date.equals(Compiler.getTimeStriped(date))) {
          date = new Date(date.getTime() + 3600000 * 24 - 1);
        }
        final BaseActionShowTree actionShowTree =
                BaseActionShowTree.getAction(iManagableId);
        Hashtable ht = new Hashtable();
        // getValidPos is called without linked positions here, so no linked-field restriction
        // applies.
        ht.put(".", getValidPos(actionItem.sComment, iManagableId, date, null));
        actionShowTree.doSearch(true, ht, false);
      }
    } catch (Exception ex) {
      BaseExplorer.showStatus(ex);
    }
  }

  public int[] getValidPos(
          String sComment, int iManagableId, Date date, int[] arLinkedPos)
          throws Exception {
    if (BaseExplorer.bIsRunningOnServer) {
      StringTokenizer st = new StringTokenizer(sComment, " ");
      // Every token except the last is a linked field name, so the comment needs at least one
      // token; for example "iA iB dDate" gives linked fields iA and iB and the date field dDate.
      final String[] arLinkedFieldNames = new String[st.countTokens() - 1];
      BaseTreeItem managableTreeItem =
              BaseTreeItem.getTreeItem(iManagableId);
      Object o = managableTreeItem.getNewClassInstance();
      IDatabase db =
              IDatabase.Factory.getDatabase(managableTreeItem.getRepresentedClass());
      final IColumn[] arLinkedCol = new IColumn[arLinkedFieldNames.length];
      for (int i = 0; i < arLinkedFieldNames.length; i++) {
        arLinkedFieldNames[i] = st.nextToken();
        arLinkedCol[i] = db.getColumn(arLinkedFieldNames[i]);
      }
      String sDateFieldName = st.nextToken();
      // These two date fields are stored as ints in whole seconds, so they get the date in seconds
      // plus one; any other date field gets a Date one millisecond after the entered one.
      if (sDateFieldName.equalsIgnoreCase("iLastChangedDate")
              || sDateFieldName.equalsIgnoreCase(
                      "iCreationDate")) {
        managableTreeItem.getRepresentedClass().getField(
                sDateFieldName).setInt(
                o, (int) (date.getTime() / 1000 + 1));
      } else {
        managableTreeItem.getRepresentedClass().getField(
                sDateFieldName).set(
                o, new Date(date.getTime() + 1));
      }
      Hashtable ht = new Hashtable();
      ht.put("", o);
      if (arLinkedPos != null) {
        // A restriction on linked positions is placed under the first linked field name, so it
        // needs at least one linked field.
        ht.put(arLinkedFieldNames[0], arLinkedPos);
      }
      ht.put("sys c", sDateFieldName + "<");
      String sCriteria = "";
      for (int i = 0; i < arLinkedFieldNames.length; i++) {
        sCriteria += "," + arLinkedFieldNames[i];
      }
      // The search key consists of the date field followed by each linked field, each prefixed by
      // a comma, for example "dDate,iA,iB".
      ht.put("sys s", sDateFieldName + sCriteria);
      int[] arPos = db.search(ht);
      VectorOfIntegers vecPosToReturn = new VectorOfIntegers();
      // A position is kept if it is the last one or if any linked column differs from the next
      // position's value. For example, with positions 5, 7 and 9 where 5 and 7 share linked
      // values, 5 is dropped while 7 and 9 are kept.
      for (int i = 0; i < arPos.length; i++) {
        boolean bAdd = (i == arPos.length - 1);
        if (!bAdd) {
          for (int j = 0; j < arLinkedCol.length; j++) {
            if (arLinkedCol[j].compare(arPos[i], arPos[i + 1]) != 0) {
              bAdd = true;
              break;
            }
          }
        }
        if (bAdd) {
          vecPosToReturn.add(arPos[i]);
        }
      }
      return vecPosToReturn.getArray();
    } else {
      return (int[])
              BaseExplorer.getDbConn().getRMIClient(getClass()).
                      callSynchron(
                              "getValidPos",
                              new Object[]{
                                      sComment,
                                      new Integer(iManagableId),
                                      date,
                                      arLinkedPos});
    }

  }
}
