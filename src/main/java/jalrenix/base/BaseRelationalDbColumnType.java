/*
 * Maps a relational database type plus either a column type name or an attribute type to the
 * position of a stored column type record, and caches each answer in one static table that both
 * lookups share. It also supplies formatters that rewrite values in place for SQL export or
 * import. The name lookup creates a record with the default attribute type when the search finds
 * none. The attribute lookup throws a HandledException instead. Each formatter receives an array
 * and overwrites its elements, so callers read the result from the same array they passed in.
 */
package jalrenix.base;

import sellefen.util.Compiler;
import sellefen.util.HandledException;
import sellefen.util.IProcessorWithoutReturn;

import java.text.DateFormat;
import java.util.Hashtable;

public final class BaseRelationalDbColumnType extends BaseObjectWithChilds {
  public int iPriority;
  public String sImportProcessor;
  public String sExportProcessor;
  public String sFormaterClass;
  public int iAttributeTypePos;
  public String sName;  
  public int iDbTypePos;
  
  public static BaseRelationalDbColumnType getBaseRelationalDbColumnType(int iPos)
      throws Exception
  {
      return (BaseRelationalDbColumnType)new BaseRelationalDbColumnType().getObject(iPos);
  }
  
  private static final long serialVersionUID = 1305642952L;

  /**
   * Shared by both getColumnTypePos overloads and keyed by a string built from their arguments;
   * the shown code only adds entries, so a cached position stays for the lifetime of the class.
   */
  private final static Hashtable htKeyWithTypePos = new Hashtable();
  /**
   * Loaded lazily by the attribute lookup to name the class in its error message; a
   * ClassNotFoundException becomes a NoClassDefFoundError.
   */
  static Class cachedClass;
  
  static int getColumnTypePos(int iDbTypePos, String sColumnTypeName)
      throws Exception
  {
    // The key is the db type position followed directly by the name, so 3 and "VARCHAR" give
    // "3VARCHAR"; the other overload puts a space between its two numbers, as in "3 5".
    String sKey = String.valueOf(iDbTypePos)+sColumnTypeName;
    Integer oColumnTypePos = (Integer)htKeyWithTypePos.get(sKey);
    
    if(oColumnTypePos==null) {
      BaseRelationalDbColumnType columnType = new BaseRelationalDbColumnType();

      columnType.iDbTypePos = iDbTypePos;
      columnType.sName = sColumnTypeName;
      // The search template carries the db type and the name; the first position in the result is
      // the one that gets cached.
      int[] arTypePos = columnType.search("","iPriority!");
      
      if(arTypePos.length==0) {
        //Not found, so add it with the default attribute type
        columnType.iAttributeTypePos = BaseAttributeType.getAttributeTypePos((byte)0);
        // add() returns the new record's position, wrapped in an array so the cache step below
        // handles a found and a created record alike.
        arTypePos = new int[] {columnType.add()};
      }
      
      oColumnTypePos = new Integer(arTypePos[0]);
      htKeyWithTypePos.put(sKey,oColumnTypePos);
    }
    
    return oColumnTypePos.intValue();
  }

  public static int getColumnTypePos(int iDbTypePos, int iAttributeTypePos)
    throws Exception
  {
    String sKey = String.valueOf(iDbTypePos)+" "+iAttributeTypePos;
    Integer oColumnTypePos = (Integer)htKeyWithTypePos.get(sKey);
    
    if(oColumnTypePos==null) {
      BaseRelationalDbColumnType columnType = new BaseRelationalDbColumnType();

      columnType.iDbTypePos = iDbTypePos;
      columnType.iAttributeTypePos = iAttributeTypePos;
      int[] arTypePos = columnType.search("","iPriority!");
      
      // Unlike the name lookup, a missing pair is not created; the message names the db type and
      // the attribute type by their sName, and nothing is cached, so a later call searches again.
      if(arTypePos.length==0) {
        if(cachedClass==null)
          try { cachedClass = Class.forName("jalrenix.base.BaseRelationalDbColumnType");
          } catch(ClassNotFoundException nf) { throw new NoClassDefFoundError(nf.getMessage()); }
        
        throw new HandledException(Compiler.getSimpleClassName(cachedClass)+" not found ("+
          BaseRelationalDbType.getBaseRelationalDbType(iDbTypePos).sName+" - "+
          BaseAttributeType.getAttributeType(iAttributeTypePos).sName+")");
      }
      
      oColumnTypePos = new Integer(arTypePos[0]);
      htKeyWithTypePos.put(sKey,oColumnTypePos);
    }
    
    return oColumnTypePos.intValue();
  }
  
  public static final class StringFormatter implements IProcessorWithoutReturn {
    public void process(Object value) {
      // Quotes are doubled before wrapping, so O'Brien becomes 'O''Brien'; a null element becomes
      // the bare keyword NULL without quotes.
      String[] ar = (String[])value;
      
      for(int i=0; i<ar.length; i++) {
        if(Compiler.isSet(ar[i]))
          ar[i] = Compiler.replace(ar[i],"'","''");
        ar[i] = ar[i]==null ? "NULL" : "'"+ar[i]+"'";
      }
    }
  }
  
  public static final class NumericFormatter implements IProcessorWithoutReturn {
    public void process(Object value) {
      String[] ar = (String[])value;
      
      for(int i=0; i<ar.length; i++) {
        // Unset elements become NULL; every other element loses all its single quotes, so 12'5
        // becomes 125.
        if(!Compiler.isSet(ar[i]))
          ar[i] = "NULL";
        else
          ar[i] = Compiler.replace(ar[i],"'","");
      }
    }
  }
  
  public static final class OracleDateFormatter implements IProcessorWithoutReturn {
    public void process(Object value) {
      String[] ar = (String[])value;
      String sDbDateFormat = "DD.MM.YYYY HH:MI:SS";
      
      for(int i=0; i<ar.length; i++) {
        // An unset value is replaced by 0 inside the TO_DATE call rather than by NULL.
        ar[i] = "TO_DATE('"+(Compiler.isSet(ar[i]) ? ar[i] : "0")+"','"+sDbDateFormat+"')";
      }
    }
  }

  public static final class AccessDateFormatter implements IProcessorWithoutReturn {
    public void process(Object value) {
      String[] ar = (String[])value;
      String sDbDateFormat = "YYYY-MM-DD HH:NN:SS";
      
      for(int i=0; i<ar.length; i++) {
        // Built the same way as the Oracle formatter, but with Format, this pattern, and 0 for
        // unset values.
        ar[i] = "Format('"+(Compiler.isSet(ar[i]) ? ar[i] : "0")+"','"+sDbDateFormat+"')";
      }
    }
  }

  public static final class SqlServerDateFormatter implements IProcessorWithoutReturn {
    public void process(Object value) {
      String[] ar = (String[])value;
      
      for(int i=0; i<ar.length; i++) {
        // Unlike the Oracle and Access formatters, an unset value becomes a bare 0 with no
        // conversion call around it.
        ar[i] = Compiler.isSet(ar[i]) ? "convert(datetime,'"+ar[i]+"',4)" : "0";
      }        
    }
  }
  
  public static final class SqlServerBooleanFormatter implements IProcessorWithoutReturn {
    public void process(Object value) {
      String[] ar = (String[])value;
      
      // Boolean.parseBoolean is true only for "true", ignoring case, so null and any other text
      // give 0.
      for(int i=0; i<ar.length; i++)
        ar[i] = Boolean.parseBoolean(ar[i]) ? "1" : "0";        
    }
  }

  public static final class SqlServerDateImportFormatter implements IProcessorWithoutReturn {
    public void process(Object value) {
      Object[] ar = (Object[])value;

      // Skips building the date format when the array is empty.
      if(ar.length>0) {
        DateFormat df = Compiler.getDateFormat("yyyy-MM-dd HH:mm:ss");
        
        for(int i=0; i<ar.length; i++) {
          // Only String elements are parsed, and other objects are left as they are; an unset or
          // unparseable string becomes null.
          if(ar[i]!=null && ar[i] instanceof String) {
            String sDate = (String)ar[i];
            
            try {
              ar[i] = Compiler.isSet(sDate) ? df.parse(sDate) : null;
            } catch(final Exception ex) {
              ar[i] = null;
            }
          }
        }
      } 
    }
  }

}
