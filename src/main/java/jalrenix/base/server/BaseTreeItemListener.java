/*
 * Reacts to database events on BaseTreeItem records. Before items are added or updated, it
 * generates Java stub sources for their sClass values and compiles them through Compiler. After
 * changes, it fixes sibling order and stamps the tree-change time in BaseInitialSettings. A newly
 * added managable item receives copies of the default child items computed once in the static
 * block. The static updateOrder and compileHashtable helpers serve other listeners too, and
 * recompile rebuilds a managable item's classes from its BaseAttribute records.
 */
package jalrenix.base.server;

import sellefen.db.client.DatabaseConnection;
import sellefen.db.client.IDatabase;
import sellefen.util.Compiler;
import sellefen.util.ThreadsPool;
import sellefen.util.VectorOfIntegers;
import sellefen.util.VectorOfObjects;

import jalrenix.base.BaseAttribute;
import jalrenix.base.BaseInitialSettings;
import jalrenix.base.BaseObjectWithChilds;
import jalrenix.base.BaseProperty;
import jalrenix.base.BaseTreeItem;
import jalrenix.base.actions.BaseActionCopy;
import jalrenix.base.client.BaseExplorer;

import java.util.Enumeration;
import java.util.Hashtable;

public class BaseTreeItemListener extends BaseObjectWithChildsListener {

    /**
     * Seeded with the load time in seconds and incremented for each generated stub, so every stub
     * built in one run gets a distinct, increasing serialVersionUID.
     */
    private static transient long lNextNumber=ThreadsPool.currentTimeMillis()/1000;

    final static String HISTORY_OF_ID="iHistoryOfId";

    /**
     * Positions of the tree items copied under each newly added managable item. If the static
     * block throws, the exception is only reported, and this keeps whatever value it had reached.
     */
    private static int[] arDefaultActionPos;

static{
	  try{
	
      Object[] ar;
      BaseObjectWithChilds manGO = new BaseTreeItem();
      // Starts from the children of the tree item registered for BaseProperty; the loop below then
      // filters them.
      int iPropertyPos = BaseTreeItem.getManagableIdFromClass(BaseProperty.class);
      arDefaultActionPos= manGO.getChildPos(new int[]{iPropertyPos},false);
      ar=new BaseTreeItem().getObjects(arDefaultActionPos);
      VectorOfIntegers vec=new VectorOfIntegers();

      // keep only the property children that are not managable objects themselves
      for (int i=0;i<ar.length;i++)
          if (!(((BaseTreeItem)ar[i]).isManagableObject()))
              vec.add(arDefaultActionPos[i]);

      arDefaultActionPos=vec.getArray();

	  }catch(Exception ex){BaseExplorer.showStatus(ex);}
}

    /**
     * Also registers BaseTreeItem with the database as a transactioned class, on top of the base
     * listener setup.
     */
    BaseTreeItemListener()throws Exception{
        super(BaseTreeItem.class);
        db.addTransactionedClass(BaseTreeItem.class);
    }

    public void addingObjects(int[] positions, Object[] objects) throws Exception {
        super.addingObjects(positions, objects);

        // Sources are keyed by class name, so two items naming the same class yield one stub. They
        // are compiled before the records are stored.
        Hashtable htClassNamesWithSource=new Hashtable();
        for (int i=0;i<objects.length;i++)
            fillNewClassSource((BaseTreeItem)objects[i],htClassNamesWithSource);
        compileHashtable(htClassNamesWithSource,false);
    }

    public void addedObjects(int[] positions) throws Exception {
        super.addedObjects(positions);

        // Default children are copied only for single-item inserts; bulk inserts get none.
        if (positions.length==1){
            BaseTreeItem curItem=BaseTreeItem.getTreeItem(positions[0]);
            if (curItem.isManagableObject()){
                BaseActionCopy actionCopy=new BaseActionCopy();
                // Copies the items at arDefaultActionPos and returns the ids of the copies.
                int[] arNewIds=actionCopy.copy(BaseTreeItem.class,arDefaultActionPos,null,"","");
                BaseTreeItem curjustAdded=new BaseTreeItem();
                curjustAdded.iParentPos=positions[0];
                // Sets iParentPos to the new item only on the positions that db.filterPositions
                // picks from the copies' children and the copy ids.
                db.update(curjustAdded,db.filterPositions(new BaseTreeItem().getChildPos(arNewIds,false),arNewIds),
                        "iParentPos");
            }
        }
        updateOrder(positions);
        setLastTreeChanged();
    }

    public void updatingObjects(int[] arPos, Object[] arNewValues, String sFieldsSetToDefault) throws Exception {
        super.updatingObjects(arPos, arNewValues, sFieldsSetToDefault);

        Hashtable htClassNamesWithSource=new Hashtable();
        for (int i=0;i<arNewValues.length;i++)
            fillNewClassSource((BaseTreeItem)arNewValues[i],htClassNamesWithSource);
         compileHashtable(htClassNamesWithSource,false);

         // Old-source removal runs only for a single-record update whose sFieldsSetToDefault names
         // sClass. At this stage getTreeItem still reads the stored, pre-update record.
         if (arPos.length==1&&DatabaseConnection.fieldIsSet("sClass",sFieldsSetToDefault)){
             BaseTreeItem oldItem=BaseTreeItem.getTreeItem(arPos[0]);
             if (oldItem.isManagableObject()){
                 BaseTreeItem newItem=(BaseTreeItem)arNewValues[0];
                 if (Compiler.isSet(newItem.sClass)&&!newItem.sClass.equals(oldItem.sClass)&&
                     Compiler.getPackage(newItem.sClass).equals(Compiler.getPackage(oldItem.sClass))){
                         newItem=new BaseTreeItem();
                         newItem.sClass=oldItem.sClass;
                         // The template searches by the old class name. If at most one record
                         // still uses it, the old source file is written with null.
                         if (newItem.search("sClass").length<=1)
                             Compiler.writeFile(Compiler.getSourcePath(oldItem.sClass),null);
                }
            }
        }
    }

    private void fillNewClassSource(BaseTreeItem curItem,Hashtable htClassNamesWithSource)throws Exception{
        // A stub is built when sClass is set and either no source file exists and none is queued
        // yet, or the item is a history of another item; in the history case, existing source is
        // regenerated.
        if (Compiler.isSet(curItem.sClass)&&((!htClassNamesWithSource.containsKey(curItem.sClass)&&
            Compiler.readFile(Compiler.getSourcePath(curItem.sClass))==null)
            ||curItem.iHistoryOfTreeItemPos>0)){
            // no stub is generated for classes implementing Runnable
            try{
                // Class.forName fails for classes not built yet, so that exception is swallowed
                // and the stub is still generated.
                if (Runnable.class.isAssignableFrom(Class.forName(curItem.sClass)))
                    return;
            }catch (Exception ex){
            }

            String sBody="";
            String sPackageName=Compiler.getPackage(curItem.sClass);
            String sClassShortName=Compiler.getSimpleClassName(curItem.sClass);
            if (sPackageName.length()>0)
                sBody="package "+sPackageName+";"+Compiler.NEW_LINE;
            // A history stub extends the class represented by the recorded item and adds an int
            // field named by HISTORY_OF_ID. Any other stub extends BaseObjectWithChilds.
            boolean bIsHistory=curItem.iHistoryOfTreeItemPos>0&&BaseTreeItem.getTreeItem(curItem.iHistoryOfTreeItemPos).isManagableObject();
            // Example: sClass "a.b.Foo" with no history gives "package a.b;" and a final class Foo
            // extending BaseObjectWithChilds. That class holds the next serialVersionUID and a
            // static getFoo(int) that casts getObject(iPos).
            sBody+="public final class "+sClassShortName+" extends "+((bIsHistory?BaseTreeItem.getTreeItem(curItem.iHistoryOfTreeItemPos).
                    getRepresentedClass():BaseObjectWithChilds.class).getName())+Compiler.NEW_LINE+
                    "{"+Compiler.NEW_LINE
            + '\t'+"private static final long serialVersionUID = "+(lNextNumber++)+"L;"+Compiler.NEW_LINE
                +(bIsHistory?"\tpublic int "+HISTORY_OF_ID+";"+Compiler.NEW_LINE:"")
            + '\t'+"public static "+sClassShortName+" get"+sClassShortName+"(int iPos)throws Exception{return ("+
                   sClassShortName+")new "+sClassShortName+"().getObject(iPos);}"+Compiler.NEW_LINE+
              "}";

            htClassNamesWithSource.put(curItem.sClass, sBody);
        }
    }

    /**
     * Entries with an empty name or source are left out. So are classes whose source on disk is
     * identical and whose class file already exists.
     */
    public static final void compileHashtable(Hashtable htClassNamesWithSource,boolean bCompilePackage)throws Exception{
         if (htClassNamesWithSource.size()>0){
            VectorOfObjects vecClassNames=new VectorOfObjects();
            VectorOfObjects vecSources=new VectorOfObjects();
            VectorOfObjects vecPathes=new VectorOfObjects();
            for (Enumeration e=htClassNamesWithSource.keys();e.hasMoreElements();){
                String sCurClassName=(String)e.nextElement();
                String sCurSource=(String)htClassNamesWithSource.get(sCurClassName);
                if (sCurSource.length()>0&&sCurClassName.length()>0){
                    String sSourcePath=Compiler.getSourcePath(sCurClassName);
                    byte[] arOldSourceBytes=Compiler.readFile(sSourcePath);
                    // skip unchanged sources that are already compiled
                    if (arOldSourceBytes!=null&&new String(arOldSourceBytes).equals(sCurSource)&&
                         Compiler.readFile(Compiler.getClassPath(sCurClassName))!=null)
                         continue;
                    vecClassNames.addElement(sCurClassName);
                    vecSources.addElement(sCurSource.getBytes());
                    // With bCompilePackage set, the package directory is passed instead of the
                    // class's source file.
                    vecPathes.addElement(bCompilePackage?Compiler.getPath(Compiler.getPackage(sCurClassName)):
                        sSourcePath);
                }
            }
            // Runs whenever the table is non-empty, even if every entry was skipped, so the arrays
            // may be empty.
            Compiler.compile(vecClassNames.getArray(),vecSources.getArray(),
                vecPathes.getArray());
        }
    }

    public void deletingObjects(int[] arPos) throws Exception {
        // Records are read before super.deletingObjects runs, while they still exist. Each
        // managable item's class name is queued with an empty source for a package-wide compile.
        Hashtable htClassNamesWithSource=new Hashtable();
        Object[] objects=db.getObjects(arPos);

        for (int i=0;i<objects.length;i++){
            BaseTreeItem curItem=(BaseTreeItem)objects[i];
            if (curItem.isManagableObject())
                htClassNamesWithSource.put(curItem.sClass,"");
        }
        compileHashtable(htClassNamesWithSource,true);
        super.deletingObjects(arPos);
    }

    public void updatedObjects(int[] positions, Object[] arNewValues, String sFieldsSetToDefault) throws Exception {
        super.updatedObjects(positions, arNewValues, sFieldsSetToDefault);
        updateOrder(positions);
        setLastTreeChanged();
    }

    public void deletedObjects(int[] positions) throws Exception{
        super.deletedObjects(positions);
        setLastTreeChanged();
    }

    /**
     * Called after each add, update and delete to store the current time in lLastTreeChange.
     */
    private void setLastTreeChanged()throws Exception{
        BaseInitialSettings set=BaseInitialSettings.getInitialSettings();
        set.lLastTreeChange=ThreadsPool.currentTimeMillis();
        set.save();
    }

    private void updateOrder(int[] positions) throws Exception{
        updateOrder(db, positions, "iParentPos");
    }

    static void updateOrder(IDatabase db,int[] positions, String sUniqueFieldName) throws Exception {
        updateOrder(db,positions,sUniqueFieldName, "iOrder");
    }

    /**
     * Acts only for a single position; calls with several positions change nothing. Example: an
     * item set to order 3 under parent 7 moves siblings with parent 7 and order 3 to order 4.
     * Siblings already at 4 are not shifted, so they then share 4.
     */
    public static void updateOrder(IDatabase db,int[] positions, String sUniqueFieldName, String sOrderFieldName) throws Exception {
        if (positions.length==1){
            // other objects with the same unique value and order are shifted behind the given one
            Hashtable htOrderSearch=new Hashtable();
            htOrderSearch.put(sUniqueFieldName, db.getArrayFromPositions(sUniqueFieldName,positions));
            int[] arOrder = (int[])db.getColumn(sOrderFieldName).getArrayFromPositions(positions);
            htOrderSearch.put(sOrderFieldName, arOrder);
            htOrderSearch.put(".", positions);
            htOrderSearch.put("sys c", ".!");
            int[] arPos=db.search(htOrderSearch);
            if (arPos.length>0) {

                // The record class needs a public no-argument constructor and a public int field
                // named by sOrderFieldName, because the value is set by reflection.
                BaseObjectWithChilds o3=(BaseObjectWithChilds)db.getClassOfObjects().newInstance();
                (o3.getClass().getField(sOrderFieldName)).setInt(o3,arOrder[0]+1);
                db.update(o3,arPos, sOrderFieldName);
            }
        }
    }

    /**
     * For each managable item, every attribute found by the search goes to
     * fillClassSourceAndGetChanged, first with true and then with false. The collected sources are
     * then compiled package-wide, once per item.
     */
    public static void recompile(int[] arTreeItemPos) throws Exception{
        Object[] arItem=new BaseTreeItem().getObjects(arTreeItemPos);
        for (int i=0;i<arItem.length;i++){
            BaseTreeItem curItem=(BaseTreeItem)arItem[i];
            if (curItem.isManagableObject()){
                BaseAttribute attr=new BaseAttribute();
                attr.iTreeItemPos=curItem.getId();
                int[] arAttrPos=attr.search("iTreeItemPos and sFieldName!","");
                Object[] arAttr=attr.getObjects(arAttrPos);
                Hashtable htClassNamesWithSource=new Hashtable();
                for (int j=0;j<arAttr.length;j++){
                    attr=(BaseAttribute)arAttr[j];
                    BaseAttributeListener.fillClassSourceAndGetChanged(attr,htClassNamesWithSource,true,null);
                    BaseAttributeListener.fillClassSourceAndGetChanged(attr,htClassNamesWithSource,false,null);
                }
                BaseTreeItemListener.compileHashtable(htClassNamesWithSource,true);

            }
        }

    }
}
