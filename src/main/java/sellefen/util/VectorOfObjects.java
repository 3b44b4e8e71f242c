/*
 * Keeps an ordered list of objects in a backing array whose length may exceed the used count, with
 * iFilledSize from ParentVector marking how many leading slots are in use. Every adding method
 * calls checkSize for enough room before writing, and setArraySize is where the array is
 * reallocated with its leading elements kept. Readers either get trimmed copies through getArray
 * or take over the storage through popArray, which leaves the vector empty.
 */
package sellefen.util;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.sql.ResultSet;
import java.sql.SQLException;

public class VectorOfObjects extends ParentVector {

	private Object[] array = new Object[0];

	/**
	 * Derived from the class name length, e.g. "sellefen.util.VectorOfObjects" has 27 characters,
	 * giving 6814380; renaming or moving the class changes it.
	 */
	static final long serialVersionUID = VectorOfObjects.class.getName().length()+6814353;

	/**
	 * The passed array becomes the storage itself, not a copy, and all of its slots count as
	 * filled.
	 */
	public final void setArray(final Object[] ar) {
		array=ar;
		iFilledSize=ar.length;
	}

	public final void addElement(final Object lValue) {
		checkSize(iFilledSize+1);
		array[iFilledSize]=lValue;
		iFilledSize=iFilledSize+1;
	}

	public final void addElements(final Object[] ar) {
		if (ar.length==0) return;
		checkSize(iFilledSize+ar.length);
		System.arraycopy(ar,0,array,iFilledSize,ar.length);
		iFilledSize=iFilledSize+ar.length;
	}

	/**
	 * Elements from iPos onward shift one place right; checkSize runs before iFilledSize grows so
	 * that the shift stays inside the array.
	 */
	public final void insertElement(final Object lValue, final int iPos) {
		final int iCountToCopy=iFilledSize-iPos;
		checkSize(iFilledSize+1);
		iFilledSize++;

		if (iCountToCopy>0) System.arraycopy(array,iPos,array,iPos+1,iCountToCopy);
		array[iPos]=lValue;
	}

	public final void insert(final Object[] a, final int iPos) {
		final int iCountToCopy=iFilledSize-iPos;
		checkSize(iFilledSize+a.length);
		if (iCountToCopy>0) System.arraycopy(array,iPos,array,iPos+a.length,iCountToCopy);

		// Dann den Rest einfuegen
		System.arraycopy(a,0,array,iPos,a.length);
		iFilledSize=iFilledSize+a.length;
	}

	/**
	 * Compares by identity (==), not equals, so an equal but distinct object gives -1.
	 */
	public final int indexOf(final Object value) {
		for (int i=0; i<iFilledSize; i++) {
			if (array[i]==value) return i;
		}
		return -1;
	}

	public final void setElementAt(final Object lValue, final int iPos) {
		array[iPos]=lValue;
	}

	public final Object[] getArray() {
		return getArray(0,iFilledSize);
	}

	/**
	 * Copies the half-open range [iFrom, iTo); an iTo not above iFrom yields an empty array.
	 */
	public final Object[] getArray(final int iFrom, final int iTo) {
		if (iTo>iFrom) {
			Object[] ar=new Object[iTo-iFrom];
			System.arraycopy(array,iFrom,ar,0,ar.length);
			return ar;
		}
		return new Object[0];
	}

	/**
	 * When the storage is exactly full, the caller receives that array itself; otherwise it gets a
	 * copy cut to the filled length, e.g. capacity 10 holding 3 gives a 3-element array.
	 */
	public final Object[] popArray() {
		Object[] ar=array;
		final int iOldFilledSize=iFilledSize;
		array=new Object[0];
		iFilledSize=0;
		// Auf die belegte Groesse kuerzen
		if (ar.length>iOldFilledSize) {
			final Object[] tmp=new Object[iOldFilledSize];
			System.arraycopy(ar,0,tmp,0,tmp.length);
			ar=tmp;
		}
		return ar;
	}

	/**
	 * Takes the last iCount elements in stored order, e.g. with 5 elements and iCount 2 it returns
	 * elements 3 and 4, leaving 3.
	 */
	public final Object[] popArray(final int iCount) {
		final Object[] toReturn=new Object[iCount];
		System.arraycopy(array,iFilledSize-iCount,toReturn,0,iCount);
		iFilledSize-=iCount;
		return toReturn;
	}

	public final Object elementAt(final int iPos) {
		return array[iPos];
	}

	/**
	 * Positions are flagged first so that duplicates count once: removing {1,1,3} from 5 elements
	 * moves elements 0, 2 and 4 to the front.
	 */
	public final void remove(final int[] arPos) {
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
	public final void remove(final Object o) {
		final int iPos=indexOf(o);
		if (iPos>-1) remove(iPos);
	}
	protected final void setArraySize(final int iNewSize) {
		final Object[] tmp=array;
		array=new Object[iNewSize];
		// Copies no more than the filled part, so slots past iFilledSize are dropped on
		// reallocation.
		System.arraycopy(tmp,0,array,0,Math.min(iNewSize,Math.min(iFilledSize,tmp.length)));
	}

	private void writeObject(final ObjectOutputStream out) throws IOException {
		getArray();
		out.defaultWriteObject();
	}


	protected final int getArraySize() {
		return array.length;
	}
	protected final Object getArrayInternal() {
		return array;
	}


	public final Object lastElement() {
		return array[iFilledSize-1];
	}

	/**
	 * Letztes Element zurueckgeben und entfernen (Stack)
	 * @return Oberstes Element
	 */
	public final Object popLastElement() {
		return array[--iFilledSize];
	}

	/**
	 * Stores non-Serializable column values as null, so that default serialization of the backing
	 * array does not fail on them.
	 */
	public void addFromResultset(final ResultSet rs, final int iIndex) throws SQLException {
		Object o=rs.getObject(iIndex);
		if (o!=null && !(o instanceof Serializable)) o=null;
		addElement(o);
	}
	public void copyTo(final Object[] ar) {
		System.arraycopy(array,0,ar,0,Math.min(size(),ar.length));
	}

}
