/*
 * Builds a context menu as a tree: a copy of the explorer tree is emptied and refilled with the
 * actions of one managable, then with extra entries for linked attributes and view commands whose
 * ids sit above every explorer id. The same ids go to a renderer, which draws the extra entries,
 * and to a listener stored in showTree.menuTableListener, which handles clicks. copiedTree keeps
 * the last built menu so the next call reuses its expansion and size. getSelectedAttributeId lets
 * the user pick one of the attributes the logged user is permitted or read-only for.
 */
package jalrenix.base.actions;

import sellefen.gui.GuiContainer;
import sellefen.gui.GuiPopupMenu;
import sellefen.gui.IDesignable;
import sellefen.gui.IGuiContainer;
import sellefen.gui.IGuiTree;
import sellefen.gui.MessageBox;
import sellefen.util.Compiler;
import sellefen.util.VectorOfIntegers;
import sellefen.util.VectorOfObjects;

import jalrenix.base.BaseAttribute;
import jalrenix.base.BasePermission;
import jalrenix.base.BaseTreeItem;
import jalrenix.base.client.BaseExplorer;

import java.util.Enumeration;
import java.util.Hashtable;

//-----------------------------------------------------------------------------
class BaseActionShowTree$1$MenuProvider
implements GuiPopupMenu.IMenuItemProvider
{
	IGuiContainer owner;
	final BaseActionShowTree showTree;
	private final int[] actionIds;
	private final int managableId;
	private final BaseAttribute[] attributes;
	private final int actionItemId;
	/**
	 * Null until a getMenuItems call gets through its try block; afterwards it holds the last
	 * menu, whose expanded ids and size the next menu restores.
	 */
	private transient IGuiTree copiedTree;
	//-------------------------------------------------------------------------
	BaseActionShowTree$1$MenuProvider(BaseActionShowTree showTree,
		IGuiContainer owner, int[] actionIds, int managableId,
		BaseAttribute[] attributes, int actionItemId)
	{
		this.showTree = showTree;
		this.actionIds = actionIds;
		this.managableId = managableId;
		this.attributes = attributes;
		this.actionItemId = actionItemId;
		this.copiedTree = null;
		this.owner = owner;
	}
	//-------------------------------------------------------------------------
	public Object[] getMenuItems()
	{
		// Copying the explorer tree keeps its row look; removeAllIds then empties it so only the
		// ids added below appear.
		IGuiTree table = (IGuiTree)
			((IDesignable) BaseExplorer.getExplorerTree()).getCopy();
		table.setVisible(true);
		table.getRowParent().assignImage(""); // clears the icon
		table.setFirstVisibleItem(0, true);
		table.removeAllIds();
		table.flushRedraw();
		BaseActionShowTree.DragAdapter dl = new BaseActionShowTree.DragAdapter(
			showTree, table, new BaseActionShowTree$14(this, table, managableId));
		table.getRowParent().addChildProcessor(new BaseActionShowTree$15(
			this, table, dl));
		try
		{
			// Only actions of managableId are kept; actions hanging directly under the managable
			// node become root children (parent 0), the rest keep their explorer parent.
			for(int i = 0; i < actionIds.length; i++)
			{
				if(BaseTreeItem.getManagableIdFromChild(actionIds[i]) ==
					managableId)
				{
					int parentId = BaseExplorer.getExplorerTree().getParentId(
						actionIds[i]);
					table.addTreeId(
						parentId == managableId ? 0 : parentId, actionIds[i]);
				}
			}
			// removes all branches without action
			int[] posIds = table.getChildIds(0 /* root (empty branch) */,
				true /* current branch */, true /* all generations */);
			// posIds is read once, but each emptiness test looks at the table as it is at that
			// step, so a folder counts as empty only if it has no descendants left at that moment.
			for(int i = 0; i < posIds.length; i++)
			{
				BaseTreeItem treeItem = BaseTreeItem.getTreeItem(posIds[i]);
				if(!treeItem.isAction() && table.getChildIds(posIds[i],
					false /* current branch */,
					true /* all generations */).length == 0)
				{
					table.removeId(posIds[i]);
				}
			}
			BaseActionSetFilter page = BaseActionSetFilter.getAction(
				managableId);
			int numberAttributesHidden = 0;
			// menu ids start above all ids of the explorer tree
			int lastPos = (VectorOfIntegers.getMax(
				BaseExplorer.getExplorerTree().getChildIds(0 /* from root */,
				true /* current branch */,
				true /* all generations */)) + 100000) / 50000 * 50000;
			int showLinkedId = lastPos + 1;
			int showSecondaryLinkedId = lastPos + 2;
			int addLinkedId = lastPos + 3;
			int addSecondaryLinkedId = lastPos + 4;

			int changeBackgroundId = lastPos + 5;
			int addAsShortcutId = lastPos + 6;
			int addAsAttributeShortcutId = lastPos + 7;
			int lockWindowId = lastPos + 8;
			int exportToExcelId = lastPos + 9;
			int highlightUnreadId = lastPos + 10;
			int markAsReadId = lastPos + 11;
			int markAsUnreadId = lastPos + 12;
			int resetColumnsId = lastPos + 13;
			int saveAttachmentId = lastPos + 14;
			int copyToClipboardId = lastPos + 15;
			int showInSeparateWindowId = lastPos + 16;
			int hideTitleId = lastPos + 17;
			int resetFilterId = lastPos + 18;
			// Maps a show action id to the attribute that led there, or to a BaseAttribute[] once
			// several attributes lead to the same action; the listener receives it.
			Hashtable htIdWithSecondaryLinkedAttr = new Hashtable();
			if(page != null)
			{
				Object[] vsAttribut =
					BaseExplorer.getDbConn().getObjects(
					BaseAttribute.class,
					(showTree.filterLinkedAttributeIds(
					page.vecLinkedToMeAttributIds.getArray())));
				for(int i = 0; i < vsAttribut.length; i++)
				{
					BaseAttribute attr = (BaseAttribute) vsAttribut[i];
					// A linked managable that is not visible gets its show action under the
					// showLinked group; a visible one only raises numberAttributesHidden, which
					// adds one row each to the menu height below.
					if(!BaseActionShowTree.isManagableVisible(attr.iTreeItemPos))
					{
						int parentId = BaseTreeItem.getActionIdFromClass(
							attr.iTreeItemPos, BaseActionShowTree.class,
							null /* no comment */);
						if(parentId > 0)
						{
							if(!table.containsId(showLinkedId))
								table.addId(showLinkedId);
							table.addTreeId(showLinkedId, parentId);
						}
					}
					else // current tree
						numberAttributesHidden++;
					// The add action (comment "-a") of the linked managable is offered under
					// addLinked whether or not it is visible.
					int parentId = BaseTreeItem.getActionIdFromClass(
						attr.iTreeItemPos, BaseActionAddEdit.class,
						"-a");
					if(parentId > 0)
					{
						if(!table.containsId(addLinkedId))
							table.addId(addLinkedId);
						table.addTreeId(addLinkedId, parentId);
					}
				}
			}
			for(int i = 0; i < attributes.length; i++)
			{
				BaseAttribute attr = attributes[i];
				// Only attributes with a linked attribute whose field is among the shown columns
				// in htFieldNameWithAttribut take part.
				if(attr.iLinkedAttributePos > 0 && attr.sFieldName != null &&
					showTree.htFieldNameWithAttribut.
					get(attr.sFieldName) != null)
				{
					BaseAttribute lattr = attr.getLinkedAttribute();
					if(lattr.iTreeItemPos != managableId)
					{
						int parentId = BaseTreeItem.getActionIdFromClass(
							lattr.iTreeItemPos,
							BaseActionShowTree.class,
							null /* no comment */);
						if(parentId > 0)
						{
							// The secondary group is created lazily, nested under showLinked,
							// which is created first if still missing.
							if(!table.containsId(showSecondaryLinkedId))
							{
								if(!table.containsId(showLinkedId))
									table.addId(showLinkedId);
								table.addTreeId(showLinkedId,
									showSecondaryLinkedId);
							}
							table.addTreeId(showSecondaryLinkedId, parentId);
							Object o = htIdWithSecondaryLinkedAttr.get(
								new Integer(parentId));
							// Growing by copy: the first attribute is stored as itself, the second
							// turns it into a two-element array, a third gives a three-element
							// array, and so on.
							if(o != null)
							{
								BaseAttribute[] old = (BaseAttribute[]) (
									o instanceof BaseAttribute[] ?
									o : new BaseAttribute[] {
									(BaseAttribute) o });
								o = new BaseAttribute[old.length + 1];
								System.arraycopy(old, 0, o, 0, old.length);
								((BaseAttribute[]) o)[
									((BaseAttribute[]) o).length - 1]
									= attr;
							}
							else
								o = attr;
							htIdWithSecondaryLinkedAttr.put(
								new Integer(parentId), o);
						}
						parentId = BaseTreeItem.getActionIdFromClass(
							lattr.iTreeItemPos, BaseActionAddEdit.class,
							"-a");
						if(parentId > 0)
						{
							if(!table.containsId(addSecondaryLinkedId))
							{
								if(!table.containsId(addLinkedId))
									table.addId(addLinkedId);
								table.addTreeId(addLinkedId,
									addSecondaryLinkedId);
							}
							table.addTreeId(addSecondaryLinkedId, parentId);
						}
					}
				}
			}
			int treeItemActionId = BaseTreeItem.getManagableIdFromClass(
				BaseTreeItem.class);
			// viewTreeItem is true only when a BaseTreeItem managable exists in the explorer tree;
			// it gates the attribute shortcut and the read-state entries.
			boolean viewTreeItem = treeItemActionId > 0 &&
				BaseExplorer.getExplorerTree().containsId(
				treeItemActionId);

			table.addId(changeBackgroundId);
			table.addId(addAsShortcutId);
			if(viewTreeItem)
				table.addTreeId(addAsShortcutId, addAsAttributeShortcutId);
			table.addId(lockWindowId);
			table.addId(exportToExcelId);
			table.addId(copyToClipboardId);
			if(viewTreeItem)
			{
				table.addTreeId(copyToClipboardId, highlightUnreadId);
				if(showTree.ad.bHighlightUnreadRows)
				{
					// true if selection contains any unread, read
					boolean[] hasNewReadSel = { false /* new */,
						false /* read */ };
					int[] selectedPositions = showTree.tree.getSelectedIds();
					// Unread rows in the selection offer "mark as read", read rows offer "mark as
					// unread", a mixed selection offers both, and an empty one neither.
					for(int i = 0; i < selectedPositions.length; i++)
					{
						if(showTree.ad.isRead(selectedPositions[i]))
							hasNewReadSel[1] = true;
						else
							hasNewReadSel[0] = true;
					}
					if(hasNewReadSel[0])
						table.addTreeId(highlightUnreadId, markAsReadId);
					if(hasNewReadSel[1])
						table.addTreeId(highlightUnreadId, markAsUnreadId);
				}
			}
			VectorOfObjects vecAttributesWithAttachment = new VectorOfObjects();
			// && binds tighter than ||, so reset columns appears when column changes exist or when
			// a column order is set.
			if(showTree.actionSelCol != null &&
				showTree.actionSelCol.getChangedAttrIds().
				size() > 0 || showTree.ad != null &&
				Compiler.isSet(showTree.ad.sColumnOrder))
				table.addId(resetColumnsId);
			Enumeration e = showTree.htFieldNameWithAttribut.keys();
			while(e.hasMoreElements())
			{
				BaseAttribute attr = (BaseAttribute)
					showTree.htFieldNameWithAttribut.get(e.nextElement());
				if(attr.bIsAttachment)
					vecAttributesWithAttachment.addElement(attr);
			}
			if(vecAttributesWithAttachment.size() > 0)
				table.addTreeId(copyToClipboardId, saveAttachmentId);
			if(showTree.tree.getSelectedIds().length > 0)
				table.addTreeId(copyToClipboardId, showInSeparateWindowId);
			table.addTreeId(copyToClipboardId, hideTitleId);
			if(Compiler.isSet(showTree.sFilterText))
				table.addId(resetFilterId);
			table.setRenderer(new BaseActionShowTree$16(
				this, table, lastPos, showLinkedId,
				showSecondaryLinkedId, addLinkedId,
				addSecondaryLinkedId, changeBackgroundId,
				addAsShortcutId, addAsAttributeShortcutId,
				lockWindowId, exportToExcelId,
				highlightUnreadId, markAsReadId,
				markAsUnreadId, resetColumnsId,
				saveAttachmentId,
				showInSeparateWindowId,
				hideTitleId, resetFilterId,
				copyToClipboardId));
			if(copiedTree == null)
			{
				// First build: expand everything, then size to content plus 15 wide and plus 10
				// and one row per hidden attribute high, capped at 600; e.g. 550 + 10 + 3 * 20 =
				// 620 caps to 600, collapses all and sets the height to 500.
				table.setExpanded(0, true, true);
				table.flushRedraw();
				int maximumHeight = table.getMaxHeight() + 10 +
					numberAttributesHidden * BaseExplorer.getExplorerTree().
					getTemplateRow().getSize().height;
				table.setSize(table.getMaxWidth() + 15,
					Math.min(600, maximumHeight));
				if(maximumHeight > 600)
				{
					table.setExpanded(0, false, true);
					table.setSize(table.getSize().width, 500);
				}
				// The addLinked group starts collapsed.
				table.setExpanded(addLinkedId, false, true);
			}
			else // user re-uses his choice
			{
				// Collapse first so only the ids expanded in the previous menu come back open.
				table.setExpanded(0, false, true);
				table.setExpanded(copiedTree.getExpandedIds(), true);
				table.setSize(copiedTree.getSize().width,
					copiedTree.getSize().height);
			}
			// Only reached without an exception, so a failed build leaves the previous menu as the
			// model for the next one.
			copiedTree = table;
			showTree.menuTableListener = new BaseActionShowTree$17(
				this, lastPos,
				htIdWithSecondaryLinkedAttr, managableId,
				changeBackgroundId, addAsShortcutId,
				addAsAttributeShortcutId, lockWindowId,
				exportToExcelId, copyToClipboardId,
				actionItemId, highlightUnreadId,
				markAsReadId, markAsUnreadId,
				resetColumnsId, saveAttachmentId,
				vecAttributesWithAttachment,
				showInSeparateWindowId,
				hideTitleId, resetFilterId);
			table.flushRedraw();
			table.addListener(showTree.menuTableListener);
			GuiContainer.setBackgroundTransparencyRecursively(table, 100);
		}
		catch(Exception ex)
		{
			// The table is still returned after an error, possibly only partly filled.
			BaseExplorer.showStatus(ex);
		}
		return new Object[] { table };
	}
	//-------------------------------------------------------------------------
	final int getSelectedAttributeId(int managableId) throws Exception
	{
		// Permitted and read-only ids are merged into one list that restricts the attribute
		// search.
		int[][] atp = BasePermission.getPermittedAndReadOnlyAttributeIds(
			managableId, actionItemId,
			BaseExplorer.getLoggedUserId());
		VectorOfIntegers vec = new VectorOfIntegers();
		vec.add(atp[0]);
		vec.add(atp[1]);
		Hashtable ht = new Hashtable();
		ht.put(".", vec.getArray());
		ht.put("sys c", "sFieldName!");
		ht.put("sys s", "iOrder!");
		int[] pos = new BaseAttribute().search(ht);
		Object[] attributes = new BaseAttribute().getObjects(pos);
		String[] names = new String[attributes.length];
		for(int i = 0; i < names.length; i++)
			names[i] = GuiContainer.getTranslatedDefault(
				((BaseAttribute) attributes[i]).sLabel);
		// An index above -1 maps back into pos; any other result returns 0, which callers get as
		// "no attribute".
		int index = MessageBox.getInputChoiceIndex("Attribute", names);
		if(index > -1)
			return pos[index];
		return 0;
	}
	//-------------------------------------------------------------------------
}
