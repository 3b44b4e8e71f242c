/*
 * Prompts for a message and stores one BaseMessage for each user chosen in the user tree, except
 * the logged-in user, through the database connection, then reports how many were sent. The
 * BaseUser class is resolved by name on first use and cached in a static field.
 */
package jalrenix.base.actions;

import sellefen.gui.MessageBox;
import sellefen.util.ThreadsPool;
import sellefen.util.VectorOfObjects;

import jalrenix.base.BaseMessage;
import jalrenix.base.BaseTreeItem;
import jalrenix.base.client.BaseExplorer;

/**
  * Client: Action which prompts to user message text and sends message to users except current.
  */
public class BaseActionSendMessageToAllUsers implements Runnable {
	public void run() {
		try {
			Class classBaseUser = BaseActionSendMessageToAllUsers.classBaseUser;
			// The class is looked up only once; a missing class becomes NoClassDefFoundError.
			if(classBaseUser == null)
				try {
					BaseActionSendMessageToAllUsers.classBaseUser = classBaseUser = Class.forName("jalrenix.base.BaseUser");
				} catch(ClassNotFoundException e) {
					throw new NoClassDefFoundError(e.getMessage());
				}
			int[] arUserPos =
				BaseActionShowTree.getSelectedTreeIds(BaseTreeItem.getManagableIdFromClass(classBaseUser), true, true, true);
			String s = MessageBox.getInput("Message");
			// Messages are built only when isSet accepts the input.
			if(sellefen.util.Compiler.isSet(s)) {
				VectorOfObjects vec = new VectorOfObjects();
				for(int i = 0; i < arUserPos.length; i++) { // add messages to all except current user
					if(arUserPos[i] != BaseExplorer.getLoggedUserId()) {
						BaseMessage m = new BaseMessage();
						m.iToUserPos = arUserPos[i];
						m.iFromUserPos = m.iToUserPos;
						m.sText = s;
						// Each message expires 120000 ms, that is two minutes, after it is
						// created.
						m.lValidUntilTime = ThreadsPool.currentTimeMillis() + 120000L;
						vec.addElement(m);
						}
					}
				// All collected messages are added in a single call.
				BaseExplorer.getDbConn().add(vec.getArray());
				// A count of 1 gives "user"; 0 or 3 give "users".
				BaseExplorer.showStatus(new StringBuffer("Message sent to ").append(vec.size()).append(" user")
					.append((vec.size() == 1)? "" : "s").append(":").append(sellefen.util.Compiler.NEW_LINE).append(s).toString());
			}
		} catch(Exception ex) {
			BaseExplorer.showStatus(ex);
		}
	}
	static Class classBaseUser;
}
