/*
 * Applies a mouse release on a control of the container's design menu to the edited container. The
 * source control is compared by identity with each menu control, and the matching property is set
 * from that control's selected state. Any other source changes nothing. The popup is always hidden
 * afterwards.
 */
package sellefen.gui;

import sellefen.gui.controls.GuiContainerMenu;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class GuiContainer$2 extends MouseAdapter {
   /**
    * The component whose properties the menu edits. This may be the component removed from its
    * parent by the delete button.
    */
   final GuiContainer container;

   private final GuiContainerMenu menu;
   private final GuiPopupMenu popup;

   GuiContainer$2(GuiContainer container, GuiContainerMenu menu, GuiPopupMenu popup) {
      this.container = container;

      this.menu = menu;
      this.popup = popup;
   }

   public void mouseReleased(MouseEvent e) {
      // Get the source of the event:
      IGuiContainer cont = (IGuiContainer) e.getComponent();

      //If the user has pressed on the delete button:
      if(cont == menu.butDelete) {
         // A locked container stays in its parent. The user gets a message instead, and the popup
         // still closes.
         if(!container.getLocked())
            container.getParent().remove(container);
         else
            MessageBox.showMessage("Control is locked!");
      }
      else if(cont == menu.cbRollover)
         container.setRollover(cont.getSelected());
      else if(cont == menu.cb3D)
         container.set3D(cont.getSelected());
      else if(cont == menu.cbPreserved)
         container.setPreserveImageSize(cont.getSelected());
      else if(cont == menu.cbVisible)
         container.setVisible(cont.getSelected());
      else if(cont == menu.cbShadow)
         container.setTextShadowed(cont.getSelected());
      else if(cont == menu.cbSelected)
         container.setSelected(cont.getSelected());
      else if(cont == menu.cbBorders)
         container.setBorderVisible(cont.getSelected());
      else if(cont == menu.cbRight)
         container.setRightTextAlingment(cont.getSelected());
      else if(cont == menu.cbBackgroundSmoothly)
         container.setBackgroundSmoothly(cont.getSelected());

      // Hide the menu:
      popup.setMenuVisible(false);
   }

}
