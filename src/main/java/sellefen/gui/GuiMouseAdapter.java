package sellefen.gui;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * Mouse and focus adapter with the container as argument. A click is reported on the release of
 * the button, so the release that Enter sends (sendMouseClickedEventToComponent) counts as a
 * click too; the second release of a double click is reported as a double click.
 */
public class GuiMouseAdapter extends MouseAdapter implements FocusListener {

	/**
	 * @param iButtonPressed InputEvent.BUTTON1_MASK, BUTTON2_MASK or BUTTON3_MASK; 0 for a click
	 * sent by the keyboard.
	 */
	public void mouseClicked(IGuiContainer cont, int iButtonPressed) {
	}

	public void mouseDoubleClicked(IGuiContainer cont) {
	}

	public void focusGained(IGuiContainer cont) {
	}

	public void mouseReleased(MouseEvent e) {
		if (!(e.getComponent() instanceof IGuiContainer)) return;
		IGuiContainer cont = (IGuiContainer) e.getComponent();
		if (e.getClickCount() >= 2) {
			mouseDoubleClicked(cont);
		} else {
			int iButton = e.getButton() == MouseEvent.BUTTON1 ? InputEvent.BUTTON1_MASK
				: e.getButton() == MouseEvent.BUTTON2 ? InputEvent.BUTTON2_MASK
				: e.getButton() == MouseEvent.BUTTON3 ? InputEvent.BUTTON3_MASK : 0;
			mouseClicked(cont, iButton);
		}
	}

	public void focusGained(FocusEvent e) {
		if (e.getComponent() instanceof IGuiContainer) focusGained((IGuiContainer) e.getComponent());
	}

	public void focusLost(FocusEvent e) {
	}
}
