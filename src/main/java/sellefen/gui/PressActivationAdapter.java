/*
 * Mouse press listener that calls setVisible(true) again on the visible internal window holding
 * the pressed component, and may focus that window.
 */
package sellefen.gui;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * Activate containers by clicking for Super and recursive containers.
 */
class PressActivationAdapter extends MouseAdapter {
	final PressActivationRegistrar registrar;

	PressActivationAdapter(PressActivationRegistrar p_registrar) {
		super();
		registrar = p_registrar;
	}

	@Override
		public void mousePressed(MouseEvent e) {
			IGuiContainer curInternalWindow = ((IGuiContainer)e.getComponent()).getParentInternalWindow();
			if(curInternalWindow != null && curInternalWindow.isVisible()) {
				curInternalWindow.setVisible(true);
				// Focus moves to the window only for non-text components and only while the
				// registrar's window lacks focus, so pressing a text component does not pull focus
				// away from it.
				if(!(e.getComponent() instanceof IGuiTextComponent) && !registrar.internalWin.hasFocus()) curInternalWindow.requestFocus();
			}
		}
}
