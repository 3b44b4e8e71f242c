package sellefen.gui;

/**
 * This is a kind of tagging interaface for elements which can be reused by pasting
 * implementation "parts" of one element onto another (possibly different element)
 * at some point in code. This is useful for component enhancing and generic
 * composition implementation (besides from usual constructor composition, 
 * this implementation focuses on reusing code for existing data worlds)
 */
public interface IReusable {

}
