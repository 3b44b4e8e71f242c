/*
 * A reusable GUI container exposing one text component and four child containers as public fields,
 * with no logic.
 */
package jalrenix.base.client.controls;

import sellefen.gui.GuiContainer;
import sellefen.gui.IGuiContainer;
import sellefen.gui.IGuiTextComponent;
import sellefen.gui.IReusable;

public class ManagableReport extends GuiContainer implements IReusable {
	static final long serialVersionUID = 434293L;
	/**
	 * Each field is null until set elsewhere.
	 */
	public IGuiContainer labPage;
	public IGuiContainer panLogo;
	public IGuiTextComponent tcTitle;
	public IGuiContainer panHeader;
	public IGuiContainer panBase;
}
