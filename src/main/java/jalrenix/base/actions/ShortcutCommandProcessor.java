/*
 * Executes the commands chosen for one shortcut window, each identified by the text of its menu
 * entry. Construction rebuilds the window and attaches a release listener that copies properties
 * between shortcuts. process first saves the descriptor's bounds, then matches the command by
 * equality or by prefix. It edits fields of the descriptor and usually rebuilds the window so the
 * change shows. Any exception from a command is caught and shown in the status line instead of
 * propagating.
 */
package jalrenix.base.actions;

import sellefen.gui.DesignerGuiFrame;
import sellefen.gui.GuiContainer;
import sellefen.gui.GuiTextComponent;
import sellefen.gui.IDesignable;
import sellefen.gui.IGuiContainer;
import sellefen.gui.IGuiTextComponent;
import sellefen.gui.MessageBox;
import sellefen.util.IProcessorWithoutReturn;
import sellefen.util.ObjectSerializer;
import sellefen.util.ThreadsPool;
import sellefen.util.VectorOfObjects;

import jalrenix.base.BaseProperty;
import jalrenix.base.BaseRenderer;
import jalrenix.base.BaseTreeItem;
import jalrenix.base.BaseUser;
import jalrenix.base.client.BaseExplorer;

import java.awt.Color;
import java.io.File;
import java.util.Hashtable;

/**
 * Processing of commands for shortcut configuration
 */
class ShortcutCommandProcessor implements IProcessorWithoutReturn {
    /**
     * Descriptor edited by every command; it is also handed to the release adapter and to the
     * layout watcher created here, so they see the same changes.
     */
    private final BaseActionShowTree.ShortcutDescriptor desc;

    ShortcutCommandProcessor(final BaseActionShowTree.ShortcutDescriptor descriptor) throws Exception {
        this.desc = descriptor;
        descriptor.recreateWindow();
        // The listener is added after recreateWindow so that it is attached to the components of
        // the rebuilt base panel.
        GuiContainer.addListenerRecursively(descriptor.panBase, new ShortcutReleaseAdapter(this, descriptor));
    }

    public void process(final Object object) {
        try {
            // Runs before every command, so the current bounds are in the descriptor before any
            // command copies, serializes or rebuilds it.
            desc.saveBounds();

            // The first three commands must match exactly; the rest match by prefix, so an entry
            // may carry extra text after its command word.
            if (object.equals("Delete")) {
                desc.delete();
            }
            else
            if (object.equals("Rename")) {
                final String sName = MessageBox.getInput("Name", BaseExplorer.getExplorerTree(), desc.sName);
                if (sName != null) {
                    desc.sName = sName;
                    desc.recreateWindow();
                }
            }
            else
            if (object.equals("Send copy")) {
                String sName = MessageBox.getInput("User");
                if (sName != null && sName.trim().length() > 0) {
                    // get all users belonging to entered user and which can login
                    int[] arUserPos = new BaseUser().getChildPos(new int[] { BaseUser.getUserId(sName) }, true);
                    // The refined search runs only when the expansion returned more than one
                    // position; a single user is used as returned.
                    if (arUserPos.length > 1) {
                        //get (sub)users which can be logged
                        final Hashtable ht = new Hashtable();
                        ht.put("", new BaseUser()); //search in users
                        ht.put(".", arUserPos); //search from these users
                        ht.put("sys f", "iParentPos"); //search for these parent positions
                        final Hashtable htChild = new Hashtable();
                        htChild.put("", new BaseUser()); //search in users
                        htChild.put(".", arUserPos); //search from these users
                        htChild.put("..", ht); //search in this hashtable
                        htChild.put("sys c", "..!"); //with not in (find childs)
                        arUserPos = BaseExplorer.getDbConn().search(htChild);
                    }
                    final Object[] arUsers = new BaseUser().getObjects(arUserPos);
                    //show message to whom shortcut will be sent
                    sName = "";
                    // Builds the comma-separated recipient list for the final status, e.g. two
                    // users give "a,b".
                    for (int i = 0; i < arUserPos.length; i++) {
                        sName += (i > 0 ? "," : "") + ((BaseUser) arUsers[i]).sName;
                    }
                    //add shortcut to properties of entered users
                    final int[] arPropPos = BaseProperty.searchProperties("shortcut1", arUserPos, 0);
                    final Object[] arProp = new BaseProperty().getObjects(arPropPos);
                    for (int i = 0; i < arUserPos.length; i++) {
                        BaseProperty prop = (BaseProperty) arProp[i];
                        VectorOfObjects vecDesc = new VectorOfObjects();
                        // A property with no bytes starts an empty list; otherwise the stored
                        // descriptor array is deserialized and the copy is appended, so the
                        // recipient's existing shortcuts are kept.
                        if (prop.arBytes != null) {
                            vecDesc.addElements((Object[]) new ObjectSerializer().deserializeObject(prop.arBytes));
                        }
                        BaseActionShowTree.ShortcutDescriptor copyDesc = (BaseActionShowTree.ShortcutDescriptor) new ObjectSerializer().getCopy(desc); //make a copy to erase link between shortcuts
                        // E.g. a shortcut "Mail" sent by user admin arrives as "Mail (admin)".
                        copyDesc.sName += " (" + BaseUser.getUser(BaseExplorer.getLoggedUserId()).sName + ")"; //add user from which shortcut was sent
                        vecDesc.addElement(copyDesc);
                        prop.arBytes = new ObjectSerializer().serializeObject(vecDesc.getArray());
                    }
                    // All properties are written in one call after the loop, so nothing is stored
                    // if building any copy throws.
                    BaseExplorer.getDbConn().updateArray(arProp, arPropPos, "arBytes", false);
                    BaseExplorer.showStatus(object + " complete (User: " + sName + ")");
                    return;
                }
            }
            else
            if (((String) object).startsWith("Shortcut")) {
                // The prompt shows the current key character, or nothing when none is set
                // (chShortcut 0).
                final String s = MessageBox.getInput("Ctrl+", desc.win, desc.chShortcut > 0 ? desc.chShortcut + "" : "");
                if (s != null) {
                    // The old binding is removed before any change, so clearing the input or
                    // entering a new key does not leave the previous key bound.
                    GuiContainer.removeKeyboardShortcut(desc.chShortcut); //remove this shortcut if it exists
                    if (s.length() == 0) {
                        if (desc.chShortcut > 0) {
                            BaseExplorer.showStatus("Shortcut deleted (Ctrl+" + desc.chShortcut + ")");
                            desc.chShortcut = 0;
                        }
                    }
                    else {
                        // Only the first character is used, e.g. input "Mail" binds 'M', and the
                        // status line shows Ctrl+m.
                        desc.chShortcut = s.charAt(0);
                        desc.addKeyboardShortcut();
                        BaseExplorer.showStatus("Shortcut added (Ctrl+" + s.toLowerCase().charAt(0) + ")");
                    }
                }
            }
            else
            if (((String) object).startsWith("Image path")) {
                // If no image is loaded, the user is asked whether to delete the image; declining
                // leaves everything as it was. A new image replaces only the bytes, while deletion
                // clears both the bytes and image before the rebuild.
                byte[] ar = BaseActionChangeBackgroundImage.loadImage();
                if (ar != null || MessageBox.messageConfirmed("Delete image path?")) {
                    desc.arImageBytes = ar == null ? null : ar; //don't destroy original image (only if new is loaded)
                    if (desc.arImageBytes == null) {
                        desc.image = null; //set ONLY if image will be deleted
                    }
                    desc.recreateWindow();
                }
            }
            else
            if (((String) object).startsWith("Linked with tree item")) {
                // The confirmation text adds the selected item's name in parentheses, left empty
                // when the item has none. Declining clears any existing link.
                final int iId = BaseActionShowTree.getSelectedManagableItemId();
                String sMessage = BaseTreeItem.getTreeItem(iId).sName;
                sMessage = object.toString() + " (" + (sMessage == null ? "" : sMessage) + ")";
                if (MessageBox.messageConfirmed(sMessage)) {
                    desc.iLinkedTreeItemPos = iId;
                    BaseExplorer.showStatus(sMessage);
                }
                else {
                    desc.iLinkedTreeItemPos = 0; //remove link
                }
            }
            else
            if (((String) object).startsWith("Lock") || ((String) object).startsWith("Unlock")) {
                // Toggles the lock and applies the new state to the shortcut window, to the open
                // windows of trees listed in arShowTreeItemPos, and to child shortcuts that have
                // no children of their own.
                desc.bIsLocked = !desc.bIsLocked;

                ((IDesignable) desc.win).setLocked(desc.bIsLocked);

                //lock tree windows if they are linked with shortcut
                if (desc.arShowTreeItemPos != null) {
                    for (int i = 0; i < desc.arShowTreeItemPos.length; i++) {
                        final BaseActionShowTree action = BaseActionShowTree.getAction(BaseTreeItem.getManagableIdFromChild(desc.arShowTreeItemPos[i]));
                        if (action != null && action.getTree().getParentInternalWindow() != null) {
                            ((IDesignable) action.getTree().getParentInternalWindow()).setLocked(desc.bIsLocked);
                        }
                    }
                }
                //lock shortcuts if exists
                if (desc.arChildDescriptors != null) {
                    for (int i = 0; i < desc.arChildDescriptors.length; i++) {
                        if (desc.arChildDescriptors[i].arChildDescriptors == null) {
                            desc.arChildDescriptors[i].setLocked(desc.bIsLocked);
                        }
                    }
                }
                BaseExplorer.showStatus("\"" + object + "\" complete");
            }
            else
            if (((String) object).startsWith("Rollover")) {
                desc.bIsRollOver = !desc.bIsRollOver;
                BaseExplorer.showStatus("\"" + object + "\" complete");
            }
            else
            if (((String) object).startsWith("Show without")) {
                // Searches a new instance of the managed item's class. The current child ids are
                // passed only when the tree shows some, and the saved filter takes precedence over
                // the saved selected ids as the comparison set.
                final BaseActionShowTree actionShowTree = BaseActionShowTree.getAction(desc.iManagableId);
                final int[] arCurIds = actionShowTree.getTree().getChildIds(0, true, false);
                final Hashtable ht = new Hashtable();
                ht.put("", BaseTreeItem.getTreeItem(desc.iManagableId).getNewClassInstance());
                if (arCurIds.length > 0) {
                    ht.put(".", arCurIds); //include current ids
                }
                ht.put("..", desc.htFilter == null ? desc.arSelIds : desc.htFilter);
                ht.put("sys c", "..!"); //get all items not contained in current state
                actionShowTree.doSearch(true, ht, true);
            }
            else
            if (((String) object).startsWith("Show borders") || ((String) object).startsWith("Hide borders")) {
                desc.bIsBorderVisible = !desc.bIsBorderVisible;
                desc.panBase.setBorderVisible(desc.bIsBorderVisible);
            }
            else
            if (((String) object).startsWith("Change fonts")) {
                // The dialog is pre-filled with the label's current font as text, and the edited
                // text is turned back into a font for the rebuild.
                final String sNewFont = MessageBox.getInput("Font", MessageBox.getDefaultOwner(), GuiTextComponent.getStringFromFont(desc.labName.getFont()));
                if (sNewFont != null) {
                    desc.font = GuiTextComponent.getFontFromString(sNewFont);
                    desc.recreateWindow();
                }
            }
            else
            if (((String) object).startsWith("Change foreground")) {
                // A null colour from changeColor leaves the descriptor and window unchanged; the
                // same holds for the background command.
                final Color c = GuiTextComponent.changeColor(desc.panBase, desc.panBase.getForeground(), GuiContainer.COLOR_OF_FOREGROUND);
                if (c != null) {
                    desc.colForeground = c;
                    desc.recreateWindow();
                }
            }
            else
            if (((String) object).startsWith("Change background")) {
                final Color c = GuiTextComponent.changeColor(desc.panBase, desc.panBase.getBackground(), Color.white);
                if (c != null) {
                    desc.colBackground = c;
                    desc.recreateWindow();
                }
            }
            else
            if (((String) object).startsWith("Save view")) {
                // "Save view" must be tested before the plain "Save" prefix below, which would
                // also match it.
                BaseActionShowTree.fillViewToShortcut(desc);
                BaseExplorer.showStatus("\"" + object + "\" complete");
            }
            else
            if (((String) object).startsWith("Text left") || ((String) object).startsWith("Text right")) {
                desc.bIsTextRightAlligned = !desc.bIsTextRightAlligned;
                desc.recreateWindow();
            }
            else
            if (((String) object).startsWith("Edit renderer")) {
                // The id returned by the renderer editor replaces the stored one, and the window
                // is rebuilt even if the id is unchanged.
                desc.iRendererId = BaseRenderer.addOrEditRenderer(desc.iRendererId, 0);
                desc.recreateWindow();
            }
            else
            if (((String) object).startsWith("Edit processor")) {
                // The chosen file is reduced to a class name, and the window is rebuilt only if
                // the name differs; cancelling instead offers to remove an existing processor.
                String sNewProcessorClass = MessageBox.getInputFile(desc.sProcessorClass, "Processor class");
                if (sNewProcessorClass != null) {
                    sNewProcessorClass = sellefen.util.Compiler.getClassName(sNewProcessorClass);
                    if (desc.sProcessorClass == null || !desc.sProcessorClass.equals(sNewProcessorClass)) {
                        desc.sProcessorClass = sNewProcessorClass;
                        desc.recreateWindow();
                    }
                }
                else {
                    if (desc.sProcessorClass != null && MessageBox.messageConfirmed("Remove processor?")) {
                        desc.sProcessorClass = null;
                        desc.recreateWindow();
                    }
                }
            }
            else
            if (((String) object).startsWith("Change transparency")) {
                final String sPercent = MessageBox.getInput("Transparency %", ""+desc.iTransparencyPercent);
                if (sellefen.util.Compiler.isSet(sPercent)) {
                    // Input is parsed as a double, truncated and clamped to 0..100, e.g. "150"
                    // gives 100, "-5" gives 0 and "42.7" gives 42. Non-numeric text throws and is
                    // reported by the outer catch.
                    final int iNewPercent = Math.min(100, Math.max(0, (int) Double.parseDouble(sPercent)));
                    desc.iTransparencyPercent = iNewPercent;
                    desc.recreateWindow();
                }
            }
            else
            if (((String) object).startsWith("Skip translation") || ((String) object).startsWith("Translate")) {
                desc.bSkipTranslation = !desc.bSkipTranslation;
                desc.recreateWindow();
            }
            else
            if (((String) object).startsWith("Edit URL")) {
                final IGuiTextComponent tc = GuiTextComponent.createTextComponent();
                tc.setMode((byte) 2);
                String sUrl = MessageBox.getInput("Edit URL", MessageBox.getDefaultOwner(), desc.sUrl, tc, null);
                if (sUrl != null) {
                    if (sUrl.length() > 0) {
                        // An existing local path becomes a command, e.g. on Windows C:\docs
                        // becomes cmd C:/docs; any other text, including an empty string, is
                        // stored as entered.
                        try {
                            if (new File(sUrl).exists()) {
                                sUrl = "cmd " + sUrl;
                                sUrl = sUrl.replace(File.separatorChar, '/');
                            }
                        }
                        catch (Exception e) {} //does not matter - url is not local directory
                    }
                    desc.sUrl = sUrl;
                    desc.recreateWindow();
                }
            }
            else
            if (((String) object).startsWith("Edit layout")) {
                // The adapters are passed to DesignEditWatcher, which removes them and switches
                // design mode off when editing ends.
                final DesignerGuiFrame.ResiseAdapter adapterText = new DesignerGuiFrame.ResiseAdapter(
                        2, 2, desc.labName);
                final DesignerGuiFrame.ResiseAdapter adapterImage = new DesignerGuiFrame.ResiseAdapter(
                        2, 2, desc.panImage);

                //determine clicked container
                final IGuiContainer lastClickedContainer = (IGuiContainer) GuiContainer.getLastMousePressedEvent().getComponent();

                //lock window while its text and image are designed
                ((IDesignable) desc.win).setLocked(true);
                desc.labName.addListener(adapterText);
                desc.panImage.addListener(adapterImage);
                ((GuiContainer) desc.labName).setDesignMode(true);
                ((GuiContainer) desc.panImage).setDesignMode(true);

                // Polled every 100 ms until a click in another internal window ends the edit.
                ThreadsPool.addPeriodicRunnable(new DesignEditWatcher(this, lastClickedContainer, desc, adapterText, adapterImage), 100L);
            }
            else
            if (((String) object).startsWith("Save")) {
                desc.bAddOrEditSave = true;
            }
            else
            if (((String) object).startsWith("Skip save")) {
                desc.bAddOrEditSave = false;
            }
            else
            if (((String) object).startsWith("Copy to clipboard")) {
                // Stores a reference to this descriptor, not a copy, so later edits to it are also
                // seen through copiedDesc.
                BaseActionShowTree.ShortcutDescriptor.copiedDesc = desc;
            }
        }
        catch (final Exception ex) {
            BaseExplorer.showStatus(ex);
        }
    }
}
