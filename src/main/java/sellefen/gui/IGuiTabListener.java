package sellefen.gui;

/**
 * Allows to detect when tab is selected (clicked)-
 */
public interface IGuiTabListener {
	
	/**
	 * Called when tab is clicked.<br><br>
	 * 
	 * @param source tab button that was selected.
	 */
	void selectedTabChanged(IGuiContainer source);
	
}
