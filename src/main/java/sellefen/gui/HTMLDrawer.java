/*
 * Shows text that begins with an html tag or a url: prefix in a JavaFX web view embedded in a
 * container, and drops the embedded panel when the text is neither. A panel that is the
 * container's only child is reused; otherwise a new one is built. The WebView is created on the
 * JavaFX thread, and mouse events go both to the container and to the panel, with releases
 * delayed.
 */
package sellefen.gui;

import sellefen.util.ThreadsPool;

import java.awt.Component;
import java.awt.EventQueue;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseEvent;

import javafx.application.Platform;
import javafx.embed.swing.JFXPanel;
import javafx.scene.Scene;
import javafx.scene.web.WebView;

/**
 * Zeigt HTML-Text oder eine URL in einem Container an.
 */
final class HTMLDrawer {
    /**
     * Null text counts as neither URL nor HTML, so it removes the panel; text of 10 characters or
     * fewer, or a container with two or more children, leaves things unchanged.
     */
    public static void checkHtml(final GuiContainer c, final String sText) {
       JFXPanel ep = null;
       final boolean bIsUrl = sText != null && (sText.startsWith("url:") || sText.startsWith("URL:")); 
       final boolean bIsHtml = !bIsUrl && sText != null && (sText.startsWith("<html>") || sText.startsWith("<HTML>")); 
       if (c.getComponentCount() == 1 && c.getComponent(0) instanceof JFXPanel) ep = (JFXPanel) c.getComponent(0);
       if (!bIsUrl && !bIsHtml) {
           if (ep != null) c.remove(0);
       }
       else if (sText.length() > 10 && c.getComponentCount() < 2) {
          if (ep == null) {
          ep = new JFXPanel() {
            final void sendToSuper(MouseEvent event) {
              // Popup triggers without Shift or Ctrl are kept from the panel's own handling.
              if (event.isShiftDown() || event.isControlDown() || !event.isPopupTrigger()) super.processMouseEvent(event);
            }
            // The copy takes the container as its source but keeps the coordinates, so the
            // container's listeners see the same click.
            private void dispatchMouseEventToParent(MouseEvent event) {
              // Mausereignisse ohne Shift/Strg auch an den Container weiterreichen
              if (!event.isShiftDown() && !event.isControlDown()) 
                c.processEvent(new MouseEvent(c, event.getID(), event.getWhen(), event.getModifiers(), event.getX(), event.getY(), event.getClickCount(), 
                        event.isPopupTrigger()));
            }
            @Override protected void processMouseEvent(final MouseEvent event) {
              dispatchMouseEventToParent(event);
              // A release waits 200 ms on a pool thread, then a synthetic press and the original
              // release reach the panel on the event thread; popup-trigger releases are dropped
              // there.
              if (event.getID() == MouseEvent.MOUSE_RELEASED) {
                // Beim Loslassen nach 200 ms erst ein Druecken, dann das Loslassen an die Komponente geben
                ThreadsPool.runOnes(new Runnable() {
                  public void run() {
                    try { Thread.sleep(200); } catch (Exception ign) {}
                    if (!event.isPopupTrigger()) EventQueue.invokeLater(new Runnable() {
                      public void run() {
                      sendToSuper(new MouseEvent(c, MouseEvent.MOUSE_PRESSED, event.getWhen(), event.getModifiers(), event.getX(), event.getY(), event.getClickCount(), event.isPopupTrigger()));
                      sendToSuper(event);
                    }});
              }});
              }
              else sendToSuper(event);
            }

                        @Override protected void processMouseMotionEvent(final MouseEvent event) {
                            dispatchMouseEventToParent(event);
                            super.processMouseMotionEvent(event);
                        }
                    };
                    // The panel is added only when the container is empty.
                    if (c.getComponentCount() == 0) c.add(ep);
                    final JFXPanel epToSize = ep;
                    // The panel follows the size of the container while it is its child.
                    // set, not added: it replaces the listener of an earlier panel, which is let go
                    c.setListener(new ComponentAdapter() {
                        public void componentResized(ComponentEvent e) {
                            if (epToSize.getParent() == c) epToSize.setSize(c.getSize());
                        }
                    });
                }
                ((Component)ep).setSize(c.getSize());
              final JFXPanel finalEp = ep;
              // Implicit exit is turned off so the JavaFX runtime stays alive after its last
              // window closes and later calls can still use it.
              Platform.setImplicitExit(false);
              Platform.runLater(new Runnable() {
                  public void run() {
                      final WebView webView = new WebView();
                      if (bIsUrl) {
                          String sUrl = sText.substring("url:".length());
                          if (sUrl.indexOf("//") == -1) sUrl = new StringBuffer("http://").append(sUrl).toString();
                          webView.getEngine().load(sUrl);
                      }
                          else webView.getEngine().loadContent(sText);
                          // Each call builds a new WebView and scene, which replace the panel's
                          // previous scene.
                          finalEp.setScene(new Scene(webView));
                  }
              });
      }
  }
}
