/*
 * Holds a planned task period: a display name and the name of a java.util.Calendar field used to
 * step the next planned date.
 */
package jalrenix.base;

public final class BasePlannedTaskPeriod extends BaseObjectWithChilds {
	public static BasePlannedTaskPeriod getBasePlannedTaskPeriod(int iPos) throws Exception {
		return (BasePlannedTaskPeriod)new BasePlannedTaskPeriod().getObject(iPos);
	}
	private static final long serialVersionUID = 1240837358L;
	
	public String sJavaName;
	public String sName;
}
