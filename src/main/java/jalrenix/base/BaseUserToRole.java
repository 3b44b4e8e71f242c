/*
 * Record holding two int positions, iRolePos and iUserPos, with a static lookup that loads one
 * record by its position.
 */
package jalrenix.base;

public final class BaseUserToRole extends BaseObjectWithChilds {

	public int iRolePos;
	public int iUserPos;

	private static final long serialVersionUID = 1284408242L;
	
	public static BaseUserToRole getBaseUserToRole(int iPos) throws Exception {
		return (BaseUserToRole)new BaseUserToRole().getObject(iPos);
	}
}
