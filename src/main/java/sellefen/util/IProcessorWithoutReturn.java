/*
 * Single-method callback that consumes an object and returns nothing; both bufferisers accept it
 * as input and implement it.
 */
package sellefen.util;

public interface IProcessorWithoutReturn {
	public void process(Object o);
}
