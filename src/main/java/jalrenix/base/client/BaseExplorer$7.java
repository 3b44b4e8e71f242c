package jalrenix.base.client;

import sellefen.as.client.ConnectionToServer;
import sellefen.gui.GuiContainer;
import sellefen.gui.IGuiContainer;
import sellefen.gui.IGuiTextComponent;
import sellefen.gui.MessageBox;
import sellefen.util.ThreadsPool;

import jalrenix.base.client.controls.LoginPanel;

import java.awt.Component;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * Mouse handler for the login panel. The URL label edits the server URL, on-screen keys type into
 * the focused field, and clicks on the panel background toggle panNumbers.
 */
class BaseExplorer$7 extends MouseAdapter {
	private final LoginPanel loginControl;

	BaseExplorer$7(LoginPanel loginPanel) {
		this.loginControl = loginPanel;
		// Reads as (applet with a login processor) or RSA login, so either case starts with
		// panNumbers expanded.
		if (BaseExplorer.bIsApplet
		   && BaseExplorer.loginProcessor != null ||
		   ConnectionToServer.bRsaLogin) {
			this.switchExpanded();
		}
	}

	private void switchExpanded() {
		// In an applet panNumbers is always shown; otherwise each call flips its visibility.
		boolean bShowNumbers = !this.loginControl.panNumbers.isVisible()
		   || BaseExplorer.bIsApplet;
		this.loginControl.panNumbers.setVisible(bShowNumbers);
		// The parent's height ends at the top of panNumbers when hidden, or at its bottom when
		// shown.
		this.loginControl.panBase.getParent().setSize(
			this.loginControl.panBase.getSize().width,
			this.loginControl.panNumbers.getLocation().y
			   + (bShowNumbers ? this.loginControl.panNumbers.getSize().height : 0));
		this.loginControl.panBase.getParent().doLayout();
		// Only a standalone frame without a login processor is resized, to the panel height plus
		// the frame's top and bottom insets.
		if (!BaseExplorer.bIsApplet && BaseExplorer.loginProcessor == null) {
			BaseExplorer.parentFrame.setSize(BaseExplorer.parentFrame.getSize().width,
				this.loginControl.panBase.getSize().height +
					BaseExplorer.parentFrame.getInsets().top +
					BaseExplorer.parentFrame.getInsets().bottom);
			BaseExplorer.parentFrame.doLayout();
			BaseExplorer.panBase.getParent().doLayout();
		}
		// Centres the login panel in panBase; odd pixel differences round down.
		this.loginControl.setLocation((BaseExplorer.panBase.getSize().width - this.loginControl.getSize().width) / 2, (BaseExplorer.panBase.getSize().height - this.loginControl.getSize().height) / 2);
	}

	public void mouseReleased(MouseEvent mouseEvent) {
		Component guiContainer = mouseEvent.getComponent();
		if (guiContainer == this.loginControl.labUrl) {
			// The input box is anchored to the password field once a username has been typed,
			// otherwise to the username field.
			String sNewUrl = MessageBox.getInput("Connect to:",
				this.loginControl.tcUsername.getText().length() > 0 ? this.loginControl.tcPassword
				   : this.loginControl.tcUsername,
				BaseExplorer.sDbUrl);
			if (sellefen.util.Compiler.isSet(sNewUrl) && !sNewUrl.equals(BaseExplorer.sDbUrl)) {
				BaseExplorer.sDbUrl = sNewUrl;
				this.loginControl.labUrl.setText(BaseExplorer.sDbUrl);
			}
		} else {
			IGuiTextComponent textComp = this.loginControl.tcUsername;
			// Keys go to the password field only while it has focus; otherwise to the username
			// field.
			if (GuiContainer.getContainerWithFocus() == this.loginControl.tcPassword) {
				textComp = this.loginControl.tcPassword;
			}

			// While the target field is not editable, every click except the URL label is ignored.
			if (textComp.getEditable()) {
				if (guiContainer.equals(this.loginControl.labClear)) {
					this.loginControl.tcUsername.setText("");
					if (this.loginControl.tcPassword.isVisible()) {
						this.loginControl.tcPassword.setText("");
					}
					this.loginControl.tcUsername.requestFocus();
				} else if (guiContainer != this.loginControl.panBase && guiContainer.getParent() != this.loginControl.panBase) {
					if (guiContainer.equals(this.loginControl.labTab)) {
						// Swaps between the two fields and puts the caret at the end.
						textComp = textComp == this.loginControl.tcUsername ? this.loginControl.tcPassword
						   : this.loginControl.tcUsername;
						textComp.requestFocus();
						textComp.setCaretPosition(textComp.getText().length());
					} else if (guiContainer.equals(this.loginControl.labEnter)) {
						((Component) textComp).dispatchEvent(new KeyEvent((Component) textComp,
							KeyEvent.KEY_RELEASED, ThreadsPool.currentTimeMillis(), 0, KeyEvent.VK_ENTER, '\n'));
					} else {
						// on-screen key: append the first character of its label
						int iKeyCode = ((IGuiContainer) guiContainer).getText().charAt(0);
						// Always appends at the end of the text, wherever the caret was, so the
						// caret is moved to the end afterwards.
						textComp.setText(new StringBuffer(String.valueOf(textComp.getText())).append((char) iKeyCode).toString());
						textComp.setCaretPosition(textComp.getText().length());
					}
				} else {
					this.switchExpanded();
				}
			}
		}
	}
}
