/*
 * Handles a chosen entry of a row's popup menu. It compares the menu id with the ids captured at
 * construction and runs the matching command, such as opening a linked search, exporting, marking
 * rows read, resetting columns or saving attachments to disk. Ids below iMaxId are tree items, and
 * the fixed command ids are only checked when iId is at or above it. While a command runs, the
 * source shows the wait cursor, and the finally block restores it; an Exception is reported
 * through the explorer status instead of propagating. A handled entry closes the owner's popup
 * menu, and an unhandled entry without children toggles that row's expansion instead.
 */
package jalrenix.base.actions;

import sellefen.db.client.DatabaseConnection;
import sellefen.gui.GuiContainer;
import sellefen.gui.GuiPopupMenu;
import sellefen.gui.GuiTable;
import sellefen.gui.GuiTableAdapter;
import sellefen.gui.IDesignable;
import sellefen.gui.IGuiContainer;
import sellefen.gui.IGuiTable;
import sellefen.gui.IGuiTree;
import sellefen.gui.MessageBox;
import sellefen.util.HandledException;
import sellefen.util.VectorOfObjects;

import jalrenix.base.BaseAttribute;
import jalrenix.base.BaseObjectWithChilds;
import jalrenix.base.BaseTreeItem;
import jalrenix.base.client.BaseExplorer;

import java.awt.Color;
import java.awt.Cursor;
import java.io.File;
import java.io.IOException;
import java.util.Hashtable;

class BaseActionShowTree$17 extends GuiTableAdapter {
    /**
     * Supplies the view (showTree), the menu owner and the selected-attribute lookup that the
     * branches of onAction use.
     */
    final BaseActionShowTree$1$MenuProvider menuProvider;
    /**
     * Boundary between the two kinds of id: any id below it goes into the tree item branch, so a
     * command id below it would never match its branch.
     */
    private final int iMaxId;
    /**
     * Keyed by boxed Integer tree item id; a value is either one BaseAttribute or a BaseAttribute
     * array, and an id with a value triggers a linked search instead of a plain open.
     */
    private final Hashtable htIdWithSecondaryLinkedAttr;
    private final int iManagableId;
    private final int iChangeBackgroundId;
    private final int iAddAsShortcutId;
    private final int iAddAsAttributeShortcutId;
    private final int iLockWindowId;
    private final int iExportToExcelId;
    private final int iCopyToClipboardId;
    private final int iActionItemId;
    private final int iHighlightUnreadId;
    private final int iMarkAsReadId;
    private final int iMarkAsUnreadId;
    private final int iResetColumnsId;
    private final int iSaveAttachmentId;
    /**
     * Attributes whose value holds an attachment file name; saving walks each of them for every
     * selected object.
     */
    private final VectorOfObjects vecAttributesWithAttachment;
    private final int iShowInSeparateWindowId;
    private final int iHideTitleId;
    private final int iResetFilterId;

    /**
     * Values are stored as given and not checked; if two ids were equal, the earlier branch in
     * onAction's else-if chain would win.
     */
    BaseActionShowTree$17(BaseActionShowTree$1$MenuProvider provider, int maxId, Hashtable idWithSecondaryLinkedAttr,
            int managableId, int changeBackgroundId, int addAsShortcutId, int addAsAttributeShortcutId,
            int lockWindowId, int exportToExcelId, int copyToClipboardId, int actionItemId, int highlightUnreadId,
            int markAsReadId, int markAsUnreadId, int resetColumnsId, int saveAttachmentId,
            VectorOfObjects attributesWithAttachment, int showInSeparateWindowId, int hideTitleId, int resetFilterId) {
        menuProvider = provider;
        iMaxId = maxId;
        htIdWithSecondaryLinkedAttr = idWithSecondaryLinkedAttr;
        iManagableId = managableId;
        iChangeBackgroundId = changeBackgroundId;
        iAddAsShortcutId = addAsShortcutId;
        iAddAsAttributeShortcutId = addAsAttributeShortcutId;
        iLockWindowId = lockWindowId;
        iExportToExcelId = exportToExcelId;
        iCopyToClipboardId = copyToClipboardId;
        iActionItemId = actionItemId;
        iHighlightUnreadId = highlightUnreadId;
        iMarkAsReadId = markAsReadId;
        iMarkAsUnreadId = markAsUnreadId;
        iResetColumnsId = resetColumnsId;
        iSaveAttachmentId = saveAttachmentId;
        vecAttributesWithAttachment = attributesWithAttachment;
        iShowInSeparateWindowId = showInSeparateWindowId;
        iHideTitleId = hideTitleId;
        iResetFilterId = resetFilterId;
    }

    @Override
	public void onAction(IGuiTable table, int iId, IGuiContainer source) {
        try {
            // Predefined cursor 3 is the AWT wait cursor; the finally block resets it even after
            // an early return or an exception.
            source.setCursor(Cursor.getPredefinedCursor(3));
            boolean bHandled = false;
            if (iId < iMaxId) {
                BaseTreeItem treeItem = BaseTreeItem.getTreeItem(iId);
                // A tree item that is not an action leaves bHandled false, so a plain entry falls
                // through to the expansion toggle at the end.
                if (treeItem.isAction()) {
                    BaseExplorer.getExplorerTree().setSelectedId(iId);
                    BaseAttribute[] arLinked = null;
                    Object linked = htIdWithSecondaryLinkedAttr.get(new Integer(iId));
                    // Turning a single attribute into a one-element array lets one loop build the
                    // criteria for both shapes of map value.
                    if (linked instanceof BaseAttribute)
                        arLinked = (new BaseAttribute[] { (BaseAttribute) linked });
                    else if (linked instanceof BaseAttribute[])
                        arLinked = (BaseAttribute[]) linked;
                    if (arLinked != null && arLinked.length > 0) {
                        Hashtable htSearch = new Hashtable();
                        int iLinkedItemPos = 0;
                        // Each linked attribute adds one criteria table; addCriteria gets false
                        // for the first one and true for every one after it.
                        for (int iAttr = 0; iAttr < arLinked.length; iAttr++) {
                            Hashtable htCriteria = new Hashtable();
                            htCriteria.put("",
								  menuProvider.showTree.classOfObjects
								      .newInstance());
                            htCriteria.put
								(".", BaseActionShowTree
								   .getSelectedTreeIds
								 (iManagableId, true,
								  true));
                            htCriteria.put("sys f", arLinked[iAttr].sFieldName);
                            BaseAttribute linkedAttr = arLinked[iAttr].getLinkedAttribute();
                            // iLinkedItemPos and the htSearch entry for the class instance are
                            // overwritten on each pass, so with linked attributes on items 5 and
                            // then 7 the search runs on item 7.
                            iLinkedItemPos = linkedAttr.iTreeItemPos;
                            htSearch.put("", BaseTreeItem.getTreeItem(iLinkedItemPos).getNewClassInstance());
                            String sKey = DatabaseConnection.getFreeKey(".", htSearch);
                            htSearch.put(sKey, htCriteria);
                            DatabaseConnection.addCriteria(htSearch, sKey, iAttr > 0);
                        }
                        // The search runs once, after the loop has added the criteria for every
                        // linked attribute.
                        BaseActionShowTree.getAction(iLinkedItemPos).doSearch(true, htSearch, false);
                    } else
                        ((GuiTable) BaseExplorer.getExplorerTree()).onAction(iId, source);
                    bHandled = true;
                }
            } else if (iId == iChangeBackgroundId) {
                // The arguments are the tree, the view's colour property position, the current
                // background and white; focus and a full redraw follow so every row shows the new
                // colour.
                BaseActionAddEdit.changeColor(menuProvider.showTree.getTree(),
							      menuProvider.showTree.ad.iColorPropertyPos,
							      menuProvider.showTree.getTree().getBackground(), Color.white);
                menuProvider.showTree.getTree().requestFocus();
                menuProvider.showTree.getTree().redrawAllRows();
                bHandled = true;
            } else if (iId == iAddAsShortcutId) {
                menuProvider.showTree.addShortcut();
                bHandled = true;
            } else if (iId == iAddAsAttributeShortcutId) {
                // A result of 0 or less adds nothing, but the entry still counts as handled and
                // the menu closes.
                int iAttributePos = menuProvider.getSelectedAttributeId(iManagableId);
                if (iAttributePos > 0) {
                    BaseActionShowTree.ShortcutDescriptor descriptor
                        = menuProvider.showTree.createShortcurDescriptor(0, 0);
                    descriptor.iAttributePos = iAttributePos;
                    descriptor.bIsBackgroundElement = true;
                    BaseAttribute attribute = BaseAttribute.getAttribute(iAttributePos);
                    // Confirmation is only asked for a linked attribute from another tree item; if
                    // the user declines, the descriptor is added without a linked attribute.
                    if (attribute.iLinkedAttributePos > 0) {
                        BaseAttribute linkedAttribute = attribute.getLinkedAttribute();
                        if (linkedAttribute.iTreeItemPos != attribute.iTreeItemPos)
                            if (MessageBox.messageConfirmed("You have selected a linked attribute. "
							    + "Do you want to continue with selection of attribute from '"
							    + BaseTreeItem.getTreeItem(linkedAttribute.iTreeItemPos).sName + "'?")) {
                                descriptor.iLinkedAttributePos
								    = menuProvider.getSelectedAttributeId(linkedAttribute.iTreeItemPos);
                                // Picking no attribute from the linked item returns before
                                // bHandled is set, so the menu stays open; the cursor is still
                                // reset in finally.
                                if (descriptor.iLinkedAttributePos == 0)
                                    return;
                            }
                    }
                    BaseActionShowTree.addShortcut(descriptor);
                }
                bHandled = true;
            } else if (iId == iLockWindowId) {
				// Flips the lock flag of the internal window holding the tree; the cast assumes
				// that window implements IDesignable.
				IDesignable designable = (IDesignable) menuProvider.showTree.getTree().getParentInternalWindow();
                designable.setLocked(!designable.getLocked());
                bHandled = true;
            } else if (iId == iExportToExcelId || iId == iCopyToClipboardId) {
                int[] arSelectedIds = menuProvider.showTree.tree.getSelectedIds(true);
                // An empty selection throws HandledException, which the catch below shows as a
                // status message.
                if (arSelectedIds.length == 0)
                    throw new HandledException(BaseActionAddEdit.getNoSelectionMessage
                                               (BaseTreeItem.getTreeItem(iManagableId).sName));
                if (iId == iExportToExcelId) {
                    // For a positive managable id, the selected objects are loaded asynchronously
                    // and tableListener, when set, gets a rendering call before the export.
                    if (iManagableId > 0) {
                        BaseExplorer.getDbConn().loadObjectsAsynchron
							    (BaseTreeItem.getTreeItem(iManagableId).getRepresentedClass(), arSelectedIds);
                        if (menuProvider.showTree.tableListener != null)
                            menuProvider.showTree.tableListener.rendering(menuProvider.showTree.getTree(), arSelectedIds);
                    }
                    // Holding Control or Shift while choosing the entry exports to CSV instead,
                    // after selecting iActionItemId in the explorer tree.
                    if (GuiContainer.isControlDown() || GuiContainer.isShiftDown()) {
                        BaseExplorer.getExplorerTree().setSelectedId(iActionItemId);
                        new BaseActionExportToCSV().run();
                    } else
                        BaseActionShowTree.exportToExcel(menuProvider.showTree.getTree());
                } else
                    ((GuiTable) menuProvider.showTree.tree).copyToClipboard();
                bHandled = true;
            } else if (iId == iHighlightUnreadId) {
                // Only the flag is toggled here, and no redraw is requested.
                menuProvider.showTree.ad.bHighlightUnreadRows = !menuProvider.showTree.ad.bHighlightUnreadRows;
                bHandled = true;
            } else if (iId == iMarkAsReadId) {
                menuProvider.showTree.ad.setIsRead(menuProvider.showTree.tree.getSelectedIds(), true);
                bHandled = true;
            } else if (iId == iMarkAsUnreadId) {
                menuProvider.showTree.ad.setIsRead(menuProvider.showTree.tree.getSelectedIds(), false);
                bHandled = true;
            } else if (iId == iResetColumnsId) {
                // The changed column ids and the stored column order are cleared first, so
                // recreateTree rebuilds without them.
                if (menuProvider.showTree.actionSelCol != null)
                    menuProvider.showTree.actionSelCol.getChangedAttrIds().clear();
                if (menuProvider.showTree.ad != null)
                    menuProvider.showTree.ad.sColumnOrder = null;
                menuProvider.showTree.recreateTree();
                bHandled = true;
            } else if (iId == iSaveAttachmentId) {
                // The menu is closed before the folder dialog opens, and the shared closing step
                // below closes it again.
                GuiPopupMenu.closeMenu(menuProvider.owner);
                int[] arSelectedIds = menuProvider.showTree.tree.getSelectedIds(true);
                if (arSelectedIds.length == 0)
                    throw new HandledException(BaseActionAddEdit.getNoSelectionMessage
                                               (BaseTreeItem.getTreeItem(iManagableId).sName));
                String sFolder = MessageBox.getInputFile("", "Save to folder");
                // If no folder is given, nothing is saved and no count is shown, but the entry
                // still counts as handled.
                if (sellefen.util.Compiler.isSet(sFolder)) {
                    // A trailing separator lets file names be appended directly: folder /tmp/out
                    // becomes /tmp/out/, and file a.pdf maps to /tmp/out/a.pdf.
                    if (!sFolder.endsWith(File.separator))
                        sFolder = new StringBuffer().append(sFolder).append(File.separatorChar)
                                              .toString();
                    // arObjects is read with the same index as arSelectedIds, one object per
                    // selected id.
                    Object[] arObjects = ((BaseObjectWithChilds) BaseTreeItem.getTreeItem(iManagableId)
					  .getNewClassInstance()).getObjects(arSelectedIds);
                    int iSaved = 0;
                    // Attributes form the outer loop and objects the inner one, so 2 attachment
                    // attributes and 3 selected objects give up to 6 files.
                    for (int iAttr = 0; iAttr < vecAttributesWithAttachment.size(); iAttr++) {
                        BaseAttribute attribute
                            = (BaseAttribute) vecAttributesWithAttachment.elementAt(iAttr);
                        for (int iObj = 0; iObj < arSelectedIds.length; iObj++) {
                            BaseObjectWithChilds obj
                                = (BaseObjectWithChilds) arObjects[iObj];
                            String sFileName = (String) attribute.getValue(obj);
                            // Objects whose attribute holds no file name are skipped.
                            if (sellefen.util.Compiler.isSet(sFileName)) {
                                byte[] arBytes
				    = obj.getAttachmentBytes
					(attribute.sFieldName);
                                String sPath = new StringBuffer().append(sFolder)
							       .append(sFileName).toString();
                                // A file is written only if it has bytes and its resolved path
                                // stays inside the folder; anything else is skipped without being
                                // counted.
                                if (arBytes != null && arBytes.length > 0 && isInsideFolder(sFolder, sPath)) {
                                    sellefen.util.Compiler.writeFile(sPath,
								       arBytes);
                                    iSaved++;
                                }
                            }
                        }
                    }
                    // The plural follows the count: 1 gives "1 attachment saved", and 0 or 2 give
                    // "0 attachments saved" and "2 attachments saved".
                    BaseExplorer.showStatus(new StringBuffer().append(iSaved)
						.append(" attachment").append((iSaved == 1 ? "" : "s"))
						.append(" saved").toString());
                }
                bHandled = true;
            } else if (iId == iShowInSeparateWindowId) {
                // Opens the selected rows in a new view: a fresh instance from iActionItemId's
                // tree item, initialised for this view's managable id and searching only the
                // selected ids.
                BaseActionShowTree separateAction
                    = ((BaseActionShowTree)
                       BaseTreeItem.getTreeItem(iActionItemId).getNewClassInstance());
                separateAction.initAction(menuProvider.showTree.getManagableId(), iActionItemId);
                Hashtable htSearch = new Hashtable();
                htSearch.put("", BaseTreeItem.getTreeItem(iManagableId).getNewClassInstance());
                htSearch.put(".", menuProvider.showTree.getTree().getSelectedIds(true));
                // The sort order is copied before doSearch so the new view shows the rows in the
                // same order.
                separateAction.getTree().setSortedBy(menuProvider.showTree.getTree().getSortedBy());
                separateAction.doSearch(true, htSearch, true);
                bHandled = true;
            } else if (iId == iHideTitleId) {
                menuProvider.showTree.setTitleVisible(!menuProvider.showTree.isTitleVisible());
                bHandled = true;
            } else if (iId == iResetFilterId) {
                menuProvider.showTree.clearFilter();
                bHandled = true;
            }
            if (bHandled) {
                GuiPopupMenu.closeMenu(menuProvider.owner);
                // Only fixed commands report completion, using the entry's text; a tree item id
                // closes the menu without a status message.
                if (iId >= iMaxId)
                    BaseExplorer.showStatus(new StringBuffer().append("'").append(source.getText())
								.append("' complete").toString());
            } else if (source.getComponentCount() == 0)
                // a plain entry without submenu toggles its expansion
                ((IGuiTree) table).setExpanded(iId, !((IGuiTree) table).getExpanded(iId), false);
        } catch (Exception ex) {
            // This is also where the HandledException for an empty selection turns into a status
            // message.
            BaseExplorer.showStatus(ex);
        } finally {
            source.setCursor(Cursor.getDefaultCursor());
        }
    }

    /**
     * Both paths are resolved by getCanonicalPath, which removes ".." segments; the trailing
     * separator on the base keeps /tmp/outer from counting as inside /tmp/out, and a name such as
     * ../x.pdf resolves outside the folder and gives false.
     */
    private static boolean isInsideFolder(String sFolder, String sPath) throws IOException {
        String sBase = new File(sFolder).getCanonicalPath();
        if (!sBase.endsWith(File.separator))
            sBase = sBase + File.separator;
        return new File(sPath).getCanonicalPath().startsWith(sBase);
    }
}
