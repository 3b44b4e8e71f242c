/*
 * A GuiContainer marked IReusable that exposes panYear, panMonth and panDay as public
 * IGuiContainer fields, none initialised here.
 */
package sellefen.gui.controls;

import sellefen.gui.GuiContainer;
import sellefen.gui.IGuiContainer;
import sellefen.gui.IReusable;

public class CalendarControl extends GuiContainer implements IReusable {
	static final long serialVersionUID = 353504;
	
	public IGuiContainer panYear;
	public IGuiContainer panMonth;
	public IGuiContainer panDay;
}
