package jalrenix.base.actions;

import sellefen.gui.GuiContainer;

/**
 * Sends a mouse click to the first component of the shortcut window
 */
class ShortcutClickRunnable implements Runnable {

    final BaseActionShowTree.ShortcutDescriptor descriptor;

    ShortcutClickRunnable(BaseActionShowTree.ShortcutDescriptor descriptor) {
        this.descriptor = descriptor;
    }

    public void run() {
        GuiContainer.sendMouseClickedEventToComponent(descriptor.win.getComponent(0), null);
    }
}
