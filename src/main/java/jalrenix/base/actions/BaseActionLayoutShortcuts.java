/*
 * Tiles every visible shortcut window to one size entered as "width,height". Windows fill columns
 * from the top, and a new column starts when the next window would pass the explorer tree's
 * height.
 */
package jalrenix.base.actions;

import sellefen.gui.MessageBox;
import sellefen.util.HandledException;

import jalrenix.base.client.BaseExplorer;

public class BaseActionLayoutShortcuts implements IActionWithoutSelection {
	public void run() {
		try {
			BaseActionShowTree.ShortcutDescriptor[] arVisibleDesc = BaseActionShowTree.ShortcutDescriptor.getVisibleDescriptors();
			if (arVisibleDesc.length <= 0) throw new HandledException("Shortcut not found");
			// The default is the first window's current size. Cancel returns null and leaves the
			// layout unchanged.
			String sSize = MessageBox.getInput("Width, height (px)", arVisibleDesc[0].win.getSize().width + "," + arVisibleDesc[0].win.getSize().height);
			if (sSize != null) {
				// Input without a comma throws and ends in the status line.
				int iWidth = Integer.parseInt(sSize.substring(0, sSize.indexOf(",")));
				int iHeight = Integer.parseInt(sSize.substring(sSize.indexOf(",") + 1));
				int iX = 200;
				int iY = 10;
				for (int i = 0; i < arVisibleDesc.length; i++) {
					arVisibleDesc[i].win.setLocation(iX, iY);
					arVisibleDesc[i].win.setSize(iWidth, iHeight);
					iY += iHeight + 10;
					// With height 300 and a tree 800 high, windows go to y 10 and 320. The next y,
					// 630, exceeds 500, so the third window starts a new column at y 10.
					if (iY > BaseExplorer.getExplorerTree().getSize().height - iHeight) {
						iY = 10;
						iX += iWidth + 10;
					}
				}
			}
		}
		catch (Exception ex) {
			BaseExplorer.showStatus(ex);
		}
	}
}
