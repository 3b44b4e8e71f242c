package sellefen.gui;

/**
 * IGuiTab is container for list of IGuiTabButton elements. Tab buttons can be dynamically added and removed if needed.
 */
public interface IGuiTab extends IGuiContainer  {

	/**
	 * Sets tab button that should be selected
	 */
	void setSelectedTab(IGuiContainer tabButton);

	/**
	 * @return currently selected tab.
	 */
	IGuiContainer getSelectedTabHeader();

	/**
	 * CERTAIN NEW VERSIONS OF TAB MAY NOT USE THIS METHOD !!!
	 * Assigns panel that will act as a content of specified tab (tab is just a header). In other words, 
	 * setting this panel as a content for specified tab means, that when tab is clicked, then this component 
	 * will be shown. If contentPanel is null, then assignment is removed. 
	 * If adding panel that was once assigned on another tab, it is first removed from that tab !!
	 * Noone should add this component on his own, this tab component does that !!
	 */
	void setContentPanel(IGuiContainer tabButton, IGuiContainer contentPanel);

	/**
	 * CERTAIN NEW VERSIONS OF TAB MAY NOT USE THIS METHOD SO CHECK IS BEFORE CALLING IT !!!
	 * Returns content panel from specified tab button, regardless if this panel is currently on screen or not.
	 * Returns null if none assigned.
	 */
	IGuiContainer getContentPanel(IGuiContainer tabButton);

	/**
	 * Adds list Listener for tab change.
	 */
	void addTabListener(IGuiTabListener stl);

	/**
	 * @return header panel which contains all tab buttons. Handy method if tabs are dynamically added/removed to change its state (e.g. caption).
	 */
	IGuiContainer getHeaderPanel();
	
}
