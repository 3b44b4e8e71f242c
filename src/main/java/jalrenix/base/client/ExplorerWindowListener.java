/*
 * Disposes the main window when it is closed and then shuts the explorer down.
 */
package jalrenix.base.client;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

// event processor for main window
class ExplorerWindowListener extends WindowAdapter {
	final BaseExplorer explorer;
	ExplorerWindowListener(BaseExplorer explorer) {
		this.explorer = explorer;
	}

	public void windowClosing(WindowEvent e) {
		e.getWindow().dispose();
		explorer.exit();
	}
}
