/*
 * Handles keys on the tree view: Esc on press hides the filter row, while on release F3, Ctrl+G or
 * Ctrl+F and F5 act on the filter, search and cache, and Ctrl+Shift combinations run reorganize or
 * synchronize actions. Insert, Delete and Ctrl+P only choose an action class, which is then looked
 * up among the managable's explorer actions, selected in the explorer tree and run with the
 * nearest title panel as parent. Every exception is reported through BaseExplorer.showStatus.
 */
package jalrenix.base.actions;

import sellefen.db.client.DatabaseConnection;
import sellefen.gui.DesignerGuiFrame;
import sellefen.gui.GuiContainer;
import sellefen.gui.GuiTable;
import sellefen.gui.IGuiContainer;
import sellefen.gui.IGuiTextComponent;
import sellefen.gui.MessageBox;
import sellefen.util.Compiler;

import jalrenix.base.BaseTreeItem;
import jalrenix.base.client.BaseExplorer;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.Hashtable;

//-----------------------------------------------------------------------------
class BaseActionShowTree$1
extends KeyAdapter
{
	final BaseActionShowTree showTree;
	BaseActionShowTree$1(BaseActionShowTree showTree)
	{
		this.showTree = showTree;
	}
	/**
	 * Esc hides the filter row. It is handled on press, as the window may close on the same press.
	 */
	public void keyPressed(KeyEvent event)
	{
		try
		{
			if(event.getKeyCode() == KeyEvent.VK_ESCAPE)
			{
				showTree.setFilterRowVisible(false);
				// Focus goes back to the tree so later keys reach it after the filter row
				// disappears.
				showTree.getTree().requestFocus();
			}
		}
		catch(Exception e)
		{
			BaseExplorer.showStatus(e);
		}
	}
	public void keyReleased(KeyEvent event)
	{
		try
		{
			Class classOfAction = null;
			String sComment = null;
			if(event.getKeyCode() == KeyEvent.VK_F3)
			{
				if(GuiContainer.isControlDown())
				{
					// Ctrl+F3 takes either a range "a..b", where either end may be empty, or a
					// comma list such as "5, 7,9", which becomes ids 5, 7 and 9; a non-number
					// throws NumberFormatException, caught and shown below.
					String value = MessageBox.getInput("Filter internal id");
					if(Compiler.isSet(value))
					{
						int pos = value.indexOf("..");
						if(pos > -1)
						{
							String from = value.substring(0, pos);
							String to = value.substring(pos + "..".length());
							Hashtable ht = new Hashtable();
							if(Compiler.isSet(from))
							{
								// The lower bound is stored as from minus one, together with the
								// ".>" criterion; e.g. "100..200" stores 99 and 200.
								ht.put(".", new int[] { Integer.parseInt(from) - 1 });
								ht.put("sys c", ".>");
							}
							if(Compiler.isSet(to))
							{
								ht.put("..", new int[] { Integer.parseInt(to) });
								DatabaseConnection.addCriteria(ht,
									"..<", false);
							}
							// The "" key carries an instance of the listed class, so the search
							// runs over that class's objects.
							ht.put("", showTree.classOfObjects.newInstance());
							BaseActionShowTree.showInTree(showTree.iManagableId, 
							BaseExplorer.getDbConn().search(ht), true);
						}
						else
						{
							String[] splitted = Compiler.split(value,",");
							int[] positions = new int[splitted.length];
							for(int i = 0; i < positions.length; i++)
								positions[i] = Integer.parseInt(splitted[i].trim());
							BaseActionShowTree.showInTree(showTree.iManagableId, 
								positions, true);
						}
					}
				}
				else
					showTree.toggleFilterRow();
			}
			else if((event.getKeyCode() == KeyEvent.VK_G ||
				event.getKeyCode() == KeyEvent.VK_F) && GuiContainer.isControlDown())
				showTree.toggleFilterRow();
			else if (event.getKeyCode() == KeyEvent.VK_F5)
			{
				// Ctrl+Shift+F5 drops cached objects of the listed ids, Ctrl+F5 clears the filter,
				// plain F5 reruns the search.
				if (GuiContainer.isControlDown())
				{
					if(GuiContainer.isShiftDown())
					{
						BaseExplorer.getDbConn().clearCache(showTree.classOfObjects,
							showTree.getTree().getIds());
					}
					else
						showTree.clearFilter();
				}
				else
					showTree.doSearch(true);
			}
			else if(event.getKeyCode() == KeyEvent.VK_INSERT)
			{
				classOfAction = BaseActionAddEdit.class;
				sComment = "-a";
			}
			else if(event.getKeyCode() == KeyEvent.VK_DELETE &&
				!(event.getComponent() instanceof IGuiTextComponent) &&
				!GuiContainer.isControlDown())
				classOfAction = BaseActionDelete.class;
			else if(event.getKeyCode() == KeyEvent.VK_P && GuiContainer.isControlDown())
				classOfAction = BaseActionPrint.class;
			else if(GuiContainer.isControlDown() && GuiContainer.isShiftDown())
			{
				Class classReorganize = BaseActionReorganize.class;
				// R, T, A and C need a reorganize action in the explorer; E runs synchronize
				// without that check.
				if(BaseTreeItem.getActionIdFromClass(0, classReorganize, null) > 0)
				{
					if(event.getKeyCode() == KeyEvent.VK_R)
						new BaseActionReorganize().run();
					else if(event.getKeyCode() == KeyEvent.VK_T)
						new BaseActionReorganize().touch(showTree.iManagableId,
							showTree.getTree().getSelectedIds(), GuiContainer.isAltDown());
					else if(event.getKeyCode() == KeyEvent.VK_A)
						new BaseActionReorganize().reorganiseAttachments(showTree.iManagableId,
						BaseActionShowTree.getSelectedTreeIds(showTree.iManagableId, true, false),
						showTree.arAttrIds, 0);
					else if(event.getKeyCode() == KeyEvent.VK_C)
						new BaseActionReorganize().compressPictures(showTree.iManagableId,
						BaseActionShowTree.getSelectedTreeIds(showTree.iManagableId, true, true, true),
						showTree.arAttrIds);
				}
				if(event.getKeyCode() == KeyEvent.VK_E)
					new BaseActionSynchronizeTo().run();
			}
			if(classOfAction != null)
			{
				int actionId = BaseTreeItem.getActionIdFromClass(showTree.iManagableId,
					classOfAction, sComment);
				// A result of 0 or less means the managable has no such action configured, and the
				// key does nothing.
				if(actionId > 0)
				{
					BaseExplorer.getExplorerTree().setSelectedId(actionId);
					IGuiContainer parent = event.getComponent() instanceof IGuiContainer ?
						(IGuiContainer) event.getComponent() : BaseExplorer.getExplorerTree();
					// Inside an internal window the action is parented to its title panel when one
					// exists, otherwise to the event component or the explorer tree.
					if(parent.getParentInternalWindow() != null)
					{
						IGuiContainer newParent = ((DesignerGuiFrame.InternalGuiWindow)
							parent.getParentInternalWindow()).getTitlePanel();
						if(newParent != null)
							parent = newParent;
					}
					((GuiTable) BaseExplorer.getExplorerTree()).onAction(actionId, parent);
				}
			}
		}
		catch(Exception e)
		{
			BaseExplorer.showStatus(e);
		}
	}
}
