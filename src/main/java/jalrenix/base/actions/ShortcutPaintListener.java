/*
 * Applies the renderers configured for a shortcut to its name label each time the container
 * paints. Renderers are looked up by the descriptor's renderer id on every paint. Each one gets
 * the label, the descriptor and a new BaseActionShowTree. A null lookup skips rendering, and
 * exceptions go to the status line.
 */
package jalrenix.base.actions;

import sellefen.gui.GuiContainer;
import sellefen.gui.IGuiContainer;

import jalrenix.base.BaseRenderer;
import jalrenix.base.client.BaseExplorer;

import java.awt.Graphics;

class ShortcutPaintListener implements GuiContainer.IPaintListener {

    final BaseActionShowTree.ShortcutDescriptor descriptor;

    ShortcutPaintListener(BaseActionShowTree.ShortcutDescriptor descriptor) {
        this.descriptor = descriptor;
    }

    public void onPaint(final Graphics g, final IGuiContainer cont) {
        //apply renderers defined for the shortcut
        try {
            final BaseRenderer.IBaseRenderer[] arRenderes = BaseRenderer.getRenderers(descriptor.iRendererId, 0);
            if (arRenderes != null) {
                for (int j = 0; j < arRenderes.length; j++) {
                    arRenderes[j].render(descriptor.labName, descriptor, new BaseActionShowTree());
                }
            }
        }
        catch (final Exception ex) {
            BaseExplorer.showStatus(ex);
        }
    }
}
