package sellefen.db.server;

import sellefen.db.client.IColumn;
import sellefen.db.server.sortable.SortableShort;
import sellefen.util.HandledException;
import sellefen.util.VectorOfIntegers;
import sellefen.util.VectorOfShorts;

/**
 * A column of type Short.
 */
class ColumnShort extends ColumnSortable {

    /** Serial version ID */
    static final long serialVersionUID = ColumnShort.class.getName().length() + 52436912;

    /**
     * Underlying array
     */
    private short[] array = new short[0];
    /**
     * Sortable. Providing functionalities like sort, binary search.
     */
    private SortableShort sortable = new SortableShort();

    /**
     * Reads the values of the objects' field into a short-array.
     */
    public Object readArrayFromObjects(Object[] objects) throws Exception {
        short[] ar = new short[objects.length];
        for (int i = 0; i < ar.length; i++) {
            // Index i of the result belongs to objects[i].
            ar[i] = field.getShort(objects[i]);
        }
        return ar;
    }

    /**
     * Version with the 'sortable' concept.
     * @see sellefen.db.client.IColumn#addValuesFromArray(java.lang.Object, int[])
     */
    public void addValuesFromArray(Object arrayToCast, int[] positions) {
        super.addValuesFromArray(arrayToCast, positions);
        // Anything other than a short-array makes the cast throw ClassCastException.
        short[] values = (short[]) arrayToCast; int iFrom = 0;

        // if: set values directly in array
        if (vecSortedPositions.size() == 0) { 
            // Seeds the sorted order so that lastElement() below always has an entry to compare
            // against.
            array[positions[iFrom]] = values[iFrom];
            vecSortedPositions.add(positions[iFrom++]);
        }

        // : set all values and in parallel prefabricate a sorted-positions-array with constant
        // values only
        VectorOfIntegers vecCurSortedPos = new VectorOfIntegers(); int iTo;
        while (iFrom < positions.length) {
            // Chunks of at most 5000 positions; 12000 positions give 5000, 5000 and 2000.
            iTo = iFrom + Math.min(positions.length - iFrom, MAX_SORT_SIZE);
            vecCurSortedPos.clear();
            // 1. Prepare array for inserting in main sorted positions
            while (iFrom < iTo) {
                array[positions[iFrom]] = values[iFrom];
                // greater than last
                if (values[iFrom] >= array[vecSortedPositions.lastElement()]) {
                    // Not below the current largest, so appending keeps the main order.
                    vecSortedPositions.add(positions[iFrom]); 
                // insert in sorted positions
                } else { 
                    // The buffer stays sorted. A value not below its last entry is appended;
                    // otherwise it is inserted where getPosition places it.
                    if (vecCurSortedPos.size() > 0
                        // also greater
                        && values[iFrom] >= array[vecCurSortedPos.lastElement()]) {
                        vecCurSortedPos.add(positions[iFrom]);
                    } else {
                        vecCurSortedPos.insert(positions[iFrom],
                                               sortable.getPosition(array, vecCurSortedPos,
                                                                    values[iFrom], 0,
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
        short[] values = (short[]) arrayToCast;
        for (int i = 0; i < objects.length; i++) {
            // A single value is written to every object. Otherwise values needs an entry per
            // object.
            field.setShort(objects[i], values[values.length == 1 ? 0 : i]);
        }
    }
    /**
     * Compares values.
     * @return   true, if the own value is greater than the foreign one
     */
    public boolean isGreater(int iOwnPos, IColumn foreignCol, int iForeignPos) {
        // The foreign column must be a ColumnShort, or the cast throws ClassCastException.
        if (array[iOwnPos] > ((ColumnShort) foreignCol).array[iForeignPos]) {
            return true;
        }
        return false;
    }
    /**
     * Compares values.
     * @return   true, if the own value is smaller than the foreign one
     */
    public boolean isSmaller(int iOwnPos, IColumn foreignCol, int iForeignPos) {
        if (array[iOwnPos] < ((ColumnShort) foreignCol).array[iForeignPos]) {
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
        short[] values = (short[]) arrayToCast;
        // Equal values can be reinserted as one block at the index where that value belongs, after
        // the positions leave the sorted order.
        if (values.length == 1) {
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
                // Seeds each chunk so that lastElement() is defined; a chunk holds at most 5001
                // positions.
                array[positions[iFrom]] = values[iFrom];
                vecCurSortedPos.add(positions[iFrom++]);
                iTo = iFrom + Math.min(positions.length - iFrom, MAX_SORT_SIZE);
                while (iFrom < iTo) {
                    array[positions[iFrom]] = values[iFrom];
                    if (values[iFrom] >= array[vecCurSortedPos.lastElement()]) { // greater
                        vecCurSortedPos.add(positions[iFrom]);
                    } else { // insert array in sorted positions
                        vecCurSortedPos.insert(positions[iFrom],
                                               sortable.getPosition(array, vecCurSortedPos,
                                                                    values[iFrom], 0,
                                                                    vecCurSortedPos.size()));
                    }
                    iFrom++;
                }
                // Each sorted chunk is handed over before the buffer is cleared.
                completeUpdate(vecCurSortedPos);
            }
        }

    }
    /**
     * @return  for each value, whether it is the default value 0
     */
    public boolean[] areDefaultValues(Object arrayToCast) {
        short[] values = (short[]) arrayToCast; boolean[] toReturn = new boolean[values.length];
        for (int i = 0; i < toReturn.length; i++) {
            toReturn[i] = values[i] == 0;
        }
        return toReturn;
    }

	/**
	 * Returns positions of searched terms, with support of operators.
     * This version supports several search terms:
     * Storing positions in some 'in-between' array and handling
     * them at the end. In addition, double access is eliminated.
     *
     * @param sComparator   String with operator ("<" | ">" | "=")
     *
	 * @throws Exception Exception is thrown to connect with out-world
	 */
	public int[] searchPositions (Object arrayToCast, String sComparator,
                                              int[] arSearchWithinPos,
                                              VectorOfIntegers.FixedArrayOfIntegers far)
                                                                   throws Exception {

		short[] values = (short[]) arrayToCast;

		// one easy case is solved quickly
		if (values.length == 1) {
			int iFrom = sortable.getPosition(array, vecSortedPositions, values[0], 0,
                                                  vecSortedPositions.size());
			int iTo = iFrom;
            // [1] "="
			if(sComparator.equals("=")) {
				iFrom = getStartIndex(0, iTo); 
                // The range reaches the end of the run of equal values only when iTo is inside the
                // order and holds the value.
                iTo = (iTo < vecSortedPositions.size())
                          && (array[vecSortedPositions.elementAt(iTo)] == values[0])
                          ? getEndIndex(iTo, vecSortedPositions.size()) : iTo;
            // [2] "larger"       
			} else if(sComparator.equals(">")) {
				// Equal entries are skipped so that only strictly greater ones remain.
				iFrom = iFrom < vecSortedPositions.size()
                           && (array[vecSortedPositions.elementAt(iFrom)] == values[0])
                           ? getEndIndex(iFrom, vecSortedPositions.size()) : iFrom;
				iTo = vecSortedPositions.size();
            // [3] "smaller"      
			} else if(sComparator.equals("<")) {
				// Everything before the run of equal values.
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
		// One slot per possible short value: 65536 covers -32768..32767. A smaller shared array is
		// replaced by a local one.
		int[] arTemp = db.getTempArray(); if(arTemp.length < 65536) arTemp = new int[65536];
        int iTempId = db.getTempId();

        // mark every searched value, shifted into the non-negative index range
		for (int i = 0; i < values.length; i++) {
            // Subtracting Short.MIN_VALUE shifts values into 0..65535: -32768 maps to 0, 0 to
            // 32768 and 32767 to 65535. Stamping with iTempId means earlier marks never need
            // clearing, and duplicates just stamp the same slot.
            arTemp[values[i] - Short.MIN_VALUE] = iTempId;
		}

        // Without a restriction the whole sorted order is scanned, so matches come out ordered by
        // value. Otherwise only arSearchWithinPos is checked, in its own order.
        if(arSearchWithinPos == null) {
            // easiest way possible
            for (int i = 0; i < vecSortedPositions.size(); i++) {
                // iPos holds the stored value, not a position. A position matches when its value
                // is one of the searched values.
                int iPos = array[vecSortedPositions.elementAt(i)];
                if (arTemp[iPos - Short.MIN_VALUE] == iTempId)
					far.add(vecSortedPositions.elementAt(i));
            }
        } else {
            for (int i = 0; i < arSearchWithinPos.length; i++) {
                int iPos = array[arSearchWithinPos[i]];
                if (arTemp[iPos - Short.MIN_VALUE] == iTempId) {
					far.add(arSearchWithinPos[i]);
                }
            }
        }
		return far.getArray();
	}

    /**
     * Returns the position holding the value of the passed string, 0 if none.
     */
    public int getPositionFromString(String sValue) throws Exception {
        // Only the empty string maps to 0. Short.parseShort throws NumberFormatException for
        // out-of-range text like "40000".
        return getPos(sValue.length() == 0 ? (short) 0 : Short.parseShort(sValue));
    }

    /**
     * Returns the position holding the value, 0 if the value is not present.
     */
    private int getPos(short value) {
        int iCurPos = sortable.getPosition(array, vecSortedPositions, value, 0, vecSortedPositions.size());
        // The size check guards elementAt when the value is above every stored one; 0 stands for
        // absent.
        if (vecSortedPositions.size() != iCurPos && array[vecSortedPositions.elementAt(iCurPos)] == value) {
            return vecSortedPositions.elementAt(iCurPos);
        }
        return 0;
    }

    /**
     * Returns the values of the passed array at the positions; invalid positions give 0.
     */
    public Object getArrayFromPositions(int[] positions, Object arToCast) {
        short[] array = (short[]) arToCast;
        short[] ar = new short[positions.length];
        for (int i = 0; i < positions.length; i++) {
            // Negative and too large positions leave 0 in the result.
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
        return String.valueOf(((short[]) o)[iPos]);
    }

    /**
     * Resizes the underlying array, keeping the existing values.
     */
    public void setArraySize(int iSize) {
        // Growing pads with 0 and shrinking drops values past iSize.
        if (iSize != array.length) {
            short[] newAr = new short[iSize];
            System.arraycopy(array, 0, newAr, 0, Math.min(iSize, array.length));
            array = newAr;
        }
    }

    /**
     * Version with the 'sortable' concept.
     */
    public void writeValuesFromString(Object object, String sValue) throws Exception {
        // Only the empty string gives 0; other text must parse as a short.
        field.setShort(object, sValue.length() == 0 ? 0 : Short.parseShort(sValue));
    }
    
    /**
     * Compares, all values has to be smaller/larger than the passed double.
     * @param arToCast        short-array
     * @return          0 | 1 | -1, still free for implementation
     */
    public byte compare(Object arToCast, double d, boolean bGreaterOnly) {
        short[] ar = (short[]) arToCast;
        for (int i = 0; i < ar.length; i++) {
            // Shorts widen to double exactly, so the comparison is exact.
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
        short[] ar = (short[]) arToCast; int[] arToReturn = new int[ar.length];
        // With no stored values every entry stays 0.
        if (vecSortedPositions.size() > 0) {
            // Better way (between min/max) : 
            short[] arMinMax = VectorOfShorts.getMinMax(ar);
            // Lookup table over min..max of the input. For [5, -2, 5] it has 8 slots and 5 lands
            // in slot 7. It never exceeds 65536 slots.
            int[] arIndexToPos = new int[-arMinMax[0] + arMinMax[1] + 1]; 
            for (int i = 0; i < arToReturn.length; i++) {
                int iIndex = ar[i] - arMinMax[0];
                // 0 means not looked up yet. Because getPos also returns 0 for an absent value,
                // Integer.MIN_VALUE marks absent values so they are not looked up again; it is
                // turned back into 0 below.
                if (arIndexToPos[iIndex] == 0) {
                    arIndexToPos[iIndex] = getPos(ar[i]);
                    if(arIndexToPos[iIndex] == 0) arIndexToPos[iIndex] = Integer.MIN_VALUE; 
                }
                arToReturn[i] = arIndexToPos[iIndex] == Integer.MIN_VALUE
                                          ? 0 : arIndexToPos[iIndex];
            }
        }
        return arToReturn;
    }
    
    /**
     * Parses the passed strings into a short-array.
     */
    public Object getValuesFromString(String[] arValues) throws Exception {
        short[] ar = new short[arValues.length];
        for (int i = 0; i < ar.length; i++) {
            // Here isSet decides the 0 default, unlike the empty-string checks above.
            ar[i] = sellefen.util.Compiler.isSet(arValues[i]) ? Short.parseShort(arValues[i]) : 0;
        }
        return ar;
    }
    
    /**
     * Resets the values at the passed positions to 0.
     * @param positions  positions, which are manipulated
     */
    protected void emptyArray(int[] positions) {
        for (int i = 0; i < positions.length; i++) {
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
        double d = 0;
        for (int i = 0; i < arExistingPos.length; i++) {
            // Exact as long as the total stays within 2^53.
            d += array[arExistingPos[i]];
        }
        return d;
    }
    
    /**
     * Modifies all values for the positions going to be updated.
     * Performed operation must be a '=' based action.
     */
    public Object getValues(int[] arPos, String sAction) throws Exception {
        // Same form as for longs, e.g. "+=5"; at least one character must follow the '='.
        if(sellefen.util.Compiler.isSet(sAction) && sAction.length() > 2 && sAction.charAt(1) == '=') {
            // : modify, to be returned values
            short[] arVal = (short[]) getArrayFromPositions(arPos);
            // The operand must fit a short, or Short.parseShort throws NumberFormatException.
            short shValue = Short.parseShort(sAction.substring(2).trim());
            switch (sAction.charAt(0)) {
                case '+' :  for(int j = 0; j < arVal.length; j++){ 
                                // Compound assignment narrows back to short, so results wrap:
                                // 32767 += 1 gives -32768.
                                arVal[j] += shValue;
                            }
                            break;
                case '-' :  for(int j = 0; j < arVal.length; j++){ 
                                arVal[j] -= shValue;
                            }
                            break;
                case '/' :  for(int j = 0; j < arVal.length; j++){ 
                                // "/=0" throws ArithmeticException.
                                arVal[j] /= shValue;
                            }
                            break;
                case '*' :  for(int j = 0; j < arVal.length; j++){ 
                                arVal[j] *= shValue;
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



} /// ~ColumnShort
