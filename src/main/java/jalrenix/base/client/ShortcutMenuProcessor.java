/*
 * Serves as both menu installer and menu handler. For a container it attaches a one-item popup
 * with itself as handler. A chosen item starting with "Add" then calls addShortcut.
 */
package jalrenix.base.client;

import sellefen.gui.GuiPopupMenu;
import sellefen.gui.IGuiContainer;
import sellefen.util.IProcessorWithoutReturn;

class ShortcutMenuProcessor implements IProcessorWithoutReturn {
	final BaseExplorer.ExplorerTreeAction owner;
	ShortcutMenuProcessor(BaseExplorer.ExplorerTreeAction owner) {
		this.owner = owner;
	}

	public void process(Object target) {
		if (target instanceof IGuiContainer) {
			GuiPopupMenu.setPopupMenuOwner((IGuiContainer)target,
					new Object[] {"Add as 'shortcut'"}, this, true);
		} else if (target.toString().startsWith("Add")) {
			owner.addShortcut();
		}
	}
}
