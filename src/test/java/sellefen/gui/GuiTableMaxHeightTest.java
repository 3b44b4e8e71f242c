package sellefen.gui;

import static org.junit.Assert.assertEquals;

import java.awt.Component;

import org.junit.Test;

/**
 * A table given the height getMaxHeight asks for shows all its rows (views from the build).
 */
public class GuiTableMaxHeightTest
{
	@Test
	public void tableAsHighAsItsMaxHeightShowsEveryRow()
	{
		GuiTable table = createTable(new int[] {1, 2, 3});
		// no row drawn yet: the height is estimated from the template row
		table.setSize(200, table.getMaxHeight());
		redraw(table);
		assertEquals(3, getVisibleRowCount(table));
		// rows drawn: the height is taken from the last row
		table.setSize(200, table.getMaxHeight());
		redraw(table);
		assertEquals(3, getVisibleRowCount(table));
	}

	@Test
	public void hiddenScrollbarsTakeNoHeight()
	{
		GuiTable table = createTable(new int[] {1, 2, 3});
		int iHeight = table.getMaxHeight();
		int iScrollbarHeight = table.getScrollbar(true).getSize().height;
		table.hideScrollbars();
		assertEquals(iHeight - iScrollbarHeight, table.getMaxHeight());
	}

	private GuiTable createTable(int[] arIds)
	{
		GuiTable table = (GuiTable)GuiTable.createTable();
		table.setRenderer(new IGuiTableRenderer()
		{
			public void render(IGuiContainer row, IGuiTable t, int iId)
			{
				row.setText("row " + iId);
			}
		});
		table.setIds(arIds);
		return table;
	}

	private void redraw(GuiTable table)
	{
		table.doLayout();
		table.redrawAllRows();
		table.flushRedraw();
	}

	private int getVisibleRowCount(GuiTable table)
	{
		int iCount = 0;
		Component[] arRows = ((java.awt.Container)table.getRowParent()).getComponents();
		for(int i=0; i<arRows.length; i++)
			if(arRows[i].isVisible())
				iCount++;
		return iCount;
	}
}
