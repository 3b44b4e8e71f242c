/*
 * Exposes each row's position as its id, so no values are stored: adds, updates, resizes, clears
 * and deletions do nothing, and conversions between values and positions return their input. Range
 * searches and the maximum read the database's cached existing positions, whose last entry is
 * taken as the largest id. getSortedIndexes ranks positions with a counting pass over the
 * database's shared temp array while holding the database lock, and resets the touched entries
 * before returning.
 */
package sellefen.db.server;

import sellefen.util.VectorOfIntegers;

public class ColumnId extends ColumnInt {

  // -------------------------------------------------------------------------------------------------------------
  // Fields
  // -------------------------------------------------------------------------------------------------------------
  
  static final long     serialVersionUID= 43486871 + ColumnId.class.getName().length();
  /**
   * Name reported by getFieldName when no reflected field is set.
   */
  public final static String ID_FIELD_NAME= "iId";

  // -------------------------------------------------------------------------------------------------------------
  // Constructors
  // -------------------------------------------------------------------------------------------------------------
  
  public ColumnId() {}

  // -------------------------------------------------------------------------------------------------------------
  // Implementation of abstract methods
  // -------------------------------------------------------------------------------------------------------------

  public void addValuesFromArray(Object arrayToCast, int[] positions) {
  }

  public void updateValues(Object arrayToCast, int[] positions) {
  }

  public int[] searchPositions(Object arrayToCast, String sComparator, int[] arSearchWithinPos, VectorOfIntegers.FixedArrayOfIntegers far) 
        throws Exception {

    int[] values= (int[]) arrayToCast;

    if (values.length == 0)
      return new int[0];
    else
    if (values.length == 1) {
      // Equality returns the id only if that position currently exists.
      if (sComparator.equals("=")) {
        if (getDatabase().isPositionExisting(values[0])) {
          return new int[] { values[0] };
        }
      } else {

        // Other comparators slice the cached existing positions, read in ascending order as
        // getMaxValue also assumes.
        int[] arAllExistingPos= ((Database) getDatabase()).getCachedExistingPositions();

        if (arAllExistingPos.length > 0) {
          int iFrom= 0;
          int iTo= arAllExistingPos.length;

          if (sComparator.equals(">")) {
            // Searching for values[0] + 1 leaves the id itself out of a greater-than result; for
            // less-than the search stops at values[0].
            iFrom= sortable.getPosition(arAllExistingPos, values[0] + 1, 0, iTo);
          } else if (sComparator.equals("<")) {
            iTo= sortable.getPosition(arAllExistingPos, values[0], 0, iTo);
          } else throwUnsupportedException();

          int[] arToReturn= new int[iTo - iFrom];
          System.arraycopy(arAllExistingPos, iFrom, arToReturn, 0, arToReturn.length);
          return arToReturn;
        }
      }
      return new int[0];

    } else {

      return getDatabase().getUniqueExistingPositions(values);
    }
  }

  public int getValue(int iPos) {
    // Id and position are the same number.
    return iPos;
  }

  public Object getArrayFromPositions(int[] positions, Object arToCast) {
    return positions;
  }

  public String getStringFromPosition(int iPos) {
    // Empty text for a position that does not exist.
    return getDatabase().isPositionExisting(iPos) ? new StringBuffer().append(iPos).toString() : "";
  }

  public void setArraySize(int iSize) { }

  public int getMaxValue() {
    int[] arPos= ((Database) getDatabase()).getCachedExistingPositions();
    // 0 when no position exists.
    return arPos.length > 0 ? arPos[arPos.length - 1] : 0;
  }

  public int[] getPositionsFromArray(Object arToCast) {
    return (int[]) arToCast;
  }

  public int getPositionFromString(String s) throws Exception {
    return getInt(s);
  }

  private int getInt(String s) throws Exception {
    // Unset text maps to 0; other text must be a valid int or parsing throws
    // NumberFormatException.
    return (sellefen.util.Compiler.isSet(s) ? Integer.parseInt(s) : 0);
  }

  public Object getValuesFromString(String[] arValues) throws Exception {
    int[] ar= new int[arValues.length];
    for (int i= 0; i < ar.length; ++i)
      ar[i]= getInt(arValues[i]);

    return ar;
  }

  protected void emptyArray(int[] positions) { }
  
  public String check() { return ""; }
  
  public void delete(int[] existingPositions) { }

  public final int[] getAllSortedPositions() {
    return getSortedIndexes(((Database) getDatabase()).getCachedExistingPositions());
  }

  /**
   * For each input position returns its rank in ascending order, equal positions ranked by input
   * order; inputs shorter than 2 get all-zero ranks.
   */
  public final int[] getSortedIndexes(int[] existingPositionsToSort) {
    if (existingPositionsToSort.length < 2)
      return new int[existingPositionsToSort.length];

    int[] arToReturn= new int[existingPositionsToSort.length];

    // The temp array is shared database state, so the whole pass runs under the database's
    // synchronization object.
    synchronized(getDatabase().getSynchronizationObject()) {

      Database db= (Database) getDatabase();
      int[] arTemp= db.getTempArray();
      int iTempId= db.getTempId();
      try {

        // Stamp each listed position with the temp id, then add one per occurrence, so arTemp[p]
        // minus iTempId counts how often p appears.
        for (int i= 0; i < existingPositionsToSort.length; ++i)
          arTemp[existingPositionsToSort[i]]= iTempId;

        for (int i= 0; i < existingPositionsToSort.length; ++i)
          arTemp[existingPositionsToSort[i]]++;

        int iCurIndex= 0;
        int iCounter= 0;
        // Scanning in position order turns each count into that position's start rank; e.g. input
        // 7, 3, 7 counts 3 once and 7 twice, so 3 starts at 0 and 7 at 1.
        for (int i= 0; i < arTemp.length; ++i)
          if (arTemp[i] > iTempId) {
            iCurIndex= iCounter;
            iCounter+= arTemp[i] - iTempId;
            arTemp[i]= iCurIndex;
          }

        int[] arCounter= new int[existingPositionsToSort.length];
        // Each occurrence takes its start rank plus how many of the same position came before, so
        // 7, 3, 7 yields 1, 0, 2.
        for (int i= 0; i < existingPositionsToSort.length; ++i) {
          int iCurPos= arTemp[existingPositionsToSort[i]];
          arToReturn[i]= (iCurPos + arCounter[iCurPos]++);
        }

      } finally {
        // Touched entries are set back to the temp id even when an exception is thrown, leaving no
        // counts or ranks behind.
        for (int i= 0; i < existingPositionsToSort.length; ++i)
          arTemp[existingPositionsToSort[i]]= iTempId;
      }
    }
    return arToReturn;
  }

  public String getFieldName() { return field != null? field.getName(): ID_FIELD_NAME; }
}
