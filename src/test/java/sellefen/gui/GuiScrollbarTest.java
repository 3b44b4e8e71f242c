/*
 * Every test gets a fresh 200 x 150 table whose 100 ids render as "row n". The tests drive it with
 * wheel events on the first row, held presses on the arrow buttons and direct calls to
 * setFirstVisibleItem, and they read back the zero-based first visible item from the table and its
 * vertical scrollbar. The last test uses a stub IScrollable to count the calls a horizontal
 * scrollbar makes.
 */
package sellefen.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;

import org.junit.Before;
import org.junit.Test;

/**
 * Scrolling a table with the mouse wheel and the arrow buttons of its scrollbar (views from the build).
 */
public class GuiScrollbarTest
{
	/**
	 * Recreated by setUp before each test, so no scroll position carries over between tests.
	 */
	private GuiTable table;

	@Before
	public void setUp()
	{
		table = (GuiTable)GuiTable.createTable();
		table.setSize(200, 150);
		table.setRenderer(new IGuiTableRenderer()
		{
			public void render(IGuiContainer row, IGuiTable t, int iId)
			{
				row.setText("row " + iId);
			}
		});
		int[] arIds = new int[100];
		// Ids run from 1 to 100, so the row at index 3 shows "row 4".
		for(int i=0; i<arIds.length; i++)
			arIds[i] = i + 1;
		table.setIds(arIds);
		// Layout, redraw and flush create the row components before any event targets the first
		// row.
		table.doLayout();
		table.redrawAllRows();
		table.flushRedraw();
	}

	@Test
	public void wheelMovesFirstVisibleRow()
	{
		// Three wheel units move the first visible item from 0 to 3, and both the table and its
		// scrollbar report it; after a flush the top row shows id 4.
		wheel(3);
		assertEquals(3, table.getFirstVisibleItem(false));
		assertEquals(3, table.getScrollbar(false).getFirstVisibleItem());
		table.flushRedraw();
		assertEquals("row 4", ((IGuiContainer)table.getRowParent().getComponent(0)).getText());
		// scrolling up beyond the first row stops at it
		wheel(-5);
		// From 3, five units up would give -2, which is clamped to 0.
		assertEquals(0, table.getFirstVisibleItem(false));
	}

	@Test
	public void arrowButtonsStepAndRepeatWhileHeld() throws Exception
	{
		IGuiContainer[] arButtons = getArrowButtons();
		// Index 1 is the butDown arrow; a 150 ms press steps one item, while a 1000 ms hold must
		// repeat the step past 3.
		click(arButtons[1], 150);
		assertEquals(1, table.getFirstVisibleItem(false));
		click(arButtons[1], 1000);
		assertTrue(table.getFirstVisibleItem(false) > 3);
		int iPos = table.getFirstVisibleItem(false);
		// One short press on the up arrow steps back by exactly one item.
		click(arButtons[0], 150);
		assertEquals(iPos - 1, table.getFirstVisibleItem(false));
	}

	@Test
	public void scrollingStopsAtLastPage()
	{
		// 1000 is clamped to the last page: 100 minus the number of visible rows.
		table.getScrollbar(false).setFirstVisibleItem(1000);
		assertEquals(100 - table.getVisibleItemCount(false), table.getFirstVisibleItem(false));
	}

	@Test
	public void onlyAChangedPositionMovesTheScrollable()
	{
		// The slots hold the call count, the last item and the horizontal flag (1 for true).
		final int[] arCalls = new int[3];
		IScrollable scrollable = new IScrollable()
		{
			public void setFirstVisibleItem(int iItem, boolean bIsHorizontal)
			{
				arCalls[0]++;
				arCalls[1] = iItem;
				arCalls[2] = bIsHorizontal ? 1 : 0;
			}
			public int getVisibleItemCount(boolean bIsHorizontal)
			{
				return 10;
			}
			public IGuiScrollbar getScrollbar(boolean bIsHorizontal)
			{
				return null;
			}
		};
		// true creates a horizontal scrollbar, which shows as 1 in arCalls[2].
		IGuiScrollbar bar = GuiScrollbar.createScrollbar(true);
		bar.setScrollable(scrollable);
		bar.setTotalItems(50);
		// setTotalItems alone must not move the scrollable.
		assertEquals(0, arCalls[0]);
		bar.setFirstVisibleItem(5);
		bar.setFirstVisibleItem(5);
		// The second call with the same value makes no further call, so the count stays at 1.
		assertEquals(1, arCalls[0]);
		assertEquals(5, arCalls[1]);
		assertEquals(1, arCalls[2]);
	}

	private void wheel(int iRotation)
	{
		GuiContainer row = (GuiContainer)table.getRowParent().getComponent(0);
		// Unit scrolling with an amount of the absolute rotation; the sign of iRotation sets the
		// direction.
		row.processEventSynchron(new MouseWheelEvent(row, MouseEvent.MOUSE_WHEEL, System.currentTimeMillis(), 0, 5, 5, 0,
			false, MouseWheelEvent.WHEEL_UNIT_SCROLL, Math.abs(iRotation), iRotation));
	}

	private IGuiContainer[] getArrowButtons()
	{
		IGuiContainer[] ar = new IGuiContainer[2];
		// The arrow containers lie two levels below the scrollbar, in its first child's first
		// child.
		GuiContainer panBase = (GuiContainer)((GuiContainer)((GuiContainer)table.getScrollbar(false)).getComponent(0)).getComponent(0);
		for(int i=0; i<panBase.getComponentCount(); i++)
			if(panBase.getComponent(i) instanceof GuiScrollbar.ContainerWithArrow)
				ar["butDown".equals(panBase.getComponent(i).getName()) ? 1 : 0] = (IGuiContainer)panBase.getComponent(i);
		return ar;
	}

	private static void click(IGuiContainer button, long lHoldMillis) throws Exception
	{
		GuiContainer c = (GuiContainer)button;
		c.processEventSynchron(new MouseEvent(c, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), InputEvent.BUTTON1_MASK,
			5, 5, 1, false, MouseEvent.BUTTON1));
		// The sleep between press and release sets how long the button is held.
		Thread.sleep(lHoldMillis);
		c.processEventSynchron(new MouseEvent(c, MouseEvent.MOUSE_RELEASED, System.currentTimeMillis(), InputEvent.BUTTON1_MASK,
			5, 5, 1, false, MouseEvent.BUTTON1));
		// The position is read only 100 ms after the release.
		Thread.sleep(100);
	}
}
