/*
 * Customizes the add/edit dialog for internal emails. In edit mode the dialog is read-only.
 * Opening an unread email addressed to the logged user marks it read, and an attachment row gets a
 * "Show" link that opens either the linked tree item or the stored attachment. A new email gets
 * the logged user as sender, with the date, sender and state fields hidden, and it becomes a reply
 * when exactly one email from another user is selected. Pressing Enter refuses an email addressed
 * to oneself, saves through the base class and then refreshes the tree search.
 */
package jalrenix.base.actions;

import sellefen.gui.GuiContainer;
import sellefen.gui.IGuiContainer;
import sellefen.gui.IGuiTextComponent;
import sellefen.util.Compiler;
import sellefen.util.HandledException;

import jalrenix.base.BaseAttribute;
import jalrenix.base.BaseInternalEmail;
import jalrenix.base.BaseTreeItem;
import jalrenix.base.BaseUser;
import jalrenix.base.client.BaseExplorer;

import java.awt.Component;
import java.awt.Container;

public class BaseActionAddEditInternalEmail extends BaseActionAddEdit {
		
	protected void fillDetailRow(IGuiContainer panRow, BaseAttribute attr) throws Exception{
		super.fillDetailRow(panRow, attr);
		if(isEdit()){
			IGuiTextComponent tc = getTextComponentRecursively((Component)panRow);
			// Only attachment rows that have at least three components get a link, and the third
			// component is used as the clickable label.
			if(tc != null && attr.bIsAttachment && panRow.getComponentCount() > 2){
				IGuiContainer lab = (IGuiContainer)panRow.getComponent(2);
				BaseInternalEmail curEmail = (BaseInternalEmail)objectDetails;
				// A positive linked tree item position means the email points to a managed object,
				// so the text field shows that object's translated name and the label opens it in
				// the tree. Otherwise, non-empty text means a stored attachment, and an empty
				// field hides the label.
				if(curEmail.iLinkedTreeItemPos > 0){
					BaseTreeItem linkedItem = BaseTreeItem.getTreeItem(curEmail.iLinkedTreeItemPos);
					if(linkedItem.isManagableObject()){
						tc.setText(GuiContainer.getTranslatedDefault(linkedItem.sName));
						lab.setText("Show");
						lab.setListener(new BaseActionAddEditInternalEmailShowListener(this, curEmail));
					}
				}else if(tc.getText().length()>0){
					lab.setText("Show");
					BaseActionShowTree.addShowAttachmentListener(lab, BaseInternalEmail.getInternalEmail(selIds[0]), attr.sFieldName);
				}else
					lab.setVisible(false);
			}
		}
	}				
	
	protected boolean isReadOnly(){
		return isEdit();
	}

	/**
	 * Depth-first search that checks the component itself before its children, in order, and
	 * returns the first IGuiTextComponent it finds, or null when there is none.
	 */
	private IGuiTextComponent getTextComponentRecursively(Component parent){
		if(parent instanceof IGuiTextComponent)
			return (IGuiTextComponent)parent;
		else if(parent instanceof Container){
			Component[] childs = ((Container)parent).getComponents();
			for(int i=0; i<childs.length;i++){
				IGuiTextComponent curTextComp = getTextComponentRecursively(childs[i]);
				if(curTextComp != null)
					return curTextComp;
			}
			return null;
		}else
			return null;
	}
					
	protected void prepareObjectToShow(Object objectToShow) throws Exception{
		super.prepareObjectToShow(objectToShow);
		BaseInternalEmail curEmail = (BaseInternalEmail)objectToShow;
		if(!isEdit()){
			setAttributeVisible("date", false);
			setAttributeVisible("iSenderUserPos", false);
			setAttributeVisible("iInternalEmailStateType", false);
			curEmail.iSenderUserPos = BaseExplorer.getLoggedUserId();
			// With exactly one selected email that came from someone else, the new email is filled
			// in as a reply. The receiver becomes the original sender and the subject gets a "Re:
			// " prefix. The text begins with a new line, then the original date, the sender's name
			// and a colon, another new line, and the original text.
			if(selIds.length==1){
				BaseInternalEmail selEmail = BaseInternalEmail.getInternalEmail(selIds[0]);
				if(selEmail.iSenderUserPos!=BaseExplorer.getLoggedUserId()){
					curEmail.iReceiverUserPos = selEmail.iSenderUserPos;
					curEmail.sSubject = new StringBuffer("Re: ").append(selEmail.sSubject).toString();
					curEmail.sText = new StringBuffer(String.valueOf(Compiler.NEW_LINE)).append(Compiler.formatDateTime(selEmail.date, true)).append( " ").append( BaseUser.getUser(selEmail.iSenderUserPos).sName).append(":").append(Compiler.NEW_LINE).append(selEmail.sText).toString();
				}
			}
		}else if(selIds.length==1 && !curEmail.bIsRead && curEmail.iReceiverUserPos==BaseExplorer.getLoggedUserId()){
			// Opening one's own unread email flags it as read and stores only that field; a failed
			// update is shown in the status line and the dialog still opens.
			curEmail.bIsRead = true;
			try{
				curEmail.update("bIsRead");
			}catch(Exception ex){
				BaseExplorer.showStatus(ex);
			}
		}
		
	}

	protected void enterClickedOnRow() throws Exception{
		//check if sender <>  receiver
		BaseInternalEmail email = (BaseInternalEmail)objectDetails;				
		// The check runs before the base save, so a self-addressed email is never stored.
		if(email.iReceiverUserPos == BaseExplorer.getLoggedUserId()) 
			throw new HandledException("Sender = Receiver");
				
		super.enterClickedOnRow();
		//refresh treeView
		BaseActionShowTree.getAction(iManagableId).doSearch(false);
	}
	
}
