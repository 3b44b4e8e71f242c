package jalrenix.base.actions;

import sellefen.gui.GuiContainer;
import sellefen.gui.IDesignable;
import sellefen.gui.IGuiContainer;
import sellefen.gui.IGuiTree;
import sellefen.util.IProcessorWithoutReturn;

import java.awt.Component;

/**
 * Turns the shortcut dragged out of the row menu into a menu entry shortcut, which BaseActionShowTree$30
 * runs again through the menu of the list.
 */
class BaseActionShowTree$14 implements IProcessorWithoutReturn {
    private final IGuiTree table;
    private final int iManagableId;

    BaseActionShowTree$14(BaseActionShowTree$1$MenuProvider provider, IGuiTree menuTable, int managableId) {
        table = menuTable;
        iManagableId = managableId;
    }

    @Override
    public void process(Object object) {
        BaseActionShowTree.ShortcutDescriptor desc = (BaseActionShowTree.ShortcutDescriptor) object;
        desc.arSelIds = new int[] { table.getFirstSelectedId() };
        desc.iManagableId = 0;
        desc.iMenuManagableId = iManagableId;
        // the name is the text the menu shows for the dragged entry
        IGuiContainer panRow = ((IDesignable) table.getTemplateRow()).getCopy();
        GuiContainer.createContainer().add(panRow);
        table.getRenderer().render(panRow, table, desc.arSelIds[0]);
        Component[] arChilds = panRow.getComponents();
        for (int i = 0; i < arChilds.length; i++) {
            if ("sName".equals(((IDesignable) arChilds[i]).getName())) {
                desc.sName = ((IGuiContainer) arChilds[i]).getText();
            }
        }
    }
}
