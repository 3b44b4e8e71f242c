/*
 * Adds a friend shortcut when run, and also keeps one chat window for each sender.
 * addMessageToWindow creates a sender's window on first use and caches its editor by user id, then
 * reopens the window and appends the message with addText. Pressing Enter in the window's input
 * field stores a BaseMessage to that user and echoes it locally. Messages from the logged-in user
 * to themselves are shown in a message box instead.
 */
package jalrenix.base.actions;

import sellefen.gui.DesignerGuiFrame;
import sellefen.gui.GuiContainer;
import sellefen.gui.GuiTextComponent;
import sellefen.gui.IGuiContainer;
import sellefen.gui.IGuiTextComponent;
import sellefen.gui.MessageBox;
import sellefen.util.Compiler;
import sellefen.util.ThreadsPool;

import jalrenix.base.BaseMessage;
import jalrenix.base.BaseUser;
import jalrenix.base.client.BaseExplorer;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Date;
import java.util.Hashtable;

import javax.swing.JEditorPane;
import javax.swing.JScrollPane;
import javax.swing.text.html.HTMLDocument;

public class BaseActionAddFriendShortcut implements IActionWithoutSelection {

	public void run() {
		try {
			BaseActionShowTree.addFriendShortcut();
		} catch (Exception ex) {
			BaseExplorer.showStatus(ex);
		}
	}
			
	
	// part that allows to open "chat" window
	private static Hashtable htUserIdWithMessageEditor = new Hashtable();
	static void addMessageToWindow(final int iFromUserPos, String sMessage, final Date date) throws Exception {
		if (iFromUserPos != BaseExplorer.getLoggedUserId()) {
			// A cached editor means the window already exists; it is only shown again and never
			// rebuilt.
			JEditorPane editor = (JEditorPane)htUserIdWithMessageEditor.get(new Integer(iFromUserPos));
			if (editor==null) {
				editor = new JEditorPane("text/html","");
				editor.setEditable(false);
				HTMLDocument d = (HTMLDocument)editor.getDocument();
				// Starts the document with an empty body so that addText has a first element to
				// insert into.
				d.setInnerHTML(d.getDefaultRootElement(), "<body></body>");

				editor.setAutoscrolls(true);

				GuiContainer panBase = (GuiContainer)GuiContainer.createContainer();
				panBase.setLayout(new BorderLayout());
				final IGuiTextComponent tc = GuiTextComponent.createTextComponent();
				final JEditorPane finalEditor = editor; 
				tc.addListener(new KeyAdapter(){
					public void keyReleased(KeyEvent e) {
						if (e.getKeyCode() == KeyEvent.VK_ENTER) {
							try {							
								BaseMessage m = new BaseMessage();
								m.iFromUserPos = BaseExplorer.getLoggedUserId();
								m.iToUserPos = iFromUserPos;
								m.sText = tc.getText();
								// The message is stored before it is echoed and the field is
								// cleared, so a failed add leaves the typed text in place.
								m.add();
								addText(finalEditor, m.sText, BaseExplorer.getLoggedUserId(), new Date());
								tc.setText("");
							} catch (Exception ex) {
								BaseExplorer.showStatus(ex);
							} 
						}
					}
				});
				editor.addMouseListener(new MouseAdapter(){
					public void mouseReleased(MouseEvent e) {
						tc.getParentInternalWindow().setVisible(true);
					}
				});
				panBase.add((Component)tc, BorderLayout.SOUTH);
				JScrollPane pane = new JScrollPane(editor);
				panBase.add(pane, BorderLayout.CENTER);		
				pane.setBackground(Color.white);
				
				BaseUser user = BaseUser.getUser(iFromUserPos);
				BaseExplorer.managePositions("chat",DesignerGuiFrame.createInternalWindow(panBase, BaseExplorer.getExplorerTree(), user.sName + (user.sFullName!=null && user.sFullName.length()>0 ? " (" + user.sFullName + ")" : "")),0);			
				htUserIdWithMessageEditor.put(new Integer(iFromUserPos), editor);
			}
			// Goes up from the editor through the viewport and the scroll pane to panBase; this
			// depends on the layout built above.
			IGuiContainer win = (IGuiContainer)editor.getParent().getParent().getParent();
			win.getParentInternalWindow().setVisible(true);
			win.requestFocus();
			if (sMessage!=null) addText(editor, sMessage, iFromUserPos, date);
		} else if (Compiler.isSet(sMessage)) {
			MessageBox.showMessage(sMessage);
		}
	}
	static void addText(JEditorPane editor, String sNewText, int iUserPos, Date date) throws Exception {
		HTMLDocument d = (HTMLDocument)editor.getDocument();
		// The logged-in user's lines are black and others' are blue. A timestamp is added only
		// when the message date is more than 60*1000 ms from now; for example, a message dated two
		// minutes ago gives 120000 > 60000 and shows its time.
		String s = "<div align=\"left\"> <font color=\"" + ((iUserPos == BaseExplorer.getLoggedUserId() ? "black" : "blue")) +
						"\"><b>" + (Math.abs(ThreadsPool.currentTimeMillis() - date.getTime()) > 60*1000 ? Compiler.formatDateTime(date, true) + " " : "") + BaseUser.getUser(iUserPos).sName +
						"</b>: " + escapeHtml(sNewText) +
						"</font></div>";
		if (d.getLength()==0) {
			d.insertBeforeStart(d.getDefaultRootElement().getElement(0),s);
		} else {
			d.insertBeforeEnd(d.getDefaultRootElement().getElement(0),s);
		}		
		// Moving the caret near the end scrolls the view to the newest line.
		editor.setCaretPosition(d.getLength()-1);
	}

	// message text is shown as plain text, not interpreted as markup
	private static String escapeHtml(String sText) {
		if (sText == null) return sText;
		// "&" is replaced first so that the entities added later are not escaped again; for
		// example, "a<b" becomes "a&lt;b". Null is returned unchanged.
		return sText.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
	
}
