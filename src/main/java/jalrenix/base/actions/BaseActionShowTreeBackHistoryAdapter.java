/*
 * Pressing the back button steps the owning tree action one place back in its history, after
 * saving the current view, and then updates which history buttons show.
 */
package jalrenix.base.actions;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class BaseActionShowTreeBackHistoryAdapter extends MouseAdapter {

  final BaseActionShowTree owner;

  BaseActionShowTreeBackHistoryAdapter(BaseActionShowTree owner) {
    this.owner = owner;
  }

  public void mousePressed(MouseEvent e) {
    if (owner.iCurrentHistoryIndex > 0) {
      // The current view is saved before the index moves, so that going forward again can restore
      // it; at index 0 nothing moves.
      owner.saveToHistory();
      --owner.iCurrentHistoryIndex;
      owner.setHistory(owner.iCurrentHistoryIndex);
    }
    owner.setHistoryButtonsVisibility();
  }
}
