/*
 * Shows the objects of one managable tree item as a list window with sortable, resizable column
 * headers, and keeps one cached list action per managable id. Searches fill a hashtable from the
 * filter, sort and permissions, then refill the tree through the object hierarchy search. render
 * paints each row into BorderedControl cells and marks unread rows bold. ActionDescriptor carries
 * each user's list settings between client and server. ViewLoader restores and stores which lists
 * and shortcuts a user had open, and ShortcutDescriptor describes the desktop shortcut windows
 * made from selections, filters, dialogs, views or friends. Most registries are static hashtables
 * shared by every instance, so loadView clears and rebuilds them all.
 */
package jalrenix.base.actions;

import sellefen.db.client.DatabaseConnection;
import sellefen.db.client.IDatabase;
import sellefen.gui.DesignerGuiFrame;
import sellefen.gui.GuiCheckBox;
import sellefen.gui.GuiContainer;
import sellefen.gui.GuiPopupMenu;
import sellefen.gui.GuiTable;
import sellefen.gui.GuiTableAdapter;
import sellefen.gui.GuiTextComponent;
import sellefen.gui.GuiTree;
import sellefen.gui.IDesignable;
import sellefen.gui.IGuiContainer;
import sellefen.gui.IGuiTable;
import sellefen.gui.IGuiTableListener;
import sellefen.gui.IGuiTableRenderer;
import sellefen.gui.IGuiTextComponent;
import sellefen.gui.IGuiTree;
import sellefen.gui.ISelectionListener;
import sellefen.gui.MessageBox;
import sellefen.gui.ReportGuiFrame;
import sellefen.util.Compiler;
import sellefen.util.HandledException;
import sellefen.util.IPersistentParent;
import sellefen.util.IProcessorWithoutReturn;
import sellefen.util.ObjectSerializer;
import sellefen.util.Randomizer;
import sellefen.util.ThreadsPool;
import sellefen.util.VectorOfBooleans;
import sellefen.util.VectorOfIntegers;
import sellefen.util.VectorOfObjects;

import jalrenix.base.BaseAttribute;
import jalrenix.base.BaseAttributeType;
import jalrenix.base.BaseInitialSettings;
import jalrenix.base.BaseObjectWithChilds;
import jalrenix.base.BasePermission;
import jalrenix.base.BaseProperty;
import jalrenix.base.BaseRenderer;
import jalrenix.base.BaseRole;
import jalrenix.base.BaseTreeItem;
import jalrenix.base.BaseUser;
import jalrenix.base.client.BaseExplorer;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

/**
 * Each instance owns one list tree for one managable id. getAction creates and caches the
 * instance, initAction builds its window and listeners, doSearch refills it, and render paints its
 * rows as the tree's IGuiTableRenderer.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public class BaseActionShowTree implements Runnable, IGuiTableRenderer {

    // A list action item with this comment makes getAction set bExcludeChilds, so searches of that
    // list leave child objects out and its shortcuts take only the directly selected ids.
    private static final String EXCLUDE_CHILD_SUFFIX = "-c";
    // Registry of list actions keyed by managable id. getAction fills it and ViewLoader.loadView
    // clears it; the periodic read marker, saveView, fillViewToShortcut and recreateAllTrees all
    // iterate it.
    protected static Hashtable htManagableIdWithAction = new Hashtable();

    transient ActionDescriptor ad;
    protected transient Class classOfObjects;
    final transient IGuiTree tree = GuiTree.createTree();
    // Maps a parent managable id to a hashtable whose keys are the managable ids of classes that
    // extend it. initAction fills it when the represented class's superclass is an
    // IPersistentParent; showWindow and getVisibleActionRecursively read it.
    private static Hashtable htParentPosWithChildManagablePos = new Hashtable();
    // History of tree contents. Each entry is an array of the root's child ids object and the
    // expanded ids. iCurrentHistoryIndex is the slot saveToHistory writes next, and it is raised
    // after each search that changes the top-level ids.
    private transient VectorOfObjects vecHistory = new VectorOfObjects();
    transient int iCurrentHistoryIndex = 0;
    // Field name to attribute, where the first attribute registered for a name wins. render finds
    // the attribute of each row control by the control's name here.
    transient Hashtable htFieldNameWithAttribut = new Hashtable();
    // Header label component to its attribute. setFilterRowVisible reads it to place one filter
    // field under each label, and recreateTree clears it.
    transient Hashtable htHeaderLabelWithAttribute = new Hashtable();
    private transient String sTitle;
    transient int iManagableId;
    // Visible attributes that link to another managable. The rendering listener walks their link
    // chains to load the linked objects in bulk before rows are painted.
    private final transient VectorOfObjects vecLinkedAttr = new VectorOfObjects();
    // Managable id of the superclass's tree item when the class extends an IPersistentParent, else
    // 0. getParentManagableId falls back to iManagableId when this is 0.
    private transient int iParentManagableId = 0;
    private transient boolean bExcludeChilds = false;
    private transient IGuiContainer butHistoryBack = GuiContainer.createContainer();
    private transient IGuiContainer butHistoryForward = GuiContainer.createContainer();
    static VectorOfObjects vecShortcutDesc = new VectorOfObjects();
    // Negative cache for getAction: managable ids without a list action item are not looked up
    // again.
    private static Hashtable htNotExistingManagableIds = new Hashtable();
    static int iEditAttributeActionId = 0;
    // Tree item id of the edit action (comment -u) found among this managable's child items in
    // initAction. At 0, onTreeAction picks a child type's edit action or opens a new add/edit
    // action.
    private int iEditActionId = 0;
    // Conditioned permission ids of the list action. When the array is non-empty,
    // prepareSearchHashtable adds their conditions to every search.
    private transient int[] arConditionedPermissionIds = new int[0];
    // Attribute ids the logged user may see in this list; getAttributes loads them in this order.
    transient int[] arAttrIds;
    transient BaseActionSelectVisibleColumns actionSelCol = null;
    private transient BaseInitialSettings settings;
    // Attributes placed as columns by the last fillRowControls, in column order. It is also the
    // lock that keeps searches of one list from overlapping.
    private transient VectorOfObjects vecVisibleAttributes = new VectorOfObjects();
    // Set in initAction when the edit action may change iParentPos; DragAdapter allows dropping
    // rows onto rows only then.
    private transient boolean bParentEditAllowed = false;
    transient IGuiTableListener tableListener;
    transient IGuiTableListener menuTableListener;
    transient GuiPopupMenu.IMenuItemProvider menuProvider;
    // Row of text fields under the headers while the inline filter is shown, else null.
    private transient IGuiContainer filterRow;
    transient IGuiContainer headerLabelWithFocus;
    transient int iActionItemId;
    static ShortcutDescriptor descTemplate;
    static transient Hashtable htPathWithRunnable = new Hashtable();
    static boolean bSkipImage;

    // Per-user, per-list settings stored as properties of the managable item: sort column, column
    // widths, printable widths, color property position, column order, and the read positions used
    // to show unread rows in bold. On the server it is read from and written to BaseProperty. On
    // the client it is cached per action item id and exchanged over RMI.
    public static final class ActionDescriptor implements Serializable {

        private static final long serialVersionUID = 99248744708325L;
        private String sSortedBy;
        String sColumnWidth;
        String sPrintableWidth;
        int iColorPropertyPos;
        String sColumnOrder;
        private int[] arReadPositions;
        boolean bHighlightUnreadRows;
        /**
         * Set by render once highlighting was on, so every row keeps getting its font reset even
         * after highlighting is switched off.
         */
        private transient boolean bWasHighlighted;
        /**
         * Index is an object id and value whether that object was read. The field is transient, so
         * a descriptor received from the server arrives with null here and getDescriptor rebuilds
         * it from arReadPositions.
         */
        private transient VectorOfBooleans vecPosToIsRead = new VectorOfBooleans();
        /**
         * True when setIsRead changed a flag since the last save; save on the client rebuilds
         * arReadPositions only then.
         */
        private transient boolean bReadChanged;
        private static final String SORT_BY = "sortBy";
        /**
         * Saved settings are looked up by these stored strings, not by the constant names, so
         * changing the strings separates the code from values users already stored.
         */
        private static final String COLUMN_WIDTH = "unvisibleColumns";
        private static final String PRINTABLE_WIDTH = "hiddenColumns";
        private static final String COLOR = "col";
        private static final String COLUMN_ORDER = "colOrder";
        private static final String READ_POS = "readPos";

        /**
         * Client cache of descriptors keyed by action item id. loadDescriptors replaces it as a
         * whole and loadView clears it.
         */
        private static Hashtable htActionPosWithDescriptor = new Hashtable();

        /**
         * Does nothing for ids of 0 or below. On the server, the string settings are written as
         * properties, and the read positions are serialized into the readPos property, or cleared
         * to null when highlighting is off. A later getDescriptor then finds no positions, and the
         * client treats highlighting as off. On the client, the method first turns the read flags
         * into a list of read ids, then asks the server to run this same method asynchronously.
         */
        public static void save(int iManagableId, int iUserPos, ActionDescriptor ad) throws Exception {
            if (iManagableId > 0) {
                if (BaseExplorer.bIsRunningOnServer) {
                    BaseProperty.setPropertyValue(SORT_BY, ad.sSortedBy, iUserPos, iManagableId);
                    BaseProperty.setPropertyValue(COLUMN_WIDTH, ad.sColumnWidth, iUserPos, iManagableId);
                    BaseProperty.setPropertyValue(PRINTABLE_WIDTH, ad.sPrintableWidth, iUserPos, iManagableId);
                    BaseProperty.setPropertyValue(COLUMN_ORDER, ad.sColumnOrder, iUserPos, iManagableId);
                    // readPos holds bytes rather than a string, so it is located by position and
                    // updated field by field instead of through setPropertyValue.
                    int iPos = BaseProperty.searchProperty(READ_POS, iUserPos, iManagableId);
                    BaseProperty prop = new BaseProperty();
                    prop.arBytes = ad.bHighlightUnreadRows ? new ObjectSerializer().serializeObject(
                            ad.arReadPositions == null ? new int[0] : ad.arReadPositions) : null;
                    prop.update(iPos, "arBytes");
                } else {
                    if (ad.bReadChanged && ad.bHighlightUnreadRows) {
                        // Collects the ids whose flag is set. Example: flags false, true, false,
                        // true give arReadPositions {1, 3}.
                        VectorOfIntegers vec = new VectorOfIntegers();
                        for (int i = 0; i < ad.vecPosToIsRead.size(); i++) {
                            if (ad.vecPosToIsRead.elementAt(i)) {
                                vec.add(i);
                            }
                        }
                        ad.arReadPositions = vec.getArray();
                    }
                    // The descriptor travels as a serialized object, so only its non-transient
                    // fields reach the server.
                    BaseExplorer.getDbConn().getRMIClient(ActionDescriptor.class).callAsynchron(
                            "save",
                            new Integer(iManagableId),
                            new Integer(iUserPos),
                            ad);
                    // Cleared right after queuing the call, so the next save rebuilds the list
                    // only after further changes.
                    ad.bReadChanged = false;
                }
            }
        }

        /**
         * Returns an empty descriptor for ids of 0 or below. On the server, each setting is read
         * from properties of the managable that owns the action item. The stored read ids are
         * passed through the database's getUniqueExistingPositions for the represented class. On
         * the client, the server is asked once per action item and the answer is cached.
         */
        public static ActionDescriptor getDescriptor(int iActionItemId, int iUserPos) throws Exception {
            if (iActionItemId > 0) {
                if (BaseExplorer.bIsRunningOnServer) {
                    int iManagableId = BaseTreeItem.getManagableIdFromChild(iActionItemId);
                    ActionDescriptor ad = new ActionDescriptor();
                    ad.sColumnWidth = BaseProperty.getPropertyValue(COLUMN_WIDTH, iUserPos, iManagableId);
                    ad.sPrintableWidth = BaseProperty.getPropertyValue(PRINTABLE_WIDTH, iUserPos, iManagableId);
                    ad.sSortedBy = BaseProperty.getPropertyValue(SORT_BY, iUserPos, iManagableId);
                    ad.iColorPropertyPos = BaseProperty.searchProperty(COLOR, iUserPos, iManagableId);
                    ad.sColumnOrder = BaseProperty.getPropertyValue(COLUMN_ORDER, iUserPos, iManagableId);
                    byte[] arReadPosBytes = BaseProperty.getProperty(BaseProperty.searchProperty(READ_POS, iUserPos, iManagableId)).arBytes;
                    if (arReadPosBytes != null && arReadPosBytes.length > 0) {
                        ad.arReadPositions = IDatabase.Factory.getDatabase(BaseTreeItem.getTreeItem(iManagableId).getRepresentedClass()).getUniqueExistingPositions(
                                (int[]) new ObjectSerializer().deserializeObject(arReadPosBytes));
                    }
                    return ad;
                }
                ActionDescriptor desc = (ActionDescriptor) htActionPosWithDescriptor.get(new Integer(iActionItemId));
                if (desc == null) {
                    desc = (ActionDescriptor) BaseExplorer.getDbConn().getRMIClient(ActionDescriptor.class).
                            callSynchron(
                            "getDescriptor",
                            new Integer(iActionItemId),
                            new Integer(iUserPos));
                    htActionPosWithDescriptor.put(new Integer(iActionItemId), desc);
                }
                // A null vector marks a descriptor that came back from the server, since
                // deserialization leaves the transient field null. The flag vector is built once
                // here and arReadPositions is dropped, so later checks use only the vector.
                if (desc.vecPosToIsRead == null) {
                    desc.vecPosToIsRead = new VectorOfBooleans();
                    if (desc.arReadPositions != null) {
                        // Highlighting is not sent as a flag; it is switched on here whenever the
                        // server returned read positions.
                        desc.bHighlightUnreadRows = true;
                        desc.setIsRead(desc.arReadPositions, true);
                    }
                    desc.arReadPositions = null;
                }
                return desc;
            }
            return new ActionDescriptor();
        }

        /**
         * On the server, returns descriptors for every permitted action item whose class is this
         * class or a subclass, keyed by item id. On the client, starts that call asynchronously
         * and returns null at once. The whole cache is swapped in when the reply arrives, and a
         * null reply keeps the old cache.
         */
        public synchronized static Hashtable loadDescriptors(final int iUserId) throws Exception {
            if (BaseExplorer.bIsRunningOnServer) {
                Hashtable ht = new Hashtable();
                int[] arPermittedIds = new BasePermission().getPermittedTreeItemIds(iUserId);
                Object[] arItems = new BaseTreeItem().getObjects(arPermittedIds);
                for (int i = 0; i < arPermittedIds.length; i++) {
                    BaseTreeItem curItem = (BaseTreeItem) arItems[i];
                    if (curItem.isAction()) {
                        if (BaseActionShowTree.class.isAssignableFrom(curItem.getRepresentedClass())) {
                            ht.put(new Integer(arPermittedIds[i]), getDescriptor(arPermittedIds[i], iUserId));
                        }
                    }
                }
                return ht;
            } else {
                BaseExplorer.getDbConn().getRMIClient(ActionDescriptor.class).callAsynchronWithReply(
                        "loadDescriptors",
                        new Object[]{new Integer(iUserId)},
                        new IProcessorWithoutReturn() {

                            public void process(Object object) {
                                if (object != null) {
                                    htActionPosWithDescriptor = (Hashtable) object;
                                }
                            }
                        });
                return null;
            }
        }

        /**
         * Every row counts as read while highlighting is off. Otherwise an id beyond the vector's
         * size counts as unread. Example: with size 5, isRead(7) is false.
         */
        final boolean isRead(int iPos) {
            return !bHighlightUnreadRows || iPos < vecPosToIsRead.size() && vecPosToIsRead.elementAt(iPos);
        }

        /**
         * Grows the flag vector to fit the largest id, then sets each listed id and records any
         * actual change in bReadChanged. Example: an empty vector and ids {3, 7} give size 8,
         * flags 3 and 7 set, and bReadChanged true. Does nothing while highlighting is off.
         */
        void setIsRead(int[] arPos, boolean bIsRead) {
            if (bHighlightUnreadRows) {
                int iMaxPos = VectorOfIntegers.getMax(arPos);
                if (iMaxPos > 0 && iMaxPos >= vecPosToIsRead.size()) {
                    vecPosToIsRead.setSize(iMaxPos + 1);
                }
                for (int i = 0; i < arPos.length; i++) {
                    if (vecPosToIsRead.elementAt(arPos[i]) != bIsRead) {
                        bReadChanged = true;
                        vecPosToIsRead.setElementAt(bIsRead, arPos[i]);
                    }
                }
            }
        }
    }
    final KeyAdapter ka = new BaseActionShowTree$1(this);

    static {
        // Only the client runs these periodic jobs, each every 1000 ms.
        if (!BaseExplorer.bIsRunningOnServer) {
            // marks the rows selected since the last run as read
            ThreadsPool.addPeriodicRunnable(new Runnable() {

                public void run() {
                    try {
                        Enumeration e = htManagableIdWithAction.elements();
                        while (e.hasMoreElements()) {
                            BaseActionShowTree action = (BaseActionShowTree) e.nextElement();
                            // lLastSelectionChanged is set by the list's table listener and reset
                            // here before marking, so each selection change is marked once. The
                            // redraw lets render switch the marked rows to the normal font.
                            if (action.lLastSelectionChanged > 0 && action.ad != null && action.ad.bHighlightUnreadRows) {
                                action.lLastSelectionChanged = 0;
                                int[] arSelIds = action.getTree().getSelectedIds();
                                if (arSelIds.length > 0) {
                                    action.ad.setIsRead(arSelIds, true);
                                    action.getTree().redrawAllRows();
                                }
                            }
                        }
                    } catch (Exception ex) {
                        BaseExplorer.showStatus(ex);
                    }
                }
            }, 1000L);
            // loads the view after login, pings for friends and messages, applies sent shortcuts, autosaves
            ThreadsPool.addPeriodicRunnable(new BaseActionShowTree$2(), 1000L);
        }
    }

    // Lets the filter action clear its own state first and stops if it refuses. Then it empties
    // the tree, blanks each text field of the inline filter row, and runs a new search without
    // taking focus, which picks up the now empty filter.
    public void clearFilter() throws Exception {
        BaseActionSetFilter acFilter = BaseActionSetFilter.getAction(iManagableId);
        if (acFilter != null && !acFilter.clearFilter()) {
            return;
        }
        getTree().removeAllIds();
        if (filterRow != null) {
            Component[] arChilds = filterRow.getComponents();
            for (int j = 0; j < arChilds.length; j++) {
                if (arChilds[j] instanceof IGuiTextComponent) {
                    ((IGuiTextComponent) arChilds[j]).setText("");
                }
            }
        }
        doSearch(false);
    }

    // Restores and stores the per-user view: which lists are open, the shortcut windows and the
    // window positions. The positions of the visibility and shortcut properties are cached in
    // statics and reset whenever a different user position is passed.
    final static class ViewLoader {

        private static int iLastUserPos;
        private static int iLastVisibilityPropPos;
        private static int iLastShortcutPropPos;

        /**
         * The visibleLists property on managable 0 holds the open lists as managable ids separated
         * by spaces.
         */
        private static BaseProperty getVisibilityProperty(int iUserPos) throws Exception {
            checkLastUser(iUserPos);
            if (iLastVisibilityPropPos == 0) {
                iLastVisibilityPropPos = BaseProperty.searchProperty("visibleLists", iUserPos, 0);
            }
            return BaseProperty.getProperty(iLastVisibilityPropPos);
        }

        /**
         * Example: calls for user 5 and then user 8 drop both cached positions, so user 8's
         * properties are searched afresh; repeated calls for 8 reuse them.
         */
        private static void checkLastUser(int iUserPos) {
            if (iLastUserPos != iUserPos) {
                iLastVisibilityPropPos = 0;
                iLastShortcutPropPos = 0;
            }
            iLastUserPos = iUserPos;
        }

        private static BaseProperty getShortcutProperty(int iUserPos) throws Exception {
            checkLastUser(iUserPos);
            if (iLastShortcutPropPos == 0) {
                iLastShortcutPropPos = BaseProperty.searchProperty("shortcut", iUserPos, 0);
            }
            return BaseProperty.getProperty(iLastShortcutPropPos);
        }

        /**
         * Hides every open list and shortcut window and clears all registries first, so nothing
         * from the previous user remains. Order matters: descriptors are requested, the user's own
         * shortcuts replace any shown ones, role shortcuts are added and flagged as coming from a
         * role, positions load, and last each list named in the visibility property is searched so
         * its window opens.
         */
        static void loadView(int iUserPos) throws Exception {
            Enumeration e = htManagableIdWithAction.keys();
            while (e.hasMoreElements()) {
                Integer managableId = (Integer) e.nextElement();
                BaseActionShowTree action = (BaseActionShowTree) htManagableIdWithAction.get(managableId);
                if (action.getTree().getParentInternalWindow().isVisible()) {
                    action.getTree().getParentInternalWindow().setVisible(false);
                }
            }
            // With the registry empty, later getAction calls build fresh actions for the new user.
            htManagableIdWithAction.clear();
            ShortcutDescriptor[] ar = ShortcutDescriptor.getVisibleDescriptors();
            for (int i = 0; i < ar.length; i++) {
                ar[i].win.setVisible(false);
            }
            vecShortcutDesc.clear();
            ActionDescriptor.htActionPosWithDescriptor.clear();
            ShortcutDescriptor.htIdWithDescriptor.clear();
            ShortcutDescriptor.vecDescWithoutId.clear();
            // On the client this only starts the request; descriptors arriving later replace the
            // cache.
            ActionDescriptor.loadDescriptors(iUserPos);
            BaseProperty prop = getShortcutProperty(iUserPos);
            if (prop.arBytes != null) {
                ShortcutDescriptor.setVisibleDescriptors(prop.arBytes, false, false);
            }
            ShortcutDescriptor.setVisibleDescriptors(BaseRole.getShortcutsFromUserRoles(iUserPos), true, true);
            BaseExplorer.loadPositionProperties(iUserPos);
            prop = getVisibilityProperty(iUserPos);
            if (prop.sValue != null && prop.sValue.length() > 0) {
                try {
                    StringTokenizer st = new StringTokenizer(prop.sValue);
                    while (st.hasMoreTokens()) {
                        // A managable without a list action gives null and is skipped. A token
                        // that is not a number ends the loop through the catch, leaving the lists
                        // opened so far open.
                        BaseActionShowTree curAction = BaseActionShowTree.getAction(Integer.parseInt(st.nextToken()));
                        if (curAction != null) {
                            curAction.doSearch(false);
                        }
                    }
                } catch (Exception ex) {
                    BaseExplorer.showStatus(ex);
                }
            }
        }

        /**
         * Saves only users with a password set. For each user, every registered list saves its
         * column selection and descriptor. The ids of lists with visible windows are joined with
         * spaces into the visibility property, in hashtable order. The visible shortcuts not
         * coming from a role are serialized into the shortcut property. Example: visible lists 12
         * and 40 give "12 40" once the leading space is trimmed.
         */
        static void saveView(int[] arUserPos) throws Exception {
            Object[] arUsers = new BaseUser().getObjects(arUserPos);
            for (int i = 0; i < arUserPos.length; i++) {
                if (Compiler.isSet(((BaseUser) arUsers[i]).sPassword)) {
                    String sVisibleManagablePos = "";
                    Enumeration e = htManagableIdWithAction.keys();
                    while (e.hasMoreElements()) {
                        Integer managableId = (Integer) e.nextElement();
                        BaseActionShowTree action = (BaseActionShowTree) htManagableIdWithAction.get(managableId);
                        if (action.getTree().getParentInternalWindow().isVisible()) {
                            sVisibleManagablePos += " " + action.iManagableId;
                        }
                        if (action.actionSelCol != null) {
                            action.actionSelCol.save();
                        }
                        ActionDescriptor.save(managableId.intValue(), arUserPos[i], action.ad);
                    }
                    BaseProperty prop = getVisibilityProperty(arUserPos[i]);
                    prop.sValue = sVisibleManagablePos.trim();
                    prop.update("sValue");
                    prop = getShortcutProperty(arUserPos[i]);
                    ShortcutDescriptor[] ar = ShortcutDescriptor.getVisibleDescriptors();
                    VectorOfObjects vec = new VectorOfObjects();
                    for (int j = 0; j < ar.length; j++) {
                        if (!ar[j].bIsFromRole) {
                            vec.addElement(ar[j]);
                        }
                    }
                    prop.arBytes = new ObjectSerializer().serializeObject(vec.getArray());
                    prop.update("arBytes");
                    BaseExplorer.savePositionProperties(arUserPos[i]);
                }
            }
        }
    }

    // Keeps a shortcut linked to this managable shown only while a visible list for it, or for one
    // of its child managables, has a selected row, and hidden otherwise. Windows are touched only
    // when their state must change, and ids of 0 or below are ignored.
    static void updateLinkedShortcutsVisibility(int iManagableId) {
        if (iManagableId > 0) {
            for (int i = 0; i < vecShortcutDesc.size(); i++) {
                ShortcutDescriptor curDesc = (ShortcutDescriptor) vecShortcutDesc.elementAt(i);
                if (curDesc.iLinkedTreeItemPos == iManagableId && curDesc.win != null) {
                    boolean bMustBeVisible;
                    BaseActionShowTree action = getVisibleActionRecursively(iManagableId);
                    bMustBeVisible = action != null && action.getTree().getFirstSelectedId() > 0;
                    if (curDesc.win.isVisible()) {
                        if (!bMustBeVisible) {
                            curDesc.win.setVisible(false);
                        }
                    } else {
                        if (bMustBeVisible) {
                            curDesc.win.setVisible(true);
                        }
                    }
                }
            }
        }
    }

    public IGuiTree getTree() {
        return tree;
    }

    // Holding Ctrl and Shift while the columns are built drops the user's custom widths and column
    // order, so the defaults come back. Otherwise the widths changed by header resizing are passed
    // on.
    public void fillRowControls(IGuiTable table, Object[] arAttr, boolean bFillAllAttr) throws Exception {
        if (GuiContainer.isControlDown() && GuiContainer.isShiftDown()) {
            if (actionSelCol != null) {
                actionSelCol.getChangedAttrIds().clear();
            }
            if (ad != null) {
                ad.sColumnOrder = null;
            }
        }
        fillRowControls(table, arAttr, bFillAllAttr, actionSelCol == null ? null : actionSelCol.getChangedAttrIds());
    }

    // Reorders the attributes by the saved column order, then adds a row control and a header
    // label for each attribute that should show, placing each new column right after the last one.
    protected final void fillRowControls(IGuiTable table, Object[] arAttr, boolean bFillAllAttr, Hashtable htChangedAttrIdWithWidth) throws Exception {
        // Attributes named in the saved order come first, in that order, and the rest follow in
        // their original order. Example: order "b;a;" with attributes a, b, c gives b, a, c. Names
        // in the order that match no attribute are skipped.
        if (ad != null && ad.sColumnOrder != null && ad.sColumnOrder.length() > 0) {
            VectorOfObjects vecUnorderedAttr = new VectorOfObjects();
            Hashtable htCurFieldNameWithAttribut = new Hashtable();
            for (int i = 0; i < arAttr.length; i++) {
                BaseAttribute curAttr = (BaseAttribute) arAttr[i];
                if (curAttr.sFieldName != null) {
                    if (ad.sColumnOrder.indexOf(curAttr.sFieldName + ";") == -1) {
                        vecUnorderedAttr.addElement(curAttr);
                    }
                    htCurFieldNameWithAttribut.put(curAttr.sFieldName, curAttr);
                }
            }
            StringTokenizer st = new StringTokenizer(ad.sColumnOrder, ";");
            VectorOfObjects vec = new VectorOfObjects();
            while (st.hasMoreTokens()) {
                BaseAttribute curAttr = (BaseAttribute) htCurFieldNameWithAttribut.get(st.nextToken());
                if (curAttr != null) {
                    vec.addElement(curAttr);
                }
            }
            vecUnorderedAttr.insert(vec.getArray(), 0);
            arAttr = vecUnorderedAttr.getArray();
        }
        IGuiContainer contHeader = (IGuiContainer) table.getRowParent().getParent();
        IGuiContainer contRow = table.getTemplateRow();
        contRow.setForeground(GuiContainer.COLOR_OF_FOREGROUND);
        contHeader.doLayout();
        vecVisibleAttributes.clear();
        for (int i = 0; i < arAttr.length; i++) {
            BaseAttribute curAttr = (BaseAttribute) arAttr[i];
            int iWidth = curAttr.iWidthInList;
            if (htChangedAttrIdWithWidth != null) {
                Integer width = (Integer) htChangedAttrIdWithWidth.get(new Integer(curAttr.getId()));
                if (width != null) {
                    iWidth = width.intValue();
                }
            }
            // A column is skipped unless all attributes are forced, or the field is named, is not
            // iParentPos, has a positive width, and is not iTypeTreeItemPos of another managable.
            if (bFillAllAttr
                    || curAttr.sFieldName != null
                    && curAttr.sFieldName.length() > 0
                    && !curAttr.sFieldName.equals("iParentPos")
                    && iWidth > 0
                    && (!curAttr.sFieldName.equals("iTypeTreeItemPos") || curAttr.iTreeItemPos == iManagableId)) {
                // The x position follows the last placed column. Header labels sit 12 pixels
                // further right in trees, so 12 is taken off the header's right edge, and row
                // controls overlap by one pixel. Example: the last row control at x 100 and width
                // 80 gives x 179. The header container also holds the row parent, so a count above
                // one means a label exists.
                int iCurX = 0;
                if (contHeader.getComponentCount() > 1) {
                    Component comp = contHeader.getComponent(contHeader.getComponentCount() - 1);
                    iCurX = comp.getLocation().x + comp.getSize().width - 12;
                }
                if (contRow.getComponentCount() > 0) {
                    Component comp = contRow.getComponent(contRow.getComponentCount() - 1);
                    iCurX = Math.max(iCurX, comp.getLocation().x + comp.getSize().width) - 1;
                }
                prepareTreeControls(getAttributeForTree(curAttr), contHeader, contRow, iCurX, iWidth, table instanceof IGuiTree ? 12 : 0);
                if (curAttr.sFieldName != null) {
                    vecVisibleAttributes.addElement(curAttr);
                    // Only the first attribute per field name is registered and, when it links
                    // elsewhere, added to the linked attributes, so rebuilding the columns does
                    // not duplicate entries.
                    if (!htFieldNameWithAttribut.containsKey(curAttr.sFieldName)) {
                        htFieldNameWithAttribut.put(curAttr.sFieldName, curAttr);
                        if (curAttr.iLinkedAttributePos > 0) {
                            vecLinkedAttr.addElement(curAttr);
                        }
                    }
                }
            }
        }
    }

    // Hook for subclasses to swap the attribute used for a column; here it returns the attribute
    // itself.
    protected BaseAttribute getAttributeForTree(BaseAttribute attr) throws Exception {
        return attr;
    }

    // Handles a row action. Without an edit action, a single selected object of a root parent
    // class is read for its iTypeTreeItemPos, and that child type's edit action (comment -u) is
    // used. A found edit action is selected in the explorer and run there with the source
    // container. Otherwise the list action is selected and a new BaseActionAddEdit runs.
    protected void onTreeAction(final int iEditActionId, IGuiContainer source) throws Exception {
        int iEditActionIdToUse = iEditActionId;
        if (iEditActionIdToUse == 0) {
            BaseTreeItem item = BaseTreeItem.getTreeItem(iManagableId);
            int[] arSelPos = getSelectedTreeIds(iManagableId, false, false);
            if (arSelPos.length == 1) {
                if (IPersistentParent.class.isAssignableFrom(item.getRepresentedClass())) {
                    // A root parent is an IPersistentParent whose superclass is not one; classes
                    // that extend it skip this lookup.
                    if (!IPersistentParent.class.isAssignableFrom(item.getRepresentedClass().getSuperclass())) {
                        Object o = ((BaseObjectWithChilds) item.getNewClassInstance()).getObject(arSelPos[0]);
                        int iChildManagableItemPos = o.getClass().getField("iTypeTreeItemPos").getInt(o);
                        int iChildEditActionPos =
                                BaseTreeItem.getActionIdFromClass(iChildManagableItemPos, BaseActionAddEdit.class, "-u");
                        if (iChildEditActionPos > 0) {
                            iEditActionIdToUse = iChildEditActionPos;
                        }
                    }
                }
            }
        }
        if (iEditActionIdToUse > 0) {
            BaseExplorer.getExplorerTree().setSelectedId(iEditActionIdToUse);
            ((GuiTable) BaseExplorer.getExplorerTree()).onAction(iEditActionIdToUse, source);
        } else {
            BaseExplorer.getExplorerTree().setSelectedId(BaseTreeItem.getActionIdFromClass(iManagableId, BaseActionShowTree.class, null));
            (new BaseActionAddEdit()).run();
        }
    }

    // Replaces the tree contents with the history entry at iIndex and re-expands the rows that
    // were expanded then.
    final void setHistory(int iIndex) {
        getTree().removeAllIds();
        Object[] ar = (Object[]) vecHistory.elementAt(iIndex);
        getTree().addTreeIdsAsObject(ar[0]);
        getTree().setExpanded((int[]) ar[1], true);
    }

    // Writes the current contents into the slot at iCurrentHistoryIndex, growing the vector when
    // the slot does not exist yet; an entry already there is overwritten.
    final void saveToHistory() {
        if (vecHistory.size() <= iCurrentHistoryIndex) {
            vecHistory.setSize(iCurrentHistoryIndex + 1);
        }
        vecHistory.setElementAt(new Object[]{getTree().getChildIdsAsObject(0), getTree().getExpandedIds()}, iCurrentHistoryIndex);
    }

    // Sets up a new list: identity and title, attributes and descriptor, then the columns and the
    // renderer. When an explorer exists and the tree uses selection mode 0, it also builds the
    // window with its buttons, listeners and menu. The drag adapter for rows is attached in every
    // case. It runs before getAction registers the action, which is why bIsOriginal can tell
    // whether the registry already holds this managable.
    protected void initAction(int iManagableId, int iActionItemId) throws Exception {
        this.iActionItemId = iActionItemId;
        this.iManagableId = iManagableId;
        settings = BaseInitialSettings.getInitialSettings();
        BaseTreeItem managableItem = BaseTreeItem.getTreeItem(iManagableId);
        // The first action for a managable is the original list. Later ones are copies, titled
        // "(copy)", that forward single selections to the original and get neither the menu button
        // nor the quick action buttons.
        bIsOriginal = !htManagableIdWithAction.containsKey(new Integer(iManagableId));
        sTitle = managableItem.sName + " (" + (bIsOriginal ? "list" : "copy") + ")";
        classOfObjects = managableItem.getRepresentedClass();
        getTree().setOddRowColoring(true);
        getTree().setForeground(GuiContainer.getDarkerInPercent(getTree().getBackground(), 50));
        // Leaves room above the rows for the header labels, whose height follows the header font.
        getTree().getRowParent().setLocation(0, BaseActionChangeFonts.getHeaderFont().getSize() + 3);
        arAttrIds = BasePermission.getPermittedAttributeIds(iManagableId, iActionItemId, BaseExplorer.getLoggedUserId());
        BaseAttribute[] arAttr = getAttributes();
        // The descriptor must be loaded before fillRowControls, which reads its column order.
        ad = ActionDescriptor.getDescriptor(iActionItemId, BaseExplorer.getLoggedUserId());
        arConditionedPermissionIds = BasePermission.getConditionedPermissionIds(iActionItemId);
        actionSelCol = BaseActionSelectVisibleColumns.getAction(iManagableId, "-s");
        fillRowControls(getTree(), arAttr, false);
        getTree().setRenderer(this);

        if (BaseExplorer.getExplorerTree() != null && getTree().getSelectionMode() == 0) {
            BaseProperty propCol = BaseProperty.getProperty(ad.iColorPropertyPos);
            if (propCol.sValue != null && propCol.sValue.length() > 0) {
                GuiContainer.setBackgroundRecursively((Component) getTree(), GuiTextComponent.getColorFromRGB(propCol.sValue));
            }
            // A saved sort column that the tree no longer accepts is cleared, so it is not saved
            // again.
            if (ad.sSortedBy != null && ad.sSortedBy.length() > 0 && !getTree().setSortedBy(ad.sSortedBy)) {
                ad.sSortedBy = "";
            }
            // Looks for the child item that is this managable's edit action (comment -u); only the
            // first match counts. If the list has an iParentPos column, parent editing is allowed
            // only when the edit action's permitted attributes also include iParentPos.
            final int[] actionIds = BaseExplorer.getExplorerTree().getChildIds(iManagableId, true, true);
            Object[] arItems = BaseExplorer.getDbConn().getObjects(BaseTreeItem.class, actionIds);
            for (int i = 0; i < arItems.length; i++) {
                BaseTreeItem curItem = (BaseTreeItem) arItems[i];
                if (curItem.isAction()
                        && BaseTreeItem.getManagableIdFromChild(actionIds[i]) == iManagableId
                        && curItem.sComment != null && curItem.sComment.equals("-u")
                        && BaseActionAddEdit.class.isAssignableFrom(curItem.getRepresentedClass())) {
                    iEditActionId = actionIds[i];
                    for (int j = 0; j < arAttr.length; j++) {
                        if (arAttr[j].sFieldName != null && arAttr[j].sFieldName.equals("iParentPos")) {
                            Object[] arPermAttr = new BaseAttribute().getObjects(
                                    BasePermission.getPermittedAttributeIds(iManagableId, iEditActionId, BaseExplorer.getLoggedUserId()));
                            for (int k = 0; k < arPermAttr.length; k++) {
                                BaseAttribute a = (BaseAttribute) arPermAttr[k];
                                if (a.sFieldName != null && a.sFieldName.equals("iParentPos")) {
                                    bParentEditAllowed = true;
                                    break;
                                }
                            }
                            break;
                        }
                    }
                    break;
                }
            }
            // The buttons are 16 by 16 at y 1: back at x 0, forward at x 18, menu at x 36. Both
            // history buttons stay hidden until setHistoryButtonsVisibility shows them.
            IGuiContainer panActions = GuiContainer.createContainer();
            butHistoryBack.setVisible(false);
            butHistoryBack.setSize(16, 16);
            butHistoryBack.setLocation(0, 1);
            butHistoryBack.assignImage("jalrenix\\base\\client\\controls\\images\\arrowLeft.gif");
            butHistoryBack.setRollover(true);
            butHistoryBack.setPreserveImageSize(true);
            butHistoryBack.addListener(new BaseActionShowTreeBackHistoryAdapter(this));
            GuiPopupMenu.setTooltip(butHistoryBack, "Back");
            panActions.add(butHistoryBack);
            butHistoryForward.setSize(butHistoryBack.getSize().width, butHistoryBack.getSize().height);
            butHistoryForward.setVisible(false);
            butHistoryForward.setLocation(butHistoryBack.getSize().width + 2, 1);
            butHistoryForward.assignImage("jalrenix\\base\\client\\controls\\images\\arrowRight.gif");
            butHistoryForward.setRollover(true);
            butHistoryForward.setPreserveImageSize(true);
            butHistoryForward.addListener(new BaseActionShowTreeForwardHistoryAdapter(this));
            GuiPopupMenu.setTooltip(butHistoryForward, "Forward");
            panActions.add(butHistoryForward);
            final IGuiContainer butMenu = GuiContainer.createContainer();
            butMenu.setSize(butHistoryBack.getSize().width, butHistoryBack.getSize().height);
            butMenu.setLocation(butHistoryForward.getLocation().x + butHistoryForward.getSize().width + 2, 1);
            butMenu.assignImage(BaseActionShowTreeItemTree.bHideIcons ? null : "jalrenix\\base\\client\\controls\\images\\property.gif");
            if (BaseActionShowTreeItemTree.bHideIcons) {
                butMenu.setText("...");
            }
            butMenu.setRollover(true);
            butMenu.setPreserveImageSize(true);
            if (bIsOriginal) {
                panActions.add(butMenu);
                GuiPopupMenu.setTooltip(butMenu, "Menu");
                // panActions starts as wide as the menu button's right edge, 52 pixels, and grows
                // with each quick button added below.
                panActions.setSize(butMenu.getLocation().x + butMenu.getSize().width, 0);
                // Quick buttons are the list action itself, the filter action if one exists, and
                // the add action (comment -a). Each entry in vecShortcuts is the key hint for the
                // id at the same index, so both vectors must be filled in step.
                VectorOfIntegers vecItemPosToAdd = new VectorOfIntegers();
                VectorOfObjects vecShortcuts = new VectorOfObjects();
                vecItemPosToAdd.add(iActionItemId);
                vecShortcuts.addElement("F5 (Ctrl+F5 = clear filter)");
                int iId = BaseTreeItem.getActionIdFromClass(iManagableId, BaseActionSetFilter.class, null);
                if (iId > 0) {
                    BaseActionSetFilter.getAction(iManagableId);
                    vecItemPosToAdd.add(iId);
                    vecShortcuts.addElement("F3 or Crtl+G");
                }
                iId = BaseTreeItem.getActionIdFromClass(iManagableId, BaseActionAddEdit.class, "-a");
                if (iId > 0) {
                    vecItemPosToAdd.add(iId);
                    vecShortcuts.addElement("Insert");
                }
                for (int i = 0; i < vecItemPosToAdd.size(); i++) {
                    final int iCurId = vecItemPosToAdd.elementAt(i);
                    BaseTreeItem actionItem = BaseTreeItem.getTreeItem(iCurId);
                    final IGuiContainer curCont = GuiContainer.createContainer();
                    panActions.add(curCont);
                    curCont.setSize(butHistoryBack.getSize().width, butHistoryBack.getSize().height);
                    // Each button starts one pixel after the current width. Example: width 52 puts
                    // the first button at x 53, and the panel grows to 69.
                    curCont.setLocation(panActions.getSize().width + 1, 1);
                    curCont.setImageTransparencyPercent(40);
                    if (BaseActionShowTreeItemTree.bHideIcons) {
                        // With icons hidden, the button shows the first letter of the translated
                        // item name in lower case.
                        curCont.setText(GuiContainer.getTranslatedDefault(actionItem.sName).toLowerCase().charAt(0) + "");
                    } else {
                        curCont.assignImage(actionItem.sIconPath);
                    }
                    curCont.setPreserveImageSize(true);
                    curCont.setRollover(true);
                    panActions.setSize(curCont.getLocation().x + curCont.getSize().width, panActions.getSize().height);
                    curCont.addListener(new MouseAdapter() {

                        public void mouseClicked(MouseEvent e) {
                            try {
                                BaseExplorer.getExplorerTree().setSelectedId(iCurId);
                                ((GuiTable) BaseExplorer.getExplorerTree()).onAction(iCurId, curCont);
                            } catch (Exception ex) {
                                BaseExplorer.showStatus(ex);
                            }
                        }
                    });
                    String sShortcut = (String) vecShortcuts.elementAt(i);
                    GuiPopupMenu.setTooltip(curCont, actionItem.sName + (sShortcut.length() == 0 ? "" : " (" + sShortcut + ")"));
                }
            }
            // Copies skip stored window positions. Hiding the window also hides the shortcuts
            // linked to this managable.
            createTreeWindow("list", getTree(), sTitle, iManagableId, panActions, !bIsOriginal).addListener(new ComponentAdapter() {

                public void componentHidden(ComponentEvent e) {
                    updateLinkedShortcutsVisibility(iManagableId);
                }
            });
            getTree().addSelectionListener(new ISelectionListener() {

                public void selectionChanged(IGuiContainer cont) {
                    updateLinkedShortcutsVisibility(iManagableId);
                }
            });
            // The item's icon in the title bar selects the managable in the explorer when clicked.
            final IGuiContainer panImage = BaseTreeItem.getTreeItem(iManagableId).addIconContainer(getTitlePanel(), 12, 12, true);
            panImage.setRollover(true);
            panImage.addListener(new MouseAdapter() {

                public void mouseClicked(MouseEvent e) {
                    try {
                        BaseExplorer.getExplorerTree().setSelectedId(iManagableId);
                    } catch (Exception ex) {
                        BaseExplorer.showStatus(ex);
                    }
                }
            });
            GuiContainer.addListenerRecursively(getTree().getParentInternalWindow(), ka);
            if (bIsOriginal) {
                getTree().getRowParent().addChildProcessor(new BaseActionShowTree$18(this, actionIds, iManagableId, arAttr, iActionItemId));
            }
            // Table events of the list: selection time for read marking, selection forwarding from
            // copies, row actions, sorting, loading data for rows about to be drawn, and title
            // updates.
            tableListener = new GuiTableAdapter() {

                public void selectionChanged(IGuiContainer cont) {
                    // Read by the periodic job in the static block, which marks the selection as
                    // read on its next pass.
                    lLastSelectionChanged = ThreadsPool.currentTimeMillis();
                    // A copy hands a single selection to the original list's tree and clears its
                    // own selection; errors here are ignored.
                    if (!bIsOriginal) {
                        int[] arSelPos = getTree().getSelectedIds();
                        if (arSelPos.length == 1) {
                            try {
                                getAction(iManagableId).getTree().setSelectedId(arSelPos[0]);
                                getTree().setSelected(false);
                            } catch (Exception ex) {
                            }
                        }
                    }
                }

                public void onAction(IGuiTable tree, int iId, IGuiContainer source) {
                    try {
                        onTreeAction(iEditActionId, source);
                    } catch (Exception ex) {
                        BaseExplorer.showStatus(ex);
                    }
                }

                // Re-runs the search over the ids now in the tree with the new sort column,
                // instead of sorting locally, then restores the first selected row.
                public void sortBy(IGuiTable table, String sName) {
                    try {
                        ad.sSortedBy = sName;
                        int[] arIds = getTree().getChildIds(0, true, false);
                        if (arIds.length > 0) {
                            Hashtable htForSort = new Hashtable();
                            // Key "" holds a prototype object of the list's class, "sys s" the
                            // sort name and "." the ids to keep, the same keys showInTree uses.
                            htForSort.put("", classOfObjects.newInstance());
                            htForSort.put("sys s", sName);
                            htForSort.put(".", arIds);
                            int iOldSelId = getTree().getFirstSelectedId();
                            fillSearchResult(htForSort, getTree(), false, false);
                            if (iOldSelId > -1) {
                                getTree().setSelectedId(iOldSelId);
                            }
                        }
                    } catch (Exception ex) {
                        BaseExplorer.showStatus(ex);
                    }
                }

                // Called with the ids about to be drawn. It loads their objects in one call, hangs
                // each under its parent, drops ids whose object is gone, and loads the objects of
                // linked columns in bulk ahead of render.
                public void rendering(IGuiTable table, int[] ids) {
                    try {
                        Object[] ar = BaseExplorer.getDbConn().getObjects(classOfObjects, ids);
                        if (IPersistentParent.class.isAssignableFrom(classOfObjects.getSuperclass())) {
                            BaseExplorer.getDbConn().loadObjectsAsynchron(classOfObjects.getSuperclass(), ids);
                        }
                        VectorOfIntegers vecIdsToDelete = new VectorOfIntegers();
                        for (int i = 0; i < ar.length; i++) {
                            // An id below 1 marks an object that could not be read. Those ids are
                            // read a second time, and only those still missing are removed, after
                            // which the list is searched again and this pass stops.
                            if (((BaseObjectWithChilds) ar[i]).getId() < 1) {
                                vecIdsToDelete.add(ids[i]);
                            } else {
                                ((IGuiTree) table).setParentId(((BaseObjectWithChilds) ar[i]).iParentPos, ids[i]);
                            }
                        }
                        if (vecIdsToDelete.size() > 0) {
                            int[] arIds = vecIdsToDelete.getArray();
                            vecIdsToDelete.clear();
                            Object[] arToDelete = BaseExplorer.getDbConn().getObjects(classOfObjects, arIds);
                            for (int i = 0; i < arToDelete.length; i++) {
                                if (((BaseObjectWithChilds) arToDelete[i]).getId() < 1) {
                                    vecIdsToDelete.add(arIds[i]);
                                }
                            }
                            if (vecIdsToDelete.size() > 0) {
                                table.removeIds(vecIdsToDelete.getArray());
                                doSearch(false);
                                return;
                            }
                        }
                        // For each linked column, follows the chain of linked attributes. The link
                        // values of the current objects give positions in the linked class, whose
                        // objects are loaded and become the current objects for the next link. The
                        // chain ends at an attribute without a further link or one linking to
                        // itself.
                        for (int i = 0; i < vecLinkedAttr.size(); i++) {
                            Object[] arCur = ar;
                            BaseAttribute curAttr = (BaseAttribute) vecLinkedAttr.elementAt(i);
                            while (true) {
                                int[] arLinkedPos = new int[arCur.length];
                                try {
                                    for (int j = 0; j < arCur.length; j++) {
                                        arLinkedPos[j] = ((Integer) curAttr.getValue(arCur[j])).intValue();
                                    }
                                } catch (Exception e) {
                                    BaseExplorer.showStatus(e);
                                }
                                Class linkedClass = BaseTreeItem.getTreeItem(curAttr.getLinkedAttribute().iTreeItemPos).getRepresentedClass();
                                // When the column also shows a second attribute that is itself a
                                // link, the objects behind that link are requested asynchronously
                                // as well.
                                if (curAttr.iLinkedSecondAttributePos > 0 && !curAttr.bHideSecondAttributeInList) {
                                    BaseAttribute linkedSecondAttr = BaseAttribute.getAttribute(curAttr.iLinkedSecondAttributePos);
                                    if (linkedSecondAttr.iLinkedAttributePos > 0) {
                                        Object[] arLinkedObjects = BaseExplorer.getDbConn().getObjects(linkedClass, arLinkedPos);
                                        arLinkedPos = new int[arLinkedObjects.length];
                                        try {
                                            for (int j = 0; j < arLinkedObjects.length; j++) {
                                                arLinkedPos[j] = ((Integer) linkedSecondAttr.getValue(arLinkedObjects[j])).intValue();
                                            }
                                        } catch (Exception e) {
                                            BaseExplorer.showStatus(e);
                                        }
                                        BaseExplorer.getDbConn().loadObjectsAsynchron(
                                                BaseTreeItem.getTreeItem(
                                                BaseAttribute.getAttribute(linkedSecondAttr.iLinkedAttributePos).iTreeItemPos).getRepresentedClass(),
                                                arLinkedPos);
                                    }
                                }

                                BaseExplorer.getDbConn().getObjects(linkedClass, arLinkedPos);
                                BaseAttribute linkedAttr = curAttr.getLinkedAttribute();
                                if (linkedAttr == null || linkedAttr == curAttr || linkedAttr.iLinkedAttributePos <= 0) {
                                    break;
                                }
                                curAttr = linkedAttr;
                                arCur = BaseExplorer.getDbConn().getObjects(linkedClass, arLinkedPos);
                            }
                        }
                        BaseExplorer.getDbConn().checkTimestampsAsynchron(classOfObjects, ids);
                    } catch (Exception ex) {
                        BaseExplorer.showStatus(ex);
                    }
                }

                public void contentChanged(IGuiTable table) {
                    super.contentChanged(table);
                    setTitle();
                }
            };
            getTree().addListener(tableListener);
            // Registers this list as a child of the list of its superclass's managable, which
            // showWindow and getVisibleActionRecursively read.
            if (IPersistentParent.class.isAssignableFrom(classOfObjects.getSuperclass())) {
                iParentManagableId = BaseTreeItem.getManagableIdFromClass(classOfObjects.getSuperclass());
                getChildManagablePos(iParentManagableId).put(new Integer(iManagableId), new Integer(iManagableId));
            }
            if (!bSkipImage) {
                getTree().setPreserveImageSize(true);
                getTree().assignImage(BaseActionChangeBackgroundImage.getBackgroundImage());
            }
            setTreeTransparency();
            menuProvider = new BaseActionShowTree$1$MenuProvider(this, butMenu, actionIds, iManagableId, arAttr, iActionItemId);
            GuiPopupMenu.setPopupMenuOwner(butMenu, menuProvider, null, (byte) 3);
        }
        // Rows get the drag adapter whatever the selection mode. It is added to each row container
        // as it is created, except the row parent itself.
        final DragAdapter dragAdapter = new DragAdapter(this, getTree(), null);
        getTree().getRowParent().addChildProcessor(
                new IProcessorWithoutReturn() {

                    public void process(Object object) {
                        if (object instanceof IGuiContainer
                                && object != getTree().getRowParent()) {
                            GuiContainer.addListenerRecursively((IGuiContainer) object, dragAdapter);
                        }
                    }
                });
    }

    // Hook for subclasses; here the ids are returned unchanged.
    protected int[] filterLinkedAttributeIds(int[] arLinkedAttributeIds) throws Exception {
        return arLinkedAttributeIds;
    }

    // Returns the cached list for a managable, or creates it from the list action item found under
    // that managable. The item's class is instantiated, so a subclass named by the tree item is
    // used, then initialized and cached. Synchronized, so two threads cannot build two lists for
    // one id. Ids without a list action item are remembered and give null.
    public static synchronized BaseActionShowTree getAction(int iManagableItemId) throws Exception {
        BaseActionShowTree action = (BaseActionShowTree) htManagableIdWithAction.get(new Integer(iManagableItemId));
        if (action == null && !htNotExistingManagableIds.containsKey(new Integer(iManagableItemId))) {
            int iActionItemId = BaseTreeItem.getActionIdFromClass(iManagableItemId, BaseActionShowTree.class, null);
            if (iActionItemId > 0) {
                BaseTreeItem item = BaseTreeItem.getTreeItem(iActionItemId);
                action = (BaseActionShowTree) item.getNewClassInstance();
                action.initAction(iManagableItemId, iActionItemId);
                htManagableIdWithAction.put(new Integer(iManagableItemId), action);
                // The -c comment on the list action item makes searches and shortcuts of this list
                // leave child objects out.
                if (item.sComment != null && item.sComment.equals(EXCLUDE_CHILD_SUFFIX)) {
                    action.bExcludeChilds = true;
                }
            } else {
                htNotExistingManagableIds.put(new Integer(iManagableItemId), new Integer(iManagableItemId));
            }
        }
        return action;
    }

    // Mouse handling on list rows while dragging is enabled, that is, when the tree skips
    // drag-and-scroll or Ctrl or Alt is held. A drag with a selection creates a shortcut window
    // that follows the pointer. When parent editing is allowed, a drop on a row of the same list
    // moves the selected objects under that row's object.
    static class DragAdapter extends MouseAdapter implements MouseMotionListener {

        private transient Point pressPosition;
        private transient IGuiContainer winShortcut;
        /**
         * Offset in pixels between the pointer and the shortcut window. A drag must move more than
         * 1.5 times this, 15 pixels, before a shortcut is created.
         */
        private final int SHIFT;
        private transient BorderedControl lastBC;
        private transient Color lastBCColor;
        private transient int iPressId;
        private transient ShortcutDescriptor desc;
        private final transient IGuiTree tree;
        private final transient IProcessorWithoutReturn proc;
        final BaseActionShowTree owner;

        DragAdapter(BaseActionShowTree ownerAction, IGuiTree guiTree, IProcessorWithoutReturn proc) {
            this.owner = ownerAction;
            this.SHIFT = 10;
            this.tree = guiTree;
            this.proc = proc;
        }

        /**
         * Remembers where the press happened and which object's control was pressed; the id is 0
         * when it was not a row control.
         */
        public void mousePressed(MouseEvent e) {
            pressPosition = e.getPoint();
            iPressId = 0;
            if (e.getComponent() instanceof BorderedControl) {
                iPressId = ((BorderedControl) e.getComponent()).iPos;
            }
        }

        /**
         * A drop counts only when a target row is highlighted and dragging is still enabled. A
         * drop on the pressed object itself changes nothing. If any selected object has another
         * parent, the user confirms unless Shift is held. Example: 3 selected objects already
         * under target 17 raise no question. The drag shortcut is deleted after a drop in either
         * case; without a target it stays where it was released. The drag state is reset every
         * time.
         */
        public void mouseReleased(MouseEvent e) {
            if (winShortcut != null && lastBC != null
                    && (owner.getTree().getSkipDragAndScroll()
                    || GuiContainer.isControlDown() || GuiContainer.isAltDown())) {
                if (lastBC.iPos != iPressId) {
                    try {
                        boolean bParentChanged = true;
                        // With 100 or more selected ids, the objects are not read and the parent
                        // is treated as changed.
                        if (desc.arSelIds.length < 100) {
                            bParentChanged = false;
                            Object[] ar = BaseExplorer.getDbConn().getObjects(owner.classOfObjects, desc.arSelIds);
                            for (int i = 0; i < ar.length; i++) {
                                if (((BaseObjectWithChilds) ar[i]).iParentPos != lastBC.iPos) {
                                    bParentChanged = true;
                                    break;
                                }
                            }
                        }
                        if (bParentChanged
                                && (GuiContainer.isShiftDown()
                                || MessageBox.messageConfirmed("Change parent?"))) {
                            BaseObjectWithChilds o = (BaseObjectWithChilds) owner.classOfObjects.newInstance();
                            o.iParentPos = lastBC.iPos;
                            // All selected ids, not only those read above, get the new parent in
                            // one update.
                            o.update(tree.getSelectedIds(), "iParentPos");
                            tree.redrawAllRows();
                        }
                    } catch (Exception ex) {
                        BaseExplorer.showStatus(ex);
                    }
                }
                desc.delete();
            }
            resetLastBC();
            pressPosition = null;
            winShortcut = null;
        }

        /**
         * Creates the shortcut once the pointer is more than 15 pixels from the press point on
         * either axis and rows are selected; the window stays hidden until its first placement.
         * After that it follows the pointer. Over a row control of the same managable, with parent
         * editing allowed, the window hides and that control is brightened by 70 percent as the
         * drop target; leaving the control restores its old color.
         */
        public void mouseDragged(MouseEvent e) {
            if (pressPosition != null && e.getComponent() instanceof IGuiContainer
                    && (owner.getTree().getSkipDragAndScroll()
                    || GuiContainer.isControlDown() || GuiContainer.isAltDown())) {
                if (winShortcut == null
                        && (Math.abs(e.getX() - pressPosition.x) > SHIFT * 1.5 || Math.abs(e.getY() - pressPosition.y) > SHIFT * 1.5)
                        && tree.getSelectedIds().length > 0) {
                    try {
                        winShortcut = GuiContainer.createContainer();
                        Point loc = getWindowLocation(e);
                        // The optional processor may adjust the descriptor before its window is
                        // built; initAction passes none.
                        desc = owner.createShortcurDescriptor(loc.x, loc.y);
                        if (proc != null) {
                            proc.process(desc);
                        }
                        winShortcut = createShortcutWindow(desc);
                        winShortcut.setVisible(false);
                    } catch (Exception ex) {
                        BaseExplorer.showStatus(ex);
                    }
                }
                if (winShortcut != null) {
                    Point loc = getWindowLocation(e);
                    winShortcut.setLocation(loc.x + SHIFT, loc.y + SHIFT);
                    if (owner.bParentEditAllowed) {
                        GuiContainer c = (GuiContainer) GuiContainer.getLastMouseEnterEvent().getComponent();
                        if (c instanceof BorderedControl) {
                            BorderedControl bc = (BorderedControl) c;
                            if (bc.iManagableId == owner.getManagableId()) {
                                winShortcut.setVisible(false);
                                if (bc != lastBC) {
                                    resetLastBC();
                                    lastBC = bc;
                                    lastBCColor = bc.getForeground();
                                    bc.setForeground(GuiContainer.getBrighterInPercent(bc.getForeground(), 70));
                                }
                                return;
                            }
                            resetLastBC();
                        } else {
                            resetLastBC();
                        }
                    }
                    winShortcut.setVisible(true);
                }
            }
        }

        /**
         * Restores the foreground saved when the control became the target.
         */
        private void resetLastBC() {
            if (lastBC != null) {
                lastBC.setForeground(lastBCColor);
                lastBC = null;
            }
        }

        /**
         * Converts the event point into coordinates of the explorer tree's parent by adding each
         * ancestor's location, then steps back by SHIFT. mouseDragged adds SHIFT again, so the
         * window's corner sits at the pointer. Example: a component at 40,30 inside a panel at
         * 100,50 with the pointer at 5,5 gives 135,75.
         */
        private Point getWindowLocation(MouseEvent e) {
            Point loc = new Point();
            Component curComp = e.getComponent();
            Component parentWin = BaseExplorer.getExplorerTree().getParent();
            while (curComp != parentWin) {
                loc.x += curComp.getLocation().x;
                loc.y += curComp.getLocation().y;
                curComp = curComp.getParent();
            }
            loc.x += e.getX() - SHIFT;
            loc.y += e.getY() - SHIFT;
            return loc;
        }

        public void mouseMoved(MouseEvent e) {
        }
    }

    // Runs when the list action is chosen in the explorer: it opens the list for the managable
    // that owns the selected explorer item and searches with focus.
    public void run() {
        try {
            BaseActionShowTree action = getAction(getSelectedManagableItemId());
            if (action != null) {
                action.doSearch(true);
            }
        } catch (Exception ex) {
            BaseExplorer.showStatus(ex);
        }
    }

    // Shows this list's window and hides the windows of the other lists in the same family: the
    // children registered under the parent managable and the parent list itself. Only one list of
    // a class family is visible at a time. An already visible window is shown and repainted again
    // only when it must come to the front.
    void showWindow(boolean bBringToFront) throws Exception {
        IGuiContainer w = getTree().getParentInternalWindow();
        if (w != null) {
            Hashtable htChildIds = getChildManagablePos(iParentManagableId == 0 ? iManagableId : iParentManagableId);
            Enumeration e = htChildIds.keys();
            while (e.hasMoreElements()) {
                BaseActionShowTree curAction = getAction(((Integer) e.nextElement()).intValue());
                if (curAction != BaseActionShowTree.this) {
                    curAction.getTree().getParentInternalWindow().setVisible(false);
                }
            }
            if (iParentManagableId > 0) {
                BaseActionShowTree parentAction = getAction(iParentManagableId);
                if (parentAction != null && parentAction.getTree() != null) {
                    parentAction.getTree().getParentInternalWindow().setVisible(false);
                }
            }
            if (!w.isVisible() || bBringToFront) {
                w.setVisible(true);
                w.repaint();
            }
        }
    }

    // Searches with the filter applied and no extra criteria.
    public void doSearch(boolean bRequestFocues) throws Exception {
        doSearch(bRequestFocues, new Hashtable(), false);
    }

    public void doSearch(boolean bRequestFocues, Hashtable ht, boolean bIgnoreFilter) throws Exception {
        doSearch(bRequestFocues, ht, bIgnoreFilter, false);
    }

    // Fills the search table from the filter, sort and permissions, then runs the search in the
    // background.
    public void doSearch(boolean bRequestFocues, Hashtable ht, final boolean bIgnoreFilter,
            final boolean bIgnoreControlAndShift) throws Exception {
        prepareSearchHashtable(ht, bIgnoreFilter);
        doSearchIntern(bRequestFocues, ht, bIgnoreControlAndShift);
    }

    // Hands the search to ThreadsPool.runOnes. The body holds the vecVisibleAttributes lock, so
    // searches of one list do not overlap. It shows the window, records the current contents in
    // history, limits background refreshes, fills the tree, and advances history when the
    // top-level ids changed.
    final void doSearchIntern(
            final boolean bRequestFocues,
            final Hashtable ht,
            final boolean bIngnoreControlAndShift) throws Exception {
        ThreadsPool.runOnes(new Runnable() {

            public void run() {
                try {
                    synchronized (vecVisibleAttributes) {
                        showWindow(bRequestFocues);
                        saveToHistory();
                        int[] arOldIds = getTree().getChildIds(0, true, false);
                        int iOldSelPosToAdd = 0;
                        // A refresh that does not take focus, while another window has the focus,
                        // is limited to MAX_SHOWN_COUNT rows by prefixing the "sys c" criterion
                        // with top and that count. Example: limit 100 and criterion x give "top
                        // 100 x", and no criterion gives "top 100". A single selected top-level
                        // row is remembered beforehand.
                        if (!bRequestFocues && BaseInitialSettings.MAX_SHOWN_COUNT > 0 && !Compiler.isSame(GuiContainer.getContainerWithFocus().getParentInternalWindow(), getTree().getParentInternalWindow())) {
                            String sCrit = (String) ht.get("sys c");
                            if (arOldIds.length > 0 && !Compiler.isSet(sCrit)) {
                                int[] arSelPos = getTree().getSelectedIds();
                                if (arSelPos.length == 1 && getTree().getParentId(arSelPos[0]) == 0) {
                                    iOldSelPosToAdd = arSelPos[0];
                                }
                            }
                            ht.put("sys c", "top " + BaseInitialSettings.MAX_SHOWN_COUNT + (Compiler.isSet(sCrit) ? (" " + sCrit) : ""));
                        }
                        // Children are added unless the list excludes them or Shift is held. Ctrl
                        // and Shift keep their special meaning in fillSearchResult unless the
                        // caller asked to ignore them.
                        fillSearchResult(ht, getTree(), true, !bExcludeChilds && !GuiContainer.isShiftDown(), !bIngnoreControlAndShift);
                        // The remembered row is re-added and selected only when the result reached
                        // exactly the limit, the case where it may have been cut off.
                        if (iOldSelPosToAdd > 0 && !getTree().containsId(iOldSelPosToAdd) && getTree().getIdsCount() == BaseInitialSettings.MAX_SHOWN_COUNT) {
                            getTree().addId(iOldSelPosToAdd);
                            getTree().setSelectedId(iOldSelPosToAdd);
                        }
                        // Compares the top-level ids in order. Any difference drops the forward
                        // history and moves the index on, so the entry just saved stays reachable
                        // by Back. Example: index 3 with 5 entries removes entry 4, and the index
                        // becomes 4, the slot the next search writes.
                        int[] arNewIds = getTree().getChildIds(0, true, false);
                        boolean bIsSame = arOldIds.length == arNewIds.length;
                        for (int i = 0; (bIsSame) && (i < arNewIds.length); i++) {
                            bIsSame = arOldIds[i] == arNewIds[i];
                        }
                        if (!bIsSame) {
                            for (int i = vecHistory.size() - 1; i > iCurrentHistoryIndex; i--) {
                                vecHistory.remove(i);
                            }
                            iCurrentHistoryIndex++;
                            setHistoryButtonsVisibility();
                        }
                        if (bRequestFocues) {
                            showFoundStatus();
                            getTree().requestFocus();
                        }
                    }
                } catch (Exception ex) {
                    BaseExplorer.showStatus(ex);
                }
            }
        });
    }

    // Counts top-level rows only. Example: one row gives "1 object found (Orders)".
    public void showFoundStatus() throws Exception {
        int[] ids = getTree().getChildIds(0, true, false);
        BaseExplorer.showStatus(ids.length + " " + (ids.length == 1 ? "object" : "objects") + " found (" + BaseTreeItem.getTreeItem(iManagableId).sName + ")");
    }

    // Builds the search table in place. The title's filter text comes from the filter action
    // unless the filter is ignored, in which case the saved sort is not applied either. Key ""
    // gets a prototype instance of the managable class when the caller did not put one. With
    // conditioned permissions, the conditions are added for the class itself and, for each link to
    // another managable, in a nested table under "." plus the field name, which gets its own
    // prototype.
    public void prepareSearchHashtable(Hashtable ht, boolean bIgnoreFilter) throws Exception {
        sFilterText = "";
        if (!bIgnoreFilter) {
            BaseActionSetFilter filterAction = BaseActionSetFilter.getAction(iManagableId);
            if (filterAction != null) {
                sFilterText = filterAction.fillSearchHashtable(ht);
            }
            if (ad.sSortedBy != null && ad.sSortedBy.length() > 0) {
                ht.put("sys s", DatabaseConnection.getFreeKey(ad.sSortedBy, ht));
            }
        }
        if (!ht.containsKey("")) {
            ht.put("", BaseTreeItem.getTreeItem(iManagableId).getNewClassInstance());
        }
        setTitle();
        if (arConditionedPermissionIds.length > 0) {
            BasePermission.fillConditionedPermission(iManagableId, ht, arConditionedPermissionIds, false);
            BaseAttribute[] arAttr = getAttributes();
            for (int i = 0; i < arAttr.length; i++) {
                BaseAttribute curAttr = arAttr[i];
                if (curAttr.iLinkedAttributePos > 0) {
                    BaseAttribute curLinkedAttr = curAttr.getLinkedAttribute();
                    if (curLinkedAttr.iTreeItemPos != iManagableId) {
                        String sKey = "." + curAttr.sFieldName;
                        // A nested table already present for the field is left untouched, and an
                        // empty result is not added.
                        if (!ht.containsKey(sKey)) {
                            Hashtable curHt = new Hashtable();
                            BasePermission.fillConditionedPermission(curLinkedAttr.iTreeItemPos, curHt, arConditionedPermissionIds, false);
                            if (curHt.size() > 0) {
                                ht.put(sKey, curHt);
                                if (!curHt.containsKey("")) {
                                    curHt.put("", BaseTreeItem.getTreeItem(curLinkedAttr.iTreeItemPos).getNewClassInstance());
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    // The title is the list name, the filter text and the top-level count. "..." marks a count
    // equal to MAX_SHOWN_COUNT while another window has focus, the case where the result may have
    // been cut. Example: "Orders (list) (100... objects)" or "Orders (list) (1 object)". The title
    // panel shows as selected while a filter is active.
    final void setTitle() {
        int iCount = getTree().getChildIds(0, true, false).length;
        getTitlePanel().setText(sTitle + sFilterText + (iCount > 0 ? " (" + iCount + (iCount > 0 && iCount == BaseInitialSettings.MAX_SHOWN_COUNT && !Compiler.isSame(GuiContainer.getContainerWithFocus().getParentInternalWindow(), tree.getParentInternalWindow()) ? "..."
                : "") + " object" + (iCount > 1 ? "s" : "") + ")" : ""));
        getTitlePanel().setSelected(sFilterText.length() > 0);
    }
    // Text the filter action returned for the title; empty when no filter applies.
    transient String sFilterText = "";

    // Back shows once the index exceeds 1, and Forward while entries exist after the current
    // index. Example: index 2 of 4 entries shows both.
    final void setHistoryButtonsVisibility() {
        butHistoryBack.setVisible(iCurrentHistoryIndex > 1);
        butHistoryForward.setVisible(iCurrentHistoryIndex < vecHistory.size() - 1);
    }

    // Public form without the Ctrl and Shift handling.
    public final static void fillSearchResult(Hashtable ht, IGuiTree tree, boolean bSetVisible, boolean bAddChilds) throws Exception {
        fillSearchResult(ht, tree, bSetVisible, bAddChilds, false);
    }

    // Runs the hierarchy search of the prototype under key "" and loads the result into the tree.
    // Rows are disabled and the title is marked as loading meanwhile, and the finally block clears
    // that mark even on failure. Expanded rows and the first selection are restored afterwards.
    // When keys count, Shift adds the current top-level ids under a free key derived from ".", and
    // Ctrl keeps the old rows and adds the result to them.
    private static final void fillSearchResult(Hashtable ht, IGuiTree tree, boolean bSetVisible, boolean bAddChilds, boolean bConsiderControlAndShift) throws Exception {
        if (tree.getIdsCount() > 0) {
            GuiContainer.setEnabledRecursively((Component) tree.getRowParent(), false);
        }
        DesignerGuiFrame.InternalGuiWindow win = null;
        try {
            // Locks the tree, so two searches cannot refill it at the same time.
            synchronized (tree) {
                win = (DesignerGuiFrame.InternalGuiWindow) tree.getParentInternalWindow();
                if (win != null) {
                    ((GuiContainer) win.getTitlePanel()).setLoading(true);
                }
                if (bSetVisible) {
                    IGuiContainer w = tree.getParentInternalWindow();
                    if (w != null && !w.isVisible()) {
                        w.setVisible(true);
                    }
                }
                int[] arOldExpandedIds = tree.getExpandedIds();
                int iOldSelectedIds = tree.getFirstSelectedId();
                if (bConsiderControlAndShift && GuiContainer.isShiftDown()) {
                    int[] arOldIds = tree.getChildIds(0, true, false);
                    ht.put(DatabaseConnection.getFreeKey(".", ht), arOldIds);
                }
                Object searchResult = ((BaseObjectWithChilds) ht.get("")).searchHierarchy(ht, bAddChilds);
                if (!bConsiderControlAndShift || !GuiContainer.isControlDown()) {
                    tree.removeAllIds();
                }
                tree.addTreeIdsAsObject(searchResult);
                tree.setExpanded(arOldExpandedIds, true);
                tree.doLayout();
                tree.setSelectedId(iOldSelectedIds);
                GuiContainer.setEnabledRecursively((Component) tree.getRowParent(), true);
            }
        } finally {
            if (win != null) {
                ((GuiContainer) win.getTitlePanel()).setLoading(false);
            }
        }
    }

    // Cell control of a list row. It knows the object and managable it shows and, for link
    // columns, the linked object and managable. It draws a thin frame and a small link mark, and a
    // click on the mark opens the linked object in its own list.
    private static class BorderedControl extends GuiContainer {

        private static final int SIZE = 12;
        private transient int iLinkedPos;
        private transient int iLinkedManagableId;
        private transient int iPos;
        private transient int iManagableId;
        private transient long lLastMouseEventTime;

        /**
         * The frame is drawn only when the control has an ancestor three levels up, in that
         * ancestor's background darkened, along the left, top and right edges. The link mark is
         * drawn outside rollover when the link target has a list. It sits at x 2 for right-aligned
         * text, else 5 pixels from the right edge.
         */
        public void paint(Graphics g) {
            super.paint(g);
            Container parent = getParent();
            if (parent != null && (parent = parent.getParent()) != null && (parent = parent.getParent()) != null) {
                g.setColor(GuiContainer.getDarker(parent.getBackground(), 32));
                g.drawLine(0, 0, 0, getSize().height);
                g.drawLine(0, 0, getSize().width, 0);
                g.drawLine(getSize().width - 1, 0, getSize().width - 1, getSize().height);
                if (!getRollover() && isLinked()) {
                    g.setColor(GuiContainer.getMixedColor(getSelected() ? GuiContainer.COLOR_OF_SELECTION : getForeground(), getBackground(), .3));
                    int iShift = getRightTextAlingment() ? 2 : getSize().width - 5;
                    g.drawLine(iShift, 2, iShift, 2);
                    g.drawLine(iShift + 1, 1, iShift + 2, 2);
                    g.drawLine(iShift + 1, 4, iShift + 2, 3);
                    g.drawLine(iShift + 1, 6, iShift + 1, 6);
                }
            }
        }

        /**
         * The hot area is a 12 pixel wide band along the top 12 pixels: starting at x 1 for
         * right-aligned text, else the last 12 pixels. Example: width 80 with left-aligned text
         * gives x 69 to 79 with y below 12.
         */
        private boolean isMouseOnLinked(MouseEvent e) {
            if (isLinked()) {
                int iShift = getRightTextAlingment() ? 1 : getSize().width - BorderedControl.SIZE;
                if (e.getX() > iShift && e.getX() < iShift + BorderedControl.SIZE && e.getY() < BorderedControl.SIZE) {
                    return true;
                }
                return false;
            }
            return false;
        }

        /**
         * A link counts only when both ids are positive and a list action exists for the target
         * managable; errors count as not linked.
         */
        private boolean isLinked() {
            if (iLinkedPos > 0 && iLinkedManagableId > 0) {
                try {
                    if (BaseActionShowTree.getAction(iLinkedManagableId) != null) {
                        return true;
                    }
                    return false;
                } catch (Exception ex) {
                    BaseExplorer.showStatus(ex);
                    return false;
                }
            }
            return false;
        }

        private void showLinked() {
            try {
                showInTree(iLinkedManagableId, iLinkedPos, true);
            } catch (Exception ex) {
                BaseExplorer.showStatus(ex);
            }
        }

        /**
         * A click on the mark opens the link unless some mouse event other than a press or release
         * happened in the last 500 ms. The click itself also updates the time, so a second click
         * right after the first does nothing, and neither does a click right after the pointer
         * entered.
         */
        protected void processMouseEvent(MouseEvent e) {
            super.processMouseEvent(e);
            if (e.getID() == MouseEvent.MOUSE_CLICKED) {
                if (isMouseOnLinked(e) && Math.abs(ThreadsPool.currentTimeMillis() - lLastMouseEventTime) > 500) {
                    showLinked();
                }
            }
            if (e.getID() != MouseEvent.MOUSE_PRESSED && e.getID() != MouseEvent.MOUSE_RELEASED) {
                lLastMouseEventTime = ThreadsPool.currentTimeMillis();
            }
        }

        /**
         * Shows the hand cursor over the mark while moving and the default cursor otherwise, only
         * for controls that have a link position.
         */
        protected void processMouseMotionEvent(MouseEvent e) {
            super.processMouseMotionEvent(e);
            if (iLinkedPos > 0) {
                setCursor(new Cursor(!getRollover() && e.getID() == MouseEvent.MOUSE_MOVED && isMouseOnLinked(e) ? Cursor.HAND_CURSOR : Cursor.DEFAULT_CURSOR));
            }
        }
    }

    // Hook for subclasses to supply other cell controls; both header labels and row controls come
    // from here.
    protected IGuiContainer getControl(BaseAttribute attr, boolean bIsHeader) throws Exception {
        IGuiContainer c = new BorderedControl();
        c.setFont(BaseActionChangeFonts.getContentFont());
        return c;
    }

    // Adds one column: a row control in the template row and a header label above it, with
    // tooltips, link icons, sums and resize handling.
    protected void prepareTreeControls(final BaseAttribute attr, IGuiContainer headerParent, IGuiContainer rowParent, int iCurX, int iWidth, int iHeaderXShift) throws Exception {
        IGuiContainer rowControl = getControl(attr, false);

        if (BaseAttributeType.getAttributeType(attr.iTypePos).byType == BaseAttributeType.BOOLEAN) {
            IGuiContainer cb = GuiCheckBox.createCheckBox();
            // Boolean columns get a locked check box centered in the cell. Other columns are
            // right-aligned when the attribute asks for it, but never in the first column.
            cb.setLocation((iWidth - cb.getSize().width) / 2, (rowParent.getSize().height - cb.getSize().height) / 2);
            ((IDesignable) cb).setLocked(true);
            rowControl.add(cb);
        } else {
            rowControl.setRightTextAlingment(attr.isRightAligned() && rowParent.getComponentCount() > 0);
        }
        // The control is at most as high as it is wide and is centered in the row. Example: width
        // 8 in a row 20 high gives an 8 by 8 control at y 6, and width 100 gives 100 by 20 at y 0.
        rowControl.setSize(iWidth, Math.min(iWidth, rowParent.getSize().height));
        rowControl.setLocation(iCurX + (iWidth - rowControl.getSize().width) / 2, (rowParent.getSize().height - rowControl.getSize().height) / 2);
        rowParent.add(rowControl);
        // The control is then named by the field name, which render uses to find its attribute.
        rowParent.doLayout();
        ((IDesignable) rowControl).setName(attr.sFieldName);
        final IGuiContainer headerLabel = getControl(attr, true);
        headerLabel.setFont(BaseActionChangeFonts.getHeaderFont());
        headerLabel.setText(attr.sLabel);
        GuiContainer.translateRecursively(headerLabel);
        // The label is 10 pixels taller than the header font size and sits 3 pixels above the
        // header's top.
        headerLabel.setSize(iWidth, 10 + BaseActionChangeFonts.getHeaderFont().getSize());
        headerLabel.setLocation(iCurX + iHeaderXShift, -3);
        headerLabel.setBackground(headerParent.getBackground());
        headerLabel.setForeground(GuiContainer.COLOR_OF_FOREGROUND);
        headerLabel.setTextShadowed(true);
        // The label text gets a tooltip only when it does not fit the label's width.
        final boolean sShowTooltip = headerLabel.getPreferredSize().width > headerLabel.getSize().width;
        if (sShowTooltip) {
            GuiPopupMenu.setTooltip(headerLabel, headerLabel.getText());
        }
        headerLabel.setRightTextAlingment(rowControl.getRightTextAlingment() || BaseAttributeType.getAttributeType(attr.iTypePos).byType == BaseAttributeType.BOOLEAN);
        // This sorting name, not the field name, becomes the header label's name below.
        String sSortBy = attr.getSortingName();
        if (attr.iLinkedAttributePos > 0) {
            BaseTreeItem.getTreeItem(attr.getLinkedAttribute().iTreeItemPos).addIconContainer(headerLabel, 8, 8, true);
            // A visible second linked attribute gets a narrow "*" header cut from the label's
            // right side and named field.secondField. Example: a label 100 wide at x 50 becomes 91
            // wide, and the star label starts at x 140.
            if (attr.iLinkedSecondAttributePos > 0 && !attr.bHideSecondAttributeInList) {
                IGuiContainer secondHeader = ((IDesignable) headerLabel).getCopy();
                secondHeader.removeAll();
                secondHeader.setText("*");
                secondHeader.setSize(10, headerLabel.getSize().height);
                headerLabel.setSize(headerLabel.getSize().width - secondHeader.getSize().width + 1, headerLabel.getSize().height);
                secondHeader.setLocation(headerLabel.getLocation().x + headerLabel.getSize().width - 1, headerLabel.getLocation().y);
                ((IDesignable) secondHeader).setName(attr.sFieldName + "." + BaseAttribute.getAttribute(attr.iLinkedSecondAttributePos).sFieldName);
                headerParent.add(secondHeader);
            }
        }
        ((IDesignable) headerLabel).setName(sSortBy);
        GuiContainer.setRolloverRecursively(headerLabel, attr.sFieldName != null);
        headerParent.add(headerLabel);
        if (attr.sFieldName != null) {
            final byte byType = BaseAttributeType.getAttributeType(attr.iTypePos).byType;
            // Numeric columns, except int columns that are links or internal ids, get a tooltip
            // with the sum over the selected rows when more than one row is selected. For float
            // and double columns, no selection means all rows. Time-only values show as hours.
            // Otherwise the tooltip repeats a label text that does not fit, if any.
            if (byType == BaseAttributeType.FLOAT
                    || byType == BaseAttributeType.DOUBLE
                    || byType == BaseAttributeType.LONG
                    || byType == BaseAttributeType.SHORT
                    || byType == BaseAttributeType.BYTE
                    || byType == BaseAttributeType.INT && attr.iLinkedAttributePos == 0 && !attr.bIsInternalId) {
                GuiPopupMenu.setTooltip(headerLabel, new GuiPopupMenu.IMenuItemProvider() {

                    public Object[] getMenuItems() {
                        try {
                            int[] arSelIds = getTree().getSelectedIds();
                            if (arSelIds.length == 0 && (byType == BaseAttributeType.FLOAT || byType == BaseAttributeType.DOUBLE)) {
                                arSelIds = getTree().getIds();
                            }
                            if (arSelIds.length > 1) {
                                double dSum;
                                dSum = ((BaseObjectWithChilds) classOfObjects.newInstance()).getSum(attr.sFieldName, arSelIds);
                                return new String[]{"Selected sum: " + (attr.bIsOnlyTime ? Compiler.formatHours((int) dSum) : Compiler.formatNumber(dSum, attr.iFractionDigits))};
                            } else if (sShowTooltip) {
                                return new String[]{headerLabel.getText()};
                            }
                        } catch (Exception ex) {
                            BaseExplorer.showStatus(ex);
                        }
                        return new Object[0];
                    }
                });
            }
        }
        final BaseActionSetFilter actionFliter = iManagableId == 0 ? null : BaseActionSetFilter.getAction(iManagableId);
        final int iAttrPos = attr.getId();
        if (attr.sFieldName != null) {
            htHeaderLabelWithAttribute.put(headerLabel, attr);
        }
        // Resizing and the header listener are wired only for attributes that belong to a tree
        // item.
        if (attr.iTreeItemPos > 0) {
            headerLabel.addListener(new DesignerGuiFrame.ResiseAdapter(7, 0, headerLabel));
            headerLabel.addListener(new BaseActionShowTree$25(this, headerLabel, attr, actionFliter, iAttrPos));
        }
    }

    // Records a width changed by resizing, keyed by attribute id. The public fillRowControls
    // passes these widths in when columns are rebuilt, and Ctrl+Shift there discards them.
    protected void onHeaderWidthChange(BaseAttribute attr, int iNewWidth) {
        if (actionSelCol != null) {
            actionSelCol.getChangedAttrIds().put(new Integer(attr.getId()), new Integer(iNewWidth));
        }
    }

    // Fills the control with the default text, then stores the shown object's ids in a
    // BorderedControl, where the link mark and drops read them. For a link column it resolves what
    // the link mark opens.
    protected void fillGuiFromObject(BaseAttribute attr, final Object objectToShow, IGuiContainer cont) throws Exception {
        fillGuiDefault(attr, objectToShow, cont);
        if (cont instanceof BorderedControl && objectToShow instanceof BaseObjectWithChilds) {
            BorderedControl bc = (BorderedControl) cont;
            bc.iManagableId = getManagableId();
            bc.iPos = ((BaseObjectWithChilds) objectToShow).getId();
            if (attr != null && attr.iLinkedAttributePos > 0) {
                BaseAttribute linkedAttr = attr.getLinkedAttribute();
                bc.iLinkedPos = ((Integer) attr.getValue(objectToShow)).intValue();
                bc.iLinkedManagableId = linkedAttr.iTreeItemPos;
                // An object of a root parent class whose link points to tree items opens its own
                // type's list: the link value is taken as the managable id, and the object itself
                // is shown there.
                if (IPersistentParent.class.isAssignableFrom(objectToShow.getClass())
                        && !IPersistentParent.class.isAssignableFrom(objectToShow.getClass().getSuperclass())
                        && BaseTreeItem.getTreeItem(linkedAttr.iTreeItemPos).getRepresentedClass().equals(BaseTreeItem.class)) {
                    bc.iLinkedManagableId = bc.iLinkedPos;
                    bc.iLinkedPos = bc.iPos;
                } else {
                    // Otherwise, attributes that are not real fields are followed along the chain,
                    // reading each linked object, until a real field is reached or the position
                    // becomes 0. An attribute without a further link stops the walk where it is.
                    while (!attr.isRealField() && bc.iLinkedPos > 0) {
                        attr = linkedAttr;
                        if (attr.iLinkedAttributePos <= 0) {
                            return;
                        }
                        BaseObjectWithChilds o = (BaseObjectWithChilds) BaseTreeItem.getTreeItem(bc.iLinkedManagableId).getNewClassInstance();
                        o = o.getObject(bc.iLinkedPos);
                        linkedAttr = attr.getLinkedAttribute();
                        bc.iLinkedPos = ((Integer) attr.getValue(o)).intValue();
                        bc.iLinkedManagableId = linkedAttr.iTreeItemPos;
                    }
                }
            }
        }
    }

    // Marks the container as clickable, blue with rollover, and installs a listener built from the
    // object and the field name.
    public static void addShowAttachmentListener(IGuiContainer cont, final Object objectToShow, final String sFieldName) {
        cont.setForeground(Color.blue);
        cont.setRollover(true);
        cont.setListener(new BaseActionShowTree$26(objectToShow, sFieldName));
    }

    public static void showInTree(int iManagableId, int iObjectId, boolean bRequestFocus) throws Exception {
        showInTree(iManagableId, new int[]{iObjectId}, bRequestFocus);
    }

    public static boolean showInTree(int iManagableId, int[] arPos, boolean bRequestFocus) throws Exception {
        return showInTree(iManagableId, arPos, bRequestFocus, false);
    }

    // Opens a list showing the given objects and returns true when a list took them. A single
    // object of a root parent class is first offered to the list of its own type from
    // iTypeTreeItemPos. The search keeps the tree's sort unless bUnsorted is set. With exactly one
    // of Ctrl or Shift held and rows present, the current ids go under ".."; Ctrl also adds the
    // criterion ". or ..". No ids, or a single 0, just empties the list and brings its window up.
    public static boolean showInTree(int iManagableId, int[] arPos, boolean bRequestFocus, boolean bUnsorted) throws Exception {
        BaseTreeItem item = BaseTreeItem.getTreeItem(iManagableId);
        if (item.isManagableObject()) {
            if (arPos.length == 1
                    && IPersistentParent.class.isAssignableFrom(item.getRepresentedClass())
                    && !IPersistentParent.class.isAssignableFrom(item.getRepresentedClass().getSuperclass())) {
                Object o = ((BaseObjectWithChilds) item.getNewClassInstance()).getObject(arPos[0]);
                int iChildManagableItemPos = o.getClass().getField("iTypeTreeItemPos").getInt(o);
                if (showInTree(iChildManagableItemPos, arPos, bRequestFocus)) {
                    return true;
                }
            }
            BaseActionShowTree showTreeAction = getAction(iManagableId);
            if (showTreeAction != null) {
                IGuiTree tree = showTreeAction.getTree();
                if (arPos.length > 0 && (arPos.length > 1 || arPos[0] > 0)) {
                    Hashtable ht = new Hashtable();
                    ht.put("", item.getNewClassInstance());
                    ht.put(".", arPos);
                    if (!bUnsorted) {
                        ht.put("sys s", tree.getSortedBy());
                    }
                    if ((GuiContainer.isControlDown() || GuiContainer.isShiftDown())
                            && (!GuiContainer.isControlDown() || !GuiContainer.isShiftDown())
                            && showTreeAction.getTree().getIdsCount() > 0) {
                        ht.put("..", showTreeAction.getTree().getChildIds(0, true, false));
                        if (GuiContainer.isControlDown()) {
                            ht.put("sys c", ". or ..");
                        }
                    }
                    // The filter is ignored, so the filter does not hide the requested objects.
                    showTreeAction.doSearch(bRequestFocus, ht, true);
                } else {
                    showTreeAction.getTree().removeAllIds();
                    showTreeAction.showWindow(true);
                }
                return true;
            }
        }
        return false;
    }

    // Appends text of the linked object to lab: the second linked attribute, then the third and
    // fourth joined with ", ", wrapped in braces at the top level. Example: label "42" and linked
    // text "Alpha, Beta" give "42 (Alpha, Beta)".
    public void addSecondLinkedText(BaseAttribute attr, Object o, IGuiContainer lab) throws Exception {
        addSecondLinkedText(attr, o, lab, true);
    }

    // Applies only when the second attribute belongs to the same tree item as the linked
    // attribute, so it is a field of the linked object. A link value of 0 leaves the label as it
    // was.
    private void addSecondLinkedText(BaseAttribute attr, Object o, IGuiContainer lab, boolean bAddBraces) throws Exception {
        if (attr.iLinkedAttributePos > 0
                && attr.iLinkedSecondAttributePos > 0
                && BaseAttribute.getAttribute(attr.iLinkedSecondAttributePos).iTreeItemPos == BaseAttribute.getAttribute(attr.iLinkedAttributePos).iTreeItemPos) {
            BaseAttribute secondLinkedAttr = BaseAttribute.getAttribute(attr.iLinkedSecondAttributePos);
            Class linkedClass = BaseTreeItem.getTreeItem(secondLinkedAttr.iTreeItemPos).getRepresentedClass();
            String sOldText = lab.getText();
            int iId = ((Integer) attr.getValue(o)).intValue();
            if (iId > 0) {
                // The label is emptied so that fillGuiDefault and the nested calls write only the
                // linked text; the old text is put back in front at the end.
                lab.setText("");
                Object oLinkedObject = BaseExplorer.getDbConn().getObject(linkedClass, iId);
                // A second attribute that is itself an int link with its own second attribute
                // recurses into that object; iParentPos is excluded from this.
                if (secondLinkedAttr.iLinkedAttributePos > 0
                        && secondLinkedAttr.iLinkedSecondAttributePos > 0
                        && BaseAttributeType.getAttributeType(BaseAttribute.getAttribute(secondLinkedAttr.iLinkedAttributePos).iTypePos).byType == BaseAttributeType.INT
                        && !secondLinkedAttr.sFieldName.equals("iParentPos")) {
                    addSecondLinkedText(secondLinkedAttr, oLinkedObject, lab, false);
                } else {
                    // Otherwise the object's secondary name wins. Without one, the attribute is
                    // formatted and its own further links are appended.
                    String sSecondaryName = ((BaseObjectWithChilds) oLinkedObject).getSecondaryName();
                    if (Compiler.isSet(sSecondaryName)) {
                        lab.setText(sSecondaryName);
                    } else {
                        fillGuiDefault(secondLinkedAttr, oLinkedObject, lab);
                        if (secondLinkedAttr.iLinkedSecondAttributePos > 0 || secondLinkedAttr.iLinkedThirdAttributePos > 0) {
                            addSecondLinkedText(secondLinkedAttr, oLinkedObject, lab, false);
                        }
                        if (secondLinkedAttr.bIsTranslated) {
                            GuiContainer.translateRecursively(lab);
                        }
                    }
                }
                // The third and fourth attributes are added only when each differs from the one
                // before it.
                if (attr.iLinkedThirdAttributePos > 0 && attr.iLinkedThirdAttributePos != attr.iLinkedSecondAttributePos) {
                    BaseAttribute thirdLinkedAttr = BaseAttribute.getAttribute(attr.iLinkedThirdAttributePos);
                    if (thirdLinkedAttr.iLinkedAttributePos > 0
                            && thirdLinkedAttr.iLinkedSecondAttributePos > 0
                            && BaseAttributeType.getAttributeType(BaseAttribute.getAttribute(thirdLinkedAttr.iLinkedAttributePos).iTypePos).byType == BaseAttributeType.INT
                            && !thirdLinkedAttr.sFieldName.equals("iParentPos")) {
                        addSecondLinkedText(thirdLinkedAttr, oLinkedObject, lab, false);
                    } else {
                        String sCurText = lab.getText();
                        fillGuiDefault(thirdLinkedAttr, oLinkedObject, lab);
                        if (thirdLinkedAttr.iLinkedThirdAttributePos > 0) {
                            addSecondLinkedText(thirdLinkedAttr, oLinkedObject, lab, false);
                        }
                        // Example: current text "Alpha" and new text "Beta" give "Alpha, Beta"; an
                        // empty new text leaves "Alpha".
                        lab.setText(sCurText + (lab.getText().length() > 0
                                ? ((sCurText.length() > 0 ? ", " : "") + lab.getText())
                                : ""));
                        if (thirdLinkedAttr.bIsTranslated) {
                            GuiContainer.translateRecursively(lab);
                        }
                    }
                    if (attr.iLinkedFourthAttributePos > 0 && attr.iLinkedFourthAttributePos != attr.iLinkedThirdAttributePos) {
                        BaseAttribute fourthLinkedAttr = BaseAttribute.getAttribute(attr.iLinkedFourthAttributePos);
                        if (fourthLinkedAttr.iLinkedAttributePos > 0
                                && fourthLinkedAttr.iLinkedSecondAttributePos > 0
                                && BaseAttributeType.getAttributeType(BaseAttribute.getAttribute(fourthLinkedAttr.iLinkedAttributePos).iTypePos).byType == BaseAttributeType.INT
                                && !fourthLinkedAttr.sFieldName.equals("iParentPos")) {
                            addSecondLinkedText(fourthLinkedAttr, oLinkedObject, lab, false);
                        } else {
                            String sCurText = lab.getText();
                            fillGuiDefault(fourthLinkedAttr, oLinkedObject, lab);
                            if (fourthLinkedAttr.iLinkedThirdAttributePos > 0) {
                                addSecondLinkedText(fourthLinkedAttr, oLinkedObject, lab, false);
                            }
                            lab.setText(sCurText + (lab.getText().length() > 0
                                    ? ((sCurText.length() > 0 ? ", " : "") + lab.getText())
                                    : ""));
                            if (fourthLinkedAttr.bIsTranslated) {
                                GuiContainer.translateRecursively(lab);
                            }
                        }
                    }
                }
                String sNewText = lab.getText();
                if (bAddBraces && sNewText.length() > 0) {
                    // Line breaks inside the braces become spaces, so the cell stays on one line.
                    sNewText = "(" + Compiler.replace(sNewText, Compiler.NEW_LINE, " ") + ")";
                }
                lab.setText(sOldText + (sNewText.length() > 0
                        ? ((sOldText.length() > 0 ? " " : "") + sNewText)
                        : ""));
            }
        }
    }

    // True when the list of this managable, or of any registered child managable, has a visible
    // window.
    public final static boolean isManagableVisible(int iManagableItemId) {
        if (getVisibleActionRecursively(iManagableItemId) != null) {
            return true;
        }
        return false;
    }

    // Returns this managable's list if its window is visible. Otherwise it searches the registered
    // child managables depth first and returns the first visible one, or null.
    public final static BaseActionShowTree getVisibleActionRecursively(int iManagableItemId) {
        BaseActionShowTree action = (BaseActionShowTree) htManagableIdWithAction.get(new Integer(iManagableItemId));
        Hashtable htChildManagablePos = getChildManagablePos(iManagableItemId);
        if (action != null) {
            IGuiTree tree = action.getTree();
            if (tree != null) {
                IGuiContainer win = tree.getParentInternalWindow();
                if (win != null && win.isVisible()) {
                    return action;
                }
            }
        }
        action = null;
        Enumeration e = htChildManagablePos.keys();
        while (action == null && e.hasMoreElements()) {
            action = getVisibleActionRecursively(((Integer) e.nextElement()).intValue());
        }
        return action;
    }

    // Draws one row: a small tooltip square with creation and change data, the unread font, and
    // each named cell filled from the object with linked text, attachments, translation and
    // registered renderers. Last it sets the row's background image.
    public void render(IGuiContainer panRow, IGuiTable table, final int iId) {
        try {
            final IGuiContainer parent = (IGuiContainer) panRow.getParent();
            if (parent != null) {
                // The square is the component at 1,1 of the row's parent. A new one is created
                // when that is the parent itself or a component wider than 6 pixels, so a square
                // created earlier is reused.
                IGuiContainer tooltipCont = (IGuiContainer) ((Component) parent).getComponentAt(1, 1);
                if (tooltipCont != null) {
                    if (tooltipCont == parent || tooltipCont.getSize().width > 6) {
                        tooltipCont = GuiContainer.createContainer();
                        tooltipCont.setSize(6, 6);
                        tooltipCont.setBackground(panRow.getBackground());
                        tooltipCont.setForeground(GuiContainer.getDarker(GuiContainer.getDarker(panRow.getBackground())));
                        parent.add(tooltipCont);
                    }
                    GuiPopupMenu.setTooltip(tooltipCont, new GuiPopupMenu.IMenuItemProvider() {

                        public Object[] getMenuItems() {
                            try {
                                final BaseObjectWithChilds bo = (BaseObjectWithChilds) BaseExplorer.getDbConn().getObject(classOfObjects, iId);
                                // Stored dates are seconds and are multiplied by 1000 for Date.
                                // The creation part is left out when neither creator nor creation
                                // date is set.
                                String sCreationInfo = bo.iCreatorUserPos <= 0 && bo.iCreationDate <= 0 ? "" : " created " + (bo.iCreationDate > 0 ? "at " + Compiler.formatDateTime(new Date(((long) bo.iCreationDate) * 1000), true, true) : "") + (bo.iCreatorUserPos > 0 ? " by user " + BaseUser.getUser(bo.iCreatorUserPos).sName : "");
                                final IGuiContainer lab = GuiContainer.createContainer();
                                GuiContainer.translateRecursively(lab);
                                lab.setText("Object " + iId + sCreationInfo + "," + " changed at "
                                        + Compiler.formatDateTime(new Date(((long) bo.iLastChangedDate) * 1000), true, true)
                                        + (bo.iLastChangedUserPos > 0 ? (" by user " + BaseUser.getUser(bo.iLastChangedUserPos).sName) : ""));
                                lab.setFont(new Font(lab.getFont().getName(), 0, lab.getFont().getSize() - 1));
                                lab.setSize(lab.getPreferredSize().width, lab.getPreferredSize().height);
                                lab.setBackground(getTree().getBackground());
                                return new IGuiContainer[]{lab};
                            } catch (Exception ex) {
                                BaseExplorer.showStatus(ex);
                            }
                            return null;
                        }
                    }, (byte) 1);
                }
            }
            Component[] arComponents = panRow.getComponents();
            BaseObjectWithChilds curObjectToShow = (BaseObjectWithChilds) BaseExplorer.getDbConn().getObject(classOfObjects, iId);
            prepareObjectToShow(curObjectToShow);
            // Unread rows are bold, except those the logged user created. Once highlighting was
            // used, every row's font is set each time, so switching highlighting off brings back
            // normal fonts.
            if (ad.bHighlightUnreadRows) {
                ad.bWasHighlighted = true;
            }
            if (ad != null && ad.bWasHighlighted) {
                GuiContainer.setFontRecursively((Component) panRow, new Font(BaseActionChangeFonts.getContentFont().getName(),
                        ad.isRead(iId) || curObjectToShow.iCreatorUserPos == BaseExplorer.getLoggedUserId() ? 0 : Font.BOLD, BaseActionChangeFonts.getContentFont().getSize()));
            }
            for (int i = 0; i < arComponents.length; i++) {
                // Controls whose name is not a registered field name are left alone.
                BaseAttribute attr = (BaseAttribute) htFieldNameWithAttribut.get(((IDesignable) arComponents[i]).getName());
                if (attr != null) {
                    IGuiContainer cont = (IGuiContainer) arComponents[i];
                    fillGuiFromObject(attr, curObjectToShow, cont);
                    if (!attr.bHideSecondAttributeInList) {
                        addSecondLinkedText(attr, curObjectToShow, cont);
                    }
                    if (attr.bIsAttachment && Compiler.isSet(attr.sFieldName)) {
                        // An attachment cell is clickable only while it shows a file name; an
                        // empty cell loses any listener from an earlier row.
                        if (cont.getText().length() > 0) {
                            addShowAttachmentListener(cont, curObjectToShow, attr.sFieldName);
                        } else {
                            cont.setListener(null);
                        }
                    }
                    if (attr.bIsTranslated) {
                        GuiContainer.translateRecursively(cont);
                    }
                    // Renderers registered for this list action and attribute run last and may
                    // change the cell.
                    BaseRenderer.IBaseRenderer[] arRenderes = BaseRenderer.getRenderers(iActionItemId, attr.getId());
                    if (arRenderes != null) {
                        for (int j = 0; j < arRenderes.length; j++) {
                            arRenderes[j].render(cont, curObjectToShow, this);
                        }
                    }
                }
            }
            if (parent != null) {
                GuiContainer.setBackgroundTransparencyRecursively(parent, 85);
                parent.setPreserveImageSize(true);
                // Objects whose id lies in one of the three ranges of the initial settings, each
                // including its minimum and excluding its maximum, get no row image; all others
                // get the action image. Example: the range 1000 to 2000 covers ids 1000 to 1999.
                parent.assignImage(iId >= settings.iMinimalPosition && iId < settings.iMaximalPosition
                        || iId >= settings.iMinimalPosition2 && iId < settings.iMaximalPosition2
                        || iId >= settings.iMinimalPosition3 && iId < settings.iMaximalPosition3 ? null : "jalrenix/base/client/controls/images/action.jpg");
            }
        } catch (Exception ex) {
            BaseExplorer.showStatus(ex);
        }
    }

    // Hook called with each object before its row is filled.
    protected void prepareObjectToShow(Object objectToShow) throws Exception {
    }

    // Writes the attribute's value into the container as text, choosing the conversion by the type
    // byte of the attribute type. A null object empties the container.
    public final static void fillGuiDefault(BaseAttribute attr, Object o, IGuiContainer cont) throws Exception {
        if (o != null) {
            switch (BaseAttributeType.getAttributeType(attr.iTypePos).byType) {
                // Text is formatted by the attribute unless Ctrl and Shift are both held, which
                // shows the raw value.
                case 0:
                    String s = (String) attr.getValue(o);
                    if (!GuiContainer.isControlDown() || !GuiContainer.isShiftDown()) {
                        s = attr.getFormatedString(s);
                    }
                    cont.setText(s);
                    break;
                case 1:
                    int iValue = ((Number) attr.getValue(o)).intValue();
                    // Zero shows as empty. A linked value is replaced by the linked attribute's
                    // text of the linked object, recursively along the chain.
                    if (iValue == 0) {
                        cont.setText("");
                    } else {

                        if (attr.iLinkedAttributePos > 0) {
                            BaseAttribute linkedAttr = BaseAttribute.getAttribute(attr.iLinkedAttributePos);
                            Class linkedClass = BaseTreeItem.getTreeItem(linkedAttr.iTreeItemPos).getRepresentedClass();
                            fillGuiDefault(linkedAttr,
                                    ((BaseObjectWithChilds) linkedClass.newInstance()).getObject(iValue), cont);
                        } else {
                            cont.setText(attr.getFormatedValue(iValue + ""));
                            if (attr.bIsOnlyTime) {
                                GuiContainer.translateRecursively(cont);
                            }
                        }
                    }
                    break;
                case 2:
                case 8:
                    // Zero shows as empty only in text components; other containers show the
                    // formatted 0.
                    double d = ((Number) attr.getValue(o)).doubleValue();
                    cont.setText(d == 0 && (cont instanceof IGuiTextComponent)
                            ? ""
                            : Compiler.formatNumber(d, attr.iFractionDigits));
                    break;
                case 3:
                    // A container that wraps a single check box gets the text on the check box.
                    if (!(cont instanceof GuiCheckBox) && cont.getComponentCount() == 1 && cont.getComponent(0) instanceof GuiCheckBox) {
                        cont = (IGuiContainer) cont.getComponent(0);
                    }
                    cont.setText(attr.getValue(o) + "");
                    break;
                case 7:
                    cont.setText(((Number) attr.getValue(o)).longValue());
                    break;
                case 6:
                    cont.setText(((Number) attr.getValue(o)).shortValue());
                    break;
                case 4:
                    cont.setText(((Number) attr.getValue(o)).byteValue());
                    break;
                case 5:
                    char ch = ((Character) attr.getValue(o)).charValue();
                    // A char of 0 shows as empty.
                    cont.setText(ch == 0 ? "" : ch + "");
                    break;
                case 9:
                    Date d1 = (Date) attr.getValue(o);
                    // Date-only attributes omit the time; otherwise seconds follow
                    // bIncludeSeconds.
                    cont.setText(attr.bIsOnlyDate ? Compiler.formatDate(d1) : Compiler.formatDateTime(d1, true, attr.bIncludeSeconds));
                    break;
            }
        } else {
            cont.setText("");
        }
    }

    public static BaseTreeItem getSelectedManagableItem() throws Exception {
        return BaseTreeItem.getTreeItem(getSelectedManagableItemId());
    }

    // Managable that owns the first selected explorer item; 0 when there is no explorer tree.
    public static int getSelectedManagableItemId() throws Exception {
        IGuiTree explorerTree = BaseExplorer.getExplorerTree();
        if (explorerTree != null) {
            return BaseTreeItem.getManagableIdFromChild(explorerTree.getFirstSelectedId());
        }
        return 0;
    }

    // Ids selected in the list of the explorer's current managable, taken recursively, throwing
    // when none are selected.
    public static int[] getSelectedTreeIds() throws Exception {
        return getSelectedTreeIds(getSelectedManagableItemId(), true, true, true);
    }

    public static int[] getSelectedTreeIds(int iManagableId, boolean bRecursively, boolean bThrowException) throws Exception {
        return getSelectedTreeIds(iManagableId, bRecursively, bThrowException, false);
    }

    // Returns the ids an action should work on. Calls that are non-recursive, throwing and forced
    // first try the visible list of the parent managable: a single selected object whose
    // iTypeTreeItemPos names this managable is returned. Otherwise the own list counts when
    // visible or when throwing, and a hidden list is opened with a search. Its selection wins;
    // without one, and unless forced, all top-level ids are returned. When nothing qualifies, a
    // HandledException with the no-selection message is thrown if bThrowException, else an empty
    // array is returned.
    public static int[] getSelectedTreeIds(int iManagableId, boolean bRecursively, boolean bThrowException, boolean bForceSecection) throws Exception {
        if (iManagableId > 0) {
            if (!bRecursively && bThrowException && bForceSecection) {
                Class superClass = BaseTreeItem.getTreeItem(iManagableId).getRepresentedClass().getSuperclass();
                if (IPersistentParent.class.isAssignableFrom(superClass)) {
                    int iSuperManagableId = BaseTreeItem.getManagableIdFromClass(superClass);
                    if (iSuperManagableId > 0) {
                        BaseActionShowTree visibleShowTreeAction = getVisibleActionRecursively(iSuperManagableId);
                        // The parent's list must itself be the visible one, not a child list found
                        // by the recursive lookup.
                        if (visibleShowTreeAction != null && visibleShowTreeAction.iManagableId == iSuperManagableId) {
                            IGuiTree tree = visibleShowTreeAction.getTree();
                            int[] selIds = tree.getSelectedIds(bRecursively);
                            if (selIds.length == 1) {
                                Object o = ((BaseObjectWithChilds) superClass.newInstance()).getObject(selIds[0]);
                                int iChildManagableItemPos = o.getClass().getField("iTypeTreeItemPos").getInt(o);
                                if (iChildManagableItemPos == iManagableId) {
                                    return selIds;
                                }
                            }
                        }
                    }
                }
            }
            BaseActionShowTree showTreeAction = getAction(iManagableId);
            if (showTreeAction != null) {
                IGuiTree tree = showTreeAction.getTree();
                int[] selIds = tree.getSelectedIds(bRecursively);
                if (tree.getParentInternalWindow().isVisible()
                        || bThrowException) {
                    if (!tree.getParentInternalWindow().isVisible()) {
                        showTreeAction.doSearch(true);
                    }
                    if (selIds.length > 0) {
                        return selIds;
                    } else if (!bForceSecection) {
                        int[] arIds = tree.getChildIds(0, true, false);
                        if (arIds.length > 0) {
                            return arIds;
                        }
                    }
                }
            }
            if (bThrowException) {
                throw new HandledException(BaseActionAddEdit.getNoSelectionMessage(BaseTreeItem.getTreeItem(iManagableId).sName));
            }
        }
        return new int[0];
    }

    public int getManagableId() {
        return iManagableId;
    }

    // True when the attribute belongs to this managable, or to one whose class is a superclass of
    // this managable's class, so inherited attributes count as own. Ids of 0 or below only match
    // exactly.
    final static boolean isOwnAttribute(int iManagableId, BaseAttribute attr) throws Exception {
        if (iManagableId == attr.iTreeItemPos) {
            return true;
        } else if (iManagableId > 0 && attr.iTreeItemPos > 0) {
            return BaseTreeItem.getTreeItem(attr.iTreeItemPos).getRepresentedClass().isAssignableFrom(BaseTreeItem.getTreeItem(iManagableId).getRepresentedClass());
        }
        return false;
    }

    // Family root of this list: the parent managable for classes extending an IPersistentParent,
    // else the list's own managable.
    int getParentManagableId() {
        return iParentManagableId == 0 ? iManagableId : iParentManagableId;
    }

    public static IGuiContainer createTreeWindow(final String sKey, final IGuiTree tree, String sTitle, int iTreeItemId) throws Exception {
        return createTreeWindow(sKey, tree, sTitle, iTreeItemId, null);
    }

    static IGuiContainer createTreeWindow(final String sKey, final IGuiTree tree, String sTitle, int iTreeItemId, IGuiContainer panActions) throws Exception {
        return createTreeWindow(sKey, tree, sTitle, iTreeItemId, panActions, false);
    }

    // Creates the internal window for a tree. When the list for iTreeItemId already has a visible
    // window, that list's tree becomes the owner instead of the explorer. When positions are not
    // managed or are skipped, the window is sized to its content in the background.
    private static IGuiContainer createTreeWindow(final String sKey, final IGuiTree tree, String sTitle, final int iTreeItemId, IGuiContainer panActions, boolean bSkipManagePositions) throws Exception {
        IGuiContainer owner = BaseExplorer.getExplorerTree();
        BaseActionShowTree action = (BaseActionShowTree) htManagableIdWithAction.get(new Integer(iTreeItemId));
        if (action != null && action.getTree().getParentInternalWindow() != null && action.getTree().getParentInternalWindow().isVisible()) {
            owner = action.getTree();
        }
        final IGuiContainer window = DesignerGuiFrame.createInternalWindow(tree, owner, sTitle, panActions);
        if (bSkipManagePositions || !BaseExplorer.managePositions(sKey, window, iTreeItemId)) {
            ThreadsPool.runOnes(new Runnable() {

                public void run() {
                    try {
                        Thread.sleep(200);
                        // rows are drawn only where the tree has room: give it the highest size first, so they can be measured
                        window.setSize(window.getSize().width, 450 + 40);
                        tree.setSize(tree.getSize().width, 450);
                        tree.doLayout();
                        tree.flushRedraw();
                        // Example: content 700 wide and 300 high in a 1200 by 900 frame gives a
                        // 616 by 340 window at 292, 280. An empty tree gets height 200.
                        int iWidth = Math.min(600, tree.getMaxWidth()) + 16;
                        int iHeight = tree.getIdsCount() == 0 ? 200 : Math.min(450, tree.getMaxHeight()) + 40;
                        Rectangle rect = new Rectangle((BaseExplorer.getParentFrame().getSize().width - iWidth) / 2,
                                (BaseExplorer.getParentFrame().getSize().height - iHeight) / 2,
                                iWidth, iHeight);
                        window.setLocation(rect.x, rect.y);
                        window.setSize(rect.width, rect.height);
                        DesignerGuiFrame.validateBounds((Container) window);
                    } catch (Exception ex) {
                    }
                }
            });
        }
        return window;
    }

    // Rebuilds the columns of every registered list.
    static void recreateAllTrees() throws Exception {
        Enumeration e = htManagableIdWithAction.elements();
        while (e.hasMoreElements()) {
            ((BaseActionShowTree) e.nextElement()).recreateTree();
        }
    }

    // Rebuilds one list's columns; ids of 0 or below are skipped.
    static void recreateTree(int iManagableId) throws Exception {
        BaseActionShowTree action = ((BaseActionShowTree) htManagableIdWithAction.get(new Integer(iManagableId)));
        if (action != null && action.iManagableId > 0) {
            action.recreateTree();
        }
    }

    // Keeps the tree's ids and empties it, hides the filter row and removes every header label. It
    // then rebuilds the template row and the columns from the permitted attributes, reapplies
    // transparency and sort, puts the ids back and redraws.
    protected void recreateTree() throws Exception {
        Object oData = getTree().getChildIdsAsObject(0);
        getTree().setIds(new int[0]);
        getTree().flushRedraw();
        getTree().getRowParent().setLocation(0, BaseActionChangeFonts.getHeaderFont().getSize() + 2);
        getTitlePanel().setFont(DesignerGuiFrame.titleFont);
        getTree().flushRedraw();
        setFilterRowVisible(false);
        Container headerParent = getTree().getRowParent().getParent();
        Component[] arHeaderChild = headerParent.getComponents();
        for (int i = 0; i < arHeaderChild.length; i++) {
            if (arHeaderChild[i] != getTree().getRowParent()) {
                headerParent.remove(arHeaderChild[i]);
            }
        }
        htHeaderLabelWithAttribute.clear();
        getTree().getTemplateRow().removeAll();
        getTree().resetTemplateRow();
        fillRowControls(getTree(), getAttributes(), false);
        getTree().doLayout();
        setTreeTransparency();
        if (ad != null) {
            getTree().setSortedBy(ad.sSortedBy);
        }
        getTree().addTreeIdsAsObject(oData);
        getTree().redrawAllRows();
    }

    // Loads the permitted attributes in arAttrIds order into a typed array of the same length.
    protected BaseAttribute[] getAttributes() throws Exception {
        Object[] ar = new BaseAttribute().getObjects(arAttrIds);
        BaseAttribute[] arToReturn = new BaseAttribute[arAttrIds.length];
        System.arraycopy(ar, 0, arToReturn, 0, ar.length);
        return arToReturn;
    }

    private void setTreeTransparency() {
        getTree().setImageTransparencyPercent(95);
        GuiContainer.setBackgroundTransparencyRecursively(getTree(), 100);
        getTree().setBackgroundTransparencyPercent(0);
    }

    public int[] getConditionalPermissionIds() {
        return arConditionedPermissionIds;
    }

    // Makes a shortcut for the current selection; with nothing selected, the no-selection message
    // goes to the status line.
    public final void addShortcut() {
        try {
            int[] arSelPos = getTree().getSelectedIds(true);
            if (arSelPos.length == 0) {
                throw new HandledException(BaseActionAddEdit.getNoSelectionMessage(BaseTreeItem.getTreeItem(iManagableId).sName));
            }
            addShortcut(createShortcurDescriptor(0, 0));
        } catch (Exception ex) {
            BaseExplorer.showStatus(ex);
        }
    }

    // Places the window 130 pixels from the right and 100 from the bottom of the explorer.
    // Example: an explorer of 1000 by 700 gives 870, 600.
    public final static void addShortcut(ShortcutDescriptor desc) throws Exception {
        desc.iX = BaseExplorer.getExplorerTree().getSize().width - 130;
        desc.iY = BaseExplorer.getExplorerTree().getSize().height - 100;
        createShortcutWindow(desc);
    }

    // In the explorer tree, the shortcut points to the one selected tree item and has managable 0.
    // In a list, it holds the selected ids, taken recursively unless children are excluded, and
    // the list's managable. The name gets the count when several ids are held, for example "Orders
    // (3)". Appearance is copied from the last shortcut made for the same managable.
    final ShortcutDescriptor createShortcurDescriptor(int iX, int iY) throws Exception {
        final ShortcutDescriptor desc = new ShortcutDescriptor();
        if (getTree().equals(BaseExplorer.getExplorerTree())) {
            desc.arSelIds = new int[]{getTree().getFirstSelectedId()};
        } else {
            desc.arSelIds = getTree().getSelectedIds(!bExcludeChilds);
            desc.iManagableId = iManagableId;
        }
        desc.sName = GuiContainer.getTranslatedDefault(BaseTreeItem.getTreeItem(
                getTree().equals(BaseExplorer.getExplorerTree()) ? desc.arSelIds[0] : iManagableId).sName)
                + (desc.arSelIds.length > 1 ? (" (" + desc.arSelIds.length + ")") : "");
        desc.iX = iX;
        desc.iY = iY;
        ShortcutDescriptor lastDesc = (ShortcutDescriptor) ShortcutDescriptor.htManagableIdWithLastDescriptor.get(new Integer(desc.iManagableId));
        if (lastDesc != null) {
            desc.copyPropertiesFrom(lastDesc);
        }
        return desc;
    }

    // Serializable description of one desktop shortcut window. It holds what the shortcut opens
    // (selected ids, a view of lists, a filter, a prefilled dialog, a friend, a URL or an
    // attribute of the selected object), its place and size, and its look. The window and image
    // are transient and are rebuilt by createShortcutWindow. Descriptors are matched across loads
    // by lRandomUniqueId, or by equals when they have none.
    public static final class ShortcutDescriptor implements Serializable {

        private static final long serialVersionUID = 296894356L;
        static ShortcutDescriptor copiedDesc;
        private static final Hashtable htIdWithDescriptor = new Hashtable();
        private static final Hashtable htManagableIdWithLastDescriptor = new Hashtable();
        private static final VectorOfObjects vecDescWithoutId = new VectorOfObjects();
        /**
         * Only one view shortcut is selected at a time; setSelectedView moves the mark.
         */
        private static ShortcutDescriptor selectedViewDescriptor;
        /**
         * Right and bottom extents of the last shown set, used to scale positions to the
         * explorer's size.
         */
        static int iMaxX = 0;
        static int iMaxY = 0;
        /**
         * Assigned when the window is first built, as the current time plus a random value below
         * 10000; 0 means not yet assigned.
         */
        long lRandomUniqueId;
        public int iManagableId;
        public String sName;
        public int[] arSelIds;
        int iX;
        int iY;
        /**
         * A view shortcut holds the list action ids, their window bounds and their title
         * visibility at matching indexes.
         */
        int[] arShowTreeItemPos;
        Rectangle[] arTreeWindowBounds;
        boolean[] arTitleVisible;
        char chShortcut;
        public byte[] arImageBytes;
        /**
         * Tree item the shortcut is tied to. Such a shortcut is shown only while that managable
         * has a visible list with a selection.
         */
        int iLinkedTreeItemPos;
        boolean bIsLocked;
        Hashtable htFilter;
        boolean bIsRollOver;
        public boolean bIsBackgroundElement;
        int iWidth;
        int iHeight;
        Color colBackground;
        Color colForeground;
        Font font;

        /**
         * The window is marked selected only when its border is hidden or its content's background
         * is white.
         */
        final void setSelectedView() {
            if (selectedViewDescriptor != null) {
                selectedViewDescriptor.win.setSelected(false);
            }
            selectedViewDescriptor = this;
            if (!bIsBorderVisible || win.getComponent(0).getBackground().equals(Color.white)) {
                win.setSelected(true);
            }
        }

        /**
         * Unless adding, every visible shortcut is deleted first. Each descriptor is mapped to the
         * one already known, so a shortcut loaded twice is not shown twice. It is flagged as
         * coming from a role or not, and its child descriptors are mapped the same way. One bad
         * descriptor only reports to the status line.
         */
        public static void setVisibleDescriptors(byte[] arSerializedShortcutDescriptors, boolean bIsAdd, boolean bIsFromRole) throws Exception {
            if (!bIsAdd) {
                ShortcutDescriptor[] arVisibleShortcuts = ShortcutDescriptor.getVisibleDescriptors();
                for (int i = 0; i < arVisibleShortcuts.length; i++) {
                    arVisibleShortcuts[i].delete();
                }
            }
            Object[] arDesc = (Object[]) new ObjectSerializer().deserializeObject(arSerializedShortcutDescriptors);
            for (int i = 0; i < arDesc.length; i++) {
                try {
                    ShortcutDescriptor d = getExistingDescriptor((ShortcutDescriptor) arDesc[i]);
                    d.bIsFromRole = bIsFromRole;
                    if (d.arChildDescriptors != null) {
                        for (int j = 0; j < d.arChildDescriptors.length; j++) {
                            d.arChildDescriptors[j] = getExistingDescriptor(d.arChildDescriptors[j]);
                        }
                    }
                } catch (Exception ex) {
                    BaseExplorer.showStatus(ex);
                }
            }
            // Extents start from 0 for this set before showDescriptors measures it.
            iMaxX = 0;
            iMaxY = 0;
            ShortcutDescriptor.showDescriptors(arDesc);
        }

        /**
         * Shrinks positions only when the stored layout is wider or higher than the explorer but
         * less than twice as large. Example: 800 available with extent 1000 gives 0.8; extent 2000
         * gives 1, since 1600 is not above it; extent 600 gives 1.
         */
        static float getScale(boolean bIsX, int iMax) {
            Dimension dim = BaseExplorer.getExplorerTree().getSize();
            int iAvailable = bIsX ? dim.width : dim.height;
            if (iMax > 0 && iAvailable < iMax && iAvailable * 2 > iMax) {
                return (float) iAvailable / iMax;
            }
            return 1;
        }

        /**
         * Measures the right and bottom extents, stores the scale in each descriptor, then builds
         * background elements before the others, so ordinary shortcuts are created after them. An
         * error ends the pass at that descriptor.
         */
        static void showDescriptors(Object[] arDesc) throws Exception {
            try {
                for (int i = 0; i < arDesc.length; i++) {
                    ShortcutDescriptor d = getExistingDescriptor((ShortcutDescriptor) arDesc[i]);
                    iMaxX = Math.max(iMaxX, d.iX + d.iWidth);
                    iMaxY = Math.max(iMaxY, d.iY + d.iHeight);
                }
                float fScaleX = getScale(true, iMaxX);
                float fScaleY = getScale(false, iMaxY);
                for (int i = 0; i < arDesc.length; i++) {
                    ShortcutDescriptor d = getExistingDescriptor((ShortcutDescriptor) arDesc[i]);
                    d.fScaleX = fScaleX;
                    d.fScaleY = fScaleY;
                    if (d.bIsBackgroundElement) {
                        createShortcutWindow(d);
                    }
                }
                for (int i = 0; i < arDesc.length; i++) {
                    ShortcutDescriptor d = getExistingDescriptor((ShortcutDescriptor) arDesc[i]);
                    if (!d.bIsBackgroundElement) {
                        createShortcutWindow(d);
                    }
                }
            } catch (Exception ex) {
                BaseExplorer.showStatus(ex);
            }
        }

        /**
         * Returns the known equal descriptor or registers d. Without an id, equality decides
         * through a linear search of vecDescWithoutId; with an id, the id table decides.
         */
        private static ShortcutDescriptor getExistingDescriptor(ShortcutDescriptor d) {
            ShortcutDescriptor toReturn = d;
            if (d.lRandomUniqueId <= 0) {
                boolean bFound = false;
                for (int i = 0; i < vecDescWithoutId.size(); i++) {
                    if (d.equals(vecDescWithoutId.elementAt(i))) {
                        bFound = true;
                        toReturn = (ShortcutDescriptor) vecDescWithoutId.elementAt(i);
                        break;
                    }
                }
                if (!bFound) {
                    vecDescWithoutId.addElement(d);
                }
            } else {
                ShortcutDescriptor existingDesc = (ShortcutDescriptor) htIdWithDescriptor.get(new Long(d.lRandomUniqueId));
                if (existingDesc != null) {
                    toReturn = existingDesc;
                } else {
                    htIdWithDescriptor.put(new Long(d.lRandomUniqueId), d);
                }
            }
            return toReturn;
        }
        boolean bIsBorderVisible = true;
        boolean bIsTextRightAlligned = false;
        ShortcutDescriptor[] arChildDescriptors;
        public transient IGuiContainer win;
        public transient IGuiContainer panBase;
        public transient IGuiContainer panImage;
        public transient IGuiContainer labName;
        public transient Image image;
        /**
         * User position of a friend shortcut; updateName adds the online state to the name.
         */
        int iFriendUserPos = 0;
        transient boolean bIsFriendOnline;
        int iAddOrEditActionId;
        Hashtable htFilledAttributeNameWithValue;
        boolean bAddOrEditSave;
        int iMenuManagableId;
        /**
         * Role shortcuts are left out when saveView writes the user's shortcuts.
         */
        transient boolean bIsFromRole;
        int iRendererId;
        int iTransparencyPercent;
        boolean bSkipTranslation;
        public String sUrl;
        public int iAttributePos;
        int iLinkedAttributePos;
        Rectangle textBounds;
        Rectangle imageBounds;
        String sProcessorClass;
        /**
         * Scale applied when the window was placed; saveBounds divides by it, so stored positions
         * stay unscaled.
         */
        private transient float fScaleX;
        private transient float fScaleY;

        /**
         * Registers the key in chShortcut once a window exists; 0 means no key.
         */
        final void addKeyboardShortcut() throws Exception {
            if (chShortcut > 0 && win != null) {
                GuiContainer.addKeyboardShortcut(chShortcut, new ShortcutClickRunnable(this));
            }
        }

        /**
         * Registered shortcuts whose window exists and is visible, in registry order.
         */
        public static ShortcutDescriptor[] getVisibleDescriptors() {
            ShortcutDescriptor[] ar = null;
            VectorOfObjects vecVisibleShortcuts = new VectorOfObjects();
            for (int i = 0; i < vecShortcutDesc.size(); i++) {
                ShortcutDescriptor d = (ShortcutDescriptor) vecShortcutDesc.elementAt(i);
                if (d.win != null && d.win.isVisible()) {
                    vecVisibleShortcuts.addElement(d);
                }
            }
            ar = new ShortcutDescriptor[vecVisibleShortcuts.size()];
            System.arraycopy(vecVisibleShortcuts.getArray(), 0, ar, 0, ar.length);
            return ar;
        }

        /**
         * The shortcut's own color comes first, then the tree item foreground, then the default.
         */
        Color getForeground() {
            return colForeground == null ? (BaseActionShowTreeItemTree.colTreeItemForeground == null
                    ? GuiContainer.COLOR_OF_FOREGROUND
                    : BaseActionShowTreeItemTree.colTreeItemForeground) : colForeground;
        }

        /**
         * Applies only to shortcuts that do not show an attribute. Friend shortcuts turn green and
         * add "(online)" when the friend is online, and otherwise add "(offline)" in the normal
         * color.
         */
        void updateName() {
            if (labName != null && iAttributePos == 0) {
                labName.setText(sName);
                if (iFriendUserPos > 0) {
                    labName.setForeground(bIsFriendOnline ? Color.green : getForeground());
                    labName.setText(sName + " (" + (bIsFriendOnline ? "online" : "offline") + ")");
                }
            }
        }

        /**
         * Equal descriptors share the managable and a non-empty name, and then the same kind and
         * target. They are either both views (children not compared), the same list action ids in
         * order, no targets on either side, or the same selected ids in order.
         */
        public boolean equals(Object o) {
            if (o != null && o instanceof ShortcutDescriptor) {
                if (this == o) {
                    return true;
                }
                ShortcutDescriptor d = (ShortcutDescriptor) o;
                if (iManagableId == d.iManagableId && d.sName != null && sName != null && sName.length() > 0 && d.sName.equals(sName)) {
                    if (d.arChildDescriptors != null) {
                        if (arChildDescriptors != null) {
                            return true;
                        }
                    } else if (d.arShowTreeItemPos != null) {
                        if (arShowTreeItemPos != null) {
                            boolean bIsSame = arShowTreeItemPos.length == d.arShowTreeItemPos.length;
                            if (bIsSame) {
                                for (int i = 0; i < arShowTreeItemPos.length; i++) {
                                    if (arShowTreeItemPos[i] != d.arShowTreeItemPos[i]) {
                                        return false;
                                    }
                                }
                                return true;
                            }
                        }
                    } else if (d.arSelIds == null) {
                        if (arChildDescriptors == null && arShowTreeItemPos == null && arSelIds == null) {
                            return true;
                        }
                        return false;
                    } else if (arSelIds != null) {
                        boolean bIsSame = arSelIds.length == d.arSelIds.length;
                        if (bIsSame) {
                            for (int i = 0; i < arSelIds.length; i++) {
                                if (arSelIds[i] != d.arSelIds[i]) {
                                    return false;
                                }
                            }
                            return true;
                        }
                    }
                }
            }
            return false;
        }

        /**
         * Hides the window and removes the shortcut from the registry, the keyboard shortcuts and
         * the id table.
         */
        public void delete() {
            if (win != null) {
                win.setVisible(false);
            }
            vecShortcutDesc.remove(this);
            GuiContainer.removeKeyboardShortcut(chShortcut);
            htIdWithDescriptor.remove(new Long(lRandomUniqueId));
        }

        /**
         * Stores the window's position divided by the scale, and its size as it is. Example: x 400
         * at scale 0.8 stores 500. A scale of 0, as in a descriptor never placed, counts as 1.
         */
        void saveBounds() {
            if (win != null) {
                if (fScaleX == 0) {
                    fScaleX = 1;
                }
                if (fScaleY == 0) {
                    fScaleY = 1;
                }
                iX = (int) (win.getLocation().x / fScaleX);
                iY = (int) (win.getLocation().y / fScaleY);
                iWidth = win.getSize().width;
                iHeight = win.getSize().height;
            }
        }

        final void setLocked(boolean bIsLocked) {
            this.bIsLocked = bIsLocked;
            if (win != null) {
                ((IDesignable) win).setLocked(bIsLocked);
            }
        }

        /**
         * Bounds are taken from the window right before serialization, so a saved shortcut keeps
         * the place the user left it in.
         */
        private void writeObject(ObjectOutputStream out) throws IOException {
            saveBounds();
            out.defaultWriteObject();
        }

        /**
         * Copies only appearance and size, never the name, targets, position or id.
         */
        final void copyPropertiesFrom(ShortcutDescriptor descTemplate) {
            arImageBytes = descTemplate.arImageBytes;
            bIsBorderVisible = descTemplate.bIsBorderVisible;
            setLocked(descTemplate.bIsLocked);
            bIsRollOver = descTemplate.bIsRollOver;
            bIsTextRightAlligned = descTemplate.bIsTextRightAlligned;
            bSkipTranslation = descTemplate.bSkipTranslation;
            colBackground = descTemplate.colBackground;
            colForeground = descTemplate.colForeground;
            font = descTemplate.font;
            iTransparencyPercent = descTemplate.iTransparencyPercent;
            iRendererId = descTemplate.iRendererId;
            sProcessorClass = descTemplate.sProcessorClass;
            iHeight = descTemplate.iHeight;
            iWidth = descTemplate.iWidth;
            imageBounds = descTemplate.imageBounds;
            textBounds = descTemplate.textBounds;
        }

        /**
         * Decodes arImageBytes into an image; bytes that cannot be read, or no bytes, leave no
         * image.
         */
        private void redrawImage() throws Exception {
            if (arImageBytes != null) {
                try {
                    image = ((GuiContainer) BaseExplorer.getExplorerTree()).getImage(arImageBytes);
                } catch (Exception ex) {
                    image = null;
                }
            } else {
                image = null;
            }
            panImage.assignImage(image);
        }

        /**
         * Applies every display setting to the existing window: colors, name, image, size, cursor,
         * border, transparency, translation, renderer and processor, and last the saved text and
         * image bounds.
         */
        public void recreateWindow() throws Exception {
            GuiContainer.setForegroundRecursively((Component) panBase, getForeground());
            updateName();
            redrawImage();
            // A shortcut with neither a name nor an image always gets a border, so it stays
            // visible.
            if (!bIsBackgroundElement
                    && (sName == null || sName.trim().length() == 0)
                    && (arImageBytes == null || arImageBytes.length == 0)) {
                bIsBorderVisible = true;
            }
            // A missing size is derived from the content. Example: a name 60 wide and no image
            // give 75 by 35; a 32 by 32 image with a name 20 wide gives 50 by 65.
            if (iWidth == 0 || iHeight == 0) {
                iWidth = Math.max(40, Math.max(labName.getPreferredSize().width, image == null ? 0 : image.getWidth((Component) BaseExplorer.getExplorerTree())) + 5) + 10;
                iHeight = image == null ? 35 : image.getHeight((Component) BaseExplorer.getExplorerTree()) + 23 + 10;
            }
            labName.setRightTextAlingment(bIsTextRightAlligned);
            if (font != null) {
                labName.setFont(font);
            }
            GuiContainer.setCursorRecursively((Component) panBase, Cursor.getPredefinedCursor(bIsBackgroundElement ? Cursor.DEFAULT_CURSOR : Cursor.HAND_CURSOR));
            panBase.setBorderVisible(bIsBorderVisible);
            GuiContainer.setBackgroundRecursively((Component) panBase, colBackground == null ? BaseExplorer.getExplorerTree().getBackground() : colBackground);
            setLocked(bIsLocked);
            GuiContainer.setBackgroundTransparencyRecursively(win, 100);
            // The base panel is 80 percent transparent when no background, or a white one, is set.
            panBase.setBackgroundTransparencyPercent(colBackground == null || colBackground.equals(Color.white) ? 80 : 0);
            panImage.setImageTransparencyPercent(win.getImageTransparencyPercent());
            // After resizing, a resize event is dispatched, and the window counts as a background
            // element only when it neither opens a URL nor shows an attribute.
            win.setSize(iWidth, iHeight);
            ((Component) win).dispatchEvent(new ComponentEvent((Component) win, ComponentEvent.COMPONENT_RESIZED));
            ((DesignerGuiFrame.InternalGuiWindow) win).bIsBackgroundElement = bIsBackgroundElement && !Compiler.isSet(sUrl) && iAttributePos <= 0;
            GuiContainer.setImageTransparencyRecursively(win, iTransparencyPercent);
            int iBackgroundTransparency = iTransparencyPercent;
            // With an image and any transparency, the background turns fully transparent.
            if (arImageBytes != null && arImageBytes.length > 0 && iTransparencyPercent > 0) {
                iBackgroundTransparency = 100;
            }
            GuiContainer.setBackgroundTransparencyRecursively((IGuiContainer) win.getComponent(0), iBackgroundTransparency);
            if (!bSkipTranslation) {
                GuiContainer.translateRecursively(win);
            } else {
                GuiContainer.translateRecursively(win, null, false);

            }
            // The paint listener is added once; the label's data records that it exists.
            if (iRendererId > 0 && labName.getData() == null) {
                GuiContainer.IPaintListener list = new ShortcutPaintListener(this);
                labName.addListener(list);
                labName.setData(list);
            }
            // A processor class named by sProcessorClass is instantiated and given this descriptor
            // when it implements IProcessorWithoutReturn; other classes are ignored.
            if (Compiler.isSet(sProcessorClass)) {
                Class cl = Class.forName(sProcessorClass);
                if (IProcessorWithoutReturn.class.isAssignableFrom(cl)) {
                    ((IProcessorWithoutReturn) cl.newInstance()).process(this);
                }
            }
            if (textBounds != null) {
                ((Component) labName).setBounds(textBounds);
            }
            if (imageBounds != null) {
                ((Component) panImage).setBounds(imageBounds);
            }
        }
    } // end of ShortcutDescriptor

    // Creates a 300 by 200 background element centered on the explorer, in the explorer's
    // background color.
    static void addBackgroundElement() throws Exception {
        ShortcutDescriptor desc = new ShortcutDescriptor();
        desc.iWidth = 300;
        desc.iHeight = 200;
        desc.iX = (BaseExplorer.getExplorerTree().getSize().width - desc.iWidth) / 2;
        desc.iY = (BaseExplorer.getExplorerTree().getSize().height - desc.iHeight) / 2;
        desc.bIsBackgroundElement = true;
        desc.colBackground = BaseExplorer.getExplorerTree().getBackground();
        createShortcutWindow(desc);
    }

    // Captures the current view: for each visible list, its action id, window bounds and title
    // visibility, plus every visible shortcut that is not itself a view, with its bounds saved.
    static void fillViewToShortcut(ShortcutDescriptor desc) throws Exception {
        VectorOfIntegers vecVisibleItemIds = new VectorOfIntegers();
        VectorOfObjects vecBounds = new VectorOfObjects();
        VectorOfBooleans vecTitleVisible = new VectorOfBooleans();
        Enumeration en = htManagableIdWithAction.elements();
        while (en.hasMoreElements()) {
            BaseActionShowTree curAction = (BaseActionShowTree) en.nextElement();
            if (curAction != null) {
                IGuiContainer curWin = curAction.getTree().getParentInternalWindow();
                if (curWin.isVisible()) {
                    vecVisibleItemIds.add(BaseTreeItem.getActionIdFromClass(curAction.iManagableId, curAction.getClass(), null));
                    vecBounds.addElement(new Rectangle(curWin.getLocation().x, curWin.getLocation().y, curWin.getSize().width, curWin.getSize().height));
                    vecTitleVisible.add(curAction.isTitleVisible());
                }
            }
        }
        desc.arShowTreeItemPos = vecVisibleItemIds.getArray();
        desc.arTreeWindowBounds = new Rectangle[vecBounds.size()];
        VectorOfObjects vecChildDesc = new VectorOfObjects();
        ShortcutDescriptor[] ar = ShortcutDescriptor.getVisibleDescriptors();
        for (int i = 0; i < ar.length; i++) {
            if (ar[i].arChildDescriptors == null) {
                ar[i].saveBounds();
                vecChildDesc.addElement(ar[i]);
            }
        }
        desc.arChildDescriptors = new ShortcutDescriptor[vecChildDesc.size()];
        System.arraycopy(vecChildDesc.getArray(), 0, desc.arChildDescriptors, 0, vecChildDesc.size());
        for (int i = 0; i < desc.arChildDescriptors.length; i++) {
            if (desc.arChildDescriptors[i].arChildDescriptors == null) {
                // Child shortcuts lose their id, so that when the view is restored they are
                // matched by equals against shortcuts already known.
                desc.arChildDescriptors[i].lRandomUniqueId = 0;
            }
        }
        System.arraycopy(vecBounds.getArray(), 0, desc.arTreeWindowBounds, 0, vecBounds.size());
        desc.arTitleVisible = vecTitleVisible.getArray();
    }

    // A cancelled input, which gives null, creates nothing. The new view shortcut becomes the
    // selected view.
    static void saveViewAsShortcut() throws Exception {
        String sName = MessageBox.getInput("Save view as shortcut");
        if (sName != null) {
            ShortcutDescriptor desc = new ShortcutDescriptor();
            desc.sName = sName;
            fillViewToShortcut(desc);
            addShortcut(desc);
            desc.setSelectedView();
        }
    }

    // Stores the filter table as given; a cancelled input creates nothing.
    static void saveFilterAsShortcut(int iManagableId, Hashtable ht) throws Exception {
        String sName = MessageBox.getInput("Save filter as shortcut. Name:");
        if (sName != null) {
            ShortcutDescriptor desc = new ShortcutDescriptor();
            desc.iManagableId = iManagableId;
            desc.htFilter = ht;
            desc.sName = sName;
            addShortcut(desc);
        }
    }

    // Stores the dialog's filled values for replay; a cancelled input creates nothing.
    static void saveDialogAsShortcut(int iManagableId, int iAddOrEditActionId, Hashtable htFilledAttributeNameWithValue) throws Exception {
        String sName = MessageBox.getInput("Save as shortcut. Name:");
        if (sName != null) {
            ShortcutDescriptor desc = new ShortcutDescriptor();
            desc.iManagableId = iManagableId;
            desc.iAddOrEditActionId = iAddOrEditActionId;
            desc.htFilledAttributeNameWithValue = htFilledAttributeNameWithValue;
            desc.sName = sName;
            addShortcut(desc);
        }
    }

    static void addFriendShortcut() throws Exception {
        String sName = MessageBox.getInput("User (short name)");
        if (sName != null) {
            ShortcutDescriptor desc = new ShortcutDescriptor();
            desc.sName = sName;
            // The friend's user id is looked up by the entered short name.
            desc.iFriendUserPos = BaseUser.getUserId(sName);
            addShortcut(desc);
        }
    }

    // Builds the window of a descriptor once, and on every call places, sizes and shows it and
    // registers it. A linked shortcut is built only when its tree item is in the explorer and is a
    // managable object; otherwise the descriptor's window is returned, possibly null.
    static IGuiContainer createShortcutWindow(final ShortcutDescriptor desc) throws Exception {
        if (desc.win == null && (desc.iLinkedTreeItemPos == 0 || (BaseExplorer.getExplorerTree().containsId(desc.iLinkedTreeItemPos) && BaseTreeItem.getTreeItem(desc.iLinkedTreeItemPos).isManagableObject()))) {
            if (desc.lRandomUniqueId == 0) {
                desc.lRandomUniqueId = ThreadsPool.currentTimeMillis() + Randomizer.getRandom(10000);
            }
            desc.panBase = GuiContainer.createContainer();
            desc.panImage = GuiContainer.createContainer();
            desc.labName = GuiContainer.createContainer();
            ((GuiContainer) desc.labName).setHtmlAllowed(true);
            if (BaseInitialSettings.getInitialSettings().bTranslateShortcut) {
                GuiContainer.translateRecursively(desc.labName);
            }
            desc.panBase.add(desc.panImage);
            desc.panBase.add(desc.labName);
            desc.win = DesignerGuiFrame.createShortcutWindow(desc.panBase, BaseExplorer.getExplorerTree());
            desc.win.addListener(new ShortcutResizeAdapter(desc));
            // Ordinary shortcuts get a keyboard key and a click listener. Background elements
            // select the view on double click and unlock on single click.
            if (!desc.bIsBackgroundElement) {
                try {
                    desc.addKeyboardShortcut();
                } catch (Exception ex) {
                    BaseExplorer.showStatus(ex);
                }
                GuiContainer.addListenerRecursively(desc.panBase, new BaseActionShowTree$30(desc));
            } else {
                GuiContainer.addListenerRecursively(desc.panBase, new MouseAdapter() {

                    public void mouseClicked(MouseEvent e) {
                        if (e.getClickCount() == 2) {
                            desc.setSelectedView();
                        } else if (e.getClickCount() == 1) {
                            desc.setLocked(false);
                        }
                    }
                });
                // A background element bound to an attribute shows that attribute of the object
                // selected in the attribute's list. When the attribute is a link, it follows one
                // link, using the descriptor's own link attribute when one is set.
                if (desc.iAttributePos > 0) {
                    final BaseAttribute originalAttr = BaseAttribute.getAttribute(desc.iAttributePos);
                    final BaseAttribute attr = originalAttr.iLinkedAttributePos > 0
                            ? BaseAttribute.getAttribute((desc.iLinkedAttributePos > 0 ? desc.iLinkedAttributePos : originalAttr.iLinkedAttributePos))
                            : originalAttr;
                    final BaseActionShowTree action = BaseActionShowTree.getAction(originalAttr.iTreeItemPos);
                    if (action != null && action.getTree() != null) {
                        action.getTree().addSelectionListener(new ISelectionListener() {

                            {
                                // The instance initializer runs the handler once at registration,
                                // so the element shows the current selection at once.
                                selectionChanged(action.getTree());
                            }

                            public void selectionChanged(IGuiContainer cont) {
                                // Image bytes are reset each time and set again only for
                                // attachments whose file name ends in one of the listed image
                                // extensions.
                                desc.arImageBytes = null;
                                try {
                                    if (attr.bIsAttachment) {
                                        addShowAttachmentListener(desc.labName, BaseTreeItem.getTreeItem(attr.iTreeItemPos).getRepresentedClass().newInstance(), attr.sFieldName);
                                    }
                                    int iSelPos = action.getTree().getFirstSelectedId();
                                    if (iSelPos > 0) {
                                        Class c1 =
                                                BaseTreeItem.getTreeItem(originalAttr.iTreeItemPos).getRepresentedClass();
                                        Object o = BaseExplorer.getDbConn().getObject(c1, iSelPos);
                                        if (attr != originalAttr) {
                                            Class c2 =
                                                    BaseTreeItem.getTreeItem(attr.iTreeItemPos).getRepresentedClass();
                                            // For a link, the field value of the selected object
                                            // is the position of the object actually shown.
                                            o = BaseExplorer.getDbConn().getObject(c2, o.getClass().getField(originalAttr.sFieldName).getInt(o));
                                        }
                                        fillGuiDefault(attr, o, desc.labName);
                                        if (attr.bIsAttachment && Compiler.isSet(attr.sFieldName)) {
                                            String sFileName = desc.labName.getText().toLowerCase();
                                            if (sFileName.length() > 0) {
                                                addShowAttachmentListener(desc.labName, o, attr.sFieldName);
                                                if (sFileName.endsWith(".jpg")
                                                        || sFileName.endsWith(".jpeg")
                                                        || sFileName.endsWith(".gif")
                                                        || sFileName.endsWith(".bmp")
                                                        || sFileName.endsWith(".png")
                                                        || sFileName.endsWith(".tif")) {
                                                    desc.arImageBytes = ((BaseObjectWithChilds) o).getAttachmentBytes(attr.sFieldName);
                                                    addShowAttachmentListener(desc.panImage, o, attr.sFieldName);
                                                }
                                            }
                                        }
                                    } else {
                                        desc.labName.setText("");
                                    }
                                    desc.redrawImage();
                                    // Widening by one pixel and back forces a relayout with the
                                    // new text and image.
                                    desc.win.setSize(desc.win.getSize().width + 1, desc.win.getSize().height);
                                    desc.win.setSize(desc.win.getSize().width - 1, desc.win.getSize().height);
                                } catch (Exception ex) {
                                    BaseExplorer.showStatus(ex);
                                }
                            }
                        });
                    }
                }
            }
            GuiContainer.addListenerRecursively(desc.panBase, new BaseActionShowTree$32(desc));
            // The menu items depend on the shortcut. Rename appears only without an attribute; key
            // and rollover only for non-background shortcuts; Show without only when the list is
            // visible and has child rows; renderer and processor editing only when a renderer
            // managable exists. ShortcutCommandProcessor is passed along to handle the chosen
            // item.
            GuiPopupMenu.setPopupMenuOwner(desc.panBase, new GuiPopupMenu.IMenuItemProvider() {

                public Object[] getMenuItems() {
                    VectorOfObjects vecMenuItems = new VectorOfObjects();
                    try {
                        if (desc.iAttributePos == 0) {
                            vecMenuItems.addElement("Rename");
                        }
                        vecMenuItems.addElement("Delete");
                        vecMenuItems.addElement("Send copy");
                        if (!desc.bIsBackgroundElement) {
                            vecMenuItems.addElement("Shortcut" + (desc.chShortcut > 0 ? (" (Ctrl+" + Character.toLowerCase(desc.chShortcut) + ")") : ""));
                        }
                        vecMenuItems.addElement("Image path");
                        if (getSelectedManagableItemId() > 0) {
                            vecMenuItems.addElement("Linked with tree item");
                        }
                        vecMenuItems.addElement(desc.bIsLocked ? "Unlock" : "Lock");
                        if (!desc.bIsBackgroundElement) {
                            vecMenuItems.addElement("Rollover " + (desc.bIsRollOver ? "off" : "on"));
                            if (desc.iManagableId > 0) {
                                try {
                                    BaseActionShowTree action = getAction(desc.iManagableId);
                                    if (action != null && isManagableVisible(desc.iManagableId) && action.getTree().getChildIds(0, false, true).length > 0) {
                                        vecMenuItems.addElement("Show without");
                                    }
                                } catch (Exception ex) {
                                    BaseExplorer.showStatus(ex);
                                }
                            }
                        }
                        vecMenuItems.addElement("Change fonts");
                        vecMenuItems.addElement("Change foreground");
                        vecMenuItems.addElement("Change background");
                        vecMenuItems.addElement(desc.bIsBorderVisible ? "Hide borders" : "Show borders");
                        if (desc.arShowTreeItemPos != null) {
                            vecMenuItems.addElement("Save view");
                        }
                        if (Compiler.isSet(desc.sName)) {
                            vecMenuItems.addElement(desc.bIsTextRightAlligned ? "Text left" : "Text right");
                        }
                        if (BaseTreeItem.getManagableIdFromClass(BaseRenderer.class) > 0) {
                            vecMenuItems.addElement("Edit renderer");
                            vecMenuItems.addElement("Edit processor");
                        }
                        vecMenuItems.addElement("Change transparency");
                        if (Compiler.isSet(desc.sName)) {
                            vecMenuItems.addElement(desc.bSkipTranslation ? "Translate" : "Skip translation");
                        }
                        vecMenuItems.addElement("Edit URL");
                        vecMenuItems.addElement("Copy to clipboard");
                        if (desc.iAddOrEditActionId > 0) {
                            vecMenuItems.addElement(desc.bAddOrEditSave ? "Skip save" : "Save");
                        }
                        vecMenuItems.addElement("Edit layout");
                    } catch (Exception ex) {
                        BaseExplorer.showStatus(ex);
                    }
                    return vecMenuItems.getArray();
                }
            }, new ShortcutCommandProcessor(desc), (byte) 2);
            desc.win.setLocation(desc.iX, desc.iY);
            DesignerGuiFrame.validateBounds((Container) desc.win);
            desc.win.addListener(new ComponentAdapter() {

                public void componentHidden(ComponentEvent e) {
                    // a linked shortcut is hidden with its list only; a hidden window may be shown again (drag, view)
                    if (desc.iLinkedTreeItemPos == 0 && !desc.win.isVisible()) {
                        vecShortcutDesc.remove(desc);
                        if (desc.iManagableId > 0) {
                            ShortcutDescriptor.htManagableIdWithLastDescriptor.remove(new Integer(desc.iManagableId));
                        }
                    }
                }

                // Showing a hidden window again puts the descriptor back in the registry.
                public void componentShown(ComponentEvent e) {
                    if (vecShortcutDesc.indexOf(desc) == -1) {
                        vecShortcutDesc.addElement(desc);
                    }
                }
            });
        }
        if (desc.win != null) {
            // Positions are always scaled. Size is scaled only for shortcuts without a name or
            // with an attribute, so named shortcuts keep their size. Example: 500, 250 at scale
            // 0.8 gives 400, 200.
            if (desc.fScaleX == 0) {
                desc.fScaleX = 1;
            }
            if (desc.fScaleY == 0) {
                desc.fScaleY = 1;
            }
            desc.win.setLocation((int) (desc.iX * desc.fScaleX), (int) (desc.iY * desc.fScaleY));
            if (Compiler.isSet(desc.sName) && desc.iAttributePos == 0) {
                desc.win.setSize(desc.iWidth, desc.iHeight);
            } else {
                desc.win.setSize((int) (desc.iWidth * desc.fScaleX), (int) (desc.iHeight * desc.fScaleY));
            }
            // A linked shortcut starts visible only when its managable has a visible list;
            // updateLinkedShortcutsVisibility then also requires a selection.
            desc.win.setVisible(desc.iLinkedTreeItemPos == 0 || isManagableVisible(desc.iLinkedTreeItemPos));
            updateLinkedShortcutsVisibility(desc.iLinkedTreeItemPos);
            if (vecShortcutDesc.indexOf(desc) == -1) {
                vecShortcutDesc.addElement(desc);
            }
            if (desc.iManagableId > 0) {
                // Remembered as the template whose look createShortcurDescriptor copies for the
                // next shortcut of this managable.
                ShortcutDescriptor.htManagableIdWithLastDescriptor.put(new Integer(desc.iManagableId), desc);
            }
        }
        return desc.win;
    }

    // Copy of the current columns' attributes, in column order.
    BaseAttribute[] getVisibleAttributes() {
        BaseAttribute[] ar = new BaseAttribute[vecVisibleAttributes.size()];
        System.arraycopy(vecVisibleAttributes.getArray(), 0, ar, 0, ar.length);
        return ar;
    }

    // Returns the child table for a parent id, creating and storing an empty one on first use, so
    // callers may add to it directly.
    private static Hashtable getChildManagablePos(int iParentManagablePos) {
        Hashtable ht = (Hashtable) htParentPosWithChildManagablePos.get(
                new Integer(iParentManagablePos));
        if (ht == null) {
            ht = new Hashtable();
            htParentPosWithChildManagablePos.put(new Integer(iParentManagablePos), ht);
        }
        return ht;
    }

    // Finds the name label of a shortcut that points to the explorer item of actionClass's action,
    // that is, with managable 0 and exactly that one selected id. Returns null when there is none
    // or the class has no action item.
    public static IGuiContainer getShortcutLabel(Class actionClass) throws Exception {
        int iActionId = BaseTreeItem.getActionIdFromClass(0, actionClass, null, true);
        if (iActionId > 0) {
            for (int i = 0; i < vecShortcutDesc.size(); i++) {
                ShortcutDescriptor d = (ShortcutDescriptor) vecShortcutDesc.elementAt(i);
                if (d.iManagableId == 0 && d.arSelIds != null && d.arSelIds.length == 1 && d.arSelIds[0] == iActionId) {
                    return d.labName;
                }
            }
            return null;
        } else {
            return null;
        }
    }

    public final IGuiContainer getTitlePanel() {
        return ((DesignerGuiFrame.InternalGuiWindow) getTree().getParentInternalWindow()).getTitlePanel();
    }

    // Writes the selected rows' text as xls to a temporary file and runs it; errors go to the
    // status line.
    public final static void exportToExcel(IGuiTree tree) {
        try {
            Compiler.writeToTempAndRun(ReportGuiFrame.getExcelBytes(tree.getSelectedValuesAsText()), "xls");
            BaseExplorer.showStatus("Export complete");
        } catch (Exception ex) {
            BaseExplorer.showStatus(ex);
        }
    }
    // True for the first list created for its managable; initAction sets it.
    private transient boolean bIsOriginal;
    // Time of the last selection change; 0 once the periodic job has marked it read.
    transient long lLastSelectionChanged;

    // Shows the filter row when none exists and hides it otherwise.
    protected void toggleFilterRow() throws Exception {
        setFilterRowVisible(filterRow == null);
    }

    // Only the original list can show the inline filter, and only when the managable has a filter
    // action, whose own window is then hidden. One text field is created under each header label
    // of a named attribute, filled from the filter action and wired to it, and the rows move down
    // by the filter row's height. The field under the header that had focus is selected and
    // focused. Hiding moves the rows back to where the filter row started and removes it.
    protected void setFilterRowVisible(boolean bVisible) throws Exception {
        if (bIsOriginal && bVisible) {
            if (filterRow == null || filterRow.getParent() == null) {
                int iFilterActionPos = BaseTreeItem.getActionIdFromClass(iManagableId, BaseActionSetFilter.class, null);
                if (iFilterActionPos > 0) {
                    final BaseActionSetFilter filterAction = BaseActionSetFilter.getAction(iManagableId);
                    if (filterAction.window != null) {
                        filterAction.window.setVisible(false);
                    }
                    filterRow = GuiContainer.createContainer();
                    filterRow.setSize(0, 0);
                    IGuiTextComponent tcWithFocus = null;
                    Component[] arHeaderChild = getTree().getScrolablePanel().getComponents();
                    for (int i = 0; i < arHeaderChild.length; i++) {
                        final BaseAttribute curAttr = (BaseAttribute) htHeaderLabelWithAttribute.get(arHeaderChild[i]);
                        if (curAttr != null && Compiler.isSet(curAttr.sFieldName)) {
                            final IGuiTextComponent tc = GuiTextComponent.createTextComponent();
                            tc.setFont(arHeaderChild[i].getFont());
                            // Each field is 2 pixels narrower and 3 lower than its label and
                            // starts 1 pixel to its right. Example: a label 100 by 22 at x 40
                            // gives a 98 by 19 field at x 41.
                            tc.setSize(arHeaderChild[i].getSize().width - 2, arHeaderChild[i].getSize().height - 3);
                            tc.setLocation(arHeaderChild[i].getLocation().x + 1, 0);
                            tc.setBackground(GuiContainer.getBrighterInPercent(arHeaderChild[i].getBackground(), 75));
                            tc.setForeground(GuiContainer.getBrighterInPercent(arHeaderChild[i].getForeground(), 25));
                            // The filter row grows to enclose its fields.
                            filterRow.setSize(
                                    Math.max(filterRow.getSize().width, tc.getLocation().x + tc.getSize().width),
                                    Math.max(filterRow.getSize().height, tc.getLocation().y + tc.getSize().height));
                            filterRow.add(tc);
                            tc.setText(filterAction.getProperty(curAttr.sFieldName));
                            tc.addListener(new FilterEnterKeyAdapter(BaseActionShowTree.this, tc, filterAction, curAttr));
                            filterAction.addFocusLostListener(tc, curAttr);
                            if (headerLabelWithFocus == arHeaderChild[i]) {
                                tcWithFocus = tc;
                            }
                        }
                    }
                    GuiContainer.setSkipFocusRecursively(filterRow, true);
                    GuiContainer.addListenerRecursively(filterRow, ka);
                    filterRow.setLocation(
                            getTree().getRowParent().getLocation().x,
                            getTree().getRowParent().getLocation().y);
                    filterRow.setBackgroundTransparencyPercent(100);
                    getTree().getRowParent().setLocation(
                            getTree().getRowParent().getLocation().x,
                            getTree().getRowParent().getLocation().y + filterRow.getSize().height);
                    getTree().getScrolablePanel().add(filterRow);
                    if (tcWithFocus != null) {
                        tcWithFocus.selectAll();
                        tcWithFocus.requestFocus();
                    }
                    getTree().doLayout();
                }
            }
        } else {
            if (filterRow != null && filterRow.getParent() != null) {
                getTree().getRowParent().setLocation(
                        getTree().getRowParent().getLocation().x,
                        filterRow.getLocation().y);
                filterRow.getParent().remove((Component) filterRow);
                filterRow = null;
                getTree().doLayout();
                getTree().requestFocus();
            }
        }
    }

    // Title visibility is that of the title panel's parent container, which setTitleVisible
    // switches.
    final boolean isTitleVisible() {
        return ((DesignerGuiFrame.InternalGuiWindow) getTree().getParentInternalWindow()).getTitlePanel().getParent().isVisible();
    }

    final void setTitleVisible(boolean bVIsible) {
        ((DesignerGuiFrame.InternalGuiWindow) getTree().getParentInternalWindow()).getTitlePanel().getParent().setVisible(bVIsible);
    }
}
