/*
 * Abstract base for column storage that keeps an undo log while its database is in a transaction.
 * The add, update and delete methods here only log and mark the database changed: added positions
 * are logged for later deletion, and the current values of updated or deleted positions are read
 * through getArrayFromPositions before they change. rollbackTransaction replays the logs through
 * the same overridable methods and then clears them, while comitTransaction only clears them.
 * Comparison, uniqueness and string access are built on abstract per-type primitives such as
 * isSmaller, isGreater, getArray and getStringFromPosition(int, Object).
 */
package sellefen.db.server;

import sellefen.db.client.IColumn;
import sellefen.db.client.IDatabase;
import sellefen.util.Compiler;
import sellefen.util.HandledException;
import sellefen.util.VectorOfIntegers;
import sellefen.util.VectorOfObjects;

import java.lang.reflect.Field;

public abstract class Column implements IColumn {
	/**
	 * Field and db are transient, so after deserialization they are null until init runs again.
	 * getFieldName tolerates a null field, but most other methods dereference db.
	 */
	transient protected Field field;
	transient private Database db;
	/**
	 * These are undo logs, filled only during a transaction. Update positions and update values
	 * are parallel lists, as are add positions and add values: index i in one matches index i in
	 * the other.
	 */
	transient private VectorOfObjects vecRollbackDeletePositions;
	transient private VectorOfObjects vecRollbackUpdatePositions;
	transient private VectorOfObjects vecRollbackUpdateValues;
	transient private VectorOfObjects vecRollbackAddPositions;
	transient private VectorOfObjects vecRollbackAddValues;
	transient private boolean bIsOutOfSync = false;

	/**
	 * Must run before any add, update or delete, because those methods use the log vectors and db.
	 */
	protected void init(Field field, Database db) {
		this.field	= field;
		this.db	= db;
		this.vecRollbackDeletePositions = new VectorOfObjects();
		this.vecRollbackUpdatePositions	= new VectorOfObjects();
		this.vecRollbackUpdateValues	= new VectorOfObjects();
		this.vecRollbackAddPositions	= new VectorOfObjects();
		this.vecRollbackAddValues		= new VectorOfObjects();
	}

	public IDatabase getDatabase() {
		return db;
	}

	/**
	 * Package-private. Discards every undo log, so a later rollback has nothing to undo.
	 */
	final void comitTransaction() {
		vecRollbackDeletePositions.clear();
		vecRollbackUpdatePositions.clear();
		vecRollbackUpdateValues.clear();
		vecRollbackAddPositions.clear();
		vecRollbackAddValues.clear();
	}

	/**
	 * Needs field set by init, otherwise field.getName() throws NullPointerException instead of
	 * the HandledException.
	 */
	protected void throwUnsupportedException() throws HandledException {
		throw new HandledException("Operation not supported: " + field.getName());
	}

	/**
	 * Replay order matters. Deleted values are restored first. Updates are undone newest first, so
	 * if a position was updated twice with old values v0 then v1, v1 is written and then v0,
	 * leaving v0. Positions added in the transaction are removed last. If the database is still in
	 * a transaction, the replay calls log again, and the final comitTransaction clears those new
	 * entries along with the old ones.
	 */
	final void rollbackTransaction() {
		int i;
		// das rückgängig machen der löschungen
		for (i = 0; i < vecRollbackAddPositions.size(); i++) {
			addValuesFromArray(
				vecRollbackAddValues.elementAt(i),
				(int[])vecRollbackAddPositions.elementAt(i));
		}
		// der updatevorgang
		for (i = vecRollbackUpdatePositions.size() - 1; i > -1; i--) {
			updateValues(
				vecRollbackUpdateValues.elementAt(i),
				(int[])vecRollbackUpdatePositions.elementAt(i));
		}
		// das rückgängig machen der hinzufügungen
		for (i = 0; i < vecRollbackDeletePositions.size(); i++) {
			delete((int[])vecRollbackDeletePositions.elementAt(i));
		}
		// und das vecRollback schließlich begehen (löschen)
		comitTransaction();
	}

	/**
	 * Positions logged here are deleted again on rollback, so the value array is not logged. Empty
	 * position arrays and a column without a database are ignored.
	 */
	public void addValuesFromArray(Object arrayToCast, int[] arPositions) {
		if (arPositions.length > 0) {
			if (db != null) {
				if (db.isInTransaction()) {
					this.vecRollbackDeletePositions.addElement(arPositions);
				}
				db.setDbChanged();				
		}
	}
	}

	/**
	 * The current values must be read before the new ones are written, or the log would hold the
	 * new values and rollback would restore nothing.
	 */
	public void updateValues(Object arrayToCast, int[] arPositions) {
		if (arPositions.length > 0) {
			if (db.isInTransaction()) {
	 			this.vecRollbackUpdatePositions.addElement(arPositions);
				this.vecRollbackUpdateValues.addElement(getArrayFromPositions(arPositions));
			}
			db.setDbChanged();
		}
	}

	public void delete(int[] arPositions) {
		if (arPositions.length > 0) {
			if (db.isInTransaction()) {
				// Both the positions and their current values are kept, so rollback can add them
				// back through addValuesFromArray.
				this.vecRollbackAddPositions.addElement(arPositions);
				this.vecRollbackAddValues.addElement(
					getArrayFromPositions(arPositions));
		}
		db.setDbChanged();
	}
	}

	public void setOutOfSynchronization(boolean bOutOfSync) {
		bIsOutOfSync = bOutOfSync;
	}

	public boolean getOutOfSynchronization() {
		return bIsOutOfSync;
	}

	protected abstract void emptyArray(final int[] arPositions);
	protected abstract Object getArray();

	public String check() {return "";}

	/**
	 * Compares each position only with its predecessor, so equal values are merged only when
	 * adjacent. For example, positions 4, 8, 2 holding 1, 1, 3 give 4, 2.
	 */
	public int[] getUniquePos(final int[] arSortedExistingPos) {
		// Zero or one position is already unique and is returned as the same array, not a copy.
		if (arSortedExistingPos.length < 2) return arSortedExistingPos;
		VectorOfIntegers	vecUniquePos	= new VectorOfIntegers();
		for (int i = 0; i < arSortedExistingPos.length; i++) {
			if (i == 0 || compare(arSortedExistingPos[i], arSortedExistingPos[i - 1]) != 0) {
				vecUniquePos.add(arSortedExistingPos[i]);
			}
		}
		return vecUniquePos.getArray();
	}

	public String getFieldName() {
		return field != null ? field.getName() : "";
	}

	public String toString() {
		return getDatabase() != null ?
			Compiler.getSimpleClassName(
				getDatabase().getClassOfObjects()) + "." + getFieldName() : "";
	}

	/**
	 * A position that does not exist in the database gives an empty string, and the backing array
	 * is not read.
	 */
	public String getStringFromPosition(final int iArrayIndex) {
		return db.isPositionExisting(iArrayIndex) ?
			getStringFromPosition(iArrayIndex, getArray()) : "";
	}

	/**
	 * Final, so subclasses define order only through isSmaller and isGreater. If neither holds for
	 * a pair, it counts as equal.
	 */
	public final byte compare(int iArrayPos1, int iArrayPos2) {
		return isSmaller(iArrayPos1, this, iArrayPos2) ? IColumn.COMPARE_SMALLER :
			isGreater(iArrayPos1, this, iArrayPos2) ? IColumn.COMPARE_GREATER : IColumn.COMPARE_EQUALS;
	}

	/**
	 * Throws for every input here; a sum exists only where a subclass overrides this.
	 */
	public double getSum(final int[] arExistingPos) throws HandledException {
		throw new HandledException("Sum not supported");
	}

	/**
	 * Each entry passes the existence check above, so missing positions become empty strings at
	 * the same index.
	 */
	public String[] getStringsFromPositions(int[] arPositions) {
		String	 ar[]	= new String[arPositions.length];
		for (int i = 0; i < ar.length; i++) {
			ar[i]	= getStringFromPosition(arPositions[i]);
		}
		return ar;
	}

	/**
	 * Reads from this column's own backing array, given by getArray.
	 */
	public final Object getArrayFromPositions(final int[] arPos) {
		return getArrayFromPositions(arPos, getArray());
	}

	public Object getValues(int[] arPos, final String sAction) throws Exception {
		// Any action for which Compiler.isSet holds is rejected with an exception that names it.
		// Otherwise the plain values at arPos are returned.
		if (Compiler.isSet(sAction)) throw new HandledException(sAction + " not supported");
		return getArrayFromPositions(arPos);
	}

	public abstract Object readArrayFromObjects(final Object[] objects) throws Exception;
	public abstract void writeValuesFromString(final Object array, final String sValue) throws Exception;
	public abstract void setArraySize(int iNewSize);
	public abstract int[] searchPositions(final Object partArray, final String sValue,
				final int[] arPossiblePositions, VectorOfIntegers.FixedArrayOfIntegers vecExistingPositions)	throws Exception;
	public abstract int[] searchPositions(final Object array, final String sValue, final int[] arPossiblePositions)
		throws Exception;
	public abstract int[] searchPositions(final Object array, final String sValue) throws Exception;
	public abstract boolean isSmaller(final int iArrayPos1, final IColumn otherColumn, final int iArrayPos2);
	public abstract boolean isGreater(final int iArrayPos1, final IColumn otherColumn, final int iArrayPos2);
	public abstract Object getValuesFromString(String[] arValues) throws Exception;
	public abstract String getStringFromPosition(final int iArrayIndex, final Object array);
	public abstract int[] getSortedIndexes(int[] arPositions) throws Exception;
	public abstract void writeValuesToObjects(final Object array, final Object[] objects) throws Exception;
	public abstract int getPositionFromString(String sValue) throws Exception;
	public abstract Object getArrayFromPositions(final int[] arPositions, final Object array);
	public abstract byte compare(final Object otherArray, final double dValue, final boolean bExistingOnly);
	public abstract boolean[] areDefaultValues(Object array);
	public abstract int[] getPositionsFromArray(final Object otherArray);

	/**
	 * Derived from the class name's length. For sellefen.db.server.Column, 25 characters, it is
	 * 6345434 + 25 = 6345459, so renaming the class to a name of different length changes it.
	 */
	final static long serialVersionUID	= 6345434 + Column.class.getName().length();
}
