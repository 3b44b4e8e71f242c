package sellefen.gui;

import sellefen.gui.DesignerGuiFrame.InternalGuiWindow;
import sellefen.util.IProcessorWithoutReturn;

/**
 * Add KeyAdapter for reacting on ESC for Super and recursive containers
 */
class EscapeKeyRegistrar implements IProcessorWithoutReturn {
	private final InternalGuiWindow internalWin;

	EscapeKeyRegistrar(InternalGuiWindow p_internalWin) {
		super();
		internalWin = p_internalWin;
	}

	public void process(Object p_obj) {
		// Unlike the shared mouse adapters, each processed container gets its own adapter. p_obj
		// must be an IGuiContainer.
		GuiContainer.addListenerRecursively( (IGuiContainer)p_obj, new EscapeKeyAdapter(this, internalWin));
	}
}
