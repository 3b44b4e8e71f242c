package jalrenix.base;

import sellefen.db.client.DatabaseConnection;
import sellefen.db.client.IDatabase;

import jalrenix.base.client.BaseExplorer;
import jalrenix.base.server.BaseObjectWithChildsListener;

/**
<pre>
Eine Spalte einer Datenbanktabelle
</pre>
*/
public final class BaseRelationalDbColumn extends BaseObjectWithChilds
{
  /**
  <pre>
  Wert beim Import
  </pre>
  @element-type java.lang.String
  */
  public String                        sImportValue       ;

  /**
  <pre>
  Optional: Ein Java Code fuer den Export.
  </pre>
  @element-type java.lang.String
  */
  public String                        sExportCode        ;

  /**
  <pre>
  Optional: Ein Java Code fuer den Import.
  </pre>
  @element-type java.lang.String
  */
  public String                        sImportCode        ;

  /**
  <pre>
  Wert beim Export
  </pre>
  @element-type java.lang.String
  */
  public String                        sExportValue       ;

  /**
  <pre>
  Optional: Beschreibung
  </pre>
  @element-type java.lang.String
  */
  public String                        sDescription       ;

  /**
  <pre>
  Spaltentyp
  </pre>
  */
  public int                           iColumnTypePos     ;

  /**
  <pre>
  Tabelle
  </pre>
  */
  public int                           iDbTablePos        ;

  /**
  <pre>
  Name der Spalte
  </pre>
  @element-type java.lang.String
  */
  public String                        sName              ;

  /**
  <pre>
  Attribut
  </pre>
  */
  public int                           iAttributePos      ;

  /**
  <pre>
  Nummer
  </pre>
  */
  public int                           iNumber            ;

  private static final long serialVersionUID = 1305206633l;

  /**
   * Loads the column stored at iPos.
   */
  public static BaseRelationalDbColumn getBaseRelationalDbColumn( int iPos)
    throws Exception
  {
    return (BaseRelationalDbColumn) new BaseRelationalDbColumn().getObject( iPos);
  }

  /**
  <pre>
  Liest den Spaltennamen zum Gebrauch beim SQL
  </pre>
  @element-type java.lang.String
  */
  public String getSQLName()
    throws Exception
  {
    // For example, table "orders" and column "id" give "orders.id". Each call loads the table
    // again.
    return BaseRelationalDbTable.getBaseRelationalDbTable( iDbTablePos).sName + "." + sName;
  }

  /**
  <pre>
  Liefert die Funktionsinstanz zur Position, auf dem Server direkt, sonst ueber RMI
  </pre>
  */
  public static IBaseRelationalDbColumn getFormula( int iPos)
    throws Exception
  {
    // On the server, the listener of the column database builds the instance directly. A client
    // asks the server over RMI with an empty function name and the boxed position.
    if ( BaseExplorer.bIsRunningOnServer)
    {
      Class cl;
      return (IBaseRelationalDbColumn)
        ( (BaseObjectWithChildsListener)
          IDatabase.Factory.getDatabase( ( cl = classBaseRelationalDbColumn) != null ? cl : (classBaseRelationalDbColumn = cl = Class.forName( "jalrenix.base.BaseRelationalDbColumn")))
            .getListener()
         ).getFunctionClassInstance( iPos);
    }
    else
    {
      DatabaseConnection dbConn = BaseExplorer.getDbConn();
      Class cl;
      return (IBaseRelationalDbColumn)
        dbConn
          .getRMIClient( ( cl = classBaseRelationalDbColumn) != null ? cl : (classBaseRelationalDbColumn = cl = Class.forName( "jalrenix.base.BaseRelationalDbColumn")))
            .callSynchron( "", new Integer( iPos));
    }
  }

  /**
  <pre>
  Liefert aus einer Tabelle alle Spaltenpositionen.
  </pre>
  */
  public static int[] getColumnPos( int iRelationalTablePos)
    throws Exception
  {
    // All column positions whose iDbTablePos equals the given table position.
    BaseRelationalDbColumn c = new BaseRelationalDbColumn();
    c.iDbTablePos = iRelationalTablePos;
    // Only the field iDbTablePos is named for the search.
    return c.search( "iDbTablePos");
  }

  public interface IBaseRelationalDbColumn
  {
    /**
    <pre>
    Formatiert die Werte fuer den Export
    </pre>
    */
    public void formatValuesForExport( String[] arValues, int[] arIds)
      throws Exception;

    public Object getFormatedValuesForImport( Object oValue)
      throws Exception;
  }

  /**
   * Lazily filled class cache used by getFormula.
   */
  static Class classBaseRelationalDbColumn;
}
