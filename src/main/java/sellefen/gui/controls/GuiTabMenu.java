/*
 * A GuiContainer marked IReusable that exposes a single public IGuiContainer field, butDesign,
 * which is not initialised here.
 */
package sellefen.gui.controls;

import sellefen.gui.GuiContainer;
import sellefen.gui.IGuiContainer;
import sellefen.gui.IReusable;

public class GuiTabMenu extends GuiContainer implements IReusable {
	static final long serialVersionUID = 302950;
	
	public IGuiContainer butDesign;
}
