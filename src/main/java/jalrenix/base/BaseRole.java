/*
 * Holds a role record with a name and serialized shortcut bytes, and works out which roles and
 * shortcuts belong to a user. On the server, getRolePos finds the user's rows in BaseUserToRole
 * and turns their role positions into existing role positions. getShortcutsFromUserRoles then
 * loads those roles and merges their shortcut arrays into one serialized array. On a client, both
 * methods send the user position to the server through a synchronous RMI call and return its
 * answer.
 */
package jalrenix.base;

import sellefen.db.client.IDatabase;
import sellefen.util.ObjectSerializer;
import sellefen.util.VectorOfObjects;

import jalrenix.base.client.BaseExplorer;

import java.util.Hashtable;

public final class BaseRole extends BaseObjectWithChilds {
	
	public String sName;
	/**
	 * Serialized Object array of shortcuts; a null value means the role adds no shortcuts.
	 */
	public byte[] arShortcutBytes;

	private static final long serialVersionUID=1284408241L;
	
	public static BaseRole getBaseRole(final int iPos) throws Exception {
		return (BaseRole)new BaseRole().getObject(iPos);
	}
	
	/**
	 * Class reference that the ternary at each use fills on first use.
	 */
	static Class roleClass;
	
	public static byte[] getShortcutsFromUserRoles(final int iUserPos) throws Exception {
		if (BaseExplorer.bIsRunningOnServer) {
			final Object[] arRoles = IDatabase.Factory.getDatabase(roleClass==null?(roleClass=jalrenix.base.BaseRole.class):roleClass).getObjects(getRolePos(iUserPos));
			final VectorOfObjects vecShortcuts = new VectorOfObjects();
			for(int i=0;i<arRoles.length;i++) {
				final BaseRole curRole = (BaseRole) arRoles[i];
				if (curRole.arShortcutBytes!=null) {
					// Each role's bytes deserialize to an Object array whose elements are appended
					// in the order of the role positions from getRolePos.
					vecShortcuts.addElements((Object[])new ObjectSerializer().deserializeObject(curRole.arShortcutBytes));
				}
			}
			return new ObjectSerializer().serializeObject(vecShortcuts.getArray());
		} else {
			return (byte[]) BaseExplorer.getDbConn().getRMIClient(roleClass==null?(roleClass=jalrenix.base.BaseRole.class):roleClass).callSynchron("",new Integer(iUserPos));
		}
	}	
	
	static Class userToRoleClass;
	
	public static int[] getRolePos(final int iUserPos) throws Exception {
		if (BaseExplorer.bIsRunningOnServer) {
			final Hashtable ht = new Hashtable();
			final BaseUserToRole ur = new BaseUserToRole();
			ht.put("", ur);
			// The user position is passed through BaseUser.getParentPos before it becomes the
			// iUserPos search value, so matching rests on what that call returns.
			ht.put("iUserPos",new BaseUser().getParentPos(new int[]{iUserPos},true));
			// The iRolePos values of the matching link rows are handed to the role database's
			// getUniqueExistingPositions, and its result is returned.
			return IDatabase.Factory.getDatabase(roleClass==null?(roleClass=jalrenix.base.BaseRole.class):roleClass).getUniqueExistingPositions(
				(int[])IDatabase.Factory.getDatabase(userToRoleClass==null?(userToRoleClass=jalrenix.base.BaseUserToRole.class):userToRoleClass).getArrayFromPositions("iRolePos",ur.search(ht))
			);			
		} else {
			return (int[]) BaseExplorer.getDbConn().getRMIClient(roleClass==null?(roleClass=jalrenix.base.BaseRole.class):roleClass).callSynchron("",new Integer(iUserPos));
		}
	}
	
	
}
