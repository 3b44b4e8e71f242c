package sellefen.gui;

import sellefen.gui.controls.GuiVerticalScrollbarControl;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * Ein vertikales scrollbar.
 */
final class GuiVerticalScrollbar extends GuiScrollbar {
	/**
	 * "sellefen.gui.GuiVerticalScrollbar" has 31 characters, giving 3209378. Renaming or moving the
	 * class changes the UID.
	 */
	static final long serialVersionUID = GuiVerticalScrollbar.class.getName().length() + 3209347;
	
	/**
	 * Control-Objekt des vertikalen Scrollbars.
	 * Wird in validateObject ersetzt. 
	 */
	private GuiVerticalScrollbarControl control;
	
    /**
     * Erzeugt ein vertikales Scrollbar.
     */
    GuiVerticalScrollbar() {
    	// Controls-Objekt holen
    	control = (GuiVerticalScrollbarControl) DesignerGuiFrame.getGuiContainer(GuiVerticalScrollbarControl.class);
    	
    	// Listeners are bound to the current buttons and panels. validateObject binds them again
    	// after replacing them.
    	addListeners();
    	
    	add((Component)control);
    	
    	// das Panel ist nun die Postition
    	panPosition = (Component) control.panPosition;
    }

	private void addListeners() {
        // Anwenderwunsch-Aktion(en)
        // .. hochfahren
		addIncreaseListener(control.butUp, false);
		// .. runterfahren
		addIncreaseListener(control.butDown, true);
		// ..paging-Aktion
		control.panBase.addListener(new MouseAdapter() {
			public void mousePressed(MouseEvent event) {
				if (event.getY() < panPosition.getLocation().y) {
					// eine Seite hoch
					iCurFirstVisibleItem = Math.max(0, iCurFirstVisibleItem - iVisibleItems);
					onUserAction();
					setPanPositionFromCurVisibleItem();
					setScrollableFirstVisibleItem();
				}
				else if (event.getY() > panPosition.getLocation().y + panPosition.getSize().height) {
					// eine Seite runter
					iCurFirstVisibleItem = Math.min(iTotalItems - iVisibleItems, iCurFirstVisibleItem + iVisibleItems);
					onUserAction();
					setPanPositionFromCurVisibleItem();
					setScrollableFirstVisibleItem();
				}
			}
		});
		// ..normale Scrollaktion
		control.panPosition.addListener(new PanPositionMouseAdapterParent() {
			public void mouseDragged(MouseEvent event) {
				if (pressPosition != null) {
					// Subtracting the press offset keeps the thumb at the same spot under the
					// cursor while dragging.
					setPanPosition(event.getComponent().getLocation().y + event.getY() - pressPosition.y, true);
					onUserAction();
				}
			}
		});
	}
    
    /**
     * Setzt die Panel-Position in Relation zur aktuell ersten sichtbaren Komponente.
     */
    protected void setPanPositionFromCurVisibleItem() {
    	// The track length is the space between the buttons minus the thumb height. Buttons at 0
    	// and 184, each 16 high, and a 40-high thumb give 128. With 100 items, 10 visible and
    	// first item 45, the thumb goes to 16 + 45*128/90 = 80. Any first item above 0 moves it at
    	// least 1 pixel.
    	int iBaseHeight = control.butDown.getLocation().y - panPosition.getSize().height
			- control.butUp.getLocation().y - control.butUp.getSize().height;
    	setPanPosition(control.butUp.getLocation().y + control.butUp.getSize().height + (iCurFirstVisibleItem == 0 ? 0 
    			: Math.max(1, (iCurFirstVisibleItem * iBaseHeight) / Math.max(1, iTotalItems - iVisibleItems))), false);
    }
    
    /**
     * Verschiebt den Scrollbar auf die angegebene Position.
     * 
     * @param iPos Neue Position des Panels.
     * @param bCalculateFirstPosition <code>true</code>, falls daraus die erste sichtbare Position neu berechnet werden soll, 
     * sonst <code>false</code>. 
     */
    final void setPanPosition(int iPos, boolean bCalculateFirstPosition) {
    	// The thumb is kept between the bottom edge of the up button and the top of the down
    	// button.
    	iPos = Math.max(iPos, control.butUp.getLocation().y + control.butUp.getSize().height); 
        iPos = Math.min(iPos, control.butDown.getLocation().y - panPosition.getSize().height); 
        if (iPos != panPosition.getLocation().y) {
	    	panPosition.setLocation(panPosition.getLocation().x, iPos);
	    	if (bCalculateFirstPosition) {
		    	int i = control.butDown.getLocation().y - panPosition.getSize().height 
		    		- control.butUp.getLocation().y - control.butUp.getSize().height;
		    	// Inverse of setPanPositionFromCurVisibleItem: position 80 on a 128-pixel track
		    	// with 90 scrollable items gives 90*64/128 = 45.
		    	int iCalculatedPos = (int)((iTotalItems - iVisibleItems) * ((double)(iPos 
	    			- control.butUp.getLocation().y - control.butUp.getSize().height)
	    			/ Math.max(1, i)));
		    	updateFirstVisiblePosition(iCalculatedPos);
	    	}
        }
    }
    
	/**
	 * Die GuiScrollbar-Controlklasse austauschen
	 */
	public void validateObject() {
		super.validateObject();
		
		if (control == null) return;
		
		GuiVerticalScrollbarControl newControl = (GuiVerticalScrollbarControl) DesignerGuiFrame.getGuiContainer(
				GuiVerticalScrollbarControl.class);
		newControl.copyProperties(control);
		Container parent = control.getParent();
		
		// The control is swapped only when it is attached to a parent. Otherwise the old control
		// stays and the new one is dropped.
		if (parent != null) {
			parent.remove(control);
			control = newControl;
			parent.add(control);
		}
		
		// die Buttons ebenfalls austauschen
		control.butUp = replaceContainer(control.butUp, (byte) 0);
		control.butDown = replaceContainer(control.butDown, (byte) 1);

		// Das Panel ist nun die Postition
    	panPosition = (Component) control.panPosition;
		
		// Buttons and panels are new objects now, so the mouse listeners must be attached again.
		addListeners();
		
		// Verpackung: Kompilierdaten werden nicht benoetigt
		((IDesignable)control.panBase).setClassToCompile(null);
		
		// Farben neu setzen
		setBackground(getBackground());
		setForeground(getForeground());
		
		setSize(control.getSize().width, control.getSize().height);
		doLayout();
	}
	
	/**
	 * The scrollbar spans the parent's full height at its right edge. Both buttons are squares of
	 * the scrollbar width.
	 */
	public void doLayout() {
		Container parent = getParent();
		if (parent != null) {
			setSize(getSize().width, parent.getSize().height);
			setLocation(parent.getSize().width - getSize().width, 0);

			control.setSize(getSize().width, getSize().height);
			control.panBase.setSize(getSize().width, getSize().height);
			control.butUp.setSize(getSize().width, getSize().width);
			control.butDown.setSize(getSize().width, getSize().width);
			control.panPosition.setSize(getSize().width, control.panPosition.getSize().height);
			control.butDown.setLocation(control.butDown.getLocation().x, 
					control.getSize().height - control.butDown.getSize().height);

			int iBaseHeight = control.butDown.getLocation().y - control.butUp.getLocation().y 
				- control.butUp.getSize().height;
			// The thumb height is the visible share of the track, clamped between the bar width
			// and the track. 20 of 100 items on a 168-pixel track gives 33. It is left alone while
			// dragging, so the thumb does not jump under the cursor.
			if (!bIsDragMode && panPosition != null) {
				panPosition.setSize(panPosition.getSize().width, Math.max(
						panPosition.getSize().width,
						Math.min(iBaseHeight, 
								(Math.max(1, iVisibleItems) * iBaseHeight) / Math.max(1, iTotalItems))));
				setPanPositionFromCurVisibleItem();
			}
			updateVisibleItems();
		}
		super.doLayout();
	}

    /**
     * Die Darstellung 3D veraendern.
     * 
     * @param bIs3D <code>true</code> fuer 3D, <code>false</code> fuer 2D.
     */
    public void set3D(boolean bIs3D) {
    	super.set3D(bIs3D);
    	control.panBase.set3D(bIs3D);
    }


}
