package sellefen.gui;

import sellefen.util.VectorOfIntegers;
import sellefen.util.VectorOfObjects;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/** The class of a tree which is like the {@link GuiTable} class.<br>
 * However, this tree is used for displaying ids of different levels.<p>
 * 
 * <b>How this tree works:</b> <br>
 * The tree is filled with ids. For every id the parent id and the child ids can be set.
 * But only ids without parent can be added directly. All other ids need a parent id and so they will
 * be added as child of the parent id.<br>
 * The expanded, selected and visible rows will be displayed in a table, therefore the features of the
 * table can be used for the tree.
 */
public final class GuiTree extends GuiTable implements IGuiTree {

	/**
	 * The value depends on the class name length. "sellefen.gui.GuiTree" has 18 characters, which
	 * gives 4363546, so renaming or moving the class changes it.
	 */
	static final long serialVersionUID = GuiTree.class.getName().length() + 4363528;
	/** The whole width of the draw space for a node of a tree.*/
	public static final int NODE_WIDTH = 12;
	
	/** By the value of this shift the expanded and collapsed rectangles will be shifted.
	 * E.g. instead of <code>(apple)</code> =<br>
	 *    if set to 3 <code>   (apple)</code><p> 
	 * 
	 * @see #setNodeShift(int)
	 */
	private int iNodeShift;
	/** Helper to correct invisible areas, when expanding nodes. */
	transient int iLastExpandedId = 0;
	/** Contains the {@link Node} object on the position of the
	 * parent id. The Node objects have the ids which are the containing children.<br>
	 * All child ids are unique i.e. every child contains only one entry at the vector.<br>
	 * The (optional) {@link Node} objects are linked with the index
	 * of the vector (= the parent id).
	 * So with the parent id the Node object can be fast accessed.
	 */
	private transient VectorOfObjects vecParentIdToNode = new VectorOfObjects();
	/** Contains at every index of the index a child id and as value the parent id.<br>
	 * So the parent id for every child can be looked up fast.<br>
	 * @see #vecParentIdToNode
	 */
	private transient VectorOfIntegers vecIdToParentId = new VectorOfIntegers();
	/** A flag holding the information, if the displayed last selected ids are selected in the tree. <p>
	 * This can be looked up fast.
	 */
	private transient boolean bLastSelectedInTree = false;
	/** A flag holding the information, if the last displayed selected ids were recursively selected. <p>
	 * This can be looked up fast.
	 */
	private transient boolean bLastSelectedRecursively = false;
	/** Sets whether the drawn triangles should be displayed or instead squares. */
	public static boolean bShowTriangleForExpandedTree = true;
	/** The color for an id which was added to the tree for view. */
	private final static Color colAddedForView = new Color(193, 193, 193);
	private transient IGuiTree linkedTree;

	public static IGuiTree createTree() {
		return new GuiTree();
	}
	private GuiTree() {}
	/** Sets if an id should be added to the tree for view only.
	 * @param iParentId The id which is / which should be added for view.
	 * @param bIsAddedForView If true, the row will not count for the vertical scrollbar and
	 * it will not be returned when last selected ids are looked up. <br>
	 * The color of the row will be changed.
	 */
	public void setAddedForView(int iParentId, boolean bIsAddedForView) {
		Node n = getNode(iParentId);
		if (n != null)
			n.bIsAddedForView = bIsAddedForView;
	}
	/** Sets the width of a node position so how much the node should be shifted to the right.
	 * @param iShift How much the rectangle of a whole node should be moved to the right.
	 * @see #iNodeShift
	 */
	public void setNodeShift(int iShift) {
		this.iNodeShift = iShift;
	}
	/** State if an id has been added to the tree only for view.<br>
	 * Those ids will be not returned by {@link #getSelectedIds(boolean)} and not
	 * considered by the vertical scrollbar in {@link #setExpanded(int, boolean, boolean)}.
	 * @param iId the id for which to return whether it has been added to the tree only for view.
	 * @return true if the node of the id is added to the tree for view.
	 * @see #setAddedForView(int, boolean)
	 */
	public boolean getAddedForView(int iId) {
		Node n = getNode(iId);
		if (n != null && n.bIsAddedForView)
			return true;
		return false;
	}
	/**
	 * @param iChildId The child id for which to return its parent id.
	 * @return the parent id of the given child id. Returns 0, if the id was no child or the id is not set at all.
	 */
	public int getParentId(int iChildId) {
		// A top-level id and an unknown id both return 0, the root.
		return (iChildId >= 0 && iChildId < vecIdToParentId.size()) ? vecIdToParentId.elementAt(iChildId) : 0;
	}
	/** Returns whether a node is expanded.<br>
	 * A node is expanded, if it contains ID which can be child and therefore they will be displayed below.
	 * @param iId The id for which to return whether it is expanded.
	 * @return true if the id is expanded, which means on expanding the id, its child ID's will be displayed below.
	 * @see #setExpanded(int, boolean, boolean)
	 */
	public boolean getExpanded(int iId) {
		Node n = getNode(iId);
		if (n != null && n.bIsExpanded)
			return true;
		return false;
	}
	public int[] getExpandedIds() {
		VectorOfIntegers vec = new VectorOfIntegers();
		// Index 0 is skipped because the root is always expanded.
		for (int i = 1; i < vecParentIdToNode.size(); i++) {
			Node n = ((Node)vecParentIdToNode.elementAt(i));
			if (n != null && n.bIsExpanded)
				vec.add(i);
		}
		return vec.getArray();
	}
	/** Sets whether an id which is / which has children is expanded.
	 * Expanding an ID means that the children will be visible in the tree.
	 * @param iParentId The id for which the expanded value should be changed.
	 * @param bExpanded If true, an expanded ID will be shown in the tree, an collapsed ID will be hidden.
	 * @param bRecursively if true, all children will be affected as well.
	 */
	public void setExpanded(int iParentId, boolean bExpanded, boolean bRecursively) {
		Node n = getNode(iParentId);
		if (n != null) {
			// The root id 0 is never collapsed, because its node is created expanded.
			if (n.bIsExpanded != bExpanded && iParentId != 0) {
				/** If only one row is allowed to be selected, the sub tree of the parent
				 * should be collapsed when expanding the tree. */
				if (!bRecursively && bExpanded && this.getSelectionMode() == 1
						&& this.getParentWindow() != null) {
					// The siblings are collapsed through the array method, which also updates a
					// linked tree.
					Node parentNode = getNode(getParentId(iParentId));
					if (parentNode != null)
						setExpanded(parentNode.vecChildIds.getArray(), false);
				}
				// The flag must be set before the linked tree is called. When that tree calls
				// back, this node already matches, the check above fails, and the two trees do not
				// recurse forever.
				n.bIsExpanded = bExpanded;
				/** If this tree is linked with another tree and the other tree has another
				 * expand condition, then the expanding/roll in that other tree must be actuated as well.
				 */
				if (this.linkedTree != null && this.linkedTree.getExpanded(iParentId) != bExpanded)
					this.linkedTree.setExpanded(iParentId, bExpanded, false);
				redrawAllRows();
			}
			// Recursion runs even when this node's own state did not change, so descendants are
			// still brought to the same state.
			if (bRecursively && n.vecChildIds != null)
				for (int i = 0; i < n.vecChildIds.size(); i++)
					setExpanded(n.vecChildIds.elementAt(i), bExpanded, bRecursively);
			if (!getAddedForView(iParentId)) {
			/** For changing the value for the vertical scroll bar.*/
				int iMaxFirstVisiblePos = Math.max(0, getIdsCount() - getVisibleItemCount(false));
				if (this.iFirstVisiblePos > iMaxFirstVisiblePos)
					setFirstVisibleItem(iMaxFirstVisiblePos, false);
			}
		}
	}
	public void setExpanded(int[] arIds, boolean bExpanded) {
		boolean bUpdate = false;
		for (int i = 0; i < arIds.length; i++) {
			Node n = getNode(arIds[i]);
			if (n != null && n.bIsExpanded != bExpanded && arIds[i] != 0) {
				n.bIsExpanded = bExpanded;
				bUpdate = true;
			}
		}
		// The linked tree gets the same array. Its call back finds every node already matching, so
		// bUpdate stays false and the recursion stops.
		if (bUpdate) {
			redrawAllRows();
			if (linkedTree != null)
				linkedTree.setExpanded(arIds, bExpanded);
		}
	}
	public void setFirstVisibleItem(int iItem, boolean bIsHorizontal) {
		/** If this is a link tree and the linked id is not the current id, then the linked
		 * lists run in headlong even if a list scrolls back.<br>
		 * Stop recursive loop.
		 */
		boolean bMustUpdateLinkedTree =
			!bIsHorizontal && linkedTree != null && this.iFirstVisiblePos != iItem;
		super.setFirstVisibleItem(iItem, bIsHorizontal);
		if (bMustUpdateLinkedTree)
			this.linkedTree.setFirstVisibleItem(iItem, bIsHorizontal);
	}

	public void addIds(int[] ar) {
		addTreeIds(0, ar);
	}
	public void addTreeId(int iParentId, int iChildId) {
		addTreeIds(iParentId, new int[] {iChildId});
		// The parent is expanded so the new child is visible. For the root 0, this changes
		// nothing.
		setExpanded(iParentId, true, false);
	}
	/** Adds a list of child ids which will be, if not before set, added as sub id of the parent id.<br>
	 * @param iParentId The id which act as parent.
	 * @param childIds The ids to add as child of the id.
	 */
	public void addTreeIds(int iParentId, int[] childIds) {
		// Nothing is done for an empty array, so no empty node is created.
		if (childIds.length == 0) // dosen't needs to be changed at all
			return;
		if (iParentId >= vecParentIdToNode.size())
			vecParentIdToNode.setSize(iParentId + 1);
		Node n = getNodeForAdd(iParentId);
		// A node without children can't list an id yet, so only ids of other parents are looked up.
		boolean bHasChilds = n.vecChildIds.size() > 0;
		for (int i = 0; i < childIds.length; i++) {
			if ((bHasChilds || getParentId(childIds[i]) != iParentId) && containsId(childIds[i])) {
				if (getParentId(childIds[i]) == iParentId)
					continue;
				removeFromParent(childIds[i]);
			}
			n.vecChildIds.add(childIds[i]);
			// Ids index these vectors directly. They must be non-negative, and a large id grows
			// the vector to that size.
			if (childIds[i] >= vecIdToParentId.size()) {
				vecIdToParentId.setSize(childIds[i] + 1);
			}
			vecIdToParentId.setElementAt(iParentId, childIds[i]);
		}
		redrawAllRows();
	}
	private Node getNodeForAdd(int iParentId) {
		Node n = getNode(iParentId);
		if (n == null) {
			n = new Node();
			// The root node starts expanded, so top-level ids are always displayed.
			if (iParentId == 0)
				n.bIsExpanded = true; // root id is always visible
			if (iParentId >= vecParentIdToNode.size())
				vecParentIdToNode.setSize(iParentId + 1);
			vecParentIdToNode.setElementAt(n, iParentId);
		}
		return n;
	}
	/** This method changes the parent id of the given id.
	 * @param iParentId The new parent id.
	 * @param iChildId The id which relationship to the parent should change.
	 * If iChildId is greater than the highest added id, then the method returns to prevent an
	 * exception.
	 */
	public void setParentId(int iParentId, int iChildId) {
		// Ids that were never added are ignored.
		if (iChildId < vecIdToParentId.size()) {
			int iOldParent = vecIdToParentId.elementAt(iChildId);
			if (iOldParent == iParentId) // no changes
				return;
			// The old link is removed first. This may drop the old parent's node when it becomes
			// empty.
			removeFromParent(iChildId);
			getNodeForAdd(iParentId).vecChildIds.add(iChildId);
			vecIdToParentId.setElementAt(iParentId, iChildId);
			redrawAllRows();
		}
	}

	/** Returns a {@link Node} object if the given parent id has child IDs.<br>
	 * If the parent id has no children then null will be returned.<br>
	 * @param iParentId the id for which to return its node.
	 * @return the node of the id or null.
	 */
	final Node getNode(int iParentId) {
		if (vecParentIdToNode != null) // vecParentIdToNode may be null, if the container is not validated yet
		synchronized (vecParentIdToNode) {
			if (iParentId > -1 && iParentId < vecParentIdToNode.size())
				return (Node)vecParentIdToNode.elementAt(iParentId);
		}
		return null;
	}
	/** Returns the child ids of a given id. If <code>bRecursively</code> is set, then
	 * the children of the children will also be returned.
	 * @param iParentId The id for which to return its children.
	 * @param bRecursively whether all children of the children of the id should be returned.
	 * @param bIncludeAddedForView if true, then ids, which are added for view,
	 * are included in the returning array, otherwise not.
	 * @return The array with the child ids of the given id.
	 */
	public int[] getChildIds(int iParentId, boolean bRecursively, boolean bIncludeAddedForView) {
		Node n = getNode(iParentId);
		if (n != null) {
			VectorOfIntegers vec = new VectorOfIntegers();
			fillChildIds(vec, n, bRecursively, bIncludeAddedForView);
			return vec.getArray();
		}
		return new int[0];
	}
	/** Returns the last selected IDs without the IDs which are added for view.<br>
	 * The method {@link #setSelectedId(int)} ensures that every selected id is visible.
	 * @param bRecursively If true, the child ids will be returned as well.
	 * @return The last selected IDs from the visible tree. (And their child IDs if recursively
	 * is set.)
	 */
	public int[] getSelectedIds(boolean bRecursively) {
		// arLastSelectedIds is shared with the base table. This flag tells whether the cached
		// array is the tree result, so a table result is never returned as one.
		if (!bLastSelectedInTree) {
			arLastSelectedIds = null;
			bLastSelectedInTree = true;
		}
		// The cached result is recomputed only when it is empty or when the recursive flag differs
		// from the last call.
		if (arLastSelectedIds == null || bLastSelectedRecursively != bRecursively) {
			int[] arParentIds = getSelectedIds();
			if (arParentIds.length != 0) {
				// Every child id got a slot in vecIdToParentId when it was added, so child ids
				// index this array safely. Selected ids beyond it are skipped below.
				boolean[] arAllreadyAdded = new boolean[vecIdToParentId.size()];
				VectorOfIntegers vecIds = new VectorOfIntegers();
				/** Filter IDs of different levels of parents.
				 * 
				 * Filter IDs which are added as child ids of a selected id. */
				for (int i = 0; i < arParentIds.length; i++) {
					Node n = getNode(arParentIds[i]);
					if (arParentIds[i] < arAllreadyAdded.length && !arAllreadyAdded[arParentIds[i]]
					                      && (n == null || !n.bIsAddedForView)) {
						arAllreadyAdded[arParentIds[i]] = true;
						vecIds.add(arParentIds[i]);
					}
					// Children of an id added for view are still collected, even though the id
					// itself is left out.
					if (n != null && bRecursively)
						fillChildIds(vecIds, arAllreadyAdded, n);
				}
				arLastSelectedIds = vecIds.getArray();
			}
			else // no selections
				arLastSelectedIds = arParentIds;
		}
		bLastSelectedRecursively = bRecursively;
		bLastSelectedInTree = true;
		return arLastSelectedIds;
	}
	/** Returns the base selected ids. (The selected ids in the table.)
	 * @see GuiTable#getSelectedIds()
	 */
	public int[] getSelectedIds() {
		// A call to the base selection clears the tree cache. The next getSelectedIds(boolean)
		// call then rebuilds it.
		if (bLastSelectedInTree) {
			arLastSelectedIds = null;
			bLastSelectedInTree = false;
		}
		return super.getSelectedIds();
	}
	/** Fills the given vector of ids with the IDs in the sub IDs of the given parent node, if not
	 * inserted yet.
	 * @param vecIds The vector to fill with the (sub) IDs of the given parent node.
	 * @param arAllreadyAdded If the id at an index on the vector is true then the id with the index is
	 * already in the vecIds array. (And will not be inserted twice.)
	 * @param n the node of which the children (and their children) to return.
	 */
	private void fillChildIds(VectorOfIntegers vecIds, boolean[] arAllreadyAdded, Node n) {
		for (int i = 0; i < n.vecChildIds.size(); i++) {
			int iCurId = n.vecChildIds.elementAt(i);
			Node curNode = getNode(iCurId);
			if (!arAllreadyAdded[iCurId] && (curNode == null || !curNode.bIsAddedForView)) {
				arAllreadyAdded[iCurId] = true;
				vecIds.add(iCurId);
			}
			if (curNode != null)
				fillChildIds(vecIds, arAllreadyAdded, curNode);
		}
	}
	/** Fills the given vector of ids with the IDs in the sub IDs of the given parent node.
	 * @param vecIds The vector to fill with the (sub) IDs of the given parent node.
	 * @param n the node of which to return the children (and their children).
	 * @param bIncludeAddedForView if true, then ids, which are added for view,
	 * are included in the returning array, otherwise not.
	 */
	private void fillChildIds(VectorOfIntegers vecIds, Node n, boolean bRecursively, boolean bIncludeAddedForView) {
		for (int i = 0; i < n.vecChildIds.size(); i++) {
			Node curNode = getNode(n.vecChildIds.elementAt(i));
			if (bIncludeAddedForView || curNode == null || !curNode.bIsAddedForView)
				vecIds.add(n.vecChildIds.elementAt(i));
			if (bRecursively && curNode != null)
				fillChildIds(vecIds, curNode, bRecursively, bIncludeAddedForView);
		}
	}
	/** This method fills the given vector with ids which should be shown in the table.
	 * An id will be added, when all of its parents including the parent with the 0 id are expanded.
	 * 
	 * @param vecTableIds the vector to fill with the by the tree determined ids.
	 * @param vecChildIds the child ids to add, together with the children of their expanded nodes.
	 */
	private void fillTableIds(VectorOfIntegers vecTableIds, VectorOfIntegers vecChildIds) {
		for (int i = 0; i < vecChildIds.size(); i++) {
			int iCurId = vecChildIds.elementAt(i);
			vecTableIds.add(iCurId);
			// The root 0 is never expanded into here. Only expanded nodes add their children,
			// depth first, which gives the display order.
			if (iCurId > 0) {
				Node n = getNode(iCurId);
				if (n != null && n.bIsExpanded)
					fillTableIds(vecTableIds, n.vecChildIds);
			}
		}
	}
	
/** @see GuiTable#redrawIntern()
 * @see #iLastExpandedId
 */
	protected void redrawIntern() {
		updateTree(); // update the ids
		boolean bSkipRedraw = false;
		if (iLastExpandedId != 0) {
			Node n = getNode(iLastExpandedId);
			if (n != null) {
				int iPosInTable = getPositionInTable(iLastExpandedId);
				/** Calculate, how much the tree should be shifted so that all child ids of the expanded
				 * id will be visible in the tree.
				 */
				int iNewFirstVisiblePos =
					Math.max(iFirstVisiblePos, iPosInTable - Math.max(0, getVisibleItemCount(false) - n.vecChildIds.size() - 1));
				if (iFirstVisiblePos != iNewFirstVisiblePos) {
					setFirstVisibleItem(iNewFirstVisiblePos, false);
					bSkipRedraw = true;
				}
			}
			// The scroll correction applies only once per expand.
			iLastExpandedId = 0;
		}
		if (!bSkipRedraw) {
			super.redrawIntern();
			repaint();
		}
	}
	private void updateTree() {
		VectorOfIntegers vecTableIds = new VectorOfIntegers();
		Node n = getNode(0);
		if (n != null)
			fillTableIds(vecTableIds, n.vecChildIds);
		// The base setIds is called directly, because the overridden one clears the tree.
		super.setIds(vecTableIds.getArray());
	}
	
	protected IGuiContainer getRealRow(IGuiContainer row) {
		if (row instanceof TreeRowPanel)
			return ((TreeRowPanel)row).getOriginalRow();
		return row;
	}
	
	protected IGuiContainer getRowToAdd(IGuiContainer row) {
		return new TreeRowPanel(row, this);
	}
	
	static class TreeRowPanel extends GuiContainer {
		/**
		 * "sellefen.gui.GuiTree$TreeRowPanel" has 31 characters, which gives 841845.
		 */
		static final long serialVersionUID = TreeRowPanel.class.getName().length() + 841814;
		private int iNodeShift;

		transient int iId;
		private boolean bHasChilds;
		private boolean bIsExpanded;
		
		transient GuiTree parentTree;
		private transient boolean bValidated;
		
		TreeRowPanel(IGuiContainer originalRow, GuiTree parentTree) {
			this.parentTree = parentTree;
			// The shift is copied once. Later calls to setNodeShift do not move existing rows.
			this.iNodeShift = parentTree.iNodeShift;
			originalRow.setLocation(0, 0);
			setSize(originalRow.getSize());
			add(originalRow);
			validateObject();
		}
		public void validateObject() {
			// bValidated is transient, so the listener is added once per object and again after
			// deserialization.
			if (!bValidated) {
				bValidated = true;
				MouseAdapter adapter = new MouseAdapter() {
					public void mouseReleased(MouseEvent e) {
						Node n = parentTree.getNode(iId);
						if (n != null) {
							// A control-click applies the inverted state of the clicked node to
							// every descendant of the root. The root itself stays expanded.
							if (e.isControlDown()) // expand recursively, collapse from top
								parentTree.setExpanded(0, !n.bIsExpanded, true);
							else {
								/** For correcting the scrolling view if the last
								 * expanded id was not visible enough. */
								if (!n.bIsExpanded)
									parentTree.iLastExpandedId = iId;
								parentTree.setExpanded(iId, !n.bIsExpanded, false);
							}
							repaint();
							parentTree.redrawAllRows();
						}
					}
				};
				this.addListener(adapter);
				super.validateObject();
			}
		}
		IGuiContainer getOriginalRow() {
			// The original row is the only component, added in the constructor.
			return (IGuiContainer)getComponent(0);
		}
		private void nodeChanged() {
			Node n = parentTree.getNode(iId);
			bHasChilds = n != null;
			bIsExpanded = bHasChilds && n.bIsExpanded;
		}
		void setContent(int iId) {
			this.iId = iId;
			nodeChanged();
			int iCounter = -1;
			// This counts the depth of the id. An id whose parent is 0 gives 0, and a parent equal
			// to the id stops the walk. For example, id 7 under 3 under 0 gives 1, so x = 12 + 1 *
			// (12 + shift), which is 24 when the shift is 0.
			while (iId != 0 && iId < parentTree.vecIdToParentId.size()) {
				iCounter++;
				int iCurParent = parentTree.vecIdToParentId.elementAt(iId);
				if (iId == iCurParent)
					break;
				iId = iCurParent;
			}
			getOriginalRow().setLocation(NODE_WIDTH + iCounter * (NODE_WIDTH + iNodeShift), 0);
			this.setBackground(getOriginalRow().getBackground());
		}
		public void doLayout() {
			int iWidth = getOriginalRow().getSize().width;
			if (this.getSize().width != iWidth)
				setSize(iWidth, getOriginalRow().getSize().height);
			super.doLayout();
		}
		public void paint(Graphics g) {
			super.paint(g);
			// The node may have changed since setContent, so its state is read again on every
			// paint.
			if (parentTree != null && iId != 0)
				nodeChanged();
			this.setCursor(Cursor.getPredefinedCursor((bHasChilds) ? Cursor.HAND_CURSOR : Cursor.DEFAULT_CURSOR));
			if (bHasChilds) {
				Composite origin = null;
				int iImageTransparencyPercent = getImageTransparencyPercent(true);
				if (DesignerGuiFrame.InternalGuiWindow.bTransparencyEnabled &&
						iImageTransparencyPercent > 0 && g instanceof Graphics2D) {
					origin = ((Graphics2D)g).getComposite();
					((Graphics2D)g).setComposite(AlphaComposite.getInstance(
							AlphaComposite.SRC_OVER, (100 - iImageTransparencyPercent) / 100f));
				}
				g.setColor((this.getSelected()) ? COLOR_OF_SELECTION :
						getOriginalRow().getForeground());
				/** The node symbol is centered in the node space left of the original row.*/
				int iX = getOriginalRow().getLocation().x - 6;
				if (bIsExpanded)
					drawExpandedRectangle(g, iX);
				else
					drawCollapsedRectangle(g, iX);
				if (origin != null)
					((Graphics2D)g).setComposite(origin);
			}
		}
		private void drawExpandedRectangle(Graphics g, int iX) {
			if (bShowTriangleForExpandedTree) {
				g.setColor(COLOR_OF_SELECTION);
				GuiScrollbar.ContainerWithArrow.drawTriangle(g, iX, this.getSize().height / 2, (byte) 1);
			}
			else {
				Rectangle rec = new Rectangle(iX - 4, this.getSize().height / 2 - 4, 8, 8);
				g.drawLine(iX - 2, getSize().height / 2, iX + 2, getSize().height / 2);
				Color c = g.getColor();
				g.setColor(getBrighterInPercent(c, 60));
				g.drawRect(rec.x, rec.y, rec.width, rec.height);
				g.setColor(c);
				g.drawLine(iX - 2, getSize().height / 2, iX + 2, getSize().height / 2);
			}
		}
		private void drawCollapsedRectangle(Graphics g, int iX) {
			if (bShowTriangleForExpandedTree) {
				g.setColor(getBrighterInPercent(g.getColor(), 30));
				GuiScrollbar.ContainerWithArrow.drawTriangle(g, iX, this.getSize().height / 2, (byte) 3);
			}
			else {
				// The collapsed square is the expanded square plus a vertical bar, which forms a
				// plus sign.
				drawExpandedRectangle(g, iX);
				g.drawLine(iX, getSize().height / 2 - 2, iX, getSize().height / 2 + 2);
			}
		}
	}
	/** For setting the content of the row the parent class must know the id of the row.
	 * Within the method the id will be added to the row.
	 */
	protected void renderRowIntern(IGuiContainer row, int iId) throws Exception {
		TreeRowPanel treeRow = (TreeRowPanel)row;
		treeRow.setContent(iId);
		boolean bForView = getAddedForView(iId);
		// A row that showed an id added for view keeps its grey foreground. It must be reset
		// before this id is rendered.
		if (!bForView && treeRow.getForeground().equals(colAddedForView))
			setForegroundRecursively(treeRow, COLOR_OF_FOREGROUND);
		super.renderRowIntern(treeRow.getOriginalRow(), iId);
		if (bForView)
			setForegroundRecursively(treeRow, colAddedForView);
	}

	public String getWrappingInterface() {
		return IGuiTree.class.getName();
	}
	public void setIds(int[] ar) {
		removeAllIds();
		addTreeIds(0, ar);
	}
	public void removeAllIds() {
		vecParentIdToNode.clear();
		vecIdToParentId.clear();
		redrawAllRows();
	}
	public void removeIds(int[] ids) {
		for (int i = 0; i < ids.length; i++)
			if (ids[i] < vecIdToParentId.size()) {
				// Nodes must be cleared first. removeFromParent still needs the parent's node,
				// which is removed only when it becomes empty.
				removeNodesRecursively(ids[i]);
				removeFromParent(ids[i]); // << Node object must exist, to remove id from this object
			}
		redrawAllRows();
	}
	private void removeNodesRecursively(int iId) {
		Node n = getNode(iId);
		if (n != null) {
			vecParentIdToNode.setElementAt(null, iId);
			for (int i = 0; i < n.vecChildIds.size(); i++)
				removeNodesRecursively(n.vecChildIds.elementAt(i));
		}
	}
	private void removeFromParent(int iChildId) {
		int iParentId = vecIdToParentId.elementAt(iChildId);
		Node n = getNode(iParentId);
		if (n != null) {
			n.vecChildIds.removeElement(iChildId);
			// An empty parent node is dropped, so a null node always means "no children". This
			// also drops its expanded and for-view flags.
			if (n.vecChildIds.size() == 0)
				vecParentIdToNode.setElementAt(null, iParentId);
		}
	}
	protected void keyPressedOnRow(KeyEvent e) {
		switch (e.getKeyCode()) {
			case KeyEvent.VK_LEFT :
				int iCurSelectedPos = getFirstSelectedPosition(); // go to parent if child selected
				if (iCurSelectedPos > -1) { // > -1 must checked for the case, that no entry was selected
					int iId = getId(iCurSelectedPos);
					Node n = getNode(iId);
					// On a leaf or collapsed node, LEFT moves the selection to the parent. The id
					// at the first selected position is then collapsed.
					if ((n == null || n.vecChildIds.size() == 0 || !n.bIsExpanded)) {
						int iParentId = getParentId(iId);
						// Top-level ids have parent 0, which has no row.
						if (iParentId > 0)
							setSelectedId(iParentId);
					}
				}
				setCurrentSelectedExpanded(false);
				break;
			case KeyEvent.VK_RIGHT : setCurrentSelectedExpanded(true); break;
		}
		super.keyPressedOnRow(e);
	}
	private void setCurrentSelectedExpanded(boolean bExpanded) {
		int iCurSelectedPos = getFirstSelectedPosition(); // > -1 must checked for the case, that no entry was selected
		if (iCurSelectedPos > -1) {
			int iId = getId(iCurSelectedPos);
			if (bExpanded) /** For correcting the scrolling view if the last expanded id was not visible enough. */
				iLastExpandedId = iId;
			setExpanded(iId, bExpanded, false);
		}
	}
	public void validateObject() {
		// The transient maps are rebuilt here, for example after deserialization. Any existing
		// tree data is discarded.
		vecParentIdToNode = new VectorOfObjects();
		vecIdToParentId = new VectorOfIntegers();
		super.validateObject();
	}
	protected boolean isActionAllowed(MouseEvent e) {
		// Clicks on a tree row are handled by its own listener, so the table action is not run as
		// well.
		return !(e.getComponent() instanceof TreeRowPanel); // else would double click work
	}
	public void setSelectedId(int iId) {
		if (containsId(iId)) {
			int iCurId = iId;
			// Every ancestor up to the root is expanded so the id has a row before it is selected.
			// The walk stops at an ancestor that is not in the tree.
			while (iCurId != 0) {
				int iParentId = vecIdToParentId.elementAt(iCurId);
				if (!containsId(iParentId))
					break;
				Node n = (Node)vecParentIdToNode.elementAt(iParentId);
				if (n != null && !n.bIsExpanded)
					setExpanded(iParentId, true, false);
				iCurId = iParentId;
			}
			this.flushRedraw(); // work around for right position fo setSelectedId call
			super.setSelectedId(iId);
		}
	}
	public boolean containsId(int iId) {
		if (iId < vecIdToParentId.size() && iId > -1) {
			int iParentId = vecIdToParentId.elementAt(iId);
			// An id counts only if its parent's node lists it. Stale entries in vecIdToParentId,
			// left by removed ids, therefore return false.
			if (iParentId < vecParentIdToNode.size() && iParentId > -1 && vecParentIdToNode.elementAt(iParentId) != null)
			if (((Node)vecParentIdToNode.elementAt(iParentId)).vecChildIds.indexOf(iId) > -1)
				return true;
		}
		return false;
	}
	public void copyIdsTo(IGuiTree tree) {
		GuiTree copy = (GuiTree)tree;
		for (int i = 0; i < vecParentIdToNode.size(); i++) {
			Node n = (Node)vecParentIdToNode.elementAt(i);
			Node c = null;
			if (n != null) {
				c = new Node();
				c.vecChildIds.add(n.vecChildIds);
				c.bIsExpanded = n.bIsExpanded;
				c.bIsAddedForView = n.bIsAddedForView;
			}
			copy.vecParentIdToNode.addElement(c);
		}
		copy.vecIdToParentId.add(vecIdToParentId);
	}
	public Object getChildIdsAsObject(int iParentId) {
		VectorOfObjects vecIdsToReturn = new VectorOfObjects();
		VectorOfIntegers vecTemp = new VectorOfIntegers();
		vecTemp.add(iParentId);
		vecTemp.add(getChildIds(iParentId, true, true));
		for (int i = 0; i < vecTemp.size(); i++) {
			Node curNode = getNode(vecTemp.elementAt(i));
			if (curNode != null && curNode.vecChildIds.size() > 0) {
				int[] arChildIds = curNode.vecChildIds.getArray();
				/** Fill the next array with the parent id at first and then with the other ids. */
				int[] arCurIds = new int[arChildIds.length + 1];
				// A negative parent id marks a node added for view. For example, parent 5 added
				// for view with children 8 and 9 gives {-5, 8, 9}. The root 0 cannot carry the
				// sign, so its flag is lost. Parents come before their descendants in the result.
				arCurIds[0] = vecTemp.elementAt(i) * ((curNode.bIsAddedForView) ? -1 : 1);
				System.arraycopy(arChildIds, 0, arCurIds, 1, arCurIds.length - 1);
				vecIdsToReturn.addElement(arCurIds);
			}
		}
		return vecIdsToReturn.getArray();
	}
	public void addTreeIdsAsObject(Object arIds) {
		if (arIds != null) {
			Object[] ar = (Object[])arIds;
			for (int i = 0; i < ar.length; i++) {
				int[] curAr = (int[])ar[i];
				int iCurParentPos = curAr[0];
				// This decodes the sign set in getChildIdsAsObject.
				boolean bForView = iCurParentPos < 0;
				if (bForView)
					iCurParentPos = -iCurParentPos;
				int[] curArChilds = new int[curAr.length - 1];
				System.arraycopy(curAr, 1, curArChilds, 0, curArChilds.length);
				addTreeIds(iCurParentPos, curArChilds);
				if (bForView) { // set the ids also expanded
					setAddedForView(iCurParentPos, true);
					// Ids added for view are restored expanded.
					setExpanded(iCurParentPos, true, false);
				}
			}
		}
	}
	public int getNodeShift() {
		return this.iNodeShift;
	}
	public int getMaxHeight() {
		// The ids are rebuilt first, so the height reflects the current expansion.
		updateTree();
		return super.getMaxHeight();
	}
	public int getFirstSelectedId() {
		int[] arIds = getSelectedIds(false);
		// Returns -1 when nothing is selected.
		return (arIds.length == 0) ? -1 : arIds[0];
	}
	public void setLinkedTree(GuiTree linkedTree) {
		// The link is set before calling the other tree, so its call back here finds the same tree
		// and stops. Copying happens while the link is still unset, so the expand and scroll calls
		// below do not push back into the source tree.
		if (linkedTree != this.linkedTree) {
			this.removeAllIds();
			this.addTreeIdsAsObject(linkedTree.getChildIdsAsObject(0));
			setExpanded(linkedTree.getExpandedIds(), true);
			setFirstVisibleItem(linkedTree.iFirstVisiblePos, false);
			this.linkedTree = linkedTree;
			linkedTree.setLinkedTree(this);
		}
	}
	/** Contains the child ids, if an id is expanded.
	 */
	final static class Node {
		private Node() {}
		VectorOfIntegers vecChildIds = new VectorOfIntegers();
		boolean bIsExpanded;
		boolean bIsAddedForView;
	}
	public IGuiContainer getCopy() {
		GuiTree copy = (GuiTree)super.getCopy();
		copyIdsTo(copy);
		copy.iNodeShift = this.iNodeShift;
		return copy;
	}
}
