package sellefen.gui;

import sellefen.gui.DesignerGuiFrame.InternalGuiWindow;

class WindowRaiser implements Runnable {

	final InternalGuiWindow internalWin;

	WindowRaiser(InternalGuiWindow p_internalWin) {
		super();
		internalWin = p_internalWin;
	}

	/**
	 * Moves this internal window to the top of it parents list
	 * and gives it the focus, is window is title-less it should be avoided
	 */
	@SuppressWarnings("synthetic-access")
	public void run() {
		// Index 0 is the top of the parent's z-order.
		internalWin.parent.add(internalWin, 0);
		// Title-less windows are raised but do not take the focus.
		if(internalWin.panTitle != null) internalWin.requestFocus();
	}
}
