/*
 * A GuiContainer marked IReusable with four public IGuiContainer fields: butRight, butLeft,
 * panPosition and panBase. None of them is initialised here.
 */
package sellefen.gui.controls;

import sellefen.gui.GuiContainer;
import sellefen.gui.IGuiContainer;
import sellefen.gui.IReusable;

public class GuiHorizontalScrollbarControl extends GuiContainer implements IReusable {
	static final long serialVersionUID = 495001;
	
	public IGuiContainer butRight;
	public IGuiContainer butLeft;
	public IGuiContainer panPosition;
	public IGuiContainer panBase;
}
