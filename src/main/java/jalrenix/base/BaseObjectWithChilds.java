/*
 * Base class for records that form a tree through iParentPos and are stored either in a local
 * IDatabase or behind a remote DatabaseConnection. Every instance operation first calls
 * getDbConn(getClass()). A null connection means the local database for the class is used
 * directly; otherwise the call goes through the connection or its RMI client to the same-named
 * server method. Connection state is static and shared: a default connection plus per-class
 * overrides registered with setCustomUrl. getChildPos and getParentPos walk the parent column
 * level by level, and searchHierarchy combines them with a search to return results grouped under
 * their parents. Attachments are stored as a pair of fields, <name>Number and <name>Bytes.
 */
package jalrenix.base;

import sellefen.as.client.ConnectionToServer;
import sellefen.db.client.DatabaseConnection;
import sellefen.db.client.IColumn;
import sellefen.db.client.IDatabase;
import sellefen.db.client.IDatabaseListener;
import sellefen.rmi.client.IRMIClient;
import sellefen.util.HandledException;
import sellefen.util.ObjectSerializer;
import sellefen.util.VectorOfIntegers;
import sellefen.util.VectorOfObjects;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.Hashtable;

public abstract class BaseObjectWithChilds implements Serializable, DatabaseConnection.IObjectWithId {

    private static final long serialVersionUID = 680287564L;

    public static final String PERSISTENT_FIELD_NAME = "iTypeTreeItemPos";

    public static final String PARENT_FIELD_NAME = "iParentPos";
    public static final String LAST_CHANGED_USER_FIELD_NAME = "iLastChangedUserPos";
    public static final String CREATOR_USER_FIELD_NAME = "iCreatorUserPos";
    public static final String LAST_CHANGED_DATE_FIELD_NAME = "iLastChangedDate";
    public static final String CREATION_DATE_FIELD_NAME = "iCreationDate";

    public int iParentPos;
    public int iLastChangedUserPos;
    public int iCreatorUserPos;
    public int iLastChangedDate;
    public int iCreationDate;

    /**
     * Storage position of this object; transient, so it has to be set with setId. update() and
     * delete() do nothing while it is 0 or negative.
     */
    private transient int iId;

    private static transient DatabaseConnection dbConn;
    private static transient boolean bIsRunningOnServer;

    /**
     * Per-class connection overrides consulted by getDbConn(Class); classes without an entry fall
     * back to the static default connection.
     */
    private static final Hashtable htClassToCustomDbConn = new Hashtable();

    // ----------------------------------------------------------------------- //

    public static final void setCustomUrl(Class cl, DatabaseConnection dbConn) {
        // Registers the host and port with DatabaseConnection and remembers the connection itself,
        // so later calls for this class go through it instead of the default.
        DatabaseConnection.setCustomUrl(cl, dbConn.getHostAndPort());
        htClassToCustomDbConn.put(cl, dbConn);
    }

    public static IRMIClient getRMIClient(Class cl) throws Exception {
        return getDbConn(cl).getRMIClient(cl);
    }

    public static IRMIClient getRMIClient() throws Exception {
        // Finds the caller's class on the stack. The scan starts at index 2 to pass over the
        // getStackTrace frame and this method's own frame, then skips any further frames of this
        // class. A call from inside a BaseMonitoringRule method therefore resolves to
        // BaseMonitoringRule.class. Returns null if no other frame exists.
        StackTraceElement[] arStack = Thread.currentThread().getStackTrace();
        String className;
        for (int i = 2; i < arStack.length; i++) {
            className = arStack[i].getClassName();
            if (!className.equals(BaseObjectWithChilds.class.getName())) {
                return getRMIClient(Class.forName(arStack[i].getClassName()));
            }
        }
        return null;
    }

    public static DatabaseConnection getDbConn() {
        return dbConn;
    }

    public static DatabaseConnection getDbConn(Class cl) {
        DatabaseConnection con;
        // The result may be null when neither an override nor a default is set; instance methods
        // treat null as "use the local database".
        return (con = (DatabaseConnection) htClassToCustomDbConn.get(cl)) == null ? dbConn : con;
    }

    public static final void setDbConn(DatabaseConnection dbConn) {
        BaseObjectWithChilds.dbConn = dbConn;
    }

    public static final void setIsRunningOnServer(boolean bIsRunningOnServer) {
        BaseObjectWithChilds.bIsRunningOnServer = bIsRunningOnServer;
    }

    public static final boolean isRunningOnServer() {
        return bIsRunningOnServer;
    }

    // --------------------------------------------------------------------------- //

    public int[] getChildPos(int[] arParentPos, boolean bIncludeParameterPos) throws Exception {
        return getChildPos(arParentPos, bIncludeParameterPos, null);
    }

    /**
     * Collects descendants breadth-first. Each round searches the parent column for rows whose
     * parent is in the current level, stopping at the first empty level. Example: for parents [5]
     * with children 7 and 8, and 7 having child 9, the rounds give [7,8], then [9], then [], so
     * vec holds 7,8,9. With bIncludeParameterPos the result is 5,7,8,9 after deduplication. The
     * result is optionally sorted.
     */
    public int[] getChildPos(int[] arParentPos, boolean bIncludeParameterPos, String sSortBy) throws Exception {
        DatabaseConnection dbConn = getDbConn(getClass());
        if (dbConn == null) {
            // An empty input returns at once, without touching the database.
            if (arParentPos.length == 0) return new int[0];
            IDatabase db = IDatabase.Factory.getDatabase(getClass());
            VectorOfIntegers vec = new VectorOfIntegers();
            IColumn colParentPos = db.getColumn(PARENT_FIELD_NAME);
            // The whole walk holds the database monitor so that no level changes between rounds.
            synchronized (db) {
                // Drops duplicate and nonexistent parent positions before the walk, so the
                // included parameter positions are valid ones.
                arParentPos = db.getUniqueExistingPositions(arParentPos);
                int[] arPos;
                arPos = arParentPos;
                while (true) {
                    if (arPos.length > 0) {
                        arPos = colParentPos.searchPositions(arPos, "=");
                        vec.add(arPos);
                    } else {
                        if (bIncludeParameterPos) {
                            if (vec.size() > 0) {
                                int[] arAllPos = new int[arParentPos.length + vec.size()];
                                System.arraycopy(arParentPos, 0, arAllPos, 0, arParentPos.length);
                                System.arraycopy(vec.getArray(), 0, arAllPos, arParentPos.length, vec.size());
                                arPos = db.getUniqueExistingPositions(arAllPos);
                            } else {
                                // No descendants found, so the cleaned parameter positions are
                                // returned unchanged and unsorted.
                                arPos = arParentPos;
                            }
                        } else {
                            arPos = db.getUniqueExistingPositions(vec.getArray());
                        }
                        if (sSortBy != null) arPos = db.getSortedPositions(arPos, sSortBy);
                        return arPos;
                    }
                }
            }
        } else {
            if (arParentPos.length == 0) return new int[0];
            return (int[]) dbConn.getRMIClient(getClass()).callSynchron("getChildPos", arParentPos, new Boolean(bIncludeParameterPos), sSortBy);
        }
    }

    public int[] getParentPos(int[] arChildPos, boolean bIncludeParameterPos) throws Exception {
        DatabaseConnection dbConn = getDbConn(getClass());
        // Climbs upward. Each round reads the parent positions of the current rows and keeps only
        // the unique ones that exist, ending when none remain. The collected list is then reversed
        // so the highest ancestors come first. Example: for child 9 with parent 7, whose parent is
        // 5, and 5's parent does not exist, vec is 7,5, which reverses to 5,7. With
        // bIncludeParameterPos the result becomes 5,7,9.
        if (dbConn == null) {
            if (arChildPos.length == 0) return new int[0];
            IDatabase db = IDatabase.Factory.getDatabase(getClass());
            VectorOfIntegers vec = new VectorOfIntegers();
            IColumn colParentPos = db.getColumn(PARENT_FIELD_NAME);
            synchronized (db) {
                arChildPos = db.getUniqueExistingPositions(arChildPos);
                int[] arPos;
                arPos = arChildPos;
                while (arPos.length > 0) {
                    arPos = (int[]) colParentPos.getArrayFromPositions(arPos);
                    arPos = db.getUniqueExistingPositions(arPos);
                    vec.add(arPos);
                }
                int[] arParentPos = new int[vec.size()];
                for (int i = 0; i < arParentPos.length; i++) {
                    arParentPos[arParentPos.length - 1 - i] = vec.elementAt(i);
                }
                if (bIncludeParameterPos) {
                    if (arParentPos.length > 0) {
                        int[] arAllPos = new int[arParentPos.length + arChildPos.length];
                        System.arraycopy(arParentPos, 0, arAllPos, 0, arParentPos.length);
                        System.arraycopy(arChildPos, 0, arAllPos, arParentPos.length, arChildPos.length);
                        return db.getUniqueExistingPositions(arAllPos);
                    } else {
                        return arChildPos;
                    }
                } else {
                    return db.getUniqueExistingPositions(arParentPos);
                }
            }
        } else {
            if (arChildPos.length == 0) return new int[0];
            return (int[]) dbConn.getRMIClient(getClass()).callSynchron("getParentPos", arChildPos, new Boolean(bIncludeParameterPos));
        }
    }

    public Object searchHierarchy(Hashtable ht, boolean bAddChilds) throws Exception {
        DatabaseConnection dbConn = getDbConn(getClass());
        if (dbConn == null) {
            // The "sys s" entry holds the sort specification. A dot followed by a character other
            // than a space marks a sort over a linked field, for example "a.b". In that case
            // fillLinkedFields is called by reflection on the listener of the class of the object
            // under the "" key, before the search runs.
            String sSortBy = (String) ht.get("sys s");
            boolean bLinked = false;
            if (sSortBy != null) {
                int iPointPos = sSortBy.indexOf(".");
                while (iPointPos > -1) {
                    if (iPointPos < sSortBy.length() - 1 && sSortBy.charAt(iPointPos + 1) != ' ') {
                        bLinked = true;
                        break;
                    }
                    iPointPos = sSortBy.indexOf(".", iPointPos + 1);
                }
            }
            if (bLinked) {
                Class classOfObjects = ht.get("").getClass();
                IDatabaseListener list = IDatabase.Factory.getDatabase(classOfObjects).getListener();
                list.getClass().getMethod("fillLinkedFields", new Class[] {Hashtable.class, String.class, String.class}).invoke(list, new Object[] {ht, sSortBy, ""});
            }
            int iTopCount = Integer.MAX_VALUE;
            String sCriteria = (String) ht.get("sys c");
            // A criteria string starting with "top N" limits the result count. For example, "top
            // 10 x>3" sets iTopCount to 10 and stores "x>3" back as the criteria.
            if (sCriteria != null && sCriteria.toLowerCase().startsWith("top ")) {
                sCriteria = sCriteria.substring(4).trim();
                int iIndex = sCriteria.indexOf(" ");
                if (iIndex == -1) iIndex = sCriteria.length();
                iTopCount = Integer.parseInt(sCriteria.substring(0, iIndex));
                ht.put("sys c", sCriteria.substring(iIndex).trim());
            }
            IDatabase db = IDatabase.Factory.getDatabase(getClass());
            synchronized (db) {
                if (sSortBy != null) {
                    // The sort is removed here so that search returns unsorted positions; it is
                    // put back below and applied to the merged list.
                    ht.remove("sys s");
                    // later sorted by database
                }
                int[] arPos = db.search(ht);
                if (arPos.length > 0) {
                    // getChildPos and getParentPos take the same database monitor again, which is
                    // allowed because Java monitors are reentrant.
                    if (bAddChilds) arPos = getChildPos(arPos, true);
                    int[] arPosForView = getParentPos(arPos, false);
                    boolean[] arForView = new boolean[db.getMaxSize()];
                    if (arPosForView.length > 0) {
                        // A second search built from the matches (".") and their ancestors ("..")
                        // picks the ancestor rows to show. Those rows are flagged in arForView and
                        // placed in front of the matches.
                        Hashtable htTemp = new Hashtable();
                        htTemp.put(".", arPos);
                        htTemp.put("..", arPosForView);
                        htTemp.put("sys c", ".!");
                        arPosForView = db.search(htTemp);
                        if (arPosForView.length > 0) {
                            for (int i = 0; i < arPosForView.length; i++) arForView[arPosForView[i]] = true;
                            int[] arAllPos = new int[arPosForView.length + arPos.length];
                            System.arraycopy(arPosForView, 0, arAllPos, 0, arPosForView.length);
                            System.arraycopy(arPos, 0, arAllPos, arPosForView.length, arPos.length);
                            arPos = arAllPos;
                        }
                    }
                    if (sSortBy != null && sSortBy.length() > 0) {
                        ht.put("sys s", sSortBy);
                        arPos = db.getSortedPositions(arPos, ht);
                    }
                    // The top count is applied after ancestors are merged and sorting is done, so
                    // ancestor rows count toward the limit.
                    if (iTopCount < arPos.length) {
                        int[] ar = new int[iTopCount];
                        System.arraycopy(arPos, 0, ar, 0, ar.length);
                        arPos = ar;
                    }
                    int[] arParentPos = (int[]) db.getColumn(BaseObjectWithChilds.PARENT_FIELD_NAME).getArrayFromPositions(arPos);
                    // Groups rows by parent using arrays indexed by position, which requires every
                    // position to be below db.getMaxSize(). Each group starts with its parent
                    // position, negated when that parent is a flagged ancestor, followed by its
                    // rows in result order. Groups come out in ascending parent position. Example:
                    // rows 7 and 8 under flagged parent 5 give the group [-5,7,8].
                    VectorOfIntegers[] arVecChildPos = new VectorOfIntegers[db.getMaxSize()];
                    VectorOfIntegers curVecChilds;
                    for (int i = 0; i < arPos.length; i++) {
                        curVecChilds = arVecChildPos[arParentPos[i]];
                        if (curVecChilds == null) {
                            curVecChilds = new VectorOfIntegers();
                            arVecChildPos[arParentPos[i]] = curVecChilds;
                            curVecChilds.add(arForView[arParentPos[i]] ? -arParentPos[i] : arParentPos[i]);
                        }
                        curVecChilds.add(arPos[i]);
                    }
                    VectorOfObjects vecToReturn = new VectorOfObjects();
                    for (int i = 0; i < arVecChildPos.length; i++) {
                        if (arVecChildPos[i] != null) vecToReturn.addElement(arVecChildPos[i].getArray());
                    }
                    return vecToReturn.getArray();
                }
            }
            // No matches yields an empty array of groups.
            return new int[0][];
        } else {
            return dbConn.getRMIClient(getClass()).callSynchron("searchHierarchy", ht, new Boolean(bAddChilds));
        }
    }

    // --------------------------------------------------------------------------- //

    public BaseObjectWithChilds getObject(int iPos) throws Exception {
        DatabaseConnection dbConn = getDbConn(getClass());
        if (dbConn == null) {
            return (BaseObjectWithChilds) IDatabase.Factory.getDatabase(getClass()).getObject(iPos);
        } else {
            return (BaseObjectWithChilds) dbConn.getObject(getClass(), iPos);
        }
    }

    public Object[] getObjects(int[] arPos) throws Exception {
        DatabaseConnection dbConn = getDbConn(getClass());
        if (dbConn == null) {
            return IDatabase.Factory.getDatabase(getClass()).getObjects(arPos);
        } else {
            return dbConn.getObjects(getClass(), arPos);
        }
    }

    public int[] getTimeStamps(int[] arPos) throws Exception {
        DatabaseConnection dbConn = getDbConn(getClass());
        if (dbConn == null) {
            return IDatabase.Factory.getDatabase(getClass()).getTimeStamps(arPos);
        } else {
            return (int[]) dbConn.getRMIClient(getClass()).callSynchron("getTimeStamps", arPos);
        }
    }

    /**
     * Reads the public <name>Bytes field by reflection. If it is null, the attachment is loaded
     * using the number in <name>Number. Returns null when there are no bytes in memory and the
     * number is 0 or less.
     */
    public byte[] getAttachmentBytes(String sFieldName) throws Exception {
        byte[] arBytes = (byte[]) getClass().getField(getBytesFieldName(sFieldName)).get(this);
        if (arBytes == null) {
            Field curNumberField = getClass().getField(getNumberFieldName(sFieldName));
            int iAttachmentNumber = curNumberField.getInt(this);
            if (iAttachmentNumber > 0) {
                arBytes = loadAttachmentBytes(iAttachmentNumber);
            }
        }
        return arBytes;
    }

    public byte[] loadAttachmentBytes(int iAttachmentNumber, DatabaseConnection dbConn) throws Exception {
        // Always fetches over the given connection's RMI client, whatever connection is configured
        // for the class.
        return (byte[]) dbConn.getRMIClient(getClass()).callSynchron("loadAttachmentBytes", new Integer(iAttachmentNumber));
    }

    public byte[] loadAttachmentBytes(int iAttachmentNumber) throws Exception {
        DatabaseConnection dbConn = getDbConn(getClass());
        if (dbConn == null) {
            // A missing file yields an empty array. Otherwise the first N bytes are split off as a
            // prefix, where N is the ASCII length of the class name; a 28-character class name and
            // a 1028-byte file give a 28-byte prefix and a 1000-byte body. The prefix is passed
            // through ConnectionToServer.ende with the class-name bytes, then the body through
            // ende with that prefix, and the body is returned.
            byte[] arBytes = sellefen.util.Compiler.readFile(BaseProperty.getAttachmentPath(getClass().getName()) + iAttachmentNumber);
            if (arBytes == null) {
                arBytes = new byte[0];
            } else {
                byte[] arClassNameBytes = getClass().getName().getBytes("ASCII");
                byte[] arRandomBytes = new byte[arClassNameBytes.length];
                System.arraycopy(arBytes, 0, arRandomBytes, 0, arRandomBytes.length);
                byte[] arTemp = arBytes;
                arBytes = new byte[arBytes.length - arRandomBytes.length];
                System.arraycopy(arTemp, arRandomBytes.length, arBytes, 0, arBytes.length);
                ConnectionToServer.ende(arRandomBytes, arClassNameBytes);
                ConnectionToServer.ende(arBytes, arRandomBytes);
            }
            return arBytes;
        } else {
            return (byte[]) dbConn.getRMIClient(getClass()).callSynchron("", new Integer(iAttachmentNumber));
        }
    }

    // --------------------------------------------------------------------------- //

    public double getSum(String sFieldName, int[] arIds) throws Exception {
        // An empty id array returns 0 without reaching the database or the server; the remote sum
        // arrives as a Double.
        if (arIds.length > 0) {
            DatabaseConnection dbConn = getDbConn(getClass());
            if (dbConn == null) {
                IDatabase db = IDatabase.Factory.getDatabase(getClass());
                IColumn col = db.getColumn(sFieldName);
                return col.getSum(arIds);
            } else {
                return ((Double) dbConn.getRMIClient(getClass()).callSynchron("getSum", sFieldName, arIds)).doubleValue();
            }
        }
        return 0;
    }

    public int[] search() throws Exception {
        return search(null, null);
    }

    public int[] search(String sCriteria) throws Exception {
        return search(sCriteria, "");
    }

    public int[] search(String sCriteria, String sSortBy) throws Exception {
        // Builds the criteria table used by every search. This object goes under the "" key as the
        // template, and criteria and sort go under "sys c" and "sys s" only when non-empty.
        // search(String) passes "" as the sort, so no sort entry is added.
        Hashtable ht = new Hashtable();
        ht.put("", this);
        if (sCriteria != null && sCriteria.length() > 0) ht.put("sys c", sCriteria);
        if (sSortBy != null && sSortBy.length() > 0) ht.put("sys s", sSortBy);
        return search(ht);
    }

    public int[] search(Hashtable ht) throws Exception {
        DatabaseConnection dbConn = getDbConn(getClass());
        if (dbConn == null) {
            return IDatabase.Factory.getDatabase(getClass()).search(ht);
        } else {
            // The remote path makes sure the template object is present, because callers passing
            // their own table may have left it out.
            if(!ht.containsKey("")) ht.put("", this);
            return dbConn.search(ht);
        }
    }

    // --------------------------------------------------------------------------- //

    public int add() throws Exception {
        DatabaseConnection dbConn = getDbConn(getClass());
        if (dbConn == null) {
            return IDatabase.Factory.getDatabase(getClass()).addObject(this);
        } else {
            return dbConn.add(this);
        }
    }

    public void addAsynchron() {
        // Failures are passed to HandledException.onException instead of reaching the caller.
        try {
            DatabaseConnection dbConn = getDbConn(getClass());
            if (dbConn == null) {
                IDatabase.Factory.getDatabase(getClass()).addAsynchron(new Object[] {this});
            } else {
                dbConn.addAsynchron(new Object[] {this});
            }
        } catch (Exception ex) {
            HandledException.onException(ex);
        }
    }

    // --------------------------------------------------------------------------- //

    public void update() throws Exception {
        // Passes "sys u" as the field list to the positional update.
        update("sys u");
    }

    public void update(String sFieldNamesToUpdate) throws Exception {
        // Objects without a positive id are skipped silently.
        if (getId() > 0) update(getId(), sFieldNamesToUpdate);
    }

    public void update(int iPos, String sFieldNamesToUpdate) throws Exception {
        update(new int[] {iPos}, sFieldNamesToUpdate);
    }

    public void update(int[] arPos, String sFieldNamesToUpdate) throws Exception {
        DatabaseConnection dbConn = getDbConn(getClass());
        if (dbConn == null) {
            IDatabase.Factory.getDatabase(getClass()).update(this, arPos, sFieldNamesToUpdate);
        } else {
            dbConn.update(this, arPos, sFieldNamesToUpdate);
        }
    }

    // --------------------------------------------------------------------------- //

    public void delete(int[] arPos) throws Exception {
        DatabaseConnection dbConn = getDbConn(getClass());
        if (dbConn == null) {
            IDatabase.Factory.getDatabase(getClass()).delete(arPos);
        } else {
            dbConn.delete(getClass(), arPos);
        }
    }

    // --------------------------------------------------------------------------- //

    public final int getId() {
        return iId;
    }

    public final void setId(int iId) {
        this.iId = iId;
    }

    public final void delete() throws Exception {
        // Only an object with a positive id is deleted, using the array form.
        if (getId() > 0) delete(new int[] {getId()});
    }

    // --------------------------------------------------------------------------- //

    public BaseObjectWithChilds getCopy() throws Exception {
        // Copies this object through ObjectSerializer, so the copy has its own field values.
        return (BaseObjectWithChilds) new ObjectSerializer().getCopy(this);
    }

    public String getSecondaryName() throws Exception {
        return "";
    }

    public void updateAttachment(String sFieldName) throws Exception {
        // Writes the attachment's three fields together; for "sPhoto" the field list is
        // "sPhoto,sPhotoNumber,sPhotoBytes".
        update(sFieldName + "," + getNumberFieldName(sFieldName) + "," + getBytesFieldName(sFieldName));
    }

    public static String getNumberFieldName(String sFieldName) {
        return sFieldName + "Number";
    }

    public static String getBytesFieldName(String sFieldName) {
        return sFieldName + "Bytes";
    }

}
