package sellefen.db.server.sortable;

import sellefen.util.VectorOfIntegers;

import java.io.Serializable;

/**
 * Sortable data of primitive type <code>char</code>.
 * Sorting methods of this class are based on finding positions of elements in a 
 * sorted array and comparing elements by <code>></code> operation.
 * 
 * @see SortableLong
 * @see SortableDouble
 */

public class SortableChar implements Serializable
{
	/**
	 * The value depends on the class name length, so renaming or moving the class changes it and
	 * earlier serialized instances no longer deserialize.
	 */
	static final long serialVersionUID = 2524123+SortableChar.class.getName().length();
    
    /**
     * Gets the position of the specified element in the sorted section of the sorted array.
     * The valid range is from <code>iFrom</code> (including) to <code>iTo</code> (excluding).
     * @param arSorted sorted array
     * @param elem specified element
     * @param iFrom beginning index of the sorted array section to search
     * @param iTo end index of the sorted array section to search
     */
	public int getPosition (char[] arSorted, char elem, int iFrom, int iTo)
	{
		// An empty array or range returns iFrom without indexing. Otherwise the result is where
		// elem would be inserted: {'a','c','e'} with 'd' over 0..3 gives 2.
		if (arSorted.length==0 || iFrom==iTo)
			return iFrom;
		if (iTo-iFrom == 1)
		    return (elem>arSorted[iFrom])?iTo:iFrom;
		
		// This form cannot overflow, as iFrom+iTo could for large indexes.
		int iMiddlePos = iFrom + (iTo-iFrom)/2;
		if (elem<arSorted[iMiddlePos])
			return getPosition (arSorted, elem, iFrom, iMiddlePos);
		// The right half keeps iMiddlePos. It still shrinks, because a range of two or more puts
		// iMiddlePos above iFrom.
		if (elem>arSorted[iMiddlePos])
			return getPosition (arSorted, elem, iMiddlePos, iTo);
			
		return iMiddlePos;
	}  
	
	/**
	 * Like <code>getPosition</code>, this method searches by specified
	 * sorted positions.
	 */
	public int getPosition (char[] arUnsorted, VectorOfIntegers vecSortedPos, char elem, int iFrom, int iTo)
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
