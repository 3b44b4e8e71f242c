/*
 * Starts one server process, which compiles the code it is given, and one SMTP test server for the
 * whole class, then checks two ways a planned task runs. In the first, Java in sCommand is started
 * through the executeTask RMI call and must create a file in the server's working directory. In
 * the second, a failing text command is made due by moving dateNextPlanned into the past, and its
 * notification mail must name the failing path. The static fields are filled by startServer before
 * any test and released by stopServer after the last one.
 */
package jalrenix.base.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import sellefen.db.client.DatabaseConnection;

import jalrenix.base.BasePlannedTask;
import jalrenix.base.BasePlannedTaskNotification;
import jalrenix.base.BaseProperty;
import jalrenix.base.BaseUser;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Comparator;
import java.util.Date;

import jakarta.mail.internet.MimeMessage;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

/**
 * Planned tasks on a compiling server (own process, no skipcompile): Java in sCommand runs, and a notification
 * mail carries the run's text.
 */
public class PlannedTaskTest {
  /**
   * Working directory of the server process: relative files created by task code land here, and
   * the whole tree is deleted after the last test.
   */
  private static File dir;
  private static GreenMail greenMail;
  private static Process server;
  private static DatabaseConnection conn;

  @BeforeClass
  public static void startServer() throws Exception {
    dir= Files.createTempDirectory("jalrenix-task").toFile();
    greenMail= new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
    greenMail.start();
    int iPort;
    // Binding port 0 yields a free port; the socket is closed again so the server process can bind
    // it.
    try (ServerSocket socket= new ServerSocket(0)) { iPort= socket.getLocalPort(); }
    // Returns only once the port accepts connections, so the connection opened next does not race
    // the startup.
    server= MonitoringRuleTest.startCompilingServer(dir, iPort);
    conn= DatabaseConnection.getDbConn("127.0.0.1:"+ iPort, "admin", BaseInitialData.ADMIN_PASSWORD);
  }

  @AfterClass
  public static void stopServer() throws Exception {
    // The process is stopped and awaited before the directory is deleted, so server.log is no
    // longer being written.
    server.destroy();
    server.waitFor();
    greenMail.stop();
    // Reverse order puts deeper paths first, so each directory is already empty when its own
    // delete runs.
    Files.walk(dir.toPath()).sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
  }

  @Test
  public void javaCommandRunsNow() throws Exception { //as "Run now" calls it
    BasePlannedTask task= new BasePlannedTask();
    task.sName= "java";
    task.sCommand= "new java.io.File(\"java-task.txt\").createNewFile();";
    // conn.add returns the new task's position, which is passed as the first argument to name the
    // task to run.
    conn.getRMIClient(BasePlannedTask.class).callSynchron("executeTask", new Object[] {Integer.valueOf(conn.add(task)), null, Integer.valueOf(0), Boolean.FALSE, Integer.valueOf(0)});
    // The relative path in sCommand resolves against dir; the loop polls every 500 ms for up to 30
    // s instead of assuming the file exists when the call returns.
    for (long lEnd= System.currentTimeMillis()+ 30000; !new File(dir, "java-task.txt").exists(); Thread.sleep(500)) assertTrue("Java command did not run", System.currentTimeMillis()< lEnd);
  }

  @Test
  public void failedRunMailCarriesTheErrorText() throws Exception {
    // Points the server's mail at greenMail; the Java command test does not depend on these
    // settings.
    MonitoringRuleTest.setMailServer(conn, greenMail);
    int iAdminPos= BaseUser.getUserId(BaseInitialData.ADMIN_NAME, conn);
    BaseProperty property= new BaseProperty(); //the admin's external address
    property.sName= "externalEmail";
    property.sValue= "admin@jalrenix.test";
    property.iUserPos= iAdminPos;
    conn.add(property);
    BasePlannedTask task= new BasePlannedTask();
    task.sName= "fails";
    task.sTextCommand= "ls /no-such-dir";
    BasePlannedTaskNotification notification= new BasePlannedTaskNotification();
    // The position returned for the task links the notification to it.
    notification.iPlannedTaskPos= conn.add(task);
    notification.iUserPos= iAdminPos;
    conn.add(notification);
    // One second in the past makes the task already due, so the server runs it without waiting for
    // a schedule; only dateNextPlanned is written, at the task's position.
    task.dateNextPlanned= new Date(System.currentTimeMillis()- 1000);
    conn.update(task, new int[] {notification.iPlannedTaskPos}, "dateNextPlanned");
    assertTrue(greenMail.waitForIncomingEmail(30000, 1));
    MimeMessage mail= greenMail.getReceivedMessages()[0];
    assertEquals("Task failed \"fails\"", mail.getSubject());
    // The body is passed as the assertion message, so a failure shows the whole mail text.
    assertTrue((String) mail.getContent(), ((String) mail.getContent()).contains("/no-such-dir"));
  }
}
