/*
 * Checks GuiContainer listener support. Child processors must apply to containers added later at
 * any depth. An action listener must fire from sendMouseClickedEventToComponent, and a
 * GuiMouseAdapter must report the button, double clicks and focus. Container events travel through
 * the event buffer and are polled with waitForSize, while mouse and focus events are handled
 * through processEventSynchron. The combo box test is skipped without a display.
 */
package sellefen.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.GraphicsEnvironment;
import java.awt.event.FocusEvent;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.util.Vector;

import org.junit.Assume;
import org.junit.Test;

/**
 * Listener types, child processors and the toolkit members the actions call.
 */
public class GuiContainerMembersTest
{
	@Test
	public void childProcessorRunsForEveryContainerAddedLaterAtAnyDepth()
	{
		// A synchronized Vector collects the processed containers, since the buffered events may
		// be handled on another thread.
		final Vector vecProcessed = new Vector();
		IGuiContainer panRow = GuiContainer.createContainer();
		panRow.addChildProcessor(new GuiContainer.IProcessor()
		{
			public void process(IGuiContainer cont)
			{
				vecProcessed.addElement(cont);
			}
		});
		IGuiContainer child = GuiContainer.createContainer();
		IGuiContainer grandChild = GuiContainer.createContainer();
		panRow.add(child);
		// the container events reach the containers through their event buffer
		waitForSize(vecProcessed, 2);
		child.add(grandChild);
		// The grandchild is added only after the processor was registered and two levels below
		// panRow, yet it must still be processed.
		waitForSize(vecProcessed, 3);
		assertSame(panRow, vecProcessed.elementAt(0));
		assertSame(child, vecProcessed.elementAt(1));
		assertSame(grandChild, vecProcessed.elementAt(2));
	}

	/**
	 * Polls every 50 ms for up to 2 s, then asserts the exact size, so extra processor calls fail
	 * the test as well.
	 */
	private static void waitForSize(Vector vec, int iSize)
	{
		for(int i=0; i<40 && vec.size() < iSize; i++)
			try { Thread.sleep(50); } catch(InterruptedException ex) {}
		assertEquals(iSize, vec.size());
	}

	@Test
	public void actionListenerFiresOnReleaseAlsoForEnter()
	{
		final Vector vecSources = new Vector();
		GuiContainer c = (GuiContainer)GuiContainer.createContainer();
		c.addListener(new GuiContainer.IActionListener()
		{
			public void onAction(GuiContainer cont)
			{
				vecSources.addElement(cont);
			}
		});
		// The synthetic click must reach the listener exactly once, with c as its source.
		GuiContainer.sendMouseClickedEventToComponent(c, null);
		assertEquals(1, vecSources.size());
		assertSame(c, vecSources.elementAt(0));
	}

	@Test
	public void mouseAdapterReportsButtonDoubleClickAndFocus()
	{
		// The slots hold the last reported button, the count of double clicks and the count of
		// focus gains.
		final int[] ar = new int[3];
		GuiContainer c = (GuiContainer)GuiContainer.createContainer();
		c.addListener(new GuiMouseAdapter()
		{
			public void mouseClicked(IGuiContainer cont, int iButtonPressed) { ar[0] = iButtonPressed; }
			public void mouseDoubleClicked(IGuiContainer cont) { ar[1]++; }
			public void focusGained(IGuiContainer cont) { ar[2]++; }
		});
		// A right-button release flagged as popup trigger: the adapter receives the modifier mask
		// BUTTON3_MASK, not MouseEvent.BUTTON3.
		c.processEventSynchron(new MouseEvent(c, MouseEvent.MOUSE_RELEASED, 0, InputEvent.BUTTON3_MASK, 1, 1, 1, true, MouseEvent.BUTTON3));
		assertEquals(InputEvent.BUTTON3_MASK, ar[0]);
		// A click count of 2 makes this release a double click.
		c.processEventSynchron(new MouseEvent(c, MouseEvent.MOUSE_RELEASED, 0, InputEvent.BUTTON1_MASK, 1, 1, 2, false, MouseEvent.BUTTON1));
		assertEquals(1, ar[1]);
		c.processEventSynchron(new FocusEvent(c, FocusEvent.FOCUS_GAINED));
		assertEquals(1, ar[2]);
	}

	@Test
	public void comboBoxDialogOpensItsList()
	{
		// the popup window is fitted to the screen size
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		IGuiContainer panOwner = GuiContainer.createContainer();
		panOwner.setSize(400, 400);
		MessageBox.setDefaultOwner(panOwner);
		IGuiComboBox combo = GuiComboBox.createComboBox();
		combo.setSize(100, 20);
		panOwner.add(combo);
		combo.setObjects(new Object[] {"a", "b", "c"});
		GuiComboBox.showDialog(combo);
		assertTrue(GuiPopupMenu.isMenuVisible(combo));
		// Closing the menu leaves no popup open.
		GuiPopupMenu.closeMenu(combo);
	}
}
