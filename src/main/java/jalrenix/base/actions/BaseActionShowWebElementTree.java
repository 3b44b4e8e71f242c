/*
 * Tree action for web elements whose rows take their text colour from the element's type. Elements
 * with a positive template position are shown brighter and with a text shadow, and their template
 * column is drawn in bold red.
 */
package jalrenix.base.actions;

import sellefen.gui.GuiContainer;
import sellefen.gui.GuiTextComponent;
import sellefen.gui.IGuiContainer;
import sellefen.gui.IGuiTable;

import jalrenix.base.BaseAttribute;
import jalrenix.base.BaseWebElement;
import jalrenix.base.BaseWebElementType;
import jalrenix.base.client.BaseExplorer;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;

/**
 * Configuration of web tree.
 */
public class BaseActionShowWebElementTree extends BaseActionShowTree {

  public void render(IGuiContainer panRow, IGuiTable table, int iId) {
    super.render(panRow, table, iId);
    try {
      BaseWebElement el = BaseWebElement.getBaseWebElement(iId);
      BaseWebElementType type = BaseWebElementType.getBaseWebElementType(el.iWebElementTypePos);
      // A type colour that parses to null falls back to the default foreground colour.
      Color col = GuiTextComponent.getColorFromRGB(type.sColor);
      if (col == null) {
        col = GuiContainer.COLOR_OF_FOREGROUND;
      }
      // Template-derived rows get the type colour made 70 percent brighter and a text shadow; the
      // shadow is switched off for the other rows, so reused row panels do not keep it.
      GuiContainer.setForegroundRecursively(
              (Component) panRow,
              el.iTemplateWebElementPos > 0 ? GuiContainer.getBrighterInPercent(col, 70) : col);
      GuiContainer.setTextShadowRecursively(panRow, el.iTemplateWebElementPos > 0);
    } catch (Exception ex) {
      BaseExplorer.showStatus(ex);
    }
  }

  protected void fillGuiFromObject(BaseAttribute attr, Object objectToShow, IGuiContainer cont) throws Exception {
    super.fillGuiFromObject(attr, objectToShow, cont);
    // Only the template position column of a template-derived element is highlighted, which marks
    // where the element comes from.
    if (((BaseWebElement) objectToShow).iTemplateWebElementPos > 0 && attr.hasName("iTemplateWebElementPos")) {
      cont.setForeground(Color.red);
      cont.setFont(new Font(cont.getFont().getName(), Font.BOLD, cont.getFont().getSize()));
    }
  }
}
