/*
 * Starts and runs the application server. main parses the comma-separated port list and the
 * command-line switches, copies all console output into an in-memory log, and then constructs the
 * server. The constructor checks that the ports are free, picks or creates this installation's own
 * database record, registers database listeners and servlet mappings, opens the socket services
 * and a small status window, and schedules periodic saves. After construction, main builds one
 * synchronization command per remote URL and starts it, using both the command-line modes and the
 * stored synchronization tree items. Static fields hold the ports, the log buffer and the own
 * database record, and main, the constructor, stopServer and the synchronization callbacks all
 * share them. When the class was not loaded by its own CL loader, main first reloads itself
 * through that loader.
 */
package jalrenix.base.server;

import sellefen.as.client.ConnectionToServer;
import sellefen.as.client.IConnectionToServer;
import sellefen.as.client.IServlet;
import sellefen.as.server.ISocketProcessorListener;
import sellefen.as.server.ServerManager;
import sellefen.as.server.SocketProcessor;
import sellefen.db.client.DatabaseConnection;
import sellefen.db.client.IDatabase;
import sellefen.db.server.Database;
import sellefen.db.server.Database.DatabaseSynchronizer.SynchronizationCommand;
import sellefen.gui.GuiContainer;
import sellefen.gui.IGuiContainer;
import sellefen.gui.IGuiTable;
import sellefen.gui.MessageBox;
import sellefen.rmi.client.IRMIClient;
import sellefen.rmi.client.RMIClient;
import sellefen.rmi.server.RMIServlet;
import sellefen.util.Compiler;
import sellefen.util.FileSynchroniser;
import sellefen.util.HandledException;
import sellefen.util.IPersistentParent;
import sellefen.util.IProcessorWithoutReturn;
import sellefen.util.ObjectSerializer;
import sellefen.util.Randomizer;
import sellefen.util.ThreadsPool;
import sellefen.util.VectorOfBytes;
import sellefen.util.VectorOfObjects;

import jalrenix.base.BaseAttribute;
import jalrenix.base.BaseClientDescription;
import jalrenix.base.BaseClientLog;
import jalrenix.base.BaseDatabase;
import jalrenix.base.BaseInitialSettings;
import jalrenix.base.BaseInternalEmail;
import jalrenix.base.BaseMonitoringRule;
import jalrenix.base.BaseObjectWithChilds;
import jalrenix.base.BaseProperty;
import jalrenix.base.BaseProxy;
import jalrenix.base.BasePlannedTaskLog;
import jalrenix.base.BaseRelationalDbColumnType;
import jalrenix.base.BaseServerLog;
import jalrenix.base.BaseServlet;
import jalrenix.base.BaseSynchronisationTreeItem;
import jalrenix.base.BaseSynchronisationUrl;
import jalrenix.base.BaseTooltip;
import jalrenix.base.BaseTreeItem;
import jalrenix.base.BaseUser;
import jalrenix.base.BaseWebElement;
import jalrenix.base.BaseWebElementProperty;
import jalrenix.base.BaseXMLService;
import jalrenix.base.client.AppletStarter;
import jalrenix.base.client.BaseExplorer;
import jalrenix.base.client.controls.LoginPanel;

import java.awt.Color;
import java.awt.Component;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

/**
 * All state is static and the constructor is private, so constructing the class runs the startup
 * sequence; main does this once, after it has filled sPortNumber and arPorts.
 */
public final class BaseServer  {
/**
 * Raw first command-line argument, for example "80,ssl443". main parses it into arPorts, and it
 * appears as text in console messages and the window title.
 */
private static String sPortNumber;
/**
 * Parsed by main from sPortNumber in token order; element 0 is the primary port reported by
 * getPortNumber and isSSL.
 */
private static Port[] arPorts;
/**
 * Set by the "skipcompile" switch; when true the constructor neither regenerates attribute sources
 * nor builds the applet jar.
 */
public static boolean bSkipCompile= false;
public static boolean bIncludeRsaInApplet= false; //true => applet contains RSA client
/**
 * Receives every byte written to System.out and System.err once main has redirected them; saveLog
 * drains it while holding the lock on this object.
 */
private static VectorOfBytes vecLog= new VectorOfBytes();
/**
 * Read by the shutdown hook, so a hook that fires before the constructor has finished does not
 * call stopServer.
 */
private static boolean bStarted= false; //becomes to true, when server is started
/**
 * Assigned several times during construction; its final value is the record at
 * settings.iDatabaseId, which the periodic save task and the synchronization callbacks update.
 */
private static BaseDatabase database; //own record in System > Databases, kept up to date by updateData

/**
 * One entry of the port list; the prefix "ssl" marks an SSL port, so "ssl443" gives port 443 with
 * SSL and "8080" gives port 8080 without it.
 */
private static final class Port {
  private static final String SSL= "ssl";
  private int iPort;
  private boolean bIsSSL;

  private Port(String sPort) {
    bIsSSL= sPort.startsWith(Port.SSL);
    // A token whose remaining text is not a number, such as "ssl" alone, throws
    // NumberFormatException here and aborts main before the server is built.
    iPort= Integer.parseInt(bIsSSL? sPort.substring(Port.SSL.length()): sPort);
  }
}

  
/**
 * Set at the end of stopServer, so later calls from the window, the shutdown hook or restartServer
 * do nothing.
 */
private static transient boolean bServerStoped= false;
/**
 * Staging area under the home path; it is emptied at startup and holds the jar contents while
 * saveJar builds a jar.
 */
private static final String TEMP_FOLDER= Compiler.HOME_PATH+"temp"+File.separatorChar+"transient"+File.separatorChar;

/**
 * The order of steps matters: initial data must exist before the settings are read, and listeners
 * are attached only after that, as the comment below notes. bStarted is set only as the very last
 * step.
 */
private BaseServer() throws Exception {
  System.out.println("Starting (v.8.8.2.5.9) on port "+ sPortNumber);
      
  //check that the ports are free (server has not been already started)
  for (int idx= 0; idx < BaseServer.arPorts.length;) {
  try {
    new ServerSocket(BaseServer.arPorts[idx++].iPort, 1).close();
  } catch (Exception ex) {
    System.out.println();
    System.out.println("Server can not be started (port "+ BaseServer.arPorts[idx- 1].iPort+ " is busy)");
    BaseExplorer.showStatus(ex);
    stopServer();
    System.exit(0);
    throw ex;
  }
  }
 
  long lStartTime= System.currentTimeMillis();
  //---delete temp folder
  File tempDir= new File(BaseServer.TEMP_FOLDER);
  // The isDirectory check also keeps list() from returning null for a missing folder; each entry
  // is then handed to Compiler.writeFile with null content.
  if (tempDir.isDirectory()) {
    String[] arChilds= tempDir.list();
    for (int idx= 0; idx < arChilds.length; idx++) Compiler.writeFile(BaseServer.TEMP_FOLDER+File.separatorChar+ arChilds[idx], null);
  }
 
  
  //---fill objects---------------------------------------------------------------------------
  if (new BaseInitialSettings().search().length== 0) BaseInitialData.fill(); //new installation: add the initial data before the listeners are set
  // Read only after the fill above, so a new installation already has a settings record here.
  BaseInitialSettings settings= BaseInitialSettings.getInitialSettings();
  ConnectionToServer.URLByteSender.setProxy(settings.sProxy);
  Compiler.setTimeZone(settings.sTimeZone);
  // Three min/max pairs of positions, each taken from the matching pair of settings fields.
  Database.DatabaseSynchronizer.setAllowedRanges(new int[][] {
    {settings.iMinimalPosition, settings.iMaximalPosition},
    {settings.iMinimalPosition2, settings.iMaximalPosition2},
    {settings.iMinimalPosition3, settings.iMaximalPosition3}
  });
  // Zero leaves the library's own default save limit in place.
  if (settings.iMaxDbSaveSec!= 0) Database.setMaxSaveSec(settings.iMaxDbSaveSec); 
  
  
  database= BaseDatabase.getBaseDatabase(settings.iDatabaseId);
  // Read from the system property DATABASE_ID, or database_id in lower case, with "0" as default;
  // for example -DDATABASE_ID=5 takes the branch below, and 0 takes the normal path.
  int iOptionalDatabaseId= Integer.parseInt(System.getProperty("DATABASE_ID", System.getProperty("database_id", "0")));
  String sComputerName= InetAddress.getLocalHost().getHostName();
  if (iOptionalDatabaseId>0) { //we want to use specific database id
    IDatabase dbDatabase= IDatabase.Factory.getDatabase(BaseDatabase.class);
    BaseDatabase primaryDatabase= BaseDatabase.getBaseDatabase(iOptionalDatabaseId);
    // The remote check runs only when the requested id has no local record or its record names
    // another computer.
    if (!dbDatabase.isPositionExisting(iOptionalDatabaseId) || !Compiler.stringIsSame(sComputerName, primaryDatabase.sComputerName)) { //requested database id does not exists or the computer name is different
      BaseSynchronisationUrl url= new BaseSynchronisationUrl();
      int[] arSynchUrl= url.search();
      // The check needs at least one configured synchronization URL; the first position returned
      // by the search is asked.
      if (arSynchUrl.length> 0) { //we have to do the check
        System.out.println("checking database id...");
        url= BaseSynchronisationUrl.getBaseSynchronisationUrl(arSynchUrl[0]);
        DatabaseConnection client= DatabaseConnection.getDbConn(url.sUrl, "SYS_DB_SYNCHRONIZER", BaseInitialSettings.getInitialSettings().sDbSynchronizer);
//take care that there is no other use of the same database on other server
        BaseDatabase rmiBaseDatabase= (BaseDatabase) client.getObject(BaseDatabase.class, iOptionalDatabaseId);
        // A remote record with an empty computer name passes; a record that names a different
        // computer aborts startup with a HandledException.
        if (Compiler.isSet(rmiBaseDatabase.sComputerName) && !Compiler.stringIsSame(rmiBaseDatabase.sComputerName, sComputerName)) throw new HandledException("Database id "+ iOptionalDatabaseId+ " is already used on "+ rmiBaseDatabase.sComputerName+ ". Use another database id, or empty the corresponding 'Computer name' on "+ url.sUrl) ;
      }
    }
    // The replacement record carries only a name and the synchronization id; it is added at the
    // requested position if that is free, otherwise only iSynchronizationId is written to the
    // existing record.
    database= new BaseDatabase();
    database.sShortName= "Database "+ iOptionalDatabaseId;
    database.iSynchronizationId= iOptionalDatabaseId;
    if (!dbDatabase.isPositionExisting(iOptionalDatabaseId)) dbDatabase.add(new Object[] {database}, new int[] {iOptionalDatabaseId});
    else database.update(iOptionalDatabaseId, "iSynchronizationId");
    
    // The chosen id is stored in the settings so the next start uses it, and the stored record is
    // reloaded.
    if (settings.iDatabaseId != iOptionalDatabaseId) {
      settings.iDatabaseId= iOptionalDatabaseId;
      settings.update("iDatabaseId");
      database= BaseDatabase.getBaseDatabase(iOptionalDatabaseId);
    }
  } else { //normal situation
    //take the currently assigned database id
    if (!new StringBuffer().append(database.sComputerName).toString().equals(sComputerName)) { //we do not have the corresponding database, take from list
      database= new BaseDatabase();
      database.sMandantName= settings.sMandantName;
      database.sComputerName= sComputerName;
      database.iPort= getPortNumber();

      // The first search uses mandant name and computer name; if nothing matches, the second
      // search clears those values and looks for a record of this computer that has a
      // synchronization id.
      int[] arDbPos= database.search("sMandantName= and sComputerName=");
      if (arDbPos.length== 0) {
        database.sMandantName= "";
        database.iPort= 0;
        arDbPos= database.search("sComputerName= and iSynchronizationId");
      }
      
      if (arDbPos.length> 0) settings.iDatabaseId= arDbPos[0];
      else { //no inherited database was found
        // With no usable record, reservations are reset and a new record is created whose short
        // name is a random number that no existing record uses.
        Database.DatabaseSynchronizer.resetReservations();
        
        database= new BaseDatabase();
        // Draws again while a search for the drawn short name still returns records.
        do {
          database.sShortName= new StringBuffer().append(Randomizer.getRandom(Integer.MAX_VALUE)).toString();
        } while (database.search().length> 0); //generate unique random number
        // add returns the position of the new record, which becomes this installation's database
        // id.
        settings.iDatabaseId= database.add();
      }
      settings.update("iDatabaseId");
    }
  }
  
  // Whichever branch ran, the record is reloaded from the settings id, and setId ties it to that
  // position so the update below writes to it.
  database= BaseDatabase.getBaseDatabase(settings.iDatabaseId);
  database.setId(settings.iDatabaseId);
  // A synchronization id of 0 means none is assigned yet; random ids are drawn until no record
  // carries the drawn value.
  if (database.iSynchronizationId== 0) {
    BaseDatabase baseDatabase= new BaseDatabase();
    do {
      baseDatabase.iSynchronizationId= Randomizer.getRandom(100000000)+ 1;
    } while (baseDatabase.search().length> 0);
    database.iSynchronizationId= baseDatabase.iSynchronizationId;
  }
  database.dateLastStart= new Date();
  // The licence number is the text before the first '&', so "1234&x" gives 1234. A licence without
  // '&' makes indexOf return -1 and substring throw, which aborts startup, unlike the guarded
  // parse for desc below.
  database.iLicenceNumber= Integer.parseInt(settings.sLicence.substring(0, settings.sLicence.indexOf("&")));
  database.iPort= BaseServer.getPortNumber();
  database.sMandantName= settings.sMandantName;
  database.sComputerName= InetAddress.getLocalHost().getHostName();
  database.sVersion= "8.8.2.5.9";
  database.update();

  // The synchronizer identifies this server by iSynchronizationId, not by the record position.
  Database.DatabaseSynchronizer.setDatabaseId(database.iSynchronizationId);
//connect to JoinUrl
  BaseClientDescription desc= new BaseClientDescription();
  desc.sName= settings.sMandantName;
  desc.sComputerName= InetAddress.getLocalHost().getHostName();
  desc.sVersion= "8.8.2.5.9";
  try { desc.iLicenceNr= Integer.parseInt(settings.sLicence.substring(0, settings.sLicence.indexOf("&"))); } catch (Exception ex) {}
  desc.iPort= BaseServer.getPortNumber();
  desc.iDatabaseId= BaseDatabase.getBaseDatabase(settings.iDatabaseId).iSynchronizationId;
  if (Compiler.isSet(settings.sJoinUrl)) desc.startCommandExecutionThread(DatabaseConnection.getDbConn(settings.sJoinUrl.trim(), "SYS_DB_SYNCHRONIZER", settings.sDbSynchronizer));
    
  //fill listeners of databases
  final IDatabase dbTreeItem= IDatabase.Factory.getDatabase(BaseTreeItem.class);
  // arTreeItem (positions) and arTreeItem2 (objects) have the same order; the second pass below
  // relies on this to look up attributes by position.
  int[] arTreeItem= new BaseTreeItem().search("sClass!", "");
  final Object[] arTreeItem2= dbTreeItem.getObjects(arTreeItem);
  for (int idx= 0; idx < arTreeItem2.length; idx++) {
    BaseTreeItem curTreeItem= (BaseTreeItem) arTreeItem2[idx];
    try {
      // Represented classes are loaded in the background for each managed item; a failure there is
      // only reported and does not stop startup.
      if (curTreeItem.isManagableObject()) ThreadsPool.runOnes(new Runnable() { //load the represented class in background
        public void run() {
          try {
            curTreeItem.getRepresentedClass();
          } catch (Throwable ex) {
            BaseExplorer.showStatus(ex);
          }
        }
      });
    } catch (Exception ex) {
      BaseExplorer.showStatus(ex);
    }
  }
  // The tree item listener is attached after the items have been read for the loops in this
  // constructor.
  dbTreeItem.setListener(new BaseTreeItemListener());

  IDatabase dbAttribute= IDatabase.Factory.getDatabase(BaseAttribute.class);
  dbAttribute.setListener(new BaseAttributeListener());
  
  IDatabase.Factory.getDatabase(BaseUser.class).setListener(new BaseUserListener());

  IDatabase dbServerLog= IDatabase.Factory.getDatabase(BaseServerLog.class);
  dbServerLog.setListener(new BaseLogListener(BaseServerLog.class));
  IDatabase dbClientLog= IDatabase.Factory.getDatabase(BaseClientLog.class);
  dbClientLog.setListener(new BaseLogListener(BaseClientLog.class));
  IDatabase dbPlannedTaskLog= IDatabase.Factory.getDatabase(BasePlannedTaskLog.class);
  dbPlannedTaskLog.setListener(new BaseLogListener(BasePlannedTaskLog.class));
  IDatabase.Factory.getDatabase(BaseInternalEmail.class).setListener(new BaseInternalEmailListener());
  IDatabase.Factory.getDatabase(BaseMonitoringRule.class).setListener(new BaseMonitoringRuleListener());
  IDatabase dbWebElementProperty= IDatabase.Factory.getDatabase(BaseWebElementProperty.class);
  dbWebElementProperty.setListener(new BaseWebElementPropertyListener(BaseWebElementProperty.class));
  IDatabase dbWebElement= IDatabase.Factory.getDatabase(BaseWebElement.class);
  dbWebElement.setListener(new BaseWebElementListener(BaseWebElement.class));
  
  
  BaseTooltip.setDictionaryProvider();
  BaseExplorer.loadDefaultFont();
  //----------------------------------------------------------------------------------------------------------------------------------------------------------------
  //---fill the listeners of the Objects and compile if necessary-----------------------------------------------------------------------------------------------
  Hashtable htClassNamesWithSource= new Hashtable();
  boolean bRestartServer= false; //if any class is out of sync, mark for restart
  // First pass: where a managed class extends a class of the same simple name in another package,
  // for example app.Customer extending jalrenix.base.Customer, the parent is replaced by the
  // child. The walk moves up the hierarchy and stops at a parent that has no superclass, a parent
  // or grandparent that is not an IObjectWithId, or a parent that is an IPersistentParent.
  for (int idx= 0; idx < arTreeItem2.length; idx++) {
    BaseTreeItem curTi= (BaseTreeItem) arTreeItem2[idx];
    try { 
      if (curTi.isManagableObject()) {
      //---replace parent classes with the same simple name from another package by their child
      Class curCl= curTi.getRepresentedClass();
      Class parentCl= curCl.getSuperclass();
      while (parentCl != null && Compiler.getSimpleClassName(parentCl).equals(Compiler.getSimpleClassName(curCl))
          && !Compiler.isSame(Compiler.getPackage(parentCl.getName()), Compiler.getPackage(curCl.getName()))
          && parentCl.getSuperclass() != null) {
        if (!DatabaseConnection.IObjectWithId.class.isAssignableFrom(parentCl)) break;
        if (!DatabaseConnection.IObjectWithId.class.isAssignableFrom(parentCl.getSuperclass())) break;
        if (IPersistentParent.class.isAssignableFrom(parentCl)) break;
        // curCl is passed before it moves up, so a chain of several same-named levels is collapsed
        // step by step.
        Database.replaceParentByChild(curCl);
        curCl= parentCl;
        parentCl= curCl.getSuperclass();
      }
      } //if isManagableObject()
    } catch (Throwable ex) {
      System.out.print(curTi.sName+" ");
      BaseExplorer.showStatus(ex);
    }
  }


  // Second pass: regenerates attribute sources and, outside backup mode, attaches listeners, size
  // limits and out-of-sync flags to each managed class's database.
  for (int idx= 0; idx < arTreeItem2.length; idx++) {
    BaseTreeItem curTi= (BaseTreeItem) arTreeItem2[idx];
    try { 
    if (curTi.isManagableObject()) {
      BaseAttribute attribute= new BaseAttribute();
      attribute.iTreeItemPos= arTreeItem[idx];
      Object[] arAttr= dbAttribute.getObjects(attribute.search());
      
      if (!BaseServer.bSkipCompile) { //we have not skipped compiling (source code exists)
        for (int j= 0; j < arAttr.length; j++) {
          // bRestartServer stands on the right of the ||, so fillClassSourceAndGetChanged still
          // runs for every attribute after one change has been found.
          bRestartServer= BaseAttributeListener.fillClassSourceAndGetChanged((BaseAttribute) arAttr[j], htClassNamesWithSource, false, null) || bRestartServer;
        }
      }      

      // In backup mode the per-class databases get no listeners, size limit or out-of-sync flags.
      if (!Database.DatabaseSynchronizer.isBackup()) {
        Class curCl= curTi.getRepresentedClass();
        IDatabase dbObject= IDatabase.Factory.getDatabase(curCl);
  
        // The listener class is built with its no-argument constructor first, then with a
        // constructor taking the Class; if neither exists, listener stays null and the default set
        // below takes its place.
        if (curTi.sListener!= null && curTi.sListener.length()> 0) { //LISTENER
        try {
          Class clListener= Class.forName(curTi.sListener);
          BaseObjectWithChildsListener listener= null;
          try {
            listener= (BaseObjectWithChildsListener) clListener.getConstructor().newInstance();
          } catch (NoSuchMethodException ex) {
            try {
              listener= (BaseObjectWithChildsListener) clListener.getConstructor(new Class[] {Class.class}).newInstance(curCl);
            } catch (NoSuchMethodException ex2) {
              BaseExplorer.showStatus(ex2);
            }
          }
          dbObject.setListener(listener);
        } catch (Exception ex) {
          BaseExplorer.showStatus(ex);
        }
        }
                          
        if (dbObject.getListener() == null) dbObject.setListener(new BaseObjectWithChildsListener(dbObject.getClassOfObjects()));
        ((Database) dbObject).setMaxAllowedSize(curTi.iMaxAllowedSize);
        // Out-of-sync flags are set only for attributes whose field name matches an existing
        // column.
        for (int j= 0; j < arAttr.length; j++) { //build flags for out of synch. columns
          BaseAttribute curAttr= (BaseAttribute) arAttr[j];
          if (curAttr.bOutOfSync && dbObject.getColumn(curAttr.sFieldName)!= null) dbObject.getColumn(curAttr.sFieldName).setOutOfSynchronization(true);
        }
      }
    } //if is managabel object
    } catch (Throwable ex) {
      System.out.print(curTi.sName+" ");
      BaseExplorer.showStatus(ex);
    }
  }


  // Checks the formulas of all monitoring rules once; a failure is only reported.
  try {
    ((BaseMonitoringRuleListener) IDatabase.Factory.getDatabase(BaseMonitoringRule.class).getListener()).checkFormulas((new BaseMonitoringRule()).search(), false, true);
  } catch (Exception ex) {
    BaseExplorer.showStatus(ex);
  }

  
  // A changed source only produces this console message; the server is not restarted.
  if (bRestartServer) {
    String sClasses= "";
    for (Enumeration e= htClassNamesWithSource.keys(); e.hasMoreElements(); ) sClasses+= e.nextElement()+ " ";
    System.out.println("Following classes should be recompiled: "+ sClasses);
  }
  
  // Proxies, built-in servlet mappings, stored servlets and XML services share this outer try, so
  // a failure in the proxy step skips the rest; stored entries are guarded one by one.
  try {
    //---proxies
    Object[] arProxies= (new BaseProxy()).getObjects((new BaseProxy()).search());
    for (int idx= 0; idx < arProxies.length; idx++) {
      BaseProxy proxy= (BaseProxy) arProxies[idx];
      SocketProcessor.addProxy(proxy.sName, proxy.sProxyToURL);
    }

    //---sServlet mapping
    BaseServlet servlet= new BaseServlet();
    servlet.sName= "web";
    servlet.sClass= BaseWebServlet.class.getName();
    BaseServletListener.addServletMapping(servlet);
    servlet= new BaseServlet();
    servlet.sName= "xml";
    servlet.sClass= BaseXMLServlet.class.getName();
    BaseServletListener.addServletMapping(servlet);
    servlet.sName= "print";
    servlet.sClass= BaseReportPrintServlet.class.getName();
    BaseServletListener.addServletMapping(servlet);
    
    // arProxies is reused for servlet records; a mapping that fails is reported and skipped, and
    // the following ones are still added.
    arProxies= (new BaseServlet()).getObjects((new BaseServlet()).search());
    for (int idx= 0; idx < arProxies.length; idx++) {
      try {
        BaseServletListener.addServletMapping((BaseServlet) arProxies[idx]);
      } catch (Throwable ex) {
        BaseExplorer.showStatus(ex);
      }
    }

    arProxies= (new BaseXMLService()).getObjects((new BaseXMLService()).search());
    for (int idx= 0; idx < arProxies.length; idx++) {
      try {
        BaseXMLService xmlService= (BaseXMLService) arProxies[idx];
        BaseXMLServlet.addXmlService(xmlService);
      } catch (Throwable ex) {
        BaseExplorer.showStatus(ex);
      }
    }
  } catch (Throwable ex) {
    BaseExplorer.showStatus(ex);
  }
    
//----START SERVER--------------------------------------------------------------------------------------------------
  ISocketProcessorListener listener= new BaseServerListener(settings, desc);
  
  
  // Each port gets an RMIServlet service with its own SSL flag.
  for (int idx= 0; idx < BaseServer.arPorts.length; idx++) {
    ServerManager.addService(BaseServer.arPorts[idx].iPort, listener, new RMIServlet(), BaseServer.arPorts[idx].bIsSSL);
  }
//---GUI--------------------------------------------------
  try {
    final Frame frame= new Frame();
    frame.setResizable(false);
    frame.setTitle(settings.sMandantName+ " "+ "8.8.2.5.9"+ " "+ sPortNumber + (Database.DatabaseSynchronizer.isBackup()? " (backup)": ""));
    frame.addWindowListener(new WindowAdapter() {
      public void windowClosing(WindowEvent e) {
        try {
          BaseServer.stopServer();
        } catch (Exception ex) {
          BaseExplorer.showStatus(ex);
        }
      }
    });
        
    IGuiContainer gui= GuiContainer.createContainer();
    frame.add((Component) gui);
    gui.setBackground(Color.black);
    gui.setForeground(Color.lightGray);
    
    frame.doLayout();
    frame.setVisible(true);
    // The window height is the frame insets plus 20 pixels, just enough for one console line.
    frame.setSize(370, frame.getInsets().top+ frame.getInsets().bottom+ 20);
    MessageBox.setDefaultOwner(gui);
    // The console is repainted every 5 seconds.
    ThreadsPool.addPeriodicRunnable(new Runnable() { //refresh the console
      public void run() {
        ((Component) gui).repaint();
      }
    }, 5* 1000);
  } catch (Throwable ex) {
    System.out.println("Graphical mode disabled");
  }
  
  // Setting the system property skip_shutdown_hook to any value turns the hook off. The hook stops
  // the server only after startup has completed and if stopServer has not run yet.
  if (System.getProperty("skip_shutdown_hook")== null) try {
    Runtime.getRuntime().getClass().getMethod("addShutdownHook", new Class[] {Thread.class}).invoke(Runtime.getRuntime(), new Object[] {new Thread(new Runnable() {
      public void run() {
        try {
          if (!bServerStoped && started()) BaseServer.stopServer();
        } catch (Exception ex) {
        }
      }
    })});
  } catch(Exception ex) {}
  
  // One-time migration of the whitespace-separated setting "name class name class" into
  // BaseServlet records; for example "web a.B xml c.D" gives two records. The setting is cleared
  // and saved before the records are added, and an odd count makes nextToken throw on the last
  // pair, which is reported and dropped.
  String sValue= settings.sServletMapping;
  if (sValue!= null && sValue.length()> 0) {
    StringTokenizer st= new StringTokenizer(settings.sServletMapping);
    settings.sServletMapping= null;
    settings.save();
    VectorOfObjects vecServlets= new VectorOfObjects();
    while (st.hasMoreTokens()) {
    try {
      BaseServlet servlet= new BaseServlet();
      servlet.sName= st.nextToken();
      servlet.sClass= st.nextToken();
      vecServlets.addElement(servlet);
    } catch (Exception ex) {
      BaseExplorer.showStatus(ex);
    }
    }
    IDatabase.Factory.getDatabase(BaseServlet.class).add(vecServlets.getArray());
  }

  //---move the formater class of the columns to the export processor
  BaseRelationalDbColumnType column= new BaseRelationalDbColumnType();
  Object[] cols= column.getObjects(column.search());
  for (int idx= 0; idx < cols.length; idx++) {
    column= (BaseRelationalDbColumnType) cols[idx];
    if (Compiler.isSet(column.sFormaterClass)) {
      column.sExportProcessor= column.sFormaterClass;
      column.sFormaterClass= null;
      column.update("sys u");
    }
  }

  
  // Outside backup mode, a successful synchronization triggers the user checks, and all databases
  // are written every 10 seconds.
  if (!Database.DatabaseSynchronizer.isBackup()) {
    Database.DatabaseSynchronizer.setSynchronisationListener(new IProcessorWithoutReturn() {
      public void process(Object parameter) { //called after successfull update
        try {
          if (!BaseJalrenixWebServlet.implementsWebApp()) BaseUser.disableExpiredUsersAndCreateBrokenAccountLogs();
        } catch (Exception ex) {
          BaseExplorer.showStatus(ex);
        }
      }
    });
    ThreadsPool.addPeriodicRunnable(new Runnable() { //save all databases every 10 seconds
      public void run() {
      try {
        Database.writeDatabasesToFiles(false);
        // Refreshes the own record, passing the last synchronization date it already holds.
        database.updateData(database.dateLastSynchronised); //used memory and last exception
      } catch (Throwable ex) {
        BaseExplorer.showStatus(ex);
      }
      }
    }, 10000);
  }

  System.out.println();
  // The startup time is shown in whole seconds, because the division is done on integers.
  System.out.println("Started"+ (Database.DatabaseSynchronizer.isBackup()? " in backup mode": "")+ " (in "+ (System.currentTimeMillis()- lStartTime)/ 1000+ " sec)");

  // Building the jar runs the external jar and jarsigner tools, so any failure is reported as a
  // missing JDK.
  if (!BaseServer.bSkipCompile) {
  try {
    BaseServer.deployAppletJars();
  } catch (Exception ex) {
    System.out.println("JDK not found ("+ ex.getMessage()+ ")");
  }
  }

  // Set last, so the shutdown hook and started() report a running server only after the full
  // startup.
  bStarted= true;
}

public static boolean started() { return bStarted;}

/**
 * The buffer is copied and cleared while holding its lock, so bytes written by other threads
 * between the copy and the clear are not lost; the log record is written outside the lock.
 */
static void saveLog() throws Exception {
  if (vecLog.size() > 0) {
    byte[] arBytes;
    synchronized (vecLog) {
      arBytes= vecLog.getArray();
      vecLog.clear();
    }
    BaseServerLog.addLog(new String(arBytes));
  }
  BaseInitialSettings.getInitialSettings();
}


//--class loader which decodes and unzips class files that can not be defined directly--------------------------------------
public static final class CL extends ClassLoader {
/**
 * Caches each name with its Class, system classes included, so findClass defines a given name only
 * once per loader.
 */
private Hashtable htClasses= new Hashtable();
/**
 * Key for the byte transformation below; the static block fills it from this loader's own class
 * file, adding to each byte its index modulo the length of the class name.
 */
private static byte[] CL;

static { 
// If reading fails, the key stays null and the error is only reported.
try {
  CL= Compiler.readFile(Compiler.getPath(CL.class.getName())+".class");
  for (int i= 0; i < CL.length; i++) CL[i]= (byte) (CL[i]+ i % CL.class.getName().length());
} catch (Exception ex) {
  BaseExplorer.showStatus(ex);
}
}

/**
 * The parent loader is the one that loaded CL.
 */
public CL() throws Exception {
  super(CL.class.getClassLoader());
}

/**
 * Calls findClass directly instead of delegating to the parent first, so classes with readable
 * class files are defined by this loader and see BaseServer as loaded here.
 */
public Class loadClass(String sClassName) throws ClassNotFoundException {
  return findClass(sClassName);
}

protected Class findClass(String sClassName) throws ClassNotFoundException {
  Class cl= (Class) htClasses.get(sClassName);
  // Names starting with "java", javax included, skip the file lookup and go to the system loader.
  if (cl == null && !sClassName.startsWith("java")) {
  try {
    byte[] arBytes= Compiler.readFile(Compiler.getPath(sClassName)+ ".class");
    // A class file is first defined as it is; only if that fails are its bytes transformed with
    // the key, unzipped and defined again.
    if (arBytes!= null) {
      try {
        cl= defineClass(sClassName, arBytes, 0, arBytes.length);
      } catch (Throwable ex) {}
      if (cl == null) {
        ConnectionToServer.ende(arBytes, CL);
        arBytes= (byte[]) (new ObjectSerializer()).getUnzipped(arBytes);
        cl= defineClass(sClassName, arBytes, 0, arBytes.length);
      }
    }
  } catch (Throwable ex) {
    BaseExplorer.showStatus(ex);
  }
  }
  // findSystemClass throws ClassNotFoundException for unknown names, so null is never cached.
  if (cl== null) cl= findSystemClass(sClassName); 
  htClasses.put(sClassName, cl);
  return cl;
}
}
//----------------------------------------------------------------------------------------------------

public static void main(String[] args) throws Exception {
// When the class file is readable and the current loader is not CL, main loads BaseServer again
// through CL and calls that copy's main; there the loader check fails and the else branch runs.
if (Compiler.readFile(Compiler.getPath(BaseServer.class.getName())+".class")!= null && 
  !BaseServer.class.getClassLoader().getClass().getName().equals(CL.class.getName())) { //executed directly, reload through the CL class loader
  Class clClass= new CL().loadClass(BaseServer.class.getName());
  Method method= clClass.getMethod("main", new Class[] {String[].class});
  method.invoke(null, new Object[] {args});
} else {

// Tee stream: every write goes to the original console and is appended to vecLog under its lock;
// the single-byte and whole-array forms both go through the ranged write.
PrintStream ps= new PrintStream(new OutputStream() {
    OutputStream stOut= System.out;
    public void write(int i) throws IOException {write(new byte[] {(byte) i}, 0, 1);}
    public void write(byte[] arBytes) throws IOException {write(arBytes, 0, arBytes.length);}
    public void write(byte[] arBytes, int iFrom, int iLength) throws IOException {
      stOut.write(arBytes, iFrom, iLength);
      synchronized (vecLog) {
        vecLog.add(arBytes, iFrom, iLength);
      }
    }
  });
System.setOut(ps);
System.setErr(ps); //redirect also the error output

  // The flags are set before construction so server-side code paths apply during startup.
  BaseObjectWithChilds.setIsRunningOnServer(true);
  BaseExplorer.bIsRunningOnServer= true;

  // Without arguments the server listens on port 80 only.
  BaseServer.sPortNumber= args.length > 0 ? args[0] : "80";
  StringTokenizer st= new StringTokenizer(BaseServer.sPortNumber, ",");
  BaseServer.arPorts= new Port[st.countTokens()];
  boolean bIsSynchronized= false;
  for (int idx= 0; idx < BaseServer.arPorts.length; idx++) BaseServer.arPorts[idx]= new Port(st.nextToken());
  String sUrl= null;
  boolean bIsBackup= false, bIsSecondary= false;

  for (int i= 0; i < args.length; i++) {
    if (args[i].equalsIgnoreCase("dbpath")) Database.setDbDirectory(args[i+1]);
    else if (args[i].equalsIgnoreCase("backup")) {
      bIsBackup= true;
      sUrl= args[i+ 1];
      // Backup mode is switched on before the constructor runs, so its isBackup checks already see
      // it.
      Database.DatabaseSynchronizer.setBackupMode();
    } else if (args[i].equalsIgnoreCase("secondary")) {
      bIsSecondary= true;
      sUrl= args[i+ 1];
    } else if (args[i].equalsIgnoreCase("synchronized") || args[i].equalsIgnoreCase("synchronised")) {
      bIsSynchronized= true;
      sUrl= args[i+ 1];
    } else if (args[i].equalsIgnoreCase("skipcompile")) {
      bSkipCompile= true;
    } else if (args[i].equalsIgnoreCase("command")) {
      String sCommand= "";
      for (int idx= i+ 1; idx < args.length; idx++) sCommand+= args[idx]+ " ";
      BaseClientDescription.executeCommand(sCommand.trim());
      System.out.println("command executed successfully");
      System.exit(0);
      continue;
    } else if (args[i].equalsIgnoreCase("rsa")) {
      bIncludeRsaInApplet= true;
      System.out.println("RSA in applets activated");
    } else if (args[i].equalsIgnoreCase("rsatest")) {
      String sUsername= args[i+1];
      String sRsaToken= args[i+2];
      String sHostUrl= i+ 3 < args.length? args[i+3]: null;
      // Checks a token locally, or against the remote server given as the optional fourth value,
      // and prints the outcome.
      System.out.println("RSA login "+ ((new RSAAuthenticator()).isRSALoginCorrect(sUsername, sRsaToken, sHostUrl)? "ok": "failed"));
      System.exit(0); //the thread pool of a remote check would keep the process alive
      return;
    } else if (args[i].equalsIgnoreCase("keytool")) {
      // Creates the key with alias "base" that jarsigner uses when signing the applet jar.
      Compiler.executeProcess("keytool -genkey -keyalg RSA -dname \"cn=base, ou=base, o=base framework, c=ch\" -alias base -keypass KEYSTORE_PASSWORD -storepass KEYSTORE_PASSWORD -validity 10000 2>&1"); //keytool 17 reports the made key on the error output
    }
  }

  new BaseServer();


//---SYNCHRONISATION-----------------------------------------------------------------------------------------------------------------------------------------------------------------  
  Hashtable htUrlToCommand= new Hashtable(); //key=url

  // Command-line synchronization covers every managed class, or only synchronizable ones for
  // "secondary"; each class always receives and sends only in "synchronized" mode. The value may
  // list several URLs separated by commas, and each gets its own command.
  if (bIsBackup || bIsSecondary || bIsSynchronized) {
    BaseTreeItem item= new BaseTreeItem();
    if (bIsSecondary) item.bIsSynchronizable= true;
    String[] arClassNames= getManagableClasseNames(item.search("sClass!", ""));
    if (arClassNames.length > 0) { //it does not make sence if the classes are not available
      for (StringTokenizer st1= new StringTokenizer(sUrl, ","); st1.hasMoreTokens(); ) {
        String sCurUrl= st1.nextToken().trim();
        if (sCurUrl.length()> 0) {
          SynchronizationCommand command= new SynchronizationCommand();
          //take only managable objects
          for (int i= 0; i < arClassNames.length; i++) {
            SynchronizationCommand.ClassInfo classInfo= new SynchronizationCommand.ClassInfo();
            classInfo.bReceive= true;
            classInfo.bSend= bIsSynchronized;
            command.htClassNameWithClassInfo.put(arClassNames[i], classInfo);
          }
          htUrlToCommand.put(sCurUrl, command);
        }
      }
    }
  }


  //---start synchronisation from all BaseSynchronisationTreeItem------------------
  BaseSynchronisationTreeItem synchItem= new BaseSynchronisationTreeItem();
  // Sorted by URL position, so items of the same URL are next to each other and share one command.
  Object[] arSynchItems= synchItem.getObjects(synchItem.search("", "iSynchronisationURLPos")); //ordered by iSynchronisationURLPos
  SynchronizationCommand curCommand= new SynchronizationCommand();
  IDatabase dbTreeItem= IDatabase.Factory.getDatabase(BaseTreeItem.class);
  BaseTreeItem item= new BaseTreeItem();
  for (int i= 0; i < arSynchItems.length; i++) {
    synchItem= (BaseSynchronisationTreeItem) arSynchItems[i];
    //we have to retrieve the command again if the url changed
    if (i== 0 || ((BaseSynchronisationTreeItem) arSynchItems[i- 1]).iSynchronisationURLPos!= synchItem.iSynchronisationURLPos) { 
      BaseSynchronisationUrl url= BaseSynchronisationUrl.getBaseSynchronisationUrl(synchItem.iSynchronisationURLPos);

      curCommand= (SynchronizationCommand) htUrlToCommand.get(url.sUrl);
      if (curCommand == null) {
        curCommand= new SynchronizationCommand();
        htUrlToCommand.put(url.sUrl, curCommand);
      }
      curCommand.lFrequencyMillis= url.iFrequencySec> 0? url.iFrequencySec* 1000L: 60000L;
      if (url.bIsInactive) { //do not synchronize
        htUrlToCommand.remove(url.sUrl);
        // A null command makes the following items of the same URL group skip the block below.
        curCommand= null;
      }
    }
    if (curCommand != null && (synchItem.bReceive || synchItem.bSend)) {
      item= BaseTreeItem.getTreeItem(synchItem.iTreeItemPos);
      int[] arCurTreeItemPos= new int[] {synchItem.iTreeItemPos};
      // A non-managed item stands for its children, whose positions replace it.
      if (!item.isManagableObject()) arCurTreeItemPos= item.getChildPos(arCurTreeItemPos, true);
      //synchronize only classes which are included in list
      Hashtable ht= new Hashtable();
      ht.put(".", arCurTreeItemPos);
      ht.put("sys c", "sClass!");
      // Only managed classes among the selected tree items are added; an entry here overwrites a
      // command-line entry for the same class.
      String[] arClassNames= getManagableClasseNames(dbTreeItem.search(ht));
      if (arClassNames.length > 0) { //it does not make sence if the classes are not available
        for (int j= 0; j < arClassNames.length; j++) {
          SynchronizationCommand.ClassInfo classInfo= new SynchronizationCommand.ClassInfo();
          classInfo.bReceive= synchItem.bReceive;
          classInfo.bSend= synchItem.bSend;
          if (Compiler.isSet(synchItem.sFilterClass)) classInfo.sFilterClass= synchItem.sFilterClass;
          // A processor class that cannot be found or instantiated throws out of main, so the
          // synchronizations are not started.
          if (Compiler.isSet(synchItem.sProcessorClass)) classInfo.processor= (IProcessorWithoutReturn) Class.forName(synchItem.sProcessorClass).newInstance();
          classInfo.iReserveCount= synchItem.iReserveCount;
          curCommand.htClassNameWithClassInfo.put(arClassNames[j], classInfo);
        }
      }
    }
  }
 
  // One synchronization is started for each remaining URL.
  for (Enumeration e= htUrlToCommand.keys(); e.hasMoreElements(); ) {
    String sCurUrl= (String) e.nextElement();
    startDatabaseSynchronisation(sCurUrl, (SynchronizationCommand) htUrlToCommand.get(sCurUrl));
  }
}
}


/**
 * Returns the class names of the managed items among the given positions, in the order returned by
 * getObjects.
 */
private static String[] getManagableClasseNames(int[] arTreeItemPos) throws Exception {
  VectorOfObjects vecClasses= new VectorOfObjects();
  BaseTreeItem item= new BaseTreeItem();
  Object[] arItems= item.getObjects(arTreeItemPos);
  for (int i= 0; i < arItems.length; i++) {
    item= (BaseTreeItem) arItems[i];
    if (item.isManagableObject()) vecClasses.addElement(item.sClass);
  }
  String[] arClassNames= new String[vecClasses.size()];
  System.arraycopy(vecClasses.getArray(), 0, arClassNames, 0, arClassNames.length);
  return arClassNames;
}


/**
 * Finds the URL record, or creates one named after the URL, then starts synchronization with a
 * callback that records the outcome on that record.
 */
private static void startDatabaseSynchronisation(String sUrl, SynchronizationCommand command) throws Exception {
  BaseSynchronisationUrl url= new BaseSynchronisationUrl();
  url.sUrl= sUrl;
  int[] arUrlPos= url.search("sUrl", "");
  if (arUrlPos.length== 0) { //not existing, create new url
    url.sName= sUrl;
    arUrlPos= new int[] {url.add()};
  } else url= BaseSynchronisationUrl.getBaseSynchronisationUrl(arUrlPos[0]);
  
  final BaseSynchronisationUrl finalUrl= url;
  IProcessorWithoutReturn proc= new IProcessorWithoutReturn() {
    public void process(Object oTransportedValue) {
      try {
      if (oTransportedValue instanceof Throwable) {
        Throwable ex= (Throwable) oTransportedValue;
        if (Compiler.byDebugDepth> 2) BaseExplorer.showStatus(ex);
          finalUrl.sComment= ex.toString();
          finalUrl.update("sComment");
        // In backup mode an Error from synchronization triggers a full file synchronization from
        // the same URL.
        if (Database.DatabaseSynchronizer.isBackup() && ex instanceof Error) synchronizeServer("from "+ sUrl); //perform full synchronization
      } else {
          finalUrl.sComment= "";
          finalUrl.dateLastSuccess= new Date();
          finalUrl.update("sComment,dateLastSuccess");
          // After a success, the own database record is refreshed with the success date.
          database.updateData(finalUrl.dateLastSuccess);
      }
      } catch (Exception ex) {
        BaseExplorer.showStatus(ex);
      }
    }
  };
  Database.DatabaseSynchronizer.synchronizeDatabases(sUrl, command, BaseInitialSettings.getInitialSettings().sDbSynchronizer, proc);
}


/**
 * stops the services and saves the log and all databases
 */

public static void stopServer() throws Exception {
  // Runs only once; it logs a stack trace that shows who asked for the stop, closes every port,
  // flushes the console log into a log record and writes all databases.
  if (!bServerStoped) {
  
  System.out.println("Server on port "+ sPortNumber+ " is requested to stop...");

  BaseServerLog log= new BaseServerLog();
  log.date= new Date();
  log.sText= BaseExplorer.getStackTrace(new HandledException("Server stop call: "));
  log.add();
    
  for (int idx= 0; idx < BaseServer.arPorts.length; idx++) {
    ServerManager.exitService(BaseServer.arPorts[idx].iPort);
  }
  saveLog();
  Database.writeDatabasesToFiles(true);
  System.out.println("Server stoped");
  bServerStoped= true;
  } 
}

/**
 * The configured executable, relative to the home path, is started before this process exits so
 * that a new server can take over the ports.
 */
public static void restartServer() throws Exception {
  stopServer();
  try {
    new ProcessBuilder(Compiler.HOME_PATH+ BaseInitialSettings.getInitialSettings().sServerExecutable).inheritIO().start(); //runs the program (the desktop's open would show it), started before the exit
  } catch (Exception ex) { //no program set (new installation) or not startable: the server ends all the same
    BaseExplorer.showStatus(ex);
  }
  System.exit(0);
}

/**
 * @param sSynchCommand the command string for synchronizing files: <code>"to &lt;url&gt; [paths]"</code> or
 *   <code>"from &lt;url&gt; [path]"</code>, optionally followed by <code>" check"</code>
 * @throws Exception
 */

public static void synchronizeServer(String sSynchCommand) throws Exception {
  if (sSynchCommand!= null && sSynchCommand.length() > 0) {
  boolean bCheckNewerVersion= sSynchCommand.endsWith(" check");
  // The trailing " check" is removed, so the remaining tokens are command, URL and optional path.
  if (bCheckNewerVersion) sSynchCommand= sSynchCommand.substring(0, sSynchCommand.lastIndexOf(' '));
  BaseInitialSettings settings= BaseInitialSettings.getInitialSettings();
  
  StringTokenizer st= new StringTokenizer(sSynchCommand, " ");
  if (st.countTokens()> 1) { //command and url are provided
    if (Compiler.byDebugDepth > 0) System.out.println("Synchronizing server: "+ sSynchCommand);
    
    String sCommand= st.nextToken();
    String sUrl= st.nextToken();
    if (sCommand.equalsIgnoreCase("to")) {
      // "to" writes the databases first, asks the remote for file checksums under the paths,
      // computes the changed local files and sends them, but only when something changed.
      Database.writeDatabasesToFiles();
      IRMIClient rmiClient= RMIClient.getRmiClient(sUrl, BaseProperty.class.getName(), "SYS_DB_SYNCHRONIZER", settings.sDbSynchronizer);
      String sPathDelimitedByComma= st.hasMoreTokens()? st.nextToken(): "";
      Hashtable ht= (Hashtable) rmiClient.callSynchron("getFilenamesWithChecksum", sPathDelimitedByComma, new Boolean(false));
      ht= BaseProperty.getChangedFiles(sPathDelimitedByComma, ht, false);

      if (ht.size() > 0) {
        if (bCheckNewerVersion) checkNewVersion(ht, false, rmiClient);
        rmiClient.callSynchron("writeChangedFiles", ht);
      }
    }
    else if (sCommand.equalsIgnoreCase("from")) {
      // "from" uses the same path on both sides.
      String sPath= st.hasMoreTokens()? st.nextToken(): "";
      synchronizeFilesFrom(sUrl, sPath, sPath, bCheckNewerVersion);
    }
    else throw new HandledException("Invalid command: "+ sCommand);
    
  }
  }
}


/**
 * @param htFilenames Hashtable with the file names as keys
 * @throws HandledException if the RMI access was possible and some file from htFilenames is newer
 */
private static void checkNewVersion(Hashtable htFilenames, boolean bIsFrom, IRMIClient rmiClient) throws HandledException {
  // Only .java files are compared, and only when both dates are set and differ by more than 10
  // minutes. Pulling (bIsFrom true) conflicts when the local file is newer, pushing when the
  // remote one is; for example local 12:30 against remote 12:00 while pulling throws. Errors while
  // checking are only reported.
  String sConflictFilePath= null;

  try {
    VectorOfObjects vec= new VectorOfObjects();
    for (Enumeration e= htFilenames.keys(); e.hasMoreElements(); ) {
      String sPath= (String) e.nextElement();
      if (sPath.endsWith(".java")) vec.addElement(sPath);
    }
    if (vec.size() > 0) {
      //calculate date of the files
      long[] arLocalDates= BaseProperty.getFileDates(vec);
      boolean bLocalDateExists= false;
      // The remote dates are fetched only if at least one local file has a date; both arrays are
      // indexed like vec.
      for (int i= 0; i < arLocalDates.length; i++) if (arLocalDates[i] > 0) { bLocalDateExists= true; break; }
            
      if (bLocalDateExists) {
        long[] arRemoteDates= (long[]) rmiClient.callSynchron("getFileDates", vec);
        for (int i= 0; i < vec.size(); i++) if (arLocalDates[i] > 0 && arRemoteDates[i] > 0 && Math.abs(arLocalDates[i]- arRemoteDates[i]) > 10* 60* 1000) {
          boolean bLocalFileNewer= arLocalDates[i] > arRemoteDates[i];
          if (bLocalFileNewer== bIsFrom) { sConflictFilePath= (String) vec.elementAt(i); break; }
        }
      }
    }
  } catch (Throwable ex) { //do not care, if anything was wrong
    BaseExplorer.showStatus("Check of new version was not possible: "+ ex);
  }
  
  if (sConflictFilePath != null) throw new HandledException("Attention: "+ sConflictFilePath+ " is newer!");
}

  
  
/**
 * prepares all files which are needed for applet deployment
 */

private static void deployAppletJars() throws Exception {
  // Collects the bytes of the framework, GUI, utility and client packages, the application
  // packages, the database folder, the logo folder and the serialized login panel, then writes
  // index.html and the jar to the web folder.
  if (Compiler.byDebugDepth> 2) System.out.println("Preparing applet files...");
  Hashtable filesWithBytes= new Hashtable();
  //---Base folder---------------------------------------------------------------------------
  String sAppletStarterPath= Compiler.getHomeStriped(Compiler.getPath(AppletStarter.class.getName())+".class");
  BaseProperty.fillFilenamesWithBytesRecursively(sAppletStarterPath, filesWithBytes, false);
  String sBasePackage= Compiler.getPackage(Compiler.getPackage(BaseExplorer.class.getName()));
  BaseProperty.fillFilenamesWithBytesRecursively(sBasePackage.replace('.', File.separatorChar), filesWithBytes, true);

  //---gui folder
  sBasePackage= Compiler.getPackage(IGuiTable.class.getName());
  BaseProperty.fillFilenamesWithBytesRecursively(sBasePackage.replace('.', File.separatorChar), filesWithBytes, true);

  //---util folder
  sBasePackage= Compiler.getPackage(Compiler.class.getName());
  BaseProperty.fillFilenamesWithBytesRecursively(sBasePackage.replace('.', File.separatorChar), filesWithBytes, true);

  //---Client folder
  sBasePackage= Compiler.getPackage(ConnectionToServer.class.getName());
  BaseProperty.fillFilenamesWithBytesRecursively(sBasePackage.replace('.', File.separatorChar), filesWithBytes, true);
  
  //---parent folder of util
  sBasePackage= Compiler.getPackage(Compiler.getPackage(Compiler.class.getName()));
  BaseProperty.fillFilenamesWithBytesRecursively(sBasePackage.replace('.', File.separatorChar), filesWithBytes, true);

  sBasePackage= Compiler.getPackage(BaseAttribute.class.getName());
  BaseProperty.fillFilenamesWithBytesRecursively(sBasePackage.replace('.', File.separatorChar), filesWithBytes, true);

  BaseTreeItem treeItem= new BaseTreeItem();
  sBasePackage= Compiler.getPackage(BaseAttribute.class.getName());
  String sBasePackage2; 

  Object[] arTreeItems= new BaseTreeItem().getObjects(treeItem.search("sClass!", ""));
  String sApplicationPackageName= "";
  Hashtable htPackageNames= new Hashtable();
  for (int i= 0; i < arTreeItems.length; i++) {
    BaseTreeItem curItem= (BaseTreeItem) arTreeItems[i];
    // Classes outside the base package add their package folder once, tracked in htPackageNames;
    // the package of the last managed class found becomes the application folder.
    if ((curItem.isManagableObject() || curItem.isAction()) && !curItem.sClass.startsWith(sBasePackage)) {
      sBasePackage2= Compiler.getPackage(curItem.sClass).replace('.', File.separatorChar)+ File.separatorChar;
      if (curItem.isManagableObject()) sApplicationPackageName= sBasePackage2;
      
      if (htPackageNames.get(sBasePackage2)== null) {
        BaseProperty.fillFilenamesWithBytesRecursively(sBasePackage2, filesWithBytes, true);
        htPackageNames.put(sBasePackage2, sBasePackage2);
      } 
    }
  }
  // Without an application class the files go to the folder "primary".
  if (sApplicationPackageName.length()== 0) sApplicationPackageName= "primary"+ File.separatorChar;

  //---fill the folder of the database files------------------------------------------------------
  String sDbPackage= Compiler.getHomeStriped(Database.getDbDirectory());
  // Only the first folder of the database path is packed, and it is skipped when the application
  // folder already starts with it.
  int iPos= sDbPackage.indexOf(File.separatorChar);
  if (iPos> -1) sDbPackage= sDbPackage.substring(0, iPos);
  if (!sApplicationPackageName.startsWith(sDbPackage)) BaseProperty.fillFilenamesWithBytesRecursively(sDbPackage, filesWithBytes, true);


  //---picture folder
  BaseInitialSettings settings= BaseInitialSettings.getInitialSettings();
  if (settings.sLogoBig!= null) {
    String sImagesPackage= Compiler.getParentFolder(settings.sLogoBig);
    if (sImagesPackage.length()> 0) BaseProperty.fillFilenamesWithBytesRecursively(sImagesPackage, filesWithBytes, true);
  }

  BaseProperty.fillFilenamesWithBytesRecursively(Compiler.getHomeStriped(Compiler.getPath(LoginPanel.class.getName())+".ser"), filesWithBytes, false);
//---go to primary applet folder containing deplyment----------------------------------------------------
  if (sApplicationPackageName.length() > 1) iPos= sApplicationPackageName.indexOf(File.separatorChar, 1);
  else iPos= -1;
  if (iPos > -1) sApplicationPackageName= sApplicationPackageName.substring(0, iPos+ 1);
  
  // The page loads the starter class from the jar, and the RSA attribute is added only when the
  // rsa switch was given.
  Compiler.writeFile(SocketProcessor.WEB_FOLDER+ sApplicationPackageName+ "index.html", new String(
    "<html>"+
      "<title>Explorer 8.8.2.5.9</title>"+
      "<head><script type='text/javascript'>function setTitle(sTitle){document.title=sTitle;}</script></head>"+
      "<body topmargin='0' leftmargin='0' rightmargin='0' bottommargin='0'>"+
        "<applet "+
          "code='jalrenix.base.client.AppletStarter.class' width='100%' height='100%' alt='Java not enabled. Install  Java plug in from http://www.java.com' "+
          "archive='"+ AppletStarter.JAR_NAME+ "' "+
          "cache_archive='"+ AppletStarter.JAR_NAME+ "'"+ 
          (bIncludeRsaInApplet? " rsa=''": "")+
          ">"+
          "<param name='Permissions' value='all-permissions'/>"+
        "</applet></body></html>").getBytes());

  //---jar file-----------------------------------------------------------------------------------------
  saveJar(sApplicationPackageName, AppletStarter.JAR_NAME, filesWithBytes);
  
  if (Compiler.byDebugDepth> 2) System.out.println("Applet files prepared");
}


/**
 * writes all files from htFilenamesWithBytes into the jar file in the web folder sPackageName and signs it, if the jar does not exist yet
 * @param sSimpleFileName name of the jar file (without directory)
 */

private static void saveJar(String sPackageName, String sSimpleFileName, Hashtable htFilenamesWithBytes) throws Exception {
  // The jar is built only if it does not exist yet, so an existing jar is kept across restarts;
  // old .html files with the jar name's four-letter prefix are deleted first.
  File parentDir= new File(SocketProcessor.WEB_FOLDER+ sPackageName);
  if (Compiler.readFile(SocketProcessor.WEB_FOLDER+ sPackageName+ sSimpleFileName)== null) {
    //remove old files
    if (parentDir.exists() && parentDir.isDirectory()) {
    String[] arChilds= parentDir.list();
    for (int i= 0; i < arChilds.length; i++) {
      if (arChilds[i].startsWith(AppletStarter.JAR_NAME.substring(0, 4)) && arChilds[i].endsWith(".html") && !arChilds[i].startsWith(sSimpleFileName)) Compiler.writeFile(SocketProcessor.WEB_FOLDER+ sPackageName + arChilds[i], null);
    }
    }
   
    //rewrite zip
    String sTempPath= BaseServer.TEMP_FOLDER+"jar";
    // Each collected file is written into the staging folder under its relative path.
    for (Enumeration e= htFilenamesWithBytes.keys(); e.hasMoreElements(); ) {
      String sCurPath= (String) e.nextElement();
      byte[] arCurBytes= (byte[]) htFilenamesWithBytes.get(sCurPath);
      Compiler.writeFile(sTempPath+ File.separatorChar+ sCurPath, arCurBytes);
    }
        
    //create manifest file
    String sManifest= "Manifest-Version: 1.0"+ Compiler.NEW_LINE+
                      "Trusted-Only: true"+ Compiler.NEW_LINE+
                      "Codebase: *"+ Compiler.NEW_LINE+
                      "Permissions: all-permissions"+ Compiler.NEW_LINE+
                      "Application-Library-Allowable-Codebase: *"+ Compiler.NEW_LINE+
                      "Caller-Allowable-Codebase: *"+ Compiler.NEW_LINE+
                      "Application-Name: Base"+ Compiler.NEW_LINE+
                      "Created-By: Base"+ Compiler.NEW_LINE;
    // The M flag stops the jar tool from generating its own manifest; this file is packed as an
    // ordinary entry of the staging folder.
    Compiler.writeFile(sTempPath+ File.separatorChar+ "META-INF"+ File.separatorChar+ "MANIFEST.MF", sManifest.getBytes("ASCII"));

    // Quotes are added only when the staging path has a blank, and then they are put around both
    // paths.
    String sWrapper= sTempPath.indexOf(' ') > -1 ? "\"": ""; //quote paths containing blanks
    Compiler.executeProcess("jar cfM "+ sWrapper+ SocketProcessor.WEB_FOLDER+ sPackageName+ sSimpleFileName+ sWrapper+ " -C "+ sWrapper+ sTempPath+ sWrapper+ " .", 10000);
    Compiler.executeProcess("jarsigner -storepass KEYSTORE_PASSWORD "+ sWrapper+ SocketProcessor.WEB_FOLDER+ sPackageName+ sSimpleFileName+ sWrapper+ " base", 10000);
    //delete temp folder
    Compiler.writeFile(sTempPath, null);
  }

//ADD CERTIFICATE SERVLET---------------------------------------------------------------------------------------------------------
 
  SocketProcessor.addServletMapping("cert", BaseServletListener.getServletDescriptor(new IServlet() {
    public byte[] handleRequest(byte[] args) {
      return new byte[0];
    }
  }));
//----------------------------------------------------------------------------------------------------------------------------- 
}


  /**
   * The primary port is the first token of the port list; arPorts is null until main has parsed
   * it.
   */
  public static int getPortNumber() { return arPorts[0].iPort; }
  public static boolean isSSL() { return arPorts[0].bIsSSL; }


//----RSA Authentication--------------------------------------------------------------------
  public final static class RSAAuthenticator implements IServlet {
    private static Object OAUTHSESSIONFACTORY= null;
    
    /**
     * Serialized on the class. The session factory is created if missing and shut down in the
     * finally block, so each check creates and closes its own factory; a check result of 0 means
     * the token is accepted.
     */
    private boolean isRSALoginCorrect(String sLogin, String sPassword) throws Exception {
      synchronized (RSAAuthenticator.class) {
      Class clFactory= Class.forName("com.rsa.authagent.authapi.AuthSessionFactory");

      if (OAUTHSESSIONFACTORY== null) OAUTHSESSIONFACTORY= clFactory.getMethod("getInstance", new Class[0]).invoke(null, new Object[0]);

      Class clSession= null;
      Object oSession= null;
      try {
        clSession= Class.forName("com.rsa.authagent.authapi.AuthSession");
        oSession= clFactory.getMethod("createUserSession", new Class[0]).invoke(OAUTHSESSIONFACTORY, new Object[0]);
        return ((Integer) clSession.getMethod("check", new Class[] {String.class, String.class}).invoke(oSession, new Object[] {sLogin, sPassword})).intValue()== 0;
      } finally {
        if (oSession!= null) clSession.getMethod("close", new Class[0]).invoke(oSession, new Object[0]);
        if (OAUTHSESSIONFACTORY!= null) {
          clFactory.getMethod("shutdown", new Class[0]).invoke(OAUTHSESSIONFACTORY, new Object[0]);
          OAUTHSESSIONFACTORY= null;
        }
      }
      }
    }
    
    /**
     * The body is "name&token" in UTF-8; the token is transformed with ende using the bytes of
     * Object's class name. A body without '&' makes substring throw. The reply is one byte, 1 for
     * accepted and 0 otherwise, and the log shows only whether a token was sent.
     */
    public byte[] handleRequest(byte[] args) throws Exception {
      boolean bIsOk= false;
      if (args!= null) {
        String sPost= new String(args, "UTF-8");
        String sName= sPost.substring(0, sPost.indexOf("&"));
        String sPass= sPost.substring(sPost.indexOf("&")+ 1);
        byte[] arBytes= sPass.getBytes("UTF-8");
        ConnectionToServer.ende(arBytes, Object.class.getName().getBytes("UTF-8"));

        sPass= new String(arBytes, "UTF-8");

        BaseServerLog.addLog("Received: name:"+ sName+ " rsa:"+ (sPass.length()> 0? "xxxx": ""));

        if (sName.length()> 0 && sPass.length()> 0) bIsOk= isRSALoginCorrect(sName, sPass);
      }
      return new byte[] {(byte) (bIsOk? 1: 0)};
    }

    final boolean isRSALoginCorrect(String sUsername, String sRsaTokenUnencripted, String sHostnameAndPort) throws Exception {
      if (sHostnameAndPort== null || sHostnameAndPort.length()== 0) return isRSALoginCorrect(sUsername, sRsaTokenUnencripted); //check here
      
      //encript the token--------------------------------------------------------
      byte[] arTokenBytes= sRsaTokenUnencripted.getBytes("UTF-8");
      byte[] arKey= new String(Object.class.getName()).getBytes("UTF-8");
      ConnectionToServer.ende(arTokenBytes, arKey);
      String sRsaTokenEncripted= new String(arTokenBytes);
      
      String sServletPath= "rsa";
      int iIndex= sHostnameAndPort.lastIndexOf("/");
      if (iIndex > 0 && sHostnameAndPort.charAt(iIndex-1)!= '/') { //it is host:port/servletPath - the servlet path is provided
        sServletPath= sHostnameAndPort.substring(iIndex+1);
        sHostnameAndPort= sHostnameAndPort.substring(0, iIndex);
      }
      
      //check using remote server--------------------------------------------------------------------------------------------------------------------
      ConnectionToServer.URLByteSender sender= ConnectionToServer.URLByteSender.getURLByteSender(sHostnameAndPort);
      byte[] arBytes= (sUsername+ "&"+ sRsaTokenEncripted).getBytes("UTF-8");
      byte[] arReply= sender.sendBytes(arBytes, sServletPath);
      // Only a one-byte reply with a non-zero value counts as success.
      if (arReply.length == 1 && arReply[0]!= 0) return true;
      
      return false;
    }
  }

  public static Date synchronizeFilesFrom(String sFromUrl, String sLocalPath, String sRemotePath, boolean bCheckNewerVersion) throws Exception {
    return synchronizeFilesFrom(sFromUrl, sLocalPath, sRemotePath, bCheckNewerVersion, null);
  }
  
  /**
   * Computes which files differ between the remote and local paths, optionally aborts when a local
   * source is newer, writes the changed files locally and returns dateSince unchanged.
   */
  public static Date synchronizeFilesFrom(String sFromUrl, String sLocalPath, String sRemotePath, boolean bCheckNewerVersion, Date dateSince) throws Exception {
    BaseInitialSettings settings= BaseInitialSettings.getInitialSettings();
    IConnectionToServer connFrom= ConnectionToServer.getConnectionToServer(sFromUrl, "SYS_DB_SYNCHRONIZER", settings.sDbSynchronizer);
    Hashtable ht= FileSynchroniser.getChangedFiles(connFrom, sLocalPath, sRemotePath, dateSince);

    if (bCheckNewerVersion) checkNewVersion(ht, true, RMIClient.getRmiClient(connFrom, BaseProperty.class.getName()));
    BaseProperty.writeChangedFiles(ht);
    return dateSince;
  }


}
