/*
 * A reusable GUI container exposing two text components and seven child containers as public
 * fields, with no behaviour beyond its base class.
 */
package jalrenix.base.client.controls;

import sellefen.gui.GuiContainer;
import sellefen.gui.IGuiContainer;
import sellefen.gui.IGuiTextComponent;
import sellefen.gui.IReusable;

public class LoginPanel extends GuiContainer implements IReusable {
	static final long serialVersionUID = 383770L;
	/**
	 * No code here assigns these fields, so each is null until set elsewhere.
	 */
	public IGuiTextComponent tcUsername;
	public IGuiTextComponent tcPassword;
	public IGuiContainer labClear;
	public IGuiContainer labEnter;
	public IGuiContainer labTab;
	public IGuiContainer panNumbers;
	public IGuiContainer labPassword;
	public IGuiContainer labUrl;
	public IGuiContainer panBase;
}
