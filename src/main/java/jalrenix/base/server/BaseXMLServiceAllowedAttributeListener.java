/*
 * Extends the property listener so that every add or update, after the inherited handling,
 * recomputes the order of the changed positions by passing iXmlServicePos to
 * BaseTreeItemListener.updateOrder.
 */
package jalrenix.base.server;

public class BaseXMLServiceAllowedAttributeListener
extends BaseWebElementPropertyListener
{
	public BaseXMLServiceAllowedAttributeListener(Class cl)
	throws Exception
	{
		super(cl);
	}

	public void addedObjects(int[] positions)
	throws Exception
	{
		// The inherited handling runs first, so reordering sees the stored records.
		super.addedObjects(positions);
		this.updateOrder(positions);
	}
	
	public void updatedObjects(int[] positions, Object[] arNewValues, String sFieldsSetToDefault)
	throws Exception
	{
		super.updatedObjects(positions, arNewValues, sFieldsSetToDefault);
		this.updateOrder(positions);
	}
	
	private void updateOrder(int[] positions)
	throws Exception
	{
		BaseTreeItemListener.updateOrder(this.db, positions, "iXmlServicePos");
	}
}
