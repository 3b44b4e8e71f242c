/*
 * Asks for a filter, generates relational database meta information for the selected objects, and
 * shows the generated ids in a tree. Cancelling the input returns null and does nothing, while an
 * empty filter runs without filtering.
 */
package jalrenix.base.actions;

import sellefen.gui.MessageBox;

import jalrenix.base.BaseRelationalDb;
import jalrenix.base.BaseRelationalDbColumn;
import jalrenix.base.BaseRelationalDbTable;
import jalrenix.base.BaseTreeItem;
import jalrenix.base.client.BaseExplorer;

public class BaseActionGenerateRelationalDbInfo
implements Runnable
{
	public void run()
	{
		try
		{
			int iSelManagablePos = BaseActionShowTree.getSelectedManagableItemId();
			int[] arSelPos = BaseActionShowTree.getSelectedTreeIds(iSelManagablePos, false, true, true);
			String sFilter = MessageBox.getInput("Filter (empty = without filter)");
			if (null != sFilter)
			{
				Class clSelected = BaseTreeItem.getTreeItem(iSelManagablePos).getRepresentedClass();
				int[] arGeneratedIds = generateMetaInfo(clSelected, arSelPos, sFilter);
				// The tree is opened only when something was generated, but the completion status
				// is shown either way.
				if (arGeneratedIds.length > 0)
				{
					Class clToShow = BaseRelationalDbTable.class;
					// Generated rows are shown as tables, or as columns when tables were the
					// selection.
					if (clSelected.equals(BaseRelationalDbTable.class))
						clToShow = BaseRelationalDbColumn.class;
					BaseActionShowTree.showInTree(BaseTreeItem.getManagableIdFromClass(clToShow), arGeneratedIds, true);
				}
				BaseExplorer.showStatus("Generation complete");
			}
		}
		catch (Exception ex)
		{
			BaseExplorer.showStatus(ex);
		}
	}
	/**
	 * Runs the generation directly on the server, or sends the same three arguments over RMI from
	 * a client.
	 */
	public int[] generateMetaInfo(Class clSelected, int[] arSelPos, String sFilter)
	throws Exception
	{
		if (BaseExplorer.bIsRunningOnServer) return BaseRelationalDb.generateMetaInfo(clSelected, arSelPos, sFilter);
		else return (int[]) BaseExplorer.getRMIClient().call(clSelected, arSelPos, sFilter);
	}
}
