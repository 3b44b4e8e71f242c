package sellefen.gui;

/**
 * Renderer instance assigned to IGuiTable element to handle mapping of ids into table row.
 */
public interface IGuiTableRenderer {

	/**
	 * Draws row contents fot table.
	 * @param row row where stuff is drawn.
	 * @param table table which requested rendering.
	 * @param id data id.
	 */
	void render(IGuiContainer row, IGuiTable table, int id);

}
