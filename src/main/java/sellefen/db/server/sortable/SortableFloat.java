package sellefen.db.server.sortable;

import sellefen.util.VectorOfIntegers;

import java.io.Serializable;

/**
 * Sortable data of primitive type <code>float</code>.
 * Sorting methods of this class are based on finding positions of elements in a 
 * sorted array and comparing elements by <code>></code> operation.
 * 
 * @see SortableLong
 * @see SortableDouble
 */

public class SortableFloat implements Serializable
{
	/**
	 * The value depends on the class name length, so renaming or moving the class changes it and
	 * earlier serialized instances no longer deserialize.
	 */
	static final long serialVersionUID = 211321234+SortableFloat.class.getName().length();
    
    /**
     * Gets the position of the specified element in the sorted section of the sorted array.
     * The valid range is from <code>iFrom</code> (including) to <code>iTo</code> (excluding).
     * @param arSorted sorted array
     * @param elem specified element
     * @param iFrom beginning index of the sorted array section to search
     * @param iTo end index of the sorted array section to search
     */
	public int getPosition (float[] arSorted, float  elem, int iFrom, int iTo)
	{
		// The result is an insertion index. For {1.5f,2.5f} with elem 2.0f over 0..2 it is 1.
		if (arSorted.length==0 || iFrom==iTo)
			return iFrom;
		if (iTo-iFrom == 1)
		    return (elem>arSorted[iFrom])?iTo:iFrom;
		
		int iMiddlePos = iFrom + (iTo-iFrom)/2;
		// A NaN elem fails both comparisons, so the middle index, or iFrom for one element, comes
		// back.
		if (elem<arSorted[iMiddlePos])
			return getPosition (arSorted, elem, iFrom, iMiddlePos);
		if (elem>arSorted[iMiddlePos])
			return getPosition (arSorted, elem, iMiddlePos, iTo);
			
		return iMiddlePos;
	}  
	
	/**
	 * Like <code>getPosition</code>, this method searches by specified
	 * sorted positions.
	 */
	public int getPosition (float[] arUnsorted, VectorOfIntegers vecSortedPos, float  elem, int iFrom, int iTo)
	{
		// The result is an index into vecSortedPos, not into arUnsorted.
		if (vecSortedPos.size()==0 || iFrom==iTo)
			return iFrom;
		if (iTo-iFrom == 1)
		    return (elem>arUnsorted[vecSortedPos.elementAt(iFrom)])?iTo:iFrom;
		
		int iMiddlePos = iFrom + (iTo-iFrom)/2;
		if (elem<arUnsorted[vecSortedPos.elementAt(iMiddlePos)])
			return getPosition (arUnsorted, vecSortedPos, elem, iFrom, iMiddlePos);
		if (elem>arUnsorted[vecSortedPos.elementAt(iMiddlePos)])
			return getPosition (arUnsorted, vecSortedPos, elem, iMiddlePos, iTo);
			
		return iMiddlePos;
	} 
}
