/*
 * Keeps BaseXMLServlet's service registry in step with stored BaseXMLService objects: added
 * objects are registered, and removed ones are unregistered by name. When the class loads,
 * addMaxDayListener receives a service and a log instance. The service class is resolved once and
 * cached.
 */
package jalrenix.base.server;

import jalrenix.base.BaseXMLService;
import jalrenix.base.BaseXMLServiceLog;

public class BaseXMLServiceListener
extends BaseServletListener
{
	static
	{
		addMaxDayListener(new BaseXMLService(), new BaseXMLServiceLog());
	}

	public BaseXMLServiceListener()
	throws Exception
	{
		super(findServiceClass());
	}
	
	private static Class serviceClass;
	
	private static Class findServiceClass()
	{
		if(serviceClass == null)
		{
			try
			{
				serviceClass = Class.forName("jalrenix.base.BaseXMLService");
			}
			catch(ClassNotFoundException ex1)
			{
				// A missing class surfaces as an Error during construction.
				throw new NoClassDefFoundError(ex1.getMessage());
			}
		}
		return serviceClass;
	}
	
	protected void onAdd(Object o)
	throws Exception
	{
		BaseXMLServlet.addXmlService((BaseXMLService)o);
	}
	
	protected void onRemove(Object o)
	{
		BaseXMLServlet.removeXmlService(((BaseXMLService)o).sName);
	}
}
