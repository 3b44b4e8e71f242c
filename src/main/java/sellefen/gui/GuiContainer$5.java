/*
 * Runs a processor on every IGuiContainer added to the watched container, ignoring other
 * components. The same listener is then passed with the child to
 * GuiContainer.addListenerRecursively.
 */
package sellefen.gui;

import sellefen.util.IProcessorWithoutReturn;

import java.awt.Component;
import java.awt.event.ContainerAdapter;
import java.awt.event.ContainerEvent;

class GuiContainer$5 extends ContainerAdapter {
   final GuiContainer container;

   private final IProcessorWithoutReturn proc;

   GuiContainer$5(GuiContainer container, IProcessorWithoutReturn proc) {
      this.container = container;

      this.proc = proc;
   }

   public void componentAdded(ContainerEvent e) {
      Component c = e.getChild();
      if(c instanceof IGuiContainer) {
         final IGuiContainer child = (IGuiContainer) c;
         proc.process(c);
         GuiContainer.addListenerRecursively(child, this);
      }
   }
}
