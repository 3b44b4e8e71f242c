package sellefen.db.server.sortable;

import sellefen.util.VectorOfIntegers;

import java.io.Serializable;

/**
 * Sortable data of primitive type <code>byte</code>.
 * Sorting methods of this class are based on finding positions of elements in a 
 * sorted array and comparing elements by <code>></code> operation.
 * 
 * @see SortableLong
 * @see SortableDouble
 */

public class SortableByte implements Serializable
{
	/**
	 * The value depends on the class name length, so renaming or moving the class changes it and
	 * earlier serialized instances no longer deserialize.
	 */
	static final long serialVersionUID = 763455+SortableByte.class.getName().length();
    
    /**
     * Gets the position of the specified element in the sorted section of the sorted array.
     * The valid range is from <code>iFrom</code> (including) to <code>iTo</code> (excluding).
     * @param arSorted sorted array
     * @param elem specified element
     * @param iFrom beginning index of the sorted array section to search
     * @param iTo end index of the sorted array section to search
     */
	public int getPosition (byte[] arSorted, byte elem, int iFrom, int iTo)
	{
		// The result is an insertion index. For {1,3,5,7} with elem 4 over 0..4 it is 2. An empty
		// array or range returns iFrom without indexing.
		if (arSorted.length==0 || iFrom==iTo)
			return iFrom;
		if (iTo-iFrom == 1)
		    return (elem>arSorted[iFrom])?iTo:iFrom;
		
		int iMiddlePos = iFrom + (iTo-iFrom)/2;
		if (elem<arSorted[iMiddlePos])
			return getPosition (arSorted, elem, iFrom, iMiddlePos);
		if (elem>arSorted[iMiddlePos])
			return getPosition (arSorted, elem, iMiddlePos, iTo);
			
		// With duplicates, any equal index may be returned, not necessarily the first one.
		return iMiddlePos;
	}  
	
	/**
	 * Like <code>getPosition</code>, this method searches by specified
	 * sorted positions.
	 */
	public int getPosition (byte[] arUnsorted, VectorOfIntegers vecSortedPos, byte elem, int iFrom, int iTo)
	{
		// The result indexes vecSortedPos. The k-th smallest value is
		// arUnsorted[vecSortedPos.elementAt(k)].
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
