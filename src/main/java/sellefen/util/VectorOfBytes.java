/*
 * Growable list of bytes in a primitive array with spare capacity beyond the filled count
 * iFilledSize. Single values, whole arrays and array ranges are appended after checkSize is called
 * with the needed size. Elements can be inserted, read as trimmed copies, popped with a clear, or
 * removed by position with compaction. getChecksum is a standalone static hash over any byte
 * array.
 */
package sellefen.util;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.sql.ResultSet;
import java.sql.SQLException;

public final class VectorOfBytes extends ParentVector {
  private byte[] array = new byte[0];

  /**
   * Adopts the given array itself and counts every slot as filled.
   */
  public void setArray(final byte[] array) {
    this.array = array;
    iFilledSize = array.length;
  }

  // Add elements
  public void add(final byte value) {
    checkSize(iFilledSize + 1);
    array[iFilledSize] = value;
    iFilledSize++;
  }

  public void add(final byte[] ar) {
    add(ar, 0, ar.length);
  }

  /**
   * Copies iLength bytes of ar starting at iFrom to the end of the list.
   */
  public void add(final byte[] ar, final int iFrom, final int iLength) {
    checkSize(iFilledSize + iLength);
    System.arraycopy(ar, iFrom, array, iFilledSize, iLength);
    iFilledSize += iLength;
  }

  // Insert in place
  public void insert(final byte byValue, final int iPos) {
    // Counted before the size grows; elements from iPos on shift right one place.
    final int iCountToCopy = iFilledSize - iPos;
    checkSize(iFilledSize + 1);
    iFilledSize++;

    if (iCountToCopy > 0)
      System.arraycopy(array, iPos, array, iPos + 1, iCountToCopy);
    array[iPos] = byValue;
  }

  public void setElementAt(final byte byValue, final int iPos) {
    array[iPos] = byValue;
  }

  // Get elements
  public byte[] getArray() {
    return getArray(0, iFilledSize);
  }

  /**
   * iTo is exclusive; empty result when iTo is not above iFrom.
   */
  public byte[] getArray(final int iFrom, final int iTo) {
    if (iTo > iFrom) {
      final byte[] ar = new byte[iTo - iFrom];
      System.arraycopy(array, iFrom, ar, 0, ar.length);
      return ar;
    } else
      return new byte[0];
  }

  /**
   * Returns a copy of the filled part, then calls clear.
   */
  public byte[] popArray() {
    final byte[] ar = getArray();
    clear();
    return ar;
  }

  public byte elementAt(final int iPos) {
    return array[iPos];
  }

  // Remove elements
  public void remove(final int[] arPos) {
    if (arPos.length == 0)
      return;

    // Marking first makes a repeated position count once when the size is reduced.
    final boolean[] arTemp = new boolean[iFilledSize];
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
  protected void setArraySize(final int iNewSize) {
    final byte[] tmp = array;
    array = new byte[iNewSize];
    // Copies only the filled elements that fit in the new size.
    System.arraycopy(tmp, 0, array, 0, Math.min(iNewSize, Math.min(iFilledSize, tmp.length)));
  }

  private void writeObject(final ObjectOutputStream out) throws IOException {
    getArray();
    out.defaultWriteObject();
  }

  protected int getArraySize() {
    return array.length;
  }

  protected Object getArrayInternal() {
    return array;
  }

  public void addFromResultset(final ResultSet rs,
      final int iIndex) throws SQLException {
    add(rs.getByte(iIndex));
  }

  public static int getChecksum(final byte[] ar) {
    int iByteSum = 0;
    for (int i = 0; i < ar.length; i++) {
      // Maps each byte to 0..255 (-128 becomes 0), then adds three shifted copies whose shifts
      // depend on the position, so equal bytes at different places add differently; sums wrap on
      // int overflow. A single 0 byte gives 128 + 2048 + 524288 + 134217728 = 134744192, plus
      // length 1.
      final int iB = ar[i] - Byte.MIN_VALUE;
      iByteSum += iB + (iB << (4 + i % 21)) + (iB << (12 + i % 13)) +
        (iB << (20 + i % 5));
    }
    return iByteSum + ar.length;
  }

  static final long serialVersionUID = 7280937 + VectorOfBytes.class.getName().length();
}
