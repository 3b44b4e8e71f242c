package jalrenix.base.actions;

import sellefen.db.client.IDatabase;
import sellefen.gui.MessageBox;
import sellefen.util.Compiler;
import sellefen.util.ObjectSerializer;
import sellefen.util.VectorOfObjects;

import jalrenix.base.BaseProperty;
import jalrenix.base.BaseTreeItem;
import jalrenix.base.BaseUser;
import jalrenix.base.client.BaseExplorer;

/**
 * Export user properties to file, import properties from the file to logged user or
 * copy all properties of logged user to one or more selected users
 * @see BaseProperty
 */
public class BaseActionImportExportProperties implements Runnable {
private final static String EXPORT="-e";
private final static String COPY="-c";
public void run() {
    try {
        int iActionItemId=BaseExplorer.getExplorerTree().getFirstSelectedId();
        //get selected tree item
        BaseTreeItem actionItem=BaseTreeItem.getTreeItem(iActionItemId);
        if (Compiler.isSet(actionItem.sComment)) {
            //if comment starts with '-e', export properties
            if (actionItem.sComment.startsWith(EXPORT)) {
                exportProperties();
                //if comment starts with '-c', copy all properties of logged user
            } else if (actionItem.sComment.startsWith(COPY)) {
                //select all selected or all users
                int arSelUserPos[]=BaseActionShowTree.getSelectedTreeIds(
                    BaseTreeItem.getManagableIdFromClass(BaseUser.class),true,true,true);
                if (MessageBox.messageConfirmed("Copy properties "+"("+arSelUserPos.length+
                    " user"+(arSelUserPos.length>1?"s":"")+")"+"?")) {
                    Object arUsers[]=new BaseUser().getObjects(arSelUserPos);
                    byte arProp[]=getProperties();
                    for (int i=0; i<arSelUserPos.length; i++)
                        if (Compiler.isSet(((BaseUser)arUsers[i]).sPassword))
                            importProperties(arProp,arSelUserPos[i]);
                    BaseExplorer.showStatus("Copy"+" complete");
                    return;
                }
            }
        } else {
            String sFile=MessageBox.chooseFile("Import");
            if (sFile!=null) {
                byte arBytes[]=Compiler.readFile(sFile);
                importProperties(arBytes,BaseExplorer.getLoggedUserId());
                BaseExplorer.showStatus("Import"+" complete");
            }
        }
    } catch (Exception ex) {
        BaseExplorer.showStatus(ex);
    }
}
/** Import all properties from byte array to user with specified position, remove old properties of the user*/
public void importProperties(byte arBytes[],int iUserPos) throws Exception {
    if (iUserPos>0) {
        if (arBytes!=null)
        if (BaseExplorer.bIsRunningOnServer) {
            BaseProperty prop=new BaseProperty();
            prop.iUserPos=iUserPos;
            int arOldPropPos[]=prop.search();
            //get properties as objects
            Object arProp[]=(Object[])new ObjectSerializer().deserializeObject(arBytes);
            VectorOfObjects vecValidProp=new VectorOfObjects();
            //go through all properties
            IDatabase dbTreeItem=IDatabase.Factory.getDatabase(BaseTreeItem.class);
            for (int i=0; i<arProp.length; i++) {
                BaseProperty curProp=(BaseProperty)arProp[i];
                //check if tree item, linked with the property still exists
                if (curProp.iTreeItemPos==0 || dbTreeItem.isPositionExisting(curProp.iTreeItemPos)) {
                    //replace old logged user with new user
                    vecValidProp.addElement(curProp);
                    curProp.iUserPos=iUserPos;
                }
            }
            //add new properties of the user
            IDatabase.Factory.getDatabase(BaseProperty.class).add(vecValidProp.getArray());
            //delete old properties of the user
            prop.delete(arOldPropPos);
        } else {
            BaseExplorer.getDbConn().getRMIClient(getClass()).callSynchron(
                "importProperties",arBytes,new Integer(iUserPos));
        }
    }
}
/** Export all properties of the user to file */
private void exportProperties() throws Exception {
    String sFile=MessageBox.chooseFile("Export",true);
    if (sFile!=null) {
        Compiler.writeFile(sFile, getProperties());
        BaseExplorer.showStatus("Export complete");
    }
}
/** Get all property of logged user as byte array */
private byte[] getProperties() throws Exception {
    //call exit runnables to be sure that all data of the user was saved to database
    BaseExplorer.runExitRunnables();
    BaseProperty prop=new BaseProperty();
    prop.iUserPos=BaseExplorer.getLoggedUserId();
    Object arProp[]=BaseExplorer.getDbConn().getObjects(prop,"","");
    return new ObjectSerializer().serializeObject(arProp);
}
}
