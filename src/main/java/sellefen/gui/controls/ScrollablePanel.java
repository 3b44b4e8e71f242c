/*
 * A GuiContainer marked IReusable that exposes two public IGuiScrollbar fields, scrollHoriz and
 * scrollVert, and one IGuiContainer field, panBase. None is initialised here.
 */
package sellefen.gui.controls;

import sellefen.gui.GuiContainer;
import sellefen.gui.IGuiContainer;
import sellefen.gui.IGuiScrollbar;
import sellefen.gui.IReusable;

public class ScrollablePanel extends GuiContainer implements IReusable {
	static final long serialVersionUID = 353496;
	
	public IGuiScrollbar scrollHoriz;
	public IGuiScrollbar scrollVert;
	public IGuiContainer panBase;
}
