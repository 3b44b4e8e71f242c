package sellefen.gui;

/**
 * Element which supports scrolling through its content.
 */
public interface IScrollable {

	/**
	 * @param item or line to position scroll on
	 * @param redraw true for the horizontal orientation, false for the vertical one.
	 */
	void setFirstVisibleItem(int item, boolean redraw);

	/**
	 * @param visible If only visible items should be returned.
	 * @return total items in this list.
	 */
	int getVisibleItemCount(boolean visible);

	/**
	 * @param visible If only visible items should be returned.
	 * @return IGuiScrollbar element, containing scrollbar settings for that orientation.
	 */
	IGuiScrollbar getScrollbar(boolean visible);

}
