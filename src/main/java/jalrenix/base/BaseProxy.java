/*
 * Stored object holding a name and a URL string, fetched by position through getBaseProxy.
 */
package jalrenix.base;

public final class BaseProxy extends BaseObjectWithChilds {

	public String sProxyToURL;
	public String sName;

	private static final long serialVersionUID = 1272878721L;

	public static BaseProxy getBaseProxy(int iPos) throws Exception {
		return (BaseProxy) new BaseProxy().getObject(iPos);
	}	

}
