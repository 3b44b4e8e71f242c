/*
 * Record of a synchronisation endpoint with name, URL, comment, iFrequencySec, an inactive flag
 * and the time of the last success, loadable by position.
 */
package jalrenix.base;

import java.util.Date;

public final class BaseSynchronisationUrl extends BaseObjectWithChilds {
	
	public String sName;
	public String sUrl;
	public String sComment;
	public int iFrequencySec;
	public boolean bIsInactive;
	public Date dateLastSuccess;
	
	private static final long serialVersionUID=1245092995L;
	
	public static BaseSynchronisationUrl getBaseSynchronisationUrl(final int iPos) throws Exception {
		return (BaseSynchronisationUrl)new BaseSynchronisationUrl().getObject(iPos);
	}
	
	
}
