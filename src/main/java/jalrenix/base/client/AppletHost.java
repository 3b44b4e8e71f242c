package jalrenix.base.client;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Toolkit;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;

/**
 * Example host for AppletStarter, doing the part of a browser's Java plug-in: a Frame holds the
 * applet, whose document and code base is the applet page folder of the server, then init and start.
 * Start: java jalrenix.base.client.AppletHost http://localhost:8080/primary/
 */
public class AppletHost implements AppletStub, AppletContext {
	private final Applet applet;
	private final URL url;

	AppletHost(Applet applet, URL url) {
		this.applet = applet;
		this.url = url;
	}

	public static void main(String[] args) throws Exception {
		Frame frame = new Frame("Explorer");
		AppletStarter applet = new AppletStarter();
		applet.setStub(new AppletHost(applet, new URL(args[0])));
		frame.add(applet);
		frame.setSize(800, 600);
		frame.setVisible(true);
		applet.init();
		applet.start();
	}

	// AppletStub
	public boolean isActive() {
		return true;
	}

	public URL getDocumentBase() {
		return url;
	}

	public URL getCodeBase() {
		return url;
	}

	public String getParameter(String sName) {
		return null;
	}

	public AppletContext getAppletContext() {
		return this;
	}

	public void appletResize(int iWidth, int iHeight) {
	}

	// AppletContext
	public AudioClip getAudioClip(URL url) {
		return null;
	}

	public Image getImage(URL url) {
		return Toolkit.getDefaultToolkit().getImage(url);
	}

	public Applet getApplet(String sName) {
		return null;
	}

	public Enumeration<Applet> getApplets() {
		return Collections.enumeration(Collections.singletonList(applet));
	}

	public void showDocument(URL url) {
		showDocument(url, null);
	}

	public void showDocument(URL url, String sTarget) {
		System.out.println("showDocument: " + url);
	}

	public void showStatus(String sStatus) {
		System.out.println(sStatus);
	}

	public void setStream(String sKey, InputStream stream) {
	}

	public InputStream getStream(String sKey) {
		return null;
	}

	public Iterator<String> getStreamKeys() {
		return Collections.emptyIterator();
	}
}
