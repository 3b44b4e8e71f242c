/*
 * Keeps internal email records in step with their users: when mails are added it stamps them with
 * the current time, looks up each receiver's "externalEmail" property and forwards the mail over
 * SMTP on a pool thread. When mails are updated, it deletes the updated records that match a
 * condition on the sender/receiver deletion flags. The nested sender writes the SMTP dialogue
 * directly to a socket, one command and one reply line at a time through sendAndRead, unless a
 * delegate sender has been set. Class objects are looked up lazily and cached in static fields.
 */
package jalrenix.base.server;

import sellefen.db.client.IDatabase;
import sellefen.util.Base64Encoder;
import sellefen.util.Compiler;
import sellefen.util.HandledException;
import sellefen.util.ThreadsPool;

import jalrenix.base.BaseInitialSettings;
import jalrenix.base.BaseInternalEmail;
import jalrenix.base.BaseProperty;
import jalrenix.base.client.BaseExplorer;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Date;
import java.util.Hashtable;
import java.util.StringTokenizer;

public class BaseInternalEmailListener extends BaseObjectWithChildsListener {

public BaseInternalEmailListener() throws Exception {
	super(getBaseInternalEmailClass());
	// At construction, records matching the "iCreatorEmailPos!" search are deleted.
	db.delete(db.search(new BaseInternalEmail(), "iCreatorEmailPos!", ""));
} 

/**
 * Resolves the class by name once and caches it; a ClassNotFoundException is rethrown as
 * NoClassDefFoundError.
 */
private static Class getBaseInternalEmailClass() {
	if (baseInternalEmailClass == null) {
		try {
			baseInternalEmailClass = Class.forName("jalrenix.base.BaseInternalEmail");
		} catch (ClassNotFoundException ex) {
			throw new NoClassDefFoundError(ex.getMessage());
		}
	}
	return baseInternalEmailClass;
}

public void addedObjects(int[] positions) throws Exception {
	super.addedObjects(positions);
	// A single timestamp is passed for the whole batch of added positions.
	db.getColumn("date").updateValues(new long[]{ThreadsPool.currentTimeMillis()}, positions);
	// Objects are read here, on the listener thread, and captured as final for the background
	// Runnable below.
	final Object[] objects = db.getObjects(positions);
	Class cl = baseUserClass;
	if (cl == null) {
		try {
			cl = Class.forName("jalrenix.base.BaseUser");
		} catch (ClassNotFoundException ex) {
			throw new NoClassDefFoundError(ex.getMessage());
		}
		baseUserClass = cl;
	}
	IDatabase dbUser = IDatabase.Factory.getDatabase(cl);
	// The receiver user positions of the added mails are resolved against the user database before
	// searching their properties.
	int[] arUserPos = dbUser.getUniqueExistingPositions((int[])db.getColumn("iReceiverUserPos").getArrayFromPositions(positions));
	cl = basePropertyClass;
	if (cl == null) {
		try {
			cl = Class.forName("jalrenix.base.BaseProperty");
		} catch (ClassNotFoundException ex) {
			throw new NoClassDefFoundError(ex.getMessage());
		}
		basePropertyClass = cl;
	}
	IDatabase dbProp = IDatabase.Factory.getDatabase(cl);
	// The search template is a property named "externalEmail", restricted to the receiver users
	// found above.
	BaseProperty prop = new BaseProperty();
	prop.sName = "externalEmail";
	Hashtable ht = new Hashtable();
	ht.put("", prop);
	ht.put("iUserPos", arUserPos);
	ht.put("sys c", "sValue!");
	int[] arPropPos = dbProp.search(ht);
	if (arPropPos.length > 0) {
		arUserPos = (int[])dbProp.getColumn("iUserPos").getArrayFromPositions(arPropPos);
		final String[] arEmails = (String[])dbProp.getColumn("sValue").getArrayFromPositions(arPropPos);
		ht.clear();
		// Maps user position to address; if a user has several matching properties, the later one
		// overwrites the earlier.
		for (int i=0; i<arEmails.length; i++) {
			ht.put(new Integer(arUserPos[i]), arEmails[i]);
		}
		final Hashtable ht2 = ht;
		// Sending runs off the listener thread, so a slow mail server does not delay the insert;
		// each mail's exception is reported and the loop goes on to the next mail.
		ThreadsPool.runOnes(new Runnable() {
			public void run() {
				for (int i=0; i<objects.length; i++) {
					BaseInternalEmail curMail = (BaseInternalEmail)objects[i];
					try {
						String sCurExternalEmail = (String)ht2.get(new Integer(curMail.iReceiverUserPos));
						// Receivers without an external address are skipped.
						if (sCurExternalEmail != null)
							new ExternalEmailSender().sendExternalEmail(sCurExternalEmail, curMail.sSubject, curMail.sText);
					} catch (Exception ex) {
						BaseExplorer.showStatus(ex);
					}
				}
			}
		});
	}
}
public void updatedObjects(int[] arPos, Object[] arNewValues, String sFieldsSetToDefault) throws Exception {
	// Here we realise the function of message deletion by both correspondents
	super.updatedObjects(arPos, arNewValues, sFieldsSetToDefault);
	// Only the positions just updated are searched, and the matching records are deleted.
	Hashtable ht = new Hashtable();
	ht.put(".", arPos);
	ht.put("sys c", "(bDeletedBySender! or iSenderUserPos) and (bDeletedByReceiver! or iReceiverUserPos)");
	db.delete(db.search(ht));
}

public static final class ExternalEmailSender implements IExternalEmailSender {
	public static IExternalEmailSender externalSender;// if set, all emails are delegated to it instead of SMTP

public void sendExternalEmail(String sReceiverEmail, String sSubject, String sText) throws Exception {
	sendExternalEmail(sReceiverEmail, sSubject, sText, null, null);
}

/**
 * Returns without sending if the mail host or sender address is unset. The delegate branch
 * receives only receiver, subject and text, so attachments are not passed to it, and no line
 * breaks are stripped there.
 */
public void sendExternalEmail(String sReceiverEmail, String sSubject, String sText, String[] arAttachmentNames, byte[][] arAttachmentBytes) throws Exception {
	if (externalSender == null) {
		BaseInitialSettings settings = BaseInitialSettings.getInitialSettings();
		if (!Compiler.isSet(settings.sMailServerHost) || !Compiler.isSet(settings.sSenderEmailAddress))
			return;
		// CR and LF become spaces, so the subject header and the RCPT commands each stay on one
		// line.
		sSubject = stripLineBreaks(sSubject);
		sReceiverEmail = stripLineBreaks(sReceiverEmail);
		if (Compiler.byDebugDepth > 1) BaseExplorer.showStatus("Sending email to " + sReceiverEmail);
		// A port that is not positive falls back to 25.
		Socket sock = new Socket(settings.sMailServerHost, settings.iMailServerPort > 0 ? settings.iMailServerPort : 25);
		try {
		BufferedReader in = new BufferedReader(new InputStreamReader(sock.getInputStream()));
		String sCharset = "ISO-8859-1";
		// UTF-8 is chosen when the subject or text changes after being turned into ISO-8859-1
		// bytes and back into a String; the chosen charset also encodes the socket writer and is
		// named in the Content-Type.
		if (sSubject != null && !new String(sSubject.getBytes(sCharset)).equals(sSubject) || sText != null && !new String(sText.getBytes(sCharset)).equals(sText)) 
			sCharset = "utf-8"; 
		PrintWriter out = new PrintWriter(new OutputStreamWriter(sock.getOutputStream(), sCharset));
		sendAndRead(in, out, "HELO " + InetAddress.getLocalHost().getHostName());
		in.readLine();// skip the additional reply line after HELO
		if (settings.sSenderEmailLogin != null && settings.sSenderEmailLogin.length() > 0) {
			// Login and password are sent Base64-encoded and flagged secret, so debug output masks
			// them.
			sendAndRead(in, out, "AUTH LOGIN");
			sendAndRead(in, out, Base64Encoder.encode(settings.sSenderEmailLogin), true);
			sendAndRead(in, out, Base64Encoder.encode(settings.sSenderEmailPassword), true);
		}
		sendAndRead(in, out, "MAIL FROM: " + (settings.sSenderEmailAddress.indexOf('<')==-1 ? "<" : "") + settings.sSenderEmailAddress + (settings.sSenderEmailAddress.indexOf('>')==-1 ? ">" : ""));
		// Recipients are separated by semicolons, and one RCPT TO is sent for each: "x@y;z@w"
		// gives two commands, and empty tokens are skipped.
		StringTokenizer st = new StringTokenizer(sReceiverEmail, ";");
		while (st.hasMoreTokens()) {
			String sCurRecepient = st.nextToken();
			sendAndRead(in, out, "RCPT TO: " + (sCurRecepient.indexOf('<')==-1 ? "<" : "") + sCurRecepient + (sCurRecepient.indexOf('>')==-1 ? ">" : ""));
		}
		sendAndRead(in, out, "DATA");
		// The Message-ID is the absolute value of the current milliseconds truncated to int.
		String sMessage = "Subject: " + (sSubject == null ? "" : sSubject) + Compiler.NEW_LINE +
				  "From: " + settings.sSenderEmailAddress + Compiler.NEW_LINE +
				  "To: " + sReceiverEmail + Compiler.NEW_LINE + 
				  "Date:" + Compiler.formatDateTime(new Date(), true, true, true) + Compiler.NEW_LINE +
				  "Message-ID:" + Math.abs((int)System.currentTimeMillis()) + Compiler.NEW_LINE; 
		// CRLF is collapsed first so it is not doubled: "a\rb\r\nc" becomes "a\r\nb\r\nc".
		if (Compiler.isSet(sText)) 
			sText = Compiler.replace(Compiler.replace(Compiler.replace(sText, "\r\n", "\n"), "\r", "\n"), "\n", "\r\n");   
		if (arAttachmentNames != null) {// if there are any attachments, build a multipart MIME body with base64 encoded attachments
			StringBuilder sb = new StringBuilder();
			// The boundary is "b" followed by the current milliseconds.
			String sBoundary = "b" + System.currentTimeMillis();
			sb.append("Content-Type: multipart/mixed; boundary=" + sBoundary + Compiler.NEW_LINE);
			sb.append(Compiler.NEW_LINE);
			if (Compiler.isSet(sText)) {
				sb.append("--" + sBoundary + Compiler.NEW_LINE);
				sb.append("Content-Type: text/plain; charset=" + sCharset + Compiler.NEW_LINE);
				sb.append(Compiler.NEW_LINE);
				sb.append(escapeLeadingDots(sText) + Compiler.NEW_LINE);
				sb.append(Compiler.NEW_LINE);
			}
			for (int i=0; i<arAttachmentNames.length; i++) {
				sb.append("--" + sBoundary + Compiler.NEW_LINE);
				sb.append("Content-Type: application/octet-stream; name=\"" + stripLineBreaks(arAttachmentNames[i]) + "\"" + Compiler.NEW_LINE);
				sb.append("Content-Transfer-Encoding: base64" + Compiler.NEW_LINE);
				sb.append("Content-Disposition: attachment;" + Compiler.NEW_LINE);
				sb.append("filename=\"" + stripLineBreaks(arAttachmentNames[i]) + "\"" + Compiler.NEW_LINE);
				sb.append(Compiler.NEW_LINE);
				sb.append(Base64Encoder.encode(arAttachmentBytes[i]));
				// The closing boundary is appended after the last attachment.
				if (i==arAttachmentNames.length-1)
					sb.append("--" + sBoundary + "--" + Compiler.NEW_LINE);
			}
			sMessage += "MIME-Version: 1.0" + Compiler.NEW_LINE + sb.toString();
		} else {
			if (Compiler.isSet(sText)) {
				StringBuffer sbWithoutFormating = new StringBuffer(sText);
				while (true) {
				    // Each pass removes one line break from a double break, or else from a break
				    // followed by a dot, until neither remains: "a" NL NL NL "b" ends as "a" NL
				    // "b", and NL ".x" joins ".x" onto the previous line.
				    int iDoubleEnterIndex = sbWithoutFormating.indexOf(Compiler.NEW_LINE + Compiler.NEW_LINE);
				    if (iDoubleEnterIndex == -1)
				        iDoubleEnterIndex = sbWithoutFormating.indexOf(Compiler.NEW_LINE + ".");
				    if (iDoubleEnterIndex > -1)
				        sbWithoutFormating.delete(iDoubleEnterIndex, iDoubleEnterIndex + Compiler.NEW_LINE.length());
				    else
				        break;
				}
				// The text is trimmed, and a remaining leading dot is doubled.
				sText = escapeLeadingDots(sbWithoutFormating.toString().trim());
			}
			// The content-type header precedes Subject, and the empty line from NEW_LINE separates
			// the headers from the body.
			sMessage = "content-type: text/plain; charset=" + sCharset + ";" + Compiler.NEW_LINE + sMessage + Compiler.NEW_LINE + (sText == null ? "" : sText); 
		}
		// The lone dot ends the DATA section; sendAndRead appends the final CRLF.
		sMessage += Compiler.NEW_LINE + ".";
		// The whole message goes out in one write, and only one reply line is read for it.
		sendAndRead(in, out, sMessage);
		sendAndRead(in, out, "QUIT");
		} finally {
		// The socket is closed even when a reply aborts the send.
		sock.close();
		}
	} else 
		externalSender.sendExternalEmail(sReceiverEmail, sSubject, sText);
}
} // END ExternalEmailSender

/**
 * Delegate contract used by ExternalEmailSender when its static externalSender is set.
 */
public static interface IExternalEmailSender {

void sendExternalEmail(String sReceiverEmail, String sSubject, String sText) throws Exception;
}

private static void sendAndRead(BufferedReader in, PrintWriter out, String s) throws Exception {
	sendAndRead(in, out, s, false);
}

/**
 * Null passes through unchanged.
 */
private static String stripLineBreaks(String s) {
	if (s == null)
		return null;
	return s.replace('\r', ' ').replace('\n', ' ');
}

/**
 * Dot-stuffing for SMTP DATA: ".end" becomes "..end", and "x\r\n.y" becomes "x\r\n..y". Only dots
 * after CRLF are caught, so the text must already use CRLF line endings.
 */
private static String escapeLeadingDots(String s) {
	if (s == null)
		return null;
	s = s.replace("\r\n.", "\r\n..");
	if (s.startsWith("."))
		s = "." + s;
	return s;
}

private static void sendAndRead(BufferedReader in, PrintWriter out, String s, boolean bSecret) throws Exception {
	if (Compiler.byDebugDepth > 2) System.out.println("Sending: " + (bSecret ? "***" : s));
	out.print(s.replace("\r\n", "\n").replace("\n", "\r\n") + "\r\n");// SMTP lines end with CRLF (println and NEW_LINE give LF alone off Windows)
	out.flush();
	// A null reply, such as from a closed connection, does not throw.
	String sReply = in.readLine();
	// A reply containing "error", in any case, or starting with a 4xx/5xx code aborts the send;
	// one reply line is read per command.
	if (sReply != null && (sReply.toLowerCase().indexOf("error") > -1 || sReply.startsWith("4") || sReply.startsWith("5")))
		throw new HandledException(sReply);
	if (Compiler.byDebugDepth > 2) System.out.println("Received: " + sReply);
}

/**
 * Each of these three fields is filled on first use by the matching Class.forName lookup.
 */
private static Class baseInternalEmailClass;

private static Class baseUserClass;

private static Class basePropertyClass;

} // END BaseInternalEmailListener
