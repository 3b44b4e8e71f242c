/*
 * Callback contract: for a position and the object holding it, return a string for that position.
 */
package sellefen.util;

public interface IArrayFormatter {

	public String getStringFromPosition(int iPosition,
		Object objectWithPosition);

}
