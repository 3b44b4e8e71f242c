/*
 * Handles mouse releases for an attachment field while tc is editable. A release on labChoose is
 * copied to tc's first child component. Any other release may wrap the attachment bytes with a
 * password. The wrapped form is a serialized pair of the password's MD5 and the original bytes.
 */
package jalrenix.base.actions;

import sellefen.gui.GuiContainer;
import sellefen.gui.IGuiContainer;
import sellefen.gui.IGuiTextComponent;
import sellefen.gui.MessageBox;
import sellefen.util.HandledException;
import sellefen.util.ObjectSerializer;

import jalrenix.base.BaseAttribute;
import jalrenix.base.client.BaseExplorer;

import java.awt.Component;
import java.awt.event.FocusEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class BaseActionAddEdit$25 extends MouseAdapter {
	final BaseActionAddEdit edit;
	private final IGuiTextComponent tc;
	private final IGuiContainer labChoose;
	private final BaseAttribute attr;

	BaseActionAddEdit$25(BaseActionAddEdit actionAddEdit, IGuiTextComponent _tc, IGuiContainer _labChoose, BaseAttribute _attr) {
		edit = actionAddEdit;
		tc = _tc;
		labChoose = _labChoose;
		attr = _attr;
	}

	public void mouseReleased(MouseEvent e) {
		if (tc.getEditable()) {
			if (e.getComponent() == labChoose) {
				// The copy names the child as its source so the child receives it as its own
				// event.
				tc.getComponent(0).dispatchEvent(new MouseEvent(tc.getComponent(0), e.getID(), e.getWhen(), e.getModifiers(), e.getX(), e.getY(), e.getClickCount(), e.isPopupTrigger()));
			}
			else {
				try {
					((GuiContainer) tc).processEventSynchron(new FocusEvent((Component) tc, FocusEvent.FOCUS_LOST));
					String sCurPath = (String) attr.getValue(edit.objectDetails);
					if (sCurPath != null && sCurPath.length() > 0) {
						byte[] arBytes = edit.objectDetails.getAttachmentBytes(attr.sFieldName);
						if (arBytes != null && arBytes.length > 0) {
							// Bytes are wrapped only when getDecripted returns null for them;
							// otherwise the status bar reports them as already encrypted.
							if (BaseActionAddEdit.getDecripted(arBytes) == null) {
								String sPassword = MessageBox.getInput("Password");
								// A cancelled or empty password leaves the bytes unchanged.
								if (sPassword != null && sPassword.length() > 0) {
									edit.setAttachmentBytes(attr, new ObjectSerializer().serializeObject(new Object[] {sellefen.util.Compiler.getMD5(sPassword), arBytes}));
									edit.refreshChangedValue(attr.sFieldName);
								}
							}
							else {
								BaseExplorer.showStatus(new HandledException(attr.sLabel+" already encrypted."));
							}
						}
					}
				}
				catch (Exception ex) {
					BaseExplorer.showStatus(ex);
				}
			}
		}
	}
}
