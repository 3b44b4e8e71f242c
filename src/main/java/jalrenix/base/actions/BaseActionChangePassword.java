/*
 * Changes the logged-in user's password through three password prompts (old, new, confirm) and
 * then calls changePassword. changePassword updates the user record directly when running on the
 * server, and otherwise forwards the same call by RMI to the server instance of this class.
 */
package jalrenix.base.actions;

import sellefen.gui.GuiTextComponent;
import sellefen.gui.IGuiTextComponent;
import sellefen.gui.MessageBox;
import sellefen.util.HandledException;

import jalrenix.base.BaseUser;
import jalrenix.base.client.BaseExplorer;

public class BaseActionChangePassword implements IActionWithoutSelection {

   public void run() {
      try {
         // A single password field is reused for all three prompts.
         IGuiTextComponent tc=GuiTextComponent.createTextComponent();
         tc.setSize(150,21);
         ((GuiTextComponent)tc).setPasswordField(true);
         String sOldPassword=MessageBox.getInput("Old password",MessageBox.getDefaultOwner(),"",tc,null);
         // Null means the dialog was cancelled; an empty old password is reported as incorrect
         // without further prompts.
         if (sOldPassword==null) return;
         if (sOldPassword.length()==0) BaseExplorer.showStatus("Old password incorrect");
         else {
            String sNewPassword=MessageBox.getInput("New password (at least 6 character)",MessageBox.getDefaultOwner(),"",tc,null);
            if (sNewPassword==null || sNewPassword.length()==0) return;
            // Reusing the old password only shows a warning; the change still goes ahead.
            if (sNewPassword.equals(sOldPassword)) MessageBox.showMessage("Old password = new password");
            String sRepeatedNewPassword=MessageBox.getInput("Confirm new password",MessageBox.getDefaultOwner(),"",tc,null);
            if (sRepeatedNewPassword==null || sRepeatedNewPassword.length()==0) return;
            if (!sRepeatedNewPassword.equals(sNewPassword)) {
               MessageBox.showMessage("Password incorrect");
               return;
            }
            // The old password is checked where the data lives; a mismatch throws
            // HandledException, which the catch below shows on the status line.
            changePassword(BaseExplorer.getLoggedUserId(),sOldPassword,sNewPassword);
            MessageBox.showMessage("Password changed");
         }
      } catch (Exception ex) {
         BaseExplorer.showStatus(ex);
      }
   }

   /**
    * run also from server
    */
   public void changePassword(int iUserId,String sOldPassword,String sNewPassword) throws Exception {
      // The server compares the stored password, records the caller as the last changer, marks the
      // password as changed and saves. The client path calls this same method by its name string,
      // so renaming it breaks the remote call.
      if (BaseExplorer.bIsRunningOnServer) {
         BaseUser user=BaseUser.getUser(iUserId);
         if (user.sPassword.equals(sOldPassword)) {
            user.sPassword=sNewPassword;
            user.iLastChangedUserPos=iUserId;
            user.bPasswordChanged=true;
            user.update(new int[] {iUserId},"");
         } else
            throw new HandledException("Old password incorrect");
      } else
         BaseExplorer.getDbConn().getRMIClient(getClass()).callSynchron("changePassword",new Integer(iUserId),sOldPassword,sNewPassword);
   }

}
