/*
 * One-shot tree selection listener that getFromList adds after running a filter action, turning
 * the next selection into a pick for the link field.
 */
package jalrenix.base.actions;

import sellefen.gui.GuiTableAdapter;
import sellefen.gui.IGuiContainer;
import sellefen.gui.IGuiTextComponent;
import sellefen.gui.IGuiTree;

import jalrenix.base.client.BaseExplorer;

class BaseActionAddEdit$17 extends GuiTableAdapter {
	final BaseActionAddEdit$1$LinkedListener linkedListener;
	private final IGuiTree tree;
	private final IGuiTextComponent tc;

	BaseActionAddEdit$17(BaseActionAddEdit$1$LinkedListener _linkedListener, IGuiTree _tree, IGuiTextComponent _tc) {
		linkedListener = _linkedListener;
		tree = _tree;
		tc = _tc;
	}

	public void selectionChanged(IGuiContainer cont) {
		// It fills the field only while a pick is pending, an id above 0 is selected and the
		// field's window is visible; then it hides the tree's window.
		if (linkedListener.bMustHide && tree.getFirstSelectedId() > 0 && tc.getParentInternalWindow() != null && tc.getParentInternalWindow().isVisible()) {
			try {
				linkedListener.getFromList();
			}
			catch (Exception ex) {
				BaseExplorer.showStatus(ex);
			}
			tree.getParentInternalWindow().setVisible(false);
		}
		// It removes itself and clears the flag on every selection change, even an ignored one, so
		// one event ends the pick.
		tree.removeListener(this);
		linkedListener.bMustHide = false;
	}
}
