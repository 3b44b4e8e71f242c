/*
 * Pressing the forward button saves the current view, moves the owning action one history place
 * ahead, restores that entry and updates the history buttons.
 */
package jalrenix.base.actions;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class BaseActionShowTreeForwardHistoryAdapter extends MouseAdapter {

  final BaseActionShowTree owner;

  BaseActionShowTreeForwardHistoryAdapter(BaseActionShowTree owner) {
    this.owner = owner;
  }

  public void mousePressed(MouseEvent e) {
    owner.saveToHistory();
    // There is no upper bound check here, so this relies on the forward button only being shown
    // while a later entry exists.
    ++owner.iCurrentHistoryIndex;
    owner.setHistory(owner.iCurrentHistoryIndex);
    owner.setHistoryButtonsVisibility();
  }
}
