/*
 * Lays out a shortcut's image panel and name label inside its base panel, once on construction and
 * again on every resize. The image is sized and centred only when imageBounds is null or the image
 * panel is 0×0. The label fills the space below the image only when textBounds is null.
 */
package jalrenix.base.actions;

import jalrenix.base.client.BaseExplorer;

import java.awt.Component;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

class ShortcutResizeAdapter extends ComponentAdapter {

    private final BaseActionShowTree.ShortcutDescriptor desc;

    ShortcutResizeAdapter(BaseActionShowTree.ShortcutDescriptor descriptor) {
        this.desc = descriptor;
        componentResized(null);
    }

    public void componentResized(ComponentEvent e) {
        if (desc.image != null) {
            if (desc.imageBounds == null || desc.panImage.getSize().width == 0 && desc.panImage.getSize().height == 0) {
                // E.g. a 100-wide base and a 60-wide image give width 60 at x 20; a 150-wide image
                // is capped at 98 and placed at x 1.
                desc.panImage.setSize(Math.min(desc.panBase.getSize().width - 2, desc.image.getWidth((Component) BaseExplorer.getExplorerTree())),
                        Math.min(desc.panBase.getSize().height - 2, desc.image.getHeight((Component) BaseExplorer.getExplorerTree())));
                desc.panImage.setLocation(Math.max(1, (desc.panBase.getSize().width - desc.panImage.getSize().width) / 2), 1);
            }
        }
        else {
            desc.panImage.setSize(0, 0);
        }

        if (desc.textBounds == null) {
            // E.g. with a 100×80 base and the image at y 1 with height 40, the label goes to (1,
            // 42) with size 98×36.
            desc.labName.setLocation(1, desc.panImage.getLocation().y + desc.panImage.getSize().height + 1);
            desc.labName.setSize(desc.panBase.getSize().width - desc.labName.getLocation().x * 2, desc.panBase.getSize().height - desc.labName.getLocation().y - 2);
        }
    }
}
