package sellefen.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.GraphicsEnvironment;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javafx.embed.swing.JFXPanel;

import org.junit.Assume;
import org.junit.Test;

/**
 * HTML text of a container is shown through HTMLDrawer (JavaFX: needs a display, e.g. xvfb-run).
 */
public class HTMLDrawerTest
{
	@Test
	public void htmlTextIsShownInWebPanel() throws Exception
	{
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		GuiContainer c = (GuiContainer)GuiContainer.createContainer();
		c.setSize(300, 200);
		c.setText("<html><b>not allowed</b></html>");
		assertEquals(0, c.getComponentCount());

		c.setHtmlAllowed(true);
		c.setText("<html><b>Hello</b></html>");
		assertEquals(1, c.getComponentCount());
		assertTrue(c.getComponent(0) instanceof JFXPanel);
		c.setSize(200, 100);
		// the resize event reaches the container through its event buffer
		for(int i=0; i<40 && c.getComponent(0).getSize().width != 200; i++)
			Thread.sleep(50);
		assertEquals(new Dimension(200, 100), c.getComponent(0).getSize());

		// plain text removes the web panel again; texts of 10 characters or less are never HTML
		c.setText("plain text");
		assertEquals(0, c.getComponentCount());
		c.setText("<html>abcd");
		assertEquals(0, c.getComponentCount());

		// switching back and forth keeps one resize listener
		int iListeners = c.getComponentListeners().length;
		c.setText("<html><b>Again</b></html>");
		c.setText("plain text");
		c.setText("<html><b>Again</b></html>");
		assertEquals(iListeners, c.getComponentListeners().length);

		// a release reaches the panel's listeners on the event dispatch thread
		final boolean[] arOnEventThread = new boolean[1];
		final JFXPanel panel = (JFXPanel)c.getComponent(0);
		panel.addMouseListener(new MouseAdapter() {
			public void mouseReleased(MouseEvent e) {
				arOnEventThread[0] = EventQueue.isDispatchThread();
			}
		});
		EventQueue.invokeAndWait(new Runnable() {
			public void run() {
				panel.dispatchEvent(new MouseEvent(panel, MouseEvent.MOUSE_RELEASED, 0, 0, 5, 5, 1, false, MouseEvent.BUTTON1));
			}
		});
		Thread.sleep(1000);
		assertTrue(arOnEventThread[0]);
	}
}
