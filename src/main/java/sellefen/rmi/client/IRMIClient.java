/*
 * Declares the remote-call surface that RMIClient implements. Each method names a server-side
 * function, supplies its parameters, and either returns the decoded result or sends without
 * waiting for a return value. In RMIClient the fixed-arity overloads pack their arguments into an
 * Object[] and then reach the array forms. The call variants take no function name; RMIClient
 * fills it in from the name of the calling method. flush and getConnection expose the underlying
 * IConnectionToServer.
 */
package sellefen.rmi.client;

import sellefen.as.client.IConnectionToServer;
import sellefen.util.IProcessorWithoutReturn;

public interface IRMIClient {
	
	/**
	 * Sends without returning a result. In RMIClient the reply is still decoded, and any
	 * server-reported error goes to the connection's default processor.
	 */
	public void callAsynchron(String sFunctionName, Object[] functionParams) throws Exception;

	public void callAsynchron(String sFunctionName) throws Exception;
	
	public void callAsynchron(String sFunctionName, Object functionParam) throws Exception;
	
	public void callAsynchron(String sFunctionName, Object functionParam1, Object functionParam2) throws Exception;

	public void callAsynchron(String sFunctionName, Object functionParam1, Object functionParam2, Object functionParam3) throws Exception;

	/**
	 * replyProcessor receives the decoded reply object; it may be null when only error reporting
	 * is wanted.
	 */
	public void callAsynchronWithReply(String sFunctionName, Object[] functionParams, IProcessorWithoutReturn replyProcessor) throws Exception;

	/**
	 * Returns the server function's result, or throws the exception that the server reported.
	 */
	public Object callSynchron(String sFunctionName, Object[] functionParams) throws Exception;
	
	public Object callSynchron(String sFunctionName, Object functionParam1) throws Exception;

	public Object callSynchron(String sFunctionName) throws Exception;
	
	public Object callSynchron(String sFunctionName, Object functionParam1, Object functionParam2) throws Exception;

	public Object callSynchron(String sFunctionName, Object functionParam1, Object functionParam2, Object functionParam3) throws Exception;

	public Object callSynchron(String sFunctionName, Object functionParam1, Object functionParam2, Object functionParam3, Object functionParam4) throws Exception;

	/**
	 * The function name is omitted; RMIClient uses the name of the method that made this call.
	 */
	public Object call(Object[] functionParams) throws Exception;
	
	public Object call(Object functionParam) throws Exception;
	
	public Object call() throws Exception;
		
	public Object call(Object functionParam1, Object functionParam2) throws Exception;

	public Object call(Object functionParam1, Object functionParam2, Object functionParam3) throws Exception;

	public Object call(Object functionParam1, Object functionParam2, Object functionParam3, Object functionParam4) throws Exception;

	public void flush() throws Exception;
	
	public IConnectionToServer getConnection();

}
