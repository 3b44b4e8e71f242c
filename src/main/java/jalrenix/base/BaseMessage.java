/*
 * Persisted message between two users with a date and a validity time; getBaseMessage loads one by
 * position.
 */
package jalrenix.base;

public final class BaseMessage extends jalrenix.base.BaseObjectWithChilds {
	private static final long serialVersionUID = 1264248698L;
	public java.util.Date date;
	public long lValidUntilTime;
	public String sText;
	public int iFromUserPos;
	public int iToUserPos;
	public static BaseMessage getBaseMessage(int iPos) throws java.lang.Exception {
		return (BaseMessage)(new BaseMessage()).getObject(iPos);
	}
}
