package jalrenix.base.server;

/**
 * Web application servlet of the server. No web application that manages its own user accounts is part
 * of this installation, so the expired users are disabled after each synchronisation.
 */
public class BaseJalrenixWebServlet {

  /**
   * @return true if a web application manages the user accounts (then expired users are not disabled here)
   */
  public static boolean implementsWebApp() {
    return false;
  }
}
