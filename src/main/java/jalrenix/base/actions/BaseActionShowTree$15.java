package jalrenix.base.actions;

import sellefen.gui.GuiContainer;
import sellefen.gui.IGuiContainer;
import sellefen.gui.IGuiTree;
import sellefen.util.IProcessorWithoutReturn;

/**
 * Adds the drag adapter to every row of the row menu, so an entry can be dragged out as a shortcut.
 */
class BaseActionShowTree$15 implements IProcessorWithoutReturn {
    private final IGuiTree table;
    private final BaseActionShowTree.DragAdapter dragAdapter;

    BaseActionShowTree$15(BaseActionShowTree$1$MenuProvider provider, IGuiTree menuTable, BaseActionShowTree.DragAdapter dl) {
        table = menuTable;
        dragAdapter = dl;
    }

    @Override
    public void process(Object object) {
        if (object instanceof IGuiContainer && object != table.getRowParent()) {
            GuiContainer.addListenerRecursively((IGuiContainer) object, dragAdapter);
        }
    }
}
