package sellefen.gui;

/**
 * Gui table. Lets you add List of ids to it, as well as render them into table rows.
 */
public interface IGuiTable extends IGuiContainer, IScrollable {
	
	/**
	 * Modes for setSelectionMode. Its byte parameter admits values beyond these three, which the
	 * interface leaves undefined. MULTI is 0, so a byte mode field left at its default reads as
	 * SELECT_MODE_MULTI.
	 */
	byte SELECT_MODE_MULTI = 0;
	byte SELECT_MODE_SINGLE = 1;
	byte SELECT_MODE_NONE = 2;

	/**
	 * Adds id into list of ids to be tabelized (appended to end of table).
	 */
	void addId(int id);

	/**
	 * Adds ids into list of ids to be tabelized (appended to end of table).
	 */
	void addIds(int[] ids);

	/**
	 * Sets list of id. Some ids may be selected and some visible, so setting new list of ids
	 * width remove some of those intermediate settings.
	 */
	void setIds(int[] ids);

	/**
	 * @return count of elements in table. This doesn't have to be equal to count of actual rows rendered.
	 */
	int getIdsCount();
	
	/**
	 * Removes all ids from list to be tabelized.
	 */
	void removeAllIds();

	/**
	 * Removes id from list of ids to be tabelized.
	 */
	void removeId(int id);
	
	/**
	 * Removes ids from list of ids to be tabelized.
	 */
	void removeIds(int[] ids);
	
	
	/**
	 * @return copy of all selected ids.
	 */
	int[] getSelectedIds();
	
	/**
	 * @return first selected id in table.
	 */
	int getFirstSelectedId();
	
	/**
	 * Adds id into list and marks it as selected (if present in the list).
	 */
	void setSelectedId(int id);

	/**
	 * @return true if list contains specified id, regardless if selected or not.
	 */
	boolean containsId(int id);

	/**
	 * @return copy of array of ids.
	 */
	int[] getIds();
	
	/**
	 * @return id on specified index
	 */
	int getId(int index);

	/**
	 * Sets table renderer, which instance will be used for every row. Tables with different
	 * parents on image can share this element, e.g. there is no rule that forbids it.
	 */
	void setRenderer(IGuiTableRenderer renderer);

	/**
	 * @return table renderer, if one has been set previously, otherwise NULL.
	 */
	IGuiTableRenderer getRenderer();

	/**
	 * Causes table to update visual contents of table rows. This is called automatically on scrollbar change.
	 * Use it manually when changing table selection (addId, removeId, setSelectedId, ...).
	 */
	void redrawAllRows();
	
	/**
	 * Reflects changes that were made to table on image. 
	 * Must be called after adding, removing, selecting/deselecting ids.
	 */
	void flushRedraw();
	
	/**
	 * @return list of ids that are currently visible (rendered) in table.
	 */
	int[] getVisibleIds();

	/**
	 * @return maximum ids that can be rendered in table, regardless if scrollable or not.
	 */
	int getMaxWidth();
	
	/**
	 * @return maximum of lines that can be rendered, regardless, if scrollable or not.
	 */
	int getMaxHeight();
	
	/**
	 * Shifts selection by positive or negative number of rows.
	 */
	void shiftSelection(int value);
	
	/**
	 * Sets desired selection mode.
	 */
	void setSelectionMode(byte mode);
	
	/**
	 * @return current selection mode. 
	 */
	byte getSelectionMode();

	/**
	 * @return component which is used to fill tabe rows into - that is parent for row components.
	 */
	IGuiContainer getRowParent();
	
	/**
	 * @return scrollable panel, which supports listening on scrolling - that is component
	 * which adds scrollbar support into gui table as well as some rowparent-related math stuff.
	 */
	IGuiContainer getScrolablePanel();

	/**
	 * Returns info sortby. This may not be implemented or may be empty.
	 */
	String getSortedBy();
	
	/**
	 * Asks table to sort by specified method if supported and returns true if successful.
	 */
	boolean setSortedBy(String name);
	
	/**
	 * @return double indexing for specified id. This is used for tables which may display subtables or such, 
	 * where row in table doesn't have to be same as index in total element list (subtables, decorations etc.).
	 */
	int getPositionInTable(int id);

	/**
	 * This will draw line nchanged line of a different color. This represents alternative row coloring.  
	 */
	void setOddRowColoring(boolean value);
	boolean getOddRowColoring();

	/**
	 * Hides scrollbars completely. 
	 */
	void hideScrollbars();
	
	/**
	 * @return template row of the table.
	 */
	IGuiContainer getTemplateRow();
	
	/**
	 * Instructs table to reset template row if present.
	 */
	void resetTemplateRow();
	
	
	/**
	 * @return true if specified id is selected or not.
	 */
	boolean isIdSelected(int id);

	/**
	 * Use this method to skip mouse drag and scroll processing.
	 */
	void setSkipDragAndScroll(boolean value);
	boolean getSkipDragAndScroll();

	/**
	 * @return text values of selected rows (their visualisation), separated by CR.
	 */
	String getSelectedValuesAsText() throws Exception;
	
	// HELPER methods
	void selectionChanged();
	/**
	 * These no-argument helpers are separate from IGuiTableListener.contentChanged(IGuiTable) and
	 * ISelectionListener.selectionChanged(IGuiContainer). The table extends neither listener, so
	 * sharing a name does not make it one.
	 */
	void contentChanged();

	/**
	 * Setting scrollbar size for scrollable table.
	 */
	void setScrollbarSize(int size);

	/**
	 * Getting scrollable index
	 * @param visibleOnly
	 * @return Index of scrollbar.
	 */
	int getFirstVisibleItem(boolean visibleOnly);
	
}
