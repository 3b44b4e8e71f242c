/*
 * A GuiContainer marked IReusable that holds only public handles and no logic. Most of its fields
 * are IGuiContainer; tabControls is an IGuiTable and tcVersion is an IGuiTextComponent. No field
 * has an initialiser here, so each stays null until code outside this class assigns it.
 */
package sellefen.gui.controls;

import sellefen.gui.GuiContainer;
import sellefen.gui.IGuiContainer;
import sellefen.gui.IGuiTable;
import sellefen.gui.IGuiTextComponent;
import sellefen.gui.IReusable;

public class DesignerToolbar extends GuiContainer implements IReusable {
	/**
	 * If the class is serialized, Java compares this identifier when reading, so changing it makes
	 * older serialized forms unreadable.
	 */
	static final long serialVersionUID = 353513;
	
	public IGuiContainer butLabel;
	public IGuiContainer butText;
	public IGuiContainer butCheckbox;
	public IGuiContainer butVertScrollbar;
	public IGuiContainer butHorizScrollbar;
	public IGuiContainer butTable;
	public IGuiContainer butTabControl;
	public IGuiContainer butCombobox;
	public IGuiContainer butBarcode;
	public IGuiContainer butTree;
	public IGuiContainer butGui;
	public IGuiTable tabControls;
	public IGuiContainer butNew;
	public IGuiContainer butOpen;
	public IGuiContainer butSave;
	public IGuiTextComponent tcVersion;
	public IGuiContainer butMagikStick;
	public IGuiContainer cbSameProperties;
	public IGuiContainer cbSameX;
	public IGuiContainer cbSameY;
	public IGuiContainer cbSameWidth;
	public IGuiContainer cbSameHeight;
	public IGuiContainer cbOnlyTabIndex;
	public IGuiContainer panButtons;
	public IGuiContainer panMagicStick;
	public IGuiContainer panBase;
}
