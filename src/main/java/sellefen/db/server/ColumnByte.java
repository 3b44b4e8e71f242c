/*
 * Keeps one byte per row position in a plain array, and keeps the inherited vecSortedPositions
 * ordered by ascending value, using SortableByte.getPosition as the index where a value belongs.
 * addValuesFromArray and updateValues write the values first, then merge positions into the order
 * in chunks through the inherited addSortedPos and completeUpdate. Lookups rely on that order:
 * single-value searches slice the vector around getPosition, getPos checks the entry at that
 * index, and multi-value searches mark wanted bytes in a 256-slot table borrowed from the
 * Database. setArraySize must already cover a position before it is written.
 */
package sellefen.db.server;

import sellefen.db.client.IColumn;
import sellefen.db.server.sortable.SortableByte;
import sellefen.util.HandledException;
import sellefen.util.VectorOfIntegers;

class ColumnByte extends ColumnSortable {
	
	/**
	 * Row values by position; never-written or emptied positions read 0.
	 */
	private byte[] array = new byte[0];
	/**
	 * Its getPosition is used throughout as the index in an ascending position vector where a
	 * given byte value belongs.
	 */
	private SortableByte sortable = new SortableByte();
	
    protected Object getArray() {
        return array;
    }
	
	public Object readArrayFromObjects(Object[] objects) throws Exception {	
		
		byte[] ar = new byte[objects.length];
		
		for (int i = 0; i < ar.length; i++)
			ar[i] = field.getByte(objects[i]);
		
		return ar;
		
	} // readArrayFromObjects

    /**
     * Resets in-range positions to 0 and skips any outside the array; the sorted order is left as
     * it is.
     */
    protected void emptyArray(int[] positions) {
    	
        for (int i = 0; i < positions.length; i++) {
        	
            if (positions[i] > -1 && positions[i] < array.length)
            	array[positions[i]] = 0;
            
        } // end of for
    	
    } // emptyArray
    
	public void writeValuesFromString(Object object, String sValue) throws Exception {
		// An empty string stores 0; any other text goes through Byte.parseByte, which throws for
		// text such as "200" that falls outside -128..127.
		field.setByte(object, sValue.length() == 0 ? 0 : Byte.parseByte(sValue));
	} // writeValuesFromString
	    
    /**
     * Scans in order and returns 1 at the first value above d when bGreaterThan, or -1 at the
     * first value below d otherwise; 0 means no value qualified. Example: {3,7} with d=5 gives 1
     * for greater-than and -1 for less-than.
     */
    public byte compare(Object arrayToCast, double d, boolean bGreaterThan) {
        
        byte[] ar = (byte[])arrayToCast;
        
        for (int i = 0; i < ar.length; i++) {

            if (bGreaterThan) {
                if (ar[i] > d) {
                    return 1;
                } // end of if
            } else {
                if (ar[i] < d) {
                    return -1;
                } // end of if
            } // end of else
            
        } // end of for
        
        return 0;
        
    } // compare

	/**
	 * A one-element values array is broadcast to all objects; otherwise values must be at least as
	 * long as objects.
	 */
	public void writeValuesToObjects(Object arrayToCast, Object[] objects) throws Exception {
		
		byte[] values = (byte[])arrayToCast;
		for (int i = 0; i < objects.length; i++)
			field.setByte(objects[i], values[values.length == 1 ? 0 : i]);
		
	} // writeValuesToObjects
	
	/**
	 * Plain signed byte comparison; foreignCol must be a ColumnByte for the cast to succeed.
	 */
	public boolean isGreater(int iOwnPos, IColumn foreignCol, int iForeignPos) {
		
		if (array[iOwnPos] > ((ColumnByte)foreignCol).array[iForeignPos])
			return true;
		
		return false;
		
	} // isGreater

	public boolean isSmaller(int iOwnPos, IColumn foreignCol, int iForeignPos) {
		
		if (array[iOwnPos] < ((ColumnByte)foreignCol).array[iForeignPos])
			return true;
		
		return false;
		
	} // isSmaller
	
    /**
     * 0 is the default byte, so only zero entries are flagged.
     */
    public boolean[] areDefaultValues(Object arrayToCast) {
        
        byte[] values = (byte[])arrayToCast;
        boolean[] toReturn = new boolean[values.length];
        
        for (int i = 0; i < toReturn.length; i++) {
            toReturn[i] = values[i] == 0;
        } // end of for

        return toReturn;
        
    } // areDefaultValues

	/**
	 * When the vector is empty, positions must be non-empty, because its first entry is stored and
	 * seeded directly as the start of the order.
	 */
	public void addValuesFromArray(Object arrayToCast, int[] positions) {
	
        super.addValuesFromArray(arrayToCast, positions);
		byte[] values = (byte[])arrayToCast;
		int iFrom = 0;
		
		// If we have nothing to sort, per definition the first position is sorted
		
		if (vecSortedPositions.size() == 0) {
			array[positions[iFrom]] = values[iFrom];
			vecSortedPositions.add(positions[iFrom++]);
		} // end of if
		
		VectorOfIntegers vecCurSortedPos = new VectorOfIntegers();			
		
		// The positions are processed in chunks of 5000
		
		while (iFrom < positions.length) {
			
			// Each chunk holds at most MAX_SORT_SIZE positions and builds its own sorted side
			// vector, which keeps the cost of each insertion bounded.
			int iTo = iFrom + Math.min(positions.length - iFrom, MAX_SORT_SIZE);			
			
			vecCurSortedPos.clear();

			// We add every sorted vector seperately.

			for (; iFrom < iTo; iFrom++) {
				
				array[positions[iFrom]] = values[iFrom];
				// A value not below the current maximum extends the main vector directly, which is
				// cheap for ascending input. Example: the main vector ends at value 5 and 6, 2, 3
				// arrive; 6 is appended to the main vector, 2 starts the side vector and 3 is
				// appended after it.
				if (values[iFrom] >= array[vecSortedPositions.lastElement()]) {
					vecSortedPositions.add(positions[iFrom]);
				} else {
					if (vecCurSortedPos.size() > 0 && values[iFrom] >= array[vecCurSortedPos.lastElement()]) {
						vecCurSortedPos.add(positions[iFrom]);
					} else {
						// An out-of-order value is inserted at getPosition's index, which keeps
						// the side vector ascending.
						vecCurSortedPos.insert(positions[iFrom],
							sortable.getPosition(array, vecCurSortedPos, values[iFrom], 0, vecCurSortedPos.size()));
					} // end of else
				} // end of else
				
			} // end of for
			
			// The chunk's ascending side vector goes to addSortedPos once per chunk and is then
			// cleared for reuse by the next chunk.
			addSortedPos(vecCurSortedPos);

		} // end of while (iFrom < positions.length)
		
	} // addValuesFromArray
	
	public void updateValues(Object arrayToCast, int[] positions) {
		
		super.updateValues(arrayToCast, positions);
		byte[] values = (byte[])arrayToCast;
		
		// With a single value, the positions leave the order via delete and all receive the same
		// value. They then go in as one block at getPosition's index, which keeps the order
		// ascending because the block is uniform.
		if (values.length == 1) {
			
			delete(positions);
			
			for (int i = 0; i < positions.length; i++)
				array[positions[i]] = values[0];			
			vecSortedPositions.insert(positions,
				sortable.getPosition(array, vecSortedPositions, values[0], 0, vecSortedPositions.size()));
			return;
		} // end of if (values.length == 1)
			
		VectorOfIntegers vecCurSortedPos = new VectorOfIntegers();
		int iFrom = 0;
		
		while (iFrom < positions.length) {
			
	    	// Each chunk seeds its side vector with its first position, so lastElement is always
	    	// defined; the chunk then takes up to MAX_SORT_SIZE further positions.
	    	vecCurSortedPos.clear();
	    	        	
			array[positions[iFrom]] = values[iFrom];
			vecCurSortedPos.add(positions[iFrom++]);
			
			int iTo = iFrom + Math.min(positions.length - iFrom, MAX_SORT_SIZE);
			
			for (; iFrom < iTo; iFrom++) {
				
				array[positions[iFrom]] = values[iFrom];
				
				// Here we have more conditions: if the value is in front of vecCurSortedPos,
				// we have add it to the back of the vector. Otherwise we have to sort it in.
				
				if (values[iFrom] >= array[vecCurSortedPos.lastElement()]) {
					vecCurSortedPos.add(positions[iFrom]);
				} else {
					vecCurSortedPos.insert(positions[iFrom],
						sortable.getPosition(array, vecCurSortedPos, values[iFrom], 0, vecCurSortedPos.size()));
				} // end of else
				
			} // end of for
			
			// Unlike addValuesFromArray, each sorted chunk goes to completeUpdate rather than
			// addSortedPos.
			completeUpdate(vecCurSortedPos);
		
		} // end of while (iFrom < positions.length)
		
	} // updateValues
	
	public int[] searchPositions(Object arrayToCast, String sComparator,
	    int[] arSearchWithinPos, VectorOfIntegers.FixedArrayOfIntegers far) throws Exception {
		
		byte[] values = (byte[])arrayToCast;
        int iFrom;
        int iTo;

		// One getPosition call gives the index for all three comparators, and the comparator then
		// picks the slice around it.
		if (values.length == 1) {
			
			// We check once for = < and > instead to of sortable.getPosition three times
			
			iFrom = sortable.getPosition(array, vecSortedPositions, values[0], 0, vecSortedPositions.size());
            iTo = iFrom;
			
			if (sComparator.equals("=")) {
				// For "=", getStartIndex over [0, index) sets the start. getEndIndex sets the end
				// only when the entry at the index equals the value; otherwise the end stays at
				// the index.
				iFrom = getStartIndex(0, iTo);
                iTo = iTo < vecSortedPositions.size() && array[vecSortedPositions.elementAt(iTo)] == values[0] ?
                    getEndIndex(iTo, vecSortedPositions.size()) : iTo;
			} else if (sComparator.equals(">")) {
                // For ">", the slice starts past the run of the value when the value is present,
                // otherwise at the index, and runs to the end.
                iFrom = iFrom < vecSortedPositions.size() && array[vecSortedPositions.elementAt(iFrom)] == values[0] ?
                    getEndIndex(iFrom, vecSortedPositions.size()) : iFrom;
                iTo = vecSortedPositions.size();
			} else if (sComparator.equals("<")) {
				// For "<", the slice runs from 0 to the start bound found by getStartIndex.
				iTo = getStartIndex(0, iTo);
                iFrom = 0;
			} else {
                throwUnsupportedException();
            }
            
            return vecSortedPositions.getArray(iFrom, iTo);
		} // end of if (values.length == 1)
		
        // If we have more search-values

		if (far == null)
			far = new VectorOfIntegers.FixedArrayOfIntegers(vecSortedPositions.size());
		else
            far.reset();
		
		// far is reset when passed in, or else created with the vector's size as capacity, which
		// bounds the number of hits.
		Database db = (Database)getDatabase();
		// The table needs one slot per byte value, 256 in all; a shorter shared array is replaced
		// by a local one.
		int[] arTemp = db.getTempArray(); if(arTemp.length < 256) arTemp = new int[256];
		// A slot counts as selected only when it equals iTempId, so the table is not cleared
		// before marking.
		int iTempId = db.getTempId();
		
		// Byte value v maps to slot v - Byte.MIN_VALUE, so -128 uses slot 0 and 127 uses slot 255.
		for (int i = 0; i < values.length; i++)
			arTemp[values[i] - Byte.MIN_VALUE] = iTempId;
		
		// Scanning the sorted vector returns hits in ascending value order; scanning
		// arSearchWithinPos keeps that array's order.
		if (arSearchWithinPos == null) {

			for (int i = 0; i < vecSortedPositions.size(); i++) {
				int iPos = array[vecSortedPositions.elementAt(i)];
				if (arTemp[iPos - Byte.MIN_VALUE] == iTempId)
					far.add(vecSortedPositions.elementAt(i));
			} // end of for
			
		} else {
			
			for (int i = 0; i < arSearchWithinPos.length; i++) {
				int iPos = array[arSearchWithinPos[i]];
				if (arTemp[iPos - Byte.MIN_VALUE] == iTempId)
					far.add(arSearchWithinPos[i]);
			} // end of for
			
		} // end of if (arSearchWithinPos == null)
		
		return far.getArray();
		
	} // searchPositions
	
	public int getPositionFromString(String sValue) throws Exception {
		// An empty string looks up value 0; other text may make Byte.parseByte throw.
		return getPos(sValue.length() == 0 ? (byte)0 : Byte.parseByte(sValue));
	} // getPositionFromString
    
    /**
     * Returns the row position found at getPosition's index when that entry equals value; it
     * returns 0 when the index is the end or holds another value.
     */
    private int getPos(byte value) {

        int iCurPos = sortable.getPosition(array, vecSortedPositions,
                value, 0, vecSortedPositions.size());
        
        if (vecSortedPositions.size() != iCurPos &&
                array[vecSortedPositions.elementAt(iCurPos)] == value)
            return vecSortedPositions.elementAt(iCurPos);

        return 0;
        
    } // getPos

	/**
	 * The local array shadows the field, so values come from arToCast; out-of-range positions stay
	 * 0 in the result.
	 */
	public Object getArrayFromPositions(int[] positions, Object arToCast) {
		
		byte[] array = (byte[])arToCast;
        byte[] ar = new byte[positions.length];

        for (int i = 0; i < positions.length; i++) {
            if (positions[i] > -1 && positions[i] < array.length)
            	ar[i] = array[positions[i]];
        } // end of for

        return ar;
        
    } // getArrayFromPositions
    
	public String getStringFromPosition(int iPos, Object object) {
		return ((byte[])object)[iPos] + "";
	} // getStringFromPosition

    /**
     * Keeps the common prefix; new slots start at 0 and shrinking drops the tail.
     */
    public void setArraySize(int iSize) {
        if (iSize != array.length) {
            byte[] newAr = new byte[iSize];
            System.arraycopy(array, 0, newAr, 0, Math.min(iSize, array.length));
            array = newAr;
        } // end of if (iSize != array.length)
    } // setArraySize
    
    public int[] getPositionsFromArray(Object arToCast) {
		        
        byte[] ar = (byte[])arToCast;
        int[] arToReturn =  new int[ar.length];

        if (vecSortedPositions.size() > 0) {
        	// Caches getPos results by byte slot: 0 means not looked up yet, and Integer.MIN_VALUE
        	// means looked up with result 0. Each distinct value therefore calls getPos at most
        	// once; for example, {5, 5, -1} calls getPos only for 5 and -1.
        	int[] arIndexToPos = new int[256];
        	
        	for (int i = 0; i < arToReturn.length; i++) {
        		
        		int iIndex = ar[i] - Byte.MIN_VALUE;
        		if (arIndexToPos[iIndex] == 0) {
        			arIndexToPos[iIndex] = getPos(ar[i]);
        			if (arIndexToPos[iIndex] == 0)
        				arIndexToPos[iIndex] = Integer.MIN_VALUE;
        		} // end of if (arIndexToPos[iIndex] == 0)
        		arToReturn[i] = arIndexToPos[iIndex] == Integer.MIN_VALUE ? 0 : arIndexToPos[iIndex];
        		
        	} // end of for (int i = 0; i < arToReturn.length; i++)
        	
        } // end of if (vecSortedPositions.size() > 0)
        
        return arToReturn;
        
    } // getPositionsFromArray

	/**
	 * Entries rejected by sellefen.util.Compiler.isSet become 0; others go through Byte.parseByte
	 * and may throw.
	 */
	public Object getValuesFromString(String[] arValues) throws Exception {
		
        byte[] ar = new byte[arValues.length];
        for (int i = 0; i < ar.length; i++)
            ar[i] = sellefen.util.Compiler.isSet(arValues[i]) ? Byte.parseByte(arValues[i]) : 0; 
        
        return ar;
	    	    
	} // getValuesFromString

	/**
	 * Adds the bytes at the given positions into a double, so an empty array gives 0; each
	 * position must lie inside the array.
	 */
	public double getSum(int[] arExistingPos) throws HandledException {
		
		double d = 0;
		
		for (int i = 0; i < arExistingPos.length; i++)
			d += array[arExistingPos[i]];
		
		return d;
		
	} // getSum
	
	///////////////////////////////////////////////////////////////////
	// This code is automatic and should be the same in every class. //
	///////////////////////////////////////////////////////////////////
	
    static final long serialVersionUID = 52436912 + ColumnByte.class.getName().length();
    
}
