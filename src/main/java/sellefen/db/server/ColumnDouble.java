package sellefen.db.server;

import sellefen.db.client.IColumn;
import sellefen.db.server.sortable.SortableDouble;
import sellefen.util.HandledException;
import sellefen.util.VectorOfIntegers;

/**
 * Implementation of a column that handles doubles
 */
public class ColumnDouble extends ColumnSortable {

    /**
     * "sellefen.db.server.ColumnDouble" has 29 chars, giving 52436941. The base matches ColumnChar,
     * so only the name length separates the two.
     */
    static final long serialVersionUID = 52436912 + ColumnDouble.class.getName().length();

    /**
     * Array that contains the original values
     */
    private double[] array = new double[0];

    /**
     * Sortable helper for this type
     */
    private SortableDouble sortable = new SortableDouble();

    /**
     * Reads an array of values from the objects, and returns it.
     *
     * @param objects The objects containing the values to place in the array
     * @return The returned array
     * @throws Exception
     */
    public Object readArrayFromObjects(Object[] objects) throws Exception {
        double[] ar = new double[objects.length];

        for (int i = 0; i < ar.length; i++) {
            ar[i] = field.getDouble(objects[i]);
        }
        return ar;
    }

    /**
     * Adds new values to the column array/s
     *
     * @param arrayToCast Array of new elements to add. Has to be cast to doubles's array
     * @param positions   Array that indicates the position where each new value should
     *                    be added
     */
    public void addValuesFromArray(Object arrayToCast, int[] positions) {
        super.addValuesFromArray(arrayToCast, positions);
        double[] values = (double[]) arrayToCast;
        int iFrom = 0;

        // If this column didn't have any values in it before
        if (vecSortedPositions.size() == 0) {
            // Seeds the sorted vector so that lastElement() below has an entry. positions must
            // hold at least one entry here.
            array[positions[iFrom]] = values[iFrom];
            vecSortedPositions.add(positions[iFrom++]);
        }

        VectorOfIntegers vecCurSortedPos = new VectorOfIntegers();

        while (iFrom < positions.length) {
            // Batches hold at most 5000 values; each batch is sorted on its own and then handed to
            // addSortedPos.
            int iTo = iFrom + Math.min(positions.length - iFrom, MAX_SORT_SIZE);
            vecCurSortedPos.clear();

            for (; iFrom < iTo; iFrom++) {
                // Written before comparing because getPosition and lastElement read values through
                // array by position.
                array[positions[iFrom]] = values[iFrom];
                // A value not below the current largest entry keeps vecSortedPositions ordered
                // when appended; ties go after existing equal values.
                if (values[iFrom] >= array[vecSortedPositions.lastElement()]) {
                    vecSortedPositions.add(positions[iFrom]);
                } else if (vecCurSortedPos.size() > 0 &&
                        values[iFrom] >= array[vecCurSortedPos.lastElement()]) {
                    vecCurSortedPos.add(positions[iFrom]);
                } else {
                    vecCurSortedPos.insert(positions[iFrom],
                            sortable.getPosition(array,
                                    vecCurSortedPos, values[iFrom], 0,
                                    vecCurSortedPos.size()));
                }
            }
            addSortedPos(vecCurSortedPos);
        }
    }

    /**
     * Writes the values of the passed double[] to the buffered client
     * objects
     *
     * @param arrayToCast Array of values to write. Has to be cast to double[]
     * @param objects     Array with target objects
     * @throws Exception
     */
    public void writeValuesToObjects(Object arrayToCast, Object[] objects)
            throws Exception {
        double[] values = (double[]) arrayToCast;

        for (int i = 0; i < objects.length; i++) {
            // A single value is written to every object; otherwise values must be at least as long
            // as objects.
            field.setDouble(objects[i], values[values.length == 1 ? 0 : i]);
        }
    }

    /**
     * Returns whether the value in this column's position iOwnPos is greater
     * than the position iForeignPos in column foreignCol
     *
     * @param iOwnPos     Value position in this column
     * @param foreignCol  Column with value to compare
     * @param iForeignPos Value position in foreign column
     * @return true if own value is greater than foreign value
     */
    public boolean isGreater(int iOwnPos, IColumn foreignCol, int iForeignPos) {
        // foreignCol must be a ColumnDouble, or the cast throws ClassCastException.
        if (array[iOwnPos] > ((ColumnDouble) foreignCol).array[iForeignPos]) {
            return true;
        }
        return false;
    }

    /**
     * Returns whether the value in this column's position iOwnPos is less
     * than the position iForeignPos in column foreignCol
     *
     * @param iOwnPos     Value position in this column
     * @param foreignCol  Column with value to compare
     * @param iForeignPos Value position in foreign column
     * @return true if own value is less than foreign value
     */
    public boolean isSmaller(int iOwnPos, IColumn foreignCol, int iForeignPos) {
        if (array[iOwnPos] < ((ColumnDouble) foreignCol).array[iForeignPos]) {
            return true;
        }
        return false;
    }

    /**
     * Updates the arrays with the passed new values in the given
     * positions.
     *
     * @param arrayToCast New values to update. Have to be cast to double[]
     * @param positions   Array with the position in the column to update each
     *                    given value
     */
    public void updateValues(Object arrayToCast, int[] positions) {
        super.updateValues(arrayToCast, positions);
        double[] values = (double[]) arrayToCast;

        if (values.length == 1) {
            super.delete(positions);
            for (int i = 0; i < positions.length; i++) {
                array[positions[i]] = values[0];
            }

            // All positions now hold values[0], so one search index places the whole block.
            vecSortedPositions.insert(positions, sortable.getPosition(array,
                    vecSortedPositions, values[0], 0, vecSortedPositions.size()));
        } else {
            VectorOfIntegers vecCurSortedPos = new VectorOfIntegers();

            int iFrom = 0;
            while (iFrom < positions.length) {
                vecCurSortedPos.clear();
                array[positions[iFrom]] = values[iFrom];
                vecCurSortedPos.add(positions[iFrom++]);
                // Each batch is one seed plus up to 5000 more, so 12000 positions give batches of
                // 5001, 5001 and 1998.
                int iTo = iFrom + Math.min(positions.length - iFrom, MAX_SORT_SIZE);
                for (; iFrom < iTo; iFrom++) {
                    array[positions[iFrom]] = values[iFrom];
                    if (values[iFrom] >= array[vecCurSortedPos.lastElement()]) {
                        vecCurSortedPos.add(positions[iFrom]);
                    } else {
                        vecCurSortedPos.insert(positions[iFrom],
                                sortable.getPosition(array,
                                        vecCurSortedPos, values[iFrom], 0,
                                        vecCurSortedPos.size()));
                    }
                }
                completeUpdate(vecCurSortedPos);
            }
        }
    }

    /**
     * Returns true where a passed value equals the column default/empty value.
     *
     * @param arrayToCast Values to compare. Have to be cast to double[]
     * @return Boolean array where each position indicates whether
     *         each passed value is default
     */
    public boolean[] areDefaultValues(Object arrayToCast) {
        double[] values = (double []) arrayToCast;
        boolean[] toReturn = new boolean[values.length];

        for (int i = 0; i < toReturn.length; i++) {
            toReturn[i] = values[i] == 0;
        }
        return toReturn;
    }

    /**
     * Performs binary search searching each of the passed values and returns
     * an array of positions containing matches.
     *
     * @param arrayToCast As doubles' arrays
     * @param sComparator to use
     * @param arSearchWithinPos If not null, perform search only within those
     * positions
     * @param far fixed array of integers to use
     * @return positions
     * @throws Exception
     */
    public int[] searchPositions(Object arrayToCast,
            String sComparator, int[] arSearchWithinPos, VectorOfIntegers.FixedArrayOfIntegers far) throws Exception {
        double[] values = (double[]) arrayToCast;

        if (values.length == 1) {
            // Single value: the comparator selects a range of the sorted positions
            int iFrom = sortable.getPosition(array, vecSortedPositions, values[0], 0,
                    vecSortedPositions.size());
            int iTo = iFrom;

            if (sComparator.equals("=")) {
                iFrom = getStartIndex(0, iTo);
                // getPosition can return size() for a value above every stored one, so the bounds
                // check must come first. The end is widened only when the slot holds the searched
                // value.
                iTo = iTo < vecSortedPositions.size() && array[vecSortedPositions.elementAt(iTo)] == values[0] ?
                        getEndIndex(iTo, vecSortedPositions.size()) : iTo;
            } else if (sComparator.equals(">")) {
                // For ">", the start skips past the entries equal to the searched value; the range
                // then runs to the end.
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

        for (int i = 0; i < values.length; i++) {
            // Each search value is binary-searched. arTemp is stamped by sorted index, so a value
            // repeated in the list adds its run only once.
            int iFrom = sortable.getPosition(array, vecSortedPositions, values[i], 0,
                        vecSortedPositions.size());

            // A match needs the slot to hold exactly values[i], so NaN never matches because NaN
            // == NaN is false. arTemp must reach every index below vecSortedPositions.size().
            if (iFrom < vecSortedPositions.size() && arTemp[iFrom] !=
                    iTempId && array[vecSortedPositions.elementAt(iFrom)] == values[i]) {
                arTemp[iFrom] = iTempId;
                int iTo = iFrom;

                iFrom = getStartIndex(0, iTo);
                // The run of equal values is added in two parts, from getStartIndex up to the
                // found slot and from there to getEndIndex. Results are therefore grouped by
                // search value in the order given.
                far.add(vecSortedPositions, iFrom, iTo);

                int iToOriginal = iTo;
                iTo = getEndIndex(iTo, vecSortedPositions.size());
                far.add(vecSortedPositions, iToOriginal, iTo);
            }
        }

        return far.getArray();
    }

    /**
     * Returns an integer that indicates the position of the passed value.
     * Returns 0 if the passed value wasn't found.
     *
     * @param sValue Value to look for
     * @return Int value that indicates the position of the passed value
     * @throws Exception
     */
    public int getPositionFromString(String sValue) throws Exception {
        // Empty text looks up 0.0, the default value.
        return getPos(sValue.length() == 0 ? 0 : sellefen.util.Compiler.parseNumber
                (sValue));
    }

    private int getPos(double value){
        int iCurPos = sortable.getPosition(array, vecSortedPositions, value, 0,
                vecSortedPositions.size());
        // The slot may equal size() when the value is above every stored one, so it is checked
        // before elementAt.
        return vecSortedPositions.size() != iCurPos && array[vecSortedPositions.elementAt(iCurPos)] == value ?
                vecSortedPositions.elementAt(iCurPos) : 0;
    }

    /**
     * Returns an array of values, in the passed array, from the passed
     * table positions.
     *
     * @param positions Positions to get
     * @param arToCast  Array to read from
     * @return Array of values from passed array. Needs cast to double[]
     */
    public Object getArrayFromPositions(int[] positions, Object arToCast) {
        double[] array = (double[]) arToCast;
        double[] ar = new double[positions.length];

        for (int i = 0; i < positions.length; i++) {
            // Negative or out-of-range positions leave 0.0 in the result.
            if (positions[i] > -1 && positions[i] < array.length) {
                ar[i] = array[positions[i]];
            }
        }
        return ar;
    }

    /**
     * Returns a string representing the value at the passed position of
     * the passed array
     *
     * @param iPos    Position of value to write
     * @param arToCast Array to access. Needs cast to double[]
     * @return The string represented value
     */
    public String getStringFromPosition(int iPos, Object arToCast) {
        // With d = 1.23456, d * 1000 is 1234.56 and the remainder is 0.56, so 3 decimals are used.
        // With d = 1e17, d * 1000 is 1e20, beyond Long.MAX_VALUE, so the cast saturates and 9
        // decimals are used. NaN also gets 9, since its comparison is false.
        double d = ((double[]) arToCast)[iPos];
        // 3 decimals, or 9 when the scaled value no longer fits into a long
        return sellefen.util.Compiler.formatNumberWithoutGrouping(d,
                Math.abs(d * 1000 - (long) (d * 1000)) < 1 ? 3 : 9);
    }

    /**
     * Sets a new size to the value array. If iSize is smaller than the current
     * size the values are reduced.
     *
     * @param iSize The new size
     */
    public void setArraySize(int iSize) {
        if (iSize != array.length) {
            double[] newAr = new double[iSize];
            // Growing pads with 0.0; shrinking drops the tail; the same size keeps the current
            // array.
            System.arraycopy(array, 0, newAr, 0, Math.min(iSize, array.length));
            array = newAr;
        }
    }

    /**
     * Uses the passed string to set the appropriate value in the passed object
     *
     * @param object  target object
     * @param sValue  The string value
     * @throws Exception
     */
    public void writeValuesFromString(Object object, String sValue) throws Exception {
        field.setDouble(object, sellefen.util.Compiler.parseNumber(sValue));
    }

    /**
     * Compares each value in the passed array against the passed double value.
     * With bGreaterOnly returns 1 if any value is greater than dValue, otherwise
     * returns -1 if any value is smaller than dValue; 0 if none matched.
     *
     * @param arToCast Array with values to use. Needs a cast to double[]
     * @param dValue   Value to compare
     * @param bGreaterOnly if true only compares to see if any of the values
     * are greater than the passed one
     * @return (-1, 0, 1)
     */
    public byte compare(Object arToCast, double dValue, boolean bGreaterOnly) {
        double[] ar = (double[]) arToCast;

        for (int i = 0; i < ar.length; i++) {
            if (bGreaterOnly) {
                // For values [5, 2] against 3, the result is 1 with bGreaterOnly and -1 without;
                // an empty array gives 0.
                if (ar[i] > dValue) {
                    return 1;
                }
            }
            else if (ar[i] < dValue) {
                return -1;
            }
        }
        return 0;
    }

    /**
     * Reads the passed array of values and returns an array of indexes,
     * indicating their positions if searched for in the column.
     *
     * @param arToCast Array with values to search for. Needs a cast to double[]
     * @return Array of positions (0 means no match at that position)
     */
    public int[] getPositionsFromArray(Object arToCast) {
        double[] ar = (double[]) arToCast;
        int[] arToReturn = new int[ar.length];

        if (vecSortedPositions.size() > 0 && ar.length > 0) {
            double lastValue = ar[0] - 1;
            int iLastPos = 0;

            for (int i = 0; i < arToReturn.length; i++) {
                // Only adjacent equal values reuse the previous lookup: [2, 2, 3, 2] costs three
                // getPos calls, so sorted input benefits most.
                if (ar[i] == lastValue) {
                    arToReturn[i] = iLastPos;
                } else {
                    lastValue = ar[i];
                    iLastPos = getPos(lastValue);
                    arToReturn[i] = iLastPos;
                }
            }
        }
        return arToReturn;
    }

    /**
     * Returns an array of values from the passed string array, filling in
     * default values where the passed string array indicates empty values
     *
     * @param arValues Array of string values, that can be unassigned
     * @return array of values cast to double[]
     * @throws Exception This will occur if a String can't be converted to a number
     */
    public Object getValuesFromString(String[] arValues) throws Exception {
        double[] ar = new double[arValues.length];

        for (int i = 0; i < ar.length; i++) {
            // Double.parseDouble throws NumberFormatException on text it cannot parse; unset
            // entries become 0.0.
            ar[i] = sellefen.util.Compiler.isSet(arValues[i]) ? Double.parseDouble(arValues[i]) : 0;
        }
        return ar;
    }

    /**
     * Replaces the values at the given positions with the default value
     *
     * @param positions Array of positions where to replace values
     */
    protected void emptyArray(int[] positions) {
        for (int i = 0; i < positions.length; i++) {
            if (positions[i] > -1 && positions[i] < array.length) {
                array[positions[i]] = 0;
            }
        }
    }

    /**
     * Needed by super class, returns the array of values
     *
     * @return The array
     */
    protected Object getArray() {
        // Returns the field itself, not a copy.
        return array;
    }

    /**
     * Returns sum of all values in the passed positions
     *
     * @param arExistingPos Array of positions
     * @return Values sum
     * @throws HandledException handled
     */
    public double getSum(int[] arExistingPos) throws HandledException {
        double d = 0.0;

        for (int i = 0; i < arExistingPos.length; i++) {
            // Positions are not range-checked here, unlike in getArrayFromPositions, so each must
            // lie inside array. An empty position array gives 0.0.
            d += array[arExistingPos[i]];
        }
        return d;
    }

    /**
     *{@inheritDoc}
     */
    public Object getValues(int[] arPos, String sAction) throws Exception {

        // Middle character indicates assignment
        if (!sellefen.util.Compiler.isSet(sAction) || sAction.length() <= 2 || sAction.charAt(1) != '=') {
            return super.getValues(arPos, sAction);
        }

        double[] arVal = (double[]) getArrayFromPositions(arPos);

        // The format is operator, '=', number: "+=5" adds 5 to each value, and "*= 2" multiplies
        // by 2 after the trim. The number is parsed before the switch, so an unknown operator
        // followed by non-numeric text throws NumberFormatException instead of reaching
        // super.getValues.
        double dValue = Double.parseDouble(sAction.substring(2).trim());

        switch (sAction.charAt(0)) {
            case '+':
                for (int j = 0; j < arVal.length; j++) {
                    arVal[j] += dValue;
                }
                break;
            case '-':
                for (int j = 0; j < arVal.length; j++) {
                    arVal[j] -= dValue;
                }
                break;
            case '*':
                for (int j = 0; j < arVal.length; j++) {
                    arVal[j] *= dValue;
                }
                break;
            case '/':
                for (int j = 0; j < arVal.length; j++) {
                    // Dividing by 0 yields Infinity or NaN under IEEE 754 rather than throwing.
                    arVal[j] /= dValue;
                }
                break;
            default:
                return super.getValues(arPos, sAction);
        }
        return arVal;
    }

}
