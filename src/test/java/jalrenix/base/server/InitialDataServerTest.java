/*
 * Starts the real BaseServer with skipcompile, headless and source and target 17 in a temp
 * directory that is both working directory and first class-path entry. It then checks through the
 * database client what a fresh start creates and how class sources placed there react to new
 * records. startServer returns the process once its port answers; each test destroys it and
 * deletes the directory in finally. The first test restarts on the same directory to check that
 * data is kept. The second copies the managed sources in before starting.
 */
package jalrenix.base.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import sellefen.db.client.DatabaseConnection;

import jalrenix.base.BaseAttribute;
import jalrenix.base.BaseAttributeType;
import jalrenix.base.BaseLanguage;
import jalrenix.base.BaseTreeItem;
import jalrenix.base.BaseUser;
import jalrenix.base.BaseXMLService;
import jalrenix.base.BaseXMLServiceLog;

import java.io.File;
import java.lang.reflect.Modifier;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;

import org.junit.Test;

/**
 * Starts the server in its own process on an empty directory (the licence check ends an unlicensed
 * server after about five minutes, so it must not share the test JVM) and logs in as the admin.
 */
public class InitialDataServerTest {

  @Test
  public void newDirectoryGivesAdminLoginAndExplorerTree() throws Exception {
    File dir= Files.createTempDirectory("jalrenix-initial").toFile();
    int[] arPort= new int[1];
    Process server= startServer(dir, arPort);
    try {
      DatabaseConnection conn= DatabaseConnection.getDbConn("127.0.0.1:"+ arPort[0], BaseInitialData.ADMIN_NAME, BaseInitialData.ADMIN_PASSWORD);
      int iUserId= BaseUser.getUserId(BaseInitialData.ADMIN_NAME, conn);
      assertEquals(BaseInitialData.ADMIN_NAME, ((BaseUser) conn.getObject(BaseUser.class, iUserId)).sName);

      // Returns a Hashtable from class name to record positions; with TRUE the BaseTreeItem
      // positions are read from it.
      Hashtable ht= (Hashtable) conn.getRMIClient(BaseTreeItem.class).callSynchron("loadObjectsAtStartup", new Object[] {new Integer(iUserId), Boolean.TRUE});
      int[] arIds= (int[]) ht.get(BaseTreeItem.class.getName());
      Object[] arItems= conn.getObjects(BaseTreeItem.class, arIds);
      // Maps the position of each item that has a class to that class, so every child can be
      // described by its parent's class.
      Hashtable htPosWithClass= new Hashtable();
      Set setClasses= new HashSet(), setChildren= new HashSet();
      for (int i= 0; i < arItems.length; i++) {
        BaseTreeItem item= (BaseTreeItem) arItems[i];
        if (item.sClass != null) { htPosWithClass.put(new Integer(arIds[i]), item.sClass); setClasses.add(item.sClass); }
      }
      for (int i= 0; i < arItems.length; i++) {
        BaseTreeItem item= (BaseTreeItem) arItems[i];
        // Key parent class>class>comment, e.g.
        // jalrenix.base.BaseUser>jalrenix.base.actions.BaseActionAddEdit>-a; a parent without a
        // class gives null in front.
        setChildren.add(htPosWithClass.get(new Integer(item.iParentPos))+ ">"+ item.sClass+ ">"+ item.sComment);
      }
      //managed items with their list, add and edit actions (the BaseProperty children are the template copied under the others)
      String[] arManaged= {"jalrenix.base.BaseTreeItem", "jalrenix.base.BaseProperty", "jalrenix.base.BaseUser", "jalrenix.base.BasePermission"};
      // Index 0, BaseTreeItem, uses the TreeItem variants of the show and add-edit actions; the
      // others use the plain ones, and -a and -u tell the two add-edit entries apart.
      for (int i= 0; i < arManaged.length; i++) {
        assertTrue(arManaged[i], setChildren.contains(arManaged[i]+ ">jalrenix.base.actions."+ (i== 0? "BaseActionShowTreeItemTree": "BaseActionShowTree")+ ">null"));
        assertTrue(arManaged[i], setChildren.contains(arManaged[i]+ ">jalrenix.base.actions."+ (i== 0? "BaseActionAddEditTreeItem": "BaseActionAddEdit")+ ">-a"));
        assertTrue(arManaged[i], setChildren.contains(arManaged[i]+ ">jalrenix.base.actions."+ (i== 0? "BaseActionAddEditTreeItem": "BaseActionAddEdit")+ ">-u"));
      }
      assertTrue(setChildren.contains("jalrenix.base.BasePlannedTask>jalrenix.base.actions.BaseActionRunPlannedTask>null"));
      //the XML service log's iServletPos names its XML service (the servlet log's names its servlet)
      BaseTreeItem item= new BaseTreeItem();
      item.sClass= BaseXMLServiceLog.class.getName();
      BaseAttribute attr= new BaseAttribute();
      // search(...)[0] takes the first match and throws if there is none.
      attr.iTreeItemPos= conn.search(item, "sClass", "")[0];
      attr.sFieldName= "iServletPos";
      attr= (BaseAttribute) conn.getObject(BaseAttribute.class, conn.search(attr, "iTreeItemPos and sFieldName", "")[0]);
      item.sClass= BaseXMLService.class.getName();
      // The linked attribute must belong to the XML service tree item.
      assertEquals(conn.search(item, "sClass", "")[0], ((BaseAttribute) conn.getObject(BaseAttribute.class, attr.iLinkedAttributePos)).iTreeItemPos);
      //every action class can be reached from the explorer tree
      String[] arFiles= new File(BaseTreeItem.class.getResource("actions").toURI()).list();
      for (int i= 0; i < arFiles.length; i++) {
        // false loads each class without running its static initialisers.
        Class cl= Class.forName("jalrenix.base.actions."+ arFiles[i].replaceFirst("\\.class$", ""), false, getClass().getClassLoader());
        // Only public, non-interface, top-level Runnable classes must appear in the tree; nested
        // classes have $ in their names.
        if (Runnable.class.isAssignableFrom(cl) && Modifier.isPublic(cl.getModifiers()) && !cl.isInterface() && cl.getName().indexOf('$')< 0) assertTrue(cl.getName(), setClasses.contains(cl.getName()));
      }
      //the attributes the explorer tree shows
      ht= (Hashtable) conn.getRMIClient(BaseTreeItem.class).callSynchron("loadObjectsAtStartup", new Object[] {new Integer(iUserId), Boolean.FALSE});
      // With FALSE the result includes BaseAttribute positions, more than 300 of them.
      assertTrue(((int[]) ht.get(BaseAttribute.class.getName())).length> 300);
      //a second start on the same directory keeps the data and adds nothing
      server.destroy();
      server.waitFor();
      // Restarts with a new free port; the output is appended to the same server.log.
      server= startServer(dir, arPort);
      String sLog= new String(Files.readAllBytes(new File(dir, "server.log").toPath()));
      // indexOf equals lastIndexOf only when New database appears at most once (both -1 if never),
      // so the second start created no database.
      assertEquals(sLog.indexOf("New database"), sLog.lastIndexOf("New database"));
      conn= DatabaseConnection.getDbConn("127.0.0.1:"+ arPort[0], BaseInitialData.ADMIN_NAME, BaseInitialData.ADMIN_PASSWORD);
      // The admin keeps the same position after the restart.
      assertEquals(iUserId, ((Integer) conn.getRMIClient(BaseUser.class).callSynchron("getUserId", BaseInitialData.ADMIN_NAME)).intValue());
    } finally {
      server.destroy();
      server.waitFor();
      Files.walk(dir.toPath()).sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
    }
  }

  @Test
  public void managedClassSourcesInTheClassRootKeepExistingClassesAndGetNewFields() throws Exception {
    File dir= Files.createTempDirectory("jalrenix-sources").toFile();
    File dirBase= new File(dir, "jalrenix/base"); //the class root as the build leaves it: the sources of the managed classes
    dirBase.mkdirs();
    // Copies every .java file found beside BaseUser's source resource; the build must place the
    // sources there.
    File[] arSources= new File(BaseUser.class.getResource("BaseUser.java").toURI()).getParentFile().listFiles();
    for (int i= 0; i < arSources.length; i++) if (arSources[i].getName().endsWith(".java")) Files.copy(arSources[i].toPath(), new File(dirBase, arSources[i].getName()).toPath());
    int[] arPort= new int[1];
    Process server= startServer(dir, arPort);
    try {
      DatabaseConnection conn= DatabaseConnection.getDbConn("127.0.0.1:"+ arPort[0], BaseInitialData.ADMIN_NAME, BaseInitialData.ADMIN_PASSWORD);
      File fileLanguage= new File(dirBase, "BaseLanguage.java");
      byte[] arLanguage= Files.readAllBytes(fileLanguage.toPath());
      BaseTreeItem item= new BaseTreeItem(); //an existing class: no stub over it
      item.sName= "My languages";
      item.sClass= BaseLanguage.class.getName();
      conn.add(item);
      // Adding a tree item for an existing class must leave its source byte for byte unchanged.
      assertArrayEquals(arLanguage, Files.readAllBytes(fileLanguage.toPath()));
      item= new BaseTreeItem();
      item.sClass= BaseUser.class.getName();
      BaseAttributeType type= new BaseAttributeType();
      type.sName= "String";
      BaseAttribute attr= new BaseAttribute(); //a new field on Users: added to the source and compiled
      attr.iTreeItemPos= conn.search(item, "sClass", "")[0];
      attr.iTypePos= conn.search(type, "sName", "")[0];
      attr.sFieldName= "sPager";
      // Adding attribute sPager must put the field into BaseUser.java and compile it into
      // BaseUser.class in dirBase.
      conn.add(attr);
      assertTrue(new String(Files.readAllBytes(new File(dirBase, "BaseUser.java").toPath())).contains("public String sPager;"));
      // ISO-8859-1 reads one char per byte, so the field name can be found in the class file.
      assertTrue(new String(Files.readAllBytes(new File(dirBase, "BaseUser.class").toPath()), "ISO-8859-1").contains("sPager"));
    } finally {
      server.destroy();
      server.waitFor();
      Files.walk(dir.toPath()).sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
    }
  }

  /** Starts the server on a free port in the working directory dir (the class root, as the README starts it), waits until the port answers. */
  private static Process startServer(File dir, int[] arPort) throws Exception {
    // Port 0 lets the system choose a free port; the socket closes at once so the server can bind
    // it.
    try (ServerSocket socket= new ServerSocket(0)) { arPort[0]= socket.getLocalPort(); }
    Process server= new ProcessBuilder(System.getProperty("java.home")+ "/bin/java", "-Djava.awt.headless=true", "-DSOURCE=17", "-DTARGET=17", "-cp", dir+ File.pathSeparator+ System.getProperty("java.class.path"),
      "jalrenix.base.server.BaseServer", String.valueOf(arPort[0]), "skipcompile").directory(dir).redirectErrorStream(true)
      .redirectOutput(ProcessBuilder.Redirect.appendTo(new File(dir, "server.log"))).start();
    // Polls every 500 ms for up to 60 s, failing early if the process has died.
    for (long lEnd= System.currentTimeMillis()+ 60000; ; Thread.sleep(500)) {
      try (Socket socket= new Socket("127.0.0.1", arPort[0])) { return server; } catch (Exception ex) { assertTrue("no server on port "+ arPort[0], System.currentTimeMillis() < lEnd && server.isAlive()); }
    }
  }
}
