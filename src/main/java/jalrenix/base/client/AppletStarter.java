/*
 * Boots the browser client. start keeps a single running instance in a static field and spawns a
 * thread whose run finds the enclosing Frame, optionally runs a processor named in the page URL,
 * builds a BaseExplorer, loads non-class resources from a versioned archive on the code base, and
 * resolves a database connection class. The static helpers loadResources, setTitle and getHost
 * read that static field, so they depend on start having set it. stop runs exit hooks, removes
 * periodic work and stops server sending.
 */
package jalrenix.base.client;

import sellefen.as.client.ConnectionToServer;
import sellefen.gui.DesignerGuiFrame;
import sellefen.util.IProcessorWithoutReturn;
import sellefen.util.ThreadsPool;

import java.applet.Applet;
import java.awt.Color;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Graphics;
import java.io.ByteArrayOutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class AppletStarter extends Applet implements Runnable {

    public static final String RSA_NAME = "rsa";
    private String sStatus = "Loading version 8.8.2.5.9...";
    private static AppletStarter applet;
    public static final String JAR_NAME = addVersion("jar");
    private static final long serialVersionUID = 92653607L;

    static Class databaseConnectionClass;
    /**
     * Replaces the dots of the version with underscores and adds an html suffix, so "jar" becomes
     * "jar-8_8_2_5_9.html".
     */
    public static String addVersion(String sName) {
        return sName + "-" + "8.8.2.5.9".replace('.', '_') + ".html";
    }

    public void checkJavaVersion() throws Exception {
    }

    public void start() {
        super.start();

        if (applet != null) {
            // an instance is already running: reload the page instead of starting twice
            applet = null;
            getAppletContext().showDocument(getDocumentBase(), "_self");
        } else {
            applet = this;

            setBackground(Color.white);
            getParent().setBackground(getBackground());
            setForeground(Color.blue);

            (new Thread(this)).start();
        }
    }

    public void stop() {

        try {
            BaseExplorer.runExitRunnables();
        } catch (Exception e) {
            BaseExplorer.showStatus(e);
        }
        ThreadsPool.removeAllPeriodicRunnables();
        ConnectionToServer.URLByteSender.setSendingStopped(true);
        super.stop();
    }

    public void run() {

        try {
            // find the enclosing browser frame
            Container c = this;
            // With no Frame ancestor, getParent eventually returns null and the loop throws, which
            // the catch below reports.
            while (!(c instanceof Frame)) {
                c = c.getParent();
            }

            String sUrl = getDocumentBase().toString();
            checkProcessor(sUrl);

            // Only the parameter's presence matters, not its value.
            if (getParameter(RSA_NAME) != null) {
                ConnectionToServer.bRsaLogin = true;
            }
            new BaseExplorer((Frame) c, getHost(), true);
            // Needs the static applet field, which start set before creating this thread.
            loadResources(JAR_NAME);

            Class c_ = databaseConnectionClass;
            // The class is looked up once and cached in the static field; a lookup failure becomes
            // a NoClassDefFoundError, which the catch below still reports.
            if (c_ == null) {
	            try {
		            c_ = (Class.forName(
		            "sellefen.db.client.DatabaseConnection"));
	            } catch (ClassNotFoundException x) {
		            throw new NoClassDefFoundError(x.getMessage());
	            }
	            databaseConnectionClass = c_;
            }
            c_.getName();
        } catch (Throwable e) {
            // Any failure, errors included, only reaches the status bar and the stack trace; the
            // applet stays up.
            getAppletContext().showStatus(e.getMessage());
	            e.printStackTrace();
        }
    }

    static void checkProcessor(String sParam) throws Exception {
        String sProcessor = "?processor=";
        // The marker includes '?', so it matches only as the first query parameter. For
        // "page?processor=a.B&xyz", the class is "a.B" and process receives "xyz". Without a
        // following '&', indexOf gives -1 and substring throws.
        if (sParam.indexOf(sProcessor) > -1) {
            sProcessor = sParam.substring(sParam.indexOf(sProcessor) + sProcessor.length());
            String sClassName = sProcessor.substring(0, sProcessor.indexOf('&'));
            // only a processor is made: another class named in the link is not even initialised
            Class.forName(sClassName, false, AppletStarter.class.getClassLoader()).asSubclass(IProcessorWithoutReturn.class).newInstance().
                process(sProcessor.substring(sClassName.length() + 1));
        }
    }

    static void loadResources(String sJarName) throws Exception {
        String sCodeBase = applet.getCodeBase().toString();
        URL url = new URL(sCodeBase + sJarName);
        URLConnection urlConn = url.openConnection();
        urlConn.setRequestProperty("content-type", "application/octet-stream");
        urlConn.setUseCaches(true);
        ZipInputStream zin = new ZipInputStream(urlConn.getInputStream());
        ZipEntry curEntry = zin.getNextEntry();
        while (curEntry != null) {
            // read returns -1 at the end of the current entry, so each resource's bytes are
            // gathered separately and registered under the entry name.
            if (!curEntry.isDirectory() && !curEntry.getName().endsWith(".class")) {
                ByteArrayOutputStream bout = new ByteArrayOutputStream();
                int b;
                while ((b = zin.read()) != -1) {
                  bout.write(b);
                }
                DesignerGuiFrame.addResource(curEntry.getName(), bout.toByteArray());
            }
            curEntry = zin.getNextEntry();
        }
        zin.close();
    }

    static void setTitle(String sTitle) {
        try {
            // escape the title so it stays inside the JavaScript string literal
            String sEscaped = String.valueOf(sTitle).replace("\\", "\\\\").replace("\"", "\\\"");
            // Any exception here is swallowed, so the title update simply does not happen.
            applet.getAppletContext().showDocument(
                    new URL("javascript:setTitle(\"" + sEscaped + "\");"));
        } catch (Exception e) {
        }
    }

    public void paint(Graphics g) {
        if (sStatus != null && sStatus.length() > 0) {
            g.drawString(sStatus, 10, 20);
        }
        super.paint(g);
    }

    public static String getHost() {
        if (applet != null) {
            String sHost = applet.getCodeBase().toString();
            sHost = sHost.substring(0, sHost.lastIndexOf("/", sHost.lastIndexOf("/") - 1));
            return sHost;
        }
        return "";
    }

}
