/*
 * Lets the user hide the explorer tree and builds a taskbar under it. In hidden mode the tree is
 * hidden and a thin strip at the left edge brings it back when the mouse enters. A polling task
 * hides it again once the mouse moves elsewhere. A static initializer polls every 1000 ms until
 * the tree has ids, then looks up the action id, installs the label renderer and the strip
 * listener, and adds the taskbar. The taskbar lists the visible internal windows and shows the
 * stLogs entries. checkTreeHidden restores the logged user's saved setting, starts the auto-hide
 * poll and saves the setting on exit.
 */
package jalrenix.base.actions;

import sellefen.gui.DesignerGuiFrame;
import sellefen.gui.GuiContainer;
import sellefen.gui.GuiPopupMenu;
import sellefen.gui.GuiTextComponent;
import sellefen.gui.IGuiContainer;
import sellefen.gui.IGuiTable;
import sellefen.gui.IGuiTableRenderer;
import sellefen.gui.IGuiTextComponent;
import sellefen.util.Compiler;
import sellefen.util.StackOfObjects;
import sellefen.util.ThreadsPool;

import jalrenix.base.BaseProperty;
import jalrenix.base.BaseTreeItem;
import jalrenix.base.client.BaseExplorer;

import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Date;

/**
 * Hide tree of Explorer frame
 */
public class BaseActionHideExplorerTree extends MouseAdapter implements IActionWithoutSelection {
/**
 * Name of the user property that stores the hidden mode; checkTreeHidden searches it for the
 * logged user and writes "true" or "false" to it on exit.
 */
public final static String HIDDEN_KEY="treeHidden";
/** If is set to true, the tree of the explorer is hidden*/
static boolean bIsTreeHiddenMode=false;
/**
 * Position of the stored property; while it is 0, checkTreeHidden still runs its one-time setup.
 */
private static int iPropertyPos;
/** Id of the tree item action, which switches the hidden mode of the tree*/
static int iActionId;
/** Set hidden mode for tree of explorer frame*/
public static void setTreeHiddenMode(boolean bIsHiddenMode) {
    // Only a real change redraws rows and toggles visibility, so repeated calls with the same
    // value do nothing.
    if (bIsTreeHiddenMode!=bIsHiddenMode) {
        bIsTreeHiddenMode=bIsHiddenMode;
        // The redraw lets the renderer added by the static task switch the label between "Show"
        // and "Hide".
        if (BaseExplorer.getExplorerTree()!=null)
            BaseExplorer.getExplorerTree().redrawAllRows();
        setTreeVisible(!bIsHiddenMode);
    }
}
/**
 * The log button reads this stack newest first, from getFilledSize()-1 down to 0.
 */
static StackOfObjects stLogs=new StackOfObjects(20);
/** Button at the left border, which shows the hidden tree */
static transient IGuiContainer butShowExplorerTree;
static {
    //add a thread, which waits until the tree is filled, then configures the action and adds the taskbar
    if (!BaseExplorer.bIsRunningOnServer)
        ThreadsPool.addPeriodicRunnable(new Runnable() {
            public void run() {
                // Until the tree exists and holds at least one id, run does nothing and the pool
                // calls it again after 1000 ms.
                if (BaseExplorer.getExplorerTree()!=null && BaseExplorer.getExplorerTree().getIdsCount()>0) {
                    try {
                        //check if action was configured for tree items
                        iActionId=BaseTreeItem.getActionIdFromClass(
                            0,BaseActionHideExplorerTree.class,null,true);
                        // When neither this action nor the designer action is found as a tree item
                        // action, hidden mode is switched on.
                        if (iActionId<=0 && BaseTreeItem.getActionIdFromClass(
                            0,BaseActionOpenDesigner.class,null,true)<=0) {
                            setTreeHiddenMode(true);
                        } else {
                            // The strip may already exist from an earlier setTreeVisible(false)
                            // while iActionId was still 0, when its listener was skipped; it gets
                            // one now.
                            if (butShowExplorerTree!=null)
                                butShowExplorerTree.setListener(new BaseActionHideExplorerTree());
                            if (iActionId>0)
                                BaseActionShowTreeItemTree.addAdditionalRenderer(iActionId,new IGuiTableRenderer() {
                                    public void render(IGuiContainer panRow,IGuiTable table,int iId) {
                                        // Relies on component 1 of the row panel being the label
                                        // whose text is replaced.
                                        IGuiContainer label=(IGuiContainer)panRow.getComponent(1);
                                        label.setText((bIsTreeHiddenMode?"Show":"Hide")+" tree item");
                                    }
                                });
                        }
                        BaseExplorer.getExplorerTree().redrawAllRows();
                        //add taskbar with opened windows
                        final IGuiContainer butTaskbar=GuiContainer.createContainer();
                        butTaskbar.setRollover(true);
                        GuiContainer.setSkipFocusRecursively(butTaskbar,true);
                        butTaskbar.setBackgroundSmoothly(true);
                        butTaskbar.setBackgroundSmoothlyColor(
                            GuiContainer.getBrighterInPercent(GuiContainer.COLOR_OF_SELECTION,50));
                        butTaskbar.setBackgroundTransparencyPercent(80);
                        // The provider rebuilds the whole panel each time the menu asks for items,
                        // so it always reflects the windows visible at that moment.
                        GuiPopupMenu.setPopupMenuOwner(butTaskbar,new GuiPopupMenu.IMenuItemProvider() {
                            // Button currently shown as selected; it lives in the provider, so it
                            // persists across calls and lets a click deselect the previous button.
                            IGuiContainer selectedCont;
                            public Object[] getMenuItems() {
                                DesignerGuiFrame.InternalGuiWindow[] arWin=DesignerGuiFrame.InternalGuiWindow.getVisibleWindows();
                                IGuiContainer panBase=GuiContainer.createContainer();
                                panBase.setBackgroundTransparencyPercent(100);
                                panBase.setBackgroundSmoothly(true);
                                panBase.setBackgroundSmoothlyColor(((GuiContainer)butTaskbar).getBackgroundSmoothlyColor());
                                // The focused container is mapped to its internal window so it can
                                // be matched against each entry of arWin.
                                IGuiContainer winWithFocus=GuiContainer.getContainerWithFocus();
                                if (winWithFocus!=null)
                                    winWithFocus=winWithFocus.getParentInternalWindow();
                                panBase.setSize(butTaskbar.getSize().width,32);
                                //create button to show logs
                                IGuiContainer butViewLog=GuiContainer.createContainer();
                                // The log button is 12 px wide at the left edge, as tall as the 32
                                // px panel.
                                butViewLog.setSize(12,panBase.getSize().height);
                                butViewLog.setLocation(0,0);
                                butViewLog.assignImage("jalrenix/base/client/controls/images/log.gif");
                                butViewLog.setBackgroundTransparencyPercent(100);
                                butViewLog.setImageTransparencyPercent(50);
                                butViewLog.setPreserveImageSize(true);
                                butViewLog.setRollover(true);
                                butViewLog.addListener(new MouseAdapter() {
                                    // Hovering the log icon opens a popup with a read-only text of
                                    // all stored logs.
                                    public void mouseEntered(MouseEvent e) {
                                        GuiPopupMenu menu=new GuiPopupMenu(butTaskbar,0,0);
                                        IGuiTextComponent c=GuiTextComponent.createTextComponent();
                                        c.setEditable(false);
                                        c.setBorderVisible(false);
                                        StringBuilder sb=new StringBuilder();
                                        for (int i=stLogs.getFilledSize()-1; i>-1; i--)
                                            sb.append(stLogs.get(i));
                                        c.setBackground(butTaskbar.getBackground());
                                        c.setForeground(butTaskbar.getForeground());
                                        c.setText(sb.toString());
                                        c.setCaretPosition(0);
                                        // Width is the preferred width plus 10%, capped at the
                                        // tree width minus 10; with preferred 300 and a tree 250
                                        // wide, min(240, 330) gives 240. Height is capped the same
                                        // way.
                                        c.setSize(Math.min(BaseExplorer.getExplorerTree().getSize().width-5*2,
                                            (int)(c.getPreferredSize().width*1.1)),Math.min(
                                            BaseExplorer.getExplorerTree().getSize().height-5*2,
                                            c.getPreferredSize().height));
                                        menu.addMenuItem(c);
                                        menu.setMenuVisible(true);
                                    }
                                });
                                panBase.add(butViewLog);
                                //get width for each button of opened window
                                int iX=butViewLog.getSize().width+2;
                                // The panel width is split by window count plus one and capped at
                                // 130; a 400 px panel with 3 windows gives 400/4 = 100, with 1
                                // window 200 capped to 130.
                                int iWidth=Math.min(130,panBase.getSize().width/(arWin.length+1));
                                //create button for each opened window
                                for (int i=0; i<arWin.length; i++) {
                                    final DesignerGuiFrame.InternalGuiWindow curWin=arWin[i];
                                    final IGuiContainer curCont=GuiContainer.createContainer();
                                    curCont.setRollover(true);
                                    curCont.setText(curWin.getTitlePanel().getText());
                                    // The button takes the background of the window's first
                                    // component.
                                    curCont.setBackground(curWin.getComponent(0).getBackground());
                                    curCont.setBackgroundTransparencyPercent(70);
                                    curCont.setForeground(GuiContainer.getBrighterInPercent(GuiContainer.COLOR_OF_FOREGROUND,25));
                                    curCont.setPreserveImageSize(true);
                                    curCont.setFont(new Font(curWin.getTitlePanel().getFont().getName(),Font.PLAIN,
                                        curWin.getTitlePanel().getFont().getSize()));
                                    // Each button is its preferred width plus 15, but no wider
                                    // than iWidth; iX then advances by that width plus 2.
                                    curCont.setSize(Math.min(iWidth,curCont.getPreferredSize().width+15),
                                        panBase.getSize().height);
                                    curCont.setLocation(iX,0);
                                    iX+=curCont.getSize().width+2;
                                    curCont.setRightTextAlingment(true);
                                    curCont.setImageTransparencyPercent(70);
                                    //get window icon
                                    curCont.assignImage(curWin.getTitlePanel().getComponentCount()>0?
                                        ((IGuiContainer)curWin.getTitlePanel().getComponent(0)).
                                            getAssignedImage():null);
                                    //if window with focus found, select its button
                                    if (curWin==winWithFocus) {
                                        // The button of the window that had focus starts selected
                                        // and becomes selectedCont.
                                        curCont.setSelected(true);
                                        selectedCont=curCont;
                                    }
                                    //add listener to the button to make opened windows visible by click on it
                                    curCont.setListener(new MouseAdapter() {
                                        // A click shows the window and moves the selection mark
                                        // from the previous button to this one.
                                        public void mousePressed(MouseEvent e) {
                                            curWin.setVisible(true);
                                            if (selectedCont!=null)
                                                selectedCont.setSelected(false);
                                            curCont.setSelected(true);
                                            selectedCont=curCont;
                                        }
                                    });
                                    panBase.add(curCont);
                                    curCont.setBorderVisible(true);
                                }
                                // The panel and its buttons are marked to be skipped for focus, as
                                // the taskbar itself is.
                                GuiContainer.setSkipFocusRecursively(panBase,true);
                                return new Object[]{panBase};
                            }
                        },null,(byte)1);
                        //put taskbar to the bottom of tree panel
                        BaseExplorer.getExplorerTree().getParent().add((Component)butTaskbar,0);
                        ((IGuiContainer)BaseExplorer.getExplorerTree().getParent()).addListener(new ComponentAdapter() {
                            {componentResized(null);}
                            // The instance initializer above calls this once with null, so the
                            // taskbar is placed before any resize; e is not used.
                            public void componentResized(ComponentEvent e) {
                                // The taskbar spans the panel width, is 12 px high and stays at
                                // the bottom edge.
                                butTaskbar.setSize(butTaskbar.getParent().getSize().width,12);
                                butTaskbar.setLocation(0,butTaskbar.getParent().getSize().height-butTaskbar.getSize().height);
                            }
                        });
                        //exit thread
                        ThreadsPool.removePeriodicRunnable(this);
                    } catch (Exception ex) {
                        // An exception skips removePeriodicRunnable, so the whole setup is retried
                        // on the next period.
                        BaseExplorer.showStatus(ex);
                    }
                }
            }
        },1000);
}
/** Add one log for stack of logs, which can be shown by pressing on icon 'logs' on the taskbar */
public static void addLog(String s) {
    // Each entry is prefixed with the current date and time and ends with two line breaks, so
    // entries shown together are separated by a blank line.
    stLogs.put(Compiler.formatDateTime(new Date(),true,true)+": "+s+Compiler.NEW_LINE+Compiler.NEW_LINE);
}
/**
 * Toggles hidden mode and reports the new state in the status line.
 */
public void run() {
    setTreeHiddenMode(!bIsTreeHiddenMode);
    BaseExplorer.showStatus((bIsTreeHiddenMode?"Hide":"Show")+" tree item"+" complete");
}
private static void setTreeVisible(boolean bVisible) {
    // Nothing happens when the tree already has the requested visibility.
    if (bVisible!=BaseExplorer.getExplorerTree().isVisible())
    try {
        if (bVisible) {
            BaseExplorer.getExplorerTree().setVisible(true);
            if (butShowExplorerTree!=null)
                butShowExplorerTree.setVisible(false);
        } else {
            BaseExplorer.getExplorerTree().setVisible(false);
            // The strip is created on the first hide only and reused afterwards.
            if (butShowExplorerTree==null) {
                butShowExplorerTree=GuiContainer.createContainer();
                butShowExplorerTree.setPreserveImageSize(true);
                butShowExplorerTree.setBackground(GuiContainer.COLOR_OF_SELECTION);
                butShowExplorerTree.setBackgroundSmoothlyColor(BaseExplorer.getExplorerTree().getParent().getBackground());
                butShowExplorerTree.setBackgroundTransparencyPercent(80);
                butShowExplorerTree.setBackgroundSmoothly(true);
                butShowExplorerTree.setImageTransparencyPercent(50);
                butShowExplorerTree.assignImage("/jalrenix/base/client/controls/images/arrowRight.gif");
                // The listener is set only when the action id is known; otherwise the static task
                // adds it later.
                if (iActionId>0)
                    butShowExplorerTree.setListener(new BaseActionHideExplorerTree());
                // 12 px wide and as tall as the screen, placed at x = -2 so it hugs the left
                // border.
                butShowExplorerTree.setSize(12,Toolkit.getDefaultToolkit().getScreenSize().height);
                butShowExplorerTree.setLocation(-2,0);
                BaseExplorer.getExplorerTree().getParent().add((Component)butShowExplorerTree);
            }
            butShowExplorerTree.setVisible(true);
        }
    } catch (Exception ex) {
        BaseExplorer.showStatus(ex);
    }
}
/**
 * Hovering the strip only shows the tree; hidden mode stays on, so the poll hides it again later.
 */
public void mouseEntered(MouseEvent e) {
    setTreeVisible(true);
}
public static void checkTreeHidden() throws Exception {
    // Setup runs once per client and never on the server.
    if (iPropertyPos==0 && !BaseExplorer.bIsRunningOnServer) {
        // Finds the position of this user's hidden-mode property; it is later read to restore the
        // mode and written on exit.
        iPropertyPos=BaseProperty.searchProperty(HIDDEN_KEY,BaseExplorer.getLoggedUserId(),0);
        ThreadsPool.addPeriodicRunnable(new Runnable() {
            transient MouseEvent lastEvent=null;
            public void run() {
                // Poll runs every 200 ms and reacts only in hidden mode, to a mouse event it has
                // not seen yet, while the tree is shown.
                MouseEvent e=GuiContainer.getLastMouseEvent();
                if (bIsTreeHiddenMode && e!=lastEvent && BaseExplorer.getExplorerTree().isVisible()) {
                    lastEvent=e;
                    boolean bOnTree=false;
                    // Only events with x below 200 can count as over the tree; for those, the
                    // source's ancestors are searched for the tree or the strip.
                    if (e.getX()<200) {
                        for (Container cont=(Container)e.getComponent(); cont!=null; cont=cont.getParent())
                            if (cont==BaseExplorer.getExplorerTree() || cont==butShowExplorerTree) {
                                bOnTree=true;
                                break;
                            }
                    }
                    // A mouse event anywhere else hides the tree again.
                    if (!bOnTree)
                        setTreeVisible(false);
                }
            }
        },200);
        //add listener, which saves value of the setting by closing frame
        BaseExplorer.addExitRunnable(new Runnable() {
            public void run() {
                try {
                    // Saved as the text "true" or "false".
                    BaseProperty.setPropertyValue(iPropertyPos,""+bIsTreeHiddenMode);
                } catch(Exception ex) {
                    BaseExplorer.showStatus(ex);
                }
            }
        });
        String sPropValue=BaseProperty.getProperty(iPropertyPos).sValue;
        // Any stored value other than exactly "true", including null, leaves hidden mode off.
        setTreeHiddenMode(sPropValue!=null && sPropValue.equals("true"));
    }
}
}
