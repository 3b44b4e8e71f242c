/*
 * Keeps a growable sequence of ints in a backing array whose first iFilledSize slots, a count
 * inherited from ParentVector, hold the contents, and calls the inherited checkSize before
 * growing. Values can be appended or inserted singly, from arrays, from other vectors or from
 * FixedArrayOfIntegers buffers. The class also searches by value, removes by position or value,
 * and pops values off the end. The nested FixedArrayOfIntegers is a separate append-only buffer of
 * preset length; each of the two classes reads the other's backing array directly. Static helpers
 * concatenate arrays and find minima and maxima.
 */
package sellefen.util;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Vector container for integers.
 *
 * @see ParentVector
 * @see FixedArrayOfIntegers
 */
public final class VectorOfIntegers extends ParentVector
{
    /**
     * Capacity may exceed iFilledSize; slots at or past the count are not part of the contents.
     */
    private int[] array = new int[0];

    public VectorOfIntegers()
    {
    }

    /**
     * Concatenates ar1 then ar2 into a new array; if either is null the other is returned itself,
     * and null comes back when both are.
     */
    public static int[] sumArrays(int[] ar1, int[] ar2)
    {
        if (ar1 == null)
        {
            return ar2;
        }

        if (ar2 == null)
        {
            return ar1;
        }

        final int[] arAllPos = new int[ar1.length + ar2.length];

        System.arraycopy(ar1, 0, arAllPos, 0, ar1.length);
        System.arraycopy(ar2, 0, arAllPos, ar1.length, ar2.length);

        return arAllPos;
    }

    public void setArray(int[] array)
    {
        // Adopts the caller's array itself rather than a copy, and counts every slot of it as
        // filled.
        this.array = array;
        iFilledSize = array.length;
    }

    public void add(int value)
    {
        // The write below relies on checkSize having made the backing array longer than the
        // current count.
        checkSize(iFilledSize + 1);
        array[iFilledSize] = value;
        iFilledSize++;
    }

    public void add(int[] values)
    {
        if (values.length == 0)
        {
            return;
        }

        checkSize(iFilledSize + values.length);
        System.arraycopy(values, 0, array, iFilledSize, values.length);
        iFilledSize += values.length;
    }

    public void add(VectorOfIntegers vecValues)
    {
        if (vecValues.size() == 0)
        {
            return;
        }

        checkSize(iFilledSize + vecValues.size());
        // Reads the other vector's private backing array directly, copying only its filled prefix.
        System.arraycopy(vecValues.array, 0, array, iFilledSize, vecValues.size());
        iFilledSize += vecValues.size();
    }

    public void add(FixedArrayOfIntegers far)
    {
        if (far.size() == 0)
        {
            return;
        }

        checkSize(iFilledSize + far.size());
        // Reads the buffer's backing array directly, copying only its filled prefix.
        System.arraycopy(far.array, 0, array, iFilledSize, far.size());
        iFilledSize += far.size();
    }

    public void add(VectorOfIntegers vecValues, int iFrom, int iTo)
    {
        // Appends the other vector's half-open range, so iFrom 1 and iTo 4 adds three values; an
        // empty or reversed range adds nothing.
        if (iTo > iFrom)
        {
            checkSize(iFilledSize + iTo - iFrom);
            System.arraycopy(vecValues.array, iFrom, array, iFilledSize, iTo - iFrom);
            iFilledSize += iTo - iFrom;
        }
    }

    public void insert(int iValue, int iPos)
    {
        // Counted before the size grows: with four elements and iPos 1, slots 1..3 move to 2..4;
        // an iPos equal to the size moves nothing and appends.
        final int iCountToCopy = iFilledSize - iPos;

        checkSize(iFilledSize + 1);
        iFilledSize++;

        if (iCountToCopy > 0)
        {
            System.arraycopy(array, iPos, array, iPos + 1, iCountToCopy);
        }

        array[iPos] = iValue;
    }

    public void insert(int[] arValues, int iPos)
    {
        if (arValues.length == 0)
        {
            return;
        }

        // The tail shifts right by the inserted length and the new values fill the gap: inserting
        // {7, 8} at 1 into {1, 2, 3} gives {1, 7, 8, 2, 3}.
        final int iCountToCopy = iFilledSize - iPos;

        checkSize(iFilledSize + arValues.length);

        if (iCountToCopy > 0)
        {
            System.arraycopy(array, iPos, array, iPos + arValues.length, iCountToCopy);
        }

        System.arraycopy(arValues, 0, array, iPos, arValues.length);
        iFilledSize += arValues.length;
    }

    public void insert(VectorOfIntegers vecValues, int iPos)
    {
        if (vecValues.size() == 0)
        {
            return;
        }

        final int iCountToCopy = iFilledSize - iPos;

        checkSize(iFilledSize + vecValues.size());

        if (iCountToCopy > 0)
        {
            System.arraycopy(array, iPos, array, iPos + vecValues.size(), iCountToCopy);
        }

        // Copies only the other vector's filled prefix into the gap.
        System.arraycopy(vecValues.array, 0, array, iPos, vecValues.size());
        iFilledSize += vecValues.size();
    }

    public void insert(FixedArrayOfIntegers far, int iPos)
    {
        if (far.size() == 0)
        {
            return;
        }

        final int iCountToCopy = iFilledSize - iPos;

        checkSize(iFilledSize + far.size());

        if (iCountToCopy > 0)
        {
            System.arraycopy(array, iPos, array, iPos + far.size(), iCountToCopy);
        }

        System.arraycopy(far.array, 0, array, iPos, far.size());
        iFilledSize += far.size();
    }

    public void setElementAt(int iValue, int iPos)
    {
        array[iPos] = iValue;
    }

    public int[] getArray()
    {
        return getArray(0, iFilledSize);
    }

    /**
     * Returns a new array for the half-open range, so getArray(2, 5) copies slots 2, 3 and 4; an
     * iTo not above iFrom gives an empty array.
     */
    public int[] getArray(int iFrom, int iTo)
    {
        if (iTo > iFrom)
        {
            final int[] ar = new int[iTo - iFrom];
            System.arraycopy(array, iFrom, ar, 0, ar.length);
            return ar;
        }
        return new int[0];
    }

    public int elementAt(int iPos)
    {
        return array[iPos];
    }

    public void remove(int[] arPos)
    {
        if (arPos.length == 0)
        {
            return;
        }

        // Each position is flagged once, so for five elements and arPos {1, 3, 1} the count drops
        // to three, and the compaction below moves slots 0, 2 and 4 to 0, 1 and 2.
        final boolean[] arTemp = new boolean[iFilledSize];

        for (int i = 0; i < arPos.length; i++)
        {
            if (!arTemp[arPos[i]])
            {
                iFilledSize--;
                arTemp[arPos[i]] = true;
            }
        }

        int iCounter = 0;
        for (int i = 0; i < arTemp.length; i++)
        {
            if (!arTemp[i])
            {
                array[iCounter] = array[i];
                iCounter++;
            }
        }

        checkSize(iFilledSize);
    }

    public void removeElement(int value)
    {
        // Only the first occurrence goes, through the inherited single-position remove; a value
        // not present changes nothing.
        final int iPos = indexOf(value);
        if (iPos > -1)
        {
            remove(iPos);
        }
    }

    protected void setArraySize(int iNewSize)
    {
        final int[] tmp = array;
        array = new int[iNewSize];
        // Copies only filled slots that fit into the new length.
        System.arraycopy(tmp, 0, array, 0, Math.min(iNewSize, Math.min(iFilledSize, tmp.length)));
    }

    private void writeObject(ObjectOutputStream out) throws IOException
    {
        getArray();
        out.defaultWriteObject();
    }

    public int indexOf(int value)
    {
        // Scans only the filled slots from the front and returns the lowest matching index, or -1.
        for (int i = 0; i < iFilledSize; i++)
        {
            if (array[i] == value)
            {
                return i;
            }
        }
        return -1;
    }

    public int lastIndexOf(int value)
    {
        // Scans from the end, so the highest matching index is returned first.
        for (int i = iFilledSize-1; i > -1; i--)
        {
            if (array[i] == value)
            {
                return i;
            }
        }
        return -1;
    }

    public int lastElement()
    {
        // On an empty vector the index is -1 and the array access throws.
        return array[iFilledSize -1];
    }

    protected int getArraySize()
    {
        return array.length;
    }

    public Object getArrayInternal()
    {
        return array;
    }

    /**
     * Returns {min, max} from one pass, or {0, 0} for an empty array; for {3, 1, 5} the result is
     * {1, 5}.
     */
    public static int[] getMinMax(int[] ar)
    {
        if (ar.length == 0)
        {
            return new int[2];
        }

        int iMin = ar[0];
        int iMax = iMin;

        for (int i = 1; i < ar.length; i++)
        {
            if (ar[i] < iMin)
            {
                iMin = ar[i];
            }
            else if (ar[i] > iMax)
            {
                iMax = ar[i];
            }
        }

        return new int[] {iMin, iMax};
    }

    /**
     * An empty array yields 0 here and in getMin, which cannot be told apart from a real zero.
     */
    public static int getMax(int[] ar)
    {
        if (ar.length == 0)
        {
            return 0;
        }

        int iMax = ar[0];

        for (int i = 1; i < ar.length; i++)
        {
            iMax = Math.max(iMax, ar[i]);
        }

        return iMax;
    }

    public static int getMin(int[] ar)
    {
        if (ar.length == 0)
        {
            return 0;
        }

        int iMin = ar[0];

        for (int i = 1; i < ar.length; i++)
        {
            iMin = Math.min(iMin, ar[i]);
        }

        return iMin;
    }

    public int popLastPos()
    {
        // Shrinks the count first, then returns the value from the slot that was last.
        return array[--iFilledSize];
    }

    static final long serialVersionUID =
            VectorOfIntegers.class.getName().length() + 8166134;

    public int[] popArray()
    {
        // The contents are copied before clear() so that the returned values survive the reset.
        final int[] ar = getArray();
        clear();
        return ar;
    }

    /**
     * Works on a plain array, not on this vector; a null array counts as not found.
     */
    public static int findIndex(int iValueToSearch, int[] ar)
    {
        if (ar != null)
        {
            for (int i=0; i < ar.length; i++)
            {
                if (ar[i] == iValueToSearch)
                {
                    return i;
                }
            }
            return -1;
        }
        else
        {
            return -1;
        }
    }

    public void addFromResultset(ResultSet rs, int iIndex) throws SQLException
    {
        this.add(rs.getInt(iIndex));
    }

    /**
     * Returns the values that occur more than once in the given array.
     * Uses a lookup table sized by the largest value.
     *
     * @param ar non-negative values to check
     * @return duplets
     */
    public int[] getDuplets(int[] ar)
    {
        // Keeps one flag per value from 0 to the maximum, so for {2, 5, 2, 2} the table has six
        // slots and the result is {2, 2}, since every repeat after the first is reported; a
        // negative value indexes outside the table and throws.
        final boolean[] arExists = new boolean[getMax(ar) + 1];
        final VectorOfIntegers vecToReturn = new VectorOfIntegers();

        for (int i = 0; i < ar.length; i++)
        {
            if (arExists[ar[i]])
            {
                vecToReturn.add(ar[i]);
            }
            else
            {
                arExists[ar[i]] = true;
            }
        }

        return vecToReturn.getArray();
    }

    /**
     * Class maintains an array initialized for a given number of
     * elements. All elements are added to the end; only addFromArray
     * enlarges the array when needed.
     */
    public final static class FixedArrayOfIntegers
    {
        /**
         * Starts at the length given to the constructor; only addFromArray replaces it with a
         * longer one.
         */
        private int[] array;

        private int iFilledSize = 0;

        public FixedArrayOfIntegers(int iMaxSize)
        {
            array = new int[iMaxSize];
        }

        public void add(int i)
        {
            // Never grows: once iFilledSize reaches the preset length, the write throws
            // ArrayIndexOutOfBoundsException.
            array[iFilledSize++] = i;
        }

        public int[] getArray()
        {
            // Returns a trimmed copy while the buffer is not full, but the backing array itself
            // once it is full, so a caller's changes then reach this buffer.
            if (iFilledSize < array.length)
            {
                final int[] arTemp = new int[iFilledSize];
                System.arraycopy(array, 0, arTemp, 0, iFilledSize);
                return arTemp;
            }
            else
            {
                return array;
            }
        }

        public int size()
        {
            return iFilledSize;
        }

        public int getMaxSize()
        {
            return array.length;
        }

        public int elementAt(int iIndex)
        {
            return array[iIndex];
        }

        public void addFromArray(int[] arNew)
        {
            addFromArray(arNew, 0, arNew.length);
        }

        public void reset()
        {
            // Keeps the backing array and its length; later adds overwrite the old values.
            iFilledSize = 0;
        }

        public void add(VectorOfIntegers vecValues, int iFrom, int iTo)
        {
            // Reads the vector's backing array directly and appends its half-open range iFrom to
            // iTo.
            addFromArray(vecValues.array, iFrom, iTo);
        }

        private void addFromArray(int[] arNew, int iFrom, int iTo)
        {
            if (iTo > iFrom)
            {
                final int iNewSize = iFilledSize + iTo - iFrom;

                // Grows to exactly the combined count, carrying over the filled prefix before the
                // new values are copied in.
                if (iNewSize >= array.length)
                {
                    final int[] arTemp = new int[iNewSize];
                    System.arraycopy(array, 0, arTemp, 0, iFilledSize);
                    array = arTemp;
                }
                System.arraycopy(arNew, iFrom, array, iFilledSize, iTo - iFrom);
                iFilledSize = iNewSize;
            }
        }
    }

    /**
     * Concatenates like sumArrays but has no null handling; a null argument throws when its length
     * is read.
     */
    public static int[] getMerged(int[] ar1, int[] ar2)
    {
        final int[] arAllPos = new int[ar1.length + ar2.length];

        System.arraycopy(ar1, 0, arAllPos, 0, ar1.length);
        System.arraycopy(ar2, 0, arAllPos, ar1.length, ar2.length);

        return arAllPos;
    }
}
