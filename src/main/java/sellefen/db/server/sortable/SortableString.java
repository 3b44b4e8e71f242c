package sellefen.db.server.sortable;

import sellefen.util.VectorOfIntegers;

import java.io.Serializable;

/**
 * Sortable data of <code>String</code> type.
 * Sorting methods of this class are based on finding positions of elements in a 
 * sorted array and comparing elements by no less than operation.
 */

public class SortableString implements Serializable
{
	/**
	 * The value depends on the class name length, so renaming or moving the class changes it and
	 * earlier serialized instances no longer deserialize.
	 */
	static final long serialVersionUID = 4215779+SortableString.class.getName().length();
    
    /**
     * Gets the position of the specified element in the sorted section of the sorted array.
     * The valid range is from <code>iFrom</code> (including) to <code>iTo</code> (excluding).
     * @param arSorted sorted array
     * @param elem specified element
     * @param iFrom beginning index of the sorted array section to search
     * @param iTo end index of the sorted array section to search
     */
	public int getPosition (String[] arSorted, String elem, int iFrom, int iTo)
	{
		// A null elem returns iFrom. Null entries rank below every string, so the search moves
		// right past them. The order is String.compareTo by UTF-16 code units, so "B" precedes
		// "a".
		if (arSorted.length==0 || iFrom==iTo || elem==null)
			return iFrom;
			
		if (iTo-iFrom == 1)
		    return (arSorted[iFrom]!=null && elem.compareTo(arSorted[iFrom])<=0)?iFrom:iTo;
		
		int iMiddlePos = iFrom + (iTo-iFrom)/2;
		if (arSorted[iMiddlePos]!=null && elem.compareTo(arSorted[iMiddlePos])<=0)
		{
		    if (elem.compareTo(arSorted[iMiddlePos])<0)
		        return getPosition (arSorted, elem, iFrom, iMiddlePos);
		    return iMiddlePos;
		}
		    
		return getPosition (arSorted, elem, iMiddlePos, iTo);
	}  
	
	/**
	 * Like <code>getPosition</code>, this method searches by specified
	 * sorted positions.
	 */
	public int getPosition (String[] arUnsorted, VectorOfIntegers vecSortedPos, String elem, int iFrom, int iTo)
	{
		// The result indexes vecSortedPos. Nulls are handled as in the other overload.
		if (vecSortedPos.size()==0 || iFrom==iTo || elem==null)
			return iFrom;
			
		if (iTo-iFrom == 1)
		    return (arUnsorted[vecSortedPos.elementAt(iFrom)]!=null && elem.compareTo(arUnsorted[vecSortedPos.elementAt(iFrom)])<=0)?iFrom:iTo;
		
		int iMiddlePos = iFrom + (iTo-iFrom)/2;
		if (arUnsorted[vecSortedPos.elementAt(iMiddlePos)]!=null && elem.compareTo(arUnsorted[vecSortedPos.elementAt(iMiddlePos)])<=0)
		{
		    if (elem.compareTo(arUnsorted[vecSortedPos.elementAt(iMiddlePos)])<0)
		        return getPosition (arUnsorted, vecSortedPos, elem, iFrom, iMiddlePos);
		    return iMiddlePos;
		}
		    
		return getPosition (arUnsorted, vecSortedPos, elem, iMiddlePos, iTo);
	} 
}
