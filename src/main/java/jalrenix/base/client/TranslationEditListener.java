/*
 * Looks up the clicked component's untranslated text in the logged-in user's language. It loads
 * the first exact case-insensitive match, or prepares a new record. It then asks for a new value
 * and either updates or adds the record. The new value is also set in GuiContainer's translation
 * table and the component is repainted.
 */
package jalrenix.base.client;

import sellefen.gui.GuiContainer;
import sellefen.gui.IGuiContainer;
import sellefen.gui.MessageBox;
import sellefen.util.VectorOfIntegers;

import jalrenix.base.BaseTranslation;
import jalrenix.base.BaseUser;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

// with CTRL and ALT held, a mouse release edits the translation of the clicked GuiContainer component,
 // or adds one if none is found
class TranslationEditListener extends MouseAdapter {
	final BaseExplorer explorer;
	TranslationEditListener(BaseExplorer explorer) {
		this.explorer = explorer;
	}

	public void mouseReleased(MouseEvent e) {
		if (GuiContainer.isAltDown() && GuiContainer.isControlDown()) {
			try {
				BaseTranslation tr = new BaseTranslation();
				IGuiContainer label = (IGuiContainer)e.getComponent();
				tr.sKey = ((GuiContainer)label).getTextUntranslated();
				// A trailing "*" is not part of the key, so "Save*" is looked up as "Save".
				if (tr.sKey.endsWith("*")) {
					tr.sKey = tr.sKey.substring(0, tr.sKey.length() - 1);
				}
				tr.iLanguagePos = BaseUser.getUser(BaseExplorer.getLoggedUserId()).iLanguagePos;
				int[] arPos = tr.search("sKey like%", "");
				if (arPos.length > 0) {
					Object[] ar = tr.getObjects(arPos);
					// The search can return keys that only begin with the text. This loop keeps
					// exact case-insensitive matches: for "Save", "save" is kept and "Save as" is
					// dropped.
					VectorOfIntegers vecMatchingPos = new VectorOfIntegers();
					for (int i = 0; i < ar.length; i++) {
						if (((BaseTranslation)ar[i]).sKey.equalsIgnoreCase(tr.sKey)) {
							vecMatchingPos.add(arPos[i]);
						}
					}
					arPos = vecMatchingPos.getArray();
					if (arPos.length > 0) {
						// With several matches, the first one is edited.
						tr = BaseTranslation.getBaseTranslation(arPos[0]);
					}
				}
				// The prompt is prefilled with the text currently displayed, which may already be
				// a translation.
				tr.sValue = MessageBox.getInput((arPos.length > 0 ? "Edit" : "Add") + " translation", label.getText());
				// Nothing is stored unless Compiler.isSet accepts the input.
				if (sellefen.util.Compiler.isSet(tr.sValue)) {
					if (tr.sValue.endsWith("*")) {
						tr.sValue = tr.sValue.substring(0, tr.sValue.length() - 1);
					}
					if (arPos.length > 0) {
						tr.update(arPos[0], "sValue");
					} else {
						tr.add();
					}
					// Updating GuiContainer's table makes the repaint below show the new text
					// without a reload.
					GuiContainer.setTranslation(tr.sKey, tr.sValue);
					label.repaint();
					explorer.showStatus("Translation " + (arPos.length > 0 ? "edited" : "added") + " (" + tr.sKey + ")");
				}
			} catch (Exception ex) {
				explorer.showStatus(ex);
			}
		}
		// The default release handling runs whether or not a translation was edited.
		super.mouseReleased(e);
	}
}
