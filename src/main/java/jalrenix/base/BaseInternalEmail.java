/*
 * Stores internal emails between users and, on a client, polls for the logged-in user's matching
 * emails to show a count. The sendMail overloads funnel into one method that fills a record and
 * adds it. A static block registers a periodic task that resolves the email tree id once and
 * attaches a renderer that appends the count to the tree label. Each later period runs an
 * asynchronous search whose callback updates the shared count, redraws the tree and reports
 * increases.
 */
package jalrenix.base;

public final class BaseInternalEmail extends jalrenix.base.BaseObjectWithChilds {
	private static final long serialVersionUID = 1183480090L;
	public String sText;
	public int iSenderUserPos;
	public int iReceiverUserPos;
	public java.util.Date date;
	public int iCreatorEmailPos;
	public String sSubject;
	public int iLinkedTreeItemPos;
	public byte[] sAttachmentBytes;
	public boolean bIsRead;
	public String sAttachment;
	public int sAttachmentNumber;
	public boolean bDeletedBySender;
	public boolean bDeletedByReceiver;
	public int iLinkedObjectPos;
	public static BaseInternalEmail getInternalEmail(int iId) throws java.lang.Exception {
		return (BaseInternalEmail)(new BaseInternalEmail()).getObject(iId);
	}
	/**
	 * Defaults to no linked tree item, no linked object and no attachment.
	 */
	public static int sendMail(String sSubject, String sText, int iSenderUserPos, int iReceiverUserPos) throws java.lang.Exception {
		return sendMail(sSubject, sText, iSenderUserPos, iReceiverUserPos, 0, 0);
	}
	public static int sendMail(String sSubject, String sText, int iSenderUserPos, int iReceiverUserPos, int iLinkedTreeItemPos, int iLinkedObjectPos) throws java.lang.Exception {
		return sendMail(sSubject, sText, iSenderUserPos, iReceiverUserPos, iLinkedTreeItemPos, iLinkedObjectPos, null, null);
	}
	static java.lang.Class clsInternalEmail;
	public static int sendMail(String sSubject, String sText, int iSenderUserPos, int iReceiverUserPos, int iLinkedTreeItemPos, int iLinkedObjectPos, String sAttachmentName, byte[] arAttachmentBytes) throws java.lang.Exception {
		BaseInternalEmail mail = new BaseInternalEmail();
		mail.sText = sText;
		mail.iSenderUserPos = iSenderUserPos;
		// The sender is also recorded as the creator.
		mail.iCreatorUserPos = iSenderUserPos;
		mail.iReceiverUserPos = iReceiverUserPos;
		mail.date = new java.util.Date();
		mail.sSubject = sSubject;
		mail.iLinkedTreeItemPos = iLinkedTreeItemPos;
		mail.iLinkedObjectPos = iLinkedObjectPos;
		// Attachment bytes are kept only when a name is given; bytes without a name are dropped.
		if(sellefen.util.Compiler.isSet(sAttachmentName)) {
			mail.sAttachment = sAttachmentName;
			mail.sAttachmentBytes = arAttachmentBytes;
		}
		// Returns the position assigned by add.
		return mail.add();
	}
	
	static {
		// Only clients poll; on the server no task is registered.
		if(!jalrenix.base.client.BaseExplorer.bIsRunningOnServer) {
			sellefen.util.ThreadsPool.addPeriodicRunnable(new Runnable() {
				private int iInternalEmailManagableId;//no static; non synchronised
				// Shared by the renderer and the search callback, both inner classes of this
				// runnable.
				int iNewEmailCount = 0;
				private long lLastWaitTime = sellefen.as.client.ConnectionToServer.getWaitTime();//no static; non synchronised
				
				public void run() {
					try {
						// Stays 0 when no tree item is bound to this class, so the lookup is
						// retried on the next run.
						if(this.iInternalEmailManagableId == 0) {
							java.lang.Class c = clsInternalEmail;
							if(c == null) {
								try {
									c = java.lang.Class.forName("jalrenix.base.BaseInternalEmail");
								} catch (java.lang.ClassNotFoundException e) {
									throw new java.lang.NoClassDefFoundError(e.getMessage());
								}
								clsInternalEmail = c;
							}
							this.iInternalEmailManagableId = BaseTreeItem.getManagableIdFromClass(c);
							if(this.iInternalEmailManagableId > 0) {
								//show number of new emails in tree item name
								jalrenix.base.actions.BaseActionShowTreeItemTree.addAdditionalRenderer(this.iInternalEmailManagableId, new sellefen.gui.IGuiTableRenderer() {
									public void render(sellefen.gui.IGuiContainer panRow, sellefen.gui.IGuiTable table, int iId) {
										sellefen.gui.IGuiContainer label = (sellefen.gui.IGuiContainer)panRow.getComponent(1);
										String sText = label.getText();
										// Any earlier " (n)" suffix is cut first, so "Mails (2)"
										// becomes "Mails (3)" instead of growing, and a count of 0
										// leaves just "Mails".
										int iPos = label.getText().indexOf(" (");
										if(iPos > -1) {
											sText = sText.substring(0, iPos);
										}
										label.setText(sText+(iNewEmailCount > 0? " ("+iNewEmailCount+")": ""));
									}
								});
							}
						}
						if(this.iInternalEmailManagableId > 0) {
							// When the wait time has changed, the task is re-registered with the
							// new interval and the search is skipped for this run.
							if(lLastWaitTime != sellefen.as.client.ConnectionToServer.getWaitTime()) {
								lLastWaitTime = sellefen.as.client.ConnectionToServer.getWaitTime();
								sellefen.util.ThreadsPool.removePeriodicRunnable(this);
								sellefen.util.ThreadsPool.addPeriodicRunnable(this, lLastWaitTime);
							} else {
								java.util.Hashtable ht = new java.util.Hashtable();
								BaseInternalEmail email = new BaseInternalEmail();
								email.iReceiverUserPos = jalrenix.base.client.BaseExplorer.getLoggedUserId();
								ht.put("", email);
								// The template email selects by receiver; the "sys c" entry is
								// passed along as an extra condition.
								ht.put("sys c", "bIsRead and bDeletedByReceiver");
								jalrenix.base.client.BaseExplorer.getDbConn().searchAsynchron(ht, new sellefen.util.IProcessorWithoutReturn() {
									public void process(Object oResult) {
										int[] arPos = (int[])oResult;
										int iOldCount = iNewEmailCount;
										iNewEmailCount = arPos.length;
										if(iOldCount != iNewEmailCount  && jalrenix.base.client.BaseExplorer.getExplorerTree() != null) {
											jalrenix.base.client.BaseExplorer.getExplorerTree().redrawAllRows();
											// Only rises are announced: 2 to 5 shows "3 new
											// emails" and 2 to 3 shows "1 new email", while drops
											// only redraw.
											if(iNewEmailCount > iOldCount) {
												jalrenix.base.client.BaseExplorer.showStatus((iNewEmailCount - iOldCount)+" new email"+(iNewEmailCount - iOldCount == 1? "": "s"));
											}
										}
									}
								});
							}
						}
					} catch (Exception ex) {
						// Failures go to the status bar instead of propagating out of run.
						jalrenix.base.client.BaseExplorer.showStatus(ex);
					}
				}
			}, sellefen.as.client.ConnectionToServer.getWaitTime());
		}
	}
}
