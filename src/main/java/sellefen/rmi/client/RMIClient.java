package sellefen.rmi.client;

import sellefen.as.client.ConnectionToServer;
import sellefen.as.client.IConnectionToServer;
import sellefen.util.Compiler;
import sellefen.util.HandledException;
import sellefen.util.IProcessorWithoutReturn;
import sellefen.util.ObjectSerializer;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.util.Hashtable;

/**
 * Every call, callSynchron and callAsynchron overload funnels into either callSynchron(String,
 * Object[]) or callAsynchronWithReply. Both build the message with getRMIBytes and hand it to the
 * connection. Replies pass through getObjectFromReply and ckeckInvokationResult, which turn
 * failures reported by the server into thrown exceptions. Instances come only from the cache
 * behind getRmiClient.
 */
public final class RMIClient implements IRMIClient {
	
	/**
	 * Set only by the constructor; every send, flush and getConnection goes through it.
	 */
	private transient IConnectionToServer connection;
	/**
	 * Written as the first field of every message this client builds.
	 */
	private transient String sClassName;
	/**
	 * Cache from key string to client, filled by both getRmiClient methods; entries are only
	 * added, never removed. Hashtable synchronizes each get and put on its own.
	 */
	private static final Hashtable htKeyWithRMIClients = new Hashtable();
	/**
	 * Prefix of a reply string that reports a server failure; ckeckInvokationResult strips it and
	 * throws the remainder.
	 */
	public static final String EXCEPTION_HEADER = "SYS_EXCEPTION:";
	
	/**
	 * Private, so clients are created only through getRmiClient, which caches them.
	 */
	private RMIClient(IConnectionToServer connection, String sClassNameWithParams) throws Exception {
		this.connection = connection;
		sClassName = sClassNameWithParams;
	}
	
	/**
	 * Serialization runs on the caller's thread, so encoding errors are thrown from here; the
	 * reply is decoded later by the wrapper.
	 */
	public void callAsynchronWithReply(String sFunctionName, Object[] functionParams, IProcessorWithoutReturn replyProcessor) throws Exception {
		connection.sendToServerAsynchron(getRMIBytes(sClassName, sFunctionName, functionParams), new ReplyProcessorWrapper(replyProcessor));
	}

	/**
	 * Decodes an asynchronous reply before passing it on. Any failure, including an exception
	 * reported by the server, goes to ConnectionToServer's default processor, not to
	 * replyProcessor.
	 */
	private class ReplyProcessorWrapper implements IProcessorWithoutReturn {
			
		private IProcessorWithoutReturn replyProcessor;
		
		ReplyProcessorWrapper(IProcessorWithoutReturn replyProcessor) {
			this.replyProcessor = replyProcessor;
		}
		
		public void process(Object o) {
			try {
				// The connection must deliver raw reply bytes; any other object fails this cast
				// and is reported like every other error.
				o = getObjectFromReply((byte[]) o);
				// With a null processor the reply is still decoded, so server errors from
				// callAsynchron, which passes null, are still reported.
				if (replyProcessor != null) {
					replyProcessor.process(o);
				}
			} catch (Exception ex) {
				ConnectionToServer.getDefaultProcessor().process(ex);
			}
		}
		
	}
	
	public void callAsynchron(String sFunctionName) throws Exception {
		callAsynchron(sFunctionName, new Object[0]);
	}

	/**
	 * An array argument becomes the parameter list itself, not a single parameter; see getParam.
	 */
	public void callAsynchron(String sFunctionName, Object functionParam) throws Exception {
		callAsynchron(sFunctionName, getParam(functionParam));
	}

	public void callAsynchron(String sFunctionName, Object functionParam1, Object functionParam2) throws Exception {
		callAsynchron(sFunctionName, new Object[] {functionParam1, functionParam2});
	}
	
	public void callAsynchron(String sFunctionName, Object functionParam1, Object functionParam2, Object functionParam3) throws Exception {
		callAsynchron(sFunctionName, new Object[] {functionParam1, functionParam2, functionParam3});
	}

	/**
	 * Passes no reply processor; ReplyProcessorWrapper still checks the reply for errors.
	 */
	public void callAsynchron(String sFunctionName, Object[] functionParams) throws Exception {
		callAsynchronWithReply(sFunctionName, functionParams, null);
	}
	
	public Object callSynchron(String sFunctionName) throws Exception {
		return callSynchron(sFunctionName, new Object[0]);
	}

	public Object callSynchron(String sFunctionName, Object functionParam) throws Exception {
		return callSynchron(sFunctionName, getParam(functionParam));
	}

	public Object callSynchron(String sFunctionName, Object functionParam1, Object functionParam2) throws Exception {
		return callSynchron(sFunctionName, new Object[] {functionParam1, functionParam2});
	}
	
	public Object callSynchron(String sFunctionName, Object functionParam1, Object functionParam2, Object functionParam3) throws Exception {
		return callSynchron(sFunctionName, new Object[] {functionParam1, functionParam2, functionParam3});
	}
	
	public Object callSynchron(String sFunctionName, Object functionParam1, Object functionParam2, Object functionParam3, Object functionParam4) throws Exception {
		return callSynchron(sFunctionName, new Object[] {functionParam1, functionParam2, functionParam3, functionParam4});
	}
	
	/**
	 * The bytes returned by sendToServerSynchron go through getObjectFromReply, so a
	 * server-reported failure is thrown here.
	 */
	public Object callSynchron(String sFunctionName, Object[] functionParams) throws Exception {
		return getObjectFromReply(connection.sendToServerSynchron(getRMIBytes(sClassName, sFunctionName, functionParams)));
	}
	
	/**
	 * Spreads any Object[] into the parameter list, including subtype arrays such as String[].
	 * Anything else, null included, is wrapped as one element. A resulting {null} later becomes
	 * zero parameters in getRMIBytes.
	 */
	private Object[] getParam(Object o) {
		return (o != null && o instanceof Object[]) ? (Object[]) o : new Object[] {o};
	}

	/**
	 * The key joins server, class name, user and password with '&'; for example S, C, U, P give
	 * "S&C&U&P", and a null part appears as "null". On a miss it opens a connection and goes
	 * through the other getRmiClient, so the client ends up cached under both keys.
	 */
	public static IRMIClient getRmiClient(String sServerNameWithPort, String sClassName, String sUserName, String sPassword) throws Exception {
		String sKey = new StringBuffer(String.valueOf(sServerNameWithPort)).append('&').append(sClassName).append('&').append(sUserName).append('&').append(sPassword).toString();
		Object o = htKeyWithRMIClients.get(sKey);
		if (o == null) {
			o = getRmiClient(ConnectionToServer.getConnectionToServer(sServerNameWithPort, sUserName, sPassword), sClassName);
			htKeyWithRMIClients.put(sKey, o);
		}
		return (IRMIClient) o;
	}
	
	/**
	 * The key is the connection's toString directly followed by the class name, so two connections
	 * share a client whenever those strings match.
	 */
	public static IRMIClient getRmiClient(IConnectionToServer connection, String sClassName) throws Exception {
		String sKey = new StringBuffer().append(connection).append(sClassName).toString();
		Object o = htKeyWithRMIClients.get(sKey);
		if (o == null) {
			o = new RMIClient(connection, sClassName);
			htKeyWithRMIClients.put(sKey, o);
		}
		return (IRMIClient) o;
	}
	
	public static Object getObjectFromReply(byte[] reply) throws Exception {
		// An empty reply means no result and yields null; a null array throws NullPointerException
		// here.
		if (reply.length == 0) {
			return null;
		}
		return ckeckInvokationResult(new ObjectSerializer().deserializeObject((byte[]) reply));
	}
	
	/**
	 * Checked in order. A string starting with EXCEPTION_HEADER becomes a HandledException with
	 * the prefix removed, so "SYS_EXCEPTION:no rows" throws with the message "no rows". An
	 * Exception object is rethrown as is. Anything else, null included, is returned.
	 */
	public static Object ckeckInvokationResult(Object oReply) throws Exception {
		if (oReply instanceof String && ((String) oReply).startsWith(EXCEPTION_HEADER)) {
			String s = (String) oReply;
			throw new HandledException(s.substring(EXCEPTION_HEADER.length()));
		}
		if (oReply instanceof Exception) {
			throw (Exception)oReply;
		}
		return oReply;
	}

	/**
	 * The server must read fields in this order: the class name and the function name as modified
	 * UTF strings, then one array holding each parameter serialized separately by
	 * ObjectSerializer. writeUTF fails when a string's encoded form exceeds 65535 bytes.
	 */
	public static byte[] getRMIBytes(String sClassName, String sFunctionName, Object[] functionParams) throws Exception {
		byte[] bytes = new byte[0];
		
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		ObjectOutputStream obout = new ObjectOutputStream(bout);
		obout.writeUTF(sClassName);
		// An unset name, such as the "" passed by the call overloads, is replaced by the name of
		// the first method on the stack outside this class.
		if (!Compiler.isSet(sFunctionName)) {
			sFunctionName = getCallerFunctionName();
		}
		obout.writeUTF(sFunctionName);
  	    // A null list and a list holding only null both become zero parameters; {null} sends none,
  	    // while {null, null} sends two.
  	    if (functionParams == null || (functionParams.length == 1 && functionParams[0] == null)) {
  	    	functionParams = new Object[0];
  	    }
		Object paramBytes[] = new Object[functionParams.length];
		for (int i = 0; i < paramBytes.length; i++) {
			paramBytes[i] = new ObjectSerializer().serializeObject(functionParams[i]);
		}

		obout.writeObject(paramBytes);
		obout.flush();

		bytes = bout.toByteArray();
		
		return bytes;
	}
	
	/**
	 * Delegates to the connection; what flushing does is decided by the IConnectionToServer
	 * implementation.
	 */
	public void flush() throws Exception {
		connection.flush();
	}
	
	//returns the name of the first method on the current thread's stack that lies outside this class
	static Class rmiClientClass;
	/**
	 * Index 2 skips the frames of getStackTrace and of this method. RMIClient frames such as call,
	 * callSynchron and getRMIBytes are then skipped as well, so a method loadData calling call(x)
	 * yields "loadData". If no outside frame exists, the result is "". The Class lookup runs once
	 * and is kept in rmiClientClass.
	 */
	private static String getCallerFunctionName() {
		StackTraceElement[] arStack = Thread.currentThread().getStackTrace();
		for (int i = 2; i < arStack.length; i++) {
			String className = arStack[i].getClassName();
			Class c = rmiClientClass;
			if (c == null) {
				try {
					c = Class.forName("sellefen.rmi.client.RMIClient");
				} catch (ClassNotFoundException e) {
					// Converted to an Error, which needs no throws clause on this method.
					throw new NoClassDefFoundError(e.getMessage());
				}
				rmiClientClass = c;
			}
			if (!className.equals(c.getName())) {
				return arStack[i].getMethodName();
			}
		}
		return "";
	}

	/**
	 * The function name is left empty so getRMIBytes names the remote function after the calling
	 * method; the call is always synchronous.
	 */
	public Object call() throws Exception {
		return call(new Object[0]);
	}
	
	public Object call(Object functionParam) throws Exception {
		return call(getParam(functionParam));
	}
	
	public Object call(Object functionParam1, Object functionParam2) throws Exception {
		return call(new Object[] {functionParam1, functionParam2});
	}

	public Object call(Object functionParam1, Object functionParam2, Object functionParam3) throws Exception {
		return call(new Object[] {functionParam1, functionParam2, functionParam3});
	}

	public Object call(Object functionParam1, Object functionParam2, Object functionParam3, Object functionParam4) throws Exception {
		return call(new Object[] {functionParam1, functionParam2, functionParam3, functionParam4});
	}

	/**
	 * Passing "" is what triggers the caller-name lookup in getRMIBytes.
	 */
	public Object call(Object[] functionParams) throws Exception {
		return callSynchron("", functionParams);
	}

	public IConnectionToServer getConnection() {
		return connection;
	}
	
}
