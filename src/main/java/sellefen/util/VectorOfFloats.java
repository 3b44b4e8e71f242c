/*
 * Keeps a growable sequence of floats in a backing array whose first iFilledSize slots, a count
 * inherited from ParentVector, hold the contents. Adds and inserts call the inherited checkSize
 * before writing into the array. The protected setArraySize, getArraySize and getArrayInternal
 * hooks give ParentVector access to that storage. getArray and popArray hand out copies, and the
 * static helpers concatenate plain arrays or find their extremes.
 */
package sellefen.util;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Vector container for floats.
 *
 * @see ParentVector
 */
public final class VectorOfFloats extends ParentVector
{
    /**
     * Capacity may exceed iFilledSize; slots at or past the count are not part of the contents.
     */
    private float[] array = new float[0];

    /**
     * Concatenates ar1 then ar2 into a new array; if either is null the other is returned itself,
     * and null comes back when both are.
     */
    public static float[] sumArrays(float[] ar1, float[] ar2)
    {
        if (ar1 == null)
        {
            return ar2;
        }
        
        if (ar2 == null)
        {
            return ar1;
        }
        
        final float[] arAllPos = new float[ar1.length + ar2.length];
        
        System.arraycopy(ar1, 0, arAllPos, 0, ar1.length);
        System.arraycopy(ar2, 0, arAllPos, ar1.length, ar2.length);
        
        return arAllPos;
    }    
    
    public void setArray(float[] array)
    {
        // Adopts the caller's array itself rather than a copy, and counts every slot of it as
        // filled.
        this.array = array;
        iFilledSize = array.length;
    }

    public void add(float value)
    {
        // The write below relies on checkSize having made the backing array longer than the
        // current count.
        checkSize(iFilledSize + 1);
        array[iFilledSize] = value;
        iFilledSize++;
    }

    public void add(float[] values)
    {
        if (values.length == 0)
        {
            return;
        }

        checkSize(iFilledSize + values.length);
        System.arraycopy(values, 0, array, iFilledSize, values.length);
        iFilledSize += values.length;
    }

    public void insert(float lValue, int iPos)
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

    public void setElementAt(float fValue, int iPos)
    {
        array[iPos] = fValue;
    }

    public float[] getArray()
    {
        return getArray(0, iFilledSize);
    }

    /**
     * Returns a new array for the half-open range, so getArray(2, 5) copies slots 2, 3 and 4; an
     * iTo not above iFrom gives an empty array.
     */
    public float[] getArray(int iFrom, int iTo)
    {
        if (iTo > iFrom)
        {
            final float[] ar = new float[iTo - iFrom];
            System.arraycopy(array, iFrom, ar, 0, ar.length);
            return ar;
        }
        return new float[0];
    }

    public float elementAt(int iPos)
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
        final float[] tmp = array;
        array = new float[iNewSize];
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
    public static float[] getMinMax(float[] ar)
    {
        if (ar.length == 0)
        {
            return new float[2];
        }

        float fMin = ar[0];
        float fMax = fMin;

        for (int i = 1; i < ar.length; i++)
        {
            // A value below the current minimum cannot also exceed the current maximum, so the
            // maximum is tested only in the else branch.
            if (ar[i] < fMin)
            {
                fMin = ar[i];
            }
            else if (ar[i] > fMax)
            {
                fMax = ar[i];
            }
        }

        final float [] toReturn = {fMin, fMax};

        return toReturn;
    }

    /**
     * An empty array yields 0 here and in getMin, which cannot be told apart from a real zero.
     */
    public static float getMax(float[] ar)
    {
        if (ar.length == 0)
        {
            return 0;
        }

        float fMax = ar[0];

        for (int i = 1; i < ar.length; i++)
        {
            fMax = Math.max(fMax, ar[i]);
        }

        return fMax;
    }

    public static float getMin(float[] ar)
    {
        if (ar.length == 0)
        {
            return 0;
        }

        float fMin = ar[0];

        for (int i = 1; i < ar.length; i++)
        {
            fMin = Math.min(fMin, ar[i]);
        }

        return fMin;
    }

    static final long serialVersionUID = VectorOfFloats.class.getName().length() + 2436846;

    public float[] popArray()
    {
        // The contents are copied before clear() so that the returned values survive the reset.
        final float[] ar = getArray();
        clear();
        return ar;
    }

    public float lastElement()
    {
        return array[iFilledSize -1];
    }

    public void addFromResultset(ResultSet rs, int iIndex) throws SQLException
    {
        // Reads column iIndex of the result set's current row; JDBC getFloat returns 0 for SQL
        // NULL.
        this.add(rs.getFloat(iIndex));
    }
}
