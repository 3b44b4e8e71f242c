package sellefen.gui;

/**
 * This may be textfield or area, or combobox , or whatever else that can
 * serve similar or same purpose by wrapping standard or gwt or whatever
 * component.<br><br>
 * 
 * Textual component, such as singleline, or muliline text components,
 * which may be editable or non-editable. Can utilise multitude of other
 * functions.
 */
public interface IGuiTextComponent extends IGuiContainer {

	/**
	 * Edit modes for setMode. They are plain codes, not bit flags, so they cannot be combined:
	 * MODE_CALENDAR | MODE_FILE_DIALOG gives 3, which is MODE_CALENDAR_WITH_TIME.
	 */
	byte MODE_NONE = 0;
	byte MODE_CALENDAR = 1;
	byte MODE_FILE_DIALOG = 2;
	byte MODE_CALENDAR_WITH_TIME = 3;
	byte MODE_COLOR = 4;

	/**
	 * @param editable true if component is editable.
	 */
	void setEditable(boolean editable);

	/**
	 * @return true if component is editable.
	 */
	boolean getEditable();

	/**
	 * @param multiline true if component is multiline.
	 */
	void setMultiline(boolean multiline);

	/**
	 * @return true if component is multiline.
	 */
	boolean getMultiline();
	
	/** 
	 * Selects whole text.
	 */
	void selectAll();
	
	/**
	 * Sets edit mode of component.
	 */
	void setMode(byte mode);
	
	/**
	 * @return current edit mode of component.
	 */
	byte getMode();

	/**
	 * Sets position of caret.
	 */
	void setCaretPosition(int position);
	
	/**
	 * @return position of caret.
	 */
	int getCaretPosition();
	
	/**
	 * @return selected text.
	 */
	String getSelectedText();

	/**
	 * @return true if the component is locked (see IDesignable.getLocked).
	 */
	boolean isLocked();
	
}
