/*
 * Ends layout editing of a shortcut window once the user clicks in another internal window. The
 * "Edit layout" command schedules it every 100 ms, and each tick reads the component of the last
 * mouse press. A click on the shortcut's label or image marks the layout as edited, and clicks
 * elsewhere in the same window are ignored. A click in another window saves any edited bounds,
 * turns design mode off, detaches the resize adapters and unschedules the watcher.
 */
package jalrenix.base.actions;

import sellefen.gui.DesignerGuiFrame;
import sellefen.gui.GuiContainer;
import sellefen.gui.IGuiContainer;
import sellefen.util.ThreadsPool;

import java.awt.Rectangle;

class DesignEditWatcher implements Runnable {
    final ShortcutCommandProcessor processor;
    /**
     * Component whose press opened the command menu; while it is still the last pressed component,
     * ticks do nothing, so the click that started editing cannot end it.
     */
    private final IGuiContainer lastClickedContainer;
    private final BaseActionShowTree.ShortcutDescriptor desc;
    private final DesignerGuiFrame.ResiseAdapter adapterText;
    private final DesignerGuiFrame.ResiseAdapter adapterImage;
    private transient boolean bDesigned;

    DesignEditWatcher(ShortcutCommandProcessor o, IGuiContainer container, BaseActionShowTree.ShortcutDescriptor descriptor,
                      DesignerGuiFrame.ResiseAdapter adapter, DesignerGuiFrame.ResiseAdapter adapter1) {
        this.processor = o;
        this.lastClickedContainer = container;
        this.desc = descriptor;
        this.adapterText = adapter;
        this.adapterImage = adapter1;
        this.bDesigned = false;
    }

    public void run() {
        final IGuiContainer curClickedContainer = (IGuiContainer) GuiContainer.getLastMousePressedEvent().getComponent();
        if (curClickedContainer != lastClickedContainer) {
            if (curClickedContainer == desc.labName || curClickedContainer == desc.panImage) {
                //shortcut was clicked
                bDesigned = true;
            }
            else {
                if (curClickedContainer.getParentInternalWindow() != desc.win) {
                    //cancel designer if clicked container is from other internal frame
                    if (bDesigned) {
                        // Bounds are stored only after the label or image was clicked, so a
                        // session with no edits keeps the descriptor's earlier bounds.
                        desc.textBounds = new Rectangle(desc.labName.getLocation().x,
                                desc.labName.getLocation().y,
                                desc.labName.getSize().width,
                                desc.labName.getSize().height);

                        desc.imageBounds = new Rectangle(desc.panImage.getLocation().x,
                                desc.panImage.getLocation().y,
                                desc.panImage.getSize().width,
                                desc.panImage.getSize().height);
                    }
                    ((GuiContainer) desc.labName).setDesignMode(false);
                    ((GuiContainer) desc.panImage).setDesignMode(false);
                    desc.labName.removeListener(adapterText);
                    desc.panImage.removeListener(adapterImage);
                    // Without unscheduling, each later tick would see the same outside click and
                    // repeat this cleanup.
                    ThreadsPool.removePeriodicRunnable(this);
                    desc.setLocked(desc.bIsLocked); //if shortcut is locked don't allow move/size
                    desc.win.repaint();
                }
            }
        }
    }
}
