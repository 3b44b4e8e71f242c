/*
 * Links a text field to a record of another class. Focus loss turns the typed text into a record
 * id by searching the database. F3, F5 or a right-click let the user pick the record from a tree
 * or show the current one. Each resolution stores the id into attr on objectDetails, redraws the
 * field, shows butOut only for ids above 0 and notifies the edit action. bMustHide is shared with
 * the tree listener that getFromList installs and that calls back into it.
 */
package jalrenix.base.actions;

import sellefen.db.client.DatabaseConnection;
import sellefen.gui.GuiContainer;
import sellefen.gui.IGuiContainer;
import sellefen.gui.IGuiTextComponent;
import sellefen.gui.IGuiTree;
import sellefen.util.HandledException;
import sellefen.util.ThreadsPool;
import sellefen.util.VectorOfIntegers;

import jalrenix.base.BaseAttribute;
import jalrenix.base.BaseAttributeType;
import jalrenix.base.BasePermission;
import jalrenix.base.BaseTreeItem;
import jalrenix.base.client.BaseExplorer;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Hashtable;

class BaseActionAddEdit$1$LinkedListener extends MouseAdapter implements FocusListener, KeyListener {
	/**
	 * Snapshot taken on focus gain or after a list pick; focusLost does nothing while the text
	 * still equals it.
	 */
	private transient String sOldText;
	/**
	 * Time of the last release that was not a popup trigger, used by mouseReleased to time a
	 * following right-click.
	 */
	private transient long lLastLeftClickTime;
	final BaseActionAddEdit edit;
	private final IGuiTextComponent tc;
	private final BaseAttribute attr;
	private final Object objectDetails;
	private final Class linkedClass;
	private final BaseAttribute linkedAttr;
	private final IGuiContainer labSecond, butOut;
	/**
	 * Set once getFromList has run a filter action; the tree selection listener fills this field
	 * only while it is true.
	 */
	boolean bMustHide;

	BaseActionAddEdit$1$LinkedListener(BaseActionAddEdit actionAddEdit, IGuiTextComponent _tc, BaseAttribute _attr, Object _objectDetails, Class _linkedClass, BaseAttribute _linkedAttr, IGuiContainer _labSecond, IGuiContainer _butOut) {
		edit = actionAddEdit;
		tc = _tc;
		attr = _attr;
		objectDetails = _objectDetails;
		linkedClass = _linkedClass;
		linkedAttr = _linkedAttr;
		labSecond = _labSecond;
		butOut = _butOut;
		sOldText = "";
		bMustHide = false;
	}

	/**
	 * Exceptions go to the status bar instead of escaping the AWT handler.
	 */
	public void keyReleased(KeyEvent e) {
		try {
			if (e.getKeyCode() == KeyEvent.VK_F3) getFromList();
			else if (e.getKeyCode() == KeyEvent.VK_F5) showInTree();
		}
		catch (Exception ex) {
			BaseExplorer.showStatus(ex);
		}
	}

	public void keyPressed(KeyEvent e) { }

	public void keyTyped(KeyEvent e) { }

	public void focusGained(FocusEvent e) {
		sOldText = tc.getText();
	}

	public void focusLost(FocusEvent e) {
		try {
			if (edit.window.isVisible() && !tc.getText().equals(sOldText)) {
				// Blank text clears the link by storing id 0.
				if (tc.getText().trim().length() == 0) {
					attr.setValue(objectDetails, new Integer(0));
				}
				else {
					// A new linked-class instance carries the typed text and serves as the search
					// template under the "" key, with the linked field name under "sys s".
					Object oLinkedObject = linkedClass.newInstance();
					edit.fillObjectFromGui(linkedAttr, oLinkedObject, tc);
					Hashtable ht = new Hashtable();
					ht.put("", oLinkedObject);
					ht.put("sys s", linkedAttr.sFieldName);
					VectorOfIntegers vecPermissionIds = new VectorOfIntegers();
					BaseActionShowTree showTreeAction = BaseActionShowTree.getAction(linkedAttr.iTreeItemPos);
					// Permission ids join the show-tree action's conditional ids, if that action
					// exists, with this edit's conditioned ids before the conditions are added to
					// the search table.
					if (showTreeAction != null) vecPermissionIds.add(showTreeAction.getConditionalPermissionIds());
					vecPermissionIds.add(edit.arConditionedPermissionIds);
					BasePermission.fillConditionedPermission(linkedAttr.iTreeItemPos, ht, vecPermissionIds.getArray(), false);
					int[] arIds = null;
					// For string attributes an exact "=" match is tried first, and "like%" is
					// tried only when that finds nothing. Both searches start from the same saved
					// criteria, so the two conditions never stack.
					if (BaseAttributeType.getAttributeType(linkedAttr.iTypePos).byType == BaseAttributeType.STRING) {
						String sOldCriteria = (String) ht.get("sys c");
						ht.put("sys c", DatabaseConnection.addCriteria(sOldCriteria, linkedAttr.sFieldName+"=", false));
						arIds = BaseExplorer.getDbConn().search(ht);
						if (arIds.length == 0) {
							ht.put("sys c", DatabaseConnection.addCriteria(sOldCriteria, linkedAttr.sFieldName+"like%", false));
							arIds = BaseExplorer.getDbConn().search(ht);
						}
					}
					else {
						arIds = BaseExplorer.getDbConn().search(ht);
					}
					// With no hit, and adding allowed, an add action for the linked item is
					// opened, prefilled with the typed text, and given a save callback that writes
					// the new id back here.
					edit.bHasError = (arIds.length == 0);
					if (edit.bHasError) {
						String sNotFoundMessage = attr.sLabel+" '"+linkedAttr.sLabel+"="+tc.getText()+"' not found";
						if (attr.bIsAddAllowed) {
							int iActionId = BaseTreeItem.getActionIdFromClass(linkedAttr.iTreeItemPos, BaseActionAddEdit.class, "-a");
							if (iActionId > 0) {
								BaseExplorer.getExplorerTree().setSelectedId(iActionId);
								BaseActionAddEdit actionForAdd = (BaseActionAddEdit) (BaseTreeItem.getTreeItem(iActionId).getRepresentedClass().newInstance());
								actionForAdd.run();
								edit.fillObjectFromGui(linkedAttr, actionForAdd.objectDetails, tc);
								actionForAdd.refreshChangedValue(linkedAttr.sFieldName);
								actionForAdd.saveListener = new BaseActionAddEdit$16(this, attr, objectDetails, actionForAdd, tc, labSecond);
							}
						}
						BaseExplorer.showStatus(new HandledException(sNotFoundMessage));
						tc.requestFocus();
					}
					// The first id wins when several match. With none, the link becomes 0 and the
					// text is redrawn from the object.
					int iNewId = arIds.length > 0 ? arIds[0] : 0;
					attr.setValue(objectDetails, new Integer(iNewId));
					edit.fillGuiFromObject(attr, objectDetails, tc);
				}
				// Runs for both the blank and the searched case, so button, change tracking,
				// renderers and second label follow the stored id.
				setButOutVisiblity();
				edit.fieldChanged(attr);
				edit.callRenderers(attr.getId(), tc, true);
				edit.setSecondLinkedText(labSecond, attr);
			}
		}
		catch (Exception ex) {
			BaseExplorer.showStatus(ex);
		}
	}
	
	final void getFromList() throws Exception {
		// A selection of -1 (nothing selected) becomes id 0.
		if (BaseActionShowTree.isManagableVisible(linkedAttr.iTreeItemPos)) { // show in tree & fill in tc internal manner  
			IGuiTree tree = BaseActionShowTree.getVisibleActionRecursively(linkedAttr.iTreeItemPos).getTree();
			final int iSelId = tree.getFirstSelectedId();
			attr.setValue(objectDetails, new Integer(iSelId == -1 ? 0 : iSelId));
			edit.fieldChanged(attr);
			edit.callRenderers(attr.getId(), tc, true);
			edit.setSecondLinkedText(labSecond, attr);
			edit.fillGuiFromObject(attr, objectDetails, tc);
			// Resetting the snapshot keeps the next focus loss from searching again.
			sOldText = tc.getText();
			tc.requestFocus();
			setButOutVisiblity();
		}
		else { // call filter action on main screen and fill in list on upper screen
			int iFilterId = BaseTreeItem.getActionIdFromClass(linkedAttr.iTreeItemPos, BaseActionSetFilter.class, null);
			if (iFilterId > 0) {
				BaseExplorer.getExplorerTree().setSelectedId(iFilterId);
				BaseActionSetFilter filterAction = (BaseActionSetFilter) (BaseTreeItem.getTreeItem(iFilterId).getNewClassInstance());
				// beforeGettingFromList gets the filter action before it runs.
				edit.beforeGettingFromList(attr, filterAction);
				filterAction.run();
				bMustHide = true;
				IGuiTree tree = BaseActionShowTree.getAction(linkedAttr.iTreeItemPos).getTree();
				tree.removeAllIds();
				tree.flushRedraw();
				tree.addListener(new BaseActionAddEdit$17(this, tree, tc));
			}
		}
	}

	public void mouseReleased(MouseEvent e) {
		try {
			if (GuiContainer.isPopupTrigger() && tc.getEditable()) {
				// Example: a left release at 1000 ms and a right release at 1300 ms are 300 ms
				// apart, under 500, so the record is shown in its tree instead of opening the
				// picker.
				if (ThreadsPool.currentTimeMillis() - lLastLeftClickTime < 500) {
					showInTree();
				}
				else {
					getFromList();
				}
			}	
			else {
				lLastLeftClickTime = ThreadsPool.currentTimeMillis();
			} 
		}
		catch (Exception ex) {
			BaseExplorer.showStatus(ex);
		}
	}

	final void showInTree() {
		// Clearing the flag makes the tree listener ignore selections made while showing the
		// record.
		bMustHide = false;
		try {
			BaseActionShowTree.showInTree(linkedAttr.iTreeItemPos, ((Integer) attr.getValue(objectDetails)).intValue(), true);
		}
		catch (Exception ex) {
			BaseExplorer.showStatus(ex);
		}
	}

	final void setButOutVisiblity() throws Exception {
		// The cast requires the attribute value to be an Integer.
		butOut.setVisible(((Integer) attr.getValue(objectDetails)).intValue() > 0);
	}
}
