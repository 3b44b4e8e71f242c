/*
 * Single-method callback that maps one object to a result, as FormatedDate's formatter does with
 * dates.
 */
package sellefen.util;

public interface IProcessorWithReturn {
	public Object process(Object o);
}
