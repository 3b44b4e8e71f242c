package sellefen.db.server;

import sellefen.db.client.IColumn;
import sellefen.db.server.sortable.SortableChar;
import sellefen.util.VectorOfChars;
import sellefen.util.VectorOfIntegers;

/**
 * Implementation of a column that handles chars
 */
class ColumnChar extends ColumnSortable {

    /**
     * Depends on the class name length: "sellefen.db.server.ColumnChar" has 27 chars, giving
     * 52436939. Renaming the class or package changes the value, and older serialized forms then
     * no longer read back.
     */
    static final long serialVersionUID = 52436912 + ColumnChar.class.getName().length();

    /**
     *  Array that contains the original values
     */
    private char[] array = new char[0];

    private SortableChar sortable = new SortableChar();

    /**
     * Reads an array of values from the objects, and returns it.
     *
     *@param  objects               The objects
     *@return                       The returned array
     *@exception  Exception
     */
    public Object readArrayFromObjects(Object[] objects)
            throws Exception {
        char[] ar = new char[objects.length];

        for (int i = 0; i < ar.length; i++) {
            ar[i] = field.getChar(objects[i]);
        }
        return ar;
    }

    /**
     *  Adds new values to the column array/s
     *
     *@param arrayToCast    array of new elements to add. Has to be cast to char[]
     *@param positions  Array that indicates the position where each new value should
     *      be added
     */
    public void addValuesFromArray(Object arrayToCast, int[] positions) {
        super.addValuesFromArray(arrayToCast, positions);
        char[] values = (char[]) arrayToCast;
        int iFrom = 0;

        // If this column didn't have any values in it before
        if (vecSortedPositions.size() == 0) {
            // Seeds the sorted vector so that lastElement() below has an entry to compare with.
            // positions must then hold at least one entry.
            array[positions[iFrom]] = values[iFrom];
            vecSortedPositions.add(positions[iFrom++]);
        }

        VectorOfIntegers vecCurSortedPos = new VectorOfIntegers();

        while (iFrom < positions.length) {
            // Values go in batches of at most 5000. For example, 12001 new values on an empty
            // column are one seed plus batches of 5000, 5000 and 2000.
            int iTo = iFrom + Math.min(positions.length - iFrom, MAX_SORT_SIZE);
            vecCurSortedPos.clear();

            for (; iFrom < iTo; iFrom++) {
                // The value is written before any comparison because the sorted vectors and
                // getPosition read values through array by position. positions must already lie
                // inside array.
                array[positions[iFrom]] = values[iFrom];
                // A value not below the current largest entry can be appended to
                // vecSortedPositions directly and still keep it ordered. Ties go after the
                // existing equal values.
                if (values[iFrom] >= array[vecSortedPositions.lastElement()]) {
                    vecSortedPositions.add(positions[iFrom]);
                } else if (vecCurSortedPos.size() > 0 &&
                        values[iFrom] >= array[vecCurSortedPos.lastElement()]) {
                    vecCurSortedPos.add(positions[iFrom]);
                } else {
                    // vecCurSortedPos stays sorted by value: a value is appended when not below
                    // its last entry, otherwise inserted at the slot getPosition returns.
                    vecCurSortedPos.insert(positions[iFrom],
                            sortable.getPosition(array,
                            vecCurSortedPos, values[iFrom], 0, vecCurSortedPos.size()));
                }
            }
            addSortedPos(vecCurSortedPos);
        }
    }

    /**
     *  Writes the values of the passed char[] to the buffered client
     *  objects
     *
     *@param arrayToCast    array of values to write. Has to be cast to char[]
     *@param objects    array with target objects
     *@exception  Exception
     */
    public void writeValuesToObjects(Object arrayToCast, Object[] objects) throws Exception {
        char[] values = (char[]) arrayToCast;

        for (int i = 0; i < objects.length; i++) {
            // A single value is written to every object; otherwise values must be at least as long
            // as objects.
            field.setChar(objects[i], values[values.length == 1 ? 0 : i]);
        }
    }

    /**
     *  Returns whether the value in this column's position iOwnPos is greater
     *  than the position iForeignPos in column foreignCol
     *
     *@param iOwnPos       Value position in this column
     *@param foreignCol    Column with value to compare
     *@param iForeignPos   Value position in foreign column
     *@return  true if own value is greater than foreign value
     */
    public boolean isGreater(int iOwnPos, IColumn foreignCol, int iForeignPos) {
        // foreignCol must be a ColumnChar, or the cast throws ClassCastException.
        if (array[iOwnPos] > ((ColumnChar) foreignCol).array[iForeignPos]) {
            return true;
        }
        return false;
    }

    /**
     *  Returns whether the value in this column's position iOwnPos is less
     *  than the position iForeignPos in column foreignCol
     *
     *@param iOwnPos    Value position in this column
     *@param foreignCol    Column with value to compare
     *@param iForeignPos    Value position in foreign column
     *@return  true if own value is less than foreign value
     */
    public boolean isSmaller(int iOwnPos, IColumn foreignCol, int iForeignPos) {
        if (array[iOwnPos] < ((ColumnChar) foreignCol).array[iForeignPos]) {
            return true;
        }
        return false;
    }

    /**
     *  Updates the arrays with the passed new values in the given
     *  positions.
     *
     *@param arrayToCast        New values to update. Have to be cast to char[]
     *@param positions      Array with the position in the column to update each
     *      given value
     */
    public void updateValues(Object arrayToCast, int[] positions) {
        super.updateValues(arrayToCast, positions);
        char[] values = (char[]) arrayToCast;

        if (values.length == 1) {
            super.delete(positions);
            for (int i = 0; i < positions.length; i++) {
                array[positions[i]] = values[0];
            }

            // Every position now holds values[0], so a single search index is enough and the whole
            // block is inserted in one step.
            vecSortedPositions.insert(positions,
                    sortable.getPosition(array,
                    vecSortedPositions, values[0], 0, vecSortedPositions.size()));
        } else {
            VectorOfIntegers vecCurSortedPos = new VectorOfIntegers();

            int iFrom = 0;
            while (iFrom < positions.length) {
                vecCurSortedPos.clear();
                // Seeds the batch so that lastElement() below always exists.
                array[positions[iFrom]] = values[iFrom];
                vecCurSortedPos.add(positions[iFrom++]);
                // Each batch is one seed plus up to 5000 more, so 12000 positions give batches of
                // 5001, 5001 and 1998, each passed to completeUpdate.
                int iTo = iFrom + Math.min(positions.length - iFrom, MAX_SORT_SIZE);
                for (; iFrom < iTo; iFrom++) {
                    array[positions[iFrom]] = values[iFrom];
                    if (values[iFrom] >= array[vecCurSortedPos.lastElement()]) {
                        vecCurSortedPos.add(positions[iFrom]);
                    } else {
                        vecCurSortedPos.insert(positions[iFrom],
                                sortable.getPosition(array,
                                vecCurSortedPos, values[iFrom], 0, vecCurSortedPos.size()));
                    }
                }
                completeUpdate(vecCurSortedPos);
            }
        }
    }

    /**
     *  Returns true where a passed value equals the column default/empty value.
     *
     *@param arrayToCast    values to compare. Have to be cast to char[]
     *@return                       boolean array where each position indicates whether
     *      each passed value is default
     */
    public boolean[] areDefaultValues(Object arrayToCast) {
        char[] values = (char[]) arrayToCast;
        boolean[] toReturn = new boolean[values.length];

        for (int i = 0; i < toReturn.length; i++) {
            toReturn[i] = values[i] == 0;
        }
        return toReturn;
    }

    /**
     *  Searches each of the passed values and returns
     *  an array of positions containing matches.
     *
     *@param arrayToCast        values to search. Have to be cast to char[]
     *@param sComparator        Comparator to use
     *@param arSearchWithinPos  If not null, perform search only within those positions
     *@param far        FixedArrayOfIntegers to use. If null one is
     * instantiated
     * @return  positions that matched search
     */
    public int[] searchPositions(Object arrayToCast,
            String sComparator, int[] arSearchWithinPos, VectorOfIntegers.FixedArrayOfIntegers far) throws Exception {
        char[] values = (char[]) arrayToCast;

        if (values.length == 1) {
            // On special case of only one value to search for we use binary search
            int iFrom = sortable.getPosition(array,
                    vecSortedPositions, values[0], 0, vecSortedPositions.size());
            int iTo = iFrom;

            if (sComparator.equals("=")) {
                iFrom = getStartIndex(0, iTo);
                // getPosition can return size() for a value above every stored one, so the bounds
                // check must come first. The end is widened by getEndIndex only when the slot at
                // iTo holds the searched value.
                iTo = iTo < vecSortedPositions.size() && array[vecSortedPositions.elementAt(iTo)] == values[0] ?
                        getEndIndex(iTo, vecSortedPositions.size()) : iTo;
            } else if (sComparator.equals(">")) {
                // For ">", the start skips past the entries equal to the searched value when the
                // slot holds it; the range then runs to the end.
                iFrom = iFrom < vecSortedPositions.size() && array[vecSortedPositions.elementAt(iFrom)] == values[0] ?
                        getEndIndex(iFrom, vecSortedPositions.size()) : iFrom;

                iTo = vecSortedPositions.size();
            } else if (sComparator.equals("<")) {
                // For "<", the range runs from the first sorted entry up to getStartIndex of the
                // found slot.
                iTo = getStartIndex(0, iTo);
                iFrom = 0;
            } else {
                throwUnsupportedException();
            }
            // iFrom and iTo index vecSortedPositions, not rows; iTo equal to size() means the
            // range runs to the end.
            return vecSortedPositions.getArray(iFrom, iTo);
        }

        if (far == null) {
            far = new VectorOfIntegers.FixedArrayOfIntegers(vecSortedPositions.size());
        } else {
            far.reset();
        }

        Database db = (Database) getDatabase();

        int[] arTemp = db.getTempArray();
        int iTempId = db.getTempId();

        // Mark every searched char value in the temp array
        for (int i = 0; i < values.length; i++) {
            arTemp[values[i]] = iTempId;
        }

        if (arSearchWithinPos == null) {
            // Scanning vecSortedPositions returns matches in sorted value order; the
            // arSearchWithinPos branch keeps the caller's order instead.
            for (int i = 0; i < vecSortedPositions.size(); i++) {
                int iPos = array[vecSortedPositions.elementAt(i)];

                // Only slots equal to this call's iTempId count as marked, so stamps left under
                // any other id are ignored and arTemp never has to be cleared.
                if (arTemp[iPos] == iTempId) {
                    far.add(vecSortedPositions.elementAt(i));
                }
            }
        }
        else
        {
            for (int i = 0; i < arSearchWithinPos.length; i++) {
                int iPos = array[arSearchWithinPos[i]];

                if (arTemp[iPos] == iTempId) {
                    far.add(arSearchWithinPos[i]);
                }
            }

        }
        return far.getArray();
    }

    /**
     * Returns an integer that indicates the position of the passed value.
     * Returns 0 if the passed value wasn't found.
     *
     * @param sValue    value to look for
     * @return  int value that indicates the position of the passed value
     */
    public int getPositionFromString(String sValue) {
        // Empty text looks up char 0, the default; otherwise only the first char counts, so "ab"
        // looks up 'a'.
        return getPos(sValue.length() == 0 ? 0 : sValue.charAt(0));
    }

    private int getPos(char value) {
        int iCurPos = sortable.getPosition(array,
                vecSortedPositions, value, 0, vecSortedPositions.size());
        // The slot found may equal size() when the value is above every stored one, so it is
        // checked before elementAt.
        return vecSortedPositions.size() != iCurPos && array[vecSortedPositions.elementAt(iCurPos)] == value ?
                vecSortedPositions.elementAt(iCurPos) : 0;
    }


    /**
     *  Returns an array of values, in the passed array, from the passed
     *  table positions.
     *
     *@param positions     Positions to get
     *@param arToCast  Array to read from. Has to be cast to char[]
     *@return  array of values (not positions). Needs cast to char[]
     */
    public Object getArrayFromPositions(int[] positions, Object arToCast) {
        char[] array = (char[]) arToCast;
        char[] ar = new char[positions.length];

        for (int i = 0; i < positions.length; i++) {
            // Negative or out-of-range positions leave 0, the default char, in the result.
            if (positions[i] > -1 && positions[i] < array.length) {
                ar[i] = array[positions[i]];
            }
        }
        return ar;
    }

    /**
     *  Returns a string representing the value at the passed position of
     *  the passed array
     *
     *@param iPos    Position of value to write
     *@param arToCast    Array to access. Needs a cast to char[]
     *@return                       The string represented value
     */
    public String getStringFromPosition(int iPos, Object arToCast) {
        return new StringBuffer().append(((char[]) arToCast)[iPos]).toString();
    }

    /**
     *  Sets a new size to the value array. If iSize is smaller than the
     *  current size the values are reduced.
     *
     *@param iSize   The new size
     */
    public void setArraySize(int iSize) {
        if (iSize != array.length) {
            char[] newAr = new char[iSize];
            // Growing pads with 0, the default; shrinking drops the tail; the same size keeps the
            // current array.
            System.arraycopy(array, 0, newAr, 0, Math.min(iSize, array.length));
            array = newAr;
        }
    }

    /**
     *  Uses the passed string to set the appropriate value in the passed object
     *
     *@param               object target object
     *@param               sValue The string value
     *@exception           Exception
     */
    public void writeValuesFromString(Object object, String sValue) throws Exception {
        // Empty text writes char 0; longer text keeps only its first char.
        field.setChar(object, sValue.length() == 0 ? 0 : sValue.charAt(0));
    }

    /**
    *  Not supported for chars, always returns 0.
    *
    *@param arToCast  Array with values to use. Needs a cast to the
    * appropriate type
    *@param dValue    Value to compare
    * @param bGreaterOnly if true only compares to see if any of the values
     * are greater than the passed one
    *@return  0
    */
    public byte compare(Object arToCast, double dValue, boolean bGreaterOnly) {
        return 0;
    }

    /**
     *  Reads the passed array of values and returns an array of indexes,
     *  indicating their positions if searched for in the column.
     *
     *@param arToCast    Array with values to search for. Needs a cast to char[]
     *@return  array of positions (0 means no match at that position)
     */
    public int[] getPositionsFromArray(Object arToCast) {
        char[] ar = (char[]) arToCast;
        int[] arToReturn = new int[ar.length];

        // With an empty column every result stays 0 and no lookups are made.
        if (vecSortedPositions.size() > 0) {
            char[] arMinMax = VectorOfChars.getMinMax(ar);

            // The cache covers only min..max. For 'a','c','a' it has 3 slots, and the second 'a'
            // reuses the first lookup. A slot holding 0 means not looked up yet.
            int[] arIndexToPos = new int[-arMinMax[0] + arMinMax[1] + 1];

            for (int i = 0; i < arToReturn.length; i++) {
                int iIndex = ar[i] - arMinMax[0];
                if (arIndexToPos[iIndex] == 0) {
                    arIndexToPos[iIndex] = getPos(ar[i]);
                    // Integer.MIN_VALUE caches a lookup that found nothing
                    if (arIndexToPos[iIndex] == 0) {
                        arIndexToPos[iIndex] = Integer.MIN_VALUE;
                    }
                }
                arToReturn[i] = arIndexToPos[iIndex] == Integer.MIN_VALUE ? 0 : arIndexToPos[iIndex];
            }
        }
        return arToReturn;
    }

    /**
     *  Returns an array of values from the passed string array, filling in
     *  default values where the passed string array indicates empty values
     *
     *@param arValues   Array of string values, that can be unassigned
     *@return                       array of values cast to char[]
     */

    public Object getValuesFromString(String[] arValues) throws Exception {
        char[] ar = new char[arValues.length];

        for (int i = 0; i < ar.length; i++) {
            // Unset entries become char 0, the value areDefaultValues reports as default.
            ar[i] = sellefen.util.Compiler.isSet(arValues[i]) ? arValues[i].charAt(0) : 0;
        }
        return ar;
    }

    /**
     *  Replaces the values at the given positions with the default value
     *
     *@param positions    Array of positions where to replace values
     */
    protected void emptyArray(int[] positions) {
        for (int i = 0; i < positions.length; i++) {
            // Out-of-range positions are skipped without error.
            if (positions[i] > -1 && positions[i] < array.length) {
                array[positions[i]] = 0;
            }
        }
    }

    /**
     *  Needed by super class, returns the array of values
     *
     *@return  The array
     */
    protected Object getArray() {
        // Returns the field itself, not a copy, so changes through it alter the column.
        return array;
    }
}
