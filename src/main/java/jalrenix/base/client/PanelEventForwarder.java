/*
 * Receives buffered AWT events for a BaseExplorerPanel and passes them to the panel's default
 * event handling. Failures are reported in the status line.
 */
package jalrenix.base.client;

import sellefen.util.IProcessorWithoutReturn;

import java.awt.AWTEvent;

class PanelEventForwarder implements IProcessorWithoutReturn {
	final BaseExplorerPanel panel;
	PanelEventForwarder(BaseExplorerPanel panel) {
		this.panel = panel;
	}

	public void process(Object obj) {
		try {
			panel.sendEventToSuper((AWTEvent)obj);
		} catch (Exception e) {
			panel.explorer.showStatus(e);
		}
	}
}
