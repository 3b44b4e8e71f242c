/*
 * Integration tests that start real server processes as child JVMs on loopback, each in its own
 * temporary directory, and check how they work with PostgreSQL, an SMTP server, HTTP clients,
 * other servers and a separate geolocation process. The servers a and b are started once before
 * all tests and stopped after them, so settings and objects one test adds stay visible to the
 * tests after it. Each test drives a server through its DatabaseConnection: managed objects go
 * through add, search, update and getObject, and server actions go through call, which runs a
 * named function of a class over RMI. Results are checked on the server, in the database or at the
 * receiving program.
 */
package jalrenix.base.external;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import sellefen.db.client.DatabaseConnection;
import sellefen.util.QueryResult;

import jalrenix.base.BaseAttribute;
import jalrenix.base.BaseAttributeType;
import jalrenix.base.BaseIPLocation;
import jalrenix.base.BaseIPSetting;
import jalrenix.base.BaseInitialSettings;
import jalrenix.base.BaseInternalEmail;
import jalrenix.base.BasePlannedTask;
import jalrenix.base.BaseProperty;
import jalrenix.base.BaseRelationalDb;
import jalrenix.base.BaseRelationalDbColumn;
import jalrenix.base.BaseRelationalDbTable;
import jalrenix.base.BaseRelationalDbColumnType;
import jalrenix.base.BaseRelationalDbType;
import jalrenix.base.BaseRelationalTemplate;
import jalrenix.base.BaseRelationalTemplateColumn;
import jalrenix.base.BaseRelationalTemplateTable;
import jalrenix.base.BaseTreeItem;
import jalrenix.base.BaseUser;
import jalrenix.base.BaseWebElement;
import jalrenix.base.actions.BaseActionGenerateAttributes;
import jalrenix.base.actions.BaseActionGenerateRelationalDbInfo;
import jalrenix.base.actions.BaseActionGenerateRelationalTable;
import jalrenix.base.actions.BaseActionImportExportRelationalDbData;
import jalrenix.base.actions.BaseActionGenerateWebElements;
import jalrenix.base.actions.BaseActionSendExternalEmail;
import jalrenix.base.actions.BaseActionSqlQuery;
import jalrenix.base.actions.BaseActionSynchronizeFrom;
import jalrenix.base.actions.BaseActionSynchronizeTo;
import jalrenix.base.client.controls.ManagableReport;
import jalrenix.base.server.BaseRelationalTemplateServlet;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

/**
 * Jobs of the server that talk to other programs, against two servers on loopback (own processes and
 * directories; an unlicensed server stops itself after about five minutes): PostgreSQL as .ci/external-programs
 * starts it, an SMTP server (GreenMail), PDFBox for /print, a page of the server's own file service, the
 * geolocation stand-in of stubs/ and the other servers.
 */
public class ServerProgramsTest {
  /**
   * JDBC URL stored as the connection string of each BaseRelationalDb, so the server, not this
   * test, opens the database with it.
   */
  static final String PG_URL= "jdbc:postgresql://127.0.0.1:5432/jalrenix?user=jalrenix&password=jalrenix";
  /**
   * Created in startServers and shared by every test; objects added through them accumulate over
   * the run.
   */
  static Server a, b;

  /**
   * One server process with its working directory and client connection; the constructor only
   * reserves a folder and a port, and conn stays null until start succeeds, so call, query and the
   * settings methods need start first.
   */
  static final class Server {
    /**
     * Working directory of the process and first entry of its class path; its parent folder is
     * free for siblings such as the www folder of the web page test.
     */
    File dir;
    int iPort;
    Process process;
    DatabaseConnection conn;
    /**
     * JVM option handed to the process; it must be changed before start, which is the only place
     * it is read.
     */
    String sHeadless= "-Djava.awt.headless=true";

    Server(String sName) throws Exception {
      // A "server" subfolder inside a fresh temporary folder, so every instance gets its own
      // directory even with equal names.
      dir= new File(Files.createTempDirectory("jalrenix-"+ sName).toFile(), "server");
      dir.mkdirs();
      // The port is chosen once; start reuses it, so a restart on a new port has to set iPort
      // first.
      iPort= getFreePort();
    }

    /** -DSOURCE/-DTARGET: javac 17 refuses the default 6 for the classes the server compiles into its folder (class path) */
    void start() throws Exception {
      // Putting dir before the test class path lets classes the server compiles into its folder be
      // found first; the last argument tells the server its port.
      List<String> listCommand= new ArrayList<String>(Arrays.asList(System.getProperty("java.home")+ "/bin/java", sHeadless, "-DSOURCE=17", "-DTARGET=17",
        "-cp", dir+ File.pathSeparator+ System.getProperty("java.class.path"), "jalrenix.base.server.BaseServer", String.valueOf(iPort)));
      // Output is appended, not overwritten, to server.log, so a restart keeps the log of the
      // earlier run.
      process= new ProcessBuilder(listCommand).directory(dir).redirectErrorStream(true)
        .redirectOutput(ProcessBuilder.Redirect.appendTo(new File(dir, "server.log"))).start();
      // Polls every 300 ms for up to 90 s; the loop ends only through break on the first accepted
      // connection, and the assertion fails as soon as the deadline passes or the process has
      // died.
      for (long lEnd= System.currentTimeMillis()+ 90000; ; Thread.sleep(300)) {
        try (Socket socket= new Socket("127.0.0.1", iPort)) { break; } catch (Exception ex) { assertTrue("no server on port "+ iPort, System.currentTimeMillis() < lEnd && process.isAlive()); }
      }
      // Logs in only after the port accepts connections; each start replaces conn, so after a
      // restart the old connection is not used again.
      conn= DatabaseConnection.getDbConn(getUrl(), "admin", "admin123");
    }

    void stop() throws Exception {
      // Waiting for the end releases the port and the files before a restart or the next test.
      process.destroy();
      process.waitFor();
    }

    /**
     * Plain host:port without scheme; used to log in, as the address handed to other servers and
     * inside the http URLs of the tests.
     */
    String getUrl() { return "127.0.0.1:"+ iPort; }

    Object call(Class cl, String sFunction, Object[] arParam) throws Exception {
      // Calls sFunction of class cl on this server and returns its result; an error on the server
      // arrives here as an exception, which assertError relies on.
      return conn.getRMIClient(cl).callSynchron(sFunction, arParam);
    }

    BaseInitialSettings getSettings() throws Exception {
      // Takes the first settings object found, so at least one must exist; otherwise the index 0
      // throws.
      return (BaseInitialSettings) conn.getObject(BaseInitialSettings.class, conn.search(new BaseInitialSettings())[0]);
    }

    void updateSettings(BaseInitialSettings settings, String sFields) throws Exception {
      // Writes only the fields named in sFields, comma-separated as the callers pass them, to
      // every settings object found; flush sends the change before the next call reads it.
      conn.update(settings, conn.search(new BaseInitialSettings()), sFields);
      conn.flush();
    }

    /**
     * Each call adds a new type and a new database entry, so every call returns a new position
     * even for the same URL; a null sIPForRMI lets this server connect itself, while an address
     * routes the query through that server.
     */
    int addRelationalDb(String sConnectionString, String sIPForRMI) throws Exception {
      BaseRelationalDbType type= new BaseRelationalDbType();
      type.sName= "PostgreSQL";
      type.sDriverClass= "org.postgresql.Driver";
      BaseRelationalDb db= new BaseRelationalDb();
      db.sName= "test";
      db.iDbTypePos= conn.add(type);
      db.sConnectionString= sConnectionString;
      db.sIPForRMI= sIPForRMI;
      return conn.add(db);
    }

    QueryResult query(String sSql, int iDbPos) throws Exception {
      // The position is boxed into the parameter array; for statements without rows the result
      // holds "updated_row_count", as the first test reads.
      return (QueryResult) call(BaseActionSqlQuery.class, "executeQuery", new Object[] {sSql, new Integer(iDbPos)});
    }
  }

  static int getFreePort() throws Exception {
    // Port 0 lets the system pick a free port; the socket is closed at once so the number can be
    // used by the caller, and a port taken this way has no listener, which the refusal checks use.
    try (ServerSocket socket= new ServerSocket(0)) { return socket.getLocalPort(); }
  }

  @BeforeClass
  public static void startServers() throws Exception {
    a= new Server("a");
    // Set before a.start, because the option only takes effect when the process is launched.
    a.sHeadless= "-Djava.awt.headless=false"; //its console window holds the reports of /print
    b= new Server("b");
    a.start();
    b.start();
    //the servers trust each other through the password of SYS_DB_SYNCHRONIZER
    BaseInitialSettings settings= b.getSettings();
    // Copying a's password into b lets b accept the calls a makes as SYS_DB_SYNCHRONIZER.
    settings.sDbSynchronizer= a.getSettings().sDbSynchronizer;
    b.updateSettings(settings, "sDbSynchronizer");
  }

  @AfterClass
  public static void stopServers() throws Exception {
    // The null checks cover a startServers that failed before creating both servers.
    if (a != null) a.stop();
    if (b != null) b.stop();
  }

  @Test
  public void sqlQueryAndTableInfoOfPostgreSql() throws Exception {
    int iDbPos= a.addRelationalDb(PG_URL, null);
    // Dropping first makes repeated runs against the same database start from an empty table.
    a.query("drop table if exists ext_order", iDbPos);
    a.query("create table ext_order (id int, customer varchar(30))", iDbPos);
    a.query("insert into ext_order values (1, 'Miller'), (2, 'Smith')", iDbPos);
    // Both rows have id above 0, so the update reports "2".
    assertEquals("2", a.query("update ext_order set customer= 'Brown' where id> 0", iDbPos).getAsString("updated_row_count", 0));
    // Ordered by id, so row 0 holds id 1 and row 1 holds id 2, and after the update both customers
    // are Brown.
    QueryResult result= a.query("select id, customer from ext_order order by id", iDbPos);
    assertEquals(2, result.iRowCount);
    assertEquals("2", result.getAsString("id", 1));
    assertEquals("Brown", result.getAsString("customer", 0));
    //tables and then the columns of a table into the metadata classes
    int[] arTablePos= (int[]) a.call(BaseActionGenerateRelationalDbInfo.class, "generateMetaInfo", new Object[] {BaseRelationalDb.class, new int[] {iDbPos}, "ext_ord"});
    assertEquals(1, arTablePos.length);
    assertEquals("ext_order", ((BaseRelationalDbTable) a.conn.getObject(BaseRelationalDbTable.class, arTablePos[0])).sName);
    // With table positions and an empty filter the same function returns columns, in the order id,
    // customer, so index 1 is customer.
    int[] arColumnPos= (int[]) a.call(BaseActionGenerateRelationalDbInfo.class, "generateMetaInfo", new Object[] {BaseRelationalDbTable.class, arTablePos, ""});
    assertEquals(2, arColumnPos.length);
    assertEquals("customer", ((BaseRelationalDbColumn) a.conn.getObject(BaseRelationalDbColumn.class, arColumnPos[1])).sName);
    //-bt: a managed tree item for the table (class in the package of the template item), then its attributes from the columns
    BaseTreeItem item= new BaseTreeItem();
    item.sClass= BaseProperty.class.getName();
    // The template is the tree item of BaseProperty; the new item's class is the template's
    // package plus the table name, giving jalrenix.base.ext_order.
    int[] arItemPos= (int[]) a.call(BaseActionGenerateRelationalTable.class, "generateBaseTables", new Object[] {arTablePos, new Integer(a.conn.search(item, "sClass", "")[0]), new Integer(0)});
    assertEquals("jalrenix.base.ext_order", ((BaseTreeItem) a.conn.getObject(BaseTreeItem.class, arItemPos[0])).sClass);
    // The result is the number of attributes made, one per column.
    assertEquals(new Integer(2), a.call(BaseActionGenerateAttributes.class, "generateAttributes", new Object[] {arColumnPos}));
    BaseAttribute attr= new BaseAttribute();
    attr.iTreeItemPos= arItemPos[0];
    int[] arAttrPos= a.conn.search(attr, "iTreeItemPos", "");
    assertEquals(2, arAttrPos.length);
    //a template (select over the table) as the servlet "template" serves it
    BaseRelationalTemplate template= new BaseRelationalTemplate();
    template.sName= "orders";
    template.iRelationalDbPos= iDbPos;
    BaseRelationalTemplateTable templateTable= new BaseRelationalTemplateTable();
    templateTable.iRelationalTemplatePos= a.conn.add(template);
    templateTable.iRelationalTablePos= arTablePos[0];
    int iTemplateTablePos= a.conn.add(templateTable);
    // One template column per table column; iOrder i keeps id before customer in the served rows.
    for (int i= 0; i < arColumnPos.length; i++) {
      BaseRelationalTemplateColumn templateColumn= new BaseRelationalTemplateColumn();
      templateColumn.iRelationalTemplatePos= templateTable.iRelationalTemplatePos;
      templateColumn.iRelationalTemplateTablePos= iTemplateTablePos;
      templateColumn.iRelationalColumnPos= arColumnPos[i];
      templateColumn.iOrder= i;
      a.conn.add(templateColumn);
    }
    // The request is the query string as bytes; where=id=2 keeps one row and include_names adds a
    // header line.
    byte[] arRows= (byte[]) a.call(BaseRelationalTemplateServlet.class, "handleRequest", new Object[] {"template=orders&where=id=2&include_names=true".getBytes()});
    // The header names each column as table.column followed by a tab; trim removes the trailing
    // line break of the data row.
    assertEquals("ext_order.id\text_order.customer\t"+ System.lineSeparator()+ "2\tBrown", new String(arRows, "Cp1252").trim());
    //the same database through the second server (BaseClientDescription.callSynchron as SYS_DB_SYNCHRONIZER); none there
    assertEquals("2", a.query("select count(*) from ext_order where customer= 'Brown'", a.addRelationalDb(PG_URL, b.getUrl())).getAsString(0, 0));
    // The address is a free port with no listener, so the routed call fails with a message
    // containing "refused".
    assertError("refused", a, "select 1", a.addRelationalDb(PG_URL, "127.0.0.1:"+ getFreePort()));
  }

  /** PostgreSQL column types for the attribute types, then the table definition of BaseProperty, created in the database (-e) */
  static int[] createPropertyTable(int iDbPos) throws Exception {
    // Column types are tied to the type of this database entry.
    int iDbTypePos= ((BaseRelationalDb) a.conn.getObject(BaseRelationalDb.class, iDbPos)).iDbTypePos;
    // Indexed by the attribute type's byType, so byType must lie in 0 to 9; for example byType 3
    // maps to boolean.
    String[] arSqlTypes= {"varchar", "integer", "numeric", "boolean", "smallint", "char", "smallint", "bigint", "numeric", "timestamp"};
    int[] arAttrTypePos= a.conn.search(new BaseAttributeType());
    for (int i= 0; i < arAttrTypePos.length; i++) {
      byte byType= ((BaseAttributeType) a.conn.getObject(BaseAttributeType.class, arAttrTypePos[i])).byType;
      BaseRelationalDbColumnType type= new BaseRelationalDbColumnType();
      type.iDbTypePos= iDbTypePos;
      type.iAttributeTypePos= arAttrTypePos[i];
      type.sName= arSqlTypes[byType];
      // String and char columns get the StringFormatter as export processor.
      if (byType == BaseAttributeType.STRING || byType == BaseAttributeType.CHAR) type.sExportProcessor= BaseRelationalDbColumnType.StringFormatter.class.getName();
      a.conn.add(type);
    }
    // Dropping lets generateTablesInRemoteDb create the table from scratch.
    a.query("drop table if exists BaseProperty", iDbPos);
    BaseTreeItem item= new BaseTreeItem();
    item.sClass= BaseProperty.class.getName();
    // First builds table definitions in the base for the BaseProperty tree item, then creates
    // those tables in PostgreSQL; callers use the first position.
    int[] arTablePos= (int[]) a.call(BaseActionGenerateRelationalTable.class, "generateRelationalTablesInBase", new Object[] {new int[] {iDbPos}, a.conn.search(item, "sClass", ""), new Integer(0)});
    a.call(BaseActionGenerateRelationalTable.class, "generateTablesInRemoteDb", new Object[] {arTablePos});
    return arTablePos;
  }

  /** table definition of a managed class (-e creates it), export (-e), view (-v) and import of its objects */
  @Test
  public void managedClassToPostgreSqlTableAndBack() throws Exception {
    int iDbPos= a.addRelationalDb(PG_URL, null);
    int[] arTablePos= createPropertyTable(iDbPos);
    BaseProperty prop= new BaseProperty();
    prop.sName= "exported";
    prop.sValue= "it's 1";
    int iPropPos= a.conn.add(prop);
    prop.sName= "exported2";
    prop.sValue= "two";
    int iProp2Pos= a.conn.add(prop);
    BaseRelationalDbColumn column= new BaseRelationalDbColumn();
    column.iDbTablePos= arTablePos[0];
    // All columns of the table, used later to read rows back.
    int[] arColPos= a.conn.search(column, "iDbTablePos", "");
    column.sName= "sValue"; //export code of the column: gets all its values at once
    // The condition adds sName, so only the sValue column of this table is found.
    int[] arValuePos= a.conn.search(column, "iDbTablePos and sName=", "");
    // Java code run over all exported values at once; each gets the prefix, so "two" is exported
    // as "EX-two".
    column.sExportCode= "for (int k = 0; k < arValues.length; k++) arValues[k] = \"EX-\" + arValues[k];";
    a.conn.update(column, arValuePos, "sExportCode");
    a.call(BaseActionImportExportRelationalDbData.class, "exportData", new Object[] {new Integer(arTablePos[0]), null, new int[] {iPropPos, iProp2Pos}, Boolean.FALSE});
    QueryResult exported= a.query("select sValue from BaseProperty where sName like 'exported%' order by sName", iDbPos);
    // Ordered by sName, "exported" comes before "exported2", giving "EX-it's 1 EX-two".
    assertEquals("EX-it's 1 EX-two", exported.getAsString(0, 0)+ " "+ exported.getAsString(0, 1));
    // Reads the exported row back through the table definition with a where clause.
    QueryResult result= (QueryResult) a.call(BaseActionImportExportRelationalDbData.class, "getQueryResult", new Object[] {new Integer(arTablePos[0]), arColPos, "sName= 'exported'"});
    assertEquals("EX-it's 1", result.getAsString("sValue", 0));
    //changed in the relational table, imported back into the object
    a.query("update BaseProperty set sValue= 'changed' where sName= 'exported'", iDbPos);
    //-r finds the tables of the tree item
    BaseTreeItem item= new BaseTreeItem();
    item.sClass= BaseProperty.class.getName();
    // Earlier calls may have made more tables for the same tree item, so the check only asks that
    // this one is among them.
    int[] arRefreshPos= (int[]) a.call(BaseActionImportExportRelationalDbData.class, "getTablePosToRefresh", new Object[] {new Integer(a.conn.search(item, "sClass", "")[0]), Boolean.FALSE});
    assertTrue(Arrays.stream(arRefreshPos).anyMatch(iPos -> iPos == arTablePos[0]));
    // The where clause selects the one row named exported; the import overwrites the object's
    // sValue with "changed".
    int[] arImportedPos= (int[]) a.call(BaseActionImportExportRelationalDbData.class, "importData", new Object[] {new Integer(arTablePos[0]), null, "sName= 'exported'"});
    assertEquals(1, arImportedPos.length);
    assertEquals("changed", ((BaseProperty) a.conn.getObject(BaseProperty.class, arImportedPos[0])).sValue);
  }

  /**
   * Files between servers (FileSynchroniser): a third server takes them from the first (BaseActionSynchronizeFrom), then
   * a planned task of the first sends them to it ("synchronize to" command) and exports its table.
   */
  @Test
  public void filesBetweenServersAndPlannedTask() throws Exception {
    // The folder lies in a's working directory, which is where the synchronize argument "shared"
    // is looked up.
    File dirFiles= new File(a.dir, "shared");
    dirFiles.mkdirs();
    Files.write(new File(dirFiles, "price.txt").toPath(), "42".getBytes());
    // A third server, stopped in finally even when an assertion fails.
    Server c= new Server("c");
    try {
      c.start();
      BaseInitialSettings settings= c.getSettings();
      // Same trust setup as b gets in startServers, so c may pull from a.
      settings.sDbSynchronizer= a.getSettings().sDbSynchronizer;
      c.updateSettings(settings, "sDbSynchronizer");
      // The argument is the source server's host:port followed by the folder name.
      c.call(BaseActionSynchronizeFrom.class, "synchronize", new Object[] {a.getUrl()+ " shared"});
      assertEquals("42", readFile(new File(c.dir, "shared/price.txt")));
      // Written after the first pull, so only the planned task can bring this file to c.
      Files.write(new File(dirFiles, "invoice.txt").toPath(), "7".getBytes());
      int iDbPos= a.addRelationalDb(PG_URL, null);
      BaseRelationalDbTable table= new BaseRelationalDbTable();
      BasePlannedTask task= new BasePlannedTask();
      task.sName= "nightly";
      task.sTextCommand= "synchronize to "+ c.getUrl()+ " shared";
      table.iPlannedTaskPos= a.conn.add(task);
      // Every table definition made by createPropertyTable gets the task's position, so running
      // the task exports those tables too.
      a.conn.update(table, createPropertyTable(iDbPos), "iPlannedTaskPos");
      BaseProperty prop= new BaseProperty();
      prop.sName= "planned";
      prop.sValue= "exported by the task";
      a.conn.add(prop);
      a.call(BasePlannedTask.class, "executeTask", new Object[] {new Integer(table.iPlannedTaskPos), null, new Integer(0), Boolean.TRUE, new Integer(0)});
      // Polls up to 150 times every 200 ms, about 30 s; clearing the cache makes getObject fetch
      // the stored task instead of a cached copy, and the first check sees the local task, whose
      // dateLastSuccess is null.
      for (int i= 0; i < 150 && task.dateLastSuccess == null; i++, Thread.sleep(200)) {
        a.conn.clearCache(BasePlannedTask.class, new int[] {table.iPlannedTaskPos});
        task= (BasePlannedTask) a.conn.getObject(BasePlannedTask.class, table.iPlannedTaskPos);
      }
      assertTrue(task.dateLastSuccess != null);
      assertEquals("7", readFile(new File(c.dir, "shared/invoice.txt")));
      assertEquals("exported by the task", a.query("select sValue from BaseProperty where sName= 'planned'", iDbPos).getAsString(0, 0));
    } finally {
      c.stop();
    }
  }

  static String readFile(File f) throws Exception {
    // Waits up to 100 times 200 ms, 20 s, for the file; if it never appears the read throws.
    for (int i= 0; i < 100 && !f.exists(); i++) Thread.sleep(200);
    return new String(Files.readAllBytes(f.toPath()));
  }

  @Test
  public void sqlErrorsArriveAtTheCaller() throws Exception {
    int iDbPos= a.addRelationalDb(PG_URL, null);
    // The database error names the missing table.
    assertError("no_such_table", a, "select * from no_such_table", iDbPos);
    // Nothing listens on port 1, so connecting fails with a message containing "Connection".
    assertError("Connection", a, "select 1", a.addRelationalDb("jdbc:postgresql://127.0.0.1:1/jalrenix", null));
    assertError("password", a, "select 1", a.addRelationalDb("jdbc:postgresql://127.0.0.1:5432/jalrenix?user=jalrenix&password=wrong", null));
  }

  /**
   * Fails with the SQL as message when the query succeeds; the AssertionError of fail is not an
   * Exception, so the catch below does not swallow it; String.valueOf turns a null message into
   * "null".
   */
  static void assertError(String sExpected, Server server, String sSql, int iDbPos) throws Exception {
    try {
      server.query(sSql, iDbPos);
      fail(sSql);
    } catch (Exception ex) {
      assertTrue(ex.toString(), String.valueOf(ex.getMessage()).indexOf(sExpected) > -1);
    }
  }

  @Test
  public void externalMailGoesToTheSmtpServer() throws Exception {
    // SMTP only, on a free loopback port.
    GreenMail greenMail= new GreenMail(new ServerSetup(getFreePort(), "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
    greenMail.start();
    try {
      BaseInitialSettings settings= a.getSettings();
      settings.sMailServerHost= "127.0.0.1";
      settings.iMailServerPort= greenMail.getSmtp().getPort();
      settings.sSenderEmailAddress= "server@jalrenix.test";
      // These settings stay on a for all later tests.
      a.updateSettings(settings, "sMailServerHost,iMailServerPort,sSenderEmailAddress");
      a.call(BaseActionSendExternalEmail.class, "send", new Object[] {"someone@jalrenix.test", "Report", "Hello,\nsee attachment.",
        new String[] {"report.txt"}, new byte[][] {"a;b".getBytes()}});
      // Waits up to 10 s until one message has arrived.
      assertTrue(greenMail.waitForIncomingEmail(10000, 1));
      MimeMessage mail= greenMail.getReceivedMessages()[0];
      assertEquals("Report", mail.getSubject());
      assertEquals("someone@jalrenix.test", mail.getAllRecipients()[0].toString());
      // Part 0 holds the text and part 1 the attachment named in the call.
      MimeMultipart multipart= (MimeMultipart) mail.getContent();
      assertTrue(String.valueOf(multipart.getBodyPart(0).getContent()).startsWith("Hello,"));
      assertEquals("report.txt", multipart.getBodyPart(1).getFileName());
      //internal mail (as planned-task notifications send it) goes on to the receiver's "externalEmail"
      BaseProperty prop= new BaseProperty();
      prop.sName= "externalEmail";
      prop.sValue= "admin@jalrenix.test";
      // The forwarding address is a property of the admin user.
      prop.iUserPos= BaseUser.getUserId("admin", a.conn);
      a.conn.add(prop);
      BaseInternalEmail internal= new BaseInternalEmail();
      internal.iReceiverUserPos= prop.iUserPos;
      internal.sSubject= "Task complete";
      internal.sText= "done";
      // Adding the internal mail alone triggers the forwarding, so a second message must arrive.
      a.conn.add(internal);
      assertTrue(greenMail.waitForIncomingEmail(10000, 2));
      assertEquals("Task complete", greenMail.getReceivedMessages()[1].getSubject());
      assertEquals("admin@jalrenix.test", greenMail.getReceivedMessages()[1].getAllRecipients()[0].toString());
      //refused: nobody listens on the port
      settings.iMailServerPort= getFreePort();
      a.updateSettings(settings, "iMailServerPort");
      try {
        // Sent without attachments.
        a.call(BaseActionSendExternalEmail.class, "send", new Object[] {"someone@jalrenix.test", "Report", "x", null, null});
        fail();
      } catch (Exception ex) {
        assertTrue(ex.toString(), ex.toString().indexOf("Connection refused") > -1);
      }
    } finally {
      greenMail.stop();
    }
  }

  @Test
  public void reportAsPdfFromThePrintServlet() throws Exception {
    String sUrl= "http://"+ a.getUrl()+ "/print?report="+ ManagableReport.class.getName();
    //the fields of the report are listed and filled
    assertTrue(new String(new URL(sUrl+ "&?").openStream().readAllBytes()).contains("tcTitle<BR>"));
    // A value for tcTitle must change the output.
    assertFalse(Arrays.equals(new URL(sUrl).openStream().readAllBytes(), new URL(sUrl+ "&tcTitle=Languages").openStream().readAllBytes()));
    // "&pdf" asks for the report as PDF; the content type is checked on the same connection.
    URLConnection http= new URL(sUrl+ "&pdf").openConnection();
    try (PDDocument doc= Loader.loadPDF(http.getInputStream().readAllBytes())) {
      assertEquals("application/pdf", http.getContentType());
      assertEquals(1, doc.getNumberOfPages());
    }
  }

  @Test
  public void webPageOfTheServerBecomesWebElements() throws Exception {
    // Placed next to the server folder, where the server's file service serves /page.html.
    File dirWeb= new File(a.dir.getParentFile(), "www");
    dirWeb.mkdirs();
    Files.write(new File(dirWeb, "page.html").toPath(), "<html><body><p>Hello from the page</p></body></html>".getBytes());
    int[] arIds= (int[]) a.call(BaseActionGenerateWebElements.class, "generateAndGetIds", new Object[] {"http://"+ a.getUrl()+ "/page.html"});
    boolean bFound= false;
    Object[] arElements= a.conn.getObjects(BaseWebElement.class, arIds);
    // Other elements may come from the page markup, so one matching text is enough.
    for (int i= 0; i < arElements.length; i++) bFound|= "Hello from the page".equals(((BaseWebElement) arElements[i]).sText);
    assertTrue(bFound);
  }

  @Test
  public void objectsAreSynchronizedToTheSecondServer() throws Exception {
    BaseProperty prop= new BaseProperty();
    prop.sName= "synchronizedProperty";
    prop.sValue= "from a";
    int iPos= a.conn.add(prop);
    BaseTreeItem item= new BaseTreeItem();
    item.sClass= BaseProperty.class.getName();
    int iManagablePos= a.conn.search(item, "sClass", "")[0];
    // Sends only the object at iPos, under the BaseProperty tree item, to b's address.
    a.call(BaseActionSynchronizeTo.class, "send", new Object[] {new Integer(iManagablePos), new int[] {iPos}, b.getUrl()});
    BaseProperty found= new BaseProperty();
    found.sName= "synchronizedProperty";
    int[] arFound= b.conn.search(found, "sName", "");
    // The name is unique to this test, so b must hold exactly one copy.
    assertEquals(1, arFound.length);
    assertEquals("from a", ((BaseProperty) b.conn.getObject(BaseProperty.class, arFound[0])).sValue);
  }

  @Test
  public void geolocationAsksTheStandInThroughTheProxySetting() throws Exception {
    int iStubPort= getFreePort();
    // The launcher runs the single source file directly as its own process, listening on the given
    // port; its output is discarded.
    Process stub= new ProcessBuilder(System.getProperty("java.home")+ "/bin/java", new File("stubs/geolocation/IpLocator.java").getAbsolutePath(), String.valueOf(iStubPort))
      .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
    try {
      BaseInitialSettings settings= b.getSettings();
      // The process listens at the address set as b's proxy.
      settings.sProxy= "127.0.0.1:"+ iStubPort;
      settings.bIsGeolocationOn= true;
      b.updateSettings(settings, "sProxy,bIsGeolocationOn");
      BaseIPSetting ip= new BaseIPSetting();
      ip.sIP= "203.0.113.7";
      ip.iConnectionCount= 5;
      int iIpPos= b.conn.add(ip);
      // Flushed so the objects are stored before the process ends.
      b.conn.flush();
      //the proxy setting is taken at the start (a new port: the client keeps no key of the old process)
      b.stop();
      // start makes a new connection, so the old conn is not used after the restart.
      b.iPort= getFreePort();
      b.start();
      // Polls up to 300 times every 200 ms, about 60 s, until the server has set a location on the
      // IP object.
      for (int i= 0; i < 300 && ip.iIpLocationPos == 0; i++, Thread.sleep(200)) {
        b.conn.clearCache(BaseIPSetting.class, new int[] {iIpPos});
        ip= (BaseIPSetting) b.conn.getObject(BaseIPSetting.class, iIpPos);
      }
      // The location is a city whose parent is the country.
      BaseIPLocation city= (BaseIPLocation) b.conn.getObject(BaseIPLocation.class, ip.iIpLocationPos);
      assertEquals("MUENCHEN", city.sName);
      assertEquals("GERMANY", ((BaseIPLocation) b.conn.getObject(BaseIPLocation.class, city.iParentPos)).sName);
    } finally {
      // Only the extra process ends here; b keeps running with the proxy setting.
      stub.destroy();
    }
  }
}
