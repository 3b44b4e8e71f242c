package jalrenix.base.server;

import sellefen.gui.GuiContainer;
import sellefen.gui.IDesignable;
import sellefen.gui.IGuiContainer;

import jalrenix.base.BaseClientDescription;
import jalrenix.base.BaseInitialSettings;
import jalrenix.base.BaseObjectWithChilds;
import jalrenix.base.BasePlannedTask;
import jalrenix.base.BaseProxy;
import jalrenix.base.BaseServlet;
import jalrenix.base.BaseTreeItem;
import jalrenix.base.BaseUser;
import jalrenix.base.BaseWebElement;
import jalrenix.base.BaseWebElementProperty;
import jalrenix.base.BaseWebElementType;
import jalrenix.base.BaseWebPropertyType;
import jalrenix.base.BaseXMLService;
import jalrenix.base.client.BaseExplorer;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.util.Date;

/**
 * Test start of the server: adds the initial data and the records the server tests use to a new
 * database in the working directory, then starts BaseServer.main with the same arguments.
 */
public class BaseServerTestStarter {

  public static void main(String[] args) throws Exception {
    BaseObjectWithChilds.setIsRunningOnServer(true);
    BaseExplorer.bIsRunningOnServer= true;
    BaseInitialData.fill();
    BaseInitialSettings settings= BaseInitialSettings.getInitialSettings();
    settings.sDbSynchronizer= "sync-test"; //the same on every test server, so they can synchronise
    settings.iMaxLogCount= 1; //log limit 1000 records (the smallest)
    settings.sJoinUrl= System.getProperty("join_url"); //server to join (to get commands from)
    settings.iJoinSeconds= 1;
    settings.iMinimalPosition= Integer.getInteger("min_position", 0).intValue(); //own id range of a synchronised server
    settings.iMaximalPosition= settings.iMinimalPosition> 0? settings.iMinimalPosition+ 1000000: 0;
    settings.update("sDbSynchronizer,iMaxLogCount,sJoinUrl,iJoinSeconds,iMinimalPosition,iMaximalPosition");
    if (System.getProperty("synchronizable")!= null) { //tree item a secondary server receives
      BaseTreeItem item= new BaseTreeItem();
      item.sClass= System.getProperty("synchronizable");
      int[] arPos= item.search("sClass=");
      item.bIsSynchronizable= true;
      item.update(arPos, "bIsSynchronizable");
    }
    BaseUser user= new BaseUser();
    user.sName= "ipuser";
    user.sPassword= "secret12";
    user.sIPFilter= "10.99.";
    user.add();
    user= new BaseUser();
    user.sName= "olduser";
    user.sPassword= "secret12";
    user.dateExpiresAt= new Date(System.currentTimeMillis()- 1000);
    user.add();

    BaseXMLService service= new BaseXMLService();
    service.sName= "sql";
    service.bIsSQL= true;
    service.bSearchAllowed= true;
    service.sClass= BaseUser.class.getName();
    service.add();
    service.sName= "json";
    service.bIsJSON= true;
    service.add();
    service.sName= "csv";
    service.bIsJSON= false;
    service.bIsCSV= true;
    service.add();
    service= new BaseXMLService();
    service.sName= "fn";
    service.sClass= BaseUser.class.getName();
    service.add();
    service= new BaseXMLService();
    service.sName= "closed";
    service.sClass= BaseUser.class.getName();
    service.sIPFilter= "10.99.";
    service.add();
    service.sName= "local"; //a full address admits it alone, not 127.0.0.12
    service.sIPFilter= "10.99.,127.0.0.1";
    service.add();

    BaseWebElement element= new BaseWebElement();
    element.sText= "Hello web";
    element.add();
    element= new BaseWebElement(); //a property value in quotes stays inside its attribute
    element.sText= "Quoted";
    BaseWebElementType elementType= new BaseWebElementType();
    elementType.sName= "div";
    element.iWebElementTypePos= elementType.add();
    BaseWebPropertyType propertyType= new BaseWebPropertyType();
    propertyType.sName= "title";
    BaseWebElementProperty property= new BaseWebElementProperty();
    property.iWebPropertyTypePos= propertyType.add();
    property.sValue= "say \"hi\"";
    property.iWebElementPos= element.add();
    property.add();

    BaseServlet servlet= new BaseServlet();
    servlet.sName= "rsa";
    servlet.sClass= BaseServer.RSAAuthenticator.class.getName();
    servlet.add();

    BaseProxy proxy= new BaseProxy();
    proxy.sName= "px";
    proxy.sProxyToURL= "127.0.0.1:"+ args[0];
    proxy.add();

    BasePlannedTask task= new BasePlannedTask();
    task.sName= "touch";
    task.sTextCommand= "touch planned.txt";
    task.dateNextPlanned= new Date(System.currentTimeMillis()- 1000);
    task.add();
    //report for the print servlet: a designer container with one field "title", found on the class path (the working directory)
    IGuiContainer report= GuiContainer.createContainer();
    ((IDesignable) report).setClassToCompile("report");
    ((Component) report).setSize(200, 100);
    IGuiContainer title= GuiContainer.createContainer();
    ((IDesignable) title).setName("title");
    ((Component) title).setBounds(10, 10, 150, 30);
    ((Container) report).add((Component) title);
    File file= new File(BaseServerTestStarter.class.getName().replace('.', '/')+ ".ser");
    file.getParentFile().mkdirs();
    try (ObjectOutputStream out= new ObjectOutputStream(new FileOutputStream(file))) { out.writeObject(report); }
    BaseClientDescription desc= new BaseClientDescription(); //as written by older versions: key request text and IP
    desc.sName= "old-SYS_COMP-oldpc";
    desc.sIP= "10.1.2.3";
    desc.add();
    BaseServer.main(args);
  }
}
