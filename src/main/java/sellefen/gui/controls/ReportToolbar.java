/*
 * A GuiContainer marked IReusable that holds public handles only. comboLanguage is an IGuiComboBox
 * and each of the other twelve fields is an IGuiContainer. None is initialised here, so each stays
 * null until it is assigned from outside.
 */
package sellefen.gui.controls;

import sellefen.gui.GuiContainer;
import sellefen.gui.IGuiComboBox;
import sellefen.gui.IGuiContainer;
import sellefen.gui.IReusable;

public class ReportToolbar extends GuiContainer implements IReusable {
	/**
	 * Serialization identifier; changing it makes older serialized forms unreadable.
	 */
	static final long serialVersionUID = 333332;
	
	public IGuiContainer butOpen;
	public IGuiContainer butSave;
	public IGuiContainer butExcel;
	public IGuiContainer butFirst;
	public IGuiContainer butPrevious;
	public IGuiContainer butNext;
	public IGuiContainer butLast;
	public IGuiContainer butPrint;
	public IGuiContainer butPrintPage;
	public IGuiComboBox comboLanguage;
	public IGuiContainer butCancel;
	public IGuiContainer labPage;
	public IGuiContainer labStatus;
}
