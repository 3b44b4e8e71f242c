/*
 * Keeps a growable sequence of longs in a backing array whose first iFilledSize slots, a count
 * inherited from ParentVector, hold the contents. Adds and inserts call the inherited checkSize
 * before writing into the array. The protected setArraySize, getArraySize and getArrayInternal
 * hooks give ParentVector access to that storage.
 */
package sellefen.util;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Container for longs. Each time the array is requested a new
 * one is populated from the original array.
 *
 * @see ParentVector
 */
public final class VectorOfLongs extends ParentVector
{
    private long[] array = new long[0];

    public void setArray(long[] array)
    {
        // Adopts the caller's array itself rather than a copy, and counts every slot of it as
        // filled.
        this.array = array;
        iFilledSize = array.length;
    }

    public void add(long value)
    {
        // The write below relies on checkSize having made the backing array longer than the
        // current count.
        checkSize(iFilledSize + 1);
        array[iFilledSize] = value;
        iFilledSize++;
    }

    public int indexOf(long value)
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

    public void add(long[] values)
    {
        if (values.length == 0)
        {
            return;
        }

        checkSize(iFilledSize + values.length);
        System.arraycopy(values, 0, array, iFilledSize, values.length);
        iFilledSize += values.length;
    }

    public void insert(long lValue, int iPos)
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

        array[iPos] = lValue;
    }

    public void setElementAt(long lValue, int iPos)
    {
        array[iPos] = lValue;
    }

    public long[] getArray()
    {
        return getArray(0, iFilledSize);
    }

    public long[] getArray(int iFrom, int iTo)
    {
        // A new array is built for the half-open range, so getArray(2, 5) copies slots 2, 3 and 4;
        // an iTo not above iFrom gives an empty array.
        if (iTo > iFrom)
        {
            final long[] ar = new long[iTo - iFrom];
            System.arraycopy(array, iFrom, ar, 0, ar.length);
            return ar;
        }
        return new long[0];
    }

    public long elementAt(int iPos)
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

    protected void setArraySize(int iNewSize)
    {
        final long[] tmp = array;
        array = new long[iNewSize];
        // Copies only filled slots that fit into the new length.
        System.arraycopy(tmp, 0, array, 0, Math.min(iNewSize, Math.min(iFilledSize, tmp.length)));
    }

    private void writeObject(ObjectOutputStream out) throws IOException
    {
        getArray();
        out.defaultWriteObject();
    }

    protected int getArraySize()
    {
        return array.length;
    }

    protected Object getArrayInternal()
    {
        return array;
    }

    /**
     * Returns {min, max} from one pass, or {0, 0} for an empty array; for {3, 1, 5} the result is
     * {1, 5}.
     */
    public static long[] getMinMax(long[] ar)
    {
        if (ar.length == 0)
        {
            return new long[2];
        }

        long lMin = ar[0];
        long lMax = lMin;

        for (int i = 1; i < ar.length; i++)
        {
            if (ar[i] < lMin)
            {
                lMin = ar[i];
            }
            else if (ar[i] > lMax)
            {
                lMax = ar[i];
            }
        }

        final long[] toReturn = {lMin, lMax};

        return toReturn;
    }

    static final long serialVersionUID = VectorOfLongs.class.getName().length() + 13631718;

    public void addFromResultset(ResultSet rs, int iIndex) throws SQLException
    {
        // Reads column iIndex of the result set's current row; JDBC getLong returns 0 for SQL
        // NULL.
        this.add(rs.getLong(iIndex));
    }
}
