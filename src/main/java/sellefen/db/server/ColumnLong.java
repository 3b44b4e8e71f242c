package sellefen.db.server;

import sellefen.db.client.IColumn;
import sellefen.db.server.sortable.SortableLong;
import sellefen.util.HandledException;
import sellefen.util.VectorOfIntegers;

/**
 * A column of type Long.
 */
class ColumnLong extends ColumnSortable {


    /** Serial version UID */
    static final long serialVersionUID = ColumnLong.class.getName().length() + 52436912;
    
    /**
     * Underlying array
     */
    protected long[] array = new long[0];

    /**
     * Sortable. Providing functionalities like sort, binary search.
     */
    private SortableLong sortable = new SortableLong();

    /**
     * Reads the values of the objects' field into a long-array.
     */
    public Object readArrayFromObjects(Object[] objects) throws Exception {
        long[] ar = new long[objects.length];
        for (int i = 0; i < ar.length; i++) {
            // Index i of the result belongs to objects[i]; each value is read through field.
            ar[i] = getLong(objects[i]);
        }
        return ar;
    }
  
    /**
     * Version with the 'sortable' concept.
     * @see sellefen.db.client.IColumn#addValuesFromArray(java.lang.Object, int[])
     */
    public void addValuesFromArray(Object arrayToCast, int[] positions) {
        super.addValuesFromArray(arrayToCast, positions);
        // Anything other than a long-array is taken as all-zero values, one per position.
        long[] values = arrayToCast instanceof long[] ? (long[]) arrayToCast
                                               : new long[positions.length];
        int iFrom = 0;
        // Seeds the sorted order with the first value so that lastElement() below always has an
        // entry to compare against.
        if (vecSortedPositions.size() == 0) {
            array[positions[iFrom]] = values[iFrom]; vecSortedPositions.add(positions[iFrom++]);
        }
        // : set all values and in parallel prefabricate a sorted-positions-array with constant
        // values only
        VectorOfIntegers vecCurSortedPos = new VectorOfIntegers(); int iTo;
        while (iFrom < positions.length) {
            // Positions are handled in chunks of at most 5000. For 12000 positions the chunks are
            // 5000, 5000 and 2000, and each is merged before the next starts.
            iTo = iFrom + Math.min(positions.length - iFrom, MAX_SORT_SIZE);
            vecCurSortedPos.clear();
            // 1. Prepare array for inserting in main sorted positions
            while (iFrom < iTo) {
                array[positions[iFrom]] = values[iFrom];
                // A value not below the current largest keeps the main order intact and is
                // appended directly. Smaller values are collected in the chunk buffer instead.
                if (values[iFrom] >= array[vecSortedPositions.lastElement()]) {// greater than last
                    vecSortedPositions.add(positions[iFrom]); 
                } else { // insert in sorted positions
                    // The buffer stays sorted. A value not below its last entry is appended;
                    // otherwise it is inserted at the index getPosition returns for it.
                    if (vecCurSortedPos.size() > 0
                        && values[iFrom] >= array[vecCurSortedPos.lastElement()]) { // also greater
                        vecCurSortedPos.add(positions[iFrom]);
                    } else {
                        vecCurSortedPos.insert(positions[iFrom],
                            sortable.getPosition(array, vecCurSortedPos, values[iFrom], 0,
                                                 vecCurSortedPos.size()));
                    }
                }
                iFrom++;
            }
            // 2. Insert whole array into main sorted positions
            addSortedPos(vecCurSortedPos);
        }
    }
    /**
     * Writes with help of reflection. Used, when no alias is provided.
     * @param arrayToCast      array of values
     * @param objects      array of object, where values are written to
     * @throws Exception   Exception is thrown     in case the values in the array and
     *                         the object's field do not fit
     */
    public void writeValuesToObjects(Object arrayToCast, Object[] objects) throws Exception {
        // A single value is written to every object. Otherwise values needs at least as many
        // entries as there are objects.
        long[] values = (long[]) arrayToCast;
        for (int i = 0; i < objects.length; i++) {
            setLong(objects[i], values[values.length == 1 ? 0 : i]);
        }
    }
    /**
     * Compares values.
     * @return   true, if the own value is greater than the foreign one
     */
    public boolean isGreater(int iOwnPos, IColumn foreignCol, int iForeignPos) {
        // The foreign column must be a ColumnLong, or the cast throws ClassCastException.
        if (array[iOwnPos] > ((ColumnLong) foreignCol).array[iForeignPos]) {
            return true;
        }
        return false;
    }
    /**
     * Compares values.
     * @return   true, if the own value is smaller than the foreign one
     */
    public boolean isSmaller(int iOwnPos, IColumn foreignCol, int iForeignPos) {
        if (array[iOwnPos] < ((ColumnLong) foreignCol).array[iForeignPos]) {
            return true;
        }
        return false;
    }
    
    /**
     * Updates the values to the passed one, for the positions passed. 
     * Version with the 'sortable' concept.
     * @see sellefen.db.client.IColumn#updateValues(java.lang.Object, int[])
     */
    public void updateValues(Object arrayToCast, int[] positions) {
        super.updateValues(arrayToCast, positions);
        long[] values = (long[]) arrayToCast;
        // All positions get the same value. Once they are out of the sorted order, they can go
        // back in as one block at the single index where that value belongs.
        if (values.length == 1) {
            // Takes the positions out of the sorted order before their values change.
            super.delete(positions);
            for (int i = 0; i < positions.length; i++) {
                array[positions[i]] = values[0];
            }
            vecSortedPositions.insert(positions, sortable.getPosition(array, vecSortedPositions,
                                                                      values[0], 0,
                                                                      vecSortedPositions.size()));
        } else {
            VectorOfIntegers vecCurSortedPos = new VectorOfIntegers(); int iTo;
            int iFrom = 0;
            while (iFrom < positions.length) {
                // 1. Prepare array for inserting in main sorted positions
                vecCurSortedPos.clear();
                // Each chunk is seeded with its first position so that lastElement() is defined.
                // With up to 5000 more, a chunk holds at most 5001 positions.
                array[positions[iFrom]] = values[iFrom];
                vecCurSortedPos.add(positions[iFrom++]);
                iTo = iFrom + Math.min(positions.length - iFrom, MAX_SORT_SIZE);
                while (iFrom < iTo) {
                    array[positions[iFrom]] = values[iFrom];
                    // The chunk is kept sorted by value: appended when not below its last entry,
                    // otherwise inserted where getPosition places it.
                    if (values[iFrom] >= array[vecCurSortedPos.lastElement()]) { // greater
                        vecCurSortedPos.add(positions[iFrom]);
                    } else { // insert array in sorted positions
                        vecCurSortedPos.insert(positions[iFrom],
                                               sortable.getPosition(array, vecCurSortedPos, values[iFrom],
                                                                                    0, vecCurSortedPos.size()));
                    }
                    iFrom++;
                }
                // Each sorted chunk is handed over before the buffer is cleared for the next one.
                completeUpdate(vecCurSortedPos);
            }
        }

    }
    /**
     * @return  for each value, whether it is the default value 0
     */
    public boolean[] areDefaultValues(Object arrayToCast) {
        long[] values = (long[]) arrayToCast; boolean[] toReturn = new boolean[values.length];
        for (int i = 0; i < toReturn.length; i++) {
            toReturn[i] = values[i] == 0;
        }
        return toReturn;
    }

	/**
	 * Returns positions of searched terms, with support of operators.
     *
     * @param sComparator   String with operator ("<" | ">" | "=")
     *
	 * @throws Exception Exception is thrown to connect with out-world
	 */
	public int[] searchPositions (Object arrayToCast, String sComparator,
                                              int[] arSearchWithinPos,
                                              VectorOfIntegers.FixedArrayOfIntegers far)
                                                                   throws Exception {

		long[] values = (long[]) arrayToCast;

		// one easy case is solved quickly
		if (values.length == 1) {
			// Index in the sorted order where values[0] falls; each operator below derives the
			// range iFrom..iTo from it.
			int iFrom = sortable.getPosition(array, vecSortedPositions, values[0], 0,
                                                  vecSortedPositions.size());
			int iTo = iFrom;
            // [1] "="
			if(sComparator.equals("=")) {
				iFrom = getStartIndex(0, iTo); 
                // The range reaches the end of the run of equal values only when iTo is inside the
                // order and really holds the value.
                iTo = (iTo < vecSortedPositions.size())
                          && (array[vecSortedPositions.elementAt(iTo)] == values[0])
                          ? getEndIndex(iTo, vecSortedPositions.size()) : iTo;
            // [2] "larger"       
			} else if(sComparator.equals(">")) {
				// Entries equal to the value are skipped, so only strictly greater ones remain, up
				// to the end of the order.
				iFrom = iFrom < vecSortedPositions.size()
                           && (array[vecSortedPositions.elementAt(iFrom)] == values[0])
                           ? getEndIndex(iFrom, vecSortedPositions.size()) : iFrom;
				iTo = vecSortedPositions.size();
            // [3] "smaller"      
			} else if(sComparator.equals("<")) {
				// Everything before the run of equal values, i.e. the strictly smaller ones.
				iTo = getStartIndex(0, iTo); iFrom = 0;
            // [4] else        
			} else throwUnsupportedException();
			return vecSortedPositions.getArray(iFrom, iTo);
		}

		// different way for several reference values
		// : handle far
		if (far == null)
			far = new VectorOfIntegers.FixedArrayOfIntegers(vecSortedPositions.size());
		else far.reset();
        Database db  = (Database) getDatabase();
		// arTemp is stamped with iTempId per sorted index. A value searched twice then adds its
		// run only once, without clearing the array between searches.
		int[] arTemp = db.getTempArray(); int iTempId = db.getTempId();
		for (int i = 0; i < values.length; i++) {
			int iFrom = sortable.getPosition(array, vecSortedPositions, values[i], 0,
                                                  vecSortedPositions.size());
			// The equality check drops searched values that are not stored at all.
			if ((iFrom < vecSortedPositions.size()) && (arTemp[iFrom] != iTempId)
                    && array[vecSortedPositions.elementAt(iFrom)] == values[i]) {
				arTemp[iFrom] = iTempId; // : we do not want double accesses (!)
				int iTo = iFrom; iFrom = getStartIndex(0, iTo);
				// The run is added in two parts, from its start up to iTo and from iTo to its end.
				far.add(vecSortedPositions, iFrom, iTo);
				iFrom = iTo; iTo = getEndIndex(iTo, vecSortedPositions.size());
				far.add(vecSortedPositions, iFrom, iTo);
			}
		}

		return far.getArray();
	}

    /**
     * Returns the position holding the value of the passed string, 0 if none.
     */
    public int getPositionFromString(String sValue) throws Exception {
        return getPos(getLongFromString(sValue));
    }

    /**
     * Returns the position holding the value, 0 if the value is not present.
     */
    private int getPos(long value) {
        // 0 doubles as the answer for an absent value.
        int iCurPos = sortable.getPosition(array, vecSortedPositions, value, 0, vecSortedPositions.size());
        // The size check guards elementAt when the value is above every stored one.
        if (vecSortedPositions.size() != iCurPos && array[vecSortedPositions.elementAt(iCurPos)] == value) {
            return vecSortedPositions.elementAt(iCurPos);
        }
        return 0;
    }

    /**
     * Returns the values of the passed array at the positions; invalid positions give 0.
     */
    public Object getArrayFromPositions(int[] positions, Object arToCast) {
        long[] array = (long[]) arToCast;
        long[] ar = new long[positions.length];
        for (int i = 0; i < positions.length; i++) {
            // Negative and too large positions leave 0 in the result rather than throwing.
            if (positions[i] > -1 && positions[i] < array.length) {
                ar[i] = array[positions[i]];
            }
        }
        return ar;
    }

    /**
     * Returns the value at the position as string.
     */
    public String getStringFromPosition(int iPos, Object o) {
        return String.valueOf(((long[]) o)[iPos]);
    }

    /**
     * Resizes the underlying array, keeping the existing values.
     */
    public void setArraySize(int iSize) {
        // Growing pads with 0 and shrinking drops values past iSize. An equal size keeps the
        // current array.
        if (iSize != array.length) {
            long[] newAr = new long[iSize];
            System.arraycopy(array, 0, newAr, 0, Math.min(iSize, array.length));
            array = newAr;
        }
    }

    protected long getLong(Object objectValues) throws Exception {
        return field.getLong(objectValues);
    }

    protected void setLong(Object objectValues, long value) throws Exception {
        field.setLong(objectValues, value);
    }

    /**
     * Parses the string, an unset string gives 0.
     */
    protected long getLongFromString(String sValue) throws Exception {
        // When isSet is false the value is 0; otherwise Long.parseLong throws
        // NumberFormatException for text like "12a".
        return sellefen.util.Compiler.isSet(sValue) ? Long.parseLong(sValue) : 0L;
    }

    /**
     * Version with the 'sortable' concept.
     */
    public void writeValuesFromString(Object object, String sValue) throws Exception {
        field.setLong(object, getLongFromString(sValue));
    }
    
    /**
     * Compares, all values has to be smaller/larger than the passed double.
     * @param arToCast        long-array
     * @return          0 | 1 | -1, still free for implementation
     */
    public byte compare(Object arToCast, double d, boolean bGreaterOnly) {
        long[] ar = (long[]) arToCast;
        for (int i = 0; i < ar.length; i++) {
            // With bGreaterOnly the result is 1 at the first value above d, otherwise -1 at the
            // first value below d. It is 0 if none is found, including for an empty array. Longs
            // are widened to double, so beyond 2^53 a rounded value is compared.
            if(bGreaterOnly) {
                if (ar[i] > d) return 1;
            } else {
                if (ar[i] < d) return -1;
            }
        }
        return 0;
    }
    
    /**
     * Returns the values positions.
     * Faster as doing it by ... .getBinaryPosition(for each value.
     */
    public int[] getPositionsFromArray(Object arToCast) {
        long[] ar = (long[]) arToCast; int[] arToReturn = new int[ar.length];
        // With no stored values or no input, every entry stays 0.
        if ((vecSortedPositions.size() > 0) && (ar.length > 0)) {
            // reuse the last lookup for runs of equal values
            long lastValue = ar[0] - 1; int iLastPos = 0;
            for (int i = 0; i < arToReturn.length; i++) {
                // lastValue starts at ar[0] - 1 so the first entry never matches. For ar[0] ==
                // Long.MIN_VALUE it wraps to Long.MAX_VALUE, which still differs. Only consecutive
                // repeats reuse a lookup: [7, 7, 9, 7] needs three.
                if (ar[i] == lastValue) {
                    arToReturn[i] = iLastPos; // short way
                } else {
                    lastValue = ar[i]; iLastPos = getPos(lastValue); arToReturn[i] = iLastPos; 
                }
            }
        }
        return arToReturn;
    }
    
    /**
     * Parses the passed strings into a long-array.
     */
    public Object getValuesFromString(String[] arValues) throws Exception {
        long[] ar = new long[arValues.length];
        for (int i = 0; i < ar.length; i++) {
            ar[i] = getLongFromString(arValues[i]);
        }
        return ar;
    }
    
    /**
     * Resets the values at the passed positions to 0.
     * @param positions  positions, which are manipulated
     */
    protected void emptyArray(int[] positions) {
        for (int i = 0; i < positions.length; i++) {
            // Out-of-range positions, including -1, are left alone.
            if (positions[i] > -1 && positions[i] < array.length) {
                array[positions[i]] = 0;
            }
        }
    }
    /**
     * Returns the underlying array.
     */
    protected Object getArray() {
        return array;
    }
    
    /**
     * Returns the sum of values within the entered positions.
     * @throws HandledException Only if this number value can not be handled. Which
     *                         means means that this column is no number column 
     */
    public double getSum(int[] arExistingPos) throws HandledException {
        // Summed as double: exact up to 2^53, rounded beyond.
        double d = 0;
        for (int i = 0; i < arExistingPos.length; i++) {
            // Positions are not range-checked here; one outside the array throws
            // ArrayIndexOutOfBoundsException.
            d += array[arExistingPos[i]];
        }
        return d;
    }
    
    /**
     * Modifies all values for the positions going to be updated.
     * Performed operation must be a '=' based action.
     */
    public Object getValues(int[] arPos, String sAction) throws Exception {
        // sAction is an operator, '=', then an operand. For example, "+=5" adds 5 to each value
        // and "*=3" triples it. At least one character must follow the '='.
        if(sellefen.util.Compiler.isSet(sAction) && sAction.length() > 2 && sAction.charAt(1) == '=') {
            // : modify, to be returned value
            long[] arVal = (long[]) getArrayFromPositions(arPos);
            // The operand is trimmed, so "-= 2" works. Non-numeric text throws
            // NumberFormatException.
            long lValue = Long.parseLong(sAction.substring(2).trim());
            switch (sAction.charAt(0)) {
                // Results wrap silently on long overflow.
                case '+' :  for(int j = 0; j < arVal.length; j++){ 
                                arVal[j] += lValue;
                            }
                            break;
                case '-' :  for(int j = 0; j < arVal.length; j++){ 
                                arVal[j] -= lValue;
                            }
                            break;
                case '/' :  for(int j = 0; j < arVal.length; j++){ 
                                // "/=0" throws ArithmeticException. Division truncates toward
                                // zero, so 7 /= 2 gives 3.
                                arVal[j] /= lValue;
                            }
                            break;
                case '*' :  for(int j = 0; j < arVal.length; j++){ 
                                arVal[j] *= lValue;
                            }
                            break;
                // Unknown operators fall back to the superclass.
                default : return super.getValues(arPos, sAction);
            }
            return arVal;
        } else {
            return super.getValues(arPos, sAction);
        }
    }


} /// ~ColumnLong
