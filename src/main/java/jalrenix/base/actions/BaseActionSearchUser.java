package jalrenix.base.actions;

import sellefen.db.client.DatabaseConnection;
import sellefen.gui.MessageBox;

import jalrenix.base.BaseUser;
import jalrenix.base.client.BaseExplorer;

import java.util.Hashtable;

public class BaseActionSearchUser
implements IActionWithoutSelection {
    /** Store user class statically. */
    static Class cachedUserClass;

    /** Searches the users with the entered name and shows them. */
    @Override
    public void run() {
        try {
            // ask for user name
            final String sName = MessageBox.getInput("Name");
            if (sName != null && sName.length() > 0) {
                // create prototype for search on exact name
                final BaseUser user = new BaseUser();
                user.sFullName = sName;
                user.sName = sName;
                final Hashtable ht = new Hashtable();
                // The user prototype is stored under the empty key, and htInName is referenced as
                // "." in the "sys c" condition.
                ht.put("", user);

                // create prototype for search on name in parts
                final Hashtable htInName = new Hashtable();
                final BaseUser userInName = new BaseUser();
                // Unlike the first prototype, this one holds the name with a leading space and
                // sets only sFullName.
                userInName.sFullName = " " + sName;
                htInName.put("", userInName);
                htInName.put("sys c", "sFullName like");
                // create custom condition for virtual column
                ht.put(".", htInName);

                // put condition for include virtual column
                ht.put("sys c", "sPassword! and (sName like% or sFullName like% or .)");
                // sort search result by full name
                ht.put("sys s", "sFullName");
                final int[] arIds = BaseExplorer.getDbConn().search(ht);
                // No match gives a status message instead of a dialog.
                if (arIds.length != 0) {
                    // show found users
                    final DatabaseConnection dbConn = BaseExplorer.getDbConn();
                    Class userClass = cachedUserClass;
                    if (userClass == null) {
                        try {
                            userClass = Class.forName("jalrenix.base.BaseUser");
                        } catch (ClassNotFoundException e) {
                            throw new NoClassDefFoundError(e.getMessage());
                        }
                        cachedUserClass = userClass;
                    }
                    final Object[] arUsers = 
                        dbConn.getObjects(
                            userClass, arIds);
                    // One line per user in the form full name (login name), in the sFullName order
                    // of the search.
                    String sText = "";
                    for (int i = 0; i < arUsers.length; i++) {
                        final BaseUser curUser = (BaseUser) arUsers[i];
                        sText += curUser.sFullName +
                            " (" + curUser.sName + ")" +
                            sellefen.util.Compiler.NEW_LINE;
                    }
                    MessageBox.showMessage(sText);
                } else {
                    // show not found message
                    final String s = "User not found";
                    BaseExplorer.showStatus(s);
                }
            }
        } catch (Exception ex) {
            // show error
            BaseExplorer.showStatus(ex);
        }
    }

}
