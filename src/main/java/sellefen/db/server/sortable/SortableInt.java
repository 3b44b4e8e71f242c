package sellefen.db.server.sortable;

import sellefen.util.VectorOfIntegers;

import java.io.Serializable;

/**
 * Sortable data of primitive type <code>int</code>.
 * 
 * @see SortableLong
 * @see SortableDouble
 */
public class SortableInt implements Serializable
{
	/**
	 * The value depends on the class name length, so renaming or moving the class changes it and
	 * earlier serialized instances no longer deserialize.
	 */
	static final long serialVersionUID = 2124864+SortableInt.class.getName().length();
	
    /**
     * <p> Sorts the array. If the array is short compared to the range of its values,
     * it uses an approach based on finding positions of elements in a sorted array
     * and inserting them into a new array.
     * Otherwise it counts how often each value occurs: e.g., if the maximum element is 1'000
     * and the minimum element is 50, the algorithm will create an int array with 951 elements,
     * counts the occurrences of each element of the original unsorted array in it
     * and builds a sorted array from these counts.</p>
     */
	public int[] sort (int[] arUnsorted)
	{
		// A new array is always returned, even for empty input.
		int[] arSorted = new int[arUnsorted.length];
		if (arUnsorted.length==0)
			return arSorted;
		
		int[] arMinMax = sellefen.util.VectorOfIntegers.getMinMax (arUnsorted);
		int iMin = arMinMax[0];
		int iMax = arMinMax[1];
		// Insertion is used when there are fewer elements than range/10000, or when the range
		// is too large for a count array. A range of
		// 1,000,000 allows fewer than 100. Otherwise the count array holds at most
		// 10000*(length+1) entries.
		if (arUnsorted.length < ((long)iMax-iMin)/ 10000 || (long)iMax-iMin >= Integer.MAX_VALUE)
		{
		    int iCurPosToInsert=0;
		    for (int i=0; i<arUnsorted.length; i++)
		    {
			    if (i>0)
			    {
				    // Only the first i slots are filled, so the search is limited to 0..i.
				    iCurPosToInsert = getPosition (arSorted, arUnsorted[i], 0,i);
				    // The shift moves the whole tail right by one. The dropped last slot is still
				    // unfilled because i < length. A position equal to i appends, so nothing
				    // moves.
				    if (iCurPosToInsert < i)
					    System.arraycopy (arSorted, iCurPosToInsert, arSorted, iCurPosToInsert+1,arSorted.length-iCurPosToInsert-1);
			    }
			    arSorted[iCurPosToInsert] = arUnsorted[i];
		    }
		    return arSorted;
		}
		
		int[] arPositions = new int[iMax-iMin+1];
		for (int i=0; i<arUnsorted.length; i++)
		{
		    // Bucket v-iMin counts occurrences of v. With minimum 50, value 57 goes to bucket 7.
		    arPositions [arUnsorted[i]-iMin]++;
	    }
		
		int iCounter=0;
		// Buckets are walked upward and each value is emitted as often as it occurred. The counts
		// sum to the input length, so arSorted fills exactly.
		for (int i=0; i<arPositions.length; i++)
		{
		    if (arPositions[i] > 0) 
		    {
		        if (arPositions[i]==1)
		        {
		            arSorted[iCounter]=i+iMin;
		            iCounter++;
		        }
		        else
		        {
		            for (int k=0;k<arPositions[i]; k++)
		            {
		                arSorted[iCounter] = i+iMin;
		                iCounter++;
		            }
		        }
		    }
		}
		
		return arSorted;
    }
    
    /**
     * Gets the position of the specified element in the sorted section of the sorted array.
     * The valid range is from <code>iFrom</code> (including) to <code>iTo</code> (excluding).
     * @param arSorted sorted array
     * @param elem specified element
     * @param iFrom beginning index of the sorted array section to search
     * @param iTo end index of the sorted array section to search
     */
	public int getPosition (int[] arSorted, int elem, int iFrom, int iTo)
	{
		if (arSorted.length==0 || iFrom==iTo)
			return iFrom;
		if (iTo-iFrom == 1)
		    return (elem>arSorted[iFrom])?iTo:iFrom;
		
		int iMiddlePos = iFrom + (iTo-iFrom)/2;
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
	public int getPosition (int[] arUnsorted, VectorOfIntegers vecSortedPos, int elem, int iFrom, int iTo)
	{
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
