package jalrenix.base.server;

/**
 * Keeps sibling order under iParentPos after each insert or update through
 * BaseTreeItemListener.updateOrder, on top of the inherited property handling.
 */
public class BaseWebElementListener extends BaseWebElementPropertyListener{

    public BaseWebElementListener(Class cl)throws Exception{
        super(cl);
    }

    public void addedObjects(int[] positions) throws Exception {
        super.addedObjects(positions);
        updateOrder(positions);
    }

    public void updatedObjects(int[] positions, Object[] arNewValues, String sFieldsSetToDefault) throws Exception {
        super.updatedObjects(positions, arNewValues, sFieldsSetToDefault);
        updateOrder(positions);
    }

    private void updateOrder(int[] positions) throws Exception{
        BaseTreeItemListener.updateOrder(db,positions,"iParentPos");
    }
}
