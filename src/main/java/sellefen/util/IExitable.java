/*
 * Contract for objects that shut down through exit; Bufferiser uses it to unregister its periodic
 * runnable.
 */
package sellefen.util;

public interface IExitable {

	public void exit();
}
