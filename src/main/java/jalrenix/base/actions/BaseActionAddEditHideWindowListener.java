/*
 * Hides the internal window holding the pressed component as soon as a mouse button goes down on
 * it; the component must be an IGuiContainer.
 */
package jalrenix.base.actions;

import sellefen.gui.IGuiContainer;

class BaseActionAddEditHideWindowListener extends java.awt.event.MouseAdapter{

	final private BaseActionAddEdit action;
	
	BaseActionAddEditHideWindowListener(BaseActionAddEdit action){
		this.action = action;
	}
	 
	public void mousePressed(java.awt.event.MouseEvent e) {
		((IGuiContainer)e.getComponent()).getParentInternalWindow().setVisible(false);
	}
}
