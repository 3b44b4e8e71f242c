package jalrenix.base;

/**
 * A custom Url assigned to a system object (TreeItem or class)
 */
public final class BaseTreeItemUrl extends BaseObjectWithChilds {

	public String sClassname;
	public int iTreeItemPos;
	public int iSynchronisationURLPos;

	private static final long serialVersionUID = 1387996900L;
	
	public static BaseTreeItemUrl getBaseTreeItemUrl(int iPos) throws Exception {
		return (BaseTreeItemUrl)new BaseTreeItemUrl().getObject(iPos);
	}
}
