/*
 * Mirrors BaseProxy records into SocketProcessor: an added record registers its name with its
 * target URL, and a removed record is unregistered by name. loadProxyClass resolves the record
 * class once and caches it.
 */
package jalrenix.base.server;

import sellefen.as.server.SocketProcessor;

import jalrenix.base.BaseProxy;

public class BaseProxyListener extends BaseServletListener {

	public BaseProxyListener() throws Exception {
		super(loadProxyClass());
	}

	private static Class loadProxyClass() {
		Class c = proxyClass;
		if (c == null) {
			try {
				c = Class.forName("jalrenix.base.BaseProxy");
			} catch (ClassNotFoundException e) {
				throw new NoClassDefFoundError(e.getMessage());
			}
			proxyClass = c;
		}
		return c;
	}
	static Class proxyClass;
	
	protected void onAdd(Object o) throws Exception {
		BaseProxy proxy = (BaseProxy) o;
		SocketProcessor.addProxy(proxy.sName, proxy.sProxyToURL);
	}

	protected void onRemove(Object o) {
		SocketProcessor.removeProxy(((BaseProxy) o).sName);
	}
}
