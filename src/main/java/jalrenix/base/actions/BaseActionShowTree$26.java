/*
 * Opens the attachment stored in one field of an object when its cell is released without the
 * popup trigger. The bytes are loaded under a wait cursor and, when getDecripted returns a result,
 * unlocked by a password. With Control held they are saved to a chosen file. Otherwise a ".rep"
 * name opens a report frame, and any other name is written to a temporary file and run. When the
 * owner's edit action lets this field be edited, a BaseActionShowTree$27 task polls that file
 * every 2000 ms to store changes back.
 */
package jalrenix.base.actions;

import sellefen.gui.GuiContainer;
import sellefen.gui.IGuiContainer;
import sellefen.gui.MessageBox;
import sellefen.gui.ReportGuiFrame;
import sellefen.util.Compiler;
import sellefen.util.ThreadsPool;
import sellefen.util.VectorOfBytes;

import jalrenix.base.BaseObjectWithChilds;
import jalrenix.base.BaseTreeItem;
import jalrenix.base.client.BaseExplorer;

import java.awt.Cursor;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;

class BaseActionShowTree$26 extends MouseAdapter {
  private final Object objectToShow;
  private final String sFieldName;

   BaseActionShowTree$26(Object objectToShow0, String sFieldName0) {
    objectToShow = objectToShow0;
    sFieldName = sFieldName0;

  }

  public void mouseReleased(MouseEvent e) {
    byte[] arCurBytes;

    if(!GuiContainer.isPopupTrigger()) {
      try {
        // The hand cursor is restored in finally, so a failed load does not leave the wait cursor
        // showing.
        e.getComponent().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        try {
          arCurBytes = ((BaseObjectWithChilds)objectToShow).getAttachmentBytes(sFieldName);
        }
        finally {
          e.getComponent().setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        }

        if(arCurBytes != null
            && arCurBytes.length > 0) {
          String sName;
          String sExtension;

          {
            Object[] arDecripted;

            // A non-null result marks protected content: element 0 must equal the MD5 of the
            // entered password, and element 1 replaces the bytes. An empty or cancelled input
            // returns without a message.
            arDecripted = BaseActionAddEdit.getDecripted(arCurBytes);
            if(arDecripted != null) {
              String sPassword;

              sPassword = MessageBox.getInput("Password");
              if(sPassword != null
                  && sPassword.length() > 0) {
                if(!arDecripted[0].equals(Compiler.getMD5(sPassword))) {
                  MessageBox.showMessage("Password incorrect");
                  return;
                }
                arCurBytes = (byte[])arDecripted[1];
              }
              else {
                return;
              }
            }
          }

          // The field named sFieldName holds the file name, read by reflection; it is the default
          // name in the save dialog and the source of the extension.
          sName = (String)objectToShow.getClass().getField(sFieldName).get(objectToShow);

          if(e.isControlDown()) {
            String sFile;

            sFile = MessageBox.chooseFile("Save", true, null, sName);
            if(sFile != null) {
              Compiler.writeFile(sFile, arCurBytes);
              BaseExplorer.showStatus("Action complete");
            }
            return;
          }

          {
            int s;

            // The extension is the text after the last dot, so "a.b.REP" gives "REP", which
            // matches case-insensitively; a name without a dot gives "".
            s = sName.lastIndexOf(".");
            sExtension = s==-1 ? "" : sName.substring(s+1);
          }

          if(sExtension != null && sExtension.equalsIgnoreCase("rep")) {
            BaseExplorer.managePositions("report from file", ReportGuiFrame.getReportFrame(BaseExplorer.getExplorerTree(), sName, arCurBytes), 0);
          }
          else {
            int iOwnerManagableId;
            int iEditActionPos;
            String sSufix;

            iOwnerManagableId = BaseTreeItem.getManagableIdFromClass(objectToShow.getClass());
            // When this lookup gives a non-positive id, the file is still opened but no watcher is
            // registered.
            iEditActionPos = BaseTreeItem.getActionIdFromClass(iOwnerManagableId,BaseActionAddEdit.class, "-u");

            sSufix = "";
            {
              File file;

              file = Compiler.writeToTempAndRun(arCurBytes, sName, sSufix);
              if(file != null && iEditActionPos > 0) {
                BaseActionAddEdit action;

                action = (BaseActionAddEdit)BaseTreeItem.getTreeItem(iEditActionPos).getRepresentedClass().newInstance();
                action.init(iEditActionPos, false, ((BaseObjectWithChilds)objectToShow).getId());
                if(action.isFieldEditable(sFieldName)) {
                  final String sCurFieldName;
                  final long arLastModifiedAndChecksum[];
                  final File lastModifiedFile;

                  // watch the opened temp file and store it back when it changes
                  lastModifiedFile = file;
                  sCurFieldName = sFieldName;
                  // Holds the opened file's modification time and the checksum of the original
                  // bytes; the watcher updates this shared array in place.
                  arLastModifiedAndChecksum = new long[] {file.lastModified(), VectorOfBytes.getChecksum(arCurBytes)};
                  ThreadsPool.addPeriodicRunnable(new BaseActionShowTree$27(this, lastModifiedFile, arLastModifiedAndChecksum, sCurFieldName, objectToShow, sName), 2000);
                }
              }
            }
          }
        }
      }
      catch(Exception ex) {
        BaseExplorer.showStatus(ex);
      }
    }
  }

 }
