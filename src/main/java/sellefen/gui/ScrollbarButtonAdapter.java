package sellefen.gui;

import sellefen.util.ThreadsPool;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class ScrollbarButtonAdapter extends MouseAdapter {

   final GuiScrollbar scrollbar;
   private final boolean bIsIncrease;

   ScrollbarButtonAdapter( GuiScrollbar scrollbar, boolean bIsIncrease ) {
      this.scrollbar  = scrollbar;
      this.bIsIncrease= bIsIncrease;
   }
   /**
    * Invoked when a mouse button has been pressed on a component.
    */
   public void mousePressed(MouseEvent event) {
      // The sign of lPressTime carries direction: positive to increase, negative to decrease.
      scrollbar.lPressTime = ThreadsPool.currentTimeMillis() * (bIsIncrease ? +1 : -1);
      scrollbar.bRunnedOnes = false;
      // Repeats the scroll while held; the release removes the task.
      ThreadsPool.addPeriodicRunnable(scrollbar, 50);
      scrollbar.onUserAction();
   }
   /**
    * Invoked when a mouse button has been released on a component.
    */
   public void mouseReleased(MouseEvent event) {
      ThreadsPool.removePeriodicRunnable(scrollbar);
      scrollbar.onUserAction();
   }
   
}
