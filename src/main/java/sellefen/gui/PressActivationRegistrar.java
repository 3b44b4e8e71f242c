package sellefen.gui;

import sellefen.gui.DesignerGuiFrame.InternalGuiWindow;
import sellefen.util.IProcessorWithoutReturn;

import java.awt.event.MouseAdapter;

/**
 * Add MouseAdapter for activating containers by clicking for Super and recursive containers.
 */
class PressActivationRegistrar implements IProcessorWithoutReturn {
	final InternalGuiWindow internalWin;
	private MouseAdapter mouseAdapter;

	PressActivationRegistrar(InternalGuiWindow win) {
		super();
		internalWin = win;
		// One adapter is shared by every container passed to process.
		mouseAdapter = new PressActivationAdapter(this);
	}

	public void process(Object p_obj) {
		// p_obj must be an IGuiContainer, otherwise the cast throws.
		GuiContainer.addListenerRecursively( (IGuiContainer)p_obj, mouseAdapter);
	}
}
