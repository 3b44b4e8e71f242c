/*
 * Holds one log row of a planned task run: its time, text, number and the position of the task it
 * belongs to.
 */
package jalrenix.base;

import java.util.Date;

public final class BasePlannedTaskLog extends BaseObjectWithChilds {
	public int iNumber;
	public int iPlannedTaskPos;
	public static BasePlannedTaskLog getBasePlannedTaskLog(int iPos) throws Exception {
		return (BasePlannedTaskLog)new BasePlannedTaskLog().getObject(iPos);
	}
	private static final long serialVersionUID = 1240837357L;
	
	public Date date;
	public String sText;
}
