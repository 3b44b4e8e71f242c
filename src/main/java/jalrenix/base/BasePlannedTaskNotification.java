/*
 * Holds one notification row linking a planned task to a user who is mailed after its runs, always
 * or only when a run failed.
 */
package jalrenix.base;

public final class BasePlannedTaskNotification extends BaseObjectWithChilds {
	public boolean bOnlyIfFailed;
	public int iUserPos;
	public static BasePlannedTaskNotification getBasePlannedTaskNotification(int iPos) throws Exception {
		return (BasePlannedTaskNotification)new BasePlannedTaskNotification().getObject(iPos);
	}
	public int iNumber;
	public int iPlannedTaskPos;
	private static final long serialVersionUID = 1244463054L;
}
