/*
 * Loads the class named by the parameter with Class.forName and returns the Database that
 * Database.getDatabase gives for it.
 */
package sellefen.db.server;

import sellefen.rmi.server.IRMIObjectInstanceProvider;

public final class RMIDatabaseProvider implements IRMIObjectInstanceProvider
{
  public Object getObjectInstance(String sParam) throws Exception
  {
    return getDatabase(Class.forName(sParam));
  }

  public static Object getDatabase(Class clazz) throws Exception
  {
    return Database.getDatabase(clazz);
  }
}
