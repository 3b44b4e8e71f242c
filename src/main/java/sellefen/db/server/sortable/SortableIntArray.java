package sellefen.db.server.sortable;

import sellefen.util.VectorOfIntegers;

import java.io.Serializable;

/**
 * Sortable data of primitive type <code>int[]</code>.
 * Sorting methods of this class are based on finding positions of elements in a 
 * sorted array and comparing elements by no less than operation.
 */

public class SortableIntArray implements Serializable
{
	static final long serialVersionUID = 676554+SortableIntArray.class.getName().length();
    
    /**
     * Gets the position of the specified element in the sorted section of the sorted array.
     * The valid range is from <code>iFrom</code> (including) to <code>iTo</code> (excluding).
     * @param arSorted sorted array
     * @param elem specified element
     * @param iFrom beginning index of the sorted array section to search
     * @param iTo end index of the sorted array section to search
     */
	public int getPosition (int[][] arSorted, int[] elem, int iFrom, int iTo)
	{
		// A null elem returns iFrom. Null entries never pass the <= test, so they rank below every
		// array and the search moves right past them.
		if (arSorted.length==0 || iFrom==iTo || elem==null)
			return iFrom;
		// elem goes before an entry it does not exceed, so a tie returns that entry's index.
		if (iTo-iFrom == 1)
		    return (arSorted[iFrom]!=null && compare(elem,arSorted[iFrom])<=0)?iFrom:iTo;
		
		int iMiddlePos = iFrom + (iTo-iFrom)/2;
		if (arSorted[iMiddlePos]!=null && compare(elem, arSorted[iMiddlePos])<=0)
		{
		    if (compare(elem, arSorted[iMiddlePos])<0)
		        return getPosition (arSorted, elem, iFrom, iMiddlePos);
		    return iMiddlePos;
		}
		    
		return getPosition (arSorted, elem, iMiddlePos, iTo);
	}  
	
	/**
	 * Like <code>getPosition</code>, this method searches by specified
	 * sorted positions.
	 */
	public int getPosition (int[][] arUnsorted, VectorOfIntegers vecSortedPos, int[] elem, int iFrom, int iTo)
	{
		// The result indexes vecSortedPos. Nulls are handled as in the other overload.
		if (vecSortedPos.size()==0 || iFrom==iTo || elem==null)
			return iFrom;
		if (iTo-iFrom == 1)
		    return (arUnsorted[vecSortedPos.elementAt(iFrom)]!=null && compare(elem,arUnsorted[vecSortedPos.elementAt(iFrom)])<=0)?iFrom:iTo;
		
		int iMiddlePos = iFrom + (iTo-iFrom)/2;
		if (arUnsorted[vecSortedPos.elementAt(iMiddlePos)]!=null && compare(elem,arUnsorted[vecSortedPos.elementAt(iMiddlePos)])<=0)
		{
		    if (compare(elem, arUnsorted[vecSortedPos.elementAt(iMiddlePos)])<0)
		        return getPosition (arUnsorted, vecSortedPos, elem, iFrom, iMiddlePos);
		    return iMiddlePos;
		}
		    
		return getPosition (arUnsorted, vecSortedPos, elem, iMiddlePos, iTo);
	} 

    // compares element by element; with an equal common prefix the longer array is greater
    public byte compare(int[] ar1, int[] ar2)
    {
        // {1,3} vs {1,2,9} gives 1 at the second element. {1,2} vs {1,2,0} gives -1 from the
        // length check. A null argument throws NullPointerException.
        if (ar1.length>ar2.length)
        {
            for (int i=0; i<ar2.length;i++)
            {
                if (ar1[i]>ar2[i])
                    return 1;
                if (ar1[i]<ar2[i])
                    return -1;
            }
            // Here ar1 is longer and matched ar2 at every index.
            return 1;
        }
        
        // Here ar1 is no longer than ar2, so ar2[i] stays in bounds.
        for (int i=0; i<ar1.length;i++)
        {
            if (ar1[i]>ar2[i])
                return 1;
            if (ar1[i]<ar2[i])
                return -1;
        }
        
        if (ar1.length<ar2.length)
            return -1;
        return 0;
    }
}
