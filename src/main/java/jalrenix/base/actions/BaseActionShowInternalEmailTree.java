/*
 * Customizes the internal email tree: it lists the newest emails first, dims every row except
 * unread emails addressed to the logged user, and limits searches to that user's emails. Each
 * override calls its superclass method first and then adjusts the result. The search override
 * relies on the superclass having stored an email template object under the key "" in the
 * hashtable.
 */
package jalrenix.base.actions;

import sellefen.db.client.DatabaseConnection;
import sellefen.gui.GuiContainer;
import sellefen.gui.IGuiContainer;
import sellefen.gui.IGuiTable;

import jalrenix.base.BaseInternalEmail;
import jalrenix.base.client.BaseExplorer;

import java.awt.Component;
import java.util.Hashtable;

public class BaseActionShowInternalEmailTree extends BaseActionShowTree
{
	protected void initAction(int iManagableId, int iActionItemId) throws Exception
	{
		super.initAction(iManagableId, iActionItemId);
		/**
		applying the special sorting
		*/
        getTree().setSortedBy("!date"); //first the latest 
	}

	/**
	 * render record at table; it is shown dimmed unless it is an unread email received by the logged user
	 */
	public void render(IGuiContainer panRow, IGuiTable table, int iId)
	{
		super.render(panRow, table, iId);
		try
		{
			BaseInternalEmail curEmail = BaseInternalEmail.getInternalEmail(iId);

			Component compRow = (Component) panRow;
			// Normal foreground is kept only when the logged user is the receiver and the email is
			// unread; otherwise the whole row, children included, is drawn 50% brighter.
			GuiContainer.setForegroundRecursively(
				compRow,
				curEmail.iReceiverUserPos == BaseExplorer.getLoggedUserId()
					&& !curEmail.bIsRead
					? GuiContainer.COLOR_OF_FOREGROUND
					: GuiContainer.getBrighterInPercent(GuiContainer.COLOR_OF_FOREGROUND, 50));
		}
		catch (Exception ex)
		{
			// If loading the email fails, the status is shown and the row keeps the look that
			// super.render gave it.
			BaseExplorer.showStatus(ex);
		}
	}
	public void prepareSearchHashtable(Hashtable ht, boolean bIgnoreFilter) throws Exception
	{
		super.prepareSearchHashtable(ht, bIgnoreFilter);

		//show only my emails
		BaseInternalEmail curEmail = ((BaseInternalEmail) ht.get(""));
		// Both sender and receiver are set to the logged user on the template; if the superclass
		// put nothing under "", this throws NullPointerException.
		curEmail.iSenderUserPos = BaseExplorer.getLoggedUserId();
		curEmail.iReceiverUserPos = BaseExplorer.getLoggedUserId();

		// The extra condition is merged into any existing "sys c" criteria instead of replacing
		// it.
		ht.put(
			"sys c",
			DatabaseConnection.addCriteria(
				(String) ht.get("sys c"),
				"((iSenderUserPos and bDeletedBySender) or (iReceiverUserPos and bDeletedByReceiver))",
				false));

	}
}
