/*
 * Adjusts a new attribute before the add form shows it. Edits and copies keep only the inherited
 * preparation.
 */
package jalrenix.base.actions;

import jalrenix.base.BaseAttribute;
import jalrenix.base.BaseTreeItem;

public class BaseActionAddAttribute extends BaseActionAddEdit
{
  protected void prepareObjectToShow(Object ojectToShow) throws Exception
  {
    super.prepareObjectToShow(ojectToShow);

    if (isEdit() || isCopy()) return;

    BaseAttribute attr = (BaseAttribute)ojectToShow;
    // Only a positive tree item position is replaced through BaseTreeItem.getManagableIdFromChild.
    if (attr.iTreeItemPos > 0)
    {
      attr.iTreeItemPos = BaseTreeItem.getManagableIdFromChild(attr.iTreeItemPos);
    }
  }
}
