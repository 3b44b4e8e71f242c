package jalrenix.base.client;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;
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
		// the applet shows javascript: URLs (AppletStarter.setTitle), which only a browser knows
		URL.setURLStreamHandlerFactory(new URLStreamHandlerFactory() {
			public URLStreamHandler createURLStreamHandler(String sProtocol) {
				return !"javascript".equals(sProtocol) ? null : new URLStreamHandler() {
					protected URLConnection openConnection(URL url) throws IOException {
						throw new IOException("Not a connection: " + url);
					}
				};
			}
		});
		Frame frame = new Frame("Explorer");
		final AppletStarter applet = new AppletStarter();
		applet.setStub(new AppletHost(applet, new URL(args[0])));
		frame.add(applet);
		// closing is leaving the page: the applet is stopped (the view saved), then the host ends
		frame.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				applet.stop();
				applet.destroy();
				System.exit(0);
			}
		});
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
		String sCall = "javascript:setTitle(\"";
		String sUrl = url.toString();
		// the applet page's setTitle sets document.title: here the title of the frame
		if (sUrl.startsWith(sCall) && sUrl.endsWith("\");")) {
			((Frame) applet.getParent()).setTitle(sUrl.substring(sCall.length(), sUrl.length() - 3).replaceAll("\\\\(.)", "$1"));
		} else {
			System.out.println("showDocument: " + url);
		}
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
