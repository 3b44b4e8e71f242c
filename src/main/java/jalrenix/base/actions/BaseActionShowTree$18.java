/*
 * Sets up each row container handed to process. Each row gets a popup menu from a new MenuProvider
 * built from this view's action ids, attributes and action item, plus a mouse listener that
 * switches the explorer selection. Every row except the tree's row parent also gets the view's ka
 * listener.
 */
package jalrenix.base.actions;

import sellefen.gui.GuiContainer;
import sellefen.gui.GuiPopupMenu;
import sellefen.gui.IGuiContainer;
import sellefen.util.IProcessorWithoutReturn;

import jalrenix.base.BaseAttribute;

class BaseActionShowTree$18 implements IProcessorWithoutReturn {
    final BaseActionShowTree action;
    private final int[] actionIds;
    private final int iManagableId;
    private final BaseAttribute[] arAttr;
    private final int iActionItemId;

    BaseActionShowTree$18(BaseActionShowTree showTree, int[] ids, int managableId,
            BaseAttribute[] attributes, int actionItemId) {
        action = showTree;
        actionIds = ids;
        iManagableId = managableId;
        arAttr = attributes;
        iActionItemId = actionItemId;
    }

    @Override
    public synchronized void process(Object object) {
        IGuiContainer row = (IGuiContainer) object;
        GuiPopupMenu.setPopupMenuOwner
            (row,
             (new BaseActionShowTree$1$MenuProvider
	      (action, row, actionIds, iManagableId, arAttr, iActionItemId)),
             null, (byte) 2);
        if (object != action.getTree().getRowParent())
            GuiContainer.addListenerRecursively(row, action.ka);
        // Each processed row gets its own listener instance with the same managable and action
        // item ids.
        GuiContainer.addListenerRecursively
	    (row,
	     new BaseActionShowTree$19
	     (this, iManagableId, iActionItemId));
    }
}
