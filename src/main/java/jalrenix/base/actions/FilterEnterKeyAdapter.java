/*
 * Applies a tree filter field when Enter is released: the text is committed, the tree is searched
 * again and the field is refreshed from the stored filter value. Other keys are ignored, and any
 * failure is reported in the status line.
 */
package jalrenix.base.actions;

import sellefen.gui.GuiContainer;
import sellefen.gui.IGuiTextComponent;

import jalrenix.base.BaseAttribute;
import jalrenix.base.client.BaseExplorer;

import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

class FilterEnterKeyAdapter extends KeyAdapter {

    final BaseActionShowTree tree;
    private final IGuiTextComponent textComponent;
    private final BaseActionSetFilter filterAction;
    private final BaseAttribute attribute;

    FilterEnterKeyAdapter(BaseActionShowTree tree, IGuiTextComponent component, BaseActionSetFilter filter, BaseAttribute attribute) {
        this.tree = tree;
        this.textComponent = component;
        this.filterAction = filter;
        this.attribute = attribute;
    }

    public void keyReleased(final KeyEvent e) {
        if (e.getKeyCode() == KeyEvent.VK_ENTER) {
            try {
                //store changed text to filter property
                ((GuiContainer) e.getComponent()).processEventSynchron(new FocusEvent(e.getComponent(), FocusEvent.FOCUS_LOST));
                // The search runs after the synchronous focus-lost event, so it sees the newly
                // stored text and not the old filter value.
                tree.doSearch(true);
                //replace text with filtered property
                textComponent.setText(filterAction.getProperty(attribute.sFieldName));
                //keep focus on the same component
                e.getComponent().requestFocus();
            }
            catch (final Exception ex) {
                BaseExplorer.showStatus(ex);
            }
        }
    }
}
