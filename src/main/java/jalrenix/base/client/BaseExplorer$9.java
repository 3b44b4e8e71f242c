package jalrenix.base.client;

import sellefen.gui.GuiContainer;
import sellefen.gui.IGuiContainer;
import sellefen.gui.IGuiTable;
import sellefen.util.IProcessorWithoutReturn;
import sellefen.util.ThreadsPool;

import jalrenix.base.BaseAttribute;
import jalrenix.base.BaseTreeItem;
import jalrenix.base.actions.BaseActionHideExplorerTree;
import jalrenix.base.actions.BaseActionShowTreeItemTree;

import java.awt.Cursor;
import java.awt.Toolkit;

/**
 * Builds the explorer tree on the first run and only shows it again on later runs.
 */
class BaseExplorer$9 extends BaseActionShowTreeItemTree {
	/**
	 * Only the icon path and name attributes get controls, and the last control the superclass
	 * adds is dropped whenever there is more than one.
	 */
	protected void prepareTreeControls(BaseAttribute baseAttribute, IGuiContainer panControl, IGuiContainer panValue, int iCurX, int iColumnDeltaX, int iHeaderXShift) throws Exception {
		if (baseAttribute.sFieldName.equals("sIconPath") || baseAttribute.sFieldName.equals("sName")) {
			super.prepareTreeControls(baseAttribute, panControl, panValue, iCurX, iColumnDeltaX, iHeaderXShift);
			if (panControl.getComponentCount() > 1) {
				panControl.remove(panControl.getComponentCount() - 1);
			}
		}
	}

	public void run() {
		if (BaseExplorer.explorerTree == null) {
			try {
				BaseExplorer.loadPositionProperties(BaseExplorer.iLoggedUserId);

				// class object is cached in BaseExplorer after the first lookup
				Class<?> treeItemClass = BaseExplorer.baseTreeItemClass;
				if (treeItemClass == null) {
					try {
						treeItemClass = Class.forName("jalrenix.base.BaseTreeItem");
					} catch (ClassNotFoundException classNotFoundException) {
						// This is an Error, so it is not caught by the Exception handler below.
						throw new NoClassDefFoundError(classNotFoundException.getMessage());
					}
					BaseExplorer.baseTreeItemClass = treeItemClass;
				}
				this.initAction(BaseTreeItem.getManagableIdFromClass(treeItemClass), 0);

				BaseExplorer.explorerTree = this.getTree();
				BaseExplorer.explorerTree.getRowParent().setLocation(0, 0);
				BaseExplorer.explorerTree.setSelectionMode((byte) 1);
				IProcessorWithoutReturn processorWithoutReturn = new ShortcutMenuProcessor(this);
				BaseExplorer.explorerTree.getRowParent().addChildProcessor(processorWithoutReturn);
				BaseExplorer.pan.setCursor(Cursor.getDefaultCursor());
				BaseExplorer.panBase.add(BaseExplorer.explorerTree);
				BaseActionShowTreeItemTree.addPopupListener(BaseExplorer.panBase);
				BaseActionHideExplorerTree.checkTreeHidden();
				ThreadsPool.runOnes(new TreeLayoutTask(this));
				BaseExplorer.explorerTree.addListener(new TreeActionListener(this));

				// The frame is disposed first because Frame.setUndecorated is allowed only while
				// the frame is not displayable.
				if (!BaseExplorer.bIsApplet && System.getProperty("fullscreen") != null) {
					BaseExplorer.parentFrame.dispose();
					BaseExplorer.parentFrame.setUndecorated(true);
					BaseExplorer.parentFrame.setVisible(true);
					BaseExplorer.parentFrame.setLocation(0, 0);
					BaseExplorer.parentFrame.setSize(Toolkit.getDefaultToolkit().getScreenSize());
				}
			} catch (Exception exception) {
				// If this happens before getTree is assigned, explorerTree stays null and the next
				// run retries the build.
				BaseExplorer.showStatus(exception);
			}
		} else {
			BaseExplorer.explorerTree.setVisible(true);
		}
		// Both the first and later runs clear the image and text of panBase.
		BaseExplorer.panBase.assignImage("");
		BaseExplorer.panBase.setText("");
	}

	public void render(IGuiContainer panRow, IGuiTable table, int iId) {
		super.render(panRow, table, iId);
		GuiContainer.translateRecursively(panRow);
	}
}
