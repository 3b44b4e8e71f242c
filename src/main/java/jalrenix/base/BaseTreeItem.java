package jalrenix.base;

import sellefen.db.client.DatabaseConnection;
import sellefen.db.client.IDatabase;
import sellefen.gui.GuiContainer;
import sellefen.gui.IGuiContainer;
import sellefen.gui.IGuiTree;
import sellefen.util.ThreadsPool;
import sellefen.util.VectorOfIntegers;

import jalrenix.base.actions.BaseActionShowTreeItemTree;
import jalrenix.base.client.BaseExplorer;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Enumeration;
import java.util.Hashtable;

public class BaseTreeItem extends BaseObjectWithChilds {

	public int iHistoryOfTreeItemPos;
    public int iMaxAllowedSize;
    public int iNumber;
    public String sIconPath;
    public String sName;
    public String sClass;
    public int iOrder;
    public String sListener;
    public boolean bIsSynchronizable;
    public String sComment;
    public int iMinimalPosition;
    public String sColor;
    
    
	static final long serialVersionUID = 870895647L;

    private static final transient Hashtable htNotFoundClassNames = new Hashtable();
    private static final transient Hashtable htKeyWithActionId    = new Hashtable();
    
    private static transient Hashtable     htClassWithManagableId = null;
    private static transient Hashtable     htChildWithManagableId = new Hashtable();
    
    static {
		if (BaseExplorer.bIsRunningOnServer) {
			try {
				setCustomUrls(new BaseTreeItemUrl().search());
			} catch (Exception ex) {
				BaseExplorer.showStatus(ex);
			}
		}
    }
    
    /**
	 * Get an JalreNix TreeItem
	 * @param iId Id of the TreeItem
	 * @return The TreeItem
	 * @throws Exception
	 */
	public static BaseTreeItem getTreeItem(int iId) throws Exception {
		return (BaseTreeItem)new BaseTreeItem().getObject(iId);
	}

    /**
     * Get the represented class or NULL if not found
     * @return The Class or NULL if not found
     */
    public Class getRepresentedClass() {
    	Class cl = null;
    	if (sClass != null && sClass.length() > 0 && ! htNotFoundClassNames.containsKey(sClass)) {
    		try {
				cl = Class.forName(sClass);
			} catch (Throwable e) {
				try {
	    	        // Remember the class name as not found only if this TreeItem matches the stored one
					if (getTreeItem(getId()).equals(this)) {
						htNotFoundClassNames.put(sClass, sClass);
					}
				} catch (Exception ex) {
					BaseExplorer.showStatus(ex);
				}
			}
    	}
    	return cl;
    }
    static Class runnableClass;
	static Class treeItemClass;
	static Class attributeClass;
	static Class propertyClass;
	static Class attributeTypeClass;
	static Class languageClass;
	static Class treeItemUrlClass;
	static Class userClass;
    
    /**
     * Check if the represented TreeItem class implements the Runnable interface
     * which means that the class is an action
     */
    public boolean isAction() throws Exception {
    	Class cl = getRepresentedClass();
    	if (cl != null) {
    		Class runnable = runnableClass;
    		if (runnable == null) { try { runnableClass = runnable = Class.forName("java.lang.Runnable"); } catch (ClassNotFoundException e) { throw new NoClassDefFoundError(e.getMessage()); } }
    		if (runnable.isAssignableFrom(cl)) return true;
    	}
    	return false;
    }

    /**
     * Check if the TreeItem represents a class that is not an action
     */
    public boolean isManagableObject() throws Exception {
    	Class cl = getRepresentedClass();
    	if (cl != null && ! isAction()) return true;
    	return false;
    }

    /**
     * Try to create a new class object instance based on this TreeItem
     * @return The created class object instance
     */
    public Object getNewClassInstance() throws Exception {
    	return getRepresentedClass().newInstance();
    }

    public String toString() {
    	return sName;
    }

    /**
     * Puts the tree item first in the logged user's "history" property, a space-separated id
     * list of at most 20 recently used items without duplicates, e.g. 7 and "3 7 9" give "7 3 9".
     */
    public static void addToHistory(int iTreeItemId) throws Exception {
    	String sHistory = iTreeItemId + "";
    	java.util.StringTokenizer st = new java.util.StringTokenizer(BaseProperty.getPropertyValue("history",
    			BaseExplorer.getLoggedUserId(), 0));
    	for (int i = 1; i < 20 && st.hasMoreTokens();) {
    		String sId = st.nextToken();
    		if (!sId.equals(iTreeItemId + "")) {
    			sHistory += " " + sId;
    			i++;
    		}
    	}
    	BaseProperty.setPropertyValue("history", sHistory, BaseExplorer.getLoggedUserId(), 0);
    }

    /**
     * Get the TreeItem pos from the represented class
     * @param cl
     * @return Position of the TreeItem or 0 if not found
     * @throws Exception
     */
    public static int getManagableIdFromClass(Class cl) throws Exception {
    	return getManagableIdFromClass(cl.getName());
    }

    /**
     * Get the TreeItem id from the represented class name
     * @param sManagableClassName The name of the represented class
     * @return The Id of the TreeItem or 0 if not found
     * @throws Exception
     */
    public static int getManagableIdFromClass(String sManagableClassName) throws Exception {
    	// Cache the managable class names with their TreeItem ids
    	if (htClassWithManagableId == null) {
    		htClassWithManagableId = getManagableClassNamesWithId();
    	}

		Integer value = (Integer)htClassWithManagableId.get(sManagableClassName);
		if (value == null) return 0;
		return value;
	}

    public static Hashtable getManagableClassNamesWithId() throws Exception {

    	Hashtable htTreeItemClassNamesWithId = null;

    	if (BaseExplorer.bIsRunningOnServer) {
	    	if (htClassWithManagableId == null) {
	    		int[] arItemPos = new BaseTreeItem().search("sClass!", "");
	    		Object[] items = new BaseTreeItem().getObjects(arItemPos);
	    		htClassWithManagableId = new Hashtable();
	    		for (int i = 0; i < items.length; i++) {
	    			BaseTreeItem curItem = (BaseTreeItem)items[i];
	    			if (curItem.isManagableObject()) {
	    				htClassWithManagableId.put(curItem.sClass, new Integer(arItemPos[i]));
	    			}
	    		}
	    	}
	    	htTreeItemClassNamesWithId = htClassWithManagableId;

    	} else {
    		DatabaseConnection dbConn = BaseExplorer.getDbConn();
    		Class cls = treeItemClass; if (cls == null) { try { treeItemClass = cls = Class.forName("jalrenix.base.BaseTreeItem"); } catch (ClassNotFoundException e) { throw new NoClassDefFoundError(e.getMessage()); } }
    		htTreeItemClassNamesWithId = (Hashtable)dbConn.getRMIClient(cls).callSynchron("getManagableClassNamesWithId");
    	}
   		return htTreeItemClassNamesWithId;
	}

    /**
	 * Returns the Id of the nearest TreeItem, starting with the Tree Item
	 * with a particular id and going up to its parents, that represents a managable class.
	 * @param iChildItemId The Child Tree Item
	 * @return the Id of the parent TreeItem that represents a Class
	 */
    public static int getManagableIdFromChild(int iChildItemId) throws Exception {
    	if (BaseExplorer.bIsRunningOnServer) {
    		int[] arIds = new BaseTreeItem().getParentPos(new int[]{iChildItemId}, true);
    		Object[] arItems = new BaseTreeItem().getObjects(arIds);
        	for (int i = arIds.length -1; i > -1; i--) {
        		if (((BaseTreeItem)arItems[i]).isManagableObject()) {
        			return arIds[i];
        		}
        	}
        	return 0;
    	} else {
    		Integer id = (Integer)htChildWithManagableId.get(new Integer(iChildItemId));
        	if (id == null) {
        		// Get the BaseTreeItems from local
        		IGuiTree explorerTree = BaseExplorer.getExplorerTree();
        		for (int iCurId = iChildItemId; iCurId > 0; iCurId = explorerTree.getParentId(iCurId)) {
        			if (BaseTreeItem.getTreeItem(iCurId).isManagableObject()) {
        				id = new Integer(iCurId);
        				break;
        			}
        		}
        		// If no managable object was found locally, ask the server
        		if (id == null) {
        			id = (Integer)BaseExplorer.getRMIClient().call(new Integer(iChildItemId));
        		}
        		htChildWithManagableId.put(new Integer(iChildItemId), id);
        	}
        	return id.intValue();
    	}
	}

    /**
     * The same as {@link BaseTreeItem#getActionIdFromClass(int, Class, String, boolean) }
     * <b>bRecursively</b> will be considered false;
     * @param iManagableId Id of a Tree Item
     * @param actionClass Action class represented by the searched Tree Item
     * @param sComment Beginning comment of the searched TreeItem
     * @return Id of the TreeItem or 0 if not found
     * @throws Exception
     */
    public static int getActionIdFromClass(int iManagableId, Class actionClass, String sComment) throws Exception {
    	return getActionIdFromClass(iManagableId, actionClass, sComment, false);
    }

    /**
     * The same as {@link BaseTreeItem#getActionIdFromClass(int, Class, String, boolean, boolean) }
     * <b>bForceSearch</b> will be considered false;
     * @param iManagableId Id of a Tree Item
     * @param actionClass Action class represented by the searched Tree Item
     * @param sComment Beginning comment of the searched TreeItem
     * @param bRecursively Search in all the descendants of the local Tree Item
     * @return Id of the found TreeItem or 0 if not found
     * @throws Exception
     */
    public static int getActionIdFromClass(int iManagableId, Class actionClass, String sComment, boolean bRecursively) throws Exception {
    	return getActionIdFromClass(iManagableId, actionClass, sComment, bRecursively, false);
    }

    /**
	 * Returns the Id of the TreeItem that represents an action for the Tree Item
	 * with a particular id.
	 * @param iManagableId Id of a Tree Item
	 * @param actionClass Action class represented by the searched Tree Item
     * @param sComment Beginning comment of the searched TreeItem
	 * @param bForceSearch will force the search to be done in the Database even if we have the Tree Item loaded on the local machine
	 * @param bRecursively Search in all the descendants of the local Tree Item
	 * @return the Id of the TreeItem that represents the action or 0 if not found
	 * @throws Exception
	 */
    public static int getActionIdFromClass(int iManagableId, Class actionClass, String sComment, boolean bRecursively, boolean bForceSearch) throws Exception {
    	String sKey = String.valueOf(iManagableId) + actionClass + sComment + bRecursively;
    	Integer id = (Integer)htKeyWithActionId.get(sKey);
    	if (id == null) {
    		int[] arChildPos = new int[0];
    		Object[] arChildItems = new Object[0];

    		if (BaseExplorer.bIsRunningOnServer || bForceSearch) {

        		if (iManagableId == 0) arChildPos = new BaseTreeItem().search("sClass!", "");
        		else arChildPos = new BaseTreeItem().getChildPos(new int[]{iManagableId}, false);
        		arChildItems = new BaseTreeItem().getObjects(arChildPos);

        	} else {
        		if (BaseExplorer.getExplorerTree() != null) {
        			arChildPos = BaseExplorer.getExplorerTree().getChildIds(iManagableId, bRecursively || iManagableId == 0, true);
        			DatabaseConnection dbConn = BaseExplorer.getDbConn();
        			Class cls = treeItemClass; if (cls == null) { try { treeItemClass = cls = Class.forName("jalrenix.base.BaseTreeItem"); } catch (ClassNotFoundException e) { throw new NoClassDefFoundError(e.getMessage()); } }
        			arChildItems = dbConn.getObjects(cls, arChildPos);
        		}
        	}
    		
        	int iActionItemId = 0;
        	// An empty comment is treated as no comment
        	if (sComment != null && sComment.length() == 0) {
        		sComment = null;
        	}

        	for (int i = 0; i < arChildItems.length && iActionItemId == 0; i++) {

        		BaseTreeItem curItem = (BaseTreeItem)arChildItems[i];
        		
        		// Try to find the current actionClass in the TreeItems
        		if (curItem.isAction() && actionClass.isAssignableFrom (curItem.getRepresentedClass())
        				&& (sComment == null || (curItem.sComment != null && curItem.sComment.startsWith(sComment)))
        		) {
        			iActionItemId = arChildPos[i];

        		// If the action id was not found then check for all children class branches, if the action is found there
        		} else if (! curItem.isManagableObject()) {
        			// Check if the action is found in the branch
        			iActionItemId = getActionIdFromClass(arChildPos[i], actionClass, sComment);
        		}
        	}
        	id = new Integer(iActionItemId);
        	if (id.intValue() > 0) {
        		htKeyWithActionId.put(sKey, id);
        	} 
    	}
    	return id.intValue();
	}
    
    /**
     * Assign the Tree Item icon to a new created container
     * @return The newly created container
     */
    public IGuiContainer addIconContainer(final IGuiContainer parent, int iWidth, int iHeight, boolean bOnLeft) {
    	IGuiContainer panImage = GuiContainer.createContainer();
    	panImage.setSize(iWidth, iHeight);
    	if (bOnLeft) {
    		panImage.setLocation(1, (parent.getSize().height - iHeight) / 2);
    	} else {
    		panImage.setLocation(parent.getSize().width - iWidth - 1, 1);
    	}
    	panImage.setBackground(parent.getBackground());
    	if (! BaseActionShowTreeItemTree.bHideIcons) {
	    	panImage.assignImage(getIconPath());
    	}
    	parent.add(panImage, 0);
    	panImage.setBackgroundTransparencyPercent(100);
    	panImage.setImageTransparencyPercent(30);
    	panImage.addListener(new MouseAdapter() {
    		long lLastClickTime = 0;
    		public void mouseReleased(MouseEvent e) {
    			if (! GuiContainer.isPopupTrigger()) {
    				if (Math.abs(ThreadsPool.currentTimeMillis() - lLastClickTime) < 500) {
	    				// double click on icon closes the window
    					parent.getParentInternalWindow().setVisible(false);
    				}
   					lLastClickTime = ThreadsPool.currentTimeMillis();
    			}
    		}
    	});
		return panImage;
    }
    
    public String getIconPath() {
    	return sIconPath != null && sIconPath.length() != 0 ? sIconPath : "";
    }
    
    public static synchronized Hashtable loadObjectsAtStartup(int iUserId, boolean bSystemObjects) throws Exception {
    	Hashtable ht = new Hashtable();
    	if (BaseExplorer.bIsRunningOnServer) {
    		int[] arPermittedIds = new BasePermission().getPermittedTreeItemIds(iUserId);
    		if (! bSystemObjects) {
    			Hashtable htAttr = new Hashtable();
    			htAttr.put("iTreeItemPos", arPermittedIds);
    			VectorOfIntegers vec = new VectorOfIntegers();
    			Class cls = attributeClass; if (cls == null) { try { attributeClass = cls = Class.forName("jalrenix.base.BaseAttribute"); } catch (ClassNotFoundException e) { throw new NoClassDefFoundError(e.getMessage()); } }
    			IDatabase dbAttr = IDatabase.Factory.getDatabase(cls);
				vec.add(dbAttr.search(htAttr));
    			vec.add((int[])dbAttr.getColumn("iLinkedAttributePos").getArrayFromPositions(vec.getArray()));
    			Class cls1 = attributeClass; if (cls1 == null) { try { attributeClass = cls1 = Class.forName("jalrenix.base.BaseAttribute"); } catch (ClassNotFoundException e) { throw new NoClassDefFoundError(e.getMessage()); } }
    			ht.put(cls1.getName(), dbAttr.getUniqueExistingPositions(vec.getArray()));
	    		Object[] arItems = new BaseTreeItem().getObjects(arPermittedIds);
	    		for (int i = 0; i < arPermittedIds.length; i++) {
	    			BaseTreeItem curItem = (BaseTreeItem)arItems[i];
	    			if (curItem.isManagableObject()) {
	    				Class curCl = curItem.getRepresentedClass();
	    				int[] arCurIds = IDatabase.Factory.getDatabase(curCl).getExistingPositions();
	    				// Only classes with less than 1000 objects are loaded at startup
	    				if (arCurIds.length < 1000) {
		    				ht.put(curCl.getName(), arCurIds);
	    				}
	    			}
	    		}
	    		return ht;
    		} else {
    			VectorOfIntegers vecTreeItemPos = new VectorOfIntegers();
    			Class cls = treeItemClass; if (cls == null) { try { treeItemClass = cls = Class.forName("jalrenix.base.BaseTreeItem"); } catch (ClassNotFoundException e) { throw new NoClassDefFoundError(e.getMessage()); } }
    			int iTreeItemPos = getManagableIdFromClass(cls);
    			vecTreeItemPos.add(iTreeItemPos);
    			vecTreeItemPos.add(arPermittedIds);
    			Class cls1 = treeItemClass; if (cls1 == null) { try { treeItemClass = cls1 = Class.forName("jalrenix.base.BaseTreeItem"); } catch (ClassNotFoundException e) { throw new NoClassDefFoundError(e.getMessage()); } }
    			String name = cls1.getName();
    			Class cls2 = treeItemClass; if (cls2 == null) { try { treeItemClass = cls2 = Class.forName("jalrenix.base.BaseTreeItem"); } catch (ClassNotFoundException e) { throw new NoClassDefFoundError(e.getMessage()); } }
    			ht.put(name, IDatabase.Factory.getDatabase(cls2).getUniqueExistingPositions(vecTreeItemPos.getArray()));
    			
    			Hashtable htAttr = new Hashtable();
    			htAttr.put("iTreeItemPos", new int[]{iTreeItemPos});
    			Class cls3 = attributeClass; if (cls3 == null) { try { attributeClass = cls3 = Class.forName("jalrenix.base.BaseAttribute"); } catch (ClassNotFoundException e) { throw new NoClassDefFoundError(e.getMessage()); } }
    			ht.put(cls3.getName(), new BaseAttribute().search(htAttr));
    			
    			BaseProperty prop = new BaseProperty();
    			prop.iUserPos = iUserId;
    			Class cls4 = propertyClass; if (cls4 == null) { try { propertyClass = cls4 = Class.forName("jalrenix.base.BaseProperty"); } catch (ClassNotFoundException e) { throw new NoClassDefFoundError(e.getMessage()); } }
    			ht.put(cls4.getName(), prop.search("iUserPos", "."));
    			
    			Class cls5 = attributeTypeClass; if (cls5 == null) { try { attributeTypeClass = cls5 = Class.forName("jalrenix.base.BaseAttributeType"); } catch (ClassNotFoundException e) { throw new NoClassDefFoundError(e.getMessage()); } }
    			ht.put(cls5.getName(), new BaseAttributeType().search());
    			
    			Class cls6 = languageClass; if (cls6 == null) { try { languageClass = cls6 = Class.forName("jalrenix.base.BaseLanguage"); } catch (ClassNotFoundException e) { throw new NoClassDefFoundError(e.getMessage()); } }
    			ht.put(cls6.getName(), new BaseLanguage().search());

    			Class cls7 = treeItemUrlClass; if (cls7 == null) { try { treeItemUrlClass = cls7 = Class.forName("jalrenix.base.BaseTreeItemUrl"); } catch (ClassNotFoundException e) { throw new NoClassDefFoundError(e.getMessage()); } }
    			ht.put(cls7.getName(), new BaseTreeItemUrl().search());
    			
        		return ht;
    		}
    		
    	} else {
    		Object o = BaseExplorer.getRMIClient().callSynchron("loadObjectsAtStartup", new Object[]{new Integer(iUserId), new Boolean(bSystemObjects)});
			if (bSystemObjects) {
		   		DatabaseConnection dbConn = BaseExplorer.getDbConn();
				Class cls = userClass; if (cls == null) { try { userClass = cls = Class.forName("jalrenix.base.BaseUser"); } catch (ClassNotFoundException e) { throw new NoClassDefFoundError(e.getMessage()); } }
				dbConn.loadObjectsAsynchron(cls, new int[]{iUserId});
			}
    		Hashtable htClassnameWithIds = (Hashtable)o;
    		int[] arBaseTreeItemUrlPos = null;
    		for (Enumeration e = htClassnameWithIds.keys(); e.hasMoreElements();) {
    			String sCurClassName = (String)e.nextElement();
    			int[] arCurIds = (int[])htClassnameWithIds.get(sCurClassName);
    			Class curCl = Class.forName(sCurClassName);
        		BaseExplorer.getDbConn().loadObjectsAsynchron(curCl, arCurIds);
        		Class cls = propertyClass; if (cls == null) { try { propertyClass = cls = Class.forName("jalrenix.base.BaseProperty"); } catch (ClassNotFoundException e1) { throw new NoClassDefFoundError(e1.getMessage()); } }
        		if (curCl.equals(cls)) {
        			BaseProperty.arOwnPropIds = arCurIds;
    			} else {
    				Class urlCls = treeItemUrlClass; if (urlCls == null) { try { treeItemUrlClass = urlCls = Class.forName("jalrenix.base.BaseTreeItemUrl"); } catch (ClassNotFoundException e1) { throw new NoClassDefFoundError(e1.getMessage()); } }
        			if (curCl.equals(urlCls)) {
	    				arBaseTreeItemUrlPos = arCurIds;
	    			}
    			}
    		}
    		// Initialize any custom URLs
    		if (sellefen.util.Compiler.isSet(arBaseTreeItemUrlPos)) {
    			setCustomUrls(arBaseTreeItemUrlPos);
    		}
			return htClassnameWithIds;
		}
    }
    
    /**
     * Connect all the classes registered in Database to the synchronizationUrls from Database
     * @param arTreeItemUrlPos Positions of the classes definitions to be applied
     */
    private static void setCustomUrls(int[] arTreeItemUrlPos) throws Exception {
		Object[] arUrl = new BaseTreeItemUrl().getObjects(arTreeItemUrlPos);
		for (int i = 0; i < arUrl.length; i++) {
			BaseTreeItemUrl url = (BaseTreeItemUrl)arUrl[i];
			BaseSynchronisationUrl su = BaseSynchronisationUrl.getBaseSynchronisationUrl(url.iSynchronisationURLPos);
			if (! su.bIsInactive) {
				DatabaseConnection.setCustomUrl(url.iTreeItemPos > 0 ? getTreeItem(url.iTreeItemPos).getRepresentedClass() : Class.forName(url.sClassname), su.sUrl);
			}
		}
    }
}
