/*
 * Keeps the indices of a fixed-capacity ring buffer whose storage belongs to subclasses. iFirstPos
 * marks the oldest slot, iCurPos advances modulo iMaxSize, and iSize counts filled slots.
 */
package sellefen.util;

import java.io.Serializable;

public abstract class ParentStack implements Serializable
{
	static final long serialVersionUID = 437625567L;

	protected int iCurPos,
				  iFirstPos;
	private int iSize = 0;
	protected final int iMaxSize;

	ParentStack(int iMaxSize)
	{
		this.iMaxSize = iMaxSize;
	}

	/**
	 * With capacity 3, a fourth call raises iSize to 4, drops the oldest slot back to 3 and wraps
	 * iCurPos to 0 (when it started at 0).
	 */
	protected final void addNextPos()
	{
		iSize++;
		if (iSize > iMaxSize)
			removeFirstPos();
		iCurPos = (iCurPos+1) % iMaxSize;
	}
	protected final int getIndexInArray(int iIndex) { return (iFirstPos+iIndex) % iMaxSize; }
	protected final void removeFirstPos()
	{
		iFirstPos = getIndexInArray(1);
		iSize--;
	}
	public final int getFilledSize() { return iSize; }
	public final int getMaxSize() { return iMaxSize; }
	public final void clear()
	{
		iFirstPos = iCurPos = iSize = 0;
	}
	public void setFilledSize(int iNewSize)
	{
		iSize = iNewSize;
	}
}
