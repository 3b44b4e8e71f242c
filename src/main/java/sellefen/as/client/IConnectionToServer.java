/*
 * Declares how byte arrays are sent to a server: asynchronously, with an optional completion
 * processor, or synchronously returning bytes, plus flush.
 */
package sellefen.as.client;

import sellefen.util.IProcessorWithoutReturn;

public interface IConnectionToServer {
	public void sendToServerAsynchron(byte[] x);
	public void sendToServerAsynchron(byte[] x, final IProcessorWithoutReturn prozReturn);
	public byte[] sendToServerSynchron(byte[] x) throws Exception;
	public void flush() throws Exception;
}
