/*
 * Copies display properties between shortcuts with Shift+Ctrl clicks. On a release with both keys
 * held, the first such click stores its descriptor as the shared template. A later click whose
 * press also had both keys copies the template into its own descriptor and rebuilds the window.
 * Any release without both keys clears the template.
 */
package jalrenix.base.actions;

import sellefen.gui.GuiContainer;

import jalrenix.base.client.BaseExplorer;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class ShortcutReleaseAdapter extends MouseAdapter {

    final ShortcutCommandProcessor processor;
    private final BaseActionShowTree.ShortcutDescriptor desc;

    ShortcutReleaseAdapter(ShortcutCommandProcessor o, BaseActionShowTree.ShortcutDescriptor descriptor) {
        this.processor = o;
        this.desc = descriptor;
    }

    public void mouseReleased(MouseEvent e) {
        if (GuiContainer.isShiftDown() && GuiContainer.isControlDown()) {

            // The template is kept after copying, so further Shift+Ctrl clicks apply it to more
            // shortcuts.
            if (BaseActionShowTree.descTemplate != null &&
                    GuiContainer.getLastMousePressedEvent().isShiftDown() && GuiContainer.getLastMousePressedEvent().isControlDown()) {
                try {
                    // shift + ctrl pressed twice - set properties
                    desc.copyPropertiesFrom(BaseActionShowTree.descTemplate);
                    desc.recreateWindow();
                }
                catch (Exception ex) {
                    BaseExplorer.showStatus(ex);
                }
            }
            else {
                BaseActionShowTree.descTemplate = desc;
            }
        }
        else {
            BaseActionShowTree.descTemplate = null;
        }
    }
}
