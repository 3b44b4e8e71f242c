/*
 * A GuiContainer marked IReusable that pairs two public IGuiScrollbar fields, scrollPanVert and
 * scrollPanHoriz, with three public IGuiContainer fields. Nothing is initialised in this class.
 */
package sellefen.gui.controls;

import sellefen.gui.GuiContainer;
import sellefen.gui.IGuiContainer;
import sellefen.gui.IGuiScrollbar;
import sellefen.gui.IReusable;

public class GuiTableControl extends GuiContainer implements IReusable {
	static final long serialVersionUID = 353491;
	
	public IGuiScrollbar scrollPanVert;
	public IGuiScrollbar scrollPanHoriz;
	public IGuiContainer panRow;
	public IGuiContainer panRowParent;
	public IGuiContainer panScrollable;
}
