/*
 * Wraps one org.json.JSONObject, held as a plain Object and reached only through reflection on
 * library classes looked up by name. The static initializer resolves the library methods once, and
 * every instance uses them on its own json object. Values going in pass through format, which
 * turns arrays, beans and other JSONElements into values the library accepts. Values coming out
 * are rewrapped as JSONElement or JSONArray. Static helpers build JSON text from query results or
 * single values, and fillProperties flattens an element into Properties.
 */
package sellefen.util;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;

public class JSONElement implements Serializable
{
	private static final long serialVersionUID = 975482373;

	/**
	 * Transient, so the wrapped library object is not written when a JSONElement is serialized.
	 */
	private final transient Object json;

	private static final transient Method methodPut;
	private static final transient Method methodQuote;
	private static final transient Method methodGet;
	private static final transient Method methodGetArray;
	private static final transient Method methodHas;
	private static final transient Method methodKeys;
	private static final transient Method methodRemove;

	/**
	 * If a lookup throws, the exception goes to HandledException.onException; methods resolved
	 * before it keep their value and the rest stay null.
	 */
	static
	{
		Method tempPut      = null;
		Method tempQuote    = null;
		Method tempGet      = null;
		Method tempGetArray = null;
		Method tempHas      = null;
		Method tempKeys     = null;
		Method tempRemove   = null;
		try
		{
			Class c = getJsonClass();
			tempPut      = c.getMethod("put",          new Class[] { String.class, Object.class });
			tempQuote    = c.getMethod("quote",        new Class[] { String.class });
			tempGet      = c.getMethod("get",          new Class[] { String.class });
			tempGetArray = c.getMethod("getJSONArray", new Class[] { String.class });
			tempHas      = c.getMethod("has",          new Class[] { String.class });
			tempKeys     = c.getMethod("keys");
			tempRemove   =  c.getMethod("remove",      new Class[] { String.class });
		}
		catch (Exception ex) { HandledException.onException(ex); }

		methodPut      = tempPut;
		methodQuote    = tempQuote;
		methodGet      = tempGet;
		methodGetArray = tempGetArray;
		methodHas      = tempHas;
		methodKeys     = tempKeys;
		methodRemove   = tempRemove;
	}

	static Class getJsonClass() throws Exception { return Class.forName("org.json.JSONObject"); }

	public JSONElement() throws Exception { this(""); }
	public JSONElement(String s) throws Exception
	{
		this(createJson(s));
	}
	/**
	 * A string that Compiler.isSet rejects yields an empty object from the no-arg constructor; any
	 * other string is parsed by the JSONObject(String) constructor.
	 */
	private static Object createJson(String s) throws Exception
	{
		return Compiler.isSet(s)
			? getJsonClass().getConstructor(new Class[] { String.class }).newInstance(new Object[] { s })
			: getJsonClass().newInstance();
	}
	public JSONElement(byte[] post) throws Exception
	{
		// Decodes, as ISO-8859-1, the span from the position Compiler.indexOf reports for {"
		// through the last }, inclusive. For x={"a":1} that is start 2 and end 8, giving length 7
		// and the text {"a":1}.
		this(new String(post, Compiler.indexOf(post, "{\"".getBytes()), lastClosingBrace(post) - Compiler.indexOf(post, "{\"".getBytes())+1, "ISO-8859-1"));
	}
	/**
	 * Scans backward so braces in trailing bytes after the object are not taken as its end;
	 * returns -1 when no } exists.
	 */
	private static int lastClosingBrace(byte[] post)
	{
		for (int i=post.length-1; i>=0; i--)
			if (post[i] == '}')
				return i;
		return -1;
	}
	JSONElement(Object json) { this.json = json; }

	public String toString() { return json.toString(); }
	public void put(String sKey, Object oValue) throws Exception
	{
		putIntern(sKey, format(oValue));
	}
	public boolean has(String sKey) throws Exception
	{
		return (Boolean) methodHas.invoke(json, sKey);
	}
	/**
	 * Class equality is exact, so only the library's own object and array classes are rewrapped;
	 * every other value is returned as the library gave it.
	 */
	public Object get(String sKey) throws Exception
	{
		Object o = methodGet.invoke(json, sKey);
		if (o != null)
		{
			if (o.getClass().equals(getJsonClass()))
				o = new JSONElement(o);
			else if (o.getClass().equals(JSONArray.getJsonArrayClass()))
				o = new JSONArray(o);
		}
		return o;
	}
	public String getString(String sKey) throws Exception
	{
		Object o = get(sKey);
		return o == null ? null : o.toString();
	}
	public long getLong(String sKey) throws Exception { return Compiler.parseLong(getString(sKey)); }
	/**
	 * Narrowing keeps the low 32 bits, so 4294967297 becomes 1.
	 */
	public int getInt(String sKey) throws Exception { return (int) getLong(sKey); }

	/**
	 * Null becomes the empty string rather than a JSON null. Beans are copied field by field from
	 * their public fields that Compiler.fieldIsSaveable accepts. A bean with no such field is
	 * returned unchanged.
	 */
	public static Object format(Object oValue) throws Exception
	{
		if (oValue == null)
			return "";
		if (oValue.getClass().isArray())
		{
			int iSize = java.lang.reflect.Array.getLength(oValue);
			Vector vec = new Vector(iSize);
			// Elements of primitive, String or Date arrays are stored as is (Array.get boxes
			// primitives); other elements are formatted recursively.
			if (isBuiltInType(oValue.getClass().getComponentType()))
				for (int i=0; i<iSize; i++)
					vec.addElement(java.lang.reflect.Array.get(oValue, i));
			else
				for (int i=0; i<iSize; i++)
					vec.addElement(format(java.lang.reflect.Array.get(oValue, i)));
			return Class.forName("org.json.JSONArray").getConstructor(new Class[] { Collection.class }).newInstance(new Object[] { vec });
		}
		if (isBuiltInType(oValue.getClass()))
			return oValue;
		if (oValue instanceof JSONElement)
			return ((JSONElement) oValue).json;
		JSONElement el = new JSONElement();
		boolean bFilled = false;
		Field[] arFields = oValue.getClass().getFields();
		for (int i=0; i<arFields.length; i++)
			if (Compiler.fieldIsSaveable(arFields[i]))
			{
				bFilled = true;
				Object o = arFields[i].get(oValue);
				// Null field values are stored as "" so the key is still present.
				if (o == null)
					o = "";
				if (isBuiltInType(arFields[i].getType()))
					el.putIntern(arFields[i].getName(), o);
				else
					el.put(arFields[i].getName(), o);
			}
		return  bFilled ? el.json : oValue;
	}
	private void putIntern(String sKey, Object oValue) throws Exception
	{
		methodPut.invoke(json, sKey, oValue);
	}
	/**
	 * Counts only primitive classes, String and Date subclasses; wrapper classes such as Integer
	 * are not built-in here.
	 */
	private static boolean isBuiltInType(Class cl)
	{
		if (!cl.isPrimitive() && !cl.equals(String.class) && !Date.class.isAssignableFrom(cl))
			 return false;
		return true;
	}

	/**
	 * Places the rows under the key "a", joined by a comma and Compiler.NEW_LINE. Two rows r1 and
	 * r2 give {, "a": [, r1, ",", r2, ], } on separate lines.
	 */
	private static String formatAsJsonArray(String[] arJsonElements)
	{
		StringBuilder sb = new StringBuilder();
		for (int i=0; i<arJsonElements.length; i++)
			sb.append((String.valueOf(i > 0 ? ","+Compiler.NEW_LINE : "")) + arJsonElements[i]);
		return "{"+Compiler.NEW_LINE+"\"a\": ["+Compiler.NEW_LINE+sb.toString()+Compiler.NEW_LINE+"]"+Compiler.NEW_LINE+"}";
	}
	public static String formatQueryResult(QueryResult res) throws Exception
	{
		String [] ar = new String[res.iRowCount];
		for (int j=0; j<ar.length; j++)
		{
			StringBuilder sb = new StringBuilder("{");
			for (int k=0; k<res.arColumnNames.length; k++)
			{
				if (k > 0)
					sb.append(',');
				// getAsString takes the column first and the row second; each value is quoted, so
				// numbers also come out as JSON strings.
				sb.append(quote(res.arColumnNames[k])).append(':').append(quote(res.getAsString(k, j)));
			}
			sb.append('}');
			ar[j] = sb.toString();
		}
		return formatAsJsonArray(ar);
	}
	public static String getJsonString(Object o) throws Exception
	{
		if (o != null && o instanceof String)
		{
			String s = (String) o;
			// Only the outer braces are checked; the text inside is not parsed.
			if (s.startsWith("{") && s.endsWith("}"))
				return s;
		}
		JSONElement el = new JSONElement();
		el.put("a", o);
		return el.toString();
	}
	/**
	 * JSONObject.quote is static, hence the null receiver.
	 */
	private static String quote(String s) throws Exception { return (String) methodQuote.invoke(null, s); }

	public Object[] getArray(String sKey) throws Exception
	{
		// Unlike get, nested arrays inside the result stay library objects; only nested JSON
		// objects are wrapped.
		Object o = methodGetArray.invoke(json, sKey);
		Method mg = o.getClass().getMethod("get", new Class[] { int.class }),
		       ml = o.getClass().getMethod("length");
		Object[] ar = new Object[(Integer) ml.invoke(o)];
		for (int i=0; i<ar.length; i++)
		{
			ar[i] = mg.invoke(o, new Object[] { new Integer(i) });
			if (ar[i] != null && ar[i].getClass().equals(json.getClass()))
				ar[i] = new JSONElement(ar[i]);
		}
		return ar;
	}

	public Iterator keys() throws Exception { return (Iterator) methodKeys.invoke(json); }

	/**
	 * Nested objects keep the same suffix, so their keys appear without the parent key. With
	 * suffix "_", {"a":[1,2],"x":{"y":5}} yields a_0=1, a_1=2 and y_=5.
	 */
	public void fillProperties(Properties prop, String sSuffix) throws Exception
	{
		for (Iterator keys = keys(); keys.hasNext();)
		{
			String sKey = (String) keys.next();
			Object oValue = get(sKey);
			if (oValue instanceof JSONElement)
				((JSONElement) oValue).fillProperties(prop, sSuffix);
			else if (oValue.getClass().getName().endsWith("JSONArray"))
			{
				Object[] ar = getArray(sKey);
				for (int i=0; i<ar.length; i++)
				{
					if (ar[i] instanceof JSONElement)
					{
						JSONElement curEl = (JSONElement) ar[i];
						curEl.fillProperties(prop, sSuffix+i);
					}
					else
						prop.setProperty(sKey+sSuffix+i, ""+ar[i]);
				}
			}
			else
				prop.setProperty(sKey+sSuffix, ""+oValue);
		}
	}
	public void remove(String sKey) throws Exception
	{
		methodRemove.invoke(json, sKey);
	}
}
