/*
 * Print button listener. On release it opens a "Print" report frame over the explorer tree, with
 * pages supplied by BaseActionAddEditPrintReportProducer. It registers the frame's position under
 * "detailPrint" for the action's managable id and shows any error in the status line.
 */
package jalrenix.base.actions;

import sellefen.gui.ReportGuiFrame;

import jalrenix.base.client.BaseExplorer;

import java.awt.event.MouseAdapter;

class BaseActionAddEditPrintListener extends MouseAdapter{
	
	/**
	 * Package-private so that the report producer can reach the action's detail tree.
	 */
	final BaseActionAddEdit action;
	
	BaseActionAddEditPrintListener(BaseActionAddEdit action){
		this.action = action;
	}
	
	public void mouseReleased(java.awt.event.MouseEvent e){
        try{
			BaseExplorer.managePositions("detailPrint",
				ReportGuiFrame.getReportFrame(BaseExplorer.getExplorerTree(), 			                        	
					new BaseActionAddEditPrintReportProducer(this),
	                "Print",
	                null, (byte) 2)
	        ,((BaseActionAddEdit)action).iManagableId);
        }catch(Exception ex){
            BaseExplorer.showStatus(ex);
        }
	}			
}
