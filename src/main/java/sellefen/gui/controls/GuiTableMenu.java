/*
 * A GuiContainer marked IReusable that exposes cbOddRowColoring and butDesign as public
 * IGuiContainer fields, both uninitialised here.
 */
package sellefen.gui.controls;

import sellefen.gui.GuiContainer;
import sellefen.gui.IGuiContainer;
import sellefen.gui.IReusable;

public class GuiTableMenu extends GuiContainer implements IReusable {
	static final long serialVersionUID = 323159;
	
	public IGuiContainer cbOddRowColoring;
	public IGuiContainer butDesign;
}
