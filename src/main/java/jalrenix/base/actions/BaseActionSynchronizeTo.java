/*
 * Exports selected objects of one managed entity to another database over RMI and imports them on
 * the receiving side. run takes the entity from the selected tree item, finds the target URL, asks
 * for confirmation and calls send. On the server, send reads the column values of the chosen rows,
 * drops internal-id columns and replaces each link column's positions with identifying values of
 * the linked rows, then invokes receive remotely; on a client it forwards the call to the server.
 * receive reverses this: it turns identifying values back into local positions, matches rows to
 * existing ones by unique attributes, adds or updates them and sets parent links last.
 */
package jalrenix.base.actions;

import sellefen.db.client.IColumn;
import sellefen.db.client.IDatabase;
import sellefen.gui.GuiContainer;
import sellefen.gui.MessageBox;
import sellefen.rmi.client.RMIClient;
import sellefen.util.HandledException;
import sellefen.util.VectorOfIntegers;
import sellefen.util.VectorOfObjects;

import jalrenix.base.BaseAttribute;
import jalrenix.base.BaseInitialSettings;
import jalrenix.base.BaseObjectWithChilds;
import jalrenix.base.BaseProperty;
import jalrenix.base.BaseSynchronisationUrl;
import jalrenix.base.BaseTreeItem;
import jalrenix.base.client.BaseExplorer;

import java.lang.reflect.Array;
import java.util.Enumeration;
import java.util.Hashtable;

/**
* The action to synchronize database with another database.
*/
public class BaseActionSynchronizeTo implements Runnable {


  /**
  * Runs the action after confirmation.
  */
  public void run() {
    try {
      BaseTreeItem actionTreeItem = BaseTreeItem.getTreeItem(BaseExplorer.getExplorerTree().getFirstSelectedId());
      int iManagableId = BaseTreeItem.getManagableIdFromChild(actionTreeItem.getId());
      int[] arSelPos = BaseActionShowTree.getSelectedTreeIds(iManagableId, !GuiContainer.isShiftDown(), true, true);
      // The "synchronizeTo" property takes precedence; only when it is unset is the first stored
      // synchronisation URL used, and if neither gives a value the action stops with a
      // HandledException before any confirmation.
      String sUrl = BaseProperty.getPropertyValue("synchronizeTo");
      if (!sellefen.util.Compiler.isSet(sUrl)) {
        int[] arSyncUrlPos = new BaseSynchronisationUrl().search();
        if (arSyncUrlPos.length > 0) {
          sUrl = BaseSynchronisationUrl.getBaseSynchronisationUrl(arSyncUrlPos[0]).sUrl;
        }
        if (!sellefen.util.Compiler.isSet(sUrl)) {
          throw new HandledException("Synchronisation URL is not set");
        }
      }

      // Builds text such as "Export 3 objects (Name) to url"; the same text, with " complete"
      // appended, is the status message on success.
      String s = "Export " + arSelPos.length + " object" + (arSelPos.length==1 ? "" : "s") +
                 " (" + BaseTreeItem.getTreeItem(iManagableId).sName + ") to "+sUrl;
      if (MessageBox.messageConfirmed(s+"?")) {
        send(iManagableId, arSelPos, sUrl);
        BaseExplorer.showStatus(s + " complete");
      }
    } catch (Exception ex) {
      BaseExplorer.showStatus(ex);
    }

  }


  /**
  * Sends data to another database. On the client side the call is forwarded to the server.
  * @param iManagablePos - the managable entity.
  * @param arSelPos - the ids of the objects to send.
  * @param sUrl - the url of the synchronisation database.
  */
  public void send(int iManagablePos, int[] arSelPos, String sUrl) throws Exception {
    if (BaseExplorer.bIsRunningOnServer) {
      // The hashtable maps each column name to an array holding that column's values for the
      // selected rows, in the order of arSelPos.
      IDatabase db = IDatabase.Factory.getDatabase(BaseTreeItem.getTreeItem(iManagablePos).getRepresentedClass());
      // get data
      Hashtable ht = db.getColumnNamesWithValues(arSelPos, true);
      Object[] arAttr = new BaseAttribute().getObjects(BaseActionAddEdit.getAllAttributePos(iManagablePos));
      for (int i=0; i<arAttr.length; i++) {
        BaseAttribute attr = (BaseAttribute) arAttr[i];
        // Internal ids are local to each database, so they are not sent; linked rows are instead
        // described by values the receiver can search for.
        if (attr.bIsInternalId) {
          // remove
          ht.remove(attr.sFieldName);
        } else if (attr.iLinkedAttributePos > 0) {
          // replace
          BaseAttribute linkedAttr = attr.getLinkedAttribute();
          BaseAttribute[] arLinkedAttr = new BaseAttribute[] { linkedAttr };
          if (linkedAttr.bIsInternalId) {
            // A link to another entity's internal id is described by that entity's unique
            // attributes, since the id itself means nothing remotely.
            arLinkedAttr = getUniqueAttributes(linkedAttr.iTreeItemPos);
          }
          IDatabase dbLinked = IDatabase.Factory.getDatabase(BaseTreeItem.getTreeItem(linkedAttr.iTreeItemPos).getRepresentedClass());
          Hashtable htLinked = new Hashtable();
          // Link columns are read as int[] positions into the linked entity; they are replaced by
          // a hashtable of field name to value array, which receive turns back into positions.
          int[] arLinkedPos = (int[]) ht.get(attr.sFieldName);
          for (int j=0; j<arLinkedAttr.length; j++) {
            htLinked.put(arLinkedAttr[j].sFieldName, dbLinked.getArrayFromPositions(arLinkedAttr[j].sFieldName, arLinkedPos));
          }
          ht.put(attr.sFieldName, htLinked);
        }
      }
      // send
      RMIClient.getRmiClient(sUrl, getClass().getName(), "SYS_DB_SYNCHRONIZER", BaseInitialSettings.getInitialSettings().sDbSynchronizer).
          callSynchron("receive", new Integer(iManagablePos), ht);
    } else {
      // The client passes the same arguments to the server-side counterpart of this class, which
      // then runs the branch above.
      BaseExplorer.getDbConn().getRMIClient(getClass()).call(new Integer(iManagablePos), arSelPos, sUrl);
    }
  }


  /**
   * Returns the first attribute that has a field name, is unique and is not an internal id, plus
   * its iUniqueLinkedAttributePos attribute if that is set. If there is no such attribute, all
   * non-internal-id attributes with a field name are returned.
   */
  private static BaseAttribute[] getUniqueAttributes(int iManagablePos) throws Exception {
    VectorOfObjects vecLinkedAttr = new VectorOfObjects();
    Object[] arAllLinkedAttr = new BaseAttribute().getObjects(BaseActionAddEdit.getAllAttributePos(iManagablePos));
    for (int j=0; j<arAllLinkedAttr.length; j++) {
      BaseAttribute curAttr = (BaseAttribute) arAllLinkedAttr[j];
      // The break keeps only the first unique attribute found, so at most two attributes come from
      // this loop.
      if (sellefen.util.Compiler.isSet(curAttr.sFieldName) && !curAttr.bIsInternalId && curAttr.bIsUnique) {
        vecLinkedAttr.addElement(curAttr);
        if (curAttr.iUniqueLinkedAttributePos > 0) {
          vecLinkedAttr.addElement(BaseAttribute.getAttribute(curAttr.iUniqueLinkedAttributePos));
        }
        break;
      }
    }
    // With no usable unique attribute, the combination of all other named fields identifies a row.
    if (vecLinkedAttr.size() == 0) {
      // get all attributes that are not ids
      for (int j=0; j<arAllLinkedAttr.length; j++) {
        BaseAttribute curAttr = (BaseAttribute) arAllLinkedAttr[j];
        if (sellefen.util.Compiler.isSet(curAttr.sFieldName) && !curAttr.bIsInternalId) {
          vecLinkedAttr.addElement(curAttr);
        }
      }
    }
    BaseAttribute[] arUniqueAttr = new BaseAttribute[vecLinkedAttr.size()];
    vecLinkedAttr.copyTo(arUniqueAttr);
    return arUniqueAttr;
  }


  /**
   * Entry point called remotely by send; htColumnNameWithData maps column names to value arrays
   * and is modified in place, link columns being replaced by local position arrays.
   */
  public static void receive(int iManagablePos, Hashtable htColumnNameWithData) throws Exception {
    // find linked
    Object[] arAllAttr = new BaseAttribute().getObjects(BaseActionAddEdit.getAllAttributePos(iManagablePos));
    Hashtable htParentValues = null;
    for (int i=0; i<arAllAttr.length; i++) {
      BaseAttribute attr = (BaseAttribute) arAllAttr[i];
      if (attr.iLinkedAttributePos > 0) {
        BaseAttribute linkedAttr = attr.getLinkedAttribute();
        Hashtable htLinkedValues = (Hashtable) htColumnNameWithData.get(attr.sFieldName);
        // Parent links may point at rows that arrive in this same call and do not exist yet, so
        // they are not required to resolve here; unresolved ones become 0 and are set again after
        // the add.
        boolean bIsParent = attr.sFieldName.equals("iParentPos");
        int[] arLinkedPos = getPositions(linkedAttr.iTreeItemPos, htLinkedValues, !bIsParent);
        htColumnNameWithData.put(attr.sFieldName, arLinkedPos);
        if (bIsParent) {
          htParentValues = htLinkedValues;
        }
      }
    }
    // find self
    int[] arOwnPos = new int[0];
    // The unique attributes also decide which local row an incoming row corresponds to; iParentPos
    // is left out of this search.
    BaseAttribute[] arUniqueAttr = getUniqueAttributes(iManagablePos);
    Hashtable htForSearch = new Hashtable();
    for (int i=0; i<arUniqueAttr.length; i++) {
      if (!arUniqueAttr[i].sFieldName.equals("iParentPos")) {
        htForSearch.put(arUniqueAttr[i].sFieldName, htColumnNameWithData.get(arUniqueAttr[i].sFieldName));
      }
    }
    // Each entry is the matching local position or 0 for a new row; if htForSearch is empty this
    // array is empty and no object is written.
    arOwnPos = getPositions(iManagablePos, htForSearch, false);
    // update
    IDatabase db = IDatabase.Factory.getDatabase(BaseTreeItem.getTreeItem(iManagablePos).getRepresentedClass());
    VectorOfObjects vecObjectsToAdd = new VectorOfObjects();
    VectorOfObjects vecObjectsToUpdate = new VectorOfObjects();
    VectorOfIntegers vecIdsFroUpdate = new VectorOfIntegers();
    Object[] arObjects = new Object[arOwnPos.length];
    for (int i=0; i<arObjects.length; i++) {
      // One fresh object per incoming row, filled column by column below from the received arrays.
      arObjects[i] = db.getClassOfObjects().newInstance();
    }
    Enumeration e = htColumnNameWithData.keys();
    while (e.hasMoreElements()) {
      String sFieldName = (String) e.nextElement();
      db.getColumn(sFieldName).writeValuesToObjects(htColumnNameWithData.get(sFieldName), arObjects);
    }
    for (int i=0; i<arOwnPos.length; i++) {
      // Position 0 means no local match, so the row is added; otherwise the existing row's id is
      // set and it is updated.
      if (arOwnPos[i] == 0) {
        // add
        vecObjectsToAdd.addElement(arObjects[i]);
      } else {
        // update
        ((BaseObjectWithChilds) arObjects[i]).setId(arOwnPos[i]);
        vecIdsFroUpdate.add(arOwnPos[i]);
        vecObjectsToUpdate.addElement(arObjects[i]);
      }
    }
    db.add(vecObjectsToAdd.getArray());
    db.updateArray(vecObjectsToUpdate.getArray(), vecIdsFroUpdate.getArray(), "sys u");
    // Runs after add and update so parents among the rows just written can be found by searching
    // this entity's own table.
    if (htParentValues != null) {
      int[] arParentPos = getPositions(iManagablePos, htParentValues, false);
      int[] arIds = new int[arObjects.length];
      for (int i=0; i<arIds.length; i++) {
        arIds[i] = ((BaseObjectWithChilds) arObjects[i]).getId();
      }
      db.getColumn("iParentPos").updateValues(arParentPos, arIds);
      db.updateTimestamps(arIds);
    }
  }


  /**
   * For each row index returns the first position of the entity whose non-default field values
   * match, or 0 when nothing matches or every value is default; with bThrowException set a missing
   * match throws.
   */
  private static int[] getPositions(int iManagablePos, Hashtable ht, boolean bThrowException) throws Exception {
    int[] arPosToReturn = new int[0];
    Enumeration e = ht.keys();
    if (e.hasMoreElements()) {
      // The row count comes from the length of whichever array the first key holds;
      // Array.getLength accepts any array type.
      arPosToReturn = new int[Array.getLength(ht.get(e.nextElement()))];
    }

    IDatabase db = IDatabase.Factory.getDatabase(BaseTreeItem.getTreeItem(iManagablePos).getRepresentedClass());
    Hashtable htForSearch = new Hashtable();
    for (int i=0; i<arPosToReturn.length; i++) {
      e = ht.keys();
      while (e.hasMoreElements()) {
        String sFieldName = (String) e.nextElement();
        IColumn col = db.getColumn(sFieldName);
        // Cuts out row i as a one-element array, so e.g. {sName: ["a","b"]} searches sName=["a"]
        // for row 0.
        Object oValues = col.getArrayFromPositions(new int[] {i}, ht.get(sFieldName));
        if (!col.areDefaultValues(oValues)[0]) {
          htForSearch.put(sFieldName, oValues);
        } else {
          // htForSearch is reused across rows, so a field that is default in this row must be
          // removed or the previous row's value would stay in the search.
          htForSearch.remove(sFieldName);
        }
      }
      if (htForSearch.size() > 0) {
        int[] arCurPos = db.search(htForSearch);
        if (arCurPos.length > 0) {
          arPosToReturn[i] = arCurPos[0];
        } else if (bThrowException) {
          // The message lists every field of the row, e.g. "sName=a, iCode=3", after the simple
          // class name.
          String s = "";
          e = ht.keys();
          while (e.hasMoreElements()) {
            String sFieldName = (String) e.nextElement();
            s += (s.length()>0 ? ", " : "") + sFieldName + "=" + db.getColumn(sFieldName).getStringFromPosition(i, ht.get(sFieldName));
          }
          throw new HandledException(sellefen.util.Compiler.getSimpleClassName(db.getClassOfObjects())+" not found: "+s);
        }
      }
    }
    return arPosToReturn;
  }


}
