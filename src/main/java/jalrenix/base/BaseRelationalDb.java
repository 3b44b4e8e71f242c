package jalrenix.base;

import sellefen.util.RelationalDbConnectionPool;

/**
<pre>
Beschreibt eine relationale Datenbank und die Verbindung zu ihr.
</pre>
*/
public final class BaseRelationalDb extends BaseObjectWithChilds
{
  /**
  <pre>
  Zwischenstation fuer den entfernten Aufruf.
  </pre>
  @element-type java.lang.String
  */
  public String                        sIntermediateUrl   ;

  /**
  <pre>
  Rechner und Port des RMI Servers. Wenn leer, wird die lokale Verbindung verwendet.
  </pre>
  @element-type java.lang.String
  */
  public String                        sIPForRMI          ;

  /**
  <pre>
  Datenbank Typ
  </pre>
  */
  public int                           iDbTypePos         ;

  /**
  <pre>
  Datenbank Url
  </pre>
  @element-type java.lang.String
  */
  public String                        sConnectionString  ;

  /**
  <pre>
  Name
  </pre>
  @element-type java.lang.String
  */
  public String                        sName              ;

  private static final long serialVersionUID = 1305206631l;

  public static BaseRelationalDb getBaseRelationalDb( int iPos)
    throws Exception
  {
    return (BaseRelationalDb) new BaseRelationalDb().getObject( iPos);
  }

  /**
  <pre>
  Ergebnis einer SQL Abfrage
  </pre>
  */
  public static final class QueryResult extends sellefen.util.QueryResult
  {
  }

  /**
  <pre>
  Liest den Driver aus dem Datenbank Typ
  </pre>
  */
  private String getDriverClassName()
    throws Exception
  {
    return BaseRelationalDbType.getBaseRelationalDbType( iDbTypePos).sDriverClass;
  }

  /**
  <pre>
  Tabellen oder Spalten einer Datenbank
  </pre>
  */
  private static final class DbMetaInfo implements java.io.Serializable
  {
    private static final long serialVersionUID = 529130761l;

    /**
    <pre>
    Tabellen
    </pre>
    */
    TableMetaInfo                    arTables []        ;
    /**
    <pre>
    Spalten
    </pre>
    */
    ColumnMetaInfo                   arColumns[]        ;

    static final class ColumnMetaInfo implements java.io.Serializable
    {
      private static final long serialVersionUID = 824790131l;

      /**
      @element-type java.lang.String
      */
      String                           sName              ;
      /**
      @element-type java.lang.String
      */
      String                           sTypeName          ;
    }

    static final class TableMetaInfo implements java.io.Serializable
    {
      private static final long serialVersionUID = 32399768365l;

      /**
      @element-type java.lang.String
      */
      String                           sName              ;
      /**
      @element-type java.lang.String
      */
      String                           sSchema            ;
    }
  }

  /**
  <pre>
  Generiert die Meta Infos von einem Objekt
  </pre>
  */
  public static int[] generateMetaInfo( java.lang.Class clSelected, int arSelPos[], String sFilter)
    throws Exception
  {
    // For each selected position, a BaseRelationalDb selection syncs that database's tables and
    // anything else is read as a table whose columns are synced. Only the ids of newly added rows
    // are returned, not the ids of rows already stored.
    sellefen.util.VectorOfIntegers vecIds = new sellefen.util.VectorOfIntegers();
    for ( int i = 0; i < arSelPos.length; i++)
    {
      Class clDb;
      // Lazy class cache: the lookup runs only while the static is null. A missing class is
      // rethrown as NoClassDefFoundError, so it escapes catch blocks for Exception.
      if ( (clDb = classBaseRelationalDb) == null)
      {
        try
        {
          clDb = Class.forName( "jalrenix.base.BaseRelationalDb");
        }
        catch ( ClassNotFoundException e)
        {
          throw new NoClassDefFoundError( e.getMessage());
        }
        classBaseRelationalDb = clDb;
      }
      if ( clSelected.equals( clDb))
      {
        BaseRelationalDb curDb = getBaseRelationalDb( arSelPos[i]);
        DbMetaInfo mi = getDbMetaInfo( curDb.getDriverClassName(), curDb.sConnectionString, curDb.sIPForRMI, null, null, curDb.sIntermediateUrl);
        sellefen.util.VectorOfObjects vec = new sellefen.util.VectorOfObjects();
        sellefen.util.VectorOfIntegers vecFoundIds = new sellefen.util.VectorOfIntegers();
        for ( int j = 0; j < mi.arTables.length; j++)
        {
          BaseRelationalDbTable t = new BaseRelationalDbTable();
          t.sName = mi.arTables[j].sName;
          // The table filter is a case-insensitive prefix match, while the column filter below is
          // case-sensitive. For example, filter "ord" matches table "ORDERS" here but would not
          // match column "ORDER_ID".
          if ( sFilter == null || sFilter.length() == 0 || t.sName.toLowerCase().startsWith( sFilter.toLowerCase()))
          {
            t.iRelationalDbPos = arSelPos[i];
            t.sSchema = mi.arTables[j].sSchema;
            // Search uses the fields set on t. A table already stored contributes its ids to
            // vecFoundIds and is not added again; only unmatched tables are queued.
            int arFoundIds[] = t.search();
            if ( arFoundIds.length == 0)
            {
              vec.addElement( t);
            }
            else
            {
              vecFoundIds.add( arFoundIds);
            }
          }
        }
        Class clTable;
        if ( (clTable = classBaseRelationalDbTable) == null)
        {
          try
          {
            clTable = Class.forName( "jalrenix.base.BaseRelationalDbTable");
          }
          catch ( ClassNotFoundException e)
          {
            throw new NoClassDefFoundError( e.getMessage());
          }
          classBaseRelationalDbTable = clTable;
        }
        sellefen.db.client.IDatabase db = sellefen.db.client.IDatabase.Factory.getDatabase( clTable);
        // die nicht mehr angezeigt also geloescht werden sollen
        if ( sFilter == null || sFilter.length() == 0)
        {
          // Deletion runs only on an unfiltered pass. With a filter, tables outside the prefix are
          // never matched, so they would show up as no longer present.
          BaseRelationalDbTable t = new BaseRelationalDbTable();
          t.iRelationalDbPos = arSelPos[i];
          db.delete( db.filterPositions( vecFoundIds.getArray(), t.search()));
        }
        // die neu angelegten hinzufuegen
        vecIds.add( db.add( vec.getArray()));
      }
      else
      {
        // Spalten
        BaseRelationalDbTable table = BaseRelationalDbTable.getBaseRelationalDbTable( arSelPos[i]);
        BaseRelationalDb curDb = getBaseRelationalDb( table.iRelationalDbPos);
        DbMetaInfo mi = getDbMetaInfo( curDb.getDriverClassName(), curDb.sConnectionString, curDb.sIPForRMI, table.sName, table.sSchema, curDb.sIntermediateUrl);
        sellefen.util.VectorOfObjects vec = new sellefen.util.VectorOfObjects();
        sellefen.util.VectorOfIntegers vecFoundIds = new sellefen.util.VectorOfIntegers();
        for ( int j = 0; j < mi.arColumns.length; j++)
        {
          BaseRelationalDbColumn column = new BaseRelationalDbColumn();
          column.sName = mi.arColumns[j].sName;
          if ( sFilter == null || sFilter.length() == 0 || column.sName.startsWith( sFilter))
          {
            column.iDbTablePos = arSelPos [i];
            // The stored column type is looked up from the database type plus the driver's type
            // name, so the same name may map differently per database type.
            column.iColumnTypePos = BaseRelationalDbColumnType.getColumnTypePos( curDb.iDbTypePos, mi.arColumns[j].sTypeName);
            int arFoundIds[] = column.search();
            if ( arFoundIds.length == 0)
            {
              vec.addElement( column);
            }
            else
            {
              vecFoundIds.add( arFoundIds);
            }
          }
        }
        Class clColumn;
        if ( (clColumn = classBaseRelationalDbColumn) == null)
        {
          try
          {
            clColumn = Class.forName( "jalrenix.base.BaseRelationalDbColumn");
          }
          catch ( ClassNotFoundException e)
          {
            throw new NoClassDefFoundError( e.getMessage());
          }
          classBaseRelationalDbColumn = clColumn;
        }
        sellefen.db.client.IDatabase db = sellefen.db.client.IDatabase.Factory.getDatabase( clColumn);
        // des nicht mehr angezeigte auch nicht mehr zeigen
        if ( sFilter == null || sFilter.length() == 0)
        {
          BaseRelationalDbColumn c = new BaseRelationalDbColumn();
          c.iDbTablePos = arSelPos[i];
          db.delete( db.filterPositions( vecFoundIds.getArray(), c.search()));
        }
        // das neu angezeigte sollen commit werden
        vecIds.add( db.add( vec.getArray()));
      }
    }
    return vecIds.getArray();
  }

  /**
  <pre>
  Liest Datenbankinformationen.
  Wenn sTableName == null Tabellen Liste
  Sonst Spalten Liste
  </pre>
  @param sIPForRMI Wenn leer, wird die aktuelle DB verwendet, sonst wird Rechner und Port zum Ausfuehren angegeben.
  */
  public static DbMetaInfo getDbMetaInfo( String sDriverClass, String sConnectionString, String sIPForRMI, String sTableName, String sSchema)
    throws Exception
  {
    return getDbMetaInfo( sDriverClass, sConnectionString, sIPForRMI, sTableName, sSchema, null);
  }

  /**
  <pre>
  Liest Datenbankinformationen.
  Wenn sTableName == null Tabellen Liste
  Sonst Spalten Liste
  </pre>
  @param sIPForRMI Wenn leer, wird die aktuelle DB verwendet, sonst wird Rechner und Port zum Ausfuehren angegeben.
  */
  public static DbMetaInfo getDbMetaInfo( String sDriverClass, String sConnectionString, String sIPForRMI, String sTableName, String sSchema, String sIntermediateUrl)
    throws Exception
  {
    // wenn die DB auf einen Remote-Server steht
    if ( sIPForRMI != null && sIPForRMI.length() > 0)
    {
      // The remote side gets null instead of sIPForRMI, so it reads the metadata on its own
      // connection instead of forwarding again. The remote wait is fixed at 30 seconds, and the
      // intermediate URL is not passed on.
      return (DbMetaInfo) callRemoteDB( sIPForRMI, "getDbMetaInfo", new Object[] { sDriverClass, sConnectionString, null, sTableName, sSchema}, 30, sIntermediateUrl);
    }
    // wenn auf dem aktuellem Server
    RelationalDbConnectionPool.IRelationalDbConnection conn = RelationalDbConnectionPool.getConnectionPool( sDriverClass, sConnectionString).getConnection();
    try
    {
      DbMetaInfo d = new DbMetaInfo();
      java.sql.DatabaseMetaData md = conn.getRawConnection().getMetaData();
      // Table list
      if ( sTableName == null)
      {
        // Lists tables, views and aliases across all catalogs and schemas.
        QueryResult result = getQueryResult( md.getTables( null, null, null, new java.lang.String[] { "TABLE","VIEW", "ALIAS"}));
        d.arTables = new DbMetaInfo.TableMetaInfo[result.iRowCount];
        for ( int i = 0; i < d.arTables.length; i++)
        {
          d.arTables[i] = new DbMetaInfo.TableMetaInfo();
          d.arTables[i].sSchema = result.getAsString( "TABLE_SCHEM", i);
          d.arTables[i].sName   = result.getAsString( "TABLE_NAME" , i);
        }
        return d;
      }
      // Column list
      QueryResult result = getQueryResult( md.getColumns( null, sSchema, sTableName, null));
      d.arColumns = new DbMetaInfo.ColumnMetaInfo[result.iRowCount];
      for ( int i = 0; i < d.arColumns.length; i++)
      {
        d.arColumns[i] = new DbMetaInfo.ColumnMetaInfo();
        d.arColumns[i].sName     = result.getAsString( "COLUMN_NAME", i);
        d.arColumns[i].sTypeName = result.getAsString( "TYPE_NAME"  , i);
      }
      return d;
    }
    finally
    {
      // The pooled connection is returned on every path, including a failed metadata read.
      conn.releaseConnection();
    }
  }

  /**
  <pre>
  Die Datenbankabfrage also starten
  </pre>
  */
  public QueryResult executeQuery( String sSql)
    throws Exception
  {
    return executeQuery( new String[]{ sSql})[0];
  }

  /**
  <pre>
  Die Datenbankabfrage also starten
  </pre>
  */
  public QueryResult[] executeQuery( String arSql[])
    throws Exception
  {
    // Local or remote is decided by sIPForRMI; the remote wait is 60 seconds.
    return executeQueryIntern( arSql, getDriverClassName(), sConnectionString, sIPForRMI, 60, sIntermediateUrl);
  }

  /**
  <pre>
  Macht den Aufruf der Funktion gegen eine Datenbank Instanz auf einem anderen Rechner
  </pre>
  @throws java.lang.Exception Wenn bei der Kommunikation ein Fehler auftritt.
  */
  private static Object callRemoteDB( String sIPForRMI, String sFunctionName, Object arParam[], int iMaxWaitSeconds, String sIntermediateUrl)
    throws Exception
  {
    Class cl;
    if ( (cl = classBaseRelationalDb) == null)
    {
      try
      {
        cl = Class.forName( "jalrenix.base.BaseRelationalDb");
      }
      catch ( ClassNotFoundException e)
      {
        throw new NoClassDefFoundError( e.getMessage());
      }
      classBaseRelationalDb = cl;
    }
    // The remote side is addressed by class name and method name, so renaming getDbMetaInfo or
    // executeQueryIntern breaks remote calls.
    return BaseClientDescription.callSynchron( sIPForRMI, iMaxWaitSeconds, cl.getName(), sFunctionName, arParam, sIntermediateUrl);
  }

  /**
  <pre>
  Liest eine Abfrageergebnis in das QueryResult
  </pre>
  */
  private static QueryResult getQueryResult( java.sql.ResultSet rs)
    throws java.lang.Exception
  {
    QueryResult result = new QueryResult();
    // A null result set, as from a statement without results, gives an empty QueryResult with no
    // columns.
    if ( rs != null)
    {
      java.sql.ResultSetMetaData rm = rs.getMetaData();
      sellefen.util.ParentVector arVec[] = new sellefen.util.ParentVector[ rm.getColumnCount()];
      // Spalten Typen ermitteln
      for ( int i = 0; i < arVec.length; i++)
      {
        try
        {
          Class clColumn = Class.forName( rm.getColumnClassName( i + 1));
          int iType = rm.getColumnType( i+1);
          Class cl;
          // Branch order decides the column vector. Character and INTEGER columns land here, so
          // the VectorOfChars branch below is reached only for SMALLINT.
          if ( ((cl = classInteger) != null ? cl : (classInteger = cl = Class.forName( "java.lang.Integer"))).isAssignableFrom( clColumn)
            || ((cl = classCharacter) != null ? cl : (classCharacter = cl = Class.forName( "java.lang.Character"))).isAssignableFrom( clColumn)
            || iType == java.sql.Types.INTEGER)
          {
            arVec[i] = new sellefen.util.VectorOfIntegers();
          }
          else if ( ((cl = classDouble) != null ? cl : (classDouble = cl = Class.forName( "java.lang.Double"))).isAssignableFrom( clColumn)
            || iType == java.sql.Types.NUMERIC
            || iType == java.sql.Types.DECIMAL
            || iType == java.sql.Types.DOUBLE)
          {
            arVec[i] = new sellefen.util.VectorOfDoubles();
          }
          else if ( ((cl = classFloat) != null ? cl : (classFloat = cl = Class.forName( "java.lang.Float"))).isAssignableFrom( clColumn))
          {
            arVec[i] = new sellefen.util.VectorOfFloats();
          }
          else if ( ((cl = classBoolean) != null ? cl : (classBoolean = cl = Class.forName( "java.lang.Boolean"))).isAssignableFrom( clColumn))
          {
            arVec[i] = new sellefen.util.VectorOfBooleans();
          }
          else if ( ((cl = classByte) != null ? cl : (classByte = cl = Class.forName( "java.lang.Byte"))).isAssignableFrom( clColumn)
            || iType == java.sql.Types.TINYINT )
          {
            arVec[i] = new sellefen.util.VectorOfBytes();
          }
          else if ( ((cl = classCharacter) != null ? cl : (classCharacter = cl = Class.forName( "java.lang.Character"))).isAssignableFrom( clColumn)
            || iType == java.sql.Types.SMALLINT)
          {
            arVec[i] = new sellefen.util.VectorOfChars();
          }
          else if ( ((cl = classLong) != null ? cl : (classLong = cl = Class.forName( "java.lang.Long"))).isAssignableFrom( clColumn)
            || iType == java.sql.Types.BIGINT)
          {
            arVec[i] = new sellefen.util.VectorOfLongs();
          }
          else if ( ((cl = classShort) != null ? cl : (classShort = cl = Class.forName( "java.lang.Short"))).isAssignableFrom( clColumn))
          {
            arVec[i] = new sellefen.util.VectorOfShorts();
          }
          else if ( ((cl = classDate) != null ? cl : (classDate = cl = Class.forName( "java.util.Date"))).isAssignableFrom( clColumn))
          {
            // Dates are kept as the objects the driver returns, via getObject.
            arVec[i] = new sellefen.util.VectorOfObjects()
              {
                /**
                <pre>
                Uebernimmt den Datumswert als Objekt
                </pre>
                */
                public void addFromResultset( java.sql.ResultSet rs, int iIndex)
                  throws java.sql.SQLException
                {
                  addElement( rs.getObject( iIndex));
                }
              }
            ;
          }
          else
          {
            // Any other class is collected as a generic object vector.
            arVec[i] = new sellefen.util.VectorOfObjects()
              {
              }
            ;
          }
        }
        // Wenn die Spaltenklasse nicht geladen werden kann, werden die Werte als Objekte gelesen
        catch ( Exception ex)
        {
          arVec[i] = new sellefen.util.VectorOfObjects();
        }
      }
      while ( rs.next())
      {
        for ( int i = 0; i < arVec.length; i++)
        {
          // Every row adds one value to every column vector, so all vectors keep the same length.
          arVec[i].addFromResultset( rs, i+1);
        }
      }
      // ermittelte Daten in das Result einbetten
      result = new QueryResult();
      result.arColumnNames = new java.lang.String[ arVec.length];
      result.arColumnValues = new Object[ arVec.length];
      if ( arVec.length > 0)
      {
        // The row count comes from the first column. With zero columns, iRowCount is left as the
        // fresh QueryResult sets it.
        result.iRowCount = arVec[0].size();
        for ( int i = 0; i < arVec.length; i++)
        {
          result.arColumnNames [i] = rm.getColumnLabel( i+1);
          result.arColumnValues[i] = arVec[i].getArrayAsObject();
        }
      }
      rs.close();
    }
    return result;
  }

  /**
  <pre>
  Fuehrt die SQL Abfrage aus, lokal oder ueber RMI auf einem anderen Rechner.
  </pre>
  @param sIPForRMI Wenn leer, wird die lokale Verbindung verwendet, sonst der RMI Server.
  @param iMaxWaitSeconds max. Wartezeit fuer den entfernten Aufruf
  */
  public static QueryResult executeQueryIntern( String sSql, String sConnDriverClass, String sConnectionString, String sIPForRMI, int iMaxWaitSeconds, String sIntermediateUrl)
    throws Exception
  {
    return executeQueryIntern( new String[]{ sSql}, sConnDriverClass, sConnectionString, sIPForRMI, iMaxWaitSeconds, sIntermediateUrl)[0];
  }

  /**
  <pre>
  Fuehrt die SQL Abfragen aus, lokal oder ueber RMI auf einem anderen Rechner.
  </pre>
  @param sIPForRMI Wenn leer, wird die lokale Verbindung verwendet, sonst der RMI Server.
  @param iMaxWaitSeconds max. Wartezeit fuer den entfernten Aufruf
  */
  public static QueryResult[] executeQueryIntern( String arSqls[], String sConnectionDriverClass, String sConnectionString, String sIPForRMI, int iMaxWaitSeconds)
    throws Exception
  {
    return executeQueryIntern( arSqls, sConnectionDriverClass, sConnectionString, sIPForRMI, iMaxWaitSeconds, null);
  }

  /**
  <pre>
  Fuehrt die SQL Abfragen aus, lokal oder ueber RMI auf einem anderen Rechner.
  Lokal laufen alle Abfragen in einer Transaktion.
  </pre>
  @param sIPForRMI Wenn leer, wird die lokale Verbindung verwendet, sonst der RMI Server.
  @param iMaxWaitSeconds max. Wartezeit fuer den entfernten Aufruf
  */
  public static QueryResult[] executeQueryIntern( String arSqls[], String sConnectionDriverClass, String sConnectionString, String sIPForRMI, int iMaxWaitSeconds, String sIntermediateUrl)
    throws Exception
  {
    // wenn die DB auf einen Remote-Server steht
    if ( sIPForRMI != null && sIPForRMI.length() > 0)
    {
      // The remote side gets null instead of the IP so it runs the statements locally, and the
      // wait is boxed for the generic parameter array. Its Object[] result is cast element by
      // element, because the array itself cannot be cast to QueryResult[].
      Object arObjectResult[] = (Object[]) callRemoteDB( sIPForRMI, "executeQueryIntern", new Object[] { arSqls, sConnectionDriverClass, sConnectionString, null, new Integer( iMaxWaitSeconds)}, iMaxWaitSeconds, sIntermediateUrl);
      QueryResult arResult[] = new QueryResult[ arObjectResult.length];
      for ( int i = 0; i < arResult.length; i++)
      {
        arResult[i] = (QueryResult) arObjectResult[i];
      }
      return arResult;
    }
    // wenn AUF der gleichen Datenbank
    RelationalDbConnectionPool.IRelationalDbConnection conn = RelationalDbConnectionPool.getConnectionPool( sConnectionDriverClass, sConnectionString).getConnection();
    QueryResult arResult[] = null;
    try
    {
      // With auto-commit off, all statements commit together or are all rolled back on the first
      // failure.
      conn.getRawConnection().setAutoCommit( false);
      arResult = executeQuery( arSqls, conn, iMaxWaitSeconds);
      conn.getRawConnection().commit();
    }
    catch ( Exception ex)
    {
      conn.getRawConnection().rollback();
      // The original exception is rethrown after rollback, so callers still see the SQL error.
      throw ex;
    }
    finally
    {
      conn.releaseConnection();
    }
    return arResult;
  }

  /**
  <pre>
  Fuehrt die SQL Statements auf der Verbindung aus
  </pre>
  */
  public static QueryResult[] executeQuery( String arSqls[], RelationalDbConnectionPool.IRelationalDbConnection conn, int iMaxWaitSeconds)
    throws Exception
  {
    // One Statement is reused for all SQL strings, in array order.
    java.sql.Statement st = conn.createStatement();
    QueryResult arResult[] = new QueryResult[ arSqls.length];
    for ( int i = 0; i < arSqls.length; i++)
    {
      try
      {
        if ( sellefen.util.Compiler.byDebugDepth > 2)
        {
          System.out.println( arSqls[i]);
        }
        // wenn Update (also ohne Ergebnis)
        if ( arSqls[i].length() > 6 && arSqls[i].substring( 0, 6).toLowerCase().startsWith( "update" ))
        {
          int iUpdateCount = st.executeUpdate( arSqls[i]);
          QueryResult qr = new QueryResult();
          // For example, 3 changed rows give one column "updated_row_count" holding int[]{3} and
          // iRowCount 1. Zero changed rows give a result with no columns.
          if ( iUpdateCount > 0)
          {
            qr.arColumnNames = new String[]{"updated_row_count"};
            qr.arColumnValues = new Object[] { new int[] { iUpdateCount}};
            qr.iRowCount = 1;
          }
          arResult[i] = qr;
        }
        // wenn Query
        else
        {
          java.sql.ResultSet rs = null;
          // execute returns false when there is no result set, so rs stays null and an empty
          // result is stored.
          if ( st.execute( arSqls[i]))
          {
            // executedQuery
            rs = st.getResultSet();
          }
          arResult[i] = getQueryResult( rs);
        }
      }
      catch ( Exception ex)
      {
        // The failing SQL is printed here only when the debug branch above has not already printed
        // it.
        if ( sellefen.util.Compiler.byDebugDepth <= 2)
        {
          System.out.println( arSqls[i]);
        }
        throw ex;
      }
    }
    return arResult;
  }

  /**
  <pre>
  Formatiert ein SQL Statement
  </pre>
  */
  public interface IRelationalDbFormater
  {
    public abstract String getFormatedSql( String sSql);
  }

  /**
   * Lazily filled class caches with no locking; a race only repeats Class.forName.
   */
  static Class classBaseRelationalDb;

  static Class classBaseRelationalDbTable;

  static Class classBaseRelationalDbColumn;

  /**
   * Caches for the wrapper and date classes used when mapping column types in getQueryResult.
   */
  static Class classInteger;

  static Class classCharacter;

  static Class classDouble;

  static Class classFloat;

  static Class classBoolean;

  static Class classByte;

  static Class classLong;

  static Class classShort;

  static Class classDate;
}
