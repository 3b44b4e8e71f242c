/*
 * Keeps one float per row position in a flat array and, next to it, the inherited list of
 * positions ordered by value, so lookups and comparator searches can use binary search through
 * SortableFloat. Values arrive as float arrays read from or written to a reflected field of record
 * objects. Adds and updates write the array first, then put the touched positions into the sorted
 * order in runs of at most MAX_SORT_SIZE. Searches map a value to an index in the sorted order,
 * widen it over runs of equal values with the inherited start and end helpers, and return slices
 * of positions.
 */
package sellefen.db.server;

import sellefen.db.client.IColumn;
import sellefen.db.server.sortable.SortableFloat;
import sellefen.util.HandledException;
import sellefen.util.VectorOfIntegers;

class ColumnFloat extends ColumnSortable {

  // -------------------------------------------------------------------------------------------------------------
  // Fields
  // -------------------------------------------------------------------------------------------------------------

  static final long       serialVersionUID= 52436912 + ColumnFloat.class.getName().length();

  /**
   * Indexed by row position, not by sorted order; setArraySize swaps in a new array, copying the
   * overlapping prefix.
   */
  private float[]         array= new  float[0];
  private SortableFloat   sortable= new SortableFloat();

  // -------------------------------------------------------------------------------------------------------------
  // Constructors
  // -------------------------------------------------------------------------------------------------------------

  public ColumnFloat() {}

  // -------------------------------------------------------------------------------------------------------------
  // Implementation of abstract methods
  // -------------------------------------------------------------------------------------------------------------

  public Object readArrayFromObjects(Object[] objects) throws Exception {
    
    // One value per object, read through the reflected field; getFloat throws if the field cannot
    // be read as a float.
    float[] ar= (float[]) new float[objects.length];
    for (int i= 0; i < ar.length; ++i)
      ar[i]= field.getFloat(objects[i]);

    return ar;
  }

  public void addValuesFromArray(Object arrayToCast, int[] positions) {

    super.addValuesFromArray(arrayToCast, positions);
    float[] values= (float[]) arrayToCast;

    int iFrom= 0;
    // With an empty sorted order there is nothing to compare against, so the first value seeds it
    // and the loop below starts at the second.
    if (vecSortedPositions.size() == 0) {
      array[positions[iFrom]]= values[iFrom];
      vecSortedPositions.add(positions[iFrom++]);
    }

    VectorOfIntegers vecCurSortedPos= new VectorOfIntegers();

    while (iFrom < positions.length) {
      // iTo is capped at positions.length, so the last pass takes only the remainder.
      int iTo= iFrom + Math.min(positions.length - iFrom, MAX_SORT_SIZE);

      vecCurSortedPos.clear();

      for (; iFrom < iTo; ++iFrom) {
        // The value is stored before any comparison, because the searches below read values for
        // listed positions through array.
        array[positions[iFrom]]= values[iFrom];

        // Fast path: a value not below the current maximum of the whole sorted order is appended
        // directly without a search; ties go to the end, keeping arrival order.
        if (values[iFrom] >= array[vecSortedPositions.lastElement()]) {
          vecSortedPositions.add(positions[iFrom]);

        } else if (vecCurSortedPos.size() > 0 && values[iFrom] >= array[vecCurSortedPos.lastElement()]) {
          // Otherwise a value not below the last entry of this pass's run extends the run without
          // a search.
          vecCurSortedPos.add(positions[iFrom]);

        } else {
          // Remaining values are placed inside the run by a search over the run's positions.
          vecCurSortedPos.insert(
            positions[iFrom],
            sortable.getPosition(array, vecCurSortedPos, values[iFrom], 0, vecCurSortedPos.size())
          );
        }
      }

      // The sorted run of this pass goes to the inherited addSortedPos, so each insertion search
      // spans at most MAX_SORT_SIZE entries.
      addSortedPos(vecCurSortedPos);
    }
  }

  public void writeValuesToObjects(Object arrayToCast, Object[] objects) throws Exception {
    float[] values= (float[]) arrayToCast;
    for (int i= 0; i < objects.length; ++i)
      field.setFloat(objects[i], values[values.length == 1 ? 0 : i]);
  }

  public boolean isGreater(int iOwnPos, IColumn foreignCol, int iForeignPos) {
    // foreignCol must be a ColumnFloat or the cast throws ClassCastException; any comparison with
    // NaN yields false here and in isSmaller.
    if (array[iOwnPos] > ((ColumnFloat) foreignCol).array[iForeignPos])
      return true;
    else
      return false;
  }

  public boolean isSmaller(int iOwnPos, IColumn foreignCol, int iForeignPos) {
    if (array[iOwnPos] < ((ColumnFloat) foreignCol).array[iForeignPos])
      return true;
    else
      return false;
  }

  public void updateValues(Object arrayToCast, int[] positions) {
    
    super.updateValues(arrayToCast, positions);
    float[] values= (float[]) arrayToCast;

    // One value for all positions: they are removed from the sorted order by the inherited delete,
    // then inserted together at the one index where that value belongs.
    if (values.length == 1) {
      super.delete(positions);
      for (int i= 0; i < positions.length; ++i)
        array[positions[i]]= values[0];
      vecSortedPositions.insert(
        positions, 
        sortable.getPosition(array, vecSortedPositions, values[0], 0, vecSortedPositions.size())
      );

    } else {
      VectorOfIntegers vecCurSortedPos= new VectorOfIntegers();

      int iFrom = 0;

      // Each pass seeds a fresh run with its first value, sorts the rest of the pass into it and
      // hands it to the inherited completeUpdate.
      while (iFrom < positions.length) {
        vecCurSortedPos.clear();
        array[positions[iFrom]]= values[iFrom];
        vecCurSortedPos.add(positions[iFrom++]);
        int iTo= iFrom + Math.min(positions.length - iFrom, MAX_SORT_SIZE);

        for (; iFrom < iTo; ++iFrom) {
          array[positions[iFrom]]= values[iFrom];

          if (values[iFrom] >= array[vecCurSortedPos.lastElement()]) {
            vecCurSortedPos.add(positions[iFrom]);

          } else {
            vecCurSortedPos.insert(
              positions[iFrom],
              sortable.getPosition(array, vecCurSortedPos, values[iFrom], 0, vecCurSortedPos.size())
            );
          }
        }

        completeUpdate(vecCurSortedPos);
      }
    }
  }

  public boolean[] areDefaultValues(Object arrayToCast) {
    float[] values= (float[]) arrayToCast;

    boolean[] toReturn= new boolean[values.length];

    for (int i= 0; i < toReturn.length; ++i) {
      // Uses ==, so -0.0f also counts as default and NaN never does.
      toReturn[i] = values[i] == (float) 0;
    }

    return toReturn;
  }

  public int[] searchPositions(Object arrayToCast, String sComparator, int[] arSearchWithinPos, 
            VectorOfIntegers.FixedArrayOfIntegers far) throws Exception {

    float[] values= (float[]) arrayToCast;

    if (values.length == 1) { // single value: range search by comparator
      int iFrom, iTo;
      // Index in the sorted order found for the value; every comparator below starts from it.
      iFrom= iTo=
        sortable.getPosition(array, vecSortedPositions, values[0], 0, vecSortedPositions.size());

      if (sComparator.equals("=")) {
        // iTo is widened over the run of equal values only when the entry found holds the value;
        // otherwise it stays put.
        iFrom= getStartIndex(0, iTo);
        iTo= 
          iTo < vecSortedPositions.size() && array[vecSortedPositions.elementAt(iTo)] == values[0] ? 
          getEndIndex(iTo, vecSortedPositions.size()) : iTo;

      } else if (sComparator.equals(">")) {
        // Greater skips past the run of entries equal to the value, then takes everything up to
        // the end of the order.
        iFrom= 
          iFrom < vecSortedPositions.size() && array[vecSortedPositions.elementAt(iFrom)] == values[0] ?
          getEndIndex(iFrom, vecSortedPositions.size()) : iFrom;

        iTo= vecSortedPositions.size();

      } else if (sComparator.equals("<")) {
        // Less takes everything before the start of the equal run.
        iTo= getStartIndex(0, iTo);
        iFrom= 0;

      } else throwUnsupportedException();

      // Returns positions, not values, in ascending value order.
      return vecSortedPositions.getArray(iFrom, iTo);

    } else { // several values: collect all positions equal to any of them
    
      // A caller-supplied buffer is reset and reused; otherwise one sized to the whole sorted
      // order is made.
      if (far == null)
        far= new VectorOfIntegers.FixedArrayOfIntegers(vecSortedPositions.size());
      else
        far.reset();

      Database db= (Database) getDatabase();
      // The database's shared temp array, stamped with the current temp id, records which sorted
      // indexes were already handled, so a value repeated in values adds its run once.
      int[] arTemp= db.getTempArray();
      int iTempId= db.getTempId();

      for (int i= 0; i < values.length; ++i) {
        int iFrom;
        int iTo;

        iFrom= 
          iTo= 
            sortable.getPosition(array, vecSortedPositions, values[i], 0, vecSortedPositions.size());

        // Only a found entry that equals the value and is not yet stamped adds its run, in two
        // parts: start of the equal run to iTo, then iTo to the run's end.
        if (iFrom < vecSortedPositions.size() &&
              arTemp[iFrom] != iTempId && array[vecSortedPositions.elementAt(iFrom)] == values[i]) {
          arTemp[iFrom]= iTempId;
          iFrom= getStartIndex(0, iTo);
          far.add(vecSortedPositions, iFrom, iTo);
          int iToOriginal= iTo;
          iTo= getEndIndex(iTo, vecSortedPositions.size());
          far.add(vecSortedPositions, iToOriginal, iTo);
        }
      }

      return far.getArray();
    }
  }

  public int getPositionFromString(String s) throws Exception {
	  // An empty string looks up 0; other text that is not a number makes the Float constructor
	  // throw NumberFormatException.
	  return getPos((s.length() == 0 ? 0 : new Float(s).floatValue()));
  }
  
  private int getPos(float value) {
    int iCurPos= sortable.getPosition(array, vecSortedPositions, value, 0, vecSortedPositions.size());
    // Yields the position of the entry found in the sorted order when it holds the value, else 0.
    if (vecSortedPositions.size() != iCurPos && array[vecSortedPositions.elementAt(iCurPos)] == value)
        return vecSortedPositions.elementAt(iCurPos);
    else return 0;
  }

  public Object getArrayFromPositions(int[] positions, Object arToCast) {
    // The parameter shadows the field, so values come from the passed array; positions outside it
    // leave 0 in the result.
    float[] array= (float[]) arToCast;
    
    float[] ar= new float[positions.length];
    for (int i= 0; i < positions.length; ++i)
      if (positions[i] > -1 && positions[i] < array.length)
        ar[i]= array[positions[i]];
    
    return ar;
  }

  public String getStringFromPosition(int iPos, Object o) {
    float f= ((float[]) o)[iPos];
    // Three decimals when the value times 1000 is whole, else six; e.g. 2.5 gives 2500 and uses 3,
    // while 0.0001 gives about 0.1 and uses 6.
    return
      sellefen.util.Compiler.formatNumberWithoutGrouping(
        f, f * 1000 == (long) (f * 1000) ? 3 : 6
      );
	}

  public void setArraySize(int iSize) {
    // Unchanged size keeps the array; shrinking drops the tail and growing pads with 0.
    if (iSize == array.length) return;

    float[] newAr= new float[iSize];
    System.arraycopy(array, 0, newAr, 0, Math.min(iSize, array.length));
    array= newAr;
  }

	public void writeValuesFromString(Object object, String sValue) throws Exception {

    // Parsed by the shared number parser and narrowed to float, so precision beyond float is lost.
    float f= (float) sellefen.util.Compiler.parseNumber(sValue);
    field.setFloat(object, f);
	}

	/**
	 * Returns 1 if any value lies strictly above d when bGreaterOnly is set, -1 if any lies
	 * strictly below d when it is not, and 0 otherwise, including for an empty array.
	 */
	public byte compare(Object arToCast, double d, boolean bGreaterOnly) {
    float[] ar= (float[]) arToCast;
		for (int i= 0; i < ar.length; ++i) {
			if (bGreaterOnly) {
				if (ar[i] > d)
          return 1;
      } else {
				if (ar[i] < d) 
          return -1;
      }
		}
		return 0;
	}

	public int[] getPositionsFromArray(Object arToCast) {
    float[] ar= (float[]) arToCast;

    int[] arToReturn= new int[ar.length];
    // With an empty sorted order or empty input, every result stays 0.
    if (vecSortedPositions.size() > 0 && ar.length > 0) {
      // The first element is always looked up. Runs of
      // equal values then reuse one lookup.
      float lastValue= ar[0] - 1;
      int iLastPos= 0;
      for (int i= 0; i < arToReturn.length; ++i) {
        if (i > 0 && ar[i] == lastValue) {
          arToReturn[i]= iLastPos;
        } else {
          lastValue= ar[i];
          iLastPos = getPos(lastValue);
          arToReturn[i]= iLastPos;
        }
      }
    }
		return arToReturn;
	}

	public Object getValuesFromString(String[] arValues) throws Exception {
    float[] ar= new float[arValues.length];
    // Unset entries become 0 instead of being parsed.
    for (int i= 0; i < ar.length; ++i)
	  ar[i]= sellefen.util.Compiler.isSet(arValues[i]) ? Float.parseFloat(arValues[i]) : 0;

    return ar;
	}

  protected void emptyArray(int[] positions) {
    // Out-of-range positions are skipped.
    for (int i= 0; i < positions.length; ++i)
      if (positions[i] > -1 && positions[i] < array.length)
        array[positions[i]]= (float) 0;
  }
  
  protected Object getArray() {
    return array;
	}

    /**
     * Sums in double; every position must be within array.
     */
    public double getSum(int[] arExistingPos) throws HandledException {
        double d= 0.0;
        for (int i= 0; i < arExistingPos.length; ++i)
          d+= array[arExistingPos[i]];
        return d;
    }
    
	public Object getValues(int[] arPos, String sAction) throws Exception {
    
		// Actions of the form operator, '=', number, such as '*=2', are applied here; unset
		// actions, ones of two characters or fewer, or ones without '=' second go to the inherited
		// getValues.
		if (!sellefen.util.Compiler.isSet(sAction) || 
				sAction.length() <= 2 || 
				sAction.charAt(1) != '=')
			return super.getValues(arPos, sAction);
		
    float[] arVal= (float[]) getArrayFromPositions(arPos);
    float fValue= Float.parseFloat(sAction.substring(2).trim());
    int j;
    
    // E.g. values 1.5 and 3 with '*=2' give 3 and 6; division by 0 follows float rules and gives
    // infinity or NaN.
    switch (sAction.charAt(0)) {
      case '+':
          for (j= 0; j < arVal.length; ++j) arVal[j] += fValue;
        break;
      case '-':
          for (j= 0; j < arVal.length; ++j) arVal[j] -= fValue;
        break;
      case '*':
          for (j= 0; j < arVal.length; ++j) arVal[j] *= fValue;
        break;
      case '/':
          for (j= 0; j < arVal.length; ++j) arVal[j] /= fValue;
        break;
      default:
        return super.getValues(arPos, sAction);
    }
    
    return arVal;
  }
}
