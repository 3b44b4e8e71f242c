/*
 * Loads each serialized view built into the program and checks that it has its own class, a
 * positive size, and every public field filled with a component lying inside the view. The views
 * of the client are checked only when their classes can be found. Two further tests run
 * MessageBox.showMessage and MessageBox.chooseFile on their own threads, since both wait for the
 * user. The test thread finds the dialog, answers it and joins the waiting thread.
 */
package sellefen.gui.controls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import sellefen.gui.DesignerGuiFrame;
import sellefen.gui.GuiContainer;
import sellefen.gui.IGuiContainer;
import sellefen.gui.MessageBox;

import java.awt.Component;
import java.awt.Container;
import java.awt.FileDialog;
import java.awt.Window;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import org.junit.Test;

/**
 * The serialized views written by the build (ViewGenerator at process-classes) as the program loads them.
 */
public class ViewsTest
{
	@Test
	public void everyViewLoadsWithAllItsFields() throws Exception
	{
		// The three trailing null slots, from index 15, are filled with client views when their
		// classes load, and skipped otherwise.
		Class[] arViews = {GuiVerticalScrollbarControl.class, GuiHorizontalScrollbarControl.class, ScrollablePanel.class,
			GuiTableControl.class, DesignerToolbar.class, ReportToolbar.class, GuiMessageBox.class, GuiProgressBarControl.class,
			GuiTabControl.class, GuiTabMenu.class, GuiTableMenu.class, GuiTextComponentMenu.class, GuiContainerMenu.class,
			CalendarControl.class, KeyboardControl.class, null, null, null};
		String[] arClientViews = {"LoginPanel", "ChangeViewControl", "ManagableReport"};
		for(int i=0; i<arClientViews.length; i++)
		{
			// the client's views are checked once the client classes are in the build
			try { arViews[15 + i] = Class.forName("jalrenix.base.client.controls." + arClientViews[i]); }
			catch(ClassNotFoundException ex) {}
		}
		for(int i=0; i<arViews.length; i++)
		{
			if(arViews[i] == null)
				continue;
			// The empty string passed with the class loads the view as the program loads it.
			Container cont = (Container)DesignerGuiFrame.getGuiContainer(arViews[i], "");
			// The exact class is required, not a subclass or a plain container.
			assertEquals(arViews[i], cont.getClass());
			assertTrue(arViews[i].getName(), cont.getSize().width > 0 && cont.getSize().height > 0);
			Field[] arFields = arViews[i].getDeclaredFields();
			for(int j=0; j<arFields.length; j++)
				if(java.lang.reflect.Modifier.isPublic(arFields[j].getModifiers()))
				{
					// Only public fields are read, so no setAccessible call is needed.
					Object o = arFields[j].get(cont);
					assertNotNull(arViews[i].getName() + "." + arFields[j].getName(), o);
					// Each field must be a Component inside the view; a field of another type
					// fails the cast.
					assertTrue(arFields[j].getName() + " lies in the view", cont.isAncestorOf((Component)o));
				}
		}
		// The calendar needs one child per month and one per possible day: 12 and 31.
		CalendarControl cal = (CalendarControl)DesignerGuiFrame.getGuiContainer(CalendarControl.class);
		assertEquals(12, cal.panMonth.getComponentCount());
		assertEquals(31, cal.panDay.getComponentCount());
	}

	@Test
	public void messageBoxShowsInOwner() throws Exception
	{
		final IGuiContainer owner = GuiContainer.createContainer();
		owner.setSize(800, 600);
		MessageBox.setDefaultOwner(owner);
		// showMessage waits for an answer, so it runs on its own thread while this one polls the
		// owner for the box every 100 ms, for up to 5 s.
		Thread t = new Thread()
		{
			public void run()
			{
				MessageBox.showMessage("Hello views", owner);
			}
		};
		t.start();
		GuiMessageBox mb = null;
		for(int i=0; i<50 && (mb = findMessageBox((Container)owner)) == null; i++)
			Thread.sleep(100);
		assertNotNull(mb);
		assertEquals("Hello views", mb.labText.getText());
		assertTrue(mb.butYes.isVisible());
		assertFalse(mb.butNo.isVisible());
		// Clicking Yes answers the box, and the waiting thread must end within 5 s.
		GuiContainer.sendMouseClickedEventToComponent((Component)mb.butYes, null);
		t.join(5000);
		assertFalse(t.isAlive());
	}

	@Test
	public void chooseFileGivesTheChosenPathOfANewFile() throws Exception
	{
		File dir = Files.createTempDirectory("choose").toFile();
		final String[] arFile = new String[1];
		// chooseFile also waits for the user, so it runs on its own thread and stores its result
		// in arFile.
		Thread t = new Thread()
		{
			public void run()
			{
				arFile[0] = MessageBox.chooseFile("Export", true);
			}
		};
		t.start();
		FileDialog fd = null;
		// Polls every 100 ms, for up to 10 s, for a visible FileDialog.
		for(int i=0; i<100 && fd == null; i++, Thread.sleep(100))
			for(Window w : Window.getWindows())
				if(w instanceof FileDialog && w.isVisible())
					fd = (FileDialog)w;
		// as the dialog gives a file typed into a folder: the folder and the new name
		fd.setDirectory(dir.getPath());
		fd.setFile("new.csv");
		// Hiding the dialog ends its wait; chooseFile must then return the chosen folder joined
		// with the typed name.
		fd.setVisible(false);
		t.join(5000);
		assertEquals(new File(dir, "new.csv").getPath(), arFile[0]);
		dir.delete();
	}

	/**
	 * Depth-first search of the component tree that returns the first GuiMessageBox found, or null
	 * when there is none.
	 */
	private static GuiMessageBox findMessageBox(Container parent)
	{
		Component[] arChilds = parent.getComponents();
		for(int i=0; i<arChilds.length; i++)
		{
			if(arChilds[i] instanceof GuiMessageBox)
				return (GuiMessageBox)arChilds[i];
			if(arChilds[i] instanceof Container)
			{
				GuiMessageBox mb = findMessageBox((Container)arChilds[i]);
				if(mb != null)
					return mb;
			}
		}
		return null;
	}
}
