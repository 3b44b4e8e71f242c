/*
 * Mouse listener added to each row and its children. When the explorer is not already on this
 * view, a press hands the selection change to the threads pool, so the press handler does not do
 * that work itself.
 */
package jalrenix.base.actions;

import sellefen.util.ThreadsPool;

import jalrenix.base.client.BaseExplorer;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class BaseActionShowTree$19 extends MouseAdapter {
    final BaseActionShowTree$18 processor;
    private final int iManagableId;
    private final int iActionItemId;

    BaseActionShowTree$19(BaseActionShowTree$18 rowProcessor, int managableId, int actionItemId) {
        processor = rowProcessor;
        iManagableId = managableId;
        iActionItemId = actionItemId;
    }

    @Override
    public void mousePressed(MouseEvent event) {
        try {
            // Both conditions must hold: the selected managable item differs from this view's, and
            // the explorer's first selected id is not iActionItemId; otherwise nothing is
            // scheduled.
            if (BaseActionShowTree.getSelectedManagableItemId() != iManagableId
                && (BaseExplorer.getExplorerTree().getFirstSelectedId()
                    != iActionItemId))
                ThreadsPool.runOnes
		    (new BaseActionShowTree$20
		     (this, iActionItemId, event));
        } catch (Exception ex) {
            BaseExplorer.showStatus(ex);
        }
    }
}
