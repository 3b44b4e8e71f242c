/*
 * Deletes the objects selected in the tree of the currently selected managable item. It asks the
 * user to confirm, checks any conditioned permissions of the action, then removes the objects from
 * the database, the tree and the read state, and reports a status line. run drives this whole
 * flow. delete is the protected step that only removes the rows, so a subclass can change how
 * objects are removed while confirmation, permission checks and tree updates stay the same.
 */
package jalrenix.base.actions;

import sellefen.gui.MessageBox;
import sellefen.util.HandledException;

import jalrenix.base.BaseObjectWithChilds;
import jalrenix.base.BasePermission;
import jalrenix.base.BaseTreeItem;
import jalrenix.base.client.BaseExplorer;

import java.util.Hashtable;

public class BaseActionDelete
implements Runnable
{
	public void run()
	{
		try
		{
			int iActionId = BaseExplorer.getExplorerTree().getFirstSelectedId();
			int iManagableId = BaseActionShowTree.getSelectedManagableItemId();
			BaseTreeItem managableTreeItem = BaseTreeItem.getTreeItem(iManagableId);
			int[] idsToDelete = BaseActionShowTree.getSelectedTreeIds(iManagableId, true, true, true);
			if (MessageBox.messageConfirmed("Remove "+idsToDelete.length+" "+(idsToDelete.length == 1 ? "object" : "objects")+"?"+'\n'+'('+managableTreeItem.sName+')', BaseActionShowTree.getAction(iManagableId).getTree()))
			{
				int[] arConditionedPermissionIds = jalrenix.base.BasePermission.getConditionedPermissionIds(iActionId);
				// Permission checks run only when the selected action has conditioned permissions;
				// otherwise deletion goes straight ahead.
				if (arConditionedPermissionIds.length > 0)
				{
					// One object is loaded and checked directly. For several objects, a search is
					// limited to the ids and given the permission conditions. If it returns fewer
					// rows than there are ids, at least one object is denied, so 5 selected with 4
					// found throws "Permission denied" and nothing is deleted.
					if (idsToDelete.length == 1)
						BasePermission.checkConditionedPermissionDenied(arConditionedPermissionIds, iManagableId, (BaseObjectWithChilds) BaseExplorer.getDbConn().getObject(managableTreeItem.getRepresentedClass(), idsToDelete[0]));
					else
					{
						Hashtable ht = new Hashtable();
						ht.put("", managableTreeItem.getNewClassInstance());
						ht.put(".", idsToDelete);
						BasePermission.fillConditionedPermission(iManagableId, ht, arConditionedPermissionIds, true);
						if (BaseExplorer.getDbConn().search(ht).length < idsToDelete.length)
							throw new HandledException("Permission denied");
					}
				}
				// The unique name and the object are read before delete runs, so the status text
				// and the linked-object refresh describe the object as it was before removal.
				String sUniqueName = (idsToDelete.length == 1 ? sellefen.util.Compiler.NEW_LINE+BaseActionAddEdit.getUniqueName(iManagableId, idsToDelete[0]) : "");
				Object oToDelete = (idsToDelete.length == 1 ? BaseExplorer.getDbConn().getObject(managableTreeItem.getRepresentedClass(), idsToDelete[0]) : null);
				delete(managableTreeItem.getRepresentedClass(), idsToDelete);
				BaseActionShowTree action = BaseActionShowTree.getAction(iManagableId);
				action.getTree().removeIds(idsToDelete);
				action.ad.setIsRead(idsToDelete, false);
				BaseExplorer.showStatus("Deleted "+idsToDelete.length+" object"+(idsToDelete.length == 1 ? "" : "s")+" ("+managableTreeItem.sName+')'+sUniqueName);
				// Linked objects are refreshed only after a single-object delete, because
				// oToDelete stays null for several objects.
				if (oToDelete != null)
					BaseActionAddEdit.refreshLinkedObjects(oToDelete);
			}
		}
		catch (Exception ex)
		{
			// Any failure, including the permission exception thrown before delete, ends up in the
			// status line instead of propagating.
			BaseExplorer.showStatus(ex);
		}
	}

	/**
	 * Overridable hook that performs only the database removal for the given class and ids.
	 */
	protected void delete(Class classOfObjects, int[] idsToDelete)
	throws Exception
	{
		BaseExplorer.getDbConn().delete(classOfObjects, idsToDelete);
	}
}
