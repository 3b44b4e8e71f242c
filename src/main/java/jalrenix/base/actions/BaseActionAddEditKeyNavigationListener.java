/*
 * Key handler attached to the components of a detail row, which acts on key release. Enter commits
 * the focused field by sending it a synchronous focus-lost event, then saves the row unless the
 * action has flagged an error. F5 reloads all rows. Alt with Right or Left expands or collapses
 * the detail tree, for attributes with a positive id. Up and Down without Ctrl move focus between
 * fields. The caret position saved at the previous release lets the arrows move inside multi-line
 * text before they leave it.
 */
package jalrenix.base.actions;

import sellefen.gui.GuiContainer;
import sellefen.gui.IGuiTextComponent;

import jalrenix.base.BaseAttribute;
import jalrenix.base.client.BaseExplorer;

import java.awt.event.KeyAdapter;

class BaseActionAddEditKeyNavigationListener extends KeyAdapter {

	final private BaseActionAddEditRecursiveKeyListener parent;
	final private BaseAttribute attr;
	/**
	 * Caret position saved after the previous key release on a text component, used to tell
	 * whether an arrow key moved the caret.
	 */
	private int iOldCarretPos;
	
	BaseActionAddEditKeyNavigationListener(BaseActionAddEditRecursiveKeyListener parent, BaseAttribute attr){
		this.parent = parent;
		this.attr = attr;
		this.iOldCarretPos = 0;
	}
	
	public void keyPressed(java.awt.event.KeyEvent e){		
	}
	
	public void keyReleased(java.awt.event.KeyEvent e){
		try{ 	        
	        if(e.getKeyCode() == java.awt.event.KeyEvent.VK_ENTER){                    	
				//for all change any events from fields
                ((GuiContainer)e.getComponent()).processEventSynchron(new java.awt.event.FocusEvent(e.getComponent(), java.awt.event.FocusEvent.FOCUS_LOST));

				if(!parent.action.bHasError)
		        	parent.action.enterClickedOnRow();
		        
		        // The error flag is cleared after every Enter, so the next Enter tries to save
		        // again.
		        parent.action.bHasError = false;
		    }else if(e.getKeyCode() == java.awt.event.KeyEvent.VK_F5)
		    	parent.action.refreshAllRows();		    	
		    else if(GuiContainer.isAltDown() && attr.getId() > 0){
		        if(e.getKeyCode() == java.awt.event.KeyEvent.VK_RIGHT)
		        	parent.action.detailTree.setExpanded(parent.action.detailTree.getChildIds(0, true, true), true);
		        else if(e.getKeyCode() == java.awt.event.KeyEvent.VK_LEFT)
		        	parent.action.detailTree.setExpanded(parent.action.detailTree.getIds(), false);
		    }else{	
				boolean bIsDown = e.getKeyCode() == java.awt.event.KeyEvent.VK_DOWN;
				boolean bIsUp = e.getKeyCode() == java.awt.event.KeyEvent.VK_UP;							
				//with ctrl, you mean move in component
				if((bIsDown || bIsUp) && !GuiContainer.isControlDown()){									
					boolean bCancel = false;
					//if at a text comp, check if moved out of or inside the text comp
					if(e.getComponent() instanceof IGuiTextComponent){
						IGuiTextComponent tc = (IGuiTextComponent)e.getComponent();
						// If the caret moved, the arrow was used inside the text and focus stays;
						// for example, the caret was at 5 before Down and at 12 after. If the
						// caret did not move, it was already at the edge, so focus moves on.
						if (tc.getCaretPosition() != iOldCarretPos)
							bCancel = true;
					}
					if(!bCancel){
						if(bIsDown)
							e.getComponent().transferFocus();
						else if(bIsUp)
							e.getComponent().transferFocusBackward();
					}
				}
			}
			// Saved after every key release, including Enter and F5, so the next arrow key
			// compares against the current caret.
			if(e.getComponent() instanceof IGuiTextComponent)
				iOldCarretPos = ((IGuiTextComponent)e.getComponent()).getCaretPosition();	        
		}catch(Exception ex){
			BaseExplorer.showStatus(ex);
		}		    	        
	}
}
