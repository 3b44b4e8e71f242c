/*
 * Record of one servlet call, linking servlet and IP setting positions to its creation time and
 * its request and response text.
 */
package jalrenix.base;

import java.util.Date;

public class BaseServletLog extends BaseObjectWithChilds {
	public int iServletPos;
	public int iBaseIPSettingPos;
	public Date dateCreated;
	public String sRequest;
	public String sResponse;
	
	private static final long serialVersionUID=1329909622L;
	
	public static BaseServletLog getBaseServletLog(final int iPos) throws Exception {
		return (BaseServletLog)new BaseServletLog().getObject(iPos);
	}
	
	
	
}
