/*
 * Record pairing iWebPropertyTypePos with iWebElementTypePos. getBaseWebAllowedPropertyType loads
 * one record by position through the inherited getObject call on a new instance and casts the
 * result.
 */
package jalrenix.base;

public final class BaseWebAllowedPropertyType extends BaseObjectWithChilds {

	public int iWebPropertyTypePos;
	public int iWebElementTypePos;

	private static final long serialVersionUID = 1315403371L;
	
	public static BaseWebAllowedPropertyType getBaseWebAllowedPropertyType(int iPos) throws Exception {
		return (BaseWebAllowedPropertyType)new BaseWebAllowedPropertyType().getObject(iPos);
	}
}
