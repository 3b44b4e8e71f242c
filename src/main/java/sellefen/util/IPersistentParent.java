/*
 * Marker interface with no methods; it only tags the types that implement it.
 */
package sellefen.util;

public interface IPersistentParent {
}
