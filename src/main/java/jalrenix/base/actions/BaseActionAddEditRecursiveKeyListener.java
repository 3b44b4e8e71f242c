/*
 * Creates one BaseActionAddEditKeyNavigationListener for an attribute and attaches it to every
 * component under the row's base container. process attaches that same listener to any further
 * container it is given, so all of them share its saved caret position.
 */
package jalrenix.base.actions;

import sellefen.gui.GuiContainer;
import sellefen.gui.IGuiContainer;
import sellefen.util.IProcessorWithoutReturn;

import jalrenix.base.BaseAttribute;

import java.awt.event.KeyAdapter;

class BaseActionAddEditRecursiveKeyListener implements IProcessorWithoutReturn{
	
	final BaseActionAddEdit action;	
	KeyAdapter keyListener;
	
	BaseActionAddEditRecursiveKeyListener(BaseActionAddEdit action, IGuiContainer panBase, BaseAttribute attr){
		this.action = action;
		keyListener = new BaseActionAddEditKeyNavigationListener(this, attr);		
		GuiContainer.setListenerRecursively(panBase, keyListener);
	}
	
	public void process(Object obj){
		GuiContainer.setListenerRecursively((IGuiContainer)obj, keyListener);
	}
}
