package sellefen.rmi.client;

import java.lang.invoke.MethodType;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/**
 * Calls a public method of a class by name with the given arguments (remote calls, XML services).
 * Per argument an overload scores 3 for the exact class (or the wrapper of a primitive), 2 for an
 * assignable class, 1 for null or a String parsed into a primitive or wrapper; the highest sum wins,
 * on equal sums the overload with the more specific parameter types.
 */
public class RMIFunctionInvoker {

	public Object invokeFunction(Class cl, String sFunctionName, Object[] arParams, Object oInstance) throws Exception {
		if (arParams == null) {
			arParams = new Object[0];
		}
		Method best = null;
		Object[] arBestArgs = null;
		int iBestScore = -1;
		Method[] arMethods = cl.getMethods();
		for (int i = 0; i < arMethods.length; i++) {
			Class[] arTypes = arMethods[i].getParameterTypes();
			if (!arMethods[i].getName().equals(sFunctionName) || arTypes.length != arParams.length) {
				continue;
			}
			Object[] arArgs = new Object[arParams.length];
			int iScore = 0;
			for (int j = 0; j < arTypes.length && iScore > -1; j++) {
				int iArgScore = getScore(arTypes[j], arParams[j], arArgs, j);
				iScore = iArgScore < 0 ? -1 : iScore + iArgScore;
			}
			if (iScore > iBestScore || (iScore == iBestScore && iScore > -1 && isMoreSpecific(arTypes, best.getParameterTypes()))) {
				best = arMethods[i];
				arBestArgs = arArgs;
				iBestScore = iScore;
			}
		}
		// RMIClient sends a single null argument as no argument at all
		if (best == null && arParams.length == 0) {
			for (int i = 0; i < arMethods.length; i++) {
				Class[] arTypes = arMethods[i].getParameterTypes();
				if (arMethods[i].getName().equals(sFunctionName) && arTypes.length == 1 && !arTypes[0].isPrimitive()) {
					if (best != null) {
						throw new NoSuchMethodException(cl.getName() + "." + sFunctionName + "(null) is ambiguous");
					}
					best = arMethods[i];
					arBestArgs = new Object[1];
				}
			}
		}
		if (best == null) {
			throw new NoSuchMethodException(cl.getName() + "." + sFunctionName + " with " + arParams.length + " params");
		}
		Object oTarget = null;
		if (!Modifier.isStatic(best.getModifiers())) {
			oTarget = oInstance;
			if (oTarget == null) {
				Constructor c = cl.getDeclaredConstructor();
				c.setAccessible(true);
				oTarget = c.newInstance();
			}
		}
		try {
			return best.invoke(oTarget, arBestArgs);
		} catch (InvocationTargetException ex) {
			Throwable tr = ex.getCause();
			if (tr instanceof Exception) {
				throw (Exception) tr;
			}
			throw new Exception(tr.toString(), tr);
		}
	}

	/**
	 * Puts the argument converted for type into arArgs[iIndex] and returns its score, or -1 when it
	 * does not fit.
	 */
	private static int getScore(Class type, Object o, Object[] arArgs, int iIndex) {
		arArgs[iIndex] = o;
		if (o == null) {
			return type.isPrimitive() ? -1 : 1;
		}
		Class wrapper = MethodType.methodType(type).wrap().returnType();
		if (o.getClass() == wrapper) {
			return 3;
		}
		if (type.isInstance(o)) {
			return 2;
		}
		if (o instanceof String && (type.isPrimitive() || Number.class.isAssignableFrom(type) || type == Boolean.class)) {
			try {
				arArgs[iIndex] = wrapper.getMethod("valueOf", new Class[] {String.class}).invoke(null, new Object[] {((String) o).trim()});
				return 1;
			} catch (Exception ex) {
			}
		}
		return -1;
	}

	private static boolean isMoreSpecific(Class[] arTypes, Class[] arOtherTypes) {
		for (int i = 0; i < arTypes.length; i++) {
			if (!arOtherTypes[i].isAssignableFrom(arTypes[i])) {
				return false;
			}
		}
		return true;
	}
}
