/*
 * Reads a password from standard input and logs in with it, outside an applet and only when a
 * username is already known. It runs once, through the owning LoginKeyListener, against the fields
 * of the given login panel.
 */
package jalrenix.base.client;

import sellefen.util.ThreadsPool;

import jalrenix.base.client.controls.LoginPanel;

import java.io.BufferedReader;
import java.io.InputStreamReader;

class AutoLoginTask implements Runnable {
	final LoginKeyListener owner;
	private final LoginPanel loginControl;
	private final long lStartTime;
	AutoLoginTask(LoginKeyListener owner, LoginPanel loginControl) {
		this.owner = owner;

		this.loginControl = loginControl;
		lStartTime = ThreadsPool.currentTimeMillis();
	}

	public void run() {
		if (!BaseExplorer.bIsApplet) { // outside an applet the password may be sent via "STDIN"
			try {
				// Checking available() first means readLine is only called when input is already
				// waiting, so the task does not sit on an empty stdin.
				if (BaseExplorer.sUsername != null && BaseExplorer.sUsername.length() > 0 && System.in.available() > 0) {
					String s = new BufferedReader(new InputStreamReader(System.in)).readLine();
					// The line counts only if it arrives within 10000 ms of construction. Math.abs
					// also accepts a clock that moved backwards.
					if (s != null && Math.abs(ThreadsPool.currentTimeMillis() - lStartTime) < 10000) {
						loginControl.tcPassword.setText(s);
						owner.login();
					}
				}
			} catch (Exception e) {
				BaseExplorer.showStatus(e);
			}
		}
	}
}
