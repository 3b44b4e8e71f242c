/*
 * Keeps the servlet paths served by SocketProcessor in line with the BaseServlet records: each
 * added or updated record is mapped again, and each record about to change or be deleted is
 * unmapped first. A mapping is an IServletDescriptor built from copies of the record's values,
 * which checks an optional password header and logs each request and response when the record
 * keeps logs. A periodic job deletes the logs past each servlet's day limit.
 */
package jalrenix.base.server;

import sellefen.as.client.IServlet;
import sellefen.as.server.IServletDescriptor;
import sellefen.as.server.SocketProcessor;
import sellefen.db.client.IDatabase;
import sellefen.util.Compiler;
import sellefen.util.HandledException;
import sellefen.util.ThreadsPool;

import jalrenix.base.BaseIPSetting;
import jalrenix.base.BaseObjectWithChilds;
import jalrenix.base.BaseServlet;
import jalrenix.base.BaseServletLog;
import jalrenix.base.client.BaseExplorer;

import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;

/**
 * Listener of BaseServlet records: keeps the servlet paths of SocketProcessor in step with the records.
 * Subclasses (XML services, proxies) change onAdd/onRemove. Also writes the servlet logs.
 */
public class BaseServletListener extends BaseObjectWithChildsListener {

  static {
    // Registered once, when the class loads; subclasses call addMaxDayListener with their own
    // service and log classes.
    addMaxDayListener(new BaseServlet(), new BaseServletLog());
  }

  public BaseServletListener() throws Exception {
    this(BaseServlet.class);
  }

  public BaseServletListener(Class classOfObjects) throws Exception {
    super(classOfObjects);
  }

  public void addedObjects(int[] arPos) throws Exception {
    super.addedObjects(arPos);
    Object[] arObjects= db.getObjects(arPos);
    for (int i= 0; i < arObjects.length; i++) onAdd(arObjects[i]);
  }

  /**
   * The old path is dropped before the change, so a renamed servlet is not still served under its
   * old name.
   */
  public void updatingObjects(int[] arPos, Object[] arNewValues, String sFieldsChanged) throws Exception {
    super.updatingObjects(arPos, arNewValues, sFieldsChanged);
    Object[] arObjects= db.getObjects(arPos);
    for (int i= 0; i < arObjects.length; i++) onRemove(arObjects[i]);
  }

  /**
   * Re-adding in finally keeps the servlet served even when the update throws.
   */
  public void updatedObjects(int[] arPos, Object[] arNewValues, String sFieldsChanged) throws Exception {
    try {
      super.updatedObjects(arPos, arNewValues, sFieldsChanged);
    } finally { //a refused code change has the old values back: they are served again
      Object[] arObjects= db.getObjects(arPos);
      for (int i= 0; i < arObjects.length; i++) onAdd(arObjects[i]);
    }
  }

  public void deletingObjects(int[] arPos) throws Exception {
    super.deletingObjects(arPos);
    Object[] arObjects= db.getObjects(arPos);
    for (int i= 0; i < arObjects.length; i++) onRemove(arObjects[i]);
  }

  protected void onAdd(Object o) throws Exception {
    addServletMapping((BaseServlet) o);
  }

  /**
   * Removes only by name, so it must get the record's values from before the change.
   */
  protected void onRemove(Object o) {
    SocketProcessor.removeServletMapping(((BaseServlet) o).sName);
  }

  /**
   * serves sName with the class sClass (or, without it, with the compiled sCode of the stored record);
   * the values are copied here, the record may change afterwards
   */
  public static void addServletMapping(BaseServlet servlet) throws Exception {
    final int iServletPos= servlet.getId();
    // A class name takes priority and needs a public no-argument constructor; without one the
    // record's compiled code is used, and a null result refuses the mapping.
    final IServlet curServlet= Compiler.isSet(servlet.sClass)? (IServlet) Class.forName(servlet.sClass).getConstructor().newInstance(): BaseServlet.getFormula(iServletPos);
    if (curServlet== null) throw new HandledException("Servlet "+ servlet.sName+ " has no class");
    final String sIPFilter= servlet.sIPFilter;
    final int iMaxReadBytes= servlet.iMaxReadBytes;
    final int iMaxLogDays= servlet.iMaxLogDays;
    final String sPassword= servlet.sPassword;
    SocketProcessor.addServletMapping(servlet.sName, new IServletDescriptor() {
      public IServlet getServlet() { return curServlet; }
      public String getIPFilter() { return sIPFilter; }
      public int getMaxReadBytes() { return iMaxReadBytes; }
      // The key is matched in any case and the last match wins; without a space the whole value is
      // decoded. Example: a decoded "x:secret" is compared as "secret". A value that does not
      // decode leaves sGiven null and is refused.
      public void checkHeader(Properties ptHead) throws Exception { //password as "Authorization: Basic base64(user:password)", the user is not checked
        if (Compiler.isSet(sPassword)) {
          String sAuthorization= "";
          for (Enumeration e= ptHead.keys(); e.hasMoreElements(); ) {
            String sKey= (String) e.nextElement();
            if (sKey.equalsIgnoreCase("authorization")) sAuthorization= ptHead.getProperty(sKey).trim();
          }
          String sGiven= null;
          try {
            sGiven= new String(Base64.getDecoder().decode(sAuthorization.substring(sAuthorization.indexOf(' ')+ 1)), "UTF-8");
          } catch (Exception ex) {}
          if (sGiven== null || !sGiven.substring(sGiven.indexOf(':')+ 1).equals(sPassword)) throw new HandledException("Password incorrect for servlet");
        }
      }
      public void onResponse(byte[] arIn, byte[] arOut) {
        // Logging is tied to the day limit: a servlet with zero or fewer days writes no logs, and
        // a failed log does not fail the response.
        if (iMaxLogDays> 0) try {
          addLog(new BaseServletLog(), iServletPos, arIn== null? "": new String(arIn), arOut== null? "": new String(arOut));
        } catch (Exception ex) {
          BaseExplorer.showStatus(ex);
        }
      }
    });
  }

  /**
   * A bare mapping for servlets given as objects: no IP filter, a zero read limit, no header check
   * and no logging.
   */
  public static IServletDescriptor getServletDescriptor(final IServlet servlet) {
    return new IServletDescriptor() {
      public IServlet getServlet() { return servlet; }
      public String getIPFilter() { return null; }
      public int getMaxReadBytes() { return 0; }
      public void checkHeader(Properties ptHead) {}
      public void onResponse(byte[] arIn, byte[] arOut) {}
    };
  }

  public static void addLog(BaseServletLog log, int iServletPos, String sRequest, String sResponse) throws Exception {
    log.iServletPos= iServletPos;
    log.dateCreated= new Date();
    log.sRequest= sRequest;
    log.sResponse= sResponse;
    // The log refers to the IP setting of the request being answered.
    log.iBaseIPSettingPos= BaseIPSetting.getBaseIPSettingId(SocketProcessor.getRequestIP());
    log.addAsynchron();
  }

  /**
   * deletes every hour the logs (class of logExample) that are older than iMaxLogDays of their servlet
   * (class of serviceExample)
   */
  protected static void addMaxDayListener(final BaseObjectWithChilds serviceExample, final BaseServletLog logExample) {
    ThreadsPool.addPeriodicRunnable(new Runnable() {
      public void run() {
        try {
          IDatabase dbService= IDatabase.Factory.getDatabase(serviceExample.getClass());
          // An empty search table selects every service record; arMaxLogDays is read in the same
          // order as arServicePos.
          int[] arServicePos= dbService.search(new java.util.Hashtable());
          int[] arMaxLogDays= (int[]) dbService.getColumn("iMaxLogDays").getArrayFromPositions(arServicePos);
          for (int i= 0; i < arServicePos.length; i++) {
            int iMaxLogDays= arMaxLogDays[i];
            if (iMaxLogDays> 0) {
              BaseServletLog log= (BaseServletLog) logExample.getClass().getConstructor().newInstance();
              log.iServletPos= arServicePos[i];
              int[] arLogPos= log.search("iServletPos=");
              Calendar cal= Compiler.getCalendar();
              // Example: iMaxLogDays 30 sets the cutoff to now minus 30 days, and dateCreated of
              // the probe record carries it into the search.
              cal.add(Calendar.DAY_OF_YEAR, -iMaxLogDays);
              log= (BaseServletLog) logExample.getClass().getConstructor().newInstance();
              log.dateCreated= cal.getTime();
              // The servlet's own logs are combined with the dateCreated search before anything is
              // deleted.
              arLogPos= IDatabase.Factory.getDatabase(logExample.getClass()).filterPositions(log.search("dateCreated>"), arLogPos);
              if (arLogPos.length> 0) log.delete(arLogPos);
            }
          }
        } catch (Throwable ex) {
          // Any failure is shown in the status; the job runs again the next hour.
          BaseExplorer.showStatus(ex);
        }
      }
    }, 60* 60* 1000L);
  }
}
