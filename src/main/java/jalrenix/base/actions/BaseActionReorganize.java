/*
 * Runs maintenance on one managed table: recompiling, clearing reservations, renumbering object
 * positions, touching timestamps, and renumbering or compressing attachments. Each worker method
 * checks BaseExplorer.bIsRunningOnServer. On the server it works on the IDatabase directly. On a
 * client it asks for confirmation or input where needed and forwards the arguments over the RMI
 * client. run() picks recompile, clean or reorganize from the selected tree item and the Alt key.
 * Renumbering rewrites every column that references the moved positions, found by their old
 * values, before the positions themselves are moved.
 */
package jalrenix.base.actions;

import sellefen.db.client.IColumn;
import sellefen.db.client.IDatabase;
import sellefen.db.server.Database;
import sellefen.gui.GuiContainer;
import sellefen.gui.MessageBox;
import sellefen.util.VectorOfIntegers;

import jalrenix.base.BaseAttribute;
import jalrenix.base.BaseAttributeType;
import jalrenix.base.BaseObjectWithChilds;
import jalrenix.base.BaseProperty;
import jalrenix.base.BaseTreeItem;
import jalrenix.base.client.BaseExplorer;
import jalrenix.base.server.BaseTreeItemListener;

import java.awt.Image;
import java.awt.MediaTracker;
import java.util.Hashtable;

/**
 * run() is the entry point from the explorer. The public worker methods can be called on either
 * side, and the client branch of each forwards its own parameters to the server.
 */
public class BaseActionReorganize
implements Runnable {
    /**
     * Value a tree item's sComment must equal for run() to treat the selected action as a
     * recompile request.
     */
    private static final String COMPILE = "-c";

    /** Cached attribute and user classes. */
    static Class cachedAttributeClass;
    /**
     * Filled lazily by reorganize through Class.forName and reused afterwards; it stays null until
     * a server-side reorganization first reaches the user check.
     */
    static Class cachedUserClass;

    /** Recompiles, cleans reservations or reorganizes the selected
     * objects of the selected database. */
    @Override
    public void run() {
        // Every failure lands in the catch below and is shown as a status message, including a
        // non-numeric start position rejected by Integer.parseInt.
        try {
            // find selected database
            final int iManagableId =
                BaseActionShowTree.getSelectedManagableItemId();
            // These ids are both the objects to recompile and the objects to reorganize, depending
            // on the branch taken below.
            final int[] arIds =
                BaseActionShowTree.getSelectedTreeIds(iManagableId, false, true, true);

            // check recompile action
            int iSelTreeItemPos =
                BaseExplorer.getExplorerTree().getFirstSelectedId();
            // The first selected explorer item, not the managed table, decides which of the three
            // branches runs.
            final BaseTreeItem action = BaseTreeItem.getTreeItem(iSelTreeItemPos);
            // Recompile is chosen only for an action bound to this class whose comment equals
            // COMPILE. Otherwise a held Alt key selects cleaning, and anything else falls through
            // to reorganizing.
            if (action.isAction() &&
                action.getRepresentedClass().equals(getClass()) &&
                action.sComment != null && action.sComment.equals(COMPILE)) {
                // recompile database objects
                if (MessageBox.messageConfirmed(action.sName + "?")) {
                    // The recompile receives the selected tree ids, not the managed table id.
                    recompile(arIds);
                    BaseExplorer.showStatus(action.sName + " complete");
                }
            } else if (GuiContainer.isAltDown()) {
                // clean reservations
                if (MessageBox.messageConfirmed("Clean reservations of " +
                    BaseTreeItem.getTreeItem(iManagableId).sName + "?")) {
                    // Cleaning works on the whole managed table, not on the selected objects.
                    cleanReservations(iManagableId);
                    BaseExplorer.showStatus("Cleaning complete");
                }
            } else {
                // reorganize to selected start id
                final String sInput = MessageBox.getInput("Reorganize to position (" +
                    arIds.length + " objects):");
                // A cancelled dialog (null) or empty input leaves the data unchanged and shows no
                // status.
                if (sInput != null && sInput.length() > 0) {
                    // For example, typing 100 with three selected objects renumbers them to 100,
                    // 101 and 102.
                    reorganize(iManagableId, arIds, Integer.parseInt(sInput));
                    BaseExplorer.showStatus("Reorganization complete");
                }
            }
        } catch (Exception ex) {
            // show error
            BaseExplorer.showStatus(ex);
        }
    }

    /** Clean reservations for given database id. */
    public void cleanReservations(final int iManagableId)
    throws Exception {
        // Only the server side holds the Database instance, so the cast and clearReservations run
        // there. A client sends just the table id.
        if (BaseExplorer.bIsRunningOnServer) {
            // implement clean reservations
            ((Database) IDatabase.Factory.getDatabase(
                BaseTreeItem.getTreeItem(iManagableId).
                    getRepresentedClass())).clearReservations();
        } else {
            // clean reservations on server
            BaseExplorer.getRMIClient().call(new Integer(iManagableId));
        }
    }

    /** Recompile given database ids. */
    public void recompile(final int[] arTreeItemPos)
    throws Exception {
        // The same tree positions are handed either to the server-side listener or over RMI.
        if (BaseExplorer.bIsRunningOnServer) {
            // implement recompile
            BaseTreeItemListener.recompile(arTreeItemPos);
        } else {
            // recompile on server
            BaseExplorer.getRMIClient().call(arTreeItemPos);
        }
    }

    /** Reorganizes the original database ids from the selected database
     * to sequential row numbers starting with the new start position. */
    public void reorganize(final int iManagableId, int[] arIds, int iStartPos)
    throws Exception {
        // Performs a full reorganization: referencing columns, user columns, own key columns and
        // the positions themselves.
        reorganize(iManagableId, arIds, iStartPos, false);
    }

    /** Reorganize by considering relation only, if desired. */
    public void reorganize(final int iManagableId, int[] arIds, int iStartPos,
        final boolean bRelationOnly)
    throws Exception {
        // Everything below runs only on the server. A client forwards all four arguments through
        // callSynchron and waits for the result.
        if (BaseExplorer.bIsRunningOnServer) {
            final IDatabase db = IDatabase.Factory.getDatabase(
                BaseTreeItem.getTreeItem(iManagableId).getRepresentedClass());
            // sort ids
            arIds = db.getSortedPositions(
                db.getUniqueExistingPositions(arIds), ".");
            // arIds now holds only existing, unique, sorted positions, and arNewPos is
            // index-aligned with it. Sorted ids 7, 12 and 40 with start 100 map to 100, 101 and
            // 102, and every later step relies on that pairing.
            final int[] arNewPos = new int[arIds.length];
            for (int i = 0; i < arNewPos.length; i++) {
                // adjust new position
                arNewPos[i] = i + iStartPos;
            }
            System.out.println("reorganizing " + db.getClassOfObjects().getName());
            /** Get arrays with ids and attribute objects which shows on
             * the given table as own attribute. */
            final Hashtable ht = new Hashtable();
            // Attributes whose iTreeItemPos is this table's id are the table's own attributes.
            ht.put("iTreeItemPos", new int[] {iManagableId});
            Class attributeClass = cachedAttributeClass;
            // The class is looked up once and cached. A missing class is rethrown as
            // NoClassDefFoundError rather than a checked exception.
            if (attributeClass == null) {
                try {
                    attributeClass = Class.forName("jalrenix.base.BaseAttribute");
                } catch (ClassNotFoundException e) {
                    throw new NoClassDefFoundError(e.getMessage());
                }
                cachedAttributeClass = attributeClass;
            }
            final IDatabase dbAttr = IDatabase.Factory.getDatabase(attributeClass);
            final int[] arOwnAttrPos = dbAttr.search(ht);
            final Object[] arOwnAttr = dbAttr.getObjects(arOwnAttrPos);

            // search for external attributes on this class
            ht.clear();
            // Attributes whose iLinkedAttributePos points at one of the own attributes belong to
            // other tables and hold positions of this table.
            ht.put("iLinkedAttributePos", arOwnAttrPos);
            final int[] arLinkedAttr = dbAttr.search(ht);
            // These references are rewritten before reorganizePositions because reorganizeColumn
            // finds them by their old values. After the move those values would no longer match.
            for (int i = 0; i < arLinkedAttr.length; i++) {
                final BaseAttribute curAttr = BaseAttribute.getAttribute(arLinkedAttr[i]);
                // The referencing column lives in the table that owns the linked attribute, so
                // that table's database is looked up from the attribute's tree item.
                reorganizeColumn(IDatabase.Factory.getDatabase(
                    BaseTreeItem.getTreeItem(curAttr.iTreeItemPos).
                        getRepresentedClass()), curAttr.sFieldName, arIds, arNewPos);
            }

            // proofe if only relation is desired
            if (bRelationOnly) return;

            // on user table adjust user references, then go through own attributes
            Class classOfObjects = db.getClassOfObjects();
            Class userClass = cachedUserClass;
            if (userClass == null) {
                try {
                    userClass = Class.forName("jalrenix.base.BaseUser");
                } catch (ClassNotFoundException e) {
                    throw new NoClassDefFoundError(e.getMessage());
                }
                cachedUserClass = userClass;
            }
            // Users are referenced from the creator and last-changed columns of every managed
            // table, so renumbering users also rewrites those columns.
            if (classOfObjects.equals(userClass)) {
                reorganizeUser(arIds, arNewPos);
            }
            // Only own attributes that are unique, unlinked and of the attribute type for byte 1
            // are touched. Each such column gets the object's new position as its value.
            for (int j = 0; j < arOwnAttrPos.length; j++) {
                final BaseAttribute curAttr = (BaseAttribute) arOwnAttr[j];
                // verify if it is an own unique attribute of attribute type 1
                if (!curAttr.bIsUnique || curAttr.iLinkedAttributePos != 0 ||
                    curAttr.iTypePos != BaseAttributeType.getAttributeTypePos(
                        (byte) 1)) {
                    // skip other attributes
                    continue;
                }
                // reorganize column values on database
                db.getColumn(curAttr.sFieldName).updateValues(arNewPos, arIds);
            }

            // reorganize original objects positions
            db.reorganizePositions(arIds, arNewPos);
        } else {
            /** Move reorganization to server side. */
            BaseExplorer.getDbConn().getRMIClient(
                getClass()).callSynchron("reorganize",
                new Integer(iManagableId), arIds, new Integer(iStartPos),
                new Boolean(bRelationOnly));
        }
    }

    /** Reorganize the last changed and creator user columns of all
     * managable objects. */
    public static void reorganizeUser(final int[] arOldPos, final int[] arNewPos)
    throws Exception {
        // reorganize user values
        final int[] arItemPos = new BaseTreeItem().search();
        // Every tree item is loaded, and the loop keeps only the managed tables among them.
        final Object[] items = new BaseTreeItem().getObjects(arItemPos);
        for (int i = 0; i < items.length; i++) {
            final BaseTreeItem curItem = (BaseTreeItem) items[i];
            // Items that do not represent a managed database table have no user columns to adjust.
            if (!curItem.isManagableObject()) {
                // skip not real database objects
                continue;
            }
            // Both user columns are rewritten through the same sorted merge, so arOldPos must be
            // ascending, as reorganize supplies it.
            reorganizeColumn(IDatabase.Factory.getDatabase(curItem.getRepresentedClass()),
                "iLastChangedUserPos", arOldPos, arNewPos);
            reorganizeColumn(IDatabase.Factory.getDatabase(curItem.getRepresentedClass()),
                "iCreatorUserPos", arOldPos, arNewPos);
        }
    }

    /** Reorganize given table column. */
    private static void reorganizeColumn(final IDatabase db, final String sColumnName,
        final int[] arOldIds, final int[] arNewIds)
    throws Exception {
        // get ids from updated table which pointed to old positions
        final Hashtable ht = new Hashtable();
        // Selects rows whose column value is one of the old ids. The "sys s" entry sorts them by
        // that column, so the linked values come back ascending.
        ht.put(sColumnName, arOldIds);
        ht.put("sys s", sColumnName);
        final int[] arLinkedIds = db.search(ht);
        final IColumn curCol = db.getColumn(sColumnName);
        // The values are read in the same order as arLinkedIds, so index k of each array describes
        // the same row.
        final int[] arOldLinkedValues = (int[])
            curCol.getArrayFromPositions(arLinkedIds);
        // reorganize linked values
        int iIdsCounter = 0;
        int iLinkedIdsCounter = 0;
        final VectorOfIntegers vecIdsToUpdate = new VectorOfIntegers();
        final VectorOfIntegers vecValuesForUpdate = new VectorOfIntegers();
        // Merge walk over two ascending lists, which requires arOldIds to be ascending. On a match
        // only the linked counter advances, so every row pointing at the same old id is handled.
        // For example, old ids 5 and 9, new ids 1 and 2, and linked values 5, 5, 9 give updates 1,
        // 1, 2. A value whose new id equals its old id is not written.
        while (iIdsCounter < arOldIds.length &&
            iLinkedIdsCounter < arOldLinkedValues.length) {
            if (arOldIds[iIdsCounter] < arOldLinkedValues[iLinkedIdsCounter]) {
                iIdsCounter++;
            } else if (arOldIds[iIdsCounter] > arOldLinkedValues[iLinkedIdsCounter]) {
                iLinkedIdsCounter++;
            } else {
                // store changes for linked value
                if (arOldLinkedValues[iLinkedIdsCounter] !=
                    arNewIds[iIdsCounter]) {
                    vecIdsToUpdate.add(arLinkedIds[iLinkedIdsCounter]);
                    vecValuesForUpdate.add(arNewIds[iIdsCounter]);
                }
                // adjust counter to next value
                iLinkedIdsCounter++;
            }
        }
        // update current database column
        if (vecIdsToUpdate.size() > 0) {
            // update linked values
            curCol.updateValues(vecValuesForUpdate.getArray(),
                vecIdsToUpdate.getArray());
        }
    }

    /** Touches selected positions on server side. Update only changed time
     * stamps, if desired. */
    public void touch(final int iManagableId, final int[] arPos,
        final boolean bLastChangedOnly)
    throws Exception {
        // On the server, positions that no longer exist are dropped before any timestamp is
        // written.
        if (BaseExplorer.bIsRunningOnServer) {
            final IDatabase db = IDatabase.Factory.getDatabase(
                BaseTreeItem.getTreeItem(iManagableId).getRepresentedClass());
            // get only existing positions
            final int[] arPosExisting = db.getUniqueExistingPositions(arPos);
            // The full touch lets the database refresh the objects' timestamps.
            if (!bLastChangedOnly) {
                // touch object timestamps
                db.updateTimestamps(arPosExisting);
            } else {
                // touch last changed time
                int[] arTimestamps =
                    db.getTimeStamps(arPosExisting);
                // Copies each object's stored timestamp into iLastChangedDate and leaves the
                // timestamp itself unchanged.
                db.getColumn("iLastChangedDate").updateValues(
                    arTimestamps, arPosExisting);
            }
        } else {
            // ask for desired touch
            if (MessageBox.messageConfirmed(
                (bLastChangedOnly ? "Set last changed time to now" : "Touch timestamp")
                + " " + arPos.length + " object" + (arPos.length > 1 ? "s" : "") + "?")) {
                /** Touch on server side. */
                BaseExplorer.getRMIClient().call(
                    new Integer(iManagableId),
                    arPos,
                    new Boolean(bLastChangedOnly)
                );

                // show touch ready
                BaseExplorer.showStatus("Touch complete");
            }
        }
    }

    /** Reorganizes attachment positions from given position. */
    public int reorganiseAttachments(int iManagableId, int[] arPos,
        int[] arAttrPos, int iFromNumber)
    throws Exception {
        int iReorganizedCount = 0;
        // With fewer than two positions nothing runs on either side, and the method returns 0.
        if (arPos.length > 1) {
            /** Collect the attachment attributes. */
            final VectorOfIntegers vecAttachmentAttrPos = new VectorOfIntegers();
            // Attributes come back in arAttrPos order, so index i in arAttr matches arAttrPos[i].
            final Object[] arAttr = new BaseAttribute().getObjects(arAttrPos);
            for (int i = 0; i < arAttr.length; i++) {
                if (((BaseAttribute) arAttr[i]).bIsAttachment) {
                    vecAttachmentAttrPos.add(arAttrPos[i]);
                }
            }
            if (vecAttachmentAttrPos.size() > 0) {
                if (BaseExplorer.bIsRunningOnServer) {
                    /** Reorganize file system and number columns for attachments. */
                    final IDatabase db = IDatabase.Factory.getDatabase(
                        BaseTreeItem.getTreeItem(iManagableId).getRepresentedClass());
                    // Duplicates and positions that no longer exist are removed once, before the
                    // per-attribute loop.
                    arPos = db.getUniqueExistingPositions(arPos);
                    final Object[] arObjects = db.getObjects(arPos);
                    for (int i = 0; i < vecAttachmentAttrPos.size(); i++) {
                        final BaseAttribute attr = BaseAttribute.getAttribute(
                            vecAttachmentAttrPos.elementAt(i));
                        final String sNumberFieldName = attr.getNumberFieldName();
                        // Positions are re-sorted by each attribute's number field, so rows
                        // sharing an attachment number sit next to each other. arNumbers is read
                        // once here, so later checks compare the numbers as they were before any
                        // move.
                        arPos = db.getSortedPositions(arPos, sNumberFieldName);
                        int[] arNumbers = (int[]) db.getArrayFromPositions(
                            sNumberFieldName, arPos);
                        for (int j = 0; j < arPos.length; j++) {
                            /** Reorganize attachment number. */
                            final BaseObjectWithChilds o = (BaseObjectWithChilds) db.getObject(arPos[j]);
                            // With -1, each row after the first of a shared positive number gets
                            // its own copy of the attachment bytes in the bytes field, and its
                            // number is set to 0.
                            if (iFromNumber == -1) {
                                /** Simply copy byte array to bytes field from file, if exists. */
                                if (j <= 0 || arNumbers[j - 1] != arNumbers[j] ||
                                    arNumbers[j] <= 0) {
                                    // only select duplicates to existing numbers
                                    continue;
                                }
                                // Rows with no readable attachment bytes are left as they are and
                                // not counted.
                                final byte[] arBytes = o.getAttachmentBytes(attr.sFieldName);
                                if (arBytes != null && arBytes.length > 0) {
                                    final String sByteFieldName =
                                        attr.getBytesFieldName();
                                    // store bytes in object and set its number to zero
                                    o.getClass().getField(sByteFieldName).set(o, arBytes);
                                    // After this update the row no longer shares the number, so
                                    // its attachment no longer goes through the shared number
                                    // file.
                                    o.getClass().getField(sNumberFieldName).set(
                                        o, new Integer(0));
                                    /** Update changes. */
                                    o.update(attr.sFieldName + "," + sNumberFieldName + "," +
                                        sByteFieldName);
                                    iReorganizedCount++;
                                }
                            } else {
                                /** Move object from number to reorganized number. */
                                int[] arSamePos;
                                // The first row of a number moves the file and updates every row
                                // with that number. Later rows with the same old number, and rows
                                // with zero or negative numbers, are skipped.
                                if ((j != 0 && arNumbers[j - 1] == arNumbers[j]) ||
                                    arNumbers[j] <= 0) {
                                    // skip already reorganized and zero objects
                                    continue;
                                }
                                // Attachment files are named by the class's attachment path
                                // followed by the number.
                                final String sPath = BaseProperty.getAttachmentPath(
                                    o.getClass().getName());
                                final byte[] arBytes =
                                    sellefen.util.Compiler.readFile(sPath + arNumbers[j]);
                                if (arBytes != null && arBytes.length > 0) {
                                    // The target file is read only when the number actually
                                    // changes. Any content there stops the whole run with an
                                    // exception, and moves made before that point remain.
                                    final byte[] arTarget = iFromNumber != arNumbers[j] ?
                                        sellefen.util.Compiler.readFile(sPath + iFromNumber) : null;
                                    if (arTarget != null && arTarget.length > 0) {
                                        throw new Exception("Attachment number " + iFromNumber +
                                            " is in use");
                                    }
                                    // The old file is written first. When iFromNumber equals the
                                    // old number, the second write then restores the bytes instead
                                    // of leaving the file cleared.
                                    sellefen.util.Compiler.writeFile(
                                        sPath + arNumbers[j], null);
                                    sellefen.util.Compiler.writeFile(
                                        sPath + iFromNumber, arBytes);
                                    // Post-increment hands out consecutive numbers. With numbers
                                    // 3, 3, 8 and start 20, file 3 becomes 20, row two is skipped,
                                    // and file 8 becomes 21.
                                    o.getClass().getField(sNumberFieldName).set(
                                        o, new Integer(iFromNumber++));
                                    /**
                                     * Update selected object and other changed with the same number.
                                     */
                                    arSamePos = db.getColumn(sNumberFieldName).searchPositions(
                                        new int[] {arNumbers[j]}, "=");
                                    o.update(arSamePos, sNumberFieldName);
                                    iReorganizedCount++;
                                }
                            }
                        }
                    }
                } else {
                    /** Go to server site. */
                    final String sFromPos = MessageBox.getInput(
                        "Reorganize attachments for " + arPos.length + " object(s) from ", "-1");
                    // The dialog defaults to -1, the duplicate-splitting mode. A non-numeric entry
                    // makes Integer.parseInt throw out of this method.
                    if (sellefen.util.Compiler.isSet(sFromPos)) {
                        /** Reorganize on server. */
                        iReorganizedCount = ((Integer) BaseExplorer.getRMIClient().call(
                            new Integer(iManagableId),
                            arPos,
                            vecAttachmentAttrPos.getArray(),
                            new Integer(Integer.parseInt(sFromPos))
                        )).intValue();
                        /**
                         * Show message with the count of reorganized attachments.
                         */
                        BaseExplorer.showStatus(iReorganizedCount +
                            " attachments reorganized");
                    }
                }
            }
        }
        // Returns the number of rows changed on the server. On a client it is the count returned
        // by the server call.
        return iReorganizedCount;
    }

    /** Compress picture attachments. */
    public int compressPictures(int iManagableId, int[] arPos, int[] arAttrPos)
    throws Exception {
        int iCompressedCount = 0;
        // Unlike reorganiseAttachments, a single position is enough here.
        if (arPos.length > 0) {
            /** Collect the attachment attributes. */
            final VectorOfIntegers vecAttachmentAttrPos = new VectorOfIntegers();
            final Object[] arAttr = new BaseAttribute().getObjects(arAttrPos);
            for (int i = 0; i < arAttr.length; i++) {
                if (((BaseAttribute) arAttr[i]).bIsAttachment) {
                    vecAttachmentAttrPos.add(arAttrPos[i]);
                }
            }
            if (vecAttachmentAttrPos.size() > 0) {
                if (BaseExplorer.bIsRunningOnServer) {
                    final IDatabase db = IDatabase.Factory.getDatabase(
                        BaseTreeItem.getTreeItem(iManagableId).getRepresentedClass());
                    arPos = db.getUniqueExistingPositions(arPos);
                    for (int i = 0; i < vecAttachmentAttrPos.size(); i++) {
                        final BaseAttribute attr =
                            BaseAttribute.getAttribute(vecAttachmentAttrPos.elementAt(i));
                        final String sNumberFieldName = attr.getNumberFieldName();
                        // Sorting by number lets rows sharing an attachment be compressed only
                        // once.
                        arPos = db.getSortedPositions(arPos, sNumberFieldName);
                        int[] arNumbers = (int[]) db.getArrayFromPositions(
                            sNumberFieldName, arPos);
                        /** Compress pictures. */
                        final GuiContainer cont = (GuiContainer) GuiContainer.createContainer();
                        /** Wait for each scaled image before encoding it. */
                        final MediaTracker mt = new MediaTracker(cont);
                        for (int j = 0; j < arPos.length; j++) {
                            /** Skip duplicate numbers. */
                            if (j != 0 && (arNumbers[j - 1] == arNumbers[j] ||
                                arNumbers[j] <= 0)) {
                                // skip already compressed and zero objects
                                continue;
                            }
                            final BaseObjectWithChilds o = (BaseObjectWithChilds) db.getObject(arPos[j]);
                            byte[] arBytes = o.getAttachmentBytes(attr.sFieldName);
                            if (arBytes != null && arBytes.length > 0) {
                                final String sByteFieldName =
                                    attr.getBytesFieldName();
                                /** Try to load the attachment as picture. */
                                try {
                                    // An entry that fails to decode throws into the catch below,
                                    // and that entry is simply left uncompressed.
                                    Image im = cont.getImage(arBytes);
                                    if (im != null) {
                                        // The size shrinks by a factor of 1.25, so 1000x800
                                        // becomes 800x640. While a size is unknown, getWidth
                                        // returns -1, which yields 0, and the picture is skipped.
                                        int w = (int) (im.getWidth(cont) / 1.25F);
                                        int h = (int) (im.getHeight(cont) / 1.25F);
                                        if (w > 1 && h > 1) {
                                            im = im.getScaledInstance(
                                                w, h, Image.SCALE_SMOOTH);
                                            // The hash code serves as the tracker id, so the same
                                            // id is used for waiting and removal.
                                            mt.addImage(im, im.hashCode());
                                            /** Wait for the scaled image. */
                                            mt.waitForID(im.hashCode(), 10000);
                                            /** Remove image to release memory. */
                                            mt.removeImage(im, im.hashCode());
                                            // The scaled image is re-encoded as JPEG. Nothing
                                            // marks it as compressed, so another run shrinks it
                                            // again.
                                            arBytes = GuiContainer.getJpegBytes(im, w, h, cont);
                                            o.getClass().getField(
                                                sByteFieldName).set(o, arBytes);
                                            /**
                                             * Update compressed bytes.
                                             */
                                            o.update(attr.sFieldName + "," + sByteFieldName);
                                            // Only pictures actually rescaled and stored are
                                            // counted.
                                            iCompressedCount++;
                                        }
                                    }
                                } catch (Exception e) {
                                    // do not compress not working pictures
                                }
                            }
                        }
                    }
                } else {
                    /** Go to server site. */
                    if (MessageBox.messageConfirmed(
                        "Compress pictures for " + arPos.length + " object(s)?")) {
                        /** Compress on server. */
                        iCompressedCount = ((Integer) BaseExplorer.getRMIClient().call(
                            new Integer(iManagableId),
                            arPos,
                            vecAttachmentAttrPos.getArray()
                        )).intValue();
                        /**
                         * Show message with the count of compressed pictures.
                         */
                        BaseExplorer.showStatus(iCompressedCount +
                            " pictures compressed");
                    }
                }
            }
        }
        // On a client this is the count reported by the server, or 0 when the dialog is declined.
        return iCompressedCount;
    }

}
