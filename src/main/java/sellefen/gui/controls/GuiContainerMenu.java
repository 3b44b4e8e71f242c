/*
 * A GuiContainer marked IReusable that carries only public handles. Every tc-prefixed field is an
 * IGuiTextComponent and every other field is an IGuiContainer. None is initialised here, so each
 * is null until assigned from outside this class.
 */
package sellefen.gui.controls;

import sellefen.gui.GuiContainer;
import sellefen.gui.IGuiContainer;
import sellefen.gui.IGuiTextComponent;
import sellefen.gui.IReusable;

public class GuiContainerMenu extends GuiContainer implements IReusable {
	/**
	 * Serialization identifier; changing it breaks reading older serialized forms.
	 */
	static final long serialVersionUID = 363602;
	
	public IGuiTextComponent tcClassToCompile;
	public IGuiContainer cbBackgroundSmoothly;
	public IGuiContainer butDelete;
	public IGuiTextComponent tcImageTransparency;
	public IGuiTextComponent tcBackgroundTransparency;
	public IGuiTextComponent tcTabIndex;
	public IGuiTextComponent tcLocation;
	public IGuiTextComponent tcSize;
	public IGuiTextComponent tcName;
	public IGuiTextComponent tcImage;
	public IGuiContainer cbPreserved;
	public IGuiTextComponent tcForeColor;
	public IGuiTextComponent tcBackColor;
	public IGuiContainer cb3D;
	public IGuiContainer cbVisible;
	public IGuiContainer cbSelected;
	public IGuiContainer cbRollover;
	public IGuiContainer cbRight;
	public IGuiContainer cbBorders;
	public IGuiTextComponent tcText;
	public IGuiTextComponent tcFont;
	public IGuiContainer cbShadow;
}
