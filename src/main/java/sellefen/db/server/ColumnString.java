/*
 * Stores a string column as one value per row position in `array`, and keeps the inherited
 * `vecSortedPositions` as those row positions ordered by value, with nulls at the front.
 * `addValuesFromArray` and `updateValues` write the values first and then fold the touched
 * positions into that order. Values that arrive already ascending are appended directly. The
 * others are gathered into a small sorted run, which is handed to `addSortedPos` or
 * `completeUpdate` when it reaches `MAX_SORT_SIZE` or at the end. `searchPositions` answers `=`,
 * `<`, `>`, substring (`like`) and case-insensitive prefix (`like%`) queries over the sorted
 * order, mostly by binary search through `SortableString.getPosition`. `readObject` lets equal
 * neighbours share one `String` after deserialization.
 */
package sellefen.db.server;

import sellefen.db.client.IColumn;
import sellefen.db.server.sortable.SortableString;
import sellefen.util.VectorOfIntegers;

import java.io.IOException;
import java.io.ObjectInputStream;

public class ColumnString extends ColumnSortable
{
  /**
   * Derived from the class name: "sellefen.db.server.ColumnString" has 29 characters, giving
   * 52436941, so renaming the class or package changes the UID and already serialized columns no
   * longer load.
   */
  static final long serialVersionUID = ColumnString.class.getName().length() + 52436912;
  /**
   * Indexed by row position; its length comes from setArraySize, and every write here assumes the
   * position already lies within it.
   */
  private String[] array = new String[0];
  /**
   * Used only to find insertion indexes by binary search over the values of the positions held in
   * a given vector.
   */
  private SortableString sortable = new SortableString();
  
  /**
   * The cast throws ClassCastException for any field value that is not a String or null.
   */
  public Object readArrayFromObjects(Object[] objects) throws Exception
  {
    String[] ar = new String[objects.length];
    for (int i=0;i<ar.length;i++)
    {
      ar[i] = (String)field.get(objects[i]);
    }
    
    return ar;
  }

  public void addValuesFromArray(Object arrayToCast, int[] positions)
  {
    super.addValuesFromArray(arrayToCast, positions);
    String[] values = (String[])arrayToCast;
    int iFrom = 0;
    // An empty sorted list is seeded with the first value, so that lastElement() below always has
    // an element to compare with.
    if (vecSortedPositions.size() == 0)
    {
      array[positions[iFrom]] = values[iFrom];
      vecSortedPositions.add(positions[iFrom++]);
    }
    
    VectorOfIntegers vecCurSortedPos = new VectorOfIntegers();
    VectorOfIntegers vecNullPos      = new VectorOfIntegers();
    
    for (;iFrom<positions.length;iFrom++)
    {
      array[positions[iFrom]] = values[iFrom];
      // Nulls are held back and put at the head at the end. A value smaller than the current last
      // sorted value goes into the local run. Anything else is appended, since it keeps the list
      // ascending. Example: with the tail "m", the values "p", "c", "a" give "p" appended, then
      // the run [c], then [a, c].
      if (values[iFrom] == null)
      {
        vecNullPos.add(positions[iFrom]);
      } else if (array[vecSortedPositions.lastElement()] != null && values[iFrom].compareTo(array[vecSortedPositions.lastElement()]) < 0)
      {
// New value is smaller than the last sorted value
        if (vecCurSortedPos.size() > 0 && (array[vecCurSortedPos.lastElement()] == null || values[iFrom].compareTo(array[vecCurSortedPos.lastElement()]) >= 0))
        {
          // Values at or above the run's last element are appended without a search; any other
          // value is inserted at the index the binary search over the run's range returns.
          vecCurSortedPos.add(positions[iFrom]);
        } else
        {
          vecCurSortedPos.insert(positions[iFrom], sortable.getPosition(array, vecCurSortedPos, values[iFrom], 0, vecCurSortedPos.size()));
        }
        
        // Capping the run at MAX_SORT_SIZE bounds the cost of each sorted insert; the full run is
        // merged and cleared so a new one starts.
        if (vecCurSortedPos.size() == MAX_SORT_SIZE)
        {
          addSortedPos(vecCurSortedPos);
          vecCurSortedPos.clear();
        }
      } else
      {
// this is equal or greater than the last element in the vector
        vecSortedPositions.add(positions[iFrom]);
      }
    }
    // Merges whatever run is left after the loop.
    if (vecCurSortedPos.size() > 0)
    {
      addSortedPos(vecCurSortedPos);
    }
    // All null positions go in at index 0 as one block, which keeps every null ahead of the
    // non-null values.
    vecSortedPositions.insert(vecNullPos, 0);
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
   * A non-null value counts as greater than a null, and a null is never greater. Otherwise
   * String.compareTo decides, so "b" is greater than "a". The foreign column must be a
   * ColumnString.
   */
  public boolean isGreater(int iOwnPos, IColumn foreignCol, int iForeignPos)
  {
    if (array[iOwnPos] != null)
    {
      if (((ColumnString)foreignCol).array[iForeignPos] == null)
      {
        return true;
      } else if (array[iOwnPos].compareTo(((ColumnString)foreignCol).array[iForeignPos]) > 0)
      {
        return true;
      }
      return false;
    } else
    {
      return false;
    }
  }
  
  /**
   * Mirrors isGreater: a null is smaller than any non-null, and nothing is smaller than a null.
   */
  public boolean isSmaller(int iOwnPos, IColumn foreignCol, int iForeignPos)
  {
    if (((ColumnString)foreignCol).array[iForeignPos] != null)
    {
      if (array[iOwnPos] == null)
      {
        return true;
      } else if (array[iOwnPos].compareTo(((ColumnString)foreignCol).array[iForeignPos]) < 0)
      {
        return true;
      }
      return false;
    } else
    {
      return false;
    }
  }
  
  public void updateValues(Object arrayToCast, int[] positions)
  {
    super.updateValues(arrayToCast, positions);
    
    String[] values;
    // An Object[] is copied into a String[]; System.arraycopy throws ArrayStoreException if an
    // element is not a String.
    if (arrayToCast instanceof String[])
    {
      values = (String[])arrayToCast;
    } else
    {
      Object[] ar = (Object[])arrayToCast;
      values = new String[ar.length];
      System.arraycopy(ar, 0, values, 0, ar.length);
    }
    
    // With several values, each position gets its own value, and only positions whose value
    // actually changes are re-sorted.
    if (values.length != 1)
    {
      VectorOfIntegers vecNullPos = new VectorOfIntegers();
      VectorOfIntegers vecCurSortedPos = new VectorOfIntegers();

      for (int i=0;i<positions.length;i++)
      {
        if (values[i] == null)
        {
          // Only a change from non-null to null is recorded; positions that are already null need
          // no re-sort.
          if (array[positions[i]] != null)
          {
            array[positions[i]] = null;
            vecNullPos.add(positions[i]);
          }
        } else
        {
          // Unchanged values are skipped. The insert uses values[i] directly, so the row is
          // written only after it has a place in the run.
          if (array[positions[i]] == null || !array[positions[i]].equals(values[i]))
          {
            if (vecCurSortedPos.size() > 0 && (array[vecCurSortedPos.lastElement()] == null || values[i].compareTo(array[vecCurSortedPos.lastElement()]) >= 0))
            {
              vecCurSortedPos.add(positions[i]);
            } else
            {
              vecCurSortedPos.insert(positions[i], sortable.getPosition(array, vecCurSortedPos, values[i], 0, vecCurSortedPos.size()));
            }
            array[positions[i]] = values[i];
          
            // A full run is handed to completeUpdate and cleared, as in addValuesFromArray.
            if (vecCurSortedPos.size() == MAX_SORT_SIZE)
            {
              completeUpdate(vecCurSortedPos);
              vecCurSortedPos.clear();
            }
          }
        }
      }
      // The null positions come first, with the sorted run appended after them, and both are
      // passed to completeUpdate in one call.
      if (vecCurSortedPos.size() > 0 || vecNullPos.size() > 0)
      {
        vecNullPos.add(vecCurSortedPos);
        completeUpdate(vecNullPos);
      }
    } else
    {
      // One value is applied to every listed position.
      boolean bIsSame = false;
      // Only a single-position update is checked for no change; with several positions the rows
      // are always rewritten.
      if (positions.length == 1)
      {
        String s = array[positions[0]];
        bIsSame = sellefen.util.Compiler.stringIsSame(values[0], s);
      }
      if (!bIsSame)
      {
        // The positions are then written and re-inserted as one contiguous block, at index 0 for
        // null or at the binary-search index for the value; because they share one value, the
        // block needs no inner order.
        super.delete(positions);
        for (int i=0;i<positions.length;i++)
        {
          array[positions[i]] = values[0];
        }
        vecSortedPositions.insert(positions, values[0] == null ? 0 : sortable.getPosition(array, vecSortedPositions, values[0], 0, vecSortedPositions.size()));
      }
    }
  }
  
  /**
   * Both null and the empty string count as default values.
   */
  public boolean[] areDefaultValues(Object arrayToCast)
  {
    String[] values = (String[])arrayToCast;
    boolean[] toReturn = new boolean[values.length];
    for (int i=0;i<toReturn.length;i++)
    {
      toReturn[i] = values[i] == null || values[i].length() == 0;
    }
    return toReturn;
  }
  
  public int[] searchPositions(Object arrayToCast, String sComparator, int[] arSearchWithinPos, VectorOfIntegers.FixedArrayOfIntegers far) throws Exception
  {
    String[] values = (String[])arrayToCast;
    
    // A new buffer is sized to the sorted list, which is enough to hold every position; a buffer
    // passed in is reset and reused.
    if (far == null)
    {
      far = new VectorOfIntegers.FixedArrayOfIntegers(vecSortedPositions.size());
    } else
    {
      far.reset();
    }
    
// Check for exact search (most used)
    if (values.length == 1)
    {
      // getChangePos treats empty strings like null, so a null search with "=" or any like form
      // returns the leading block of null and "" positions.
      if (values[0] == null)
      {
        if (sComparator.indexOf("like") > -1 || sComparator.equals("="))
        {
          int iTo = getChangePos(0, vecSortedPositions.size());
          return vecSortedPositions.getArray(0, iTo);
        } else if (sComparator.equals(">"))
        {
// everything else is greater 
          int iFrom = getChangePos(0, vecSortedPositions.size());
          return vecSortedPositions.getArray(iFrom, vecSortedPositions.size());
        } else if (sComparator.equals("<"))
        {
// nothing is smaller
          return new int[0];
        } else
        {
          throwUnsupportedException();
          return new int[0];
        }
      } else
      {
        // Plain like is a case-insensitive substring match, done by a linear scan.
        if (sComparator.equals("like"))
        {
          fillLike(values[0], far);
          return far.getArray();
        } else if (sComparator.equals("like%"))
        {
          final String sLowCaseValue = values[0].toLowerCase();
          final String sUpperCaseValue = values[0].toUpperCase();
          // The upper-case form is binary searched because, under String.compareTo, upper-case
          // ASCII letters sort before lower-case ones, so matches of any case lie at or after that
          // point.
          int iFrom = sortable.getPosition(array, vecSortedPositions, sUpperCaseValue, 0, vecSortedPositions.size());

          // If the value has cased letters, the scan starts at the index getStartIndex returns and
          // runs to the end, testing each value in lower case; the length check skips values too
          // short to match.
          if (!sUpperCaseValue.equals(sLowCaseValue))
          {
            iFrom = getStartIndex(0, iFrom);
          
// Now search all, starting from iFrom, for values that start with the given value ignoring the case
            for (int i=iFrom;i<vecSortedPositions.size();i++)
            {
              String sCurValue = array[vecSortedPositions.elementAt(i)];
              if (sCurValue != null && sCurValue.length() >= sLowCaseValue.length() && sCurValue.toLowerCase().startsWith(sLowCaseValue))
              {
                far.add(vecSortedPositions.elementAt(i));
              }
            }
          } else if (iFrom < vecSortedPositions.size())
          {
// the value has no case, so all matching values lie together around iFrom
            int iTo = iFrom;
            for (;iFrom > 0 && array[vecSortedPositions.elementAt(iFrom-1)] != null && array[vecSortedPositions.elementAt(iFrom-1)].startsWith(sLowCaseValue);iFrom--)
            {
            }
            for (;iTo < vecSortedPositions.size() && array[vecSortedPositions.elementAt(iTo)].startsWith(sLowCaseValue);iTo++)
            {
            }
            // Adds the sorted range from iFrom up to, but not including, iTo.
            far.add(vecSortedPositions, iFrom, iTo);
          }
          
          // If nothing matched, a value such as "ab,cd" is split on commas. Each part's substring
          // matches are combined through mergePositions, and the loop stops early once the
          // combined set is empty.
          if (far.size() == 0)
          {
// maybe the search is a multiple one and the values are separated by "," -> try this.-
            String[] arSplited = sellefen.util.Compiler.split(values[0], ",");
            int[] arCurPos = null;
            if (arSplited.length > 1)
            {
              for (int i=0;i<arSplited.length;i++)
              {
                fillLike(arSplited[i], far);

                if (i > 0)
                {
                  arCurPos = getDatabase().mergePositions(arCurPos, far.getArray(), false);
                } else
                {
                  arCurPos = far.getArray();
                }
                if (arCurPos.length == 0)
                {
// Then no results at all
                  break;
                }
                // The buffer is cleared so the next part collects only its own matches.
                far.reset();
              }
              return arCurPos;
            }
          }
          return far.getArray();
        } else // for any other comparator (including >, < and =)
        {
          // For the remaining comparators the work starts from the insertion index of the value.
          int iFrom = sortable.getPosition(array, vecSortedPositions, values[0], 0, vecSortedPositions.size());
          
          int iTo = iFrom;
          
          // "=" widens back to the first equal value and, when the value at iTo equals the search
          // value, forward past the last one.
          if (sComparator.equals("="))
          {
            iFrom = getStartIndex(0, iTo);
            iTo = iTo<vecSortedPositions.size() && isSame(iTo, values[0]) ? getEndIndex(iTo, vecSortedPositions.size()) : iTo;
          } else if (sComparator.equals(">"))
          {
            iFrom = iFrom<vecSortedPositions.size() && isSame(iFrom, values[0]) ? getEndIndex(iFrom, vecSortedPositions.size()) : iFrom;
            iTo = vecSortedPositions.size();
          } else if (sComparator.equals("<"))
          {
            iTo = getStartIndex(0, iTo);
            iFrom = 0;
          } else
          {
            throwUnsupportedException();
          }
          return vecSortedPositions.getArray(iFrom, iTo);
        }
      }
    }
    
    // With several values, the positions found for each value are collected into one result.
    int iSize = vecSortedPositions.size();
    boolean bNullIsAdded = false;
    
    Database db = (Database)getDatabase();

    // The Database's temp array, indexed by sorted index, records under iTempId which blocks were
    // already added, so a repeated search value does not add its block twice.
    int[] arTemp   = db.getTempArray();
    int iTempId = db.getTempId();
    
    for (int i=0;i<values.length;i++)
    {
      if (values[i] == null)
      {
        // Nulls are added once, however many null values are given.
        if (!bNullIsAdded)
        {
          bNullIsAdded = true;
// add all null values
          far.add(vecSortedPositions, 0, getChangePos(0, vecSortedPositions.size()));
        }
      } else if (sComparator.equals("like%"))
      {
        String sValue = values[i].toLowerCase();
// Now search all values that start with the given value ignoring the case
        for (int j=0;j<vecSortedPositions.size();j++)
        {
          String sCurValue = array[vecSortedPositions.elementAt(j)];
          if (sCurValue != null && sCurValue.length() >= sValue.length() && sCurValue.toLowerCase().startsWith(sValue))
          {
            far.add(vecSortedPositions.elementAt(j));
          }
        }
      } else
      {
// look if element is already within result
        int iFrom = sortable.getPosition(array, vecSortedPositions, values[i], 0, iSize);
        // iSize is taken before the loop, and nothing in this loop changes the list size.
        if (iFrom < vecSortedPositions.size() && arTemp[iFrom] != iTempId && isSame(iFrom, values[i]))
        {
          arTemp[iFrom] = iTempId;
          int iTo = iFrom;
          iFrom = getStartIndex(0, iTo);
// add all equal elements between iFrom and iTo to far
          far.add(vecSortedPositions, iFrom, iTo);
          int iToOriginal = iTo;
          iTo = iTo<vecSortedPositions.size() && isSame(iTo, values[i]) ? getEndIndex(iTo, vecSortedPositions.size()) : iTo;
          far.add(vecSortedPositions, iToOriginal, iTo);
        }
      }
    }
    return far.getArray();
  }

  /**
   * Matches are added in sorted order; the lowercase conversion makes the substring test
   * case-insensitive.
   */
  private void fillLike(String sValue, VectorOfIntegers.FixedArrayOfIntegers far)
  {
    sValue = sValue.toLowerCase();
    for (int i=0;i<vecSortedPositions.size();i++)
    {
      if (array[vecSortedPositions.elementAt(i)] != null)
      {
        if (array[vecSortedPositions.elementAt(i)].toLowerCase().indexOf(sValue) > -1)
        {
          far.add(vecSortedPositions.elementAt(i));
        }
      }
    }
  }
  
  /**
   * Compares the value at a sorted index, not a row position, using Compiler.stringIsSame.
   */
  private boolean isSame(int iIndex, String s1)
  {
    String s2 = array[vecSortedPositions.elementAt(iIndex)];
    return sellefen.util.Compiler.stringIsSame(s1, s2);
  }
  
  /**
   * Returns a row position holding the value, or 0 when there is none. For null, it is the first
   * sorted row if that row is null.
   */
  public int getPositionFromString(String sValue)
  {
    if (sValue == null)
    {
// null values are sorted first
      return vecSortedPositions.size() > 0 && array[vecSortedPositions.elementAt(0)] == null ? vecSortedPositions.elementAt(0) : 0;
    } else
    {
      int iCurPos = sortable.getPosition(array, vecSortedPositions, sValue, 0, vecSortedPositions.size());

      // The size check comes first, because the insertion index can equal the size when the value
      // sorts after every value.
      if (vecSortedPositions.size() != iCurPos && array[vecSortedPositions.elementAt(iCurPos)] != null && array[vecSortedPositions.elementAt(iCurPos)].equals(sValue))
      {
        return vecSortedPositions.elementAt(iCurPos);
      } else
      {
        return 0;
      }
    }
  }
  
  /**
   * Reads from the passed array, which hides the field. Positions outside that array give null.
   */
  public Object getArrayFromPositions(int[] positions, Object arToCast)
  {
    String[] array = (String[])arToCast;
    String[] ar = new String[positions.length];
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
   * A null value is reported as "".
   */
  public String getStringFromPosition(int iPos, Object o)
  {
    String[] array = (String[])o;
    return array[iPos] != null ? array[iPos] : "";
  }
  
  /**
   * Shrinking drops the values past iSize; growing leaves the new slots null; an equal size does
   * nothing.
   */
  public void setArraySize(int iSize)
  {
    if (iSize != array.length)
    {
      String[] newAr = new String[iSize];
      System.arraycopy(array, 0, newAr, 0, Math.min(iSize, array.length));
      array = newAr;
    }
  }

// returns always the index pos where the next value is not an empty string (iTo if everything is empty)
  private int getChangePos(int iFrom, int iTo)
  {
    // Binary search that assumes null and empty values lie at the front. Example: [null, "", "a",
    // "b"] over 0..4 has middle 2 ("a", non-empty), so it searches 0..2. Middle 1 is "", so it
    // searches 1..2, and that single "" entry gives 2.
    if (vecSortedPositions.size() == 0 || iFrom == iTo)
    {
      return iFrom;
    } else
    {
      if (iTo - iFrom == 1)
      {
        return array[vecSortedPositions.elementAt(iFrom)] == null || array[vecSortedPositions.elementAt(iFrom)].length() == 0 ? iTo : iFrom;
      } else
      {
        int iMiddlePos = iFrom + (iTo-iFrom)/2;
        if (array[vecSortedPositions.elementAt(iMiddlePos)] != null && array[vecSortedPositions.elementAt(iMiddlePos)].length() > 0)
        {
          return getChangePos(iFrom, iMiddlePos);
        } else
        {
          return getChangePos(iMiddlePos, iTo);
        }
      }
    }
  }

  public void writeValuesFromString(Object object, String sValue) throws Exception
  {
    field.set(object, sValue);
  }

  /**
   * Returns 0 for any input.
   */
  public byte compare(Object arToCast, double d, boolean bGreaterOnly)
  {
    return 0;
  }
  
  /**
   * Serialization reads superclass fields first, so vecSortedPositions is already filled here.
   * Equal neighbours in sorted order are pointed at one String instance.
   */
  private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
  {
    in.defaultReadObject();
// let equal neighbouring values share one String instance
    for (int i=1;i<vecSortedPositions.size();i++)
    {
      if (array[vecSortedPositions.elementAt(i-1)] != null && array[vecSortedPositions.elementAt(i-1)].equals(array[vecSortedPositions.elementAt(i)]))
      {
        array[vecSortedPositions.elementAt(i)] = array[vecSortedPositions.elementAt(i-1)];
      }
    }
  }

  /**
   * Each trimmed value is mapped to its row position through getPositionFromString.
   */
  public int[] getPositionsFromArray(Object arToCast)
  {
    Object[] ar = (Object[])arToCast;
    int[] arToReturn = new int[ar.length];
    // With an empty column, every entry stays 0.
    if (vecSortedPositions.size() > 0)
    {
      if (ar.length > 0)
      {
        // The seed is ar[0] with a space appended, which cannot equal ar[0], so the first value is
        // always looked up.
        Object lastValue = new StringBuffer().append(ar[0]).append(" ").toString();
        int iLastPos = 0;
        for (int i=0;i<arToReturn.length;i++)
        {
          // A repeat reuses the last position. The comparison is against the trimmed value, so "a
          // " followed by "a " is looked up twice, while "a" followed by "a" is looked up once.
          if (ar[i] == lastValue || (lastValue != null && ar[i] != null && lastValue.equals(ar[i])))
          {
// re-use lastPos
            arToReturn[i] = iLastPos;
          } else
          {
// save new lastValue 
            lastValue = ar[i];
            if (lastValue != null)
            {
              lastValue = ((String)lastValue).trim();
            }
            iLastPos = getPositionFromString((String)lastValue);
            arToReturn[i] = iLastPos;
          }
        }
      }
    }
    return arToReturn;
  }

  /**
   * The strings are returned as they are, without conversion.
   */
  public Object getValuesFromString(String[] arValues) throws Exception
  {
    return arValues;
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
