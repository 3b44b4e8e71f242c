package sellefen.gui;

/**
 * Table capable of rendering hierarchical structures -> trees. 
 * Subelements can be expanded or collapsed. Each row can have its own hierarchy level. 
 * Based on GuiTable.
 */
public interface IGuiTree extends IGuiTable {

	/**
	 * A parent id of 0 means top level, and -1 means outside the hierarchy. So getParentId returns
	 * 0 both for a top-level node and for a node whose parent has data id 0; the two cases cannot
	 * be told apart. Likewise a node with data id -1 could not be distinguished from "no parent".
	 */
	int ROOT_ID = 0;

	/**
	 * Adds single id into list of tabelized id. The parent comes first, as in GuiTree.addTreeId.
	 * @param id parent id, -1 if none, 0 if root.
	 * @param parentId new id
	 */
	void addTreeId(int id, int parentId);

	/**
	 * Adds list of id into list of tabelized id.
	 * @param parentId parentId
	 */
	void addTreeIds(int parentId, int[] ids);
	
	/**
	 * Sets parent of specified id. Setting parentId to -1 removes id from hierarchy.
	 */
	void setParentId(int id, int parentId);
	
	/**
	 * Sets if specified id is added for view on table (currently visible or rendered) or not.
	 */
	void setAddedForView(int id, boolean value);
	
	/**
	 * @return parent id, -1 if given id is not part of structure or parent id and 0 if current node is on top.
	 */
	int getParentId(int id);

	/**
	 * @param id id for which ids shall be retrieved.
	 * @param recursive true if child elements of child nodes shall be added.
	 * @param viewedOnly true if only child ids that are added for view shall be returned. 
	 * @return copy of list of already added child ids for specified parent id or empty array.
	 */
	int[] getChildIds(int id, boolean recursive, boolean viewedOnly);

	/**
	 * @param id if id for which to set expanded or collapsed state.
	 * @param expanded true if component shall be expanded.
	 * @param allCases true if current node and all children that can be expanded shall set or unset this value.
	 */
	void setExpanded(int id, boolean expanded, boolean allCases);
	
	/**
	 * @param ids ids for which to set expanded or collapsed state.
	 * @param expanded true if components shall be expanded.
	 */
	void setExpanded(int[] ids, boolean expanded);

	/**
	 * @return true if node is expanded.
	 */
	boolean getExpanded(int id);
	
	/**
	 * @return all ids that are currently set for expanding.
	 */
	int[] getExpandedIds();
	
	/**
	 * @param visibleOnly true if only selectex ids which children are visible shall be returned, otherwise true.
	 * @return selected ids, which are visible or not.
	 */
	int[] getSelectedIds(boolean visibleOnly);
	
	/**
	 * Copies ids that are set on current table to target table, regardless if they are added for view or not.
	 */
	void copyIdsTo(IGuiTree target);

	/**
	 * @param id id for which ids shall be retrieved.
	 * @return copy of list of already added child ids for specified parent id or empty array.
	 */
	Object getChildIdsAsObject(int id);
	
	/**
	 * @param ids add children for specified parent id as passed from get children method.
	 */
	void addTreeIdsAsObject(Object ids);

	/**
	 * Sets fixed node shift (in pixels) for each level.
	 * @param shift level shift which propagates to every level.
	 */
	void setNodeShift(int shift);
	
	/**
	 * @return level shift for trees ids in pixels.
	 */
	int getNodeShift();

	/**
	 * @return true if node is added for view.
	 */
	boolean getAddedForView(int id);

}
