/*
 * A GuiContainer marked IReusable that exposes five public IGuiContainer fields, from panBar
 * through panBase. None is initialised in this class.
 */
package sellefen.gui.controls;

import sellefen.gui.GuiContainer;
import sellefen.gui.IGuiContainer;
import sellefen.gui.IReusable;

public class GuiProgressBarControl extends GuiContainer implements IReusable {
	static final long serialVersionUID = 414133;
	
	public IGuiContainer panBar;
	public IGuiContainer labTitle;
	public IGuiContainer labText;
	public IGuiContainer butCancel;
	public IGuiContainer panBase;
}
