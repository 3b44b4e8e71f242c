/*
 * Generates the Java signature under which each stored renderer body is compiled, and serves the
 * compiled renderer classes to clients. getFunctionHeader types the render method from the
 * renderer's action tree item. getDataIntern finds the renderers visible to a user and returns
 * their class bytes grouped by attribute. getClassBytesIntern fetches one compiled function class
 * through the listener that owns its class.
 */
package jalrenix.base.server;

import sellefen.db.client.IDatabase;
import sellefen.util.VectorOfObjects;

import jalrenix.base.BaseAttribute;
import jalrenix.base.BaseRenderer;
import jalrenix.base.BaseRole;
import jalrenix.base.BaseTreeItem;
import jalrenix.base.BaseUser;
import jalrenix.base.actions.BaseActionShowTree;

import java.util.Hashtable;

public class BaseRendererListener extends BaseObjectWithChildsListener{

	public BaseRendererListener() throws Exception{
		super(BaseRenderer.class);
		db.addTransactionedClass(db.getClassOfObjects());
	}
	/**
	 * Builds three members: an untyped render that forwards only when the action is an instance of
	 * the action class, getId returning iPos, and the header of the typed render whose body
	 * follows. Without an action tree item (iActionTreeItemPos 0 or less), the types fall back to
	 * ShortcutDescriptor and Runnable. ShortcutDescriptor's '$' is turned into '.' so that it is
	 * valid source.
	 */
	protected String getFunctionHeader(BaseAttribute attr, int iPos) throws Exception {
		BaseRenderer renderer = BaseRenderer.getBaseRenderer(iPos);
		String sObjectClass = BaseActionShowTree.ShortcutDescriptor.class.getName().replace('$', '.');
		String sActionClass = sellefen.util.Compiler.getSimpleClassName(Runnable.class);
		if(renderer.iActionTreeItemPos > 0){
			// The object type comes from the managable item above the action item, and the action
			// type from the action item itself.
			sObjectClass = BaseTreeItem.getTreeItem(BaseTreeItem.getManagableIdFromChild(renderer.iActionTreeItemPos)).getRepresentedClass().getName();
			sActionClass = BaseTreeItem.getTreeItem(renderer.iActionTreeItemPos).getRepresentedClass().getName();
		}
		String s = "public void render(sellefen.gui.IGuiContainer container, Object object, Runnable action) throws Exception{" +
		"if( action instanceof "+sActionClass+"){" +
		"render(container, ("+sObjectClass+")object, ("+sActionClass+")action);}}"+sellefen.util.Compiler.NEW_LINE;
		s += "public int getId(){return "+iPos+";}"+sellefen.util.Compiler.NEW_LINE;
		s += "public void render(sellefen.gui.IGuiContainer container, "+sObjectClass+" object, "+sActionClass+" action"+") throws Exception";
		return s;
	}
	public Object[] getDataIntern(int iUserPos, int iItemId, boolean bIsShortcut) throws Exception{
		BaseRenderer renderer = new BaseRenderer();
		Hashtable ht = new Hashtable();
		// For a shortcut the item id goes under the '.' key; otherwise it becomes the
		// iActionTreeItemPos to match.
		if(bIsShortcut){
			ht.put(".", new int[]{iItemId});
		}
		else{
			renderer.iActionTreeItemPos = iItemId;
		}
		ht.put("", renderer);
		ht.put("iUserPos", new BaseUser().getParentPos( new int[]{iUserPos}, true));
		ht.put("iRolePos", BaseRole.getRolePos(iUserPos));
		ht.put("sys c", "(iUserPos or iRolePos) and iActionTreeItemPos");
		ht.put("sys s", "iUserPos");
		IDatabase dbRenderer = IDatabase.Factory.getDatabase(BaseRenderer.class);
		int[] arRendererIds = dbRenderer.search(ht);
		int[] arAttrIds = (int[])dbRenderer.getArrayFromPositions("iAttributePos", arRendererIds);
		Object[] arInstances = getFunctionClassInstances(arRendererIds);

		// The search table is reused for the result, mapping each attribute id to the renderer
		// class names for that attribute. Class bytes are keyed by class name, so a shared class
		// is stored once.
		ht.clear();
		Hashtable htClassBytes = new Hashtable();
		VectorOfObjects vec;
		Integer key;
		for(int i=0; i<arRendererIds.length; i++){
			key = new Integer(arAttrIds[i]);
			vec = (VectorOfObjects)ht.get(key);
			if(vec == null){
				vec = new VectorOfObjects();
				ht.put(key, vec);
			}
			vec.addElement(arInstances[i].getClass().getName());
			htClassBytes.put(arInstances[i].getClass().getName(), getClassBytes(arInstances[i].getClass()));
		}
		return new Object[]{htClassBytes, ht};
	}
	public static Object[] getClassBytesIntern(String sClassName, int iPos) throws Exception{
		BaseObjectWithChildsListener listener = (BaseObjectWithChildsListener)IDatabase.Factory.getDatabase(Class.forName(sClassName)).getListener();
		Object[] arInstances = listener.getFunctionClassInstances( new int[]{iPos});
		return new Object[]{arInstances[0].getClass().getName(), listener.getClassBytes(arInstances[0].getClass())};
	}
}
