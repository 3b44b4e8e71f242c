/*
 * Stores arbitrary objects per row position with no sort order. Values are read from and written
 * to objects through the reflected field. Searches scan the Database's existing positions one by
 * one for equality. Ordering comparisons always return false or 0, getSortedIndexes throws, and
 * the string conversions return zeros or nulls.
 */
package sellefen.db.server;

import sellefen.db.client.IColumn;
import sellefen.util.VectorOfIntegers;

import java.lang.reflect.Array;

class ColumnUnsortable extends Column
{
  /**
   * Derived from the class name: "sellefen.db.server.ColumnUnsortable" has 33 characters, giving
   * 3559607, so renaming changes the UID.
   */
  static final long serialVersionUID = ColumnUnsortable.class.getName().length() + 3559574;
  /**
   * Indexed by row position and sized by setArraySize.
   */
  private Object[] array = new Object[0];

  /**
   * Reads the field of each object by reflection, in order.
   */
  public Object readArrayFromObjects(Object[] objects) throws Exception
  {
    Object[] ar = new Object[objects.length];
    for (int i=0;i<ar.length;i++)
    {
      ar[i] = field.get(objects[i]);
    }
    return ar;
  }

  /**
   * Values are stored at their positions; no ordering is kept.
   */
  public void addValuesFromArray(Object arrayToCast, int[] positions)
  {
    super.addValuesFromArray(arrayToCast, positions);
    Object[] ar = (Object[])arrayToCast;
    for (int i=0;i<positions.length;i++)
    {
      array[positions[i]] = ar[i];
    }
  }
  
  /**
   * A single value is written to every object; otherwise the i-th value goes to the i-th object.
   */
  public void writeValuesToObjects(Object arrayToCast, Object[] objects) throws Exception
  {
    Object[] values = (Object[])arrayToCast;

    for (int i=0;i<objects.length;i++)
    {
      field.set(objects[i], values[values.length == 1 ? 0 : i]);
    }
  }

  /**
   * Writes nothing, whatever the string.
   */
  public void writeValuesFromString(Object object, java.lang.String sValue)
  {
  }
  
  /**
   * Returns false in every case, as isSmaller does, so no two values here order relative to each
   * other.
   */
  public boolean isGreater(int iOwnPos, IColumn foreignCol, int iForeignPos)
  {
    return false;
  }
  
  public boolean isSmaller(int iOwnPos, IColumn foreignCol, int iForeignPos)
  {
    return false;
  }

  public byte compare(Object arToCast, double d, boolean bGreaterOnly)
  {
    return 0;
  }
  
  /**
   * A single value is applied to every position; otherwise values must hold at least as many
   * entries as positions.
   */
  public void updateValues(Object arrayToCast, int[] positions)
  {
    super.updateValues(arrayToCast, positions);
    
    Object[] values = (Object[])arrayToCast;
    if (values.length == 1)
    {
      for (int i=0;i<positions.length;i++)
      {
        array[positions[i]] = values[0];
      }
    } else
    {
      for (int i=0;i<positions.length;i++)
      {
        array[positions[i]] = values[i];
      }
    }
    
  }

  /**
   * Only null counts as a default value.
   */
  public boolean[] areDefaultValues(Object arrayToCast)
  {
    Object[] values = (Object[])arrayToCast;
    boolean[] toReturn = new boolean[values.length];
    for (int i=0;i<toReturn.length;i++)
    {
      toReturn[i] = values[i] == null;
    }
    return toReturn;
  }
  
  /**
   * Both shorter overloads pass null for the missing arguments.
   */
  public int[] searchPositions(Object arrayToCast, String sComparator) throws Exception
  {
    return searchPositions(arrayToCast, sComparator, null);
  }

  public int[] searchPositions(Object arrayToCast, String sComparator, int[] arSearchWithinPos) throws Exception
  {
    return searchPositions(arrayToCast, sComparator, arSearchWithinPos, null);
  }

  public int[] searchPositions(Object arrayToCast, String sComparator, int[] arSearchWithinPos, VectorOfIntegers.FixedArrayOfIntegers far) throws Exception
  {
    // Only the first element of an array argument is searched for.
    Object value = arrayToCast instanceof Object[] ? ((Object[])arrayToCast)[0] : arrayToCast;
    
// Unsortable column can only be searched for exact match!    
    VectorOfIntegers vecFoundPos = new VectorOfIntegers();    
    int[] arExisting = ((Database)getDatabase()).getCachedExistingPositions();
    // A null search value matches the rows whose value is null.
    if (value == null)
    {
      for (int i=0;i<arExisting.length;i++)
      {
        if (array[arExisting[i]] == null)
        {
          vecFoundPos.add(arExisting[i]);
        }
      }
    } else if (!field.getType().isArray())
    {
      for (int i=0;i<arExisting.length;i++)
      {
        if (array[arExisting[i]] != null && array[arExisting[i]].equals(value))
        {
          vecFoundPos.add(arExisting[i]);
        }
      }
    } else
    {
      // For an array field only "=" is supported. Lengths must match, then elements are compared
      // one by one through java.lang.reflect.Array, which also covers primitive arrays: [1, 2]
      // never matches [1, 2, 3].
      if (sComparator.equals("="))
      {
// it's an array
        for (int i=0;i<arExisting.length;i++)
        {
          Object curArray = array[arExisting[i]];
          if (curArray != null && Array.getLength(value) == Array.getLength(curArray))
          {
            int l=0;
            for (;l<Array.getLength(value);l++)
            {
              // A null element matches only a null element.
              if (Array.get(curArray, l) == null ? Array.get(value, l) != null : !Array.get(curArray, l).equals(Array.get(value, l)))
              {
                break;
              }
            }
            // The loop ran to the end only if every element matched.
            if (l == Array.getLength(value))
            {
              vecFoundPos.add(arExisting[i]);
            }
          }
        }
      } else
      {
        throwUnsupportedException();
      }
    }
    return vecFoundPos.getArray();
  }

  /**
   * Always throws, since this column keeps no order.
   */
  public int[] getSortedIndexes(int[] unsortedPositions) throws Exception
  {
    throwUnsupportedException();
    return null;
  }
  
  public int getPositionFromString(String sValue) throws Exception
  {
    return 0;
  }
  
  /**
   * Positions outside the passed array give null.
   */
  public Object getArrayFromPositions(int[] positions, Object arToCast)
  {
    Object[] array = (Object[])arToCast;
    Object[] ar = new Object[positions.length];
    for (int i=0;i<positions.length;i++)
    {
      if (positions[i] > -1 && positions[i] < array.length)
      {
        ar[i] = array[positions[i]];
      }
    }
    return ar;
  }
  
  /**
   * StringBuffer.append(Object) turns a null element into "null".
   */
  public String getStringFromPosition(int iPos, Object o)
  {
    return new StringBuffer().append(Array.get(o, iPos)).toString();
  }
  
  /**
   * Shrinking drops values past iSize; growing leaves the new slots null.
   */
  public void setArraySize(int iSize)
  {
    if (iSize != array.length)
    {
      Object[] newAr = new Object[iSize];
      System.arraycopy(array, 0, newAr, 0, Math.min(iSize, array.length));
      array = newAr;
    }
  }
  
  /**
   * Every entry is 0, whatever the values are.
   */
  public int[] getPositionsFromArray(Object arToCast)
  {
    return new int[((Object[])arToCast).length];
  }
  
  /**
   * Returns nulls only, one per string.
   */
  public Object getValuesFromString(String[] arValues) throws Exception
  {
    return new Object[arValues.length];
  }
  
  /**
   * Positions outside the array are ignored.
   */
  protected void emptyArray(int[] positions)
  {
    for (int i=0;i<positions.length;i++)
    {
      if (positions[i] > -1 && positions[i] < array.length)
      {
        array[positions[i]] = null;
      }
    }
  }
  
  /**
   * Returns the live backing array, not a copy.
   */
  protected Object getArray()
  {
    return array;
  }
}
