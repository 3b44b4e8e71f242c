/*
 * Handles a reply that is an Object array: element 0 lists the positions of friends now online,
 * and element 1 lists the positions of waiting messages. Each visible friend shortcut whose online
 * flag changes is renamed. Then any messages are loaded, removed from the database and passed to
 * the message window for their sender.
 */
package jalrenix.base.actions;

import sellefen.util.IProcessorWithoutReturn;

import jalrenix.base.BaseMessage;
import jalrenix.base.client.BaseExplorer;

import java.util.Date;

/**
 * Updates friends on-line status and shows received friend messages
 */
class FriendReplyProcessor implements IProcessorWithoutReturn {

    final BaseActionShowTree$2 outer;
    private final BaseActionShowTree.ShortcutDescriptor[] visibleDescriptors;

    FriendReplyProcessor(BaseActionShowTree$2 o, BaseActionShowTree.ShortcutDescriptor[] descriptors) {
        this.outer = o;
        this.visibleDescriptors = descriptors;
    }

    public void process(final Object reply) {
        final Object[] replies = (Object[]) reply;
        //update on-line status
        final int[] arOnlineFriendPos = (int[]) replies[0];
        for (int i = 0; i < visibleDescriptors.length; i++) {
            // Descriptors whose friend position is 0 or less are skipped; the online check is a
            // linear scan of the reply array.
            if (visibleDescriptors[i].iFriendUserPos > 0) {
                boolean bIsOnline = false;
                for (int j = 0; j < arOnlineFriendPos.length; j++) {
                    if (arOnlineFriendPos[j] == visibleDescriptors[i].iFriendUserPos) {
                        bIsOnline = true;
                        break;
                    }
                }
                // updateName runs only when the flag changes, so friends whose status is unchanged
                // are not renamed.
                if (visibleDescriptors[i].bIsFriendOnline != bIsOnline) {
                    visibleDescriptors[i].bIsFriendOnline = bIsOnline;
                    visibleDescriptors[i].updateName();
                }
            }
        }

        //add received messages to friend message windows
        final int[] arMessagePos = (int[]) replies[1];
        if (arMessagePos.length > 0) {
            // Messages are fetched before they are deleted; if fetching throws, nothing is deleted
            // and the error goes to the status line.
            try {
                //get messages
                final Object[] arMessages = new BaseMessage().getObjects(arMessagePos);
                //delete received messages from db
                new BaseMessage().delete(arMessagePos);
                //add to shortcut window
                for (int i = 0; i < arMessages.length; i++) {
                    final BaseMessage m = (BaseMessage) arMessages[i];
                    // The stored date is in seconds; the long multiplier avoids int overflow, e.g.
                    // 3,000,000 s becomes 3,000,000,000 ms.
                    BaseActionAddFriendShortcut.addMessageToWindow(m.iFromUserPos, m.sText, new Date(m.iLastChangedDate * 1000L));
                }
            }
            catch (final Exception ex) {
                BaseExplorer.showStatus(ex);
            }
        }
    }
}
