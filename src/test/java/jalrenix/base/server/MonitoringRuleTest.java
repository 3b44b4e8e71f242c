package jalrenix.base.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import sellefen.db.client.DatabaseConnection;

import jalrenix.base.BaseAttribute;
import jalrenix.base.BaseInitialSettings;
import jalrenix.base.BaseMonitoringRule;
import jalrenix.base.BaseTreeItem;
import jalrenix.base.BaseUser;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Comparator;

import jakarta.mail.internet.MimeMessage;

import org.junit.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

/**
 * A periodic monitoring rule added to a running server (own process, compiling: no skipcompile) is compiled
 * from its code fields and checked every few seconds: its action runs and its mail goes to the SMTP server.
 */
public class MonitoringRuleTest {

  @Test
  public void periodicRuleRunsItsActionAndSendsItsMail() throws Exception {
    File dir= Files.createTempDirectory("jalrenix-rule").toFile();
    GreenMail greenMail= new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
    greenMail.start();
    int iPort;
    try (ServerSocket socket= new ServerSocket(0)) { iPort= socket.getLocalPort(); }
    Process server= startCompilingServer(dir, iPort);
    try {
      DatabaseConnection conn= DatabaseConnection.getDbConn("127.0.0.1:"+ iPort, "admin", BaseInitialData.ADMIN_PASSWORD);
      setMailServer(conn, greenMail);
      BaseTreeItem item= new BaseTreeItem();
      item.sClass= BaseUser.class.getName();
      BaseAttribute attr= new BaseAttribute();
      attr.iTreeItemPos= conn.search(item, "sClass", "")[0];
      attr.sFieldName= "sName";
      BaseMonitoringRule rule= new BaseMonitoringRule(); //condition as a plain value of the chosen attribute
      rule.iTreeItemPos= attr.iTreeItemPos;
      rule.iAttributePos= conn.search(attr)[0];
      rule.sCondition= BaseInitialData.ADMIN_NAME;
      rule.iPeriodSec= 1;
      rule.sAction= "new java.io.File(\"rule-\"+ o.sName+ \".txt\").createNewFile();";
      rule.sReceiver= "watch@jalrenix.test";
      rule.sSubject= "Rule fired";
      rule.sBody= "\"User \"+ o.sName";
      conn.add(rule);
      rule.iAttributePos= 0; //condition as Java code, met by no user
      rule.sCondition= "o.sName.equals(\"nobody\")";
      rule.sSubject= "Nobody";
      conn.add(rule);
      Integer iAdminPos= Integer.valueOf(BaseUser.getUserId(BaseInitialData.ADMIN_NAME, conn));
      conn.getRMIClient("jalrenix.base.server.BaseObjectWithChildsListener").callSynchron("ping", new int[0], Integer.valueOf(0), iAdminPos); //stores the connection date
      attr.sFieldName= "dateLastConnection";
      rule.iAttributePos= conn.search(attr)[0]; //condition on a date: connected since 1 January last year
      rule.sCondition= ">y-1";
      rule.sAction= "new java.io.File(\"date-rule-\"+ o.sName+ \".txt\").createNewFile();";
      rule.sSubject= "Rule fired";
      conn.add(rule);
      assertTrue(greenMail.waitForIncomingEmail(30000, 1));
      Thread.sleep(6000); //a further check of both rules (every 5 s)
      MimeMessage[] arMails= greenMail.getReceivedMessages();
      for (int i= 0; i < arMails.length; i++) assertEquals("Rule fired", arMails[i].getSubject());
      assertEquals("watch@jalrenix.test", arMails[0].getAllRecipients()[0].toString());
      assertEquals("User admin", ((String) arMails[0].getContent()).trim());
      assertTrue(new File(dir, "rule-admin.txt").exists());
      assertTrue(new File(dir, "date-rule-admin.txt").exists());
    } finally {
      server.destroy();
      server.waitFor();
      greenMail.stop();
      Files.walk(dir.toPath()).sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
    }
  }

  /** starts BaseServerTestStarter, compiling (no skipcompile), on iPort in dir and waits until the port answers */
  static Process startCompilingServer(File dir, int iPort) throws Exception {
    //-DSOURCE/-DTARGET: javac 17 refuses the default 6; the working directory (class root of the compiled formulas) on the class path
    Process server= new ProcessBuilder(System.getProperty("java.home")+ "/bin/java", "-Djava.awt.headless=true", "-DSOURCE=17", "-DTARGET=17",
      "-cp", dir+ File.pathSeparator+ System.getProperty("java.class.path"), BaseServerTestStarter.class.getName(), String.valueOf(iPort))
      .directory(dir).redirectErrorStream(true).redirectOutput(new File(dir, "server.log")).start();
    for (long lEnd= System.currentTimeMillis()+ 60000; ; Thread.sleep(500)) {
      try (Socket socket= new Socket("127.0.0.1", iPort)) { return server; } catch (Exception ex) { assertTrue("no server", System.currentTimeMillis()< lEnd && server.isAlive()); }
    }
  }

  /** the server's mail goes to the SMTP server greenMail */
  static void setMailServer(DatabaseConnection conn, GreenMail greenMail) throws Exception {
    BaseInitialSettings settings= new BaseInitialSettings();
    settings.sMailServerHost= "127.0.0.1";
    settings.iMailServerPort= greenMail.getSmtp().getPort();
    settings.sSenderEmailAddress= "server@jalrenix.test";
    conn.update(settings, conn.search(new BaseInitialSettings()), "sMailServerHost,iMailServerPort,sSenderEmailAddress");
  }
}
