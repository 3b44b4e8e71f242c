/*
 * Keeps a growable sequence of doubles in a backing array whose first iFilledSize slots, a count
 * inherited from ParentVector, hold the contents. Adds and inserts call the inherited checkSize
 * before writing into the array. The protected setArraySize, getArraySize and getArrayInternal
 * hooks give ParentVector access to that storage. Readers get copies from getArray, while the
 * static helpers work on plain arrays and need no instance.
 */
package sellefen.util;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Vector container for doubles.
 *
 * @see ParentVector
 */
public final class VectorOfDoubles extends ParentVector
{
    /**
     * Capacity may exceed iFilledSize; slots at or past the count are not part of the contents.
     */
    private double[] array = new double[0];

    public void setArray(double[] array)
    {
        // Adopts the caller's array itself rather than a copy, and counts every slot of it as
        // filled.
        this.array = array;
        iFilledSize = array.length;
    }

    public void add(double value)
    {
        // The write below relies on checkSize having made the backing array longer than the
        // current count.
        checkSize(iFilledSize + 1);
        array[iFilledSize] = value;
        iFilledSize++;
    }

    public void add(double[] values)
    {
        if (values.length == 0)
        {
            return;
        }

        checkSize(iFilledSize + values.length);
        System.arraycopy(values, 0, array, iFilledSize, values.length);
        iFilledSize += values.length;
    }

    public void insert(double lValue, int iPos)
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

    public double lastElement()
    {
        return array[iFilledSize -1];
    }

    public void setElementAt(double dValue, int iPos)
    {
        array[iPos] = dValue;
    }

    public double[] getArray()
    {
        return getArray(0, iFilledSize);
    }

    /**
     * Returns a new array for the half-open range, so getArray(2, 5) copies slots 2, 3 and 4; an
     * iTo not above iFrom gives an empty array.
     */
    public double[] getArray(int iFrom, int iTo)
    {
        if (iTo > iFrom)
        {
            final double[] ar = new double[iTo - iFrom];
            System.arraycopy(array, iFrom, ar, 0, ar.length);
            return ar;
        }
        return new double[0];
    }

    public double elementAt(int iPos)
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
        final double[] tmp = array;
        array = new double[iNewSize];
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

    public double getSum()
    {
        double dSum = 0.0;
        for (int i = 0; i < size(); i++)
        {
            dSum += array[i];
        }
        return dSum;
    }

    /**
     * Concatenates ar1 then ar2 into a new array; if either is null the other is returned itself,
     * and null comes back when both are.
     */
    public static double[] sumArrays(double[] ar1, double[] ar2)
    {
        if (ar1 == null)
        {
            return ar2;
        }

        if (ar2 == null)
        {
            return ar1;
        }

        final double[] arAllPos = new double[ar1.length + ar2.length];

        System.arraycopy(ar1, 0, arAllPos, 0, ar1.length);
        System.arraycopy(ar2, 0, arAllPos, ar1.length, ar2.length);

        return arAllPos;
    }

    public static double getMax(double[] ar)
    {
        if (ar.length == 0)
        {
            return 0;
        }

        double dMax = ar[0];

        for (int i = 1; i < ar.length; i++)
        {
            dMax = Math.max(dMax, ar[i]);
        }

        return dMax;
    }

    public static double getSum(double[] ar)
    {
        double dSum = 0;

        for (int i = 0; i < ar.length; i++)
        {
            dSum += ar[i];
        }

        return dSum;
    }

    public static double getMin(double[] ar)
    {
        if (ar.length == 0)
        {
            return 0;
        }

        double dMin = ar[0];

        for (int i = 1; i < ar.length; i++)
        {
            dMin = Math.min(dMin, ar[i]);
        }

        return dMin;
    }

    /**
     * Class-name length plus a constant, so it stays fixed as long as the qualified name does.
     */
    static final long serialVersionUID = VectorOfDoubles.class.getName().length() + 13631718;

    public void addFromResultset(ResultSet rs, int iIndex) throws SQLException
    {
        // Reads column iIndex of the result set's current row; JDBC getDouble returns 0 for SQL
        // NULL.
        this.add(rs.getDouble(iIndex));
    }
}
