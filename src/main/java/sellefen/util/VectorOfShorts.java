/*
 * Uses the same growable-array scheme for primitive shorts: values sit in a short array whose
 * length may exceed iFilledSize, and each add or insert calls checkSize before writing past the
 * current count. A static helper also scans any short array for its minimum and maximum.
 */
package sellefen.util;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.sql.ResultSet;
import java.sql.SQLException;

public final class VectorOfShorts extends ParentVector {

	private short[] array = new short[0];

	/**
	 * Name "sellefen.util.VectorOfShorts" has 26 characters, giving 6814379; renaming the class
	 * changes it.
	 */
	static final long serialVersionUID = VectorOfShorts.class.getName().length()+6814353;

	/**
	 * The given array is used directly as storage, and its full length counts as filled.
	 */
	public void setArray(final short[] ar) {
		array=ar;
		iFilledSize=ar.length;
	}

	public void add(final short lValue) {
		checkSize(iFilledSize+1);
		array[iFilledSize]=lValue;
		iFilledSize=iFilledSize+1;
	}
	public void add(final short[] ar) {
		if (ar.length==0) return;
		checkSize(iFilledSize+ar.length);
		System.arraycopy(ar,0,array,iFilledSize,ar.length);
		iFilledSize=iFilledSize+ar.length;
	}

	/**
	 * Shifts elements from iPos one slot right after room is ensured, then writes the value into
	 * the gap.
	 */
	public void insert(final short lValue, final int iPos) {
		final int iCountToCopy=iFilledSize-iPos;
		checkSize(iFilledSize+1);
		iFilledSize++;

		if (iCountToCopy>0) System.arraycopy(array,iPos,array,iPos+1,iCountToCopy);
		array[iPos]=lValue;
	}

	public void setElementAt(final short lValue, final int iPos) {
		array[iPos]=lValue;
	}

	public short[] getArray() {
		return getArray(0,iFilledSize);
	}

	public short[] getArray(final int iFrom, final int iTo) {
		if (iTo>iFrom) {
			short[] ar=new short[iTo-iFrom];
			System.arraycopy(array,iFrom,ar,0,ar.length);
			return ar;
		}
		return new short[0];
	}

	public short elementAt(final int iPos) {
		return array[iPos];
	}

	/**
	 * Flags each position once so repeated indexes shrink the size only once, then packs the kept
	 * values to the front in order.
	 */
	public void remove(final int[] arPos) {
		if (arPos.length==0) return;
		final boolean[] arTemp=new boolean[iFilledSize];
		for (int i=0; i<arPos.length; i++) {
			if (!arTemp[arPos[i]]) {
				iFilledSize--;
				arTemp[arPos[i]]=true;
			}
		}

		int iCounter=0;
		for (int i=0; i<arTemp.length; i++) {
			if (!arTemp[i]) {
				array[iCounter]=array[i];
				iCounter++;
			}
		}
		checkSize(iFilledSize);
	}


	protected void setArraySize(final int iNewSize) {
		final short[] tmp=array;
		array=new short[iNewSize];
		// Keeps up to the whole old array length, not just the filled part.
		System.arraycopy(tmp,0,array,0,Math.min(iNewSize,tmp.length));
	}

	private void writeObject(final ObjectOutputStream out) throws IOException {
		getArray();
		out.defaultWriteObject();
	}


	protected int getArraySize() {
		return array.length;
	}
	protected Object getArrayInternal() {
		return array;
	}

	/**
	 * Returns {min, max}, or {0, 0} for an empty array; e.g. {5, 2, 9} gives {2, 9}. The else-if
	 * is enough because both bounds start at the first element, so no value can be both below min
	 * and above max.
	 */
	public static short[] getMinMax(final short[] ar) {
		if (ar.length==0) return new short[2];
		short shMin=ar[0];
		short shMax=shMin;
		for (int i=1; i<ar.length; i++) {
			if (ar[i]<shMin) shMin=ar[i];
			else if (ar[i]>shMax) shMax=ar[i];
		}
		return new short[] {shMin,shMax};
	}

	/**
	 * JDBC getShort returns 0 for SQL NULL, so null columns are added as 0.
	 */
	public void addFromResultset(final ResultSet rs, final int iIndex) throws SQLException {
		add(rs.getShort(iIndex));
	}

}
