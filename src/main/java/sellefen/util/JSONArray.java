/*
 * Wraps an org.json.JSONArray reached only through reflection, so this class compiles without that
 * library. get and length call methods looked up once in the static block, and get rewraps nested
 * org.json objects and arrays as JSONElement and JSONArray. The wrapped object is a final
 * transient field, so a deserialized copy holds null.
 */
package sellefen.util;

import java.io.Serializable;
import java.lang.reflect.Method;

public class JSONArray implements Serializable {
	private static final long serialVersionUID = 649863481L;

	private final transient Object jsonArray;
	private static final transient Method
			methodGet, methodLength;

	static {
		// If the lookup fails, the exception is reported and both methods stay null, so get and
		// length then throw NullPointerException.
		Method tempGet=null, tempLength=null;
		try {
			Class cl = getJsonArrayClass();
			tempGet = cl.getMethod("get",new Class[]{int.class});
			tempLength = cl.getMethod("length");
		} catch (Exception e) {HandledException.onException(e);}
		methodGet = tempGet;
		methodLength = tempLength;
	}

	static Class getJsonArrayClass()
	throws Exception {
		return Class.forName("org.json.JSONArray");
	}

	public JSONArray() throws Exception {
		this("");
	}

	public JSONArray(String s) throws Exception {
		this(createJsonArrayObject(s));
	}

	static Class cachedStringClass;

	private static Object createJsonArrayObject(String s)
			throws Exception {
		Object o;
		// When Compiler.isSet(s) is false, the no-arg constructor builds an empty array; otherwise
		// the String constructor parses s.
		if (Compiler.isSet(s)) {
			Class jsonArrayClass = getJsonArrayClass();
			Class[] cs = new Class[1];
			// The String class is looked up once and kept in a static field.
			Class c = cachedStringClass;
			if (c==null) {
				try {
					c = Class.forName("java.lang.String");
				} catch (ClassNotFoundException e) {
					throw new NoClassDefFoundError(e.getMessage());
				}
				cachedStringClass = c;
			}
			cs[0] = c;
			o = jsonArrayClass.getConstructor(cs).newInstance(new Object[]{s});
		} else {
			o = getJsonArrayClass().newInstance();
		}
		return o;
	}

	JSONArray(Object jsonArray) {
		this.jsonArray = jsonArray;
	}

	public String toString() {
		return jsonArray.toString();
	}

	public Object get(int iIndex) throws Exception {
		// Method.invoke wraps any exception thrown by org.json in InvocationTargetException.
		Object o = methodGet.invoke(jsonArray, new Object[]{new Integer(iIndex)});
		if (o!=null) {
			// The check is on exact class equality, so subclasses are returned unwrapped.
			if (o.getClass().equals(JSONElement.getJsonClass()))
				o = new JSONElement(o);
			else if (o.getClass().equals(getJsonArrayClass()))
				o = new JSONArray(o);
		}
		return o;
	}

	public int length() throws Exception {
		return ((Integer)methodLength.invoke (jsonArray)).intValue();
	}
}
