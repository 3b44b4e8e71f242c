package sellefen.rmi.server;

/**
 * Gives the object a remote call runs on. The RMI class name "provider&param" names the
 * provider class before '&' and passes the text after it as sParam.
 */
public interface IRMIObjectInstanceProvider {
	public Object getObjectInstance(String sParam) throws Exception;
}
