/*
 * Runs login from the login panel. The constructor can split a combined "user password" value and
 * log in at once, then starts AutoLoginTask for a password on stdin. Enter in a field calls login.
 * login validates the fields, opens a connection, resolves the user id into arNewUserId, replaces
 * the global connection and removes the panel. On failure it reopens the fields for another try.
 */
package jalrenix.base.client;

import sellefen.db.client.DatabaseConnection;
import sellefen.gui.IGuiTextComponent;
import sellefen.gui.MessageBox;
import sellefen.util.ThreadsPool;

import jalrenix.base.BaseObjectWithChilds;
import jalrenix.base.BaseUser;
import jalrenix.base.client.controls.LoginPanel;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.net.ConnectException;

class LoginKeyListener extends KeyAdapter {
	private final LoginPanel loginControl;
	/**
	 * One-element array shared with the creator. login writes the resolved user id into index 0.
	 */
	private final int[] arNewUserId;

	LoginKeyListener(LoginPanel loginControl, int[] arNewUserId) {
		this.loginControl = loginControl;
		this.arNewUserId = arNewUserId;

		// Example: "alice secret" gives username "alice" and password "secret". A leading space
		// (index 0) is not treated as a separator.
		if (BaseExplorer.sPassword != null && BaseExplorer.sPassword.indexOf(" ") > 0) { // username and password given together, separated by a space
			BaseExplorer.sUsername = BaseExplorer.sPassword.substring(0, BaseExplorer.sPassword.indexOf(" "));
			BaseExplorer.sPassword = BaseExplorer.sPassword.substring(BaseExplorer.sUsername.length()).trim();
			loginControl.tcUsername.setText(BaseExplorer.sUsername);
			loginControl.tcPassword.setText(BaseExplorer.sPassword);
			login();
		}
		ThreadsPool.runOnes(new AutoLoginTask(this, loginControl));
	}

	public void keyPressed(KeyEvent e) {
		// Space in the username field moves focus to the password field and trims the username.
		if (e.getKeyCode() == KeyEvent.VK_SPACE && e.getComponent() == loginControl.tcUsername) {
			loginControl.tcPassword.requestFocus();
			loginControl.tcUsername.setText(loginControl.tcUsername.getText().trim());
		}
	}

	public void keyReleased(KeyEvent e) {
		if (e.getKeyCode() == KeyEvent.VK_ENTER) {
			BaseExplorer.showStatus("");
			// Before logging in, the optional loginProcessor is handed the username field.
			if (BaseExplorer.loginProcessor != null) {
				BaseExplorer.loginProcessor.process(loginControl.tcUsername);
			}
			login();
		} else if (e.getKeyCode() == KeyEvent.VK_TAB) {
			((IGuiTextComponent)e.getComponent()).selectAll();
		}
	}

	final void login() {
		DatabaseConnection newDbConn = null;
		try {
			// The fields stay locked after success. They are made editable again only in the
			// failure path.
			loginControl.tcUsername.setEditable(false); // disable further input
			loginControl.tcPassword.setEditable(false);
			if (loginControl.tcUsername.getText().trim().length() == 0) {
				throw new sellefen.util.HandledException("Username not filled");
			}
			if (loginControl.tcPassword.getText().trim().length() == 0) {
				throw new sellefen.util.HandledException("Password not filled");
			}
			(loginControl.getParent() == null ? BaseExplorer.panBase : loginControl.labUrl)
					.setText("Logging in... Please wait.");
			BaseExplorer.sUsername = loginControl.tcUsername.getText().trim();
			BaseExplorer.sPassword = loginControl.tcPassword.getText();
			// The stored password keeps its spaces, but the trimmed value is the one sent to the
			// connection.
			newDbConn = DatabaseConnection.getDbConn(BaseExplorer.sDbUrl, BaseExplorer.sUsername, BaseExplorer.sPassword.trim());
			long lStartTime = System.currentTimeMillis();
			// Only ConnectException is retried, for up to 180000 ms (3 minutes) from the first
			// attempt, then rethrown. Any other exception goes straight to the catch below.
			while (true) {
				try {
					arNewUserId[0] = BaseUser.getUserId(BaseExplorer.sUsername, newDbConn); // test connection to server and set up
				} catch (ConnectException e) {
					if (Math.abs(System.currentTimeMillis() - lStartTime) > 180000) {
						throw e;
					}
					continue;
				}
				break;
			}
			if (arNewUserId[0] == 0) {
				arNewUserId[0] = BaseUser.getUserId(BaseExplorer.sUsername, newDbConn); // test connection to server and set up
			}
			// Loads the user's BaseUser object through the new connection, so an unreachable
			// record fails before any global state changes.
			newDbConn.getObject(BaseUser.class, arNewUserId[0]);
			// The old connection is closed and its exit runnables are cleared before the new
			// connection becomes global.
			if (BaseExplorer.dbConn != null) {
				BaseExplorer.dbConn.exit();
				BaseExplorer.htExitRunnables.clear(); // exit connection only once
			}
			BaseExplorer.dbConn = newDbConn;
			BaseObjectWithChilds.setDbConn(BaseExplorer.dbConn);
			BaseExplorer.dbConn.setListener(new ExplorerDatabaseListener(this));
			if (loginControl.getParent() != null) {
				loginControl.getParent().remove(loginControl);
			}
		} catch (Throwable th) {
			// The half-opened connection is closed, so a failed attempt leaves the previous global
			// connection in place.
			if (newDbConn != null) {
				newDbConn.exit();
			}
			BaseExplorer.showStatus(th);
			loginControl.labUrl.setText(BaseExplorer.sDbUrl);
			loginControl.tcUsername.setText(BaseExplorer.sUsername);
			// The password is cleared only while its field is visible.
			if (loginControl.tcPassword.isVisible()) {
				loginControl.tcPassword.setText("");
				BaseExplorer.sPassword = "";
			}
			// Messages starting with the EOFException or StreamCorruptedException class name are
			// shown as "Password incorrect". Any other message is shown as is.
			MessageBox.showMessage("Login failed." + (th.getMessage() == null ? "" :
					sellefen.util.Compiler.NEW_LINE + "(" + (th.getMessage().startsWith(java.io.EOFException.class.getName())
							|| th.getMessage().startsWith(java.io.StreamCorruptedException.class.getName())
							? "Password incorrect" : th.getMessage()) + ")"));
			loginControl.tcUsername.setEditable(true);
			loginControl.tcPassword.setEditable(true);
			BaseExplorer.setFocus(loginControl);
		}
	}
}
