/*
 * Scheduled by the row mouse listener: it selects iActionItemId in the explorer tree, then gives
 * focus back to the component that was pressed.
 */
package jalrenix.base.actions;

import jalrenix.base.client.BaseExplorer;

import java.awt.event.MouseEvent;

class BaseActionShowTree$20 implements Runnable {
    final BaseActionShowTree$19 listener;
    private final int iActionItemId;
    private final MouseEvent e;

    BaseActionShowTree$20(BaseActionShowTree$19 mouseListener, int actionItemId, MouseEvent event) {
        listener = mouseListener;
        iActionItemId = actionItemId;
        e = event;
    }

    @Override
    public void run() {
        BaseExplorer.getExplorerTree().setSelectedId(iActionItemId);
        e.getComponent().requestFocus();
    }
}
