/*
 * Listens for changes to BaseRelationalTemplateColumn records. After the inherited handling of
 * each add or update, it passes the changed positions to BaseTreeItemListener.updateOrder together
 * with the field name iRelationalTemplatePos. Deletes get only the inherited handling.
 */
package jalrenix.base.server;

public class BaseRelationalTemplateColumnListener extends BaseObjectWithChildsListener {

	public BaseRelationalTemplateColumnListener() throws Exception {
		super(loadTemplateColumnClass());
	}
	static Class templateColumnClass;

	/**
	 * Resolves the record class by name and caches it; a missing class is rethrown as
	 * NoClassDefFoundError.
	 */
	private static Class loadTemplateColumnClass() {
		Class c = templateColumnClass;
		if (c == null) {
			try {
				c = Class.forName("jalrenix.base.BaseRelationalTemplateColumn");
			} catch (ClassNotFoundException e) {
				throw new NoClassDefFoundError(e.getMessage());
			}
			templateColumnClass = c;
		}
		return c;
	}
	
	public void addedObjects(int[] positions) throws Exception {
		super.addedObjects(positions);
		updateOrder(positions);
	}
	
	public void updatedObjects(int[] positions, Object[] arNewValues, String sFieldsSetToDefault) throws Exception {
		super.updatedObjects(positions, arNewValues, sFieldsSetToDefault);
		updateOrder(positions);
	}

	private void updateOrder(int[] positions) throws Exception {
		BaseTreeItemListener.updateOrder(db, positions, "iRelationalTemplatePos");
	}
}
