/*
 * Declares per-field column storage for a position-addressed database. It converts between object
 * arrays and the column's own value arrays, adds, updates and deletes values at positions,
 * searches and sorts positions, converts to and from strings, compares positions and keeps an
 * out-of-sync flag. It is Serializable and an IArrayFormatter. Column, below, is the abstract base
 * that implements it.
 */
package sellefen.db.client;

import sellefen.util.IArrayFormatter;
import sellefen.util.VectorOfIntegers;

import java.io.Serializable;

public interface IColumn extends Serializable, IArrayFormatter {
	/**
	 * These are the results of compare. Column.compare(int,int) returns SMALLER when isSmaller
	 * holds, else GREATER when isGreater holds, else EQUALS.
	 */
	public static final byte COMPARE_SMALLER	= -1;
	public static final byte COMPARE_EQUALS	= 0;
	public static final byte COMPARE_GREATER	= 1;

	public Object readArrayFromObjects(final Object[] objects) throws Exception;
	public void writeValuesToObjects(final Object arrayToCast, final Object[] objects) throws Exception;
	/**
	 * In Column, delete, updateValues and addValuesFromArray write an undo log while the database
	 * is in a transaction, and they mark the database changed.
	 */
	public void delete(final int[] arPositions);
	public void updateValues(final Object arrayToCast, final int[] arPositions);
	public void addValuesFromArray(final Object arrayToCast, final int[] arPositions);
	public boolean[] areDefaultValues(final Object array);
	public int[] searchPositions(final Object array, final String sValue) throws Exception;
	public int[] searchPositions(final Object array, final String sValue, final int[] arPossiblePositions)
		throws Exception;
	public int[] searchPositions(
			final Object array,
			final String sValue,
			final int[] arPossiblePositions,
			final VectorOfIntegers.FixedArrayOfIntegers vecExistingPositions) throws Exception;
	public int[] getSortedIndexes(final int[] arPositions) throws Exception;
	public Object getArrayFromPositions(final int[] arPositions);
	public int[] getPositionsFromArray(final Object array);
	public String getStringFromPosition(final int iArrayIndex);
	public String[] getStringsFromPositions(final int[] arPositions);
	public void setArraySize(final int iNewSize);
	public IDatabase getDatabase();
	public void writeValuesFromString(final Object array, final String sValue) throws Exception;
	public int getPositionFromString(final String sValue) throws Exception;
	public void setOutOfSynchronization(final boolean bOutOfSync);
	public boolean getOutOfSynchronization();
	public byte compare(final int iArrayPos1, final int iArrayPos2);
	public boolean isGreater(final int iArrayPos1, IColumn otherColumn, final int iArrayPos2);
	public boolean isSmaller(final int iArrayPos1, IColumn otherColumn, final int iArrayPos2);
	public byte compare(final Object array, final double dValue, final boolean bExistingOnly);
	public Object getValuesFromString(final String[] arValues) throws Exception;
	/**
	 * Column's version keeps the first position of each run of equal neighbours. The input must
	 * therefore be sorted by this column.
	 */
	public int[] getUniquePos(final int[] arExistingPos);
	public String getFieldName();
	public double getSum(final int[] arExistingPos) throws Exception;
	public Object getArrayFromPositions(final int[] arPos, final Object errorValueArray);
	public Object getValues(final int[] arPos, final String sAction) throws Exception;
}
