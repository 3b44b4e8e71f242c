/*
 * Growable list of booleans kept in a primitive array whose length may exceed the filled count
 * iFilledSize. Writes call checkSize with the size they need before touching the array. Reads
 * return trimmed copies, and removal compacts the kept elements in place.
 */
package sellefen.util;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.sql.ResultSet;
import java.sql.SQLException;

public final class VectorOfBooleans extends ParentVector {
  /**
   * Only the first iFilledSize slots hold values; the rest is spare capacity.
   */
  private boolean[] array = new boolean[0];

  /**
   * Adopts the given array itself and counts every slot as filled.
   */
  public void setArray(boolean[] array) {
    this.array = array;
    iFilledSize = array.length;
  }

  // Add elements
  public void add(boolean value) {
    checkSize(iFilledSize + 1);
    array[iFilledSize] = value;
    iFilledSize++;
  }

  public void add(boolean[] values) {
    checkSize(iFilledSize + values.length);
    for (int i = 0; i < values.length; i++)
      array[iFilledSize++] = values[i];
  }

  // Insert in place
  public void insert(boolean bValue, int iPos) {
    // Counted before the size grows: elements from iPos on shift right by one, e.g. size 3 and
    // iPos 1 move two elements; iPos equal to the size appends.
    int iCountToCopy = iFilledSize - iPos;
    checkSize(iFilledSize + 1);
    iFilledSize++;

    if (iCountToCopy > 0)
      System.arraycopy(array, iPos, array, iPos + 1, iCountToCopy);
    array[iPos] = bValue;
  }

  public void setElementAt(boolean bValue, int iPos) {
    array[iPos] = bValue;
  }

  // Get elements
  public boolean[] getArray() {
    return getArray(0, iFilledSize);
  }

  /**
   * iTo is exclusive; returns a new array, empty when iTo is not above iFrom.
   */
  public boolean[] getArray(int iFrom, int iTo) {
    if (iTo > iFrom) {
      boolean[] ar = new boolean[iTo - iFrom];
      System.arraycopy(array, iFrom, ar, 0, ar.length);
      return ar;
    } else
      return new boolean[0];
  }

  public boolean elementAt(int iPos) {
    return array[iPos];
  }

  // Remove elements
  public void remove(int[] arPos) {
    if (arPos.length == 0)
      return;

    // Marks positions to drop so duplicates shrink the size only once, e.g. {1, 1, 3} on size 5
    // leaves 3 elements, the old 0, 2 and 4.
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
    boolean[] tmp = array;
    array = new boolean[iNewSize];
    // Copies only filled elements that fit, so a smaller size truncates.
    System.arraycopy(tmp, 0, array, 0, Math.min(iNewSize, Math.min(iFilledSize, tmp.length)));
  }

  private void writeObject(ObjectOutputStream out) throws IOException {
    // Result is discarded before default serialization writes the fields.
    getArray();
    out.defaultWriteObject();
  }

  protected int getArraySize() {
    return array.length;
  }

  protected Object getArrayInternal() {
    return array;
  }

  public void addFromResultset(ResultSet rs, int iIndex) throws SQLException {
    add(rs.getBoolean(iIndex));
  }

  /**
   * Derived from a constant plus the class name length.
   */
  static final long serialVersionUID = 1894436 + VectorOfBooleans.class.getName().length();
}
