package sellefen.gui;

/**
 * Base listener for gui table.
 */
public interface IGuiTableListener extends ISelectionListener {
	
	/**
	 * Called when rows are added to visible components. 
	 * @param row row on which handler should be called -> this row is currently being rendered (added).
	 */
	void onAddingRow(IGuiContainer row);

	/**
	 * Called when action happens on specified row (mouse click primarily).
	 * @param id id that the row is associated with.
	 */
	void onAction(IGuiTable table, int id, IGuiContainer row);

	/**
	 * Called when sorting on table is handled using sort link -> darn old-start. 
	 * 
	 * @param table table in which sorting occurred.
	 */
	void sortBy(IGuiTable table, String sort);

	/**
	 * Called when something in table has changed. Used primarily to detect component
	 * which is in grid but not handled as selectablecontent (i.e. doesn't have events).
	 * So it is beeing hovered or whatever.
	 */
	void contentChanged(IGuiTable table);
	
	/**
	 * Called when some table just drawn or redrawn.
	 */
	void rendering(IGuiTable table, int[] ids);
	
	/**
	 * Called when scrolling on table occurs.
	 * @param forward => arrows seem to be inverted, i guess it ain't no bug, it's feature ;)
	 * @param signal true if direction signal was received.
	 */
	void onScrolling(IGuiTable table, boolean forward, int signal);
	
}
