/*
 * A mouse release shows the currently linked record in its tree through the listener's showInTree.
 */
package jalrenix.base.actions;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class BaseActionAddEdit$19 extends MouseAdapter {
	private final BaseActionAddEdit$1$LinkedListener linkedListener;

	BaseActionAddEdit$19(BaseActionAddEdit actionAddEdit, BaseActionAddEdit$1$LinkedListener _linkedListener) {
		linkedListener = _linkedListener;
	}

	public void mouseReleased(MouseEvent e) {
		linkedListener.showInTree();
	}
}
