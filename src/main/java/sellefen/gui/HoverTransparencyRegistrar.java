package sellefen.gui;

import sellefen.gui.DesignerGuiFrame.InternalGuiWindow;
import sellefen.util.IProcessorWithoutReturn;

import java.awt.event.MouseAdapter;

/**
 * Add MouseAdapter changing window transparency on hover for Super and recursive containers.
 */
class HoverTransparencyRegistrar implements IProcessorWithoutReturn {
	private MouseAdapter mouseAdapter;

	HoverTransparencyRegistrar(InternalGuiWindow p_internalWin) {
		super();
		// One adapter is shared by every container passed to process. p_obj must be an
		// IGuiContainer.
		mouseAdapter = new HoverTransparencyAdapter(this, p_internalWin);
	}

	public void process(Object p_obj) {
		GuiContainer.addListenerRecursively( (IGuiContainer)p_obj, mouseAdapter);
	}
}
