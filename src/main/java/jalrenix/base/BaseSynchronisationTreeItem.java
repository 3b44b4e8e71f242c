/*
 * Record tying a tree item position to a synchronisation URL position, with receive and send
 * flags, processor and filter class names and a reserve count, loadable by position.
 */
package jalrenix.base;

public final class BaseSynchronisationTreeItem extends BaseObjectWithChilds {
	
	public int iTreeItemPos;
	public int iSynchronisationURLPos;
	public boolean bReceive;
	public boolean bSend;
	public String sProcessorClass;
	public String sFilterClass;
	public int iReserveCount;
	
	private static final long serialVersionUID=1317374965L;
	
	public static BaseSynchronisationTreeItem getBaseSynchronisationTreeItem(final int iPos) throws Exception {
		return (BaseSynchronisationTreeItem)new BaseSynchronisationTreeItem().getObject(iPos);
	}
	
	
	
}
