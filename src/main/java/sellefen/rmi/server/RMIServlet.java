package sellefen.rmi.server;

import sellefen.as.client.IServlet;
import sellefen.rmi.client.RMIClient;
import sellefen.rmi.client.RMIFunctionInvoker;
import sellefen.util.ObjectSerializer;
import sellefen.util.ThreadsPool;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;

/**
 * Default servlet of the server: runs one request written by RMIClient.getRMIBytes (class name,
 * function name, serialized parameters) and returns the serialized result. A class name
 * "provider&param" takes the instance from that IRMIObjectInstanceProvider. Exceptions are returned
 * serialized (never thrown), so the rest of a batch still gets its replies. Shared by all ports and
 * called concurrently: it keeps no state but the debug settings.
 */
public class RMIServlet implements IServlet {

	private static volatile String sDebugClass;
	private static volatile int iDebugMillis;

	public byte[] handleRequest(byte[] arIn) throws Exception {
		long lStartTime = ThreadsPool.currentTimeMillis();
		String sClassName = null, sFunctionName = null;
		Object oResult;
		try {
			ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(arIn));
			sClassName = in.readUTF();
			sFunctionName = in.readUTF();
			Object[] arParamBytes = (Object[]) in.readObject();
			Object[] arParams = new Object[arParamBytes.length];
			for (int i = 0; i < arParams.length; i++) {
				arParams[i] = new ObjectSerializer().deserializeObject((byte[]) arParamBytes[i]);
			}
			Object oInstance = null;
			Class cl;
			int iIndex = sClassName.indexOf('&');
			if (iIndex > -1) {
				Class clProvider = Class.forName(sClassName.substring(0, iIndex));
				oInstance = ((IRMIObjectInstanceProvider) clProvider.getDeclaredConstructor().newInstance()).getObjectInstance(sClassName.substring(iIndex + 1));
				cl = oInstance.getClass();
			} else {
				cl = Class.forName(sClassName);
			}
			oResult = new RMIFunctionInvoker().invokeFunction(cl, sFunctionName, arParams, oInstance);
		} catch (Throwable tr) {
			oResult = tr instanceof Exception ? tr : new Exception(tr.toString(), tr);
		}
		checkDebug(sClassName, sFunctionName, lStartTime);
		try {
			return new ObjectSerializer().serializeObject(oResult);
		} catch (Exception ex) {
			// not serializable: the client turns the text into a HandledException
			return new ObjectSerializer().serializeObject(RMIClient.EXCEPTION_HEADER + (oResult instanceof Throwable ? oResult : ex));
		}
	}

	/**
	 * @param sDebugClass calls of classes whose name contains it are printed when slow (null or "" = off)
	 * @param iDebugMillis minimal duration of a printed call
	 */
	public static void setDebugInfo(String sDebugClass, int iDebugMillis) {
		RMIServlet.iDebugMillis = iDebugMillis;
		RMIServlet.sDebugClass = sDebugClass;
	}

	/**
	 * Prints "class.function N ms" when the class matches the debug class and the call since
	 * lStartTime (ThreadsPool clock) took at least the debug millis.
	 */
	public static void checkDebug(String sClassName, String sFunctionName, long lStartTime) {
		String sClass = sDebugClass;
		if (sClass != null && sClass.length() > 0 && sClassName != null && sClassName.indexOf(sClass) > -1) {
			long lMillis = ThreadsPool.currentTimeMillis() - lStartTime;
			if (lMillis >= iDebugMillis) {
				System.out.println(sClassName + (sFunctionName != null ? "." + sFunctionName : "") + " " + lMillis + " ms");
			}
		}
	}
}
