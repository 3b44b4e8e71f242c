/*
 * A GuiContainer marked IReusable that exposes eleven public IGuiContainer fields, from butAlt
 * through panBase. It has no logic and no initialisers, so every field is null until something
 * outside this class sets it.
 */
package sellefen.gui.controls;

import sellefen.gui.GuiContainer;
import sellefen.gui.IGuiContainer;
import sellefen.gui.IReusable;

public class KeyboardControl extends GuiContainer implements IReusable {
	static final long serialVersionUID = 353527;
	
	public IGuiContainer butAlt;
	public IGuiContainer butClose;
	public IGuiContainer butTab;
	public IGuiContainer butBackspace;
	public IGuiContainer butUe;
	public IGuiContainer butOe;
	public IGuiContainer butAe;
	public IGuiContainer butEnter;
	public IGuiContainer butSpace;
	public IGuiContainer butParkBon;
	public IGuiContainer panBase;
}
