/*
 * Builds a one-page report as a zipped Vector of zipped pages and opens it through getReportFrame,
 * then finds the ReportGuiFrame in the returned component tree. It then puts a Copies object in
 * place of the page and checks that the frame keeps that entry as raw bytes rather than building
 * an object from it. The test is skipped without a display.
 */
package sellefen.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import sellefen.util.ObjectSerializer;

import jalrenix.base.external.DesktopProgramsTest;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.util.Vector;

import javax.print.attribute.standard.Copies;

import org.junit.Assume;
import org.junit.Test;

/**
 * A saved report file opened again (Open report; needs a display, e.g. xvfb-run).
 */
public class ReportGuiFrameTest
{
	@Test
	public void savedReportOpensAndReadsNoOtherClass() throws Exception
	{
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		// Sets up the owner that the report frame is placed in.
		DesktopProgramsTest.setOwner();
		ObjectSerializer ser = new ObjectSerializer();
		IGuiContainer page = GuiContainer.createContainer();
		page.setSize(200, 100);
		IGuiTextComponent text = GuiTextComponent.createTextComponent();
		text.setText("Page one");
		page.add(text);
		Vector vecPages = new Vector();
		// Each page is zipped on its own, and the Vector holding them is zipped again below.
		vecPages.add(ser.getZipped(page));
		ReportGuiFrame rf = find(ReportGuiFrame.getReportFrame(null, "saved", ser.getZipped(vecPages)));
		assertEquals("Page one", ((IGuiTextComponent)rf.getPage(0).getComponent(0)).getText());

		// a file whose list holds an object of another class: it is not made, the file is taken as bytes
		vecPages.set(0, new Copies(2));
		rf = find(ReportGuiFrame.getReportFrame(null, "other", ser.getZipped(vecPages)));
		// The entry built from the Copies object is kept as byte[] instead of being turned back
		// into an object.
		assertTrue(rf.vecPagesAsBytes.elementAt(0) instanceof byte[]);
	}

	/**
	 * Depth-first search returning the first ReportGuiFrame met; a non-container yields null, and
	 * a container's children are tried in order until one search succeeds.
	 */
	private static ReportGuiFrame find(Object o)
	{
		if (o instanceof ReportGuiFrame || !(o instanceof Container))
			return o instanceof ReportGuiFrame ? (ReportGuiFrame)o : null;
		Component[] arChilds = ((Container)o).getComponents();
		ReportGuiFrame rf = null;
		for (int i = 0; i < arChilds.length && rf == null; i++)
			rf = find(arChilds[i]);
		return rf;
	}
}
