/*
 * Implements each table listener callback as an empty body, so a subclass overrides only the
 * events it cares about and silently ignores the others.
 */
package sellefen.gui;

/**
 * Ein leerer Adapter fuer IGuiTableListener.
 */
public class GuiTableAdapter implements IGuiTableListener {
    public void onAddingRow(IGuiContainer row) {}
    public void onAction(IGuiTable table, int iId, IGuiContainer source) {}
    public void sortBy(IGuiTable table, String sName) {}
	public void contentChanged(IGuiTable table) {}
	public void selectionChanged(IGuiContainer cont) {}
	public void rendering(IGuiTable table, int[] ids) {}
	public void onScrolling(IGuiTable table, boolean bIsHorizontal, int iCurVisibleItem) {}
}
