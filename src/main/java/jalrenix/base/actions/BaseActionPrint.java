/*
 * Prints a list view by building a report page around a copy of its table and handing a page
 * producer to the report frame. For managed tree items, the copy is replaced by a fresh tree built
 * from the user's permitted attributes and filled with the selected objects. The report is then
 * sized to the table, with extra height for landscape or portrait. The anonymous producer then
 * shows the table page by page by moving its first visible row forward. It relabels every shown
 * page with "Page n / total" once the rows run out. getTreeForPrinting builds a standalone
 * printable tree from parallel label, type and width arrays.
 */
package jalrenix.base.actions;

import sellefen.gui.DesignerGuiFrame;
import sellefen.gui.GuiContainer;
import sellefen.gui.GuiTree;
import sellefen.gui.IDesignable;
import sellefen.gui.IGuiContainer;
import sellefen.gui.IGuiTable;
import sellefen.gui.IGuiTree;
import sellefen.gui.ReportGuiFrame;
import sellefen.util.IProcessorWithoutReturn;
import sellefen.util.VectorOfObjects;

import jalrenix.base.BaseAttribute;
import jalrenix.base.BaseAttributeType;
import jalrenix.base.BaseInitialSettings;
import jalrenix.base.BasePermission;
import jalrenix.base.BaseTreeItem;
import jalrenix.base.client.BaseExplorer;
import jalrenix.base.client.controls.ManagableReport;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.util.Hashtable;

public class BaseActionPrint implements Runnable{
	/**
	 * Prints the currently selected managed item's tree, titled with that item's name; any failure
	 * goes to the explorer status instead of propagating.
	 */
	public void run(){
		try{
			int iManagableId = BaseActionShowTree.getSelectedManagableItemId();
			showReport(
			  BaseActionShowTree.getAction(iManagableId).getTree(),
			  iManagableId, BaseTreeItem.getTreeItem(iManagableId).sName
			);
		}
		catch (Exception ex){
			BaseExplorer.showStatus(ex);
		}
	}

	/**
	 * Overloads pass null for the missing header container and page processor.
	 */
	public static void showReport(IGuiTable table, int iTreeItemPos, String sTitle) throws Exception{
		showReport(table, iTreeItemPos, sTitle, null);
	}

	public static void showReport(IGuiTable table, int iTreeItemPos, String sTitle, IGuiContainer contHeader) throws Exception{
		showReport(table, iTreeItemPos, sTitle, contHeader, null);
	}

	public static void showReport(IGuiTable table, int iTreeItemPos, String sTitle, IGuiContainer contHeader, final IProcessorWithoutReturn pageProcessor) throws Exception{
		final ManagableReport report = (ManagableReport) DesignerGuiFrame.getGuiContainer(ManagableReport.class);
		int[] selIds = table.getSelectedIds();
		report.panLogo.assignImage(BaseInitialSettings.getInitialSettings().sLogoSmall);

		// The copy is what gets printed unless the managed-object branch below swaps in a rebuilt
		// tree; its row image is cleared and it is scrolled to the top.
		IGuiTable reportTable = (IGuiTable) ((IDesignable) table).getCopy();
		reportTable.getRowParent().assignImage((String) null);
		reportTable.setFirstVisibleItem(0, true);
		report.tcTitle.setText(sTitle);

		Dimension prefSize = report.tcTitle.getPreferredSize();
		// The title is at least 300 wide: a preferred width of 250 gives 300, one of 400 gives
		// 410; the header then grows to enclose the title plus 5 below it.
		report.tcTitle.setSize(Math.max(300, prefSize.width + 10), prefSize.height);
		report.panHeader.setSize(Math.max(report.panHeader.getSize().width,report.tcTitle.getLocation().x + report.tcTitle.getSize().width), report.tcTitle.getSize().height + report.tcTitle.getLocation().y + 5);

		// Only positive positions naming a managed object rebuild the table; otherwise the plain
		// copy is printed.
		if (iTreeItemPos > 0){
			BaseTreeItem ti = BaseTreeItem.getTreeItem(iTreeItemPos);
			if (ti.isManagableObject()){
				Class repClass = ti.getRepresentedClass();
				BaseActionShowTree actionShowTree = BaseActionShowTree.getAction(iTreeItemPos);
				if (actionShowTree != null){
					int[] arPermittedAttrIds = BasePermission.getPermittedAttributeIds(iTreeItemPos, BaseTreeItem.getActionIdFromClass(iTreeItemPos, BaseActionShowTree.class, null), BaseExplorer.getLoggedUserId());
					BaseActionSelectVisibleColumns actionSelCol = BaseActionSelectVisibleColumns.getAction(iTreeItemPos, "-p");
					// The new tree takes node shift, renderer, ids and odd-row coloring from the
					// source table, then gets row controls for the permitted attributes and any
					// changed columns from the column-selection action.
					reportTable = GuiTree.createTree();
					((IGuiTree) reportTable).setNodeShift(((IGuiTree) table).getNodeShift());
					reportTable.setRenderer(table.getRenderer());
					((IGuiTree) table).copyIdsTo((IGuiTree) reportTable);
					reportTable.setOddRowColoring(table.getOddRowColoring());

					actionShowTree.fillRowControls(reportTable, BaseExplorer.getDbConn().getObjects(BaseAttribute.class, arPermittedAttrIds), false, actionSelCol == null ? null : actionSelCol.getChangedAttrIds());
				}
				// With a selection, the rebuilt tree is filled by a search over a new instance of
				// the represented class, the selected ids and the source table's sort order.
				if (selIds.length > 0){
					Hashtable ht = new Hashtable();
					ht.put("", repClass.newInstance());
					ht.put(".", selIds);
					ht.put("sys s", table.getSortedBy());
					BaseActionShowTree.fillSearchResult(ht, (IGuiTree) reportTable, false, true);
				}
				int[] arAllIds = ((IGuiTree) table).getChildIds(0, true, true);
				if (arAllIds.length > 0){
					Hashtable ht = new Hashtable();
					ht.put("", repClass.newInstance());
					ht.put(".", arAllIds);
					BaseExplorer.getDbConn().getObjects(repClass, BaseExplorer.getDbConn().search(ht));
				}
				BaseActionSetFilter filterAction = BaseActionSetFilter.getAction(iTreeItemPos);
				if (filterAction != null){
					// A non-empty date filter is appended in parentheses, so filter X yields
					// "Title (X)"; an empty one leaves the title unchanged.
					String sDateFilter = filterAction.getDateFilter();
					if (sDateFilter.length() > 0)
						sDateFilter = new StringBuffer(" (").append(sDateFilter).append(")").toString();
					report.tcTitle.setText(report.tcTitle.getText() + sDateFilter);
				}

				reportTable.setBorderVisible(false);
				reportTable.getRowParent().setLocation(0, 14);
			}
		}
		report.panBase.add(reportTable);
		// The table sits 20 px from the left and 2 px below the header, filling the remaining base
		// height less 10.
		reportTable.setLocation(20, report.panHeader.getLocation().y + report.panHeader.getSize().height + 2);
		reportTable.setSize(reportTable.getMaxWidth(), report.panBase.getSize().height - report.panHeader.getLocation().y - report.panHeader.getSize().height - 10);

		int iOldWidth = report.getSize().width;
		// The report only widens, never narrows, to fit the table plus a 20 px right margin.
		int iNewWidth = Math.max(iOldWidth, reportTable.getSize().width + reportTable.getLocation().x + 20);
		report.setSize(iNewWidth, report.getSize().height);

		int iHeightToAdd;
		// Requiring iOldWidth > 0 keeps the portrait division below from dividing by zero.
		if (iOldWidth > 0  &&  reportTable.getSize().width > 0  &&  reportTable.getSize().height > 0){
			if (ReportGuiFrame.isLandscape(report)){  //landscape
				// Landscape targets a height of table width / 1.5: a 900 wide table wants 600, so
				// a 500 high report gains 100.
				if (report.getSize().height < reportTable.getSize().width / 1.5){
					iHeightToAdd = (int) (reportTable.getSize().width / 1.5 - report.getSize().height);
					if (iHeightToAdd > 0){
						reportTable.setSize(reportTable.getSize().width, reportTable.getSize().height + iHeightToAdd);
						report.setSize(iNewWidth, report.getSize().height + iHeightToAdd);
					}
				}
			}
			else{	//portrait
					// Portrait keeps the aspect ratio in integer arithmetic: widening 600 to 800
					// with height 900 adds 200 * 900 / 600 = 300.
					iHeightToAdd = (iNewWidth - iOldWidth) * report.getSize().height / iOldWidth;
					if (iHeightToAdd > 0){
						reportTable.setSize(reportTable.getSize().width, reportTable.getSize().height + iHeightToAdd);
						report.setSize(iNewWidth, report.getSize().height + iHeightToAdd);
					}
			}
		}

		report.doLayout();
		reportTable.redrawAllRows();
		reportTable.doLayout();
		reportTable.hideScrollbars();
		reportTable.flushRedraw();

		final IGuiTable finalTable = reportTable;
		// Bounds are captured after layout so pages after the first can undo the header shift made
		// on page 0.
		final Rectangle defaultTableBounds = ((Component) reportTable).getBounds();

		IGuiContainer w = ReportGuiFrame.getReportFrame(BaseExplorer.getExplorerTree(), new ReportGuiFrame.AbstractReportProducer(){
			private transient VectorOfObjects vecShownPages = new VectorOfObjects();
			private transient int iPos = 0, iMaxPage = 0;
			public IGuiContainer getPage(int iPage, Object[] selObjects) throws Exception{
				// Once every row has been shown, the total page count is final, so all recorded
				// pages get their labels rewritten and null ends paging.
				if (iPos >= finalTable.getIdsCount()  &&  iPage !=0){
					for (int i = 0; i < vecShownPages.size(); i++){
						setPageNumber(i);
					}
					return null;
				}

				if (contHeader != null){
					// On page 0 the header takes the table's place and the table moves down and
					// shrinks by the header height plus 10.
					if (iPage == 0){
						contHeader.setLocation(finalTable.getLocation().x, finalTable.getLocation().y);
						report.panBase.add(contHeader);

						int iHeightToAdd = contHeader.getSize().height + 10;
						finalTable.setSize(finalTable.getSize().width, finalTable.getSize().height - iHeightToAdd);
						finalTable.setLocation(finalTable.getLocation().x, contHeader.getLocation().y + iHeightToAdd);
					}
					else{
						((Component) finalTable).setBounds(defaultTableBounds);
					}
					finalTable.doLayout();
				}
				iMaxPage = Math.max(iMaxPage, iPage + 1);
				// Each page shows rows starting at iPos; iPos then advances by the visible row
				// count so the next page continues where this one ended.
				finalTable.setFirstVisibleItem(iPos, false);
				finalTable.flushRedraw();

				// The table is fitted to its content width plus 10 and capped at its maximum
				// height; the page is at least 600 wide and never narrower than the header.
				finalTable.setSize(finalTable.getMaxWidth() + 10, Math.min(finalTable.getSize().height, finalTable.getMaxHeight()));
				int iWidth = Math.max(Math.max(600, finalTable.getLocation().x + finalTable.getSize().width + 20), report.panHeader.getSize().width);
				report.panBase.setSize(iWidth, report.panBase.getSize().height);
				report.panBase.getParent().setSize(iWidth, report.panBase.getSize().height);
				report.panHeader.setSize(iWidth - report.panHeader.getLocation().x, report.panHeader.getSize().height);
				report.labPage.setLocation(report.panBase.getSize().width - report.labPage.getSize().width - 20, report.labPage.getLocation().y);
				report.tcTitle.setSize(report.panHeader.getSize().width - report.tcTitle.getLocation().x - 10, report.tcTitle.getSize().height);

				iPos += finalTable.getVisibleItemCount(false);
				report.labPage.setText(new StringBuffer().append("Page ").append(iPage + 1).toString());

				GuiContainer.setBackgroundTransparencyRecursively(finalTable, 0);
				if (pageProcessor != null)
					pageProcessor.process(report);
				return report;
			}
			// Writes "Page n / max" plus the server print time on the recorded page n; max is only
			// final after the last call to getPage.
			private void setPageNumber(int iPage){
				((ManagableReport) vecShownPages.elementAt(iPage)).labPage.setText(new StringBuffer().append("Page ").append(iPage + 1).append(" / ").append(iMaxPage).append(sellefen.util.Compiler.NEW_LINE).append("(printed ").append(sellefen.util.Compiler.getDateFormat("dd.MM.yyyy, EEE, HH:mm").format(BaseExplorer.getServerTime())).append(")").toString());
			}
			public void onShowingPage(IGuiContainer cont, int iPage) {
				// Pads the list with nulls so a page index can be stored even when it skips ahead.
				if (iPage >= vecShownPages.size())
					vecShownPages.addElements(new Object[iPage - vecShownPages.size() + 1]);
				vecShownPages.setElementAt(cont, iPage);
				setPageNumber(iPage);
			}
		}, sTitle, null);

		BaseExplorer.managePositions("print", w, iTreeItemPos);
	}

  // manages tree for printing
  public static IGuiTree getTreeForPrinting(String[] arLabels, byte[] arTypes, int[] arWidths) throws Exception{
    // Each label becomes a synthetic attribute; a one-element width or type array applies to every
    // column, and the field name is the column index, so columns are named "0", "1" and so on.
    IGuiTree tree = GuiTree.createTree();
    tree.setOddRowColoring(true);
    BaseAttribute[] arAttr = new BaseAttribute[arLabels.length];
    for (int i = 0; i < arAttr.length; i++){
      BaseAttribute attr = new BaseAttribute();
      attr.sLabel = arLabels[i];
      attr.iWidthInList = arWidths.length == 1 ? arWidths[0] : arWidths[i];
      attr.iTypePos = arTypes.length == 1 ? BaseAttributeType.getAttributeTypePos(arTypes[0]) : BaseAttributeType.getAttributeTypePos(arTypes[i]);
      attr.sFieldName = new StringBuffer().append(i).toString();
			arAttr[i] = attr;
		}
	  tree.getTemplateRow().setSize(tree.getTemplateRow().getSize().width, 18);
		new BaseActionShowTree().fillRowControls(tree, arAttr, false);
		// Matches the 14 px row offset used for the rebuilt report tree.
		tree.getRowParent().setLocation(0, 14);

		return tree;
	}
}
