package sellefen.db.client;

import sellefen.as.client.ConnectionToServer;
import sellefen.rmi.client.IRMIClient;
import sellefen.rmi.client.RMIClient;
import sellefen.util.IExitable;
import sellefen.util.IProcessorWithoutReturn;
import sellefen.util.ThreadsPool;
import sellefen.util.VectorOfBooleans;
import sellefen.util.VectorOfIntegers;
import sellefen.util.VectorOfObjects;

import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * This class handles connections towards the database server. It distributes
 * the various requests at the asynchron- and synchron-authorized persistent
 * providers. It also handles the local cache of the different objects that
 * were already delivered by the database server.
 */
public final class DatabaseConnection
    implements Runnable, IExitable
{
    static final long serialVersionUID = 48168861;

    /**
     * The host where the database server runs, including the port to call.
     */
    private transient String sHostAndPort;

    /**
     * The name of the user who acts at the server.
     */
    private transient String sUserName;

    /**
     * The password of the user who acts at the server.
     */
    private transient String sPassword;

    /**
     * Map with the different database-connections: <br>
     * Key = host &amp; username &amp; password; <br>
     * Value = Database-connection
     * @see #getKey(String, String, String)
     */
    private static final Hashtable htStringWithDatabaseConnections = new Hashtable();

    /**
     * Collection with the classes as keys and the LoadedObjects entries.
     */
    private final transient Hashtable htClassesWithLoadedObjects = new Hashtable();

    /**
     * Field-names value meaning that all fields are to be updated.
     */
    public final static String UPDATE_ALL_FIELDS = "sys u";
    /**
     * Field name for the search-criteria.
     */
    public final static String SEARCH_CRITERIA = "sys c";
    /**
     * Field name for the search-sortby method.
     */
    public final static String SEARCH_SORT_BY = "sys s";
    /**
     * Key for the search field name.
     */
    public final static String SEARCH_FIELD_NAME = "sys f";
    /**
     * Comparator for smaller.
     */
    public final static String COMPARATOR_SMALLER = "<";
    /**
     * Comparator for equal.
     */
    public final static String COMPARATOR_EQUALS = "=";
    /**
     * Comparator for greater than.
     */
    public final static String COMPARATOR_GREATER = ">";
    /**
     * Comparator for like-matching.
     */
    public final static String COMPARATOR_LIKE = "like";
    /**
     * Comparator for like-matching at the start of the value.
     */
    public final static String COMPARATOR_LIKE_STARTS = "like%";

    /**
     * Listener for getting notified when data is fetched from or send to server
     */
    private IDatabaseListener listener;

    /**
     * Initialised from the wait time when the class is loaded. run compares against it.
     */
    private static long LAST_WAIT_TIME = ConnectionToServer.getWaitTime();

    /**
     * Hashtable with Class-key-instances, which have a defined custom url to use
     */
    private static final Hashtable htClassWithHostAndPort = new Hashtable();

    /**
     * Lazily resolved class of IObjectWithId.
     */
    static Class classIObjectWithId;

    /**
     * Lazily resolved class of sellefen.util.IPersistentParent.
     */
    static Class classIPersistentParent;

    /**
     * Constructor for building a new DB-Connection. Starts the periodic
     * runnable that checks the cached objects of this connection for changes.
     * @param pHostAndPort The host where the database server runs and the port
     *     to use.
     * @param pUserName The name of the user who acts at the server.
     * @param pPassword The password of the user who acts at the server.
     */
    private DatabaseConnection(String pHostAndPort,String pUserName,String pPassword) {
        sUserName = pUserName;
        sPassword = pPassword;
        sHostAndPort = pHostAndPort;

        // Each connection registers itself, so every connection checks its own cache periodically
        // until exit removes it.
        recreatePeriodicRunnable();
    }

    /**
     * Sets a specialized url for the database-connection, if connecting to given class.
     * @param cClass Class to decide which custom url to use
     * @param sNewHostAndPort New url to use for database-connection
     */
    public static void setCustomUrl(Class cClass, String sNewHostAndPort)
    {
        // Stored under both the plain class name and the provider name. getRMIClient(Class) looks
        // up by class name, while getDatabaseRMIClient looks up by provider name.
        htClassWithHostAndPort.put(cClass.getName(), sNewHostAndPort);
        htClassWithHostAndPort.put(getDatabaseRMIClassName(cClass), sNewHostAndPort);
    }

    /**
     * Returns custom url for given classname.
     * @param sClassName Classname for which a custom url is expected
     * @return Custom url or null, if no custom url is set for given classname
     */
    public static String getCustomUrl(String sClassName)
    { return (String) htClassWithHostAndPort.get(sClassName); }

    /**
     * Registers this connection as periodic runnable at the threads pool.
     */
    private void recreatePeriodicRunnable() {
        // The period is the wait time capped at 5000 ms. For example, a wait time of 8000 gives
        // 5000 and a wait time of 2000 gives 2000.
        ThreadsPool.addPeriodicRunnable(
            this, Math.min(5000, ConnectionToServer.getWaitTime()));
    }

    /**
     * Sets listener to the database-connection
     * @param pListener Listener to register for receiving data-action-notifications 
     */
    public void setListener(IDatabaseListener pListener) { listener = pListener; }

    /**
     * Class for handling the data of a loaded object.
     */
    private static class LoadedObjects {
        /**
         * Vector with the loaded objects.
         */
        VectorOfObjects vecObjects;

        /**
         * Timestamps of the loaded objects to identify a change also with a
         * change.
         */
        VectorOfIntegers vecTimeStamps;

        /**
         * Marker
         * <tt>true</tt>: the data in this instance must be checked with the
         * central database for changes.
         * <tt>false</tt>: the data in this instance can be used as in this
         * object.
         */
        VectorOfBooleans vecMustBeChecked;

        {
            vecObjects = new VectorOfObjects();
            vecTimeStamps = new VectorOfIntegers();
            vecMustBeChecked = new VectorOfBooleans();
        }

        /**
         * This function ensures that the loadedobject contains at least
         * <tt>iMaxPos</tt> + 1 elements.
         */
        void checkSize(int iMaxPos) {
            // Example: iMaxPos 7 makes all three vectors at least 8 long, so index 7 is valid. The
            // vectors only grow and always keep the same length.
            iMaxPos++;
            if (iMaxPos > vecObjects.size()) {
                vecObjects.setSize(iMaxPos);
                vecTimeStamps.setSize(iMaxPos);
                vecMustBeChecked.setSize(iMaxPos);
            }
        }
    }

    /**
     * Returns a database-connection to passing host, user, and password. <br>
     * If no db-connection exists, a new will be created.
     * @param pHostAndPort Host where the database server runs
     * @param pUserName User-name to use for database-actions
     * @param pPassword Read-able password to use for database-actions
     * @return Database-connection for passing parameters
     */
    public static DatabaseConnection getDbConn(String pHostAndPort, String pUserName, String pPassword) {
        // The key is built from the formatted host, so exit can rebuild the same key from
        // sHostAndPort.
        pHostAndPort = ConnectionToServer.getFormated(pHostAndPort);

        String sKey = getKey(pHostAndPort, pUserName, pPassword);
        Object oDbConn = htStringWithDatabaseConnections.get(sKey);

        if (oDbConn == null) {
            oDbConn = new DatabaseConnection(pHostAndPort, pUserName, pPassword);
            htStringWithDatabaseConnections.put(sKey, oDbConn);
        }

        return (DatabaseConnection) oDbConn;
    }

    /**
     * Example: host "h:1", user "u", password "p" give "h:1&u&p". A null part appears as "null".
     */
    private static String getKey(String pHostAndPort, String pUserName, String pPassword)
    { return new StringBuffer(String.valueOf(pHostAndPort)).append('&').append(pUserName).append('&').append(pPassword).toString(); }

    /**
     * Returns a rmi-client ready for connecting towards the persistent provider
     * of <tt>cls</tt>. Can be called <b>asynchronously</b>.
     * @param cls Class to which the provider must be connected to.
     * @return The ready-for-use rmi client.
     * @throws Exception If something went wrong (at the server). The
     *     possibilities are posted with
     *     RMIClient.getRmiClient(String, String, String,
     *     String)
     * @see sellefen.rmi.client.RMIClient#getRmiClient(String, String, String, String)
     */
    public IRMIClient getDatabaseRMIClient(Class cls) throws Exception {
        return getRMIClient(getDatabaseRMIClassName(cls));
    }

    /**
     * Returns a rmi-client ready for connecting towards the persistent provider
     * of <tt>cls</tt>. Can be called <b>asynchronously</b>.
     * @param cls Class to which the provider must be connected to.
     * @return The ready-for-use rmi client.
     * @throws Exception If something went wrong (at the server). The
     *     possibilities are posted with
     *     RMIClient.getRmiClient(String, String, String,
     *     String)
     * @see sellefen.rmi.client.RMIClient#getRmiClient(String, String, String, String)
     */
    public IRMIClient getRMIClient(Class cls) throws Exception {
        return getRMIClient(cls.getName());
    }

    /**
     * Returns a rmi-client ready for connecting towards the persistent provider
     * of <tt>cls</tt>. Can be called <b>asynchronously</b>.
     * @param pClassName Name of class to which the provider must be connected to.
     * @return The ready-for-use rmi client.
     * @throws Exception If something went wrong (at the server). The
     *     possibilities are posted with
     *     RMIClient.getRmiClient(String, String, String,
     *     String)
     * @see sellefen.rmi.client.RMIClient#getRmiClient(String, String, String, String)
     */
    public IRMIClient getRMIClient(String pClassName) throws Exception {
        String sRMIURL = getCustomUrl(pClassName);

        // Without a custom url for this name, the connection's own host is used.
        if (!sellefen.util.Compiler.isSet(sRMIURL))
            sRMIURL = sHostAndPort;

        return RMIClient.getRmiClient(sRMIURL, pClassName, sUserName, sPassword);
    }

    /**
     * Returns the name of a class that contains the mixed name of
     * RMIDatabaseProvider and cls. Just e.g. cls=Animal would trigger the
     * string "sellefen.db.server.RMIDatabaseProvider&amp;Animal".
     * @param cls Class to identify.
     * @return The name starting with "sellefen.db.server.RMIDatabaseProvider&amp;".
     */
    private static String getDatabaseRMIClassName(Class cls) {
        return new StringBuffer("sellefen.db.server.RMIDatabaseProvider&").
            append(cls.getName()).toString();
    }

    /**
     * Returns the LoadedObjects data of the passing class <tt>cls</tt>. If no
     * entry exists, then a new LoadedObjects will be created.
     * @param cls Class for which objects the LoadedObjects data is requested.
     * @return LoadedObjects requested for passing class
     */
    private LoadedObjects getLoadedObjects(Class cls) {
        Object oLoadedObjects = htClassesWithLoadedObjects.get(cls);

        if (oLoadedObjects == null) {
            oLoadedObjects = new LoadedObjects();
            htClassesWithLoadedObjects.put(cls, oLoadedObjects);
        }

        return (LoadedObjects) oLoadedObjects;
    }

    /**
     * Flushes the database.
     * @throws Exception If something went wrong.
     */
    public void flush()
        throws Exception
    {
        // The provider is looked up by this class's own name. A custom url applies only if one was
        // set for DatabaseConnection.
        getRMIClient(getClass()).flush();
    }

    /**
     * Adds a new object to the database.
     * @param oObjectToAdd New object to add.
     * @return Database-position for the passing added object
     * @throws Exception If something went wrong (at the server).
     * @see #add(Object[])
     */
    public int add(Object oObjectToAdd)
        throws Exception
    {
        Object[] arObjects = {oObjectToAdd};
        return add(arObjects)[0];
    }

    /**
     * Adds new objects to the database.
     * @param arObjectsToAdd New objects to add. All elements have to be
     *     instances from the same class.
     * @return Array with the identifying ids of the new objects.
     * @throws Exception If something went wrong (at the server).
     */
    public int[] add(Object[] arObjectsToAdd)
        throws Exception
    {
        // An empty array returns an empty result without contacting the server or the listener.
        if (arObjectsToAdd.length > 0) {
            Object[] arParams = {arObjectsToAdd};
            int[] arPos;

            if (listener != null)
                listener.addingObjects(null, arObjectsToAdd);

            arPos = (int[]) getDatabaseRMIClient(
                arObjectsToAdd[0].getClass()).callSynchron("add", arParams);

            if (listener != null)
                listener.addedObjects(arPos);

            // The interface class is resolved by name once and kept in a static field. Failure to
            // find it is raised as NoClassDefFoundError.
            Class classIObjectWithId = DatabaseConnection.classIObjectWithId;
            if (classIObjectWithId == null) {
                try {
                    classIObjectWithId = Class.forName(
                        "sellefen.db.client.DatabaseConnection$" + "IObjectWithId");
                } catch (ClassNotFoundException exToCatch) {
                    throw new NoClassDefFoundError(exToCatch.getMessage());
                }

                DatabaseConnection.classIObjectWithId = classIObjectWithId;
            }

            // Only the first element's class is tested, and every element is then cast. All
            // elements must share that class, as the provider is also chosen by it.
            if (classIObjectWithId.isAssignableFrom(arObjectsToAdd[0].getClass()))
                for (int i = 0; i < arObjectsToAdd.length; i++)
                    ((IObjectWithId) arObjectsToAdd[i]).setId(arPos[i]);

            LoadedObjects lo = getLoadedObjects(arObjectsToAdd[0].getClass());
            // The cache is grown to the highest returned position before timestamps are written
            // there.
            lo.checkSize(VectorOfIntegers.getMinMax(arPos)[1]);

            // Timestamp 0 marks the new positions as not servable from cache. getObjects requires
            // a timestamp >= 1.
            for (int i = 0; i < arPos.length; i++)
                lo.vecTimeStamps.setElementAt(0, arPos[i]);

            return arPos;
        } else
            return new int[0];
    }

    /**
     * Adds new objects to the database.
     * <b> Attention: These types of the new objects are not used for choosing
     * the handler. Only the first item is used.</b>
     * @param arObjectsToAdd New objects to add. All elements have to be
     *     instances from the same class.
     * @throws Exception If something went wrong (at the server).
     */
    public void addAsynchron(Object[] arObjectsToAdd)
        throws Exception
    {
        // Only the first element's class chooses the provider. Nothing is cached and no ids are
        // set, as no positions are returned.
        if (arObjectsToAdd.length > 0) {
            if (listener != null)
                listener.addingObjects(null, arObjectsToAdd);

            getDatabaseRMIClient(arObjectsToAdd[0].getClass()).callAsynchron(
                "addAsynchron", new Object[] {arObjectsToAdd});
        }
    }

    /**
     * Removes the objects with the passing identifying ids from the local
     * cache of this class and of its superclasses implementing
     * IPersistentParent.
     * @param cls The class to which all passing positions belong. If the cache
     *     for this class contains no information to this position or the
     *     position is set to &lt;= 0, nothing is done.
     * @param arPositionsToClear Array with the identifying elements to clear.
     */
    public void clearCache(Class cls, int[] arPositionsToClear) {
        if (arPositionsToClear.length > 0) {
            LoadedObjects lo;

            // Clears the positions in this class's cache and then in each superclass, as long as
            // that superclass implements IPersistentParent.
            while (cls != null) {
                lo = getLoadedObjects(cls);
                for (int i = 0; i < arPositionsToClear.length; i++) {
                    // Positions <= 0, beyond the vectors, or already empty are skipped. A cleared
                    // slot gets timestamp 0 and is no longer marked for checking.
                    if ((arPositionsToClear[i] > 0) &&
                        (arPositionsToClear[i] < lo.vecObjects.size()) &&
                        (lo.vecObjects.elementAt(arPositionsToClear[i]) != null)) {
                        lo.vecObjects.setElementAt(
                            null, arPositionsToClear[i]);
                        lo.vecTimeStamps.setElementAt(
                            0, arPositionsToClear[i]);
                        lo.vecMustBeChecked.setElementAt(
                            false, arPositionsToClear[i]);
                    }
                }

                Class classIPersistentParent = DatabaseConnection.
                    classIPersistentParent;
                if (classIPersistentParent == null) {
                    try {
                        classIPersistentParent = Class.forName(
                            "sellefen.util." + "IPersistentParent");
                    } catch (ClassNotFoundException exToCatch) {
                        throw new NoClassDefFoundError(
                            exToCatch.getMessage());
                    }

                    DatabaseConnection.
                        classIPersistentParent = classIPersistentParent;
                }

                if (classIPersistentParent.isAssignableFrom(
                    cls.getSuperclass())) {
                    cls = cls.getSuperclass();
                } else {
                    cls = null;
                }
            }
        }
    }

    /**
     * Deletes the container with the identifying id <tt>iPos</tt>.
     * @param cls The class that belongs to the container with the the
     *     identifying id <tt>iPos</tt>.
     * @param iPos Identifying id of the container to delete.
     * @throws Exception If something went wrong (at the server).
     * @see #delete(Class, int[])
     */
    public void delete(Class cls, int iPos)
        throws Exception
    {
        // Negative positions are ignored here. Position 0 is still sent to the server.
        if (iPos > -1) {
            delete(cls, new int[] {iPos});
        }
    }

    /**
     * Deletes the containers with the identifying ids <tt>arPositions</tt>.
     * @param cls The class that belongs to the containers with the the array of
     *     the identifying ids <tt>arPositions</tt>.
     * @param arPositions The array of the identifying ids of the container to
     *     delete.
     * @throws Exception If something went wrong (at the server).
     */
    public void delete(Class cls, int[] arPositions)
        throws Exception
    {
        if (arPositions.length > 0) {
            Object[] arParams = {arPositions};

            if (listener != null)
                listener.deletingObjects(arPositions);

            getDatabaseRMIClient(cls).callSynchron("delete", arParams);

            if (listener != null)
                listener.deletedObjects(arPositions);

            // The cache is cleared only after a successful delete. A failed call leaves the cached
            // objects in place.
            clearCache(cls, arPositions);
        }
    }

    /**
     * Returns the identifying keys of all containers in the database that
     * contain the same <b>set</b> misc-data like <tt>oObjectWithFieldsToConsider</tt>.
     * E.g., if you would call this function with just an instance of an animal,
     * you will get the keys of all animal in the database. But if you would set
     * the age property to 5, you will get all animal with age 5 and probably
     * some animal that do not have an age value.
     * @param oObjectWithFieldsToConsider Object matching the request for which
     *        properties have set an value have to match.
     * @return The identifying keys of all matching containers.
     * @throws Exception If something went wrong (at the server).
     * @see #search(Object, String, String)
     */
    public int[] search(Object oObjectWithFieldsToConsider)
        throws Exception
    {
        return search(oObjectWithFieldsToConsider, null, null);
    }

    /**
     * Returns the identifying keys of all containers in the database that
     * contain the same <b>set</b> misc-data like <tt>oObjectWithFieldsToConsider</tt>.
     * E.g., if you would call this function with just an instance of an animal,
     * you will get the keys of all animal in the database. But if you would set
     * the age property to 5, you will get all animal with age 5 and probably
     * some animal that do not have an age value. Next to the specification of
     * the animal to find you can also add sql-like and/or-criteria, with or
     * without brackets.
     * @param oObjectWithFieldsToConsider Object matching the request for which
     *        properties have set an value have to match.
     * @param sCriteria Sql-like criteria, e.g. "age &lt; 5 and (sex =
     *        male or cost &gt; 5) or age &gt; 5"
     * @param sSortBy Sort-by-parameter for all resulting positions. If null,
     *        no sorting will be done
     * @return The identifying keys of all matching containers.
     * @throws Exception If something went wrong (at the server).
     * @see #search(Hashtable)
     */
    public int[] search(Object oObjectWithFieldsToConsider, String sCriteria, String sSortBy)
        throws Exception
    {
        Hashtable htColumnNamesWithObjects = new Hashtable();
        htColumnNamesWithObjects.put("", oObjectWithFieldsToConsider);

        // Null or empty criteria and sort values are left out of the table instead of being
        // stored.
        if (sCriteria != null && sCriteria.length() > 0)
            htColumnNamesWithObjects.put(SEARCH_CRITERIA, sCriteria);

        if (sSortBy != null && sSortBy.length() > 0)
            htColumnNamesWithObjects.put(SEARCH_SORT_BY, sSortBy);

        return search(htColumnNamesWithObjects);
    }

    /**
     * Returns the identifying keys of all containers in the database that
     * contain the same <b>set</b> misc-data like the instances saved in the
     * Hashtables of the passing hashtable. In the "and-case". E.g., if you would
     * call this function with a hashtable with just an instance of animal in
     * this hashtable, you will get the keys of all animal in the database. But
     * if you would add &lt; 5 as the sql criteria ("", animal), ("age", "&lt; 5") to
     * the hashtable, you will get all animals with age below 5.
     * @param htColumnNamesWithObjects Objects which stated properties to
     *     consider for the matching
     * @return The identifying keys of all matching containers.
     * @throws Exception If something went wrong (at the server).
     */
    public int[] search(Hashtable htColumnNamesWithObjects)
        throws Exception
    {
        return (int[]) searchAsObject(htColumnNamesWithObjects);
    }

    /**
     * Returns the result of the search as delivered by the server, e.g. the
     * array of all identifying positions of the found objects.
     * @param htColumnNamesWithObjects Hashtable with key-values to use as conditions
     * @return Result of the search at the server
     * @throws Exception If something went wrong with executing the search or (de)serialization
     * @see #search(Hashtable)
     */
    public Object searchAsObject(Hashtable htColumnNamesWithObjects)
        throws Exception
    {
        // The provider is chosen by the class of the object stored under the key "". Every search
        // table must contain that entry.
        Object oResult = getDatabaseRMIClient(
            htColumnNamesWithObjects.get("").getClass()).callSynchron(
            "searchAsObject", htColumnNamesWithObjects);

        return oResult;
    }

    /**
     * Searches <b>asynchronously</b> the identifying keys of all containers in
     * the database that contain the same <b>set</b> misc-data like the
     * instances saved in the passing hashtable. The result is passed to
     * <tt>pProcessor</tt>.
     * @param htColumnNamesWithObjects Objects which stated properties to
     *     consider for the matching
     * @param pProcessor Processor receiving the reply of the server.
     * @throws Exception If something went wrong (at the server).
     */
    public void searchAsynchron(Hashtable htColumnNamesWithObjects,
        IProcessorWithoutReturn pProcessor)
        throws Exception
    {
        // The reply is passed to pProcessor. The local cache is not touched.
        getDatabaseRMIClient(htColumnNamesWithObjects.get("").getClass()).callAsynchronWithReply(
            "search", new Object[] {htColumnNamesWithObjects}, pProcessor);
    }

    /**
     * Updates the containers with the identifying keys <tt>arPositionsToUpdate</tt>,
     * so that they get all filled properties of <tt>oNewValues</tt>. The values
     * of empty properties of <tt>oNewValues</tt> are ignored.
     * @param oNewValues Instance with the new values.
     * @param arPositionsToUpdate The identifying key of the container to update.
     * @throws Exception If something went wrong (at the server).
     * @see #update(Object, int[], String, boolean)
     */
    public void update(Object oNewValues, int[] arPositionsToUpdate)
        throws Exception
    {
        // An empty field list is passed on to the server unchanged.
        update(oNewValues, arPositionsToUpdate, "");
    }

    /**
     * Updates the containers with the identifying keys <tt>arPositionsToUpdate</tt>,
     * so that all properties of <tt>oNewValues</tt> get their new values.
     * @param oNewValues Instance with the new values.
     * @param arPositionsToUpdate The identifying key of the container to update.
     * @param sFieldsToUpdate Fields to update on positions or field-name,
     *        seperated with comma-sign
     * @throws Exception If something went wrong (at the server).
     * @see #update(Object, int[], String, boolean)
     */
    public void update(Object oNewValues, int[] arPositionsToUpdate, String sFieldsToUpdate)
        throws Exception
    {
        update(oNewValues, arPositionsToUpdate, sFieldsToUpdate, false);
    }

    /**
     * Updates the containers with the identifying keys <tt>arPositionsToUpdate</tt>,
     * so that all properties of <tt>oNewValues</tt> get their new values.
     * @param oNewValues Instance with the new values.
     * @param arPositionsToUpdate The identifying key of the container to update.
     * @param bAsynchron <tt>true</tt>: Makes an asynchron call.
     *        The server could return before the changes are done.
     *        <tt>false</tt>: Waits for the end of the method call at the
     *        server.
     * @param sFieldsToUpdate Fields to update seperated with comma-sign
     * @throws Exception If something went wrong (at the server).
     */
    public void update(Object oNewValues, int[] arPositionsToUpdate, String sFieldsToUpdate, boolean bAsynchron)
        throws Exception
    {
        Object[] arObjectsWithValuesInFields = {oNewValues};

        updateArray(arObjectsWithValuesInFields, arPositionsToUpdate, sFieldsToUpdate, bAsynchron);
    }

    /**
     * Main-Update-Method to update objects synchron or asynchron with using an array as update-objects.
     * @param arObjectsWithValuesInFields ObjectArray with update-objects
     * @param arPositionsToUpdate Positions to update data on for given update-objects
     * @param sFieldsToUpdate Field-names to update on given positions
     * @param bAsynchron Flag to decide how the server will be called (synchron=false or asynchron=true)
     * @throws Exception if something went wrong while executing server-action
     */
    public void updateArray(Object[] arObjectsWithValuesInFields, int[] arPositionsToUpdate, String sFieldsToUpdate, boolean bAsynchron)
        throws Exception
    {
        // With no positions nothing is sent, and the listener and cache stay untouched. The
        // provider is chosen by the class of the first update object.
        if (arPositionsToUpdate.length > 0) {
            Object[] arParams = {arObjectsWithValuesInFields, arPositionsToUpdate, sFieldsToUpdate};

            try {
                IRMIClient irmiClient = getDatabaseRMIClient(arObjectsWithValuesInFields[0].getClass());

                if (listener != null)
                    listener.updatingObjects(arPositionsToUpdate, arObjectsWithValuesInFields, sFieldsToUpdate);

                if (bAsynchron)
                    irmiClient.callAsynchron("updateArray", arParams);
                else
                    irmiClient.callSynchron("updateArray", arParams);

                if (listener != null)
                    listener.updatedObjects(arPositionsToUpdate, arObjectsWithValuesInFields, sFieldsToUpdate);
            } finally {
                // In finally, so the cached copies are dropped even when the server call or a
                // listener throws. With bAsynchron they are dropped before the server has applied
                // the change.
                clearCache(arObjectsWithValuesInFields[0].getClass(), arPositionsToUpdate);
            }
        }
    }

    /**
     * Loads the object at the passed position.
     * @param cls Class to find.
     * @param iPos Position of the object to load
     * @return The found object if position is greater 0. New instance of cls
     *         otherwise
     * @throws Exception If something went wrong (at the server).
     * @see #getObjects(Class, int[])
     */
    public Object getObject(Class cls, int iPos)
        throws Exception
    {
        // Positions below 1 give a new instance without a server call.
        if (iPos < 1)
            return cls.newInstance();
        else {
            int[] arPos = {iPos};
            return getObjects(cls, arPos)[0];
        }
    }

    /**
     * Loads all objects matching to the passing parameters.
     * @param oObjectWithFieldsToConsider The pattern-object with the listed
     *     criterias and you may also some strict criteria into the fields.
     * @param sCriteria Sql-like criteria-string:
     *      e.g.:"age &lt; 5 and (sex = male or cost &gt; 5) or age &gt; 5"
     * @param sSortBy Sort-by-parameter for all resulting positions. If
     *        empty, no sorting will be done
     * @return All objects matching to the passing criterias.
     * @throws Exception If something went wrong (at the server).
     * @see #search(Object, String, String)
     */
    public Object[] getObjects(Object oObjectWithFieldsToConsider,
        String sCriteria, String sSortBy)
        throws Exception
    {
        Hashtable htParams = new Hashtable();

        htParams.put("", oObjectWithFieldsToConsider);

        // Unlike search(Object, String, String), null criteria or sort strings are not accepted
        // here.
        if (sCriteria.length() > 0)
            htParams.put(DatabaseConnection.SEARCH_CRITERIA, sCriteria);

        if (sSortBy.length() > 0)
            htParams.put(DatabaseConnection.SEARCH_SORT_BY, sSortBy);

        return getObjects(htParams);
    }

    /**
     * Loads all objects matching to the passing parameters.
     * @param htParams The pattern-objects with the listed criterias and you may
     *     also some strict criteria into the fields.
     * @return All objects matching to the passing criterias.
     * @throws Exception If something went wrong (at the server).
     */
    public Object[] getObjects(Hashtable htParams)
        throws Exception
    {
        return getObjects(htParams.get("").getClass(), search(htParams));
    }

    /**
     * This method loads all specified objects and returns them as array.
     * @param cls Specification of the class to get.
     * @param arIndices Indices (ids) of the objects to load.
     * @return Array with the loaded objects. A index that does not identify a
     *     value of the passing class contains a instance of a empty value of
     *     the passing class. Must be post-casted to cls manually.
     * @throws Exception If somenthing went wrong (at the server).
     */
    public Object[] getObjects(Class cls, int[] arIndices)
        throws Exception
    {
        if (arIndices.length > 0) {
            if (listener != null)
                listener.gettingObjects(arIndices);

            Object[] arReturnObjecs = new Object[arIndices.length];

            int[] arNewLoadedObjectPos = loadObjectsSynchron(cls, arIndices);
            LoadedObjects lo = getLoadedObjects(cls);

            if (arNewLoadedObjectPos.length > 0) {
                Class classIPersistentParent = DatabaseConnection.
                    classIPersistentParent;
                if (classIPersistentParent == null) {
                    try {
                        classIPersistentParent = Class.forName(
                            "sellefen.util." + "IPersistentParent");
                    } catch (ClassNotFoundException exToCatch) {
                        throw new NoClassDefFoundError(
                            exToCatch.getMessage());
                    }

                    DatabaseConnection.
                        classIPersistentParent = classIPersistentParent;
                }

                // Freshly loaded objects are mirrored into the cache of the direct superclass when
                // that superclass implements IPersistentParent. Timestamps are read first, because
                // the superclass cache is cleared and resized before the copy.
                if (classIPersistentParent.isAssignableFrom(cls.getSuperclass())) {
                    int[] arNewLoadedObjectsTimestamp = new int[arNewLoadedObjectPos.length];
                    int iMaxPos = 0;

                    for (int i = 0; i < arNewLoadedObjectsTimestamp.length; i++) {
                        iMaxPos = Math.max(iMaxPos, arNewLoadedObjectPos[i]);

                        // A position beyond the timestamp vector keeps timestamp 0 in the copy.
                        if (arNewLoadedObjectPos[i] < lo.vecTimeStamps.size())
                            arNewLoadedObjectsTimestamp[i] =
                                lo.vecTimeStamps.elementAt(arNewLoadedObjectPos[i]);
                    }

                    LoadedObjects super_lo = getLoadedObjects(cls.getSuperclass());

                    // Clearing walks up from the superclass through every IPersistentParent
                    // ancestor. So the same positions are dropped further up the chain, while only
                    // the direct superclass receives the new objects.
                    clearCache(cls.getSuperclass(), arNewLoadedObjectPos);
                    super_lo.checkSize(iMaxPos);

                    for (int i = 0; i < arNewLoadedObjectPos.length; i++) {
                        super_lo.vecObjects.setElementAt(
                            lo.vecObjects.elementAt(arNewLoadedObjectPos[i]),
                            arNewLoadedObjectPos[i]);
                        super_lo.vecTimeStamps.setElementAt(
                            arNewLoadedObjectsTimestamp[i],
                            arNewLoadedObjectPos[i]);
                    }
                }
            }

            Class classIObjectWithId = DatabaseConnection.classIObjectWithId;
            if (classIObjectWithId == null) {
                try {
                    classIObjectWithId = Class.forName(
                        "sellefen.db.client.DatabaseConnection" +
                        "$IObjectWithId");
                } catch (ClassNotFoundException exToCatch) {
                    throw new NoClassDefFoundError(exToCatch.getMessage());
                }

                DatabaseConnection.classIObjectWithId = classIObjectWithId;
            }

            boolean bIsLoadable = classIObjectWithId.isAssignableFrom(cls);
            for (int i = 0; i < arIndices.length; i++) {
                // An object is taken from the cache only if the position is >= 1, the slot is
                // non-null and its timestamp is >= 1. A slot reset to timestamp 0, as add and
                // clearCache do, yields a new empty instance instead. Every position >= 1 lies
                // inside the vectors here, because loadObjectsSynchron resized them for the
                // positions it loaded.
                if ((arIndices[i] >= 1) &&
                    (lo.vecObjects.elementAt(arIndices[i]) != null) &&
                    (lo.vecTimeStamps.elementAt(arIndices[i]) >= 1)) {
                    arReturnObjecs[i] = lo.vecObjects.elementAt(arIndices[i]);
                    // The id is set on the cached instance itself. Every caller receiving that
                    // cached object sees the same id.
                    if (bIsLoadable)
                        ((IObjectWithId) arReturnObjecs[i]).setId(arIndices[i]);
                } else
                    arReturnObjecs[i] = cls.newInstance();
            }

            if (listener != null)
                listener.gotObjects(arIndices, arReturnObjecs);

            return arReturnObjecs;
        } else
            return new Object[0];
    }

    /**
     * Marks all cached objects with the specified indeces, so that their
     * timestamps are checked with the next periodic run. Objects whose
     * timestamps have changed are then removed from the cache.
     * @param cls Class of the objects.
     * @param arIndices Indeces of the objects to check.
     */
    public void checkTimestampsAsynchron(Class cls, int[] arIndices) {
        // Only marks positions that are already cached. The check itself happens in the next run
        // of the periodic runnable.
        if (arIndices.length > 0) {
            LoadedObjects lo = getLoadedObjects(cls);
            for (int i = 0; i < arIndices.length; i++) {
                if ((arIndices[i] > 0) && (arIndices[i] < lo.vecObjects.size()) &&
                    (lo.vecObjects.elementAt(arIndices[i]) != null))
                    lo.vecMustBeChecked.setElementAt(true, arIndices[i]);
            }
        }
    }

    /**
     * Loads the object with the passed identifying keys <tt>arPositionsToLoad</tt>.
     * The objects will be loaded <b>asynchronously</b>, so you may received
     * out-data objects.
     * @param cls Class to find.
     * @param arPositionsToLoad Identifying keys of the object to load. Already
     *     loaded elements are only marked for a timestamp check.
     * @throws Exception Something went wrong (at the server).
     */
    public void loadObjectsAsynchron(Class cls, int[] arPositionsToLoad)
        throws Exception
    {
        if (arPositionsToLoad.length > 0) {
            LoadedObjects lo = getLoadedObjects(cls);

            arPositionsToLoad = getPosToLoad(lo, arPositionsToLoad, cls);

            // When every position is cached or invalid, no request is made. The reply handler
            // writes into the cache when it arrives.
            if (arPositionsToLoad.length > 0) {
                getDatabaseRMIClient(cls).callAsynchronWithReply(
                    "getObjectsWithTimestamps",
                    new Object[] {arPositionsToLoad},
                    new AsynchronProcessor(lo, arPositionsToLoad));
            }
        }
    }

    /**
     * Splits the requested positions. Positions <= 0 are dropped. Positions already cached with a
     * non-null object are only marked for the next periodic timestamp check. All others are
     * returned for loading.
     */
    private int[] getPosToLoad(LoadedObjects lo, int[] arPositionsToLoad, Class cls) {
        VectorOfIntegers vecPosToLoad = new VectorOfIntegers();
        VectorOfIntegers vecIdsToCheck = new VectorOfIntegers();

        for (int i = 0; i < arPositionsToLoad.length; i++) {
            if (arPositionsToLoad[i] > 0) {
                if ((arPositionsToLoad[i] < lo.vecObjects.size()) &&
                    (lo.vecObjects.elementAt(arPositionsToLoad[i]) != null))
                    vecIdsToCheck.add(arPositionsToLoad[i]);
                else
                    vecPosToLoad.add(arPositionsToLoad[i]);
            }
        }

        if (vecIdsToCheck.size() > 0)
            checkTimestampsAsynchron(cls, vecIdsToCheck.getArray());

        // Positions are deduplicated by marking each one in a boolean array offset by the smallest
        // position, keeping the first occurrence. For example, {7, 5, 7} gives min 5 and max 7, an
        // array of length 3, and the result {7, 5}. The array size is max - min + 1, so widely
        // spread positions allocate a correspondingly large array.
        if (vecPosToLoad.size() > 0) {
            arPositionsToLoad = vecPosToLoad.getArray();
            int[] arMinMax = VectorOfIntegers.getMinMax(arPositionsToLoad);
            int iMin = arMinMax[0];
            int iMax = arMinMax[1];
            boolean[] arExists = new boolean[iMax - iMin + 1];

            vecPosToLoad.clear();

            // remove duplicate positions
            for (int i = 0; i < arPositionsToLoad.length; i++) {
                if (!arExists[arPositionsToLoad[i] - iMin]) {
                    arExists[arPositionsToLoad[i] - iMin] = true;
                    vecPosToLoad.add(arPositionsToLoad[i]);
                }
            }

            // The cache vectors must reach index iMax before the reply is written.
            // AsynchronProcessor.process and the lookup loop in getObjects index them directly by
            // position.
            lo.checkSize(iMax);
        }

        return vecPosToLoad.getArray();
    }

    private int[] loadObjectsSynchron(Class cls, int[] arPositionsToLoad)
        throws Exception
    {
        // Returns the positions actually fetched from the server, or an empty array when all were
        // cached or invalid.
        if (arPositionsToLoad.length > 0) {
            LoadedObjects lo = getLoadedObjects(cls);

            arPositionsToLoad = getPosToLoad(lo, arPositionsToLoad, cls);

            if (arPositionsToLoad.length > 0) {
                AsynchronProcessor ap = new DatabaseConnection.AsynchronProcessor(
                    lo, arPositionsToLoad);

                ap.process(getDatabaseRMIClient(cls).callSynchron(
                    "getObjectsWithTimestamps", arPositionsToLoad));

                return arPositionsToLoad;
            } else
                return new int[0];
        } else
            return new int[0];
    }

    /**
     * Writes a getObjectsWithTimestamps reply into one class's cache. Used both for synchronous
     * loading and as the reply handler of asynchronous loading.
     */
    static class AsynchronProcessor
        implements IProcessorWithoutReturn
    {
        static final long serialVersionUID = 453825924;
        LoadedObjects lo;
        int[] arPositionsToLoad;

        AsynchronProcessor(LoadedObjects lo, int[] arPositionsToLoad) {
            this.lo = lo;
            this.arPositionsToLoad = arPositionsToLoad;
        }

        /**
         * The reply is a two-element array of objects and timestamps, parallel to
         * arPositionsToLoad. Element i is stored at arPositionsToLoad[i], so the positions must be
         * passed in the order they were sent. Relies on getPosToLoad having sized the vectors.
         */
        public void process(Object oResult) {
            Object[] arResult = (Object[]) oResult;
            Object[] arNewLoadedObjects = (Object[]) arResult[0];
            int[] arNewLoadedObjectsTimestamp = (int[]) arResult[1];

            for (int i = 0; i < arNewLoadedObjects.length; i++) {
                lo.vecTimeStamps.setElementAt(
                    arNewLoadedObjectsTimestamp[i],
                    arPositionsToLoad[i]);
                lo.vecObjects.setElementAt(
                    arNewLoadedObjects[i], arPositionsToLoad[i]);
            }
        }
    }

    /**
     * Adds a new criteria to the passed old criteria.
     * @param sOldCriteria Old criteria to be expanded.
     * @param sNewCriteria New criteria to add.
     * @param bWithOr if true add new criteria with "or", "and" otherwise.
     * @return The old criteria expanded with the new criteria. Is set in
     *     brackets if an OR/And has been found in the old criteria. Each
     *     criteria is stripped before adding
     */
    public static String addCriteria(String sOldCriteria,
        String sNewCriteria, boolean bWithOr)
    {
        // A null old criteria counts as empty. With "and" only the bracketed new criteria is
        // returned. sNewCriteria must not be null.
        if (sOldCriteria == null)
            sOldCriteria = "";
        else
            sOldCriteria = applyBraces(sOldCriteria);

        sNewCriteria = applyBraces(sNewCriteria);

        // Example: old "(a = 1 or b = 2)", new "c = 3" gives "((a = 1 or b = 2) or c = 3)". The
        // result is bracketed as a whole whenever the old criteria is not empty.
        if (bWithOr && (sOldCriteria.length() > 0))
            return new StringBuffer("(").append(sOldCriteria).append(" or ").
                append(sNewCriteria).append(')').toString();
        else if (bWithOr)
            return applyBraces(new StringBuffer(sOldCriteria).append(" or ").
                append(sNewCriteria).toString());
        else {
            // A non-empty old criteria is appended after the new one with "and", unless it already
            // starts with "or ". Example: old "a = 1 or b = 2", new "c = 3" gives "c = 3 and (a =
            // 1 or b = 2)". An "or" added to a null old criteria yields "or c = 3", which a later
            // "and" call appends as "d = 4 or c = 3".
            if (sOldCriteria.length() > 0)
                sOldCriteria = new StringBuffer(" ").append(
                    (sOldCriteria.trim().startsWith("or "))? sOldCriteria :
                    new StringBuffer("and ").append(sOldCriteria).toString()).toString();

            return new StringBuffer(sNewCriteria).append(sOldCriteria).toString();
        }
    }

    /**
     * Adds new criteria to the existing criteria-entry of given hashtable and
     * stores the combined criteria in the hashtable.
     * @param ht Parameter-table of database-query
     * @param sNewCriteria New criteria to add.
     * @param bWithOr If true, OR-condition will be used else default AND-condition
     */
    public static void addCriteria(Hashtable ht, String sNewCriteria, boolean bWithOr) {
        String sOldCriteria = (String) ht.get(SEARCH_CRITERIA);
        ht.put(SEARCH_CRITERIA, addCriteria(sOldCriteria, sNewCriteria, bWithOr));
    }

    /**
     * Brackets a criteria only if it does not start with '(' and contains " or " or " and " after
     * its first character. The result is trimmed after bracketing. Example: "a = 1 or b = 2" gives
     * "(a = 1 or b = 2)", while "a = 1" stays unchanged.
     */
    private static String applyBraces(String sCriteria) {
        if ((sCriteria.length() > 0) && (sCriteria.charAt(0) != '(') &&
            ((sCriteria.indexOf(" or ") > 0) || (sCriteria.indexOf(" and ") > 0)))
            sCriteria = new StringBuffer(String.valueOf('(')).append(sCriteria).append(')').toString();
        return sCriteria.trim();
    }

    /**
     * Called by the periodic runnable: Checks whether server data of the
     * marked cached objects has changed (of this connection)
     */
    public void run() {
        try {
            Enumeration eClasses = htClassesWithLoadedObjects.keys();

            while (eClasses.hasMoreElements()) {
                final Class curCl = (Class) eClasses.nextElement();
                final LoadedObjects lo = (LoadedObjects)
                    htClassesWithLoadedObjects.get(curCl);

                final VectorOfIntegers vecPosToCheck = new VectorOfIntegers();

                // Flags are reset while collecting, before the request is sent. So a position is
                // asked for once per run unless it is marked again.
                for (int i = 0; i < lo.vecMustBeChecked.size(); i++) {
                    if (lo.vecMustBeChecked.elementAt(i)) {
                        vecPosToCheck.add(i);
                        lo.vecMustBeChecked.setElementAt(false, i);
                    }
                }

                if (vecPosToCheck.size() > 0) {
                    // The positions are fixed in vecPosToCheck, which the reply handler reads
                    // later. The reply's timestamps are matched to it index by index.
                    Object[] arParams = {vecPosToCheck.getArray()};

                    getDatabaseRMIClient(curCl).callAsynchronWithReply(
                        "getTimeStamps", arParams,
                        new IProcessorWithoutReturn()
                    {
                        public void process(Object oResult) {
                            if (oResult instanceof int[]) {
                                int[] arNewTimeStamps = (int[]) oResult;
                                VectorOfIntegers vecIdsToClear = new VectorOfIntegers();

                                // Any position whose cached timestamp differs from the server's is
                                // removed from the cache of that class and its IPersistentParent
                                // ancestors. It is loaded again on the next request.
                                for (int i = 0; i < arNewTimeStamps.length; i++) {
                                    if (lo.vecTimeStamps.elementAt(
                                        vecPosToCheck.elementAt(i)) != arNewTimeStamps[i]) {
                                        vecIdsToClear.add(vecPosToCheck.
                                            elementAt(i));
                                    }
                                }

                                DatabaseConnection.this.clearCache(curCl, vecIdsToClear.getArray());
                            }
                        }
                    });
                }
            }
        }
        catch (Exception ex) {
            // Failures of one run are handed to the default processor, so the wait-time check
            // below still runs.
            ConnectionToServer.getDefaultProcessor().process(ex);
        }

        // LAST_WAIT_TIME is static, shared by all connections. When the server wait time changes,
        // every existing connection is registered again with the period derived from the new value.
        if (LAST_WAIT_TIME != ConnectionToServer.getWaitTime()) {
            LAST_WAIT_TIME = ConnectionToServer.getWaitTime();
            Enumeration eConnections = htStringWithDatabaseConnections.elements();
            while (eConnections.hasMoreElements())
                ((DatabaseConnection) eConnections.nextElement()).recreatePeriodicRunnable();
        }
    }

    /**
     * Returns the timestamp of a given object. The cached timestamp is used if
     * present, otherwise it is requested from the server.
     * @param cls Class of queried instance
     * @param idInstance Position of queried instance in database
     * @return Timestamp of passed instance
     * @throws Exception If something went wrong with server-action
     */
    public int getTimeStamp(Class cls, int idInstance)
        throws Exception
    {
        if (idInstance > 0) {
            LoadedObjects lo = getLoadedObjects(cls);
            // A position inside the cached range returns the cached value if it is >= 1. Positions
            // beyond it or with an empty (0) slot are asked from the server.
            if ((lo == null) || (lo.vecTimeStamps == null) || (idInstance >= lo.vecTimeStamps.size()) ||
                (lo.vecTimeStamps.elementAt(idInstance) < 1))
                return ((int[]) getDatabaseRMIClient(cls).callSynchron(
                    "getTimeStamps", new int[] {idInstance}))[0];
            else
                return lo.vecTimeStamps.elementAt(idInstance);
        } else
            return 0;
    }

    /** Returns the values from the database for the given positions.
     * @param cls Class of elements.
     * @param fieldName Name of field to read.
     * @param arrayWithPositionsAndFieldValues Positions of the elements in the database.
     * @return Result of the server, or null if no positions are passed.
     * @throws Exception If something went wrong with server-action
     */
    public Object getArrayFromPos(Class cls, String fieldName, int[] arrayWithPositionsAndFieldValues)
        throws Exception
    {
        // An empty position array returns null without a server call.
        if (arrayWithPositionsAndFieldValues.length > 0)
            return getDatabaseRMIClient(cls).callSynchron("getArrayFromPositions",
                                                          fieldName, arrayWithPositionsAndFieldValues);
        else
            return null;
    }

    /** Tells whether the field is set.
     * @param fieldName Name of field to check.
     * @param sFieldsToCheck Fields to search for the field.
     * @return Whether the field is setted in sFieldsToCheck.
     */
    public static boolean fieldIsSet(String fieldName, String sFieldsToCheck) {
        int iPosition;
        boolean found = false;

        // A null list means no field is set. The UPDATE_ALL_FIELDS marker means every field is
        // set.
        if (sFieldsToCheck != null) {
            found = sFieldsToCheck.equals(UPDATE_ALL_FIELDS);
            if (!found) {
                // A name at the end is matched by suffix, elsewhere by "name,". The match must
                // start the list or follow ',' or ' '. Example: "age" in "name, age" is found at
                // index 6, preceded by ' '. "me" in "name,age" is found at index 2, preceded by
                // 'a', so it is not set.
                if (sFieldsToCheck.endsWith(fieldName))
                    found = isFieldStart(sFieldsToCheck, sFieldsToCheck.length() - fieldName.length());
                if (!found) {
                    iPosition = sFieldsToCheck.indexOf(new StringBuffer(String.valueOf(fieldName)).append(',').toString());
                    if (iPosition > -1)
                        found = isFieldStart(sFieldsToCheck, iPosition);
                }
            }
        }
        return found;
    }

    /**
     * Tells whether iPosition starts the list or follows ',' or ' '.
     */
    private static boolean isFieldStart(String sFieldsToCheck, int iPosition) {
        return (iPosition == 0) || (sFieldsToCheck.charAt(iPosition - 1) == ',') ||
            (sFieldsToCheck.charAt(iPosition - 1) == ' ');
    }

    /**
     * Returns the formatted host-and-port string of this database-connection.
     * @return The host and port
     */
    public String getHostAndPort()
    { return sHostAndPort; }

    /**
     * Removes all positions from <tt>arAllPositions</tt> that are also set in
     * <tt>arPositionsToAvoid</tt>.
     * @param cls Class of the objects to be filtered object at
     *     <tt>arAllPositions</tt>
     * @param arPositionsToAvoid Positions to filter. If empty, no filtering is done
     * @param arAllPositions All the positions that should be filtered.
     * @return The not-found positions.
     * @throws Exception if something went wrong with executing the database-action.
     */
    public int[] filterPositions(Class cls, int[] arPositionsToAvoid, int[] arAllPositions)
        throws Exception
    {
        // If either array is empty, arAllPositions itself is returned, not a copy.
        if ((arAllPositions.length > 0) && (arPositionsToAvoid.length > 0))
            return (int[]) getDatabaseRMIClient(cls).callSynchron(
                "filterPositions", new Object[] {arPositionsToAvoid, arAllPositions});
        else
            return arAllPositions;
    }

    /**
     * Returns a hashtable with an instance for start-time and an instance with fixed end-time.
     * @param dTo Date to set as criteria-value to DateField of oFromObject-table-entry to search to
     * @param oFromObject Search-table instance for finding container-values to use
     * @param sDateFieldName Field name of property, that is of date-type and must be searched of range
     * @return Table which can be used to search in database, containing the from-object with a
     * greater-criteria and a nested table with the to-object with a smaller-criteria
     */
    public static Hashtable getDateFromToHashtable(Date dTo, Object oFromObject, String sDateFieldName)
        throws Exception
    {
        Hashtable htFromTo = new Hashtable();
        htFromTo.put("", oFromObject);
        final Hashtable htTo = new Hashtable();
        // The class needs a no-argument constructor. sDateFieldName must name a public field, as
        // getField finds only public ones.
        final Object oToObject = oFromObject.getClass().newInstance();
        oToObject.getClass().getField(sDateFieldName).set(oToObject, dTo);
        htTo.put("", oToObject);
        htFromTo.put(".", htTo);
        // Example: field "start" gives "start>" in the outer table and "start<" in the table
        // nested under ".".
        htFromTo.put(DatabaseConnection.SEARCH_CRITERIA, new StringBuffer(sDateFieldName).append(DatabaseConnection.COMPARATOR_GREATER).toString());
        htTo.put(DatabaseConnection.SEARCH_CRITERIA, new StringBuffer(sDateFieldName).append(DatabaseConnection.COMPARATOR_SMALLER).toString());
        return htFromTo;
    }

    /**
     * Returns a "free" key for the passing hashtable, i.e. one that is not
     * already used. Dots are appended to <tt>pKey</tt> until the key is free.
     * @param pKey Old key to expand to be sure that it is not already given.
     * @param ht Hashtable for which the key is created.
     * @return The Key
     */
    public static final String getFreeKey(String pKey, Hashtable ht) {
        // Example: with "x" and "x." already present, "x.." is returned.
        while (ht.containsKey(pKey))
            pKey = new StringBuffer(pKey).append(".").toString();
        return pKey;
    }

    /**
     * Destroys the periodic-Runnable and removes the database connection from
     * list of existing connections
     */
    public void exit() {
        ThreadsPool.removePeriodicRunnable(this);
        // The key is rebuilt from the stored formatted host, user and password, so it matches the
        // one used by getDbConn.
        htStringWithDatabaseConnections.remove(getKey(sHostAndPort, sUserName, sPassword));
    }

    /**
     * Returns an array of positions of elements that have changed since the
     * given timestamp.
     * @param cls Class of changed elements
     * @param iStampOffset Timestamp to compare with
     * @param defaultState Flag forwarded to the server
     * @return Changed elements
     * @throws Exception If something went wrong with server-action
     */
    public int[] getChangedPositions(Class cls, int iStampOffset, boolean defaultState)
        throws Exception
    {
        return (int[])getDatabaseRMIClient(cls).callSynchron("getChangedPositions", new Integer(iStampOffset), new Boolean(defaultState));
    }

    /**
     * Must be implemented from instances, which will be requested by this database-connection
     * with the possibility to set the position of database.
     */
    public static interface IObjectWithId
    {
        /** Sets identifying position of the instance in database.
         * @param id Identifying position to set
         */
        public void setId(int id);

        /** Returns identifying position of the instance in database.
         * @return Identifying position
         */
        public int getId();
    }
}
