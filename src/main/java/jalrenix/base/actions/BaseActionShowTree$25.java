/*
 * Handles mouse presses and releases on a column header label of the tree view. On release, the
 * popup trigger and the Shift, Control and Alt keys choose one of four actions: open the attribute
 * editor, toggle the filter row, add or edit the column's renderer, or run a search on the
 * column's field. Afterwards, if the pointer or the label moved horizontally since mousePressed,
 * the gesture counts as a resize or drag. It then reports the new width, rebuilds the column order
 * string from the header labels' x positions and recreates the tree. mousePressed must run first
 * to record the start point and label location.
 */
package jalrenix.base.actions;

import sellefen.gui.GuiContainer;
import sellefen.gui.IGuiContainer;
import sellefen.util.Compiler;
import sellefen.util.ThreadsPool;
import sellefen.util.VectorOfObjects;

import jalrenix.base.BaseAttribute;
import jalrenix.base.BaseRenderer;
import jalrenix.base.BaseTreeItem;
import jalrenix.base.client.BaseExplorer;

import java.awt.Component;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Hashtable;

class BaseActionShowTree$25 extends MouseAdapter {
  /**
   * Set by mousePressed together with pressLocation; while either is null the resize and drag
   * branch in mouseReleased is skipped.
   */
  private Point pressPosition;
  private Point pressLocation;
  /**
   * Time of the last accepted release, compared against the current time to drop releases that
   * come too soon after it.
   */
  private transient long lLastClick;

  final BaseActionShowTree actionShowTree;
  private final IGuiContainer headerLabel;
  private final BaseAttribute attr;
  private final BaseActionSetFilter actionFliter;
  private final int iAttrPos;
   BaseActionShowTree$25(BaseActionShowTree actionShowTree0, IGuiContainer headerLabel0, BaseAttribute attr0, BaseActionSetFilter actionFliter0, int iAttrPos0) {
    actionShowTree = actionShowTree0;
    headerLabel = headerLabel0;
    attr = attr0;
    actionFliter = actionFliter0;
    iAttrPos = iAttrPos0;

    pressPosition = null;
    pressLocation = null;
  }

  public void mousePressed(MouseEvent e) {
    pressPosition = e.getPoint();
    pressLocation = headerLabel.getLocation();
  }

  public void mouseReleased(MouseEvent e) {
    // ignore releases that follow the previous one within 500 ms
    if(Math.abs(ThreadsPool.currentTimeMillis() - lLastClick) <= 500) {
      return;
    }
    lLastClick = ThreadsPool.currentTimeMillis();
      
    try {
      // The key-driven actions need a set field name and a non-null filter action, but the resize
      // and drag handling further down runs either way.
      if(Compiler.isSet(attr.sFieldName)
          && actionFliter != null) {
        if(GuiContainer.isPopupTrigger()) {
          // The popup trigger with both Shift and Control held opens the editor only when an
          // edit-attribute action id is configured and this attribute's position is positive; any
          // other popup trigger toggles the filter row instead.
          if(BaseActionShowTree.iEditAttributeActionId > 0
              && iAttrPos > 0
              && GuiContainer.isShiftDown()
              && GuiContainer.isControlDown()) {
            BaseActionAddEdit editAction;
            // A new instance of the configured edit action gets this attribute position as its
            // single selected id, and the explorer tree selection moves to that action before it
            // runs.
            editAction = (BaseActionAddEdit)BaseTreeItem.getTreeItem(BaseActionShowTree.iEditAttributeActionId).getNewClassInstance();
            editAction.selIds = new int[] {iAttrPos};
            BaseExplorer.getExplorerTree().setSelectedId(BaseActionShowTree.iEditAttributeActionId);
            editAction.run();
          }
          else {
            // Set before toggleFilterRow so the toggle works with this label as the focused
            // header.
            actionShowTree.headerLabelWithFocus = headerLabel;
            actionShowTree.toggleFilterRow();
          }
        }
        else if(GuiContainer.isControlDown()
            && !GuiContainer.isAltDown()) {
          int iId;

          // Control without Alt adds or edits a renderer for this attribute; only a positive
          // returned id rebuilds the tree, so zero or a negative id leaves it unchanged.
          iId = BaseRenderer.addOrEditRenderer(actionShowTree.iActionItemId, attr.getId());
          if(iId > 0) {
            actionShowTree.recreateTree();
          }
        }
        else if(GuiContainer.isShiftDown()) {
          int[] arSelIds;

          // With Shift held, a search runs whose table is keyed by the field name; its inner table
          // holds a new instance of the shown class, the selected tree ids and the field name
          // under fixed keys.
          arSelIds = BaseActionShowTree.getSelectedTreeIds(actionShowTree.iManagableId, true,true);
          {
            Hashtable ht;

            ht = new Hashtable();
            Hashtable ht1;

            ht1 = new Hashtable();
            ht1.put("",actionShowTree.classOfObjects.newInstance());
            ht1.put(".",arSelIds);
            ht1.put("sys f",attr.sFieldName);
            ht.put(attr.sFieldName,ht1);

            actionShowTree.doSearch(true, ht,false);
          }
        }
      }

      // A horizontal change in either the pointer position or the label location since the press
      // means the column was resized or dragged.
      if(pressPosition != null
          && pressLocation != null
          && (e.getPoint().x != pressPosition.x
          || headerLabel.getLocation().x != pressLocation.x)) {
        // The width is raised to at least 2 pixels before it is reported.
        if(headerLabel.getSize().width < 2) {
          headerLabel.setSize(2,headerLabel.getSize().height);
        }

        int iWidthToAdd;

        iWidthToAdd = 0;
        // A visible linked second attribute adds 10 pixels to the reported width, so a 90-pixel
        // label reports 100.
        if(attr.iLinkedSecondAttributePos > 0) {
          if(!attr.bHideSecondAttributeInList) {
            iWidthToAdd = 10;
          }
        }

        actionShowTree.onHeaderWidthChange(attr, headerLabel.getSize().width + iWidthToAdd);

        if(attr.sFieldName != null) {
          VectorOfObjects vecSortedChilds;
          boolean bShifted;

          vecSortedChilds = new VectorOfObjects();

          // Sibling labels that map to an attribute are insertion-sorted by ascending x, with ties
          // placed after existing entries; x values 120, 0, 60 end up ordered 0, 60, 120.
          if(headerLabel.getParent() != null) {
            Component[] arChilds;

            arChilds = headerLabel.getParent().getComponents();
            for(int i=0; i < arChilds.length; i++) {
              if(actionShowTree.htHeaderLabelWithAttribute.containsKey(arChilds[i])) {
                int iPosToInsert;

                iPosToInsert = 0;
                for(int j=0; j < vecSortedChilds.size(); j++) {
                  if(arChilds[i].getLocation().x < ((Component)vecSortedChilds.elementAt(j)).getLocation().x) {
                    break;
                  }
                  iPosToInsert++;
                }
                vecSortedChilds.insertElement(arChilds[i],iPosToInsert);
              }
            }
          }

          // the column order is kept only if some column was moved out of its original order
          bShifted = false;
          // Rebuilt as field names each followed by ";", in left-to-right order, with each name
          // added at most once.
          actionShowTree.ad.sColumnOrder = "";
          for(int i=0; i < vecSortedChilds.size(); i++) {
            BaseAttribute curAttr;

            curAttr = (BaseAttribute)actionShowTree.htHeaderLabelWithAttribute.get(vecSortedChilds.elementAt(i));
            if(curAttr != null && Compiler.isSet(curAttr.sFieldName)) {
              // bShifted becomes true once a column's iOrder is lower than that of the label to
              // its left, for example orders 1, 3, 2 on screen; after the first true it is not
              // checked again.
              if(i > 0
                  && actionShowTree.ad.sColumnOrder.indexOf(new StringBuffer(String.valueOf(curAttr.sFieldName)).append(";").toString()) == -1) {
                if(!bShifted) {
                  BaseAttribute previousAttr;

                  previousAttr = (BaseAttribute)actionShowTree.htHeaderLabelWithAttribute.get(vecSortedChilds.elementAt(i-1));
                  if(previousAttr != null) {
                    bShifted = curAttr.iOrder < previousAttr.iOrder;
                  }
                }
              }
              if(actionShowTree.ad.sColumnOrder.indexOf(new StringBuffer(String.valueOf(curAttr.sFieldName)).append(";").toString()) == -1) {
                actionShowTree.ad.sColumnOrder = new StringBuffer(String.valueOf(actionShowTree.ad.sColumnOrder)).append(curAttr.sFieldName).append(";").toString();
              }
            }
          }
          if(!bShifted) {
            actionShowTree.ad.sColumnOrder = "";
          }

        }
        // The tree is recreated after any horizontal move, even when the attribute has no field
        // name.
        actionShowTree.recreateTree();
      }
    }
    catch(Exception ex) {
      // Any exception from the actions or the layout work is shown in the status bar rather than
      // thrown.
      BaseExplorer.showStatus(ex);
    }
  }

 }
