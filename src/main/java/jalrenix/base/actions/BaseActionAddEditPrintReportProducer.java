/*
 * Builds the only printable page of the detail dialog. For page 0 it takes a serialized copy of
 * the detail tree, gives it a white background, sets its background and image transparency to 100,
 * hides borders and frames it with margins in a new container. Every other page number returns
 * null.
 */
package jalrenix.base.actions;

import sellefen.gui.GuiContainer;
import sellefen.gui.IGuiContainer;
import sellefen.gui.ReportGuiFrame;
import sellefen.util.ObjectSerializer;

import java.awt.Component;

class BaseActionAddEditPrintReportProducer extends ReportGuiFrame.AbstractReportProducer{

	final private BaseActionAddEditPrintListener printListener;
	
	BaseActionAddEditPrintReportProducer(BaseActionAddEditPrintListener printListener){
		this.printListener = printListener;
	}
	
	public IGuiContainer getPage(int iPage, Object[] objects)throws Exception{
		if(iPage==0){
			//print the current detail-Tree (which has page 0)
			//turn into white background
			IGuiContainer contCopy = (IGuiContainer)(new ObjectSerializer()).getCopy(printListener.action.detailTree); 					        
			GuiContainer.setBackgroundRecursively((Component)contCopy, java.awt.Color.white);
			GuiContainer.setBackgroundTransparencyRecursively(contCopy, 100);
			GuiContainer.setImageTransparencyRecursively(contCopy, 100);
			GuiContainer.setBorderVisibleRecursively(contCopy, false);
			IGuiContainer panBase = GuiContainer.createContainer();
			// The page is 40 pixels larger in each dimension; for example, a 500x300 tree gives a
			// 540x340 page with the copy at (20,20), leaving 20 pixels on every side.
			panBase.setSize(contCopy.getSize().width+40, contCopy.getSize().height+40);						
			contCopy.setLocation(20, 20);
			panBase.add(contCopy);
			panBase.doLayout();
			
			return panBase;
		}else
			return null;
	}

}
