/*
 * Growable list of chars in a primitive array with spare capacity beyond iFilledSize, using the
 * same append, insert, copy-out and compacting-remove scheme as the other typed vectors. It also
 * gives a static min/max scan and reads the first character of a result-set column.
 */
package sellefen.util;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.sql.ResultSet;
import java.sql.SQLException;

public final class VectorOfChars extends ParentVector {
  private char[] array = new char[0];

  /**
   * Adopts the given array itself and counts every slot as filled.
   */
  public void setArray(char[] array) {
    this.array = array;
    iFilledSize = array.length;
  }

  // Add elements
  public void add(char value) {
    checkSize(iFilledSize + 1);
    array[iFilledSize] = value;
    iFilledSize++;
  }

  // Insert in place
  public void insert(char lValue, int iPos) {
    // Counted before the size grows; elements from iPos on shift right one place.
    int iCountToCopy = iFilledSize - iPos;
    checkSize(iFilledSize + 1);
    iFilledSize++;

    if (iCountToCopy > 0)
      System.arraycopy(array, iPos, array, iPos + 1, iCountToCopy);
    array[iPos] = lValue;
  }

  public void setElementAt(char lValue, int iPos) {
    array[iPos] = lValue;
  }

  // Get elements
  public char[] getArray() {
    return getArray(0, iFilledSize);
  }

  /**
   * iTo is exclusive; empty result when iTo is not above iFrom.
   */
  public char[] getArray(int iFrom, int iTo) {
    if (iTo > iFrom) {
      char[] ar = new char[iTo - iFrom];
      System.arraycopy(array, iFrom, ar, 0, ar.length);
      return ar;
    } else
      return new char[0];
  }

  public char elementAt(int iPos) {
    return array[iPos];
  }

  // Remove elements
  public void remove(int[] arPos) {
    if (arPos.length == 0)
      return;

    // Marking first makes a repeated position count once when the size is reduced.
    boolean[] arTemp = new boolean[iFilledSize];
    for (int i = 0; i < arPos.length; i++) {
      if (!arTemp[arPos[i]]) {
        iFilledSize--;
        arTemp[arPos[i]] = true;
      }
    }

    int iCounter = 0;
    for (int i = 0; i < arTemp.length; i++)
      if (!arTemp[i]) {
        array[iCounter] = array[i];
        iCounter++;
      }

    checkSize(iFilledSize);
  }

  // Internal use
  protected void setArraySize(int iNewSize) {
    char[] tmp = array;
    array = new char[iNewSize];
    // Copies only the filled elements that fit in the new size.
    System.arraycopy(tmp, 0, array, 0, Math.min(iNewSize, Math.min(iFilledSize, tmp.length)));
  }

  private void writeObject(ObjectOutputStream out) throws IOException {
    getArray();
    out.defaultWriteObject();
  }

  protected int getArraySize() {
    return array.length;
  }

  protected Object getArrayInternal() {
    return array;
  }

  public static char[] getMinMax(char[] ar) {
    // An empty array yields two zero chars.
    if (ar.length == 0)
      return new char[2];
    // Both bounds start at the first element, so the else-if is enough, e.g. {'c', 'a', 'x'} gives
    // {'a', 'x'}.
    char shMin = ar[0], shMax = shMin;
    for (int i = 1; i < ar.length; i++)
      if (ar[i] < shMin)
        shMin = ar[i];
      else if (ar[i] > shMax)
        shMax = ar[i];
    return new char[] {shMin, shMax};
  }

  public void addFromResultset(ResultSet rs, int iIndex) throws SQLException {
    String s = rs.getString(iIndex);
    // Stores the first character of the column, or 0 for a null or empty string.
    add(((s != null) && (s.length() > 0)) ? s.charAt(0) : 0);
  }

  static final long serialVersionUID = 2467355 + VectorOfChars.class.getName().length();
}
