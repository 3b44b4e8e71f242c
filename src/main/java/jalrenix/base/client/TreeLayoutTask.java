/*
 * Waits 200 ms, then lays out the explorer tree again, reporting any failure in the status line.
 */
package jalrenix.base.client;

class TreeLayoutTask implements Runnable {
	final BaseExplorer.ExplorerTreeAction owner;
	TreeLayoutTask(BaseExplorer.ExplorerTreeAction owner) {
		this.owner = owner;
	}

	public void run() {
		try {
			Thread.sleep(200);
			BaseExplorer.explorerTree.doLayout();
		} catch (Exception e) {
			BaseExplorer.showStatus(e);
		}
	}
}
