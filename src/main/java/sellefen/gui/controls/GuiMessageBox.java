/*
 * A GuiContainer marked IReusable that exposes labText, butYes, butNo and panBase as public
 * IGuiContainer fields, none initialised here.
 */
package sellefen.gui.controls;

import sellefen.gui.GuiContainer;
import sellefen.gui.IGuiContainer;
import sellefen.gui.IReusable;

public class GuiMessageBox extends GuiContainer implements IReusable {
	static final long serialVersionUID = 333272;
	
	public IGuiContainer labText;
	public IGuiContainer butYes;
	public IGuiContainer butNo;
	public IGuiContainer panBase;
}
