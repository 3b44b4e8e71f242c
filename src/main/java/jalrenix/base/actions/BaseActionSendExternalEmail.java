package jalrenix.base.actions;

import sellefen.gui.MessageBox;
import sellefen.util.VectorOfObjects;

import jalrenix.base.client.BaseExplorer;
import jalrenix.base.server.BaseInternalEmailListener;

import java.io.File;

/**
  * Client: Action which prompts to user receiver, title, text and attachments and sends email.
  */
public class BaseActionSendExternalEmail implements IActionWithoutSelection {
	public void run() {
		try {
			// first collect data
			String sReceiver = MessageBox.getInput("Receiver email");
			// Cancelling any prompt (null input) stops here without sending anything.
			if(sReceiver != null) {
				String sTitle = MessageBox.getInput("Title");
				if(sTitle != null) {
					String sText = MessageBox.getInput("Text");
					if(sText != null) {
						VectorOfObjects vecAttachmentNames = new VectorOfObjects();
						// Prompts "Attachment 1", "Attachment 2", and so on, until no file is
						// chosen.
						while(true) {
							String sAttachment = MessageBox.getInputFile("",
									new StringBuffer("Attachment ").append(vecAttachmentNames.size() + 1).toString());
							// add name to vector for further use until no file is chosen
							if(sAttachment != null) {
								vecAttachmentNames.addElement(sAttachment);
								continue;
							}
							break;
						}
						// load data bytes
						String[] arNames = null;
						byte[][] arBytes = null;
						if(vecAttachmentNames.size() > 0) {
							arNames = new String[vecAttachmentNames.size()];
							arBytes = new byte[vecAttachmentNames.size()][];
							for(int i = 0; i < arBytes.length; i++) {
								String sCurFile = (String)vecAttachmentNames.elementAt(i);
								// Keeps the text after the last separator, e.g. "/tmp/a.pdf" gives
								// "a.pdf". With no separator, the whole name is kept.
								arNames[i] = sCurFile.substring(sCurFile.lastIndexOf(File.separatorChar) + 1);
								arBytes[i] = sellefen.util.Compiler.readFile(sCurFile);
							}
						}
						// sending
						send(sReceiver, sTitle, sText, arNames, arBytes);
						BaseExplorer.showStatus("Email sent successfully");
						}
					}
				}
			} catch(Exception ex) {
			BaseExplorer.showStatus(ex);
		}
	}
	/**
	  * Sends external email
	  *
	  * @param sReceiver email address of receiver
	  * @param sTitle title of eamil
	  * @param sText text body
	  * @param arAttachmentNames file names of attachments without paths
	  * @param arAttachmentBytes bodies of attachments
	  */
	public static void send(String sReceiver,
						String sTitle, String sText,
						String[] arAttachmentNames, byte[][] arAttachmentBytes) throws Exception {
		if(BaseExplorer.bIsRunningOnServer) {
			new BaseInternalEmailListener.ExternalEmailSender().sendExternalEmail(sReceiver, sTitle, sText,
					arAttachmentNames, arAttachmentBytes);
		} else { // send through the RMI client
			// The arguments are packed in the same order as the parameters of send.
			BaseExplorer.getRMIClient().call(new Object[] {sReceiver, sTitle, sText, arAttachmentNames, arAttachmentBytes});
		}
	}
}
