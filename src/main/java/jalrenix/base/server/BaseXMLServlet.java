/*
 * Runs posted calls against services registered by name and returns their combined replies. The
 * post is decoded and split on "&". Each run of pieces up to a ";" piece is one call: service
 * name, then an SQL query or method name, then string parameters. SQL services go through
 * BaseSQLParser and format the result as JSON, CSV, XML rows or the raw result. Other services
 * invoke the named method by reflection on a class. Replies are joined and wrapped as CSV, JSON or
 * an XML response, but a byte array reply is returned at once.
 */
package jalrenix.base.server;

import sellefen.as.client.ConnectionToServer;
import sellefen.as.client.IServlet;
import sellefen.as.server.SocketProcessor;
import sellefen.db.client.DatabaseAdapter;
import sellefen.db.client.IDatabase;
import sellefen.rmi.client.RMIFunctionInvoker;
import sellefen.util.Compiler;
import sellefen.util.HandledException;
import sellefen.util.JSONElement;
import sellefen.util.QueryResult;

import jalrenix.base.BaseTreeItem;
import jalrenix.base.BaseXMLService;
import jalrenix.base.BaseXMLServiceLog;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.net.URLDecoder;
import java.util.Date;
import java.util.Hashtable;

/** provides xml services */
public final class BaseXMLServlet implements IServlet {

public static final String XML = "xml";

private static final String DELIMITER = ";";

/**
 * Maps sName to its BaseXMLService; static, so shared by every servlet instance, and a second
 * service with the same name replaces the first.
 */
private static Hashtable htNameToService = new Hashtable();
/**
 * Maps the thread running a call to that call's service, so code invoked during the call can find
 * it through getCurrentService.
 */
private static Hashtable htThreadToService = new Hashtable();

// BaseXMLService instances should be added to this servlet by the listener
public static final void addXmlService(BaseXMLService service) {
  htNameToService.put(service.sName, service);
}

public static final void removeXmlService(String sName) {
  htNameToService.remove(sName);
}

// cached provider class, loaded lazily
static Class providerClass;

public byte[] handleRequest(byte[] post) throws Exception {
  String sRequest = new String(post, "utf8");
  // The whole post is decoded only when it has no blank but has "%20"; masking "%%" first turns
  // "a%%20b" into "a%25%20b", which decodes to "a% b".
  if (sRequest.indexOf(' ') == -1 && sRequest.indexOf("%20") > -1) {
    // if there are no blanks, but %20s, decode; first mask single %s
    sRequest = URLDecoder.decode(Compiler.replace(sRequest, "%%", "%25%"), "utf8");
  }

  String[] arRequest = Compiler.split(sRequest, "&");
  int iCounter = 0;
  StringBuilder sb = new StringBuilder();
  int iResponseCounter = 0;
  BaseXMLService service = null;

  for (int i = 0; i < arRequest.length; i++) {
    String sCurRequest = ConnectionToServer.replaceAmpersands(arRequest[i]);
    // Each piece without a blank is decoded on its own; if decoding fails the piece stays as it
    // was.
    if (sCurRequest.indexOf(' ') == -1)    // no blanks: treat as url encoded
      try { sCurRequest = URLDecoder.decode(sCurRequest, "utf8"); }
      catch (Exception e) { /*ok*/ }
    // Pieces are written back from index 0, so for the current call arRequest[0] is the service
    // name, [1] the query or method and the rest the parameters; iCounter never passes i+1, so no
    // unread piece is overwritten.
    arRequest[iCounter++] = sCurRequest;

    // A call ends at a ";" piece, which is dropped, or at the last piece: "svc&m&a&;&svc&n" runs
    // svc m(a), then svc n().
    if (i == arRequest.length - 1 || arRequest[iCounter - 1].equals(DELIMITER)) {
      if (arRequest[iCounter - 1].equals(DELIMITER)) iCounter--;
      service = (BaseXMLService) htNameToService.get(arRequest[0]);
      if (service == null)
        throw new HandledException("Service not found");

      SocketProcessor.checkIP(service.sIPFilter, "xml service " + service.sName);
      String s = "";
      // A call with fewer than two pieces gives a negative size here and throws
      // NegativeArraySizeException.
      String[] arParams = new String[iCounter -2];
      System.arraycopy(arRequest, 2, arParams, 0, arParams.length);
      try {
            Object oReply;

          // Registered before running so invoked code sees the service; the finally block removes
          // it again.
          htThreadToService.put(Thread.currentThread(), service);

          if (service.bIsSQL) {
            Hashtable htAllowedClasses = null;
            // Classes handed to the parser come from the linked tree item when its position is
            // positive, else from each comma-separated name in sClass, else null.
            if (service.iLinkedTreeItemPos > 0) {
              htAllowedClasses = new Hashtable();
              htAllowedClasses.put(BaseTreeItem.getTreeItem(service.iLinkedTreeItemPos).getRepresentedClass(), new DatabaseAdapter());
            }
            else if (Compiler.isSet(service.sClass)) {
              String[] arClasses = Compiler.split(service.sClass, ",");
              htAllowedClasses = new Hashtable();
              for (int j = 0; j < arClasses.length; j++)
                htAllowedClasses.put(IDatabase.Factory.getDatabase(arClasses[j].trim()).getClassOfObjects(), new DatabaseAdapter());
            }
            QueryResult res = new BaseSQLParser(service.bSearchAllowed, service.bAddAllowed, service.bUpdateAllowed, service.bDeleteAllowed, htAllowedClasses).executeQuery(arRequest[1]);
      if (service.bIsJSON) {
        if (service.bAsResultset) oReply = JSONElement.getJsonString(res);
        else oReply = JSONElement.formatQueryResult(res);
      }
      else if (!service.bAsResultset) {
        StringBuilder rowSb = new StringBuilder();
        // CSV output: a header line of column names, then one line per row, each value added
        // through addCsv.
        if (service.bIsCSV) {
          for (int j = 0; j < res.arColumnNames.length; j++)
            BaseXMLProvider.addCsv(rowSb, res.arColumnNames[j]);
          rowSb.append(Compiler.NEW_LINE);
          for (int j = 0; j < res.iRowCount; j++) {
            StringBuilder colSb = new StringBuilder();
            for (int k = 0; k < res.arColumnNames.length; k++)
              BaseXMLProvider.addCsv(colSb, res.getAsString(k, j));
            rowSb.append(colSb.toString() + Compiler.NEW_LINE);
          }
        }
        else {
          // XML output: row j becomes element "row"+j holding one element per column, named after
          // the column.
          for (int j = 0; j < res.iRowCount; j++) {
            StringBuilder colSb = new StringBuilder();
            for (int k = 0; k < res.arColumnNames.length; k++)
              colSb.append(Compiler.getXmlElement(res.arColumnNames[k], res.getAsString(k, j)));
            rowSb.append(Compiler.getXmlElement("row" + j, colSb.toString()));
          }
        }
        oReply = rowSb.toString();
      }
      else oReply = res;
    }
    else { 
      RMIFunctionInvoker invoker = new RMIFunctionInvoker();
      Class c;

      // sClass is used when set or when no tree item is linked; otherwise BaseXMLProvider, loaded
      // once and cached in providerClass.
      if (service.iLinkedTreeItemPos == 0 || Compiler.isSet(service.sClass))
        c = Class.forName(service.sClass);
      else {
        if ((c = providerClass) == null)
          try { providerClass = (c = Class.forName("jalrenix.base.server.BaseXMLProvider")); } catch (ClassNotFoundException e) { throw new NoClassDefFoundError(e.getMessage()); }
      }

      oReply = invoker.invokeFunction(c, arRequest[1], arParams, null);
    }

    // A byte array reply ends the whole request here, so later calls in the post do not run and
    // replies already in sb are not returned.
    if (oReply != null && oReply instanceof byte[]) { // binary reply is returned directly
      BaseServletListener.addLog(new BaseXMLServiceLog(), service.getId(), sRequest, ((byte[]) oReply).length + " bytes");

      return (byte[]) oReply;
    }
    else {
      if (service.bIsJSON) 
        s = JSONElement.getJsonString(oReply);
      else
        s = getTextRecursively(oReply, service.sName + iResponseCounter++, service.bIsCSV);
          }

          sb.append(s);

          BaseServletListener.addLog(new BaseXMLServiceLog(), service.getId(), sRequest, s);

      } catch (Exception ex) {
          // The failure is logged with the exception text before rethrowing; NoSuchMethodException
          // becomes a HandledException naming the method and parameter count.
          BaseServletListener.addLog(new BaseXMLServiceLog(), service.getId(), sRequest, ex.toString());

          if (ex instanceof NoSuchMethodException)
        throw new HandledException("Method " + arRequest[1] + " with " + arParams.length + " params not found");
      else
        throw ex;
      }
      finally {
        htThreadToService.remove(Thread.currentThread());
      }
      
      // Resets so the next call's pieces are written from index 0.
      iCounter = 0;
    }
  }

  // escape & once for the whole xml response and set the content type to xml
  String sToReturn;
  // Format and encoding come from the last call's service; a default BaseXMLService is used when
  // no call ran.
  if (service == null) service = new BaseXMLService();

  if (service.bIsCSV) sToReturn = sb.toString();
  else if (service.bIsJSON) sToReturn = JSONElement.getJsonString(sb.toString());
  else {
    sToReturn = new String(new StringBuffer("<?xml version=\"1.0\" encoding=\"UTF-8\"?>").append(Compiler.NEW_LINE).append(Compiler.getXmlElement("response", sb.toString())));
    // Every "&" in the assembled response, declaration and tags included, becomes "&amp;".
    sToReturn = Compiler.replace(sToReturn, "&", "&amp;");
    SocketProcessor.setContentType("text/xml");
  }

  // Uses the service's sEncoding if set, otherwise Cp1252 for CSV and UTF-8 for the rest.
  return sToReturn.getBytes(Compiler.isSet(service.sEncoding) ? service.sEncoding : (service.bIsCSV ? "Cp1252" : "utf8"));
}

  /**
   * Returns the service of the call running on the calling thread, or null when none is running.
   */
  public static BaseXMLService getCurrentService() {
    return (BaseXMLService) htThreadToService.get(Thread.currentThread());
  }

  /**
   * Turns a reply into text: strings as they are, dates formatted, arrays element by element,
   * Double and Float through getRounded, other objects through their saveable public fields,
   * falling back to toString; outside CSV the text is wrapped in element sTag.
   */
  private String getTextRecursively(Object o, String sTag, boolean bIsCSV) throws Exception {
      if (o == null) o = "";

    Field[] arFields;
    String s = null;

    if (o instanceof String)
        s = (String) o;

      else if (o instanceof Date)
          s = Compiler.formatDateTime((Date) o, true);

      // recursively check for arrays; handles even arrays of arrays of..., with recursion!
      else if (o.getClass().isArray()) {
              s = "";
              int iCount = Array.getLength(o);
              for (int i = 0; i < iCount; i++)
            s += getTextRecursively(Array.get(o, i), "element" + i, bIsCSV) + Compiler.NEW_LINE;

        // CSV keeps the trailing line breaks between elements.
        if (!bIsCSV) s = s.trim();
      }

      else if (o instanceof Double)
          s = getRounded(((Double) o).doubleValue());

      else if (o instanceof Float)
          s = getRounded(((Float) o).floatValue());
    
      else {
        // When no public field is saveable, s stays null and the object is written with toString
        // below.
        arFields = o.getClass().getFields();
        for (int i = 0; i < arFields.length; i++)
          if (Compiler.fieldIsSaveable(arFields[i])) {
            if (s == null) s = "";
            s += getTextRecursively(arFields[i].get(o), arFields[i].getName(), bIsCSV) + Compiler.NEW_LINE;
        }
      }

      if (s == null) s = o.toString();

      return bIsCSV ? s : Compiler.getXmlElement(sTag, s.trim());
  }

    private String getRounded(double d) {
        // Values with at most two decimals get two decimals through formatNumberWithoutGrouping:
        // 1.5 gives 150.0 against 150, so it is formatted; 1.234 gives 123.4 against 123, off by
        // 0.4, so it is returned as "1.234".
        long l = (long) (Math.abs(d) * 100d);
        if (Math.abs(Math.abs(d) * 100d - l) < 0.001)
            return Compiler.formatNumberWithoutGrouping(d, 2);

        return d + "";
    }

}
