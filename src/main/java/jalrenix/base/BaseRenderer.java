/*
 * Stores renderer code records tied to an action tree item, an attribute, a role or a user, and
 * turns them into live IBaseRenderer instances. getRenderers asks getDataIntern for class bytes
 * and for the class names per attribute; getDataIntern runs directly on the server or through a
 * remote call. getRenderers then defines those classes in a new class loader and caches the
 * resulting instances per item. addOrEditRenderer lets the user type renderer code in an input box
 * and adds, updates or deletes the record. It then drops the item's cache entry so the next
 * getRenderers call loads it again.
 */
package jalrenix.base;

import sellefen.db.client.DatabaseConnection;
import sellefen.db.client.IDatabase;
import sellefen.gui.IGuiContainer;
import sellefen.gui.MessageBox;
import sellefen.util.Compiler;
import sellefen.util.VectorOfObjects;

import jalrenix.base.client.BaseExplorer;
import jalrenix.base.server.BaseObjectWithChildsListener;
import jalrenix.base.server.BaseRendererListener;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;

public final class BaseRenderer extends BaseObjectWithChilds {
  public String sCode;
  public int iAttributePos;
  public int iRolePos;
  public int iActionTreeItemPos;
  public int iUserPos;
  
  public static BaseRenderer getBaseRenderer(int iPos) throws Exception {
    return (BaseRenderer)new BaseRenderer().getObject(iPos);
  }
  
  private static final long serialVersionUID = 1287227456L;

  /**
   * Maps an item id to a Hashtable from attribute id to IBaseRenderer arrays; getRenderers fills
   * it and addOrEditRenderer clears it one item at a time.
   */
  private static final transient Hashtable htActionIdWithHashtable = new Hashtable();
  static Class cachedClass;
  /**
   * Loaded lazily to look up the add/edit action for renderers.
   */
  static Class cachedActionAddEditClass;
  
  /**
   * The instances created in getRenderers implement this; addOrEditRenderer uses getId to find the
   * stored record behind a renderer.
   */
  public interface IBaseRenderer extends Serializable {
    long serialVersionUID = 6948776311L;
    
    void render(IGuiContainer gcArea, Object oValue, Runnable runOnOk)
      throws Exception;
      
    int getId();
  }
  
  public static IBaseRenderer getFormula(int iPos) throws Exception {
    if(BaseExplorer.bIsRunningOnServer) {
      if(cachedClass==null)
        try { cachedClass = Class.forName("jalrenix.base.BaseRenderer");
        } catch(ClassNotFoundException nf) { throw new NoClassDefFoundError(nf.getMessage()); }
      return (IBaseRenderer)((BaseObjectWithChildsListener)IDatabase.Factory.getDatabase(cachedClass).getListener()).getFunctionClassInstance(iPos);
    }

    DatabaseConnection dbConn = BaseExplorer.getDbConn();
    
    if(cachedClass==null)
      try { cachedClass = Class.forName("jalrenix.base.BaseRenderer");
      } catch(ClassNotFoundException nf) { throw new NoClassDefFoundError(nf.getMessage()); }
    
    return (IBaseRenderer)dbConn.getRMIClient(cachedClass).callSynchron("", new Integer(iPos));
  }
  
  public static IBaseRenderer[] getRenderers(int iItemId, int iAttrId)
      throws Exception
  {
    // An item id of 0 returns null without touching the cache.
    if(iItemId!=0) {
      Integer oKey = new Integer(iItemId);
      Hashtable htAttributeIdWithRenderers = (Hashtable)htActionIdWithHashtable.get(oKey);
      
      if(htAttributeIdWithRenderers==null) {
        // The shortcut flag comes from the attribute id of the first call for this item, and later
        // calls for the same item reuse the cached map whatever their attribute id. Element 0 maps
        // class names to class bytes, and element 1 maps attribute ids to vectors of class names.
        Object[] arClassesAndClass = new BaseRenderer().getDataIntern(BaseExplorer.getLoggedUserId(), iItemId, iAttrId==0);
        final Hashtable htClasses = (Hashtable)arClassesAndClass[0];
        
        if(cachedClass==null)
          try { cachedClass = Class.forName("jalrenix.base.BaseRenderer");
          } catch(ClassNotFoundException nf) { throw new NoClassDefFoundError(nf.getMessage()); }
        
        //Defines the received class bytes and replaces them by instances of these classes
        new ClassLoader(cachedClass.getClassLoader()) {
          {
            // The instance initializer runs when the loader is constructed, so every class is
            // defined and instantiated at once under a loader whose parent is this class's loader;
            // each byte array is replaced in the same table by an instance of its class.
            Enumeration enumClasses = htClasses.keys();
            
            while(enumClasses.hasMoreElements()) {
              String sClassName = (String)enumClasses.nextElement();
              byte[] arContent = (byte[])htClasses.get(sClassName);
              // Class.newInstance needs an accessible no-argument constructor on each received
              // class.
              Object newInstance = defineClass(sClassName, arContent, 0, arContent.length).newInstance();
              htClasses.put(sClassName, newInstance);
            }
          }
        };
        
        // Each name vector is replaced by an array of the instances created above, in the vector's
        // order.
        htAttributeIdWithRenderers = (Hashtable)arClassesAndClass[1];
        Enumeration attrKeys = htAttributeIdWithRenderers.keys();
        
        while(attrKeys.hasMoreElements()) {
          Object oAttributeId = attrKeys.nextElement();
          VectorOfObjects vecClasses = (VectorOfObjects)htAttributeIdWithRenderers.get(oAttributeId);
          IBaseRenderer[] arClasses = new IBaseRenderer[vecClasses.size()];
          
          for(int i=0; i<vecClasses.size(); i++)
            arClasses[i] = (IBaseRenderer)htClasses.get(vecClasses.elementAt(i));
            
          htAttributeIdWithRenderers.put(oAttributeId,arClasses);
        }
      
        htActionIdWithHashtable.put(oKey, htAttributeIdWithRenderers);
      }
      
      // Returns null when the attribute id has no entry in the map.
      return (IBaseRenderer[])htAttributeIdWithRenderers.get(new Integer(iAttrId));
    }
    return null;
  }

  public Object[] getDataIntern(int iUserId, int iItemId, boolean bIsShortcut)
    throws Exception
  {
    // On the server the listener is used directly; if it is missing or of another type, a new
    // BaseRendererListener does the work.
    if(BaseExplorer.bIsRunningOnServer) {
      if(cachedClass==null)
        try { cachedClass = Class.forName("jalrenix.base.BaseRenderer");
        } catch(ClassNotFoundException nf) { throw new NoClassDefFoundError(nf.getMessage()); }
      Object objListener = IDatabase.Factory.getDatabase(cachedClass).getListener();
      
      if(objListener==null || !(objListener instanceof BaseRendererListener))
        objListener = new BaseRendererListener();
        
      return ((BaseRendererListener)objListener).getDataIntern(iUserId, iItemId, bIsShortcut);
    }
    
    // On a client the same arguments are boxed and sent through a synchronous remote call on this
    // class's client.
    return (Object[])BaseExplorer.getDbConn().getRMIClient(getClass()).
        callSynchron("", new Integer(iUserId), new Integer(iItemId), new Boolean(bIsShortcut));
  }

  public static int addOrEditRenderer(int iItemId, int iAttrId) {
    // With attribute 0 the item id itself is taken as the renderer id, so item 7 with attribute 0
    // starts at 7, while item 7 with attribute 3 starts at 0, which means add.
    int iRendererId = iAttrId==0 ? iItemId : 0;
    String sAmounts = "Code";
    
    try {
      if(cachedClass==null)
        try { cachedClass = Class.forName("jalrenix.base.BaseRenderer");
        } catch(ClassNotFoundException nf) { throw new NoClassDefFoundError(nf.getMessage()); }
      int iRendereManagableId = BaseTreeItem.getManagableIdFromClass(cachedClass);
      
      // Nothing happens unless the renderer class maps to a manageable id above 0.
      if(iRendereManagableId>0) {
        IBaseRenderer[] arRenderes = getRenderers(iItemId, iAttrId);
        
        if(arRenderes!=null && arRenderes.length>0) {
          // When several cached renderers still have stored records, the last one found wins; each
          // id found gets an asynchronous timestamp check.
          for(int i=0; i<arRenderes.length; i++) {
            if(BaseRenderer.getBaseRenderer(arRenderes[i].getId()).getId()>0) {
              iRendererId = arRenderes[i].getId();
              BaseExplorer.getDbConn().checkTimestampsAsynchron(cachedClass,new int[] {iRendererId});
            }
          }
        }
        
        // An id with no stored record falls back to 0, so the dialog adds instead of editing.
        if(iRendererId>0 && BaseRenderer.getBaseRenderer(iRendererId).getId()==0)
          iRendererId = 0;

        if(cachedActionAddEditClass==null)
          try { cachedActionAddEditClass = Class.forName("jalrenix.base.actions.BaseActionAddEdit");
          } catch(ClassNotFoundException nf) { throw new NoClassDefFoundError(nf.getMessage()); }
        // The suffix -a is used for add and -u for update; if no matching action is found (id 0),
        // no dialog is shown.
        int iActionAddEditId = BaseTreeItem.getActionIdFromClass(iRendereManagableId,
            cachedActionAddEditClass, (iRendererId==0 ? "-a" : "-u"));
        
        if(iActionAddEditId>0) {
          // The input starts with the stored code, or with nothing for a new renderer, followed by
          // a line break.
          String sPreselectedValue = (iRendererId>0 ? 
              BaseRenderer.getBaseRenderer(iRendererId).sCode : "")+Compiler.NEW_LINE;
          
          // The loop repeats only when saving throws: it shows the error and prompts again with
          // the text just entered. A cancelled input (null) or a successful save ends it.
          for(;;) {
            sPreselectedValue = (String)MessageBox.getInput(sAmounts+
                (iAttrId>0 ? (" ("+BaseAttribute.getAttribute(iAttrId).sLabel+")") : ""), 
                BaseExplorer.getExplorerTree(), sPreselectedValue);
            
            if(sPreselectedValue!=null) {
              BaseRenderer drnRenderer = new BaseRenderer();
              drnRenderer.sCode = sPreselectedValue;
              // Captured before add() changes iRendererId, so the status message can tell an add
              // from an edit.
              boolean bAdd = iRendererId==0;
              
              try {
                if(iRendererId==0) { //ADD
                  // Item and attribute are linked only for an attribute-specific renderer, while
                  // every add records the logged-in user.
                  if(iAttrId>0) {
                    drnRenderer.iActionTreeItemPos = iItemId;
                    drnRenderer.iAttributePos = iAttrId;
                  }
                  drnRenderer.iUserPos = BaseExplorer.getLoggedUserId();
                  iRendererId = drnRenderer.add();
                } else {
                  // Empty input deletes the record; unchanged code causes no update, and changed
                  // code updates only the sCode field.
                  if(sPreselectedValue.length()==0) //DELETE
                    drnRenderer.delete(new int[] {iRendererId}); 
                  else if(!Compiler.isSame(getBaseRenderer(iRendererId).sCode,sPreselectedValue))
                    drnRenderer.update(iRendererId, "sCode");
                } 
              } catch(Exception ex) {
                BaseExplorer.showStatus(ex); continue;
              }
              
              BaseExplorer.showStatus("Renderer "+(bAdd ? "added" : "edited"));
              // Dropping the item's cache entry makes the next getRenderers call fetch and define
              // the classes again.
              htActionIdWithHashtable.remove(new Integer(iItemId));
            }
            break;
          }
        }
      }
    } catch(Exception ex) {
      // Any failure outside the retry loop is only shown, and the method then returns whatever id
      // it had reached.
      BaseExplorer.showStatus(ex);
    }
    return iRendererId;
  }

}
