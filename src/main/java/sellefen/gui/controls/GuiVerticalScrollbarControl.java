/*
 * A GuiContainer marked IReusable with four public IGuiContainer fields: panPosition, butDown,
 * butUp and panBase. None of them is initialised here.
 */
package sellefen.gui.controls;

import sellefen.gui.GuiContainer;
import sellefen.gui.IGuiContainer;
import sellefen.gui.IReusable;

public class GuiVerticalScrollbarControl extends GuiContainer implements IReusable {
	static final long serialVersionUID = 474761;
	
	public IGuiContainer panPosition;
	public IGuiContainer butDown;
	public IGuiContainer butUp;
	public IGuiContainer panBase;
}
