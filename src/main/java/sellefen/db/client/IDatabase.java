/*
 * Declares an object store addressed by integer positions. Objects of one class are added,
 * updated, deleted, searched and sorted by position, with per-position timestamps, column access,
 * a listener and a parent database. The nested Factory finds an instance either by class, through
 * RMIDatabaseProvider, or by class name, from a name table that is built lazily.
 */
package sellefen.db.client;

import sellefen.db.server.Database;
import sellefen.db.server.RMIDatabaseProvider;
import sellefen.util.Compiler;
import sellefen.util.HandledException;

import java.util.Hashtable;

public interface IDatabase {
	public Class getClassOfObjects();
	public int[] getExistingPositions();
	public void addAsynchron(Object[] arAddValues);
	public int addObject(Object objectToAdd) throws Exception;
	public int[] add(Object[] arAddValues) throws Exception;
	public void add(Object[] arAddValues, final int[] arExistingPositions) throws Exception;
	public void delete(int[] arPositions) throws Exception;
	public void updateTimestamps(int[] arPositions);
	public int[] getUniqueExistingPositions(final int[] arPositions);
	public boolean isPositionExisting(int iPosition);
	public void update(Object objectToUpdate, int[] arObjectPositions, final String sFieldsToUpdate)
		throws Exception;
	public void updateArray(Object[] arUpdateValues, int[] arObjectPositions, final String sFieldsToUpdate)
		throws Exception;
	public Object getObject(int iPosition) throws Exception;
	public Object[] getObjects(final int[] arPositions) throws Exception;
	public Object getObjectsWithTimestamps(int[] arSelection) throws Exception;
	public int[] search(Object objectToSearch) throws Exception;
	public int[] search(Object objectToSearch, final String sExceptionClass, final String sFieldsToSearch)
		throws Exception;
	public int[] search(Hashtable htColumnNamesWithSearchValues) throws Exception;
	public Object searchAsObject(Hashtable htColumnNamesWithSearchValues) throws Exception;
	public int[] getSortedPositions(
			final int[] arSelection,
			final Hashtable htColumnNamesWithSortOrder) throws Exception;
	public IColumn getColumn(String sFieldName);
	public int[] getTimeStamps(final int[] arPositions);
	public int[] mergePositions(int[] arAddPositions, int[] arRemovePositions, final boolean bNoUpdate);
	public void setListener(IDatabaseListener listener);
	public IDatabaseListener getListener();
	public int[] filterPositions(final int[] arTransactionPositions, final int[] arFilter);
	public int getMaxSize();
	public int size();
	public Hashtable getColumnNamesWithValues(final int[] arPositions, boolean bSortPositions);
	public long getLastChanged();
	public IDatabase getParentDatabase();
	public void addTransactionedClass(final Class classOfObjects) throws Exception;
	public Object getSynchronizationObject();
	public int[] getSortedPositions(final int[] arSelection, final String sSortBy) throws Exception;
	public void reorganizePositions(final int[] iArray, final int[] iNewPositions) throws Exception;
	public Object getArrayFromPositions(String sFieldName, int[] arPositions);
	public int[] addSilent(Hashtable htColumnNamesWithValues) throws Exception;
	public int[] getChangedPositions(int arTimestamps, boolean bEquals);

	public final static class Factory {
		/**
		 * Maps both the full and the simple class name of each database's object class to that
		 * database. It is filled on the first lookup by name.
		 */
		private static final Hashtable htClassNameWithDatabase = new Hashtable();

		/**
		 * This lookup is unsynchronized and does not use the name table. The provider's result is
		 * cast to IDatabase, so a result of another type raises ClassCastException.
		 */
		public static IDatabase getDatabase(final Class classOfObjects) throws Exception {
			return (IDatabase)RMIDatabaseProvider.getDatabase(classOfObjects);
		}

		/**
		 * Synchronized, so the one-time filling of the table cannot interleave with lookups from
		 * other threads.
		 */
		public static synchronized IDatabase getDatabase(final String sClassname) throws Exception {
			// The table is filled only while it is empty, so databases that
			// Database.getAllDatabases would return after the first fill are never added. If that
			// call returns no databases, the fill is retried on every call.
			if (htClassNameWithDatabase.size() == 0) {
				IDatabase[] arDb	= Database.getAllDatabases();
				// add class names. With simpleclassname and full classname
				for (int i = 0; i < arDb.length; i++) {
					htClassNameWithDatabase.put(
						arDb[i].getClassOfObjects().getName(),
						arDb[i]);
					// If two classes share a simple name, the database later in the array
					// overwrites the earlier one's entry under that name. Full names still reach
					// both.
					htClassNameWithDatabase.put(
						Compiler.getSimpleClassName(arDb[i].getClassOfObjects()),
						arDb[i]);
				}

			}

			// Hashtable.get throws NullPointerException for a null name, so a null sClassname
			// never reaches the check below.
			IDatabase curDb	= (IDatabase)htClassNameWithDatabase.get(sClassname);
			// A name that matches neither the full nor the simple form gives a HandledException
			// that names it.
			if (curDb == null) throw new HandledException("Table not found: " + sClassname);
			return curDb;
		}
	}

}
