package sellefen.gui;

/**
 * Text component whose entries are set as an object array and selected by position.
 */
public interface IGuiComboBox extends IGuiTextComponent {
	void setObjects(Object[] os);
	Object[] getObjects();
	/**
	 * Liefert die Position des aktuell ausgewaehlten Eintrags.
	 * 
	 * @return Position des aktuell ausgewaehlten Eintrags.
	 */
	int getSelectedPosition();
	/**
	 * Setzt den angezeigten Eintrag auf die vorgegebene Position.
	 * 
	 * @param index Position des anzuzeigenden Eintrags.
	 */
    void setSelectedPosition(int index);
	/** Schaltet die Pruefung des Feldinhalts ein oder aus. */
    void setContentValidation(boolean bStrictContentByValidation);
}
