/*
 * A horizontal scrollbar built from a control with left and right buttons, a base track and a
 * draggable thumb (panPosition), kept in sync with inherited item counts (iTotalItems,
 * iVisibleItems, iCurFirstVisibleItem). Clicking the track pages by one screen, dragging the thumb
 * maps its pixel offset back to a first visible item, and an item change maps back to a thumb
 * offset. doLayout docks the bar to the bottom of its parent, sizes the buttons and thumb, and
 * then repositions the thumb.
 */
package sellefen.gui;

import sellefen.gui.controls.GuiHorizontalScrollbarControl;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

final class GuiHorizontalScrollbar extends GuiScrollbar{
    static final long serialVersionUID = GuiHorizontalScrollbar.class.getName().length() + 5343676;
    private GuiHorizontalScrollbarControl control;

    /**
     * Creates new GuiHorizontalScrollbar
     */
    GuiHorizontalScrollbar() {
        // The control is obtained and wired before being added, and panPosition must point at its
        // thumb before any layout or listener reads it.
        control = (GuiHorizontalScrollbarControl) DesignerGuiFrame.getGuiContainer(GuiHorizontalScrollbarControl.class);
        addListeners();
        add((Component) control);
        panPosition = (Component) control.panPosition;
    }

    private void addListeners() {
        addIncreaseListener(control.butLeft, false);
        addIncreaseListener(control.butRight, true);
        // Presses left of the thumb page back, clamped at item 0; presses right of it page
        // forward, clamped at iTotalItems - iVisibleItems; presses on the thumb itself fall
        // through both tests.
        control.panBase.addListener(new MouseAdapter(){
            public void mousePressed(MouseEvent event){
                if (event.getX() < panPosition.getLocation().x){
                    iCurFirstVisibleItem = Math.max(0, iCurFirstVisibleItem - iVisibleItems);
                    setPanPositionFromCurVisibleItem();
                    setScrollableFirstVisibleItem();
                } else if (event.getX() > panPosition.getLocation().x + panPosition.getSize().width){
                    iCurFirstVisibleItem = Math.min(iTotalItems - iVisibleItems, iCurFirstVisibleItem + iVisibleItems);
                    setPanPositionFromCurVisibleItem();
                    setScrollableFirstVisibleItem();
                }
            }
        });
        control.panPosition.addListener(new PanPositionMouseAdapterParent(){
            public void mouseDragged(MouseEvent event){
                if (pressPosition != null){
                    // The new x is the thumb's current x plus the drag offset from the press
                    // point, so the thumb keeps its grab point under the cursor.
                    setPanPosition(event.getComponent().getLocation().x + event.getX() - pressPosition.x, true);
                }
            }
        });
    }
    protected void setPanPositionFromCurVisibleItem(){
        // Free track length in pixels between the end of the left button and the right button,
        // less the thumb width.
        int iBaseHeight = control.butRight.getLocation().x - panPosition.getSize().width - control.butLeft.getLocation().x - control.butLeft.getSize().width;
        // For example, a track of 100, 50 total items, 10 visible and first item 20 gives
        // 20*100/40 = 50; the max(1, ...) keeps any nonzero first item at least one pixel off the
        // start.
        setPanPosition(control.butLeft.getLocation().x + control.butLeft.getSize().width + (
                iCurFirstVisibleItem == 0 ? 0 : Math.max(1, iCurFirstVisibleItem * iBaseHeight / Math.max(1, (iTotalItems - iVisibleItems)))), false);
    }

    final void setPanPosition(int iPos, boolean bCalculateFirstPosition){
        // Clamps the thumb between the left button's right edge and the right button's left edge
        // minus the thumb width.
        iPos = Math.max(iPos, control.butLeft.getLocation().x + control.butLeft.getSize().width);
        iPos = Math.min(iPos, control.butRight.getLocation().x - panPosition.getSize().width);
        // Nothing is moved or recalculated when the clamped position is unchanged.
        if (iPos != panPosition.getLocation().x){
            panPosition.setLocation(iPos, panPosition.getLocation().y);
            if (bCalculateFirstPosition){
                int i = control.butRight.getLocation().x - panPosition.getSize().width - control.butLeft.getLocation().x - control.butLeft.getSize().width;
                // The inverse of setPanPositionFromCurVisibleItem: with a track of 100, an offset
                // of 50 and 40 scrollable items, it gives 40*0.5 = 20, truncated toward zero.
                int iCalculatedPos = (int)((double)(iTotalItems - iVisibleItems) * ((double)(iPos - control.butLeft.getLocation().x - control.butLeft.getSize().width) / Math.max(1, i)));
                updateFirstVisiblePosition(iCalculatedPos);
            }
        }
    }

    public void validateObject(){
        super.validateObject();
        if (control == null){
            return;
        }
        // Rebuilds the control from a fresh instance that copies the old one's properties, and
        // swaps it into the parent when the old one has one.
        GuiHorizontalScrollbarControl newControl = (GuiHorizontalScrollbarControl) DesignerGuiFrame.getGuiContainer(GuiHorizontalScrollbarControl.class);
        newControl.copyProperties(control);
        Container parent = control.getParent();
        if (parent != null){
            parent.remove(control);
            control = newControl;
            parent.add(control);
        }
        control.butLeft = replaceContainer(control.butLeft, (byte) 2);
        control.butRight = replaceContainer(control.butRight, (byte) 3);
        // The thumb reference and the listeners must be refreshed because the buttons and control
        // may now be new objects.
        panPosition = (Component) control.panPosition;
        addListeners();
        ((IDesignable) control.panBase).setClassToCompile(null);
        setBackground(getBackground());
        setForeground(getForeground());
        setSize(control.getSize().width, control.getSize().height);
        doLayout();
    }

    public void doLayout(){
        Container parent = getParent();
        if (parent != null){
            // The width leaves room at the right for the vertical scrollbar, or for a square the
            // size of the bar's height when there is no scrollable.
            setSize(parent.getSize().width - (scrollable != null ? scrollable.getScrollbar(false).getSize().width : control.getSize().height), getSize().height);
            setLocation(0, parent.getSize().height - getSize().height);
            control.setSize(getSize().width, getSize().height);
            control.panBase.setSize(getSize().width, getSize().height);
            control.butLeft.setSize(getSize().height, getSize().height);
            control.butRight.setSize(getSize().height, getSize().height);
            control.panPosition.setSize(control.panPosition.getSize().width, getSize().height);
            control.butRight.setLocation(getSize().width - control.butRight.getSize().width, control.butRight.getLocation().y);
            int iBaseHeight = control.butRight.getLocation().x - control.butLeft.getLocation().x - control.butLeft.getSize().width;
            if (!bIsDragMode && panPosition != null){
                // Thumb width is proportional to visible/total, at least its own height and at
                // most the track: a track of 200 with 10 of 40 items visible gives 50. It is
                // skipped while dragging so the thumb does not resize or jump under the cursor.
                panPosition.setSize(Math.max(panPosition.getSize().height, Math.min(iBaseHeight, Math.max(1, iVisibleItems) * iBaseHeight / Math.max(1, iTotalItems))), panPosition.getSize().height);
                setPanPositionFromCurVisibleItem();
            }
            updateVisibleItems();
        }
        super.doLayout();
    }

    public void set3D(boolean bIs3D){
        super.set3D(bIs3D);
        control.panBase.set3D(bIs3D);
    }
}
