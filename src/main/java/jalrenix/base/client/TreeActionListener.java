/*
 * Handles actions on explorer tree rows. An action item builds its class instance and runs it as a
 * Runnable on the calling thread. While it runs, the row shows a loading state and a wait cursor.
 * htIdInProgress holds the ids that are running, so a second action on the same id is logged and
 * skipped. A non-action row with no child components toggles its expansion instead.
 */
package jalrenix.base.client;

import sellefen.gui.GuiContainer;
import sellefen.gui.GuiTableAdapter;
import sellefen.gui.IGuiContainer;
import sellefen.gui.IGuiTable;

import jalrenix.base.BaseClientLog;
import jalrenix.base.BaseTreeItem;

import java.awt.Component;
import java.awt.Cursor;
import java.util.Hashtable;

class TreeActionListener extends GuiTableAdapter {
	private Hashtable htIdInProgress;
	final BaseExplorer.ExplorerTreeAction owner;
	TreeActionListener(BaseExplorer.ExplorerTreeAction owner) {
		this.owner = owner;

		this.htIdInProgress = new Hashtable();
	}

	public void onAction(IGuiTable table, int id, IGuiContainer source) {
		try {
			BaseTreeItem treeItem = BaseTreeItem.getTreeItem(id);
			if (treeItem.isAction()) {
				Integer intId = new Integer(id);
				// Check and insert happen under one lock, so only one of two concurrent actions on
				// an id gets through.
				synchronized (htIdInProgress) {
					if (htIdInProgress.containsKey(intId)) {
						BaseClientLog.addLog("Action in progress", id);
						return;
					}
					htIdInProgress.put(intId, intId);
				}
				BaseClientLog.addLog(null, id);
				((GuiContainer)source).setLoading(true);
				GuiContainer.setCursorRecursively((Component)source, Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
				try {
					((Runnable)treeItem.getNewClassInstance()).run();
				} catch (Throwable th) {
					BaseExplorer.showStatus(th);
				}
				GuiContainer.setCursorRecursively((Component)source, Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
				((GuiContainer)source).setLoading(false);
				synchronized (htIdInProgress) {
					htIdInProgress.remove(intId);
				}
			} else if (source.getComponentCount() == 0) { // toggle the row while it has no child components
				BaseExplorer.explorerTree.setExpanded(id, !BaseExplorer.explorerTree.getExpanded(id), false);
				BaseExplorer.explorerTree.redrawAllRows();
			}
		} catch (Exception e1) {
			// This path resets the loading flag only. The cursor and any in-progress entry stay as
			// they were.
			BaseExplorer.showStatus(e1);
			((GuiContainer)source).setLoading(false);
		}
	}
}
