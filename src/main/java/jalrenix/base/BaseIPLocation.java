/*
 * Persisted named location; getLocationPos returns the position of the location with the given
 * name under a parent, adding one when none is found.
 */
package jalrenix.base;

public final class BaseIPLocation extends jalrenix.base.BaseObjectWithChilds {
	private static final long serialVersionUID = 1331461895L;
	public String sName;
	public static BaseIPLocation getBaseIPLocation(int iPos) throws java.lang.Exception {
		return (BaseIPLocation)(new BaseIPLocation()).getObject(iPos);
	}
	public static int getLocationPos(String sName, int iParentPos) throws java.lang.Exception {
		BaseIPLocation loc = new BaseIPLocation();
		loc.iParentPos = iParentPos;
		// A null or unset name is stored as "unknown", so such calls look up and reuse the same
		// "unknown" record.
		loc.sName = sellefen.util.Compiler.isSet(sName) ? sName : "unknown";
		int[] arPos = loc.search("sName", "");
		if (arPos.length == 0) {
			arPos = new int[]{ loc.add() };
		}
		return arPos[0];
	}
}
