/*
 * Size bookkeeping for growable arrays whose storage a subclass supplies. iFilledSize counts the
 * used slots, and checkSize resizes capacity through the abstract accessors.
 */
package sellefen.util;

import java.io.Serializable;
import java.sql.ResultSet;
import java.sql.SQLException;

public abstract class ParentVector implements Serializable, Cloneable
{
	/**
	 * "sellefen.util.ParentVector" has 26 characters, giving 521456372.
	 */
	static final long serialVersionUID = ParentVector.class.getName().length() + 521456346;

	protected int iFilledSize = 0;
	protected final void checkSize(int iNewSize)
	{
		// Grows when the capacity cannot hold iNewSize+1, and shrinks when use falls below a
		// tenth, to (int)(1.3*n)+1. Capacity 10 with n=10 becomes 14; capacity 100 with n=9
		// becomes 12.
		if (iNewSize+1 > getArraySize() || iNewSize < getArraySize() / 10)
			setArraySize((int) (iNewSize * 1.3) + 1);
	}
	public final int size() { return iFilledSize; }
	public final void removeLastElement() { remove(size() - 1); }
	public final void clear()
	{
		iFilledSize = 0;
		setArraySize(10);
	}
	protected abstract void setArraySize(int iSize);
	protected abstract int getArraySize();
	protected abstract java.lang.Object getArrayInternal();
	public java.lang.Object getArrayAsObject()
	{
		// Sizes the storage to size() before it is returned.
		setArraySize(size());
		return getArrayInternal();
	}

	public final void setSize(int iSize)
	{
		if (iSize < iFilledSize)
		{
			iFilledSize = iSize;
			checkSize(iSize);
		}
		else if (iSize > iFilledSize)
		{
			checkSize(iSize);
			iFilledSize = iSize;
		}
	}
	public final void remove(int iPos)
	{
		java.lang.Object
		 array = getArrayInternal();
		// Shifts the tail left by one to close the gap.
		if (iPos < iFilledSize-1)
			System.arraycopy(array, iPos+1,
			                 array, iPos,
			                 iFilledSize-iPos-1);
		iFilledSize--;
		checkSize(iFilledSize);
	}
	public abstract void addFromResultset(ResultSet rs, int iColumn) throws SQLException;
}
