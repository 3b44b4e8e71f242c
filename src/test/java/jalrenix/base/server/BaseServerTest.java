package jalrenix.base.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import sellefen.as.client.ConnectionToServer;
import sellefen.db.client.DatabaseConnection;
import sellefen.rmi.client.IRMIClient;

import jalrenix.base.BaseClientDescription;
import jalrenix.base.BaseClientLog;
import jalrenix.base.BaseDatabase;
import jalrenix.base.BaseInitialSettings;
import jalrenix.base.BaseServlet;
import jalrenix.base.BaseUser;
import jalrenix.base.BaseWebElement;
import jalrenix.base.actions.BaseActionRestart;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Starts the server in its own process (BaseServerTestStarter: initial data plus test records, then
 * BaseServer.main) in a temp working directory and uses it over loopback as the explorer and a browser do.
 * The unlicensed server stops itself after about five minutes, so all of this runs well inside that time.
 */
public class BaseServerTest {
  /**
   * Every process startServer launched, in start order; restartRunsTheServerExecutable reads the
   * last entry to get the process it has just started.
   */
  private static List vecProcesses= new ArrayList();
  /**
   * Working directory of the main server; the other servers use subdirectories of it, so deleting
   * this tree in stopServers removes every server's files.
   */
  private static File dir;
  private static int iPort;

  @BeforeClass
  public static void startServer() throws Exception {
    dir= Files.createTempDirectory("jalrenix-server").toFile();
    // Both arguments start with -D, so startServer passes them before the main class as JVM system
    // properties, not as program arguments.
    iPort= startServer(dir, "-DSOURCE=17", "-DTARGET=17"); //compiling (formulas, e.g. servlet code) with javac 17
  }

  @AfterClass
  public static void stopServers() throws Exception {
    // Each process is stopped in turn: its descendants first, then the process itself.
    for (int i= 0; i < vecProcesses.size(); i++) {
      Process process= (Process) vecProcesses.get(i);
      Object[] arChildren= process.descendants().toArray(); //java under xvfb-run: wait until it has saved its databases
      // Every child is signalled before any is awaited, so they shut down in parallel;
      // onExit().get() blocks with no timeout.
      for (int j= 0; j < arChildren.length; j++) ((ProcessHandle) arChildren[j]).destroy();
      for (int j= 0; j < arChildren.length; j++) ((ProcessHandle) arChildren[j]).onExit().get();
      // Destroyed only after its children ended; without the xvfb-run wrapper this is the server
      // JVM itself.
      process.destroy();
      process.waitFor();
    }
    // Reverse order puts deeper paths before their parents, so files are deleted before the
    // directories holding them; failed deletes are ignored.
    Files.walk(dir.toPath()).sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
  }

  /** starts BaseServerTestStarter on a free port in dir (under xvfb-run when there, for the print servlet) */
  private static int startServer(File dir, String... arArgs) throws Exception {
    int iPort;
    dir.mkdirs();
    // Binding port 0 lets the system pick a free port; the socket is closed at once so the server
    // process can bind that port.
    try (ServerSocket socket= new ServerSocket(0)) { iPort= socket.getLocalPort(); }
    List vecCommand= new ArrayList();
    // -a lets xvfb-run choose a free display number, so several servers can run under it at the
    // same time.
    if (new File("/usr/bin/xvfb-run").exists()) vecCommand.addAll(Arrays.asList("/usr/bin/xvfb-run", "-a"));
    // The working directory comes first on the class path, so files written there, such as the
    // report the starter serialises, are found before the test classes.
    vecCommand.addAll(Arrays.asList(System.getProperty("java.home")+ "/bin/java", "-cp", dir.getAbsolutePath()+ File.pathSeparator+ System.getProperty("java.class.path")));
    // Arguments are split by prefix, keeping their order. For example, (d,
    // "-Dmin_position=5000000", "skipcompile", "synchronized", addr) gives java ...
    // -Dmin_position=5000000 BaseServerTestStarter <port> skipcompile synchronized addr.
    for (int i= 0; i < arArgs.length; i++) if (arArgs[i].startsWith("-D")) vecCommand.add(arArgs[i]); //system properties for the starter
    vecCommand.addAll(Arrays.asList(BaseServerTestStarter.class.getName(), String.valueOf(iPort)));
    for (int i= 0; i < arArgs.length; i++) if (!arArgs[i].startsWith("-D")) vecCommand.add(arArgs[i]);
    // Output and errors are merged and appended to server<port>.log in the working directory.
    Process process= new ProcessBuilder(vecCommand).directory(dir).redirectErrorStream(true)
      .redirectOutput(ProcessBuilder.Redirect.appendTo(new File(dir, "server"+ iPort+ ".log"))).start();
    // Registered before the wait, so stopServers also ends a server whose start failed the check.
    vecProcesses.add(process);
    // Polls every 500 ms for up to 60 s. The loop ends only by returning once a connect succeeds,
    // or by the assertion failing after the deadline or when the process has died.
    for (long lEnd= System.currentTimeMillis()+ 60000; ; Thread.sleep(500)) {
      try (Socket socket= new Socket("127.0.0.1", iPort)) { return iPort; } catch (Exception ex) { assertTrue("no server on port "+ iPort, System.currentTimeMillis() < lEnd && process.isAlive()); }
    }
  }

  /**
   * Returns null when sign-in and one record read succeed, otherwise the failure's toString(),
   * which the tests compare verbatim.
   */
  private static String getLoginError(String sUser, String sPassword) {
    try {
      DatabaseConnection conn= DatabaseConnection.getDbConn("127.0.0.1:"+ iPort, sUser, sPassword);
      conn.getObject(BaseUser.class, BaseUser.getUserId(sUser, conn)); //getUserId alone may answer from its cache
      return null;
    } catch (Exception ex) {
      return ex.toString();
    }
  }

  /**
   * Decodes the body as ISO-8859-1, which maps each byte to one char, so binary replies can be
   * checked by their bytes. When arContentType is given, its first slot gets status and content
   * type, e.g. "200 text/xml".
   */
  private static String get(String sPathAndQuery, String[] arContentType) throws Exception {
    HttpURLConnection conn= (HttpURLConnection) new URL("http://127.0.0.1:"+ iPort+ "/"+ sPathAndQuery).openConnection();
    // HttpURLConnection throws from getInputStream for status 400 and above, so the error stream
    // is read instead; this lets the 404 case be checked.
    try (InputStream in= conn.getResponseCode()< 400? conn.getInputStream(): conn.getErrorStream()) {
      if (arContentType!= null) arContentType[0]= conn.getResponseCode()+ " "+ conn.getContentType();
      return new String(in.readAllBytes(), "ISO-8859-1");
    }
  }

  /**
   * Runs BaseServer in its own JVM with port 0 and the given mode arguments. Fails unless the
   * process ended within 60 s and its output contains sExpected.
   */
  private static void runAndExpect(File dir, String sExpected, String... arArgs) throws Exception {
    List vecCommand= new ArrayList(Arrays.asList(System.getProperty("java.home")+ "/bin/java", "-Djava.awt.headless=true", "-cp", System.getProperty("java.class.path"), BaseServer.class.getName(), "0"));
    vecCommand.addAll(Arrays.asList(arArgs));
    File fileOut= new File(dir, "mode.log");
    ProcessBuilder builder= new ProcessBuilder(vecCommand).directory(dir).redirectErrorStream(true).redirectOutput(fileOut);
    builder.environment().put("JAVA_TOOL_OPTIONS", "-Duser.home="+ dir.getAbsolutePath()); //the keytool mode's key store: dir/.keystore
    Process process= builder.start();
    // After a timeout the process is still alive; destroy then ends it, otherwise destroy does
    // nothing.
    boolean bEnded= process.waitFor(60, TimeUnit.SECONDS); //a mode that fails in main would keep running
    process.destroy();
    // mode.log is overwritten on each run, so only the current mode's output is checked.
    String sOut= new String(Files.readAllBytes(fileOut.toPath()));
    assertTrue(sOut, bEnded && sOut.contains(sExpected));
  }

  @Test
  public void signInChecksUserPasswordIpFilterAndExpiry() throws Exception {
    // The starter seeded ipuser with IP filter 10.99., which loopback does not match, and olduser
    // with an expiry one second before the starter ran.
    assertEquals(null, getLoginError("admin", BaseInitialData.ADMIN_PASSWORD));
    assertTrue(getLoginError("admin", "wrong123").startsWith("java.io.StreamCorruptedException"));
    assertEquals("User not found: eve", getLoginError("eve", "secret12"));
    assertEquals("Connection from IP 127.0.0.1 is not allowed. User 'ipuser'", getLoginError("ipuser", "secret12"));
    assertEquals("Disabled user: olduser", getLoginError("olduser", "secret12")); //expired, disabled by the periodic job
  }

  @Test
  public void oldClientDescriptionsAreSplitAtStart() throws Exception {
    DatabaseConnection conn= DatabaseConnection.getDbConn("127.0.0.1:"+ iPort, "admin", BaseInitialData.ADMIN_PASSWORD);
    BaseClientDescription desc= new BaseClientDescription();
    desc.sComputerName= "oldpc";
    // arPos[0] throws if no record has computer name oldpc, that is, if the split did not happen.
    int[] arPos= conn.search(desc);
    desc= (BaseClientDescription) conn.getObject(BaseClientDescription.class, arPos[0]);
    assertEquals("old", desc.sName);
    assertEquals(null, desc.sIP);
    assertTrue(desc.iIPSettingPos> 0);
  }

  @Test
  public void servesWebXmlPrintServletRecordsAndProxies() throws Exception {
    assertEquals("Hello web", get("web?element_id=1", null));
    String[] arType= new String[1];
    String sFunctionReply= "<response><fn0>1</fn0></response>";
    // The fn service calls getUserId on BaseUser with argument admin; the result comes back in
    // fn0.
    assertTrue(get("xml?fn&getUserId&admin", arType).endsWith(sFunctionReply));
    assertEquals("200 text/xml", arType[0]);
    assertTrue(get("xml?sql&select%20sName%20from%20BaseUser", null).contains("<row0><sName>admin</sName></row0>"));
    assertTrue(get("xml?json&select%20sName%20from%20BaseUser", null).contains("{\"sName\":\"admin\"}"));
    // CSV starts with the header line and then one name per line; admin and ipuser are the first
    // names seeded.
    assertTrue(get("xml?csv&select%20sName%20from%20BaseUser", null).startsWith("sName\nadmin\nipuser"));
    // An invalid query yields the error text with the $$SYS$$ prefix in the body rather than a
    // failed HTTP call.
    assertTrue(get("xml?sql&select%20nonsense%20fromx", null).startsWith("$$SYS$$FROM not found."));
    assertEquals("$$SYS$$Connection from IP 127.0.0.1 is not allowed. User 'xml service closed'", get("xml?closed&getUserId&admin", null));
    assertTrue(get("xml?local&getUserId&admin", null).endsWith("<local0>1</local0></response>"));
    try (Socket socket= new Socket("127.0.0.1", iPort, java.net.InetAddress.getByName("127.0.0.12"), 0)) {
      socket.getOutputStream().write("GET /xml?local&getUserId&admin HTTP/1.0\r\n\r\n".getBytes());
      assertTrue(new String(socket.getInputStream().readAllBytes()).endsWith("$$SYS$$Connection from IP 127.0.0.12 is not allowed. User 'xml service local'"));
    }
    // The property value say "hi" must reach the page escaped as &quot; inside the title
    // attribute.
    assertTrue(get("web?element_id=2", null).contains("<div title=\"say &quot;hi&quot;\">"));
    get("nosuchpath", arType);
    assertTrue(arType[0].startsWith("404"));
    assertTrue(get("px/xml?fn&getUserId&admin", null).endsWith(sFunctionReply)); //BaseProxy record forwards
    // The report name resolves to the container the starter serialised into the working directory;
    // the title parameter fills its field named title.
    String sImage= get("print?report="+ BaseServerTestStarter.class.getName()+ "&title=Hello&scale=1", arType);
    assertEquals("200 image/jpeg", arType[0]);
    assertTrue(sImage.startsWith("\u00ff\u00d8"));
    get("print?report="+ BaseServerTestStarter.class.getName()+ "&title=cmd:touch%20printed.txt", null);
    assertTrue(new File(dir, "printed.txt").exists());

    //a BaseServlet record added while the server runs becomes a served path
    DatabaseConnection conn= DatabaseConnection.getDbConn("127.0.0.1:"+ iPort, "admin", BaseInitialData.ADMIN_PASSWORD);
    // Same sign-in step the other writing tests take before changing records; its result is
    // unused.
    BaseUser.getUserId("admin", conn);
    BaseServlet servlet= new BaseServlet();
    servlet.sName= "rsa2";
    servlet.sClass= BaseServer.RSAAuthenticator.class.getName();
    conn.add(servlet);
    // Served through the rsa2 record just added, with no restart: token 000000 is accepted, 123456
    // refused.
    assertTrue(new BaseServer.RSAAuthenticator().isRSALoginCorrect("admin", "000000", "127.0.0.1:"+ iPort+ "/rsa2"));
    assertTrue(!new BaseServer.RSAAuthenticator().isRSALoginCorrect("admin", "123456", "127.0.0.1:"+ iPort+ "/rsa2"));
    servlet.sName= "locked"; //with a password: "Authorization: Basic base64(any:password)"
    servlet.sPassword= "pw";
    // Adding the same object again under a new name creates a second record; rsa2 stays, and the
    // class is still RSAAuthenticator.
    conn.add(servlet);
    // Without an Authorization header the servlet answers with the password error.
    assertEquals("$$SYS$$Password incorrect for servlet", get("locked", null));
    HttpURLConnection http= (HttpURLConnection) new URL("http://127.0.0.1:"+ iPort+ "/locked?admin&x").openConnection();
    http.setRequestProperty("Authorization", "Basic "+ java.util.Base64.getEncoder().encodeToString("x:pw".getBytes()));
    // With the right password after any user name, the request reaches the authenticator, whose
    // reply is expected to be the single byte 0.
    assertArrayEquals(new byte[] {0}, http.getInputStream().readAllBytes());
  }

  @Test
  public void webElementNumberIsItsId() throws Exception { //Web elements > Preview opens /web?element_id=<iNumber>
    DatabaseConnection conn= DatabaseConnection.getDbConn("127.0.0.1:"+ iPort, "admin", BaseInitialData.ADMIN_PASSWORD);
    // Uses the iNumber stored in record 1 as element_id, so the test fails if the served id
    // differs from iNumber.
    assertEquals("Hello web", get("web?element_id="+ ((BaseWebElement) conn.getObject(BaseWebElement.class, 1)).iNumber, null));
  }

  @Test
  public void commandLineModesRunBeforeTheServer() throws Exception {
    // keytool mode runs the given command and creates dir/.keystore, because user.home points at
    // dir.
    runAndExpect(dir, "command executed successfully", "keytool", "command", "touch", "command.txt");
    assertTrue(new File(dir, "command.txt").exists());
    KeyStore keyStore= KeyStore.getInstance("PKCS12"); //the key jarsigner signs the applet jar with
    try (FileInputStream in= new FileInputStream(new File(dir, ".keystore"))) { keyStore.load(in, "KEYSTORE_PASSWORD".toCharArray()); }
    assertTrue(keyStore.isKeyEntry("base"));
    // Without a URL the mode accepts token 000000; against the main server's /rsa servlet it
    // refuses 123456.
    runAndExpect(dir, "RSA login ok", "rsatest", "admin", "000000");
    runAndExpect(dir, "RSA login failed", "rsatest", "admin", "123456", "127.0.0.1:"+ iPort+ "/rsa");
  }

  @Test
  public void rsaTokenSignsInThroughTheRsaAuthenticationUrl() throws Exception {
    DatabaseConnection conn= DatabaseConnection.getDbConn("127.0.0.1:"+ iPort, "admin", BaseInitialData.ADMIN_PASSWORD);
    BaseUser.getUserId("admin", conn);
    BaseInitialSettings settings= new BaseInitialSettings();
    int[] arPos= conn.search(settings);
    settings.sRsaAuthenticationUrl= "127.0.0.1:"+ iPort; //the servlet record rsa of the test server checks the token
    conn.update(settings, arPos, "sRsaAuthenticationUrl");
    // bRsaLogin is a static flag in this test JVM; the finally block resets it so later sign-ins
    // in the same JVM use passwords again.
    ConnectionToServer.bRsaLogin= true;
    try {
      assertEquals(null, getLoginError("admin", "000000"));
      assertEquals("RSA password incorrect", getLoginError("admin", "123456"));
    } finally {
      ConnectionToServer.bRsaLogin= false;
    }
  }

  @Test
  public void restartRunsTheServerExecutable() throws Exception {
    int iRestartPort= startServer(new File(dir, "restart0"), "skipcompile"); //new installation: no program
    // The process just started is the last entry in vecProcesses.
    Process process= (Process) vecProcesses.get(vecProcesses.size()- 1);
    DatabaseConnection.getDbConn("127.0.0.1:"+ iRestartPort, "admin", BaseInitialData.ADMIN_PASSWORD).getRMIClient(BaseActionRestart.class).callSynchron("restartAsynchron");
    // waitFor returns true only when the process ended, so restart without sServerExecutable stops
    // the server and starts nothing else.
    assertTrue("server without sServerExecutable still runs after restart", process.waitFor(60, TimeUnit.SECONDS));
    File dirRestart= new File(dir, "restart");
    iRestartPort= startServer(dirRestart, "skipcompile");
    File file= new File(dirRestart, "restart.sh");
    // Its marker file is expected in dirRestart, the server's working directory.
    Files.write(file.toPath(), "#!/bin/sh\ntouch restarted.txt\n".getBytes());
    file.setExecutable(true);
    DatabaseConnection conn= DatabaseConnection.getDbConn("127.0.0.1:"+ iRestartPort, "admin", BaseInitialData.ADMIN_PASSWORD);
    BaseUser.getUserId("admin", conn);
    BaseInitialSettings settings= new BaseInitialSettings();
    int[] arPos= conn.search(settings);
    settings.sServerExecutable= "restart.sh";
    conn.update(settings, arPos, "sServerExecutable");
    conn.getRMIClient(BaseActionRestart.class).callSynchron("restartAsynchron"); //System > Restart server
    // Polls every 500 ms for up to 30 s until the script's marker file shows sServerExecutable
    // ran.
    for (long lEnd= System.currentTimeMillis()+ 30000; !new File(dirRestart, "restarted.txt").exists(); Thread.sleep(500)) assertTrue("sServerExecutable not run", System.currentTimeMillis()< lEnd);
  }

  @Test
  public void servletCodeIsServedAgainAfterARefusedEdit() throws Exception { //Web > Servlets, Code edited
    DatabaseConnection conn= DatabaseConnection.getDbConn("127.0.0.1:"+ iPort, "admin", BaseInitialData.ADMIN_PASSWORD);
    BaseUser.getUserId("admin", conn);
    BaseServlet servlet= new BaseServlet();
    servlet.sName= "echo1";
    servlet.sCode= "return (\"ECHO:\" + new String(arRequestBytes)).getBytes();";
    // add returns the new record's position; the array form is what update takes.
    int[] arPos= {conn.add(servlet)};
    servlet.sCode= "return \"BROKEN\" +;";
    // The update must throw; the empty catch accepts any exception type.
    try {
      conn.update(servlet, arPos, "sCode");
      fail("code with a syntax error stored");
    } catch (Exception ex) {}
    // The old code still answers, with the query abc as its request bytes, so the refused edit
    // left the served servlet unchanged.
    assertEquals("ECHO:abc", get("echo1?abc", null));
    servlet.sCode= "return \"NEW\".getBytes();";
    conn.update(servlet, arPos, "sCode");
    assertEquals("NEW", get("echo1?abc", null));
  }

  @Test
  public void friendPingingEveryFewSecondsStaysOnline() throws Exception { //friend shortcut "(online)"; the explorer pings every 3 s
    DatabaseConnection conn= DatabaseConnection.getDbConn("127.0.0.1:"+ iPort, "admin", BaseInitialData.ADMIN_PASSWORD);
    Integer iAdminPos= Integer.valueOf(BaseUser.getUserId("admin", conn));
    IRMIClient rmiClient= conn.getRMIClient("jalrenix.base.server.BaseObjectWithChildsListener");
    // Five pings with an empty list, each followed by a 3 s sleep, about 15 s in all, the rhythm
    // the explorer uses.
    for (int i= 0; i < 5; i++, Thread.sleep(3000)) rmiClient.callSynchron("ping", new int[0], Integer.valueOf(0), iAdminPos);
    // The test expects the reply's first element to hold admin's position, meaning admin counts as
    // online after regular pings.
    Object[] arReply= (Object[]) rmiClient.callSynchron("ping", new int[] {iAdminPos.intValue()}, Integer.valueOf(0), iAdminPos);
    assertArrayEquals(new int[] {iAdminPos.intValue()}, (int[]) arReply[0]);
  }

  @Test
  public void periodicJobsRunPlannedTasksSaveTheDatabasesAndLimitTheLogs() throws Exception {
    DatabaseConnection conn= DatabaseConnection.getDbConn("127.0.0.1:"+ iPort, "admin", BaseInitialData.ADMIN_PASSWORD);
    // 1001 records exceed the smallest log limit of 1000 the starter sets; after deleting a
    // quarter, 750 to 1000 remain, depending on when pruning ran.
    BaseClientLog[] arLogs= new BaseClientLog[1001];
    for (int i= 0; i < arLogs.length; i++) { arLogs[i]= new BaseClientLog(); arLogs[i].sText= "log "+ i; }
    conn.add(arLogs);
    int iCount= conn.search(new BaseClientLog()).length;
    assertTrue(iCount+ " logs", iCount<= 1000 && iCount>= 750); //the oldest quarter is deleted above the limit
    for (long lEnd= System.currentTimeMillis()+ 30000; !new File(dir, "planned.txt").exists(); Thread.sleep(500)) { //BasePlannedTask with sTextCommand
      if (System.currentTimeMillis()> lEnd) fail("planned task did not run");
    }
    // The BaseUser file under db/base_db appears once the databases have been saved.
    for (long lEnd= System.currentTimeMillis()+ 30000; !new File(dir, "db/base_db/jalrenix_base_BaseUser").exists(); Thread.sleep(500)) {
      if (System.currentTimeMillis()> lEnd) fail("databases not saved");
    }
    get("xml?sql&select%20nonsense%20fromx", null); //a failing call: the last exception of the own record
    waitForOwnDatabase(iPort, false);
  }

  /** waits until the server's own record in System > Databases shows its used memory and last exception or its last synchronisation */
  private static void waitForOwnDatabase(int iPort, boolean bSynchronised) throws Exception {
    DatabaseConnection conn= DatabaseConnection.getDbConn("127.0.0.1:"+ iPort, "admin", BaseInitialData.ADMIN_PASSWORD);
    BaseDatabase filter= new BaseDatabase();
    filter.iPort= iPort;
    for (long lEnd= System.currentTimeMillis()+ 60000; ; Thread.sleep(1000)) {
      // search(filter)[0] picks the record of the server on iPort; it throws if there is none.
      BaseDatabase database= (BaseDatabase) conn.getObject(BaseDatabase.class, conn.search(filter)[0]);
      // String.valueOf turns a null sLastException into "null", so contains works before any
      // exception is recorded.
      if (database.lUsedMemory> 0 && (bSynchronised? database.dateLastSynchronised!= null: String.valueOf(database.sLastException).contains("FROM not found"))) return;
      assertTrue("own database record not updated on "+ iPort, System.currentTimeMillis()< lEnd);
    }
  }

  /**
   * Retries getUserId every second for up to 60 s. Only exceptions are retried; the assertion
   * throws an AssertionError, which is not caught, so an id of 0 or less fails at once.
   */
  private static void waitForUser(int iPort, String sName) throws Exception {
    DatabaseConnection conn= DatabaseConnection.getDbConn("127.0.0.1:"+ iPort, "admin", BaseInitialData.ADMIN_PASSWORD);
    for (long lEnd= System.currentTimeMillis()+ 60000; ; Thread.sleep(1000)) {
      try {
        assertTrue(((Integer) conn.getRMIClient(BaseUser.class).callSynchron("getUserId", sName)).intValue()> 0);
        return;
      } catch (Exception ex) {
        // After the deadline the last exception is rethrown.
        if (System.currentTimeMillis()> lEnd) throw ex;
      }
    }
  }

  /**
   * Adds the user through the server on iPort, signed in as admin, with the password the starter's
   * users have.
   */
  private static void addUser(int iPort, String sName) throws Exception {
    BaseUser user= new BaseUser();
    user.sName= sName;
    user.sPassword= "secret12";
    DatabaseConnection.getDbConn("127.0.0.1:"+ iPort, "admin", BaseInitialData.ADMIN_PASSWORD).add(user);
  }

  @Test
  public void backupSecondaryAndSynchronizedServersReceiveTheRecords() throws Exception {
    // Three servers join the main one: backup, synchronized and secondary, each in its own
    // subdirectory.
    int iBackupPort= startServer(new File(dir, "backup"), "skipcompile", "backup", "127.0.0.1:"+ iPort);
    // min_position 5000000 gives this server positions 5000000 to 6000000, the starter's range of
    // 1000000, so its records do not collide with the main server's.
    int iSynchronizedPort= startServer(new File(dir, "synchronized"), "-Dmin_position=5000000", "skipcompile", "synchronized", "127.0.0.1:"+ iPort);
    int iSecondaryPort= startServer(new File(dir, "secondary"), "-Dsynchronizable="+ BaseUser.class.getName(), "skipcompile", "secondary", "127.0.0.1:"+ iPort);
    addUser(iPort, "fromMain");
    // A user added on the synchronized server must reach the main server too.
    addUser(iSynchronizedPort, "fromSynchronized");
    waitForUser(iBackupPort, "fromMain");
    waitForUser(iSynchronizedPort, "fromMain");
    waitForUser(iSecondaryPort, "fromMain");
    waitForUser(iPort, "fromSynchronized");
    // With true the wait ends once dateLastSynchronised is set on each server's own record.
    waitForOwnDatabase(iSynchronizedPort, true);
    waitForOwnDatabase(iSecondaryPort, true);
  }

  @Test
  public void joinedServerRunsTheCommandQueuedForIt() throws Exception {
    File dirJoined= new File(dir, "joined");
    // join_url makes the new server register with the main one and fetch commands from it every
    // second.
    int iJoinedPort= startServer(dirJoined, "-Djoin_url=127.0.0.1:"+ iPort, "skipcompile");
    DatabaseConnection conn= DatabaseConnection.getDbConn("127.0.0.1:"+ iPort, "admin", BaseInitialData.ADMIN_PASSWORD);
    BaseClientDescription desc= new BaseClientDescription();
    desc.iPort= iJoinedPort;
    // Polls every 500 ms for up to 30 s until a description with the joined server's port exists
    // on the main server.
    for (long lEnd= System.currentTimeMillis()+ 30000; conn.search(desc).length== 0; Thread.sleep(500)) assertTrue("joined server not registered", System.currentTimeMillis()< lEnd);
    int[] arPos= conn.search(desc);
    desc.sCommand= "touch joined.txt";
    // Setting sCommand on that record queues the command; the joined server runs it in its own
    // working directory.
    conn.update(desc, arPos, "sCommand");
    for (long lEnd= System.currentTimeMillis()+ 30000; !new File(dirJoined, "joined.txt").exists(); Thread.sleep(500)) assertTrue("command not run", System.currentTimeMillis()< lEnd);
  }
}
