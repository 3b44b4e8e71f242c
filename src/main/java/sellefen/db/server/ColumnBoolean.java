/*
 * Keeps one boolean per row position in a plain array, and keeps the inherited vecSortedPositions
 * ordered so that every position holding false comes before every position holding true.
 * addValuesFromArray and updateValues write the array first, then file the affected positions on
 * the false or true side of that order. getChangePos finds the boundary between the two groups by
 * binary search, and searchPositions, getPositionFromString and getPositionsFromArray read either
 * that boundary or the two ends of the vector. setArraySize must already cover a position before
 * it is written, since writes index the array directly.
 */
package sellefen.db.server;

import sellefen.db.client.IColumn;
import sellefen.util.VectorOfIntegers;

public
class ColumnBoolean extends ColumnSortable {
	
	/**
	 * Row values indexed by position; a position never written, or one reset by emptyArray, reads
	 * as false.
	 */
	private boolean[] array = new boolean[0];
	
    protected Object getArray() {
        return array;
    }
	
	/**
	 * Reads the reflected field of each object into a new array in the order of objects, leaving
	 * the column's own storage untouched.
	 */
	public Object readArrayFromObjects(Object[] objects) throws Exception {
		
		boolean[] ar = new boolean[objects.length];
		
		for (int i = 0; i < ar.length; i++)
			ar[i] = field.getBoolean(objects[i]);
		
		return ar;
		
	} // readArrayFromObjects
    
	/**
	 * The string goes through getBooleanFromString, so any text not recognised as true is stored
	 * as false.
	 */
	public void writeValuesFromString(Object object, String sValue) throws Exception {
		field.setBoolean(object, getBooleanFromString(sValue));
	} // writeValuesFromString
	
    /**
     * Resets each listed position to false, the default value; positions below zero or past the
     * array end are skipped instead of failing, and the sorted order is left as it is.
     */
    public void emptyArray(int[] positions) {
    	
        for (int i = 0; i < positions.length; i++) {
        	
            if (positions[i] > -1 && positions[i] < array.length)
            	array[positions[i]] = false;
            
        } // end of for
    	
    } // emptyArray
    
    /**
     * Booleans have no numeric order against d, so the result is 0 whatever the arguments.
     */
    public byte compare(Object arToCast, double d, boolean bGreaterThan) {
        return 0; // cannot be compared
    } // compare
    
	/**
	 * A one-element values array is broadcast to every object; otherwise values[i] goes to
	 * objects[i], so values must be at least as long as objects.
	 */
	public void writeValuesToObjects(Object arrayToCast, Object[] objects) throws Exception {
		
		boolean[] values = (boolean[])arrayToCast;
		for (int i = 0; i < objects.length; i++)
			field.setBoolean(objects[i], values[values.length == 1 ? 0 : i]);
		
	} // writeValuesToObjects
	
	/**
	 * Treats false as smaller than true, so own is greater only when it is true and the foreign
	 * value is false; foreignCol must be a ColumnBoolean for the cast to succeed.
	 */
	public boolean isGreater(int iOwnPos, IColumn foreignCol, int iForeignPos) {
		
		if (array[iOwnPos] && !((ColumnBoolean)foreignCol).array[iForeignPos])
			return true;
		
		return false;
		
	} // isGreater

	/**
	 * Mirror of isGreater: true only for own false against foreign true.
	 */
	public boolean isSmaller(int iOwnPos, IColumn foreignCol, int iForeignPos) {
		
		if (!array[iOwnPos] && ((ColumnBoolean)foreignCol).array[iForeignPos])
			return true;
		
		return false;
		
	} // isSmaller
	
    /**
     * False is the default, so each result entry is the negation of its input: {true, false} gives
     * {false, true}.
     */
    public boolean[] areDefaultValues(Object arrayToCast) {
        
        boolean[] values = (boolean[])arrayToCast;
        boolean[] toReturn = new boolean[values.length];
        
        for (int i = 0; i < toReturn.length; i++) {
            toReturn[i] = !values[i];
        } // end of for

        return toReturn;
        
    } // areDefaultValues
	    
    /**
     * Writes each value, then splits the positions into a false bucket and a true bucket. Example:
     * the vector holds [4(false), 7(true)] and values {true, false} arrive at positions {9, 2}.
     * The last entry, 7, is true, so [2] goes to the front, giving [2,4,7], and [9] is appended,
     * giving [2,4,7,9], with false still before true.
     */
    public void addValuesFromArray(Object arrayToCast, int[] positions) {

    	super.addValuesFromArray(arrayToCast, positions);
        boolean[] values = (boolean[])arrayToCast;
        VectorOfIntegers.FixedArrayOfIntegers farTruePos = new VectorOfIntegers.FixedArrayOfIntegers(positions.length);
        VectorOfIntegers.FixedArrayOfIntegers farFalsePos = new VectorOfIntegers.FixedArrayOfIntegers(positions.length);
        
        for (int i = 0; i < positions.length; i++) {
        	
        	array[positions[i]] = values[i];
        	if (values[i]) {
        		farTruePos.add(positions[i]);
        	} else {
        		farFalsePos.add(positions[i]);
        	}
        	
        } // end of for
        
    	// When the vector is empty or ends in false, appending the false bucket at the end also
    	// keeps false before true.
    	if (vecSortedPositions.size() > 0 && array[vecSortedPositions.lastElement()]) {
    		vecSortedPositions.insert(farFalsePos, 0);
    	} else {
    		vecSortedPositions.add(farFalsePos);
    	}
    	vecSortedPositions.add(farTruePos);
				        
    } // addValuesFromArray
    
	/**
	 * Takes the positions out of the sorted order via super.delete first, so they are not listed
	 * twice, then rewrites and files them the same way addValuesFromArray does.
	 */
	public void updateValues(Object arrayToCast, int[] positions) {

		super.updateValues(arrayToCast, positions);
        boolean[] values = (boolean[])arrayToCast;

        super.delete(positions);
        
        // One value applies to every position, so the whole block goes to the end when it is true
        // or to the front when it is false.
        if (values.length == 1) {
        	
	        for (int i = 0; i < positions.length; i++)
	        	array[positions[i]] = values[0];     
	        if (values[0]) {
	        	vecSortedPositions.add(positions);
	        } else {
	        	vecSortedPositions.insert(positions, 0);
	        }
	        return;
        } // end of if (values.length == 1)

        VectorOfIntegers.FixedArrayOfIntegers farTruePos = new VectorOfIntegers.FixedArrayOfIntegers(positions.length);
        VectorOfIntegers.FixedArrayOfIntegers farFalsePos = new VectorOfIntegers.FixedArrayOfIntegers(positions.length);
        
        for (int i = 0; i < positions.length; i++) {
        	
        	array[positions[i]] = values[i];
        	if (values[i]) {
        		farTruePos.add(positions[i]);
        	} else {
        		farFalsePos.add(positions[i]);
        	}
        	
        } // end of for
        
    	if (vecSortedPositions.size() > 0 && array[vecSortedPositions.lastElement()]) {
    		vecSortedPositions.insert(farFalsePos, 0);
    	} else {
    		vecSortedPositions.add(farFalsePos);
    	}
    	vecSortedPositions.add(farTruePos);
    		
	} // end of updateValues
	
	// Binary search for the index in vecSortedPositions where the first true value starts
	private int getChangePos(int iFrom, int iTo) {
		
		// Returns the index of the first true entry in [iFrom, iTo), or iTo when all entries are
		// false, so it relies on false entries preceding true ones. Example with F,F,T,T: (0,4)
		// has a true middle at 2, so it searches (0,2); the middle at 1 is false, so it searches
		// (1,2); entry 1 is false, giving 2.
		if (vecSortedPositions.size() == 0 || iFrom == iTo) {
			return iFrom;
		} // end of if
		
		if (iTo - iFrom == 1) {
			return (array[vecSortedPositions.elementAt(iFrom)]) ? iFrom : iTo;
		} // end of if
		
		int iMiddlePos = iFrom + (iTo - iFrom) / 2;
		
		// A true middle means the boundary is at or before it, so the middle becomes the exclusive
		// end; a false middle means nothing left of it is true.
		if (array[vecSortedPositions.elementAt(iMiddlePos)]) {	
			return getChangePos(iFrom, iMiddlePos);
		} // end of if
		
		return getChangePos(iMiddlePos, iTo);
		
	} // getChangePos
	
	/**
	 * Results are slices of the whole sorted vector; arSearchWithinPos and far are not read here.
	 */
	public int[] searchPositions(Object arrayToCast, String sComparator,
		int[] arSearchWithinPos, VectorOfIntegers.FixedArrayOfIntegers far) throws Exception {
		
	    boolean[] values = (boolean[])arrayToCast;

	    // With a single value only "=" is handled: true selects [change, size) and false selects
	    // [0, change).
	    if (values.length == 1) {
	    	
		    int iChangePos = getChangePos(0, vecSortedPositions.size());	    	
		    
	    	if (sComparator.equals("=")) {
	    		return vecSortedPositions.getArray(values[0] ? iChangePos :
	    			0, values[0] ? vecSortedPositions.size() : iChangePos);
	    	} // end of if
	    	
	    	// Any other comparator goes to throwUnsupportedException; if that returns, the result
	    	// is empty.
	    	throwUnsupportedException();
	    	return new int[0];
	    	
	    } // end of if (values.length == 1)
	    
        boolean bIncludeFalse = false;
        boolean bIncludeTrue = false;
	    
	    // Returns early once both true and false have been requested, because then every stored
	    // position matches.
	    for (int i = 0; i < values.length; i++) {
	    	
	    	if (values[i]) {
	    		bIncludeTrue = true;
	    	} else {
	    		bIncludeFalse = true;
	    	}
	    	if (bIncludeFalse && bIncludeTrue) {
	    		return vecSortedPositions.getArray();
	    	}
	    	
	    } // end of for
	    
	    if (!bIncludeTrue && !bIncludeFalse) {
	    	return new int[0]; // values is 0 length
	    } // end of if
	    
	    // When we came here, it was like bIncludeTrue XOR bIncludeFalse
    	int iChangePos = getChangePos(0, vecSortedPositions.size());	    	

	    // Exactly one kind was requested: false yields the slice before the boundary, true yields
	    // the slice from the boundary to the end.
	    return vecSortedPositions.getArray(bIncludeFalse ? 0 : iChangePos,
	    	bIncludeFalse ? iChangePos : vecSortedPositions.size());

	} // searchPositions
		
    /**
     * Returns a position holding the parsed value, namely the last sorted entry for true or the
     * first for false. It returns 0 when the vector is empty or no position holds that value.
     */
    public int getPositionFromString(String sValue) {
    	
    	if (vecSortedPositions.size() > 0) {
    		if (getBooleanFromString(sValue)) {
    			if (array[vecSortedPositions.lastElement()]) {
    				return vecSortedPositions.lastElement();
    			}
    		} else {
    			if (!array[vecSortedPositions.elementAt(0)]) {
    				return vecSortedPositions.elementAt(0);
    			}
    		}
    	} // end of if (vecSortedPositions.size() > 0)
    	
        return 0;
        
    } // getPositionFromString

    /**
     * The local array shadows the field, so values come from arToCast and not from column storage;
     * out-of-range positions leave false in the result.
     */
    public Object getArrayFromPositions(int[] positions, Object arToCast) {
    	
    	boolean[] array = (boolean[])arToCast;
        boolean[] ar = new boolean[positions.length];
        
        for (int i = 0; i < positions.length; i++) {
            if (positions[i] > -1 && positions[i] < array.length)
            	ar[i] = array[positions[i]];
        } // end of for

        return ar;
        
    } // getArrayFromPositions
    
	/**
	 * String concatenation renders the value as "true" or "false".
	 */
	public String getStringFromPosition(int iPos, Object object) {
		return ((boolean[])object)[iPos] + "";
	} // getStringFromPosition

    public boolean getValue(int iPos) {
    	return array[iPos];
    } // getValue
    
    /**
     * Maps each input value to one representative position holding it, the last true or first
     * false entry, or to 0 when none exists. Example: with the vector [2,4,7], 2 false and 7 true,
     * {true, false, true} maps to {7, 2, 7}.
     */
    public int[] getPositionsFromArray(Object arToCast) {
    	
        boolean[] ar = (boolean[])arToCast;
        int[] arToReturn = new int[ar.length];
        
        if (vecSortedPositions.size() > 0) {
        	
        	int iTruePos = array[vecSortedPositions.lastElement()] ?
        		vecSortedPositions.lastElement() : 0;
        	int iFalsePos = array[vecSortedPositions.elementAt(0)] ? 0 :
				vecSortedPositions.elementAt(0);
        	        	
        	for (int i = 0; i < arToReturn.length; i++)
        		arToReturn[i] = ar[i] ? iTruePos : iFalsePos;
        	
        } // end of if (vecSortedPositions.size() > 0)
        
        return arToReturn;
        
    } // getPositionsFromArray

    /**
     * Keeps the common prefix; new slots start false and shrinking drops the tail. An equal size
     * keeps the same array.
     */
    public void setArraySize(int iSize) {
        if (iSize != array.length) {
            boolean[] newAr = new boolean[iSize];
            System.arraycopy(array, 0, newAr, 0, Math.min(iSize, array.length));
            array = newAr;
        } // end of if (iSize != array.length)    
    } // setArraySize

	public Object getValuesFromString(String[] arValues) throws Exception {
		
	    boolean[] ar = new boolean[arValues.length];
	    
	    for (int i = 0; i < ar.length; i++)
	    	ar[i] = getBooleanFromString(arValues[i]);
	    	                
	    return ar;
	    
	} // getValuesFromString

	/**
	 * Input rejected by sellefen.util.Compiler.isSet yields false. Otherwise the text is
	 * lowercased and trimmed, and "true", "yes" or "oui" yield true, so " YES " is true while "1"
	 * is false.
	 */
	private boolean getBooleanFromString(String s) {
		
		if (sellefen.util.Compiler.isSet(s)) {
			
            s = s.toLowerCase().trim();
            
            if (Boolean.parseBoolean(s) ||
            	s.equals("oui") ||
            	s.equals("yes")) {
            	return true;
            } // end of if
			
		} // end of if (Compiler.isSet(s))
        
        return false;
		
	} // getBooleanFromString
	
	///////////////////////////////////////////////////////////////////
	// This code is automatic and should be the same in every class. //
	///////////////////////////////////////////////////////////////////
	
    static final long serialVersionUID = 52436912 + ColumnBoolean.class.getName().length();
    
} // ColumnBoolean
