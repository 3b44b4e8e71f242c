/*
 * Focus listener for a detail row. Whenever one of its components gains focus, it stores this row
 * as the action's rowWithFocus and clears the action's bFocusDispatched flag.
 */
package jalrenix.base.actions;

import sellefen.gui.IGuiContainer;

class BaseActionAddEditRowFocusListener extends java.awt.event.FocusAdapter {

	final private BaseActionAddEdit action;
	private final IGuiContainer row;
	
	BaseActionAddEditRowFocusListener(BaseActionAddEdit action, IGuiContainer row){
		this.action = action;
		this.row = row;
	}
	
	public void focusGained(java.awt.event.FocusEvent e){
		//set the last row, where the focus was
		action.rowWithFocus = row;
		action.bFocusDispatched = false;
	}
}
