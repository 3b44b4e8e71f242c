/*
 * A GuiContainer marked IReusable that exposes panHeader and panBase as public IGuiContainer
 * fields, both uninitialised here.
 */
package sellefen.gui.controls;

import sellefen.gui.GuiContainer;
import sellefen.gui.IGuiContainer;
import sellefen.gui.IReusable;

public class GuiTabControl extends GuiContainer implements IReusable {
	static final long serialVersionUID = 333282;
	
	public IGuiContainer panHeader;
	public IGuiContainer panBase;
}
