/*
 * A reusable GUI container with no logic of its own, exposing twelve combo boxes, five text
 * components and seven child containers as public fields.
 */
package jalrenix.base.client.controls;

import sellefen.gui.GuiContainer;
import sellefen.gui.IGuiComboBox;
import sellefen.gui.IGuiContainer;
import sellefen.gui.IGuiTextComponent;
import sellefen.gui.IReusable;

public class ChangeViewControl extends GuiContainer implements IReusable {
	/**
	 * Java serialization checks this value when reading an instance back, so changing it rejects
	 * older serialized forms.
	 */
	static final long serialVersionUID = 454499L;
	/**
	 * The combo boxes come in Name, Style and Size triples for four areas; no code here assigns
	 * any field, so each stays null until set elsewhere.
	 */
	public IGuiComboBox comboExplorerName;
	public IGuiComboBox comboExplorerStyle;
	public IGuiComboBox comboExplorerSize;
	public IGuiComboBox comboContentName;
	public IGuiComboBox comboContentStyle;
	public IGuiComboBox comboContentSize;
	public IGuiComboBox comboTitleName;
	public IGuiComboBox comboTitleStyle;
	public IGuiComboBox comboTitleSize;
	public IGuiComboBox comboHeaderName;
	public IGuiComboBox comboHeaderStyle;
	public IGuiComboBox comboHeaderSize;
	public IGuiTextComponent tcTitleBackground;
	public IGuiTextComponent tcForeground;
	public IGuiTextComponent tcSelectionForeground;
	public IGuiTextComponent tcTitleForeground;
	public IGuiTextComponent tcTreeItemForeground;
	public IGuiContainer cbSkipImage;
	public IGuiContainer cbShowTriangleForExpandedTree;
	public IGuiContainer cbTransparency;
	public IGuiContainer cbShowIcons;
	public IGuiContainer cbSkipDragAndScroll;
	public IGuiContainer cbShadow;
	public IGuiContainer butDefaultValue;
}
