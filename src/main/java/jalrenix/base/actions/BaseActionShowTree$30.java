package jalrenix.base.actions;

import sellefen.gui.GuiContainer;
import sellefen.gui.GuiTable;
import sellefen.gui.IGuiContainer;
import sellefen.util.Compiler;
import sellefen.util.HandledException;
import sellefen.util.ObjectSerializer;
import sellefen.util.ThreadsPool;
import sellefen.util.VectorOfObjects;

import jalrenix.base.BaseInitialSettings;
import jalrenix.base.BaseTreeItem;
import jalrenix.base.actions.BaseActionShowTree.ShortcutDescriptor;
import jalrenix.base.client.BaseExplorer;

import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

/** Executes shown action. */
class BaseActionShowTree$30 extends MouseAdapter{

	/** True, when the mouse press was a popup trigger. */
	private transient boolean bIsPopup;
	/** Shortcut window X position on mouse press. */
	private int iX;
	/** Shortcut window Y position on mouse press. */
	private int iY;
	private final ShortcutDescriptor desc;
	/** Constructs the listener for the given shortcut. */
	BaseActionShowTree$30(ShortcutDescriptor desc){
		this.desc=desc;
		bIsPopup=false;
	}
	/** Memorizes whether new actions will be executed and
	 *  its main window position.
	 */
	public void mousePressed(MouseEvent e){
		desc.win.setVisible(true);
		bIsPopup=GuiContainer.isPopupTrigger();
		iX=desc.win.getLocation().x;
		iY=desc.win.getLocation().y;
	}
	/** Executes new actions if needed. */
	public void mouseReleased(MouseEvent e){
		if (desc.win.getLocation().x==iX&&desc.win.getLocation().y==iY
		&&!(GuiContainer.isControlDown()
		&&GuiContainer.isShiftDown())&&!((GuiContainer)desc.labName).isDesignMode()
		)onAction(e);
	}

	/** Performs the shortcut's action. */
	private void onAction(MouseEvent e){
		if (bIsPopup||GuiContainer.isPopupTrigger())return;
		((GuiContainer)e.getSource()).setLoading(true);
		try{
			boolean bWindowFound=false;
			if (desc.arShowTreeItemPos!=null){
				//first get list of already visible'd classes and close all shown trees
				Hashtable htVisibleClasses=new Hashtable();
				for(Enumeration en=BaseActionShowTree.htManagableIdWithAction.elements();en.hasMoreElements();){
					BaseActionShowTree action=(BaseActionShowTree)en.nextElement();
					if (action!=null&&action.getTree()!=null&&action.getTree().getParentInternalWindow().isVisible()){
						action.getTree().getParentInternalWindow().setVisible(false);
						htVisibleClasses.put(action.classOfObjects,action.classOfObjects);
					}
				}
				//get maximum X and Y position of the saved windows - to count appropriate scale
				ShortcutDescriptor.iMaxX=0;ShortcutDescriptor.iMaxY=0;
				for(int i=0;i<desc.arShowTreeItemPos.length;i++){
					if (BaseExplorer.getExplorerTree().containsId(desc.arShowTreeItemPos[i])){
						BaseActionShowTree curAction=BaseActionShowTree.getAction(BaseTreeItem.getManagableIdFromChild(desc.arShowTreeItemPos[i]));
						if (curAction!=null&&curAction.getTree()!=null){
							Rectangle curRect=desc.arTreeWindowBounds[i];
							ShortcutDescriptor.iMaxX=Math.max(ShortcutDescriptor.iMaxX,curRect.x+curRect.width);
							ShortcutDescriptor.iMaxY=Math.max(ShortcutDescriptor.iMaxY,curRect.y+curRect.height);
						}
					}
				}
				//show the child shortcuts together with the shortcut windows which stay open
				if (desc.arChildDescriptors!=null){
					VectorOfObjects vecChildDesc=new VectorOfObjects();
					//remember bounds of shortcut windows with children or friends, close the others
					for(int i=0;i<BaseActionShowTree.vecShortcutDesc.size();i++){
						ShortcutDescriptor d=(ShortcutDescriptor)BaseActionShowTree.vecShortcutDesc.elementAt(i);
						if (d.win!=null){
							//close shortcut if it has no friend position and no children
							if (d.arChildDescriptors!=null||d.iFriendUserPos!=0){
								d.saveBounds();
								vecChildDesc.addElement(d);
							}else d.win.setVisible(false);
						}
					}
					//if is popuped from role, mark childs as well
					if (desc.bIsFromRole) for(int i=0;i<desc.arChildDescriptors.length;i++)
						desc.arChildDescriptors[i].bIsFromRole=true;
					vecChildDesc.addElements(desc.arChildDescriptors);
					ShortcutDescriptor.showDescriptors(vecChildDesc.getArray());
				}
				bWindowFound=(desc.arShowTreeItemPos.length==0);//no error when only children are shown
				float fScaleX=ShortcutDescriptor.getScale(true,ShortcutDescriptor.iMaxX);
				float fScaleY=ShortcutDescriptor.getScale(false,ShortcutDescriptor.iMaxY);
				//show only actions which are in current users' tree
				for(int i=0;i<desc.arShowTreeItemPos.length;i++){
					if (BaseExplorer.getExplorerTree().containsId(desc.arShowTreeItemPos[i])){
						bWindowFound=true;
						BaseActionShowTree curAction=BaseActionShowTree.getAction(BaseTreeItem.getManagableIdFromChild(desc.arShowTreeItemPos[i]));
						if (curAction!=null&&curAction.getTree()!=null){
							Rectangle curRect=desc.arTreeWindowBounds[i];
							//show action's window and setup location and size to saved one
							curAction.showWindow(false);
							IGuiContainer parentWin=curAction.getTree().getParentInternalWindow();
							parentWin.setLocation((int)(curRect.x*fScaleX),(int)(curRect.y*fScaleY));
							parentWin.setSize((int)(curRect.width*fScaleX),(int)(curRect.height*fScaleY));
							//search only in trees which were not visible before and are small enough
							if (!htVisibleClasses.containsKey(
								curAction.classOfObjects)&&curAction.getTree().getIdsCount()
								<BaseInitialSettings.MAX_SHOWN_COUNT
								){
								final BaseActionShowTree finalAction=curAction;
								ThreadsPool.runOnes(new Runnable(){
									public void run(){
										try{
											Thread.sleep(100);
											finalAction.doSearch(false);
										}catch(Exception ex){
											BaseExplorer.showStatus(ex);
										}
									}
								});
							}
							if (desc.arTitleVisible!=null){
								curAction.setTitleVisible(desc.arTitleVisible[i]);
							}
						}
					}
				}
				desc.setSelectedView();
			}else if (desc.iFriendUserPos>0){
				BaseActionAddFriendShortcut.addMessageToWindow(desc.iFriendUserPos,null,new Date());
				bWindowFound=true;
			}else if (desc.iManagableId==0){
				if (desc.iMenuManagableId>0){
					BaseActionShowTree action=BaseActionShowTree.getAction(desc.iMenuManagableId);
					if (action!=null){
						if (action.menuTableListener==null){
							action.menuProvider.getMenuItems();
						}
						action.menuTableListener.onAction(null,desc.arSelIds[0],desc.labName);
						bWindowFound=true;
					}
				}else if (BaseExplorer.getExplorerTree().containsId(desc.arSelIds[0])){
					bWindowFound=true;
					BaseTreeItem item=BaseTreeItem.getTreeItem(desc.arSelIds[0]);
					//actions without selection will be never selected
					if (!item.isAction()||!IActionWithoutSelection.class.isAssignableFrom(
						item.getRepresentedClass()))BaseExplorer.getExplorerTree().setSelectedId(desc.arSelIds[0]);
					((GuiTable)BaseExplorer.getExplorerTree()).onAction(desc.arSelIds[0],(IGuiContainer)e.getComponent());
				}
			}else{
				int iActionItemId=BaseTreeItem.getActionIdFromClass(desc.iManagableId,
				BaseActionShowTree.class,null);
				if (iActionItemId>0){
					bWindowFound=true;
					BaseExplorer.getExplorerTree().setSelectedId(iActionItemId);
					if (desc.iAddOrEditActionId>0){
						//select the add/edit action and run it with the recorded values
						if (BaseExplorer.getExplorerTree().containsId(desc.iAddOrEditActionId)){
							BaseExplorer.getExplorerTree().setSelectedId(desc.iAddOrEditActionId);
							BaseActionAddEdit addOrEditAction=(BaseActionAddEdit)BaseTreeItem.getTreeItem(
								desc.iAddOrEditActionId).getNewClassInstance();
							addOrEditAction.run();
							addOrEditAction.fillGuiFromHashtable(desc.htFilledAttributeNameWithValue);
							if (desc.bAddOrEditSave&&
								//edit saved only when an object is selected
								(!addOrEditAction.isEdit()||
								addOrEditAction.objectDetails!=null
								)
								)
								addOrEditAction.enterClickedOnRow();
						}else bWindowFound=false;
					}else if (desc.htFilter==null){
						BaseActionShowTree.showInTree(desc.iManagableId,desc.arSelIds,true);
					}else{
						//show filter only without asking
						BaseActionShowTree action=BaseActionShowTree.getAction(desc.iManagableId);
						Hashtable ht=(Hashtable)new ObjectSerializer().getCopy(desc.htFilter);
						//if new sorting is recorded then set it
						String sSortedBy=(String)ht.get("sys s");
						if (sSortedBy!=null)action.getTree().setSortedBy(sSortedBy);
						action.doSearchIntern(true,ht,false);
						action.sFilterText=new StringBuffer(" ").append(desc.sName).toString();
						action.setTitle();
					}
				}
			}
			if (Compiler.isSet(desc.sProcessorClass)){
				Class cl=Class.forName(desc.sProcessorClass);
				if (Runnable.class.isAssignableFrom(cl))((Runnable)cl.newInstance()).run();
			}
			if (!bWindowFound)throw new HandledException("Tree item not found");
		}catch(Exception ex){
			BaseExplorer.showStatus(ex);
		}finally{
			((GuiContainer)e.getSource()).setLoading(false);
		}
	}
	/** Executes the action of rollover shortcuts. */
	public void mouseEntered(MouseEvent e){
		if (desc.bIsRollOver)onAction(e);
	}
}
