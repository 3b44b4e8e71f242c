package sellefen.gui;

import java.util.EventListener;

/**
 * Custom listeer that can be added to any gui element -> common listeners.
 */
public interface ISelectionListener extends EventListener {
	
	/**
	 * Called when either selection, hovering or open action is detected or posed on something.
	 */
	void selectionChanged(IGuiContainer selectedContainer);

}
