/*
 * Key listener that asks its internal window to close on ESC, unless the event was already
 * consumed or a popup menu takes the key first.
 */
package sellefen.gui;

import sellefen.gui.DesignerGuiFrame.InternalGuiWindow;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

/**
 * implements reacting on ESC for Super and recursive containers
 */
class EscapeKeyAdapter extends KeyAdapter {
	private final InternalGuiWindow internalWin;

	final EscapeKeyRegistrar registrar;

	EscapeKeyAdapter(EscapeKeyRegistrar p_registrar, InternalGuiWindow p_internalWin) {
		super();
		registrar = p_registrar;
		internalWin = p_internalWin;
	}

	@Override
		public void keyPressed(KeyEvent e) {
			if(e.getKeyChar() == KeyEvent.VK_ESCAPE) {
				boolean bSkip = e.isConsumed();
				// When GuiPopupMenu.checkPopupToClose reports true, the event is consumed and the
				// window stays open.
				if(GuiPopupMenu.checkPopupToClose(null)) {
					e.consume();
					bSkip = true;
				}
				if(!bSkip) {
					java.awt.Component source = (java.awt.Component)e.getComponent();
					if(source instanceof IGuiContainer) {
						IGuiContainer parentInternalWin = ( (IGuiContainer)source).getParentInternalWindow();
						// A source that belongs to a different internal window is ignored, so ESC
						// there does not close this window.
						if(parentInternalWin != null && parentInternalWin != internalWin) return;
					}
					internalWin.closeRequested();
				}
			}
		}
}
