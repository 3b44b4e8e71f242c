/*
 * Periodic task that keeps the tree views up to date. When the logged user changes, it waits for
 * the first update, loads that user's saved view, registers an exit runnable and looks up the
 * attribute edit action. While a user is logged in, a run whose period matches the server wait
 * time applies pending shortcut data, pings the server listener with the friend user positions and
 * saves the view after idle time. If the wait time has changed, the task is registered again at
 * the new period instead. Every run with a logged user ends by redrawing the trees in visible
 * windows.
 */
package jalrenix.base.actions;

import sellefen.as.client.ConnectionToServer;
import sellefen.gui.GuiContainer;
import sellefen.gui.IGuiContainer;
import sellefen.util.ThreadsPool;
import sellefen.util.VectorOfIntegers;

import jalrenix.base.BaseAttribute;
import jalrenix.base.BaseProperty;
import jalrenix.base.BaseTreeItem;
import jalrenix.base.client.BaseExplorer;

import java.util.Enumeration;

class BaseActionShowTree$2 implements Runnable {
    /**
     * Starts at 0, so the first run that sees a different logged user id performs the setup block.
     */
    private transient int iLastLoggedUserId = 0;
    private transient int iShortcutToAddPos = 0;
    /**
     * The period this task was last scheduled with; when it differs from
     * ConnectionToServer.getWaitTime, the task is rescheduled.
     */
    private long lLastWaitTime = 1000L;
    private long lLastKnownEventTime;
    private long lLastViewSavedTime = System.currentTimeMillis();

    @Override
    public void run() {
        if (BaseExplorer.getExplorerTree() != null)
            try {
                if (BaseExplorer.getLoggedUserId() != iLastLoggedUserId) {
                    // wait until the first update has arrived
                    do {
                        Thread.sleep(10L);
                    } while (BaseExplorer.getLastUpdateTime() == 0L);
                    BaseActionShowTree.iEditAttributeActionId = 0;
                    try {
                        BaseActionShowTree.ViewLoader.loadView(BaseExplorer.getLoggedUserId());
                    } catch (Exception ex) {
                        BaseExplorer.showStatus(ex);
                    }
                    BaseExplorer.addExitRunnable(new BaseActionShowTree$3(this));
                    Class attributeClass = BaseAttribute.class;
                    int iAttributeManagableId = BaseTreeItem.getManagableIdFromClass(attributeClass);
                    if (iAttributeManagableId > 0) {
                        Class addEditClass = BaseActionAddEdit.class;
                        // Reset to 0 just above, it keeps that value unless an attribute managable
                        // item exists.
                        BaseActionShowTree.iEditAttributeActionId
			    = BaseTreeItem.getActionIdFromClass(iAttributeManagableId, addEditClass, "-u");
                    }
                    iLastLoggedUserId = BaseExplorer.getLoggedUserId();
                }
                if (iLastLoggedUserId > 0) {
                    if (lLastWaitTime == ConnectionToServer.getWaitTime()) {
                        // The property position is only searched while it is 0, and is reused
                        // after that.
                        if (iShortcutToAddPos == 0)
                            iShortcutToAddPos
				= BaseProperty.searchProperty
				("shortcut1",
				 BaseExplorer.getLoggedUserId(), 0);
                        BaseProperty shortcutProperty
                            = BaseProperty.getProperty(iShortcutToAddPos);
                        // Pending bytes are applied once, then cleared locally and in the database
                        // so a later run does not apply them again.
                        if (shortcutProperty.arBytes != null) {
                            BaseActionShowTree.ShortcutDescriptor.setVisibleDescriptors
				    (shortcutProperty.arBytes, true, false);
                            shortcutProperty.arBytes = null;
                            BaseExplorer.getDbConn().update
				    (shortcutProperty, new int[] { iShortcutToAddPos }, "arBytes");
                        }
                        VectorOfIntegers vecFriendUserPos = new VectorOfIntegers();
                        BaseActionShowTree.ShortcutDescriptor[] arVisibleDesc
                            = BaseActionShowTree.ShortcutDescriptor.getVisibleDescriptors();
                        for (int iDesc = 0; iDesc < arVisibleDesc.length; iDesc++)
                            if (arVisibleDesc[iDesc].iFriendUserPos > 0)
                                vecFriendUserPos.add(arVisibleDesc[iDesc].iFriendUserPos);
                        // FriendReplyProcessor handles the reply with the same descriptor array
                        // that supplied the friend positions.
                        BaseExplorer.getDbConn().getRMIClient
				 ("jalrenix.base.server.BaseObjectWithChildsListener").callAsynchronWithReply
			    ("ping",
			     new Object[] { vecFriendUserPos.getArray(),
					    new Integer((int) BaseExplorer.START_TIME),
					    new Integer(BaseExplorer.getLoggedUserId()) },
			     new FriendReplyProcessor
			     (this, arVisibleDesc));
                        // Saves only when there has been a UI event, more than 60 s since the last
                        // save, more than 10 s of idle and a new event; e.g. event at 100 s, last
                        // save at 30 s, now 115 s saves.
                        if ((GuiContainer.getLastEventTime() > 0L
			     && (Math.abs((ThreadsPool.currentTimeMillis()
					   - lLastViewSavedTime))
				 > 60000L)
			     && (ThreadsPool.currentTimeMillis()
				 - GuiContainer.getLastEventTime()) > 10000L)
			    && (GuiContainer.getLastEventTime()
				!= lLastKnownEventTime)) {
                            BaseActionShowTree.ViewLoader.saveView
				    (new int[] { BaseExplorer.getLoggedUserId() });
                            lLastKnownEventTime = GuiContainer.getLastEventTime();
                            lLastViewSavedTime = ThreadsPool.currentTimeMillis();
                        }
                    } else {
                        lLastWaitTime = ConnectionToServer.getWaitTime();
                        // Shortcuts, ping and autosave wait for a later run at the new period.
                        ThreadsPool.removePeriodicRunnable(this);
                        ThreadsPool.addPeriodicRunnable(this, lLastWaitTime);
                    }
                    Enumeration actions = (BaseActionShowTree.htManagableIdWithAction.elements
					       ());
                    while (actions.hasMoreElements()) {
                        BaseActionShowTree action
                            = (BaseActionShowTree) actions.nextElement();
                        if (action != null
			    && action.getTree() != null) {
                            IGuiContainer window = action.getTree()
							      .getParentInternalWindow();
                            // Only trees whose internal window is visible are redrawn.
                            if (window != null
				&& window.isVisible())
                                action.getTree().redrawAllRows();
                        }
                    }
                }
            } catch (Exception ex) {
                BaseExplorer.showStatus(ex);
            }
    }
}
