package sellefen.gui;

import sellefen.util.IProcessorWithoutReturn;
import sellefen.util.ThreadsPool;
import sellefen.util.VectorOfObjects;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.WeakHashMap;

public final class GuiPopupMenu {

   /**
    * Derived from the class name length: 2525345 + 23 = 2525368, so renaming the class changes it.
    */
   static final long serialVersionUID = 2525345L + GuiPopupMenu.class.getName().length();

   // modes for popup menu
   public static final byte MODE_ON_ROLLOVER = 1;
   public static final byte MODE_ON_RIGHT_CLICK = 2;
   public static final byte MODE_ON_LEFT_CLICK = 3;

   public final static int INSETS = 3; // space between popup window border and its content

   // collection with created popup menus: [IGuiContainer(owner), GuiPopupMenu]
   private static Hashtable htOwnerWithMenu = new Hashtable();

   // owners that already carry the move listener closing their menus: [IGuiContainer(owner), Boolean]
   private static final WeakHashMap htOwnerWithMoveListener = new WeakHashMap();

   // collection with popup menu(s) to close if mouse down outside this menu
   private final static VectorOfObjects vecPopupsToClose = new VectorOfObjects();

   static { // detect mouse down activity to close opened popup menu if clicked anywhere outside the menu
      ThreadsPool.addPeriodicRunnable(new Runnable() {

         private transient MouseEvent lastMouseEvent;
         private transient long lLastCheck = System.currentTimeMillis();

         public void run() {
            // nothing to close ?
            if (htOwnerWithMenu.size() > 0) {
               synchronized (htOwnerWithMenu) {
                  // Menus are swept only when the last mouse event object changes (identity, not
                  // equality). Otherwise only the 5-second timeout below is checked.
                  IGuiContainer ownerWindow = null;
                  // new mouse event occured ?
                  if (GuiContainer.getLastMouseEvent() != lastMouseEvent) {
                     lLastCheck = ThreadsPool.currentTimeMillis(); // last check time, when event occured - to check timeout about 5 seconds (possible errors in system)
                     lastMouseEvent = GuiContainer.getLastMouseEvent();
                     // determine parent internal window for clicked object
                     Object c = lastMouseEvent.getSource();
                     if ( c != null && c instanceof IGuiContainer )
                        ownerWindow = ((IGuiContainer)c).getParentInternalWindow();
                     if (ownerWindow == null)
                        ownerWindow = c instanceof IGuiContainer ? (IGuiContainer)c : null;
                     // try to close all menu
                     for( Enumeration e = htOwnerWithMenu.keys(); e.hasMoreElements(); ) {
                        IGuiContainer owner = (IGuiContainer)e.nextElement();
                        GuiPopupMenu menu = (GuiPopupMenu)htOwnerWithMenu.get(owner);
                        // skip menus whose visibility changed less than 50 ms ago
                        if ( Math.abs(System.currentTimeMillis() - menu.lSetVisibleTime) > 50 ) {
                           // keep the menu if it may still stay open, or if clicked inside it or on its owner
                           if (  owner.getParentWindow() != null    &&
                                 owner.getParentWindow().isVisible() &&
                                 (!menu.bHideCalled && (Math.abs(System.currentTimeMillis() - menu.lSetVisibleTime) <= 8000 || menu.byMode == MODE_ON_LEFT_CLICK) && menu.byMode != MODE_ON_ROLLOVER) ||
                                 ownerWindow == null || ownerWindow == menu.popupWindow ||
                                 lastMouseEvent.getComponent() == menu.owner ) {
                              // Since && binds tighter than ||, the test reads: (owner window
                              // visible AND no hide requested AND (open at most 8000 ms OR
                              // left-click mode) AND not rollover) OR no clicked window OR click
                              // inside the popup OR click on the owner. A rollover menu survives
                              // only through the last three clauses.
                              if ( !menu.bHideCalled && menu.bShowCalled )
                                 menu.setMenuVisible(true); // keep visible, send one more time show
                           }
                           else { // close this menu...
                              menu.setMenuVisible(false);
                              htOwnerWithMenu.remove(owner);
                           }
                        }
                     }
                  } // if (event-new)
                  else {
                     // occured last click more than 5 seconds ago
                     if ( Math.abs(ThreadsPool.currentTimeMillis() - lLastCheck) > 5000 ) {
                        // Forgetting the event makes the next run treat the current one as new, so
                        // open menus are re-checked about every 5 seconds even without new mouse
                        // activity.
                        lastMouseEvent = null;
                     }
                  }
               }
            }
         }
      }, 50);
   }

   /**
    * Called each time a menu is about to open, so items may differ between openings. Null or empty
    * means no menu.
    */
   public interface IMenuItemProvider {
      public Object[] getMenuItems();
   }

   /**
    * Closes all opened popup menu that are not children of 'c'.
    * @param c GuiContainer for which we check if want to close popup menu(s)
    * @return true if some popup menu(s) were closed, false otherwise
    */
   static boolean checkPopupToClose( IGuiContainer c ) {
      boolean bToReturn = false;
      // some popup menu are visible ?
      if ( vecPopupsToClose.size() > 0 ) {
         synchronized (vecPopupsToClose) {
            // The top internal window is compared, so a click on any child inside a popup matches
            // the popup window itself.
            c = c == null ? null : c.getParentInternalWindow(); // top level
            // Walks backwards so remove(i) does not shift entries not yet visited. A click inside
            // a visible popup returns at once: that popup and all older entries stay listed, while
            // newer ones already visited are closed and dropped. Entries whose window is hidden
            // are dropped without a call.
            for (int i = vecPopupsToClose.size() - 1; i > -1; i--) {
               GuiPopupMenu m = (GuiPopupMenu) vecPopupsToClose.elementAt(i);
               // try to find popup menu owner
               if (m.popupWindow != null && m.popupWindow.isVisible()) {
                  if (c != null && c.equals(m.popupWindow)) // it was a click inside the popup menu, not outside
                     return false; // doesn't close this, as user click it
                  m.setMenuVisible(false);
                  bToReturn = true;
               }
               vecPopupsToClose.remove(i);
            }
            return bToReturn;

         }
      }
      return bToReturn;
   }

   private transient long lSetVisibleTime = ThreadsPool.currentTimeMillis();

   private transient IGuiContainer popupWindow;
   private transient IGuiContainer owner;
   private transient boolean bShowCalled = false;
   private transient boolean bHideCalled = false;
   private transient long lCloseTime = 0;
   private transient byte byMode;

   public void setMenuVisible( boolean bVisible ) {
      // No-op when already in the requested state, so repeated calls from the watcher do not
      // re-stamp lCloseTime.
      if ( popupWindow.isVisible() != bVisible )
         synchronized( htOwnerWithMenu ) {
            if ( bVisible ) {
               // too quick re-open
               if ( Math.abs(lCloseTime - System.currentTimeMillis()) > 1000 ) {
                  popupWindow.setVisible( true );
                  popupWindow.doLayout();
                  DesignerGuiFrame.validateBounds((Container)popupWindow);
                  Container parent = popupWindow.getParent();
                  if ( parent != null ) { // try to fit window to main frame
                     Dimension dim = parent.getSize();
                     // Clamped into the parent. x lies between 10 - width (right edge at least at
                     // 10) and parent width - width. y lies between 0 and parent height - height,
                     // and 0 wins for popups taller than the parent. E.g. parent 800 wide, popup
                     // 200 wide at x 700 gives x 600.
                     int iX = Math.max(10 - popupWindow.getSize().width, Math.min( popupWindow.getLocation().x, dim.width - popupWindow.getSize().width ) );
                     int iY = Math.max(0, Math.min( popupWindow.getLocation().y, dim.height - popupWindow.getSize().height ) );
                     popupWindow.setLocation( iX, iY );
                  }
                  // Only a menu actually shown is registered, so after a refused show
                  // isMenuVisible and closeMenu do not see it.
                  htOwnerWithMenu.put( owner, this );
               }
            }
            else { // make invisible
               popupWindow.setVisible( false );
               if (owner.getParent() instanceof IGuiTextComponent)
                  owner.getParent().requestFocus();
               // Stamp for the reopen guard above.
               lCloseTime = System.currentTimeMillis();
               htOwnerWithMenu.remove(owner);
            }
         } // synch
   }

   /**
    * @param iX local x pos, if want to show menu to the left side of the structure - set x to local x - menu target width
    * @param iY local y pos, if want to show menu to the top side of the structure - set y to local y - menu target height
    */
   public GuiPopupMenu( IGuiContainer owner, int iX, int iY ) {

      this.owner = owner;
      // make another menu as invisible
      Object o = htOwnerWithMenu.get( owner );
      // The previous menu is hidden directly, not through setMenuVisible. Its lCloseTime is not
      // stamped, and its map entry stays until this menu is shown and replaces it.
      if ( o != null )
         ((GuiPopupMenu) o).popupWindow.setVisible(false);

      popupWindow = new DesignerGuiFrame.InternalGuiWindow(owner);
      popupWindow.setBorderVisible( true );

      IGuiContainer panBase = GuiContainer.createContainer();
      panBase.setData(getClass());
      popupWindow.add(panBase);

      Container curParent = (Container)owner;
      Container contParentForWindow = DesignerGuiFrame.InternalGuiWindow.getParentForInternalWindow(owner);
      // iX/iY are local to owner. Adding each ancestor's location up to the container hosting
      // internal windows converts them to that container's coordinates. If that container is not
      // an ancestor, the walk runs to the root.
      while( curParent != null && curParent != contParentForWindow ) {
         iX += curParent.getLocation().x;
         iY += curParent.getLocation().y;
         curParent = curParent.getParent();
      }
      // Shifted up-left by INSETS because the content panel sits INSETS inside the window.
      popupWindow.setLocation( iX -INSETS, iY -INSETS);
      // Starts tiny; addMenuItem grows the window with each item.
      popupWindow.setSize(2, 2);
      panBase.setBorderVisible( true );
      synchronized(vecPopupsToClose) {
         // Listed for checkPopupToClose from creation, before it is shown.
         vecPopupsToClose.addElement( this );
      }

      GuiContainer.setSkipFocusRecursively(panBase, true);
      panBase.setBackgroundTransparencyPercent(9);
      Color colSmoothly = ((GuiContainer)owner).getBackgroundSmoothlyColor();
      panBase.setBackground( GuiContainer.getBrighterInPercent( colSmoothly != null ? GuiContainer.getMixedColor(owner.getBackground(), colSmoothly, 0.5) : owner.getBackground(), 75 ) );
      // close menu when owner is moved; one listener per owner serves all its menus
      final IGuiContainer menuOwner = owner;
      synchronized (htOwnerWithMoveListener) {
         if (htOwnerWithMoveListener.put(owner, Boolean.TRUE) == null)
            owner.addListener(new ComponentAdapter() {

               /**
                * Invoked when the component has been moved.
                */
               public void componentMoved(ComponentEvent e) {
                  // The popup position was derived from the owner's location, so any owner move hides
                  // it.
                  closeMenu(menuOwner);
               }
            });
      }
   }

   /**
    * @param item - prepare item location, size, then add it as a child to container with menu items.
    */
   public void addMenuItem( IGuiContainer item ) {

      // Without a parent window the item is dropped, as the height cap below needs it.
      if ( owner.getParentWindow() != null ) {
         // new menu item location's y pos
         int iLocationY = 1;
         IGuiContainer panBase = (IGuiContainer)popupWindow.getComponent(0);

         if ( panBase.getComponentCount() > 0 ) {
            Component lastComp = panBase.getComponent( panBase.getComponentCount() - 1 );
            // Items stack downward with a 1-pixel gap, the first at y 1.
            iLocationY = lastComp.getLocation().y + lastComp.getSize().height + 1;
         }
         item.setBorderVisible(false);
         item.setLocation( 1, iLocationY );
         // Width grows to the widest item plus 2 plus INSETS on both sides. Height is capped 25
         // below the parent window. E.g. one 20-high item at y 1 gives min(H - 25, 1 + 20 + 1 + 6)
         // = 28.
         popupWindow.setSize( Math.max( popupWindow.getSize().width, item.getSize().width + 2 + 2 *INSETS ), Math.min(owner.getParentWindow().getSize().height - 25, iLocationY + item.getSize().height + 1 + 2 *INSETS) );
         // Moves up only, keeping the bottom 5 px above the parent window height minus its top
         // inset.
         popupWindow.setLocation( popupWindow.getLocation().x, Math.min( popupWindow.getLocation().y, owner.getParentWindow().getSize().height - owner.getParentWindow().getInsets().top - popupWindow.getSize().height - 5 ) );
         panBase.setForeground( GuiContainer.getMixedColor( GuiContainer.COLOR_OF_FOREGROUND, panBase.getBackground(), 0.2 ) );
         panBase.add(item);
         // Content panel is kept INSETS inside the window and resized after every item.
         panBase.setLocation(INSETS, INSETS);
         panBase.setSize( popupWindow.getSize().width - 2 * INSETS, popupWindow.getSize().height - 2 * INSETS );
         GuiContainer.setSkipFocusRecursively(item, true);
         item.doLayout();
         // set 100% bckg if menu item is a table
         if ( item instanceof IGuiTable )
            item.addChildProcessor(new IProcessorWithoutReturn() {

               public void process(Object o) {
                  GuiContainer.setBackgroundTransparencyRecursively((IGuiContainer)o, 100);
               }
            });
      }
   }

   /**
    * Creates popup menu and hook-it to owner, it shows simple string tooltip 
    */
   public static void setTooltip( IGuiContainer owner, final String sTooltip ) {
      // Plain strings with no processor: no rollover, and a click only closes the tooltip.
      setTooltip( owner, new IMenuItemProvider() {

         public Object[] getMenuItems() {
            return new String[] { sTooltip };
         }
      });
   }
   
   /**
    * Creates popup menu and hook-it to owner, it shows tooltip on rollover.
    */
   public static void setTooltip( IGuiContainer owner, IMenuItemProvider provider ) {
      // Shown after the mouse rests on owner for over 0.3 seconds; hidden by the watcher after
      // exit.
      setTooltip( owner, provider, MODE_ON_ROLLOVER );
   }

   /**
    * Creates popup menu and hook-it to owner, it shows tooltip on rollover.
    */
   public static void setTooltip( IGuiContainer owner, IMenuItemProvider provider, byte byMode ) {
      if ( owner != null ) {
         setPopupMenuOwner( owner, provider, null, byMode );
         owner.setRollover(true);
         ((GuiContainer)owner).bHasTooltip = true;
      }
   }

   public static void removePopupMenuOwner(IGuiContainer owner) {
      // Removes every PopupMouseAdapter from owner and its children, including those added by
      // setTooltip.
      GuiContainer.removeListenerRecursively(owner, PopupMouseAdapter.class);
      ((GuiContainer)owner).bHasTooltip = false;
   }

   static class PopupMouseAdapter extends MouseAdapter {

      final transient IGuiContainer     owner;
      private final transient IMenuItemProvider provider;
      final transient IProcessorWithoutReturn processor;
      private final transient byte             byMode;

      PopupMouseAdapter( IGuiContainer owner, IMenuItemProvider provider, IProcessorWithoutReturn processor, byte byMode ) {
         this.owner = owner;
         this.provider = provider;
         this.processor = processor;
         this.byMode    = byMode;
      }

      transient long    lMouseEnteredTime = 0;
      transient long    lMousePressedTime = 0;
      /**
       * Guards against more than one delayed-show task per adapter.
       */
      transient boolean bThreadIsRunning;

      /**
       * Invoked when the mouse enters a component.
       */
      public void mouseEntered(MouseEvent event) {
         lMousePressedTime = 0; // 0, to detect actual state, a later mouse press disables the delayed popup
         if (byMode == GuiPopupMenu.MODE_ON_ROLLOVER) {
            if (!bThreadIsRunning) {
               bThreadIsRunning = true;
               // Runs until over 300 ms have passed since the latest enter, then removes itself.
               // It shows only if the last mouse event still came from owner, no press happened
               // and the mouse has not left. After an exit lMouseEnteredTime is 0, so the task
               // ends on its next run without a menu.
               ThreadsPool.addPeriodicRunnable(new Runnable() {

                  public void run() {
                     if (ThreadsPool.currentTimeMillis() - lMouseEnteredTime > 300) { // need to wait 0.3 seconds
                        bThreadIsRunning = false;
                        // check again if mouse is still over this component
                        if (GuiContainer.getLastMouseEvent().getSource() == owner && lMousePressedTime == 0 && lMouseEnteredTime > 0)
                           createMenu(0, owner.getSize().height);
                        ThreadsPool.removePeriodicRunnable(this);
                     }
                  }
               }, 100);
            }
            // Set after starting the task and reset on each re-entry, pushing the delay back.
            lMouseEnteredTime = ThreadsPool.currentTimeMillis();
         }
      }

      /**
       * Invoked when the mouse exits a component.
       */
      public void mouseExited(MouseEvent event) {
         lMouseEnteredTime = 0; // zero, to prevent the delayed popup after the mouse has left
         if (byMode == GuiPopupMenu.MODE_ON_ROLLOVER) {
            Object o = htOwnerWithMenu.get(owner);
            if (o != null) {
               GuiPopupMenu popup = (GuiPopupMenu) o;
               synchronized (htOwnerWithMenu) {
                  // bHideCalled drops the stay-open clause of the watcher, and the stamp makes the
                  // watcher wait 50 ms before closing.
                  popup.lSetVisibleTime = System.currentTimeMillis();
                  popup.bHideCalled = true;
                  htOwnerWithMenu.put(owner, popup);
               }
            }
         }
      }

      private transient Point pressPos;

      /**
       * Invoked when the mouse press was released on a component.
       */
      public void mouseReleased(MouseEvent event) {
         // A release 100 px or more from the press on either axis is taken as a drag and ignored.
         // pressPos is null before any press.
         if (pressPos == null || Math.abs(pressPos.x - event.getX()) < 100 && Math.abs(pressPos.y - event.getY()) < 100) {
            if (GuiContainer.isPopupTrigger() && !GuiContainer.isControlDown()) {
               if (byMode == GuiPopupMenu.MODE_ON_RIGHT_CLICK) {
                  int iX = event.getX();
                  int iY = event.getY();
                  // Event coordinates are local to the clicked descendant (listeners are set
                  // recursively). Adding locations up to owner makes them owner-relative; the loop
                  // ends only on reaching owner.
                  for (Component eventOwner = event.getComponent(); eventOwner != owner; eventOwner = eventOwner.getParent()) {
                     iX += eventOwner.getLocation().x;
                     iY += eventOwner.getLocation().y;
                  }
                  createMenu(iX, iY);
               }
            }
            else if (byMode == GuiPopupMenu.MODE_ON_LEFT_CLICK) {
               // Left click toggles. A visible menu closes and focus returns to owner; a
               // registered hidden one is shown again under the 1000 ms guard; otherwise a new
               // menu opens below owner.
               GuiPopupMenu o = (GuiPopupMenu) htOwnerWithMenu.get(owner);
               if (o != null) {
                  if (o.popupWindow != null && o.popupWindow.isVisible()) {
                     closeMenu(owner);
                     owner.requestFocus();
                  }
                  else
                     o.setMenuVisible(true);
               }
               else
                  createMenu(0, owner.getSize().height);
            }
         }
      }

      /**
       * Invoked when a mouse button has been pressed on a component.
       */
      public void mousePressed(MouseEvent event) {
         // The press position serves the drag check; the press time cancels a pending rollover
         // show.
         pressPos = event.getPoint();
         lMousePressedTime = ThreadsPool.currentTimeMillis();
         if (byMode == GuiPopupMenu.MODE_ON_ROLLOVER)
            closeMenu(owner);
      }

      final void createMenu(int iX, int iY) {
         // show popup menu
         Object[] objectItems = provider.getMenuItems();
         if (objectItems != null && objectItems.length > 0) {
            // check if container is visible or activated ?
            IGuiContainer win = owner.getParentInternalWindow();
            // No menu while the owner's internal window exists but is hidden.
            if (win == null || win.isVisible()) {
               GuiPopupMenu menu = new GuiPopupMenu(owner, iX, iY);
               // Set after construction; the constructor does not read it.
               menu.byMode = byMode;
               int iMaxWidth = 0;
               for (int i = 0; i < objectItems.length; i++)
                  if (objectItems[i] != null) {
                     // predefined items for popup menu
                     if ( objectItems[i] instanceof IGuiContainer )
                        menu.addMenuItem((IGuiContainer)objectItems[i]);
                     else {
                        final Object curMenuItem = objectItems[i];
                        final IGuiContainer curCont = GuiContainer.createContainer();
                        GuiContainer.translateRecursively( curCont );
                        curCont.setBackground(owner.getBackground());
                        curCont.setForeground( GuiContainer.getDarker(owner.getBackground(), 200) );
                        if ( processor != null )
                           curCont.setRollover(true);
                        curCont.setText(curMenuItem.toString());
                        // Running maximum: each item gets the widest width seen so far, not the
                        // final one. Widths 40, 60, 50 give sizes 40, 60, 60.
                        iMaxWidth = Math.max(iMaxWidth, curCont.getPreferredSize().width);
                        curCont.setSize(iMaxWidth, curCont.getPreferredSize().height);
                        curCont.addListener(new MouseAdapter() {

                           public void mouseReleased(MouseEvent event) {
                              // The menu closes first. The processor gets the original item
                              // object, not its text, and is skipped on a popup-trigger release.
                              closeMenu(owner);
                              if (processor != null && !event.isPopupTrigger())
                                 processor.process(curMenuItem);
                           }
                        });
                        GuiContainer.setBackgroundTransparencyRecursively(curCont, 100);
                        menu.addMenuItem(curCont);
                     }

                  }
               // finally show menu
               menu.setMenuVisible(true);
            }
         }
      }

   } /// class


   /**
    * Creates popup menu on mouse activity over owner.
    * @param menuItems - items for the menu
    * @param processor - used on mouse released over item with object of item (on which released user -> parameter of process(..))
    * @param bOnPopupTrigger - true if want to show popup menu on popup trigger mouse activity, false - on the left mouse button click
    */
   public static void setPopupMenuOwner(IGuiContainer owner, final Object[] menuItems, IProcessorWithoutReturn processor, boolean bOnPopupTrigger) {
      setPopupMenuOwner(owner, menuItems, processor, bOnPopupTrigger ? GuiPopupMenu.MODE_ON_RIGHT_CLICK : GuiPopupMenu.MODE_ON_LEFT_CLICK);
   }

   /**
    * Creates popup menu on mouse activity over owner.
    * @param menuItems - items for the menu
    * @param processor - used on mouse released over item with object of item (on which released user -> parameter of process(..))
    * @param byMode - one of MODE_ON_LEFT_CLICK, MODE_ON_RIGHT_CLICK or MODE_ON_ROLLOVER
    */
   public static void setPopupMenuOwner(IGuiContainer owner, final Object[] menuItems, IProcessorWithoutReturn processor, byte byMode) {
      setPopupMenuOwner(owner, new IMenuItemProvider() {
         public Object[] getMenuItems() {
            return menuItems;
         }
      }, processor, byMode);
   } // setPopupMenuOwner(..)

   /**
    * Creates popup menu on mouse activity over owner.
    * @param provider - used to return items before show popup menu
    * @param processor - used on mouse released over item with object of item (on which released user -> parameter of process(..))
    * @param byMode - one of MODE_ON_LEFT_CLICK, MODE_ON_RIGHT_CLICK or MODE_ON_ROLLOVER
    */
   public static void setPopupMenuOwner(IGuiContainer owner, IMenuItemProvider provider, IProcessorWithoutReturn processor, byte byMode) {
      GuiContainer.setListenerRecursively(owner, new PopupMouseAdapter(owner, provider, processor, byMode));
   } // setPopupMenuOwner(..)

   /**
    * Returns true if popup menu is registered for owner, false - otherwise
    */
   public static boolean isMenuVisible(IGuiContainer owner) {
      // True only between a successful show and the next hide; window visibility is not queried.
      if ( ((GuiPopupMenu)htOwnerWithMenu.get( owner )) != null )
         return true;
      return false;
   }

   /**
    * Closes specified popup menu if it is opened - visible.
    */
   public static void closeMenu(IGuiContainer owner) {
      GuiPopupMenu menu = (GuiPopupMenu)htOwnerWithMenu.get( owner );
      if ( menu != null )
         menu.setMenuVisible(false);
   }

} /// class GuiPopupMenu
