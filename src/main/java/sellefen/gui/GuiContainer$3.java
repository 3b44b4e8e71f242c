/*
 * Applies text typed into the design menu's fields to the edited container when Enter is released.
 * The field that raised the event is found by identity. Its text is turned into a font, colour,
 * name, image path, number, location, size or class name, and the matching setter of the container
 * is called. The popup then closes. An exception escaping to the outer catch is reported to
 * HandledException and skips the closing, so the menu stays open.
 */
package sellefen.gui;

import sellefen.gui.controls.GuiContainerMenu;
import sellefen.util.HandledException;

import java.awt.Container;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.StringTokenizer;

class GuiContainer$3 extends KeyAdapter {
   final GuiContainer container;

   private final GuiContainerMenu menu;
   /**
    * Target of the tab-index field. Re-adding the container at the typed index moves it within
    * this parent's child order.
    */
   private final Container parent;
   private final GuiPopupMenu popup;

   GuiContainer$3(GuiContainer container, GuiContainerMenu menu, Container parent, GuiPopupMenu popup) {
      this.container = container;

      this.menu = menu;
      this.parent = parent;
      this.popup = popup;
   }

   public void keyReleased(KeyEvent e) {
      // Keys other than Enter do nothing.
      if(e.getKeyCode() == KeyEvent.VK_ENTER)
         try {
            // Get the source of the event:
            IGuiContainer cont = (IGuiContainer) e.getComponent();

            // If user has pressed enter on text field:
            if(cont == menu.tcText)
               container.setText(cont.getText().trim());

            else if(cont == menu.tcFont)
               container.setFont(GuiTextComponent.getFontFromString(cont.getText()));
            else if(cont == menu.tcName)
               if(!container.getLocked())
                  container.setName(cont.getText());
               else
                  MessageBox.showMessage("Control is locked!");
            else if(cont == menu.tcImage)
               container.assignImage(cont.getText());
            else if(cont == menu.tcForeColor)
               container.setForeground(GuiTextComponent.getColorFromRGB(cont.getText()));
            else if(cont == menu.tcBackColor)
               container.setBackground(GuiTextComponent.getColorFromRGB(cont.getText()));
            else if(cont == menu.tcTabIndex)
               parent.add(container, Integer.parseInt(menu.tcTabIndex.getText()));
            else if(cont == menu.tcImageTransparency)
               container.setImageTransparencyPercent( (int) cont.getTextAsDouble());
            else if(cont == menu.tcBackgroundTransparency)
               container.setBackgroundTransparencyPercent( (int) cont.getTextAsDouble());
            else if(cont == menu.tcLocation) {
               // Location expects two whitespace-separated integers; for example "20 40" gives x
               // 20 and y 40. A missing token or a non-number throws and is reported here, and the
               // menu still closes.
               StringTokenizer st = new StringTokenizer(cont.getText());
               try {
                  container.setLocation(Integer.parseInt(st.nextToken()), Integer.parseInt(st.nextToken()));
               }
               catch(Exception ex) {
                  HandledException.onException(ex);
               }
            }
            else if(cont == menu.tcSize) {
               // Size is parsed the same way as location; for example "100 25" sets width 100 and
               // height 25.
               StringTokenizer st = new StringTokenizer(cont.getText());
               try {
                  container.setSize(Integer.parseInt(st.nextToken()), Integer.parseInt(st.nextToken()));
               }
               catch(Exception ex) {
                  HandledException.onException(ex);
               }
            }
            else if(cont == menu.tcClassToCompile)
               container.setClassToCompile(sellefen.util.Compiler.getClassName(cont.getText()));

            // Reached only if nothing was thrown to the outer catch, including by the font,
            // colour, name, tab index and transparency branches.
            popup.setMenuVisible(false);
         }
         catch(Exception ex) {
            HandledException.onException(ex);
         }
   }
}
