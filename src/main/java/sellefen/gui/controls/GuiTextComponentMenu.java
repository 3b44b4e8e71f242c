/*
 * A GuiContainer marked IReusable that exposes five public IGuiContainer fields, from cbEditable
 * through cbCalendar. None is initialised in this class, so each starts as null.
 */
package sellefen.gui.controls;

import sellefen.gui.GuiContainer;
import sellefen.gui.IGuiContainer;
import sellefen.gui.IReusable;

public class GuiTextComponentMenu extends GuiContainer implements IReusable {
	static final long serialVersionUID = 404039;
	
	public IGuiContainer cbEditable;
	public IGuiContainer cbMultiline;
	public IGuiContainer cbColor;
	public IGuiContainer cbFile;
	public IGuiContainer cbCalendar;
}
