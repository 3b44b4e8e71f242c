package sellefen.gui;

public interface IGuiScrollbar extends IGuiContainer {

	void setScrollable(IScrollable scrollable);
	void setTotalItems(int n);
	/**
	 * This is the one-argument form. IScrollable's variant also takes the orientation.
	 */
	void setFirstVisibleItem(int n);

	int getFirstVisibleItem();
	int getTotalItems();
	int getVisibleItems();
}
