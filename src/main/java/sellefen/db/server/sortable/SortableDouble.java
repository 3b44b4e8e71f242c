package sellefen.db.server.sortable;

import sellefen.util.VectorOfIntegers;

import java.io.Serializable;

/**
 * Sortable data of primitive type <code>double</code>.
 * Sorting methods of this class are based on finding positions of elements in a 
 * sorted array and comparing elements by <code>></code> operation.
 * 
 * @see SortableLong
 */

public class SortableDouble implements Serializable
{
	/**
	 * The value depends on the class name length, so renaming or moving the class changes it and
	 * earlier serialized instances no longer deserialize.
	 */
	static final long serialVersionUID = 415123+SortableDouble.class.getName().length();
    
    /**
     * Gets the position of the specified element in the sorted section of the sorted array.
     * The valid range is from <code>iFrom</code> (including) to <code>iTo</code> (excluding).
     * @param arSorted sorted array
     * @param elem specified element
     * @param iFrom beginning index of the sorted array section to search
     * @param iTo end index of the sorted array section to search
     */
	public int getPosition (double[] arSorted, double  elem, int iFrom, int iTo)
	{
		// The result is an insertion index. When values are equal, the matched index is returned,
		// not necessarily the first duplicate.
		if (arSorted.length==0 || iFrom==iTo)
			return iFrom;
		if (iTo-iFrom == 1)
		    return (elem>arSorted[iFrom])?iTo:iFrom;
		
		int iMiddlePos = iFrom + (iTo-iFrom)/2;
		// A NaN elem fails both comparisons, so the first middle index is returned, or iFrom for a
		// single element.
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
	public int getPosition (double[] arUnsorted, VectorOfIntegers vecSortedPos, double  elem, int iFrom, int iTo)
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
	
	/**
	 * like <code>getPosition</code>, but for a sorted vector
	 * sorted so that arUnsorted[vecSortedPos[i+1]]<arUnsorted[vecSortedPos[i]]
	 */
	public int getPositionDescending  (double[] arUnsorted, VectorOfIntegers vecSortedPos, double  elem, int iFrom, int iTo)
	{
		// Unlike the ascending search, an empty vector returns iTo. When iFrom==iTo the two are
		// the same.
		if (vecSortedPos.size()==0 || iFrom==iTo)
			return iTo;
			
		// Larger values come first, so elem goes after any value it is smaller than. For values
		// {9,5,1}, elem 3 over 0..3 gives 2.
		if (iTo-iFrom == 1)
		    return (elem<arUnsorted[vecSortedPos.elementAt(iFrom)])?iTo:iFrom;
		
		int iMiddlePos = iFrom + (iTo-iFrom)/2;
		if (elem>arUnsorted[vecSortedPos.elementAt(iMiddlePos)])
			return getPositionDescending (arUnsorted, vecSortedPos, elem, iFrom, iMiddlePos);
		if (elem<arUnsorted[vecSortedPos.elementAt(iMiddlePos)])
			return getPositionDescending (arUnsorted, vecSortedPos, elem, iMiddlePos, iTo);
			
		return iMiddlePos;
	} 
}
