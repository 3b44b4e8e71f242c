package jalrenix.base.actions;

import sellefen.gui.GuiContainer;
import sellefen.gui.IDesignable;
import sellefen.gui.IGuiContainer;
import sellefen.gui.IGuiTable;
import sellefen.gui.IGuiTableRenderer;
import sellefen.gui.IGuiTree;

import jalrenix.base.client.BaseExplorer;

import java.awt.Component;

/**
 * Renderer of the row menu. Ids below iMaxId are tree items and are drawn as in the explorer; ids
 * from iMaxId upward are the menu commands, drawn with their names.
 */
class BaseActionShowTree$16 implements IGuiTableRenderer {
    final BaseActionShowTree$1$MenuProvider menuProvider;
    private final int iMaxId;
    private final int iShowLinkedId;
    private final int iShowSecondaryLinkedId;
    private final int iAddLinkedId;
    private final int iAddSecondaryLinkedId;
    private final int iChangeBackgroundId;
    private final int iAddAsShortcutId;
    private final int iAddAsAttributeShortcutId;
    private final int iLockWindowId;
    private final int iExportToExcelId;
    private final int iHighlightUnreadId;
    private final int iMarkAsReadId;
    private final int iMarkAsUnreadId;
    private final int iResetColumnsId;
    private final int iSaveAttachmentId;
    private final int iShowInSeparateWindowId;
    private final int iHideTitleId;
    private final int iResetFilterId;
    private final int iCopyToClipboardId;

    BaseActionShowTree$16(BaseActionShowTree$1$MenuProvider provider, IGuiTree menuTable, int maxId, int showLinkedId,
            int showSecondaryLinkedId, int addLinkedId, int addSecondaryLinkedId, int changeBackgroundId,
            int addAsShortcutId, int addAsAttributeShortcutId, int lockWindowId, int exportToExcelId,
            int highlightUnreadId, int markAsReadId, int markAsUnreadId, int resetColumnsId, int saveAttachmentId,
            int showInSeparateWindowId, int hideTitleId, int resetFilterId, int copyToClipboardId) {
        menuProvider = provider;
        iMaxId = maxId;
        iShowLinkedId = showLinkedId;
        iShowSecondaryLinkedId = showSecondaryLinkedId;
        iAddLinkedId = addLinkedId;
        iAddSecondaryLinkedId = addSecondaryLinkedId;
        iChangeBackgroundId = changeBackgroundId;
        iAddAsShortcutId = addAsShortcutId;
        iAddAsAttributeShortcutId = addAsAttributeShortcutId;
        iLockWindowId = lockWindowId;
        iExportToExcelId = exportToExcelId;
        iHighlightUnreadId = highlightUnreadId;
        iMarkAsReadId = markAsReadId;
        iMarkAsUnreadId = markAsUnreadId;
        iResetColumnsId = resetColumnsId;
        iSaveAttachmentId = saveAttachmentId;
        iShowInSeparateWindowId = showInSeparateWindowId;
        iHideTitleId = hideTitleId;
        iResetFilterId = resetFilterId;
        iCopyToClipboardId = copyToClipboardId;
    }

    @Override
    public void render(IGuiContainer panRow, IGuiTable guiTable, int iId) {
        if (iId < iMaxId) {
            BaseExplorer.getExplorerTree().getRenderer().render(panRow, guiTable, iId);
            return;
        }
        try {
            String sText = getText(iId);
            // the icon cell and the image of the name cell stay empty for commands
            Component[] arChilds = panRow.getComponents();
            for (int i = 0; i < arChilds.length; i++) {
                IGuiContainer cont = (IGuiContainer) arChilds[i];
                cont.assignImage("");
                cont.setText("sName".equals(((IDesignable) cont).getName()) ? sText : "");
            }
            GuiContainer.translateRecursively(panRow);
        } catch (Exception ex) {
            BaseExplorer.showStatus(ex);
        }
    }

    /**
     * Name of a menu command; the switches show what a click will do.
     */
    private String getText(int iId) throws Exception {
        BaseActionShowTree showTree = menuProvider.showTree;
        if (iId == iShowLinkedId) {
            return "Show linked";
        } else if (iId == iShowSecondaryLinkedId) {
            return "Show linked (columns)";
        } else if (iId == iAddLinkedId) {
            return "Add linked";
        } else if (iId == iAddSecondaryLinkedId) {
            return "Add linked (columns)";
        } else if (iId == iChangeBackgroundId) {
            return "Change background";
        } else if (iId == iAddAsShortcutId) {
            return "Add as 'shortcut'";
        } else if (iId == iAddAsAttributeShortcutId) {
            return "Add attribute as 'shortcut'";
        } else if (iId == iLockWindowId) {
            return ((IDesignable) showTree.getTree().getParentInternalWindow()).getLocked() ? "Unlock" : "Lock";
        } else if (iId == iExportToExcelId) {
            return "Export (Excel)";
        } else if (iId == iCopyToClipboardId) {
            return "Copy to clipboard";
        } else if (iId == iHighlightUnreadId) {
            return "Highlight unread " + (showTree.ad.bHighlightUnreadRows ? "off" : "on");
        } else if (iId == iMarkAsReadId) {
            return "Mark as read";
        } else if (iId == iMarkAsUnreadId) {
            return "Mark as unread";
        } else if (iId == iResetColumnsId) {
            return "Reset columns";
        } else if (iId == iSaveAttachmentId) {
            return "Save attachments";
        } else if (iId == iShowInSeparateWindowId) {
            return "Show in separate window";
        } else if (iId == iHideTitleId) {
            return showTree.isTitleVisible() ? "Hide title" : "Show title";
        } else if (iId == iResetFilterId) {
            return "Reset filter";
        }
        return "";
    }
}
