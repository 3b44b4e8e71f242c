package jalrenix.base;

import sellefen.db.client.IDatabase;

/** 
 * Each object in this table represents a compiled class for a script.
 *
 */
public final class BaseCompiledString extends BaseObjectWithChilds
{
	public String	sCode;
	public String	sName;

	private static final long	serialVersionUID	= 1487370437;

	static Class baseCompiledStringClass;

	public BaseCompiledString()
	{
		super();
	}

	public static BaseCompiledString getBaseCompiledString(int iPos) throws Exception
	{
		return (BaseCompiledString) new BaseCompiledString().getObject(iPos);
	}

	/**
	 * Returns the compiled function instance that the database listener holds for this row.
	 */
	public static IBaseCompiledString getFormula(int iPos) throws Exception
	{
		// The class is cached so Class.forName runs only once.
		return (IBaseCompiledString) IDatabase.Factory.getDatabase((baseCompiledStringClass != null ? baseCompiledStringClass : (baseCompiledStringClass = Class.forName("jalrenix.base.BaseCompiledString")))).getListener().getFunctionClassInstance(iPos);
	}

	public interface IBaseCompiledString
	{
		/**
		 * Takes an object to work with and returns a calculated object.
		 */
		public Object get(Object object) throws Exception;
	}

}
