/*
 * Opens a designer frame and releases its toolbar buttons with synthetic mouse events, then checks
 * which control type curContainerToAdd holds and which button is selected. Choosing a second
 * button deselects the first, and releasing the selected button again clears the choice.
 */
package sellefen.gui;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;

import org.junit.Test;

/**
 * The toolbar buttons of the designer select the type of control to insert.
 */
public class DesignerToolbarTest
{
	@Test
	public void toolbarButtonsSelectControlTypeToInsert()
	{
		IGuiContainer panOwner = GuiContainer.createContainer();
		panOwner.setSize(900, 800);
		// The owner is set before the frame is opened.
		MessageBox.setDefaultOwner(panOwner);
		IGuiContainer win = DesignerGuiFrame.openDesignerFrame();
		// The returned container carries its DesignerGuiFrame as data, which exposes the toolbar
		// and the current choice.
		DesignerGuiFrame frame = (DesignerGuiFrame)win.getData();

		release(frame.designerToolbar.butTable);
		assertTrue(frame.curContainerToAdd instanceof IGuiTable);
		assertTrue(frame.designerToolbar.butTable.getSelected());

		release(frame.designerToolbar.butText);
		assertTrue(frame.curContainerToAdd instanceof IGuiTextComponent);
		assertFalse(frame.designerToolbar.butTable.getSelected());
		assertTrue(frame.designerToolbar.butText.getSelected());

		// a second release on the selected button deselects it
		release(frame.designerToolbar.butText);
		assertNull(frame.curContainerToAdd);
		assertFalse(frame.designerToolbar.butText.getSelected());
	}

	/**
	 * Handles a left-button release at (5, 5) through processEventSynchron, whose result the
	 * assertions read right after the call.
	 */
	private static void release(IGuiContainer button)
	{
		((GuiContainer)button).processEventSynchron(new MouseEvent((GuiContainer)button, MouseEvent.MOUSE_RELEASED,
			System.currentTimeMillis(), InputEvent.BUTTON1_MASK, 5, 5, 1, false, MouseEvent.BUTTON1));
	}
}
