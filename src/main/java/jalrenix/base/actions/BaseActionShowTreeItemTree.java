/*
 * Shows every tree item (managable items, actions and the like) as a styled tree whose row look
 * depends on each item's position in the hierarchy. A static initializer registers a client-wide
 * key listener: F1 opens a shortcut help window and Alt+F5 clears the filters of every visible
 * tree action. The fill method picks an icon, font size and colour for the name column from
 * whether the item or any of its children is managable, and from how deep it sits. Rendering a row
 * runs the inherited renderer, then any extra renderer registered for that id in a shared static
 * table.
 */
package jalrenix.base.actions;

import sellefen.gui.DesignerGuiFrame;
import sellefen.gui.GuiContainer;
import sellefen.gui.GuiPopupMenu;
import sellefen.gui.GuiTextComponent;
import sellefen.gui.IGuiContainer;
import sellefen.gui.IGuiTable;
import sellefen.gui.IGuiTableRenderer;
import sellefen.gui.MessageBox;
import sellefen.util.Compiler;
import sellefen.util.IProcessorWithoutReturn;
import sellefen.util.ObjectSerializer;
import sellefen.util.Randomizer;

import jalrenix.base.BaseAttribute;
import jalrenix.base.BaseObjectWithChilds;
import jalrenix.base.BaseTreeItem;
import jalrenix.base.client.BaseExplorer;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Action which displays all elements (managable items,
 * actions, lookups, icons etc.).
 */
public class BaseActionShowTreeItemTree extends BaseActionShowTree {


  /**
   * Name colour for items that neither are managable nor have a managable child, used when no
   * global override is set.
   */
  static final Color colAction = new Color(59, 108, 158);
  /**
   * Shared by all instances and keyed by Integer id; it holds one extra renderer per id, and a
   * later registration for the same id replaces the earlier one.
   */
  private final static Hashtable htIdWithAdditionalRenderer = new Hashtable();
  /**
   * When set, this colour replaces the hierarchy-derived name colour for every row, though a
   * per-item colour still overrides it.
   */
  public static Color colTreeItemForeground;
  /**
   * When true, the icon column is shrunk to zero width and no icon image is assigned.
   */
  public static boolean bHideIcons = false;


  static {
    // The listener is only installed on the client, because it opens windows and changes visible
    // trees.
    if (!BaseExplorer.bIsRunningOnServer) {
      GuiContainer.addGlobalKeyListener(new KeyAdapter() {
        private IGuiContainer winShortcut;
        public void keyReleased(KeyEvent e) {
          if (e.getKeyCode() == KeyEvent.VK_F1) {
            // The help window is built on the first F1 press and then reused, so later presses
            // only show it again.
            if (winShortcut == null) {
              IGuiContainer lab = GuiContainer.createContainer();
              lab.setText(new StringBuffer("Enter (add or edit) = save").append(Compiler.NEW_LINE)
                      .append("Ctrl+Enter = Copy").append(Compiler.NEW_LINE)
                      .append("F4 = current date").append(Compiler.NEW_LINE)
                      .append("F5 = refresh").append(Compiler.NEW_LINE)
                      .append("Insert = add").append(Compiler.NEW_LINE)
                      .append("Ctrl+g or Ctrl+f or F3 or RightClick on header = filter").append(Compiler.NEW_LINE)
                      .append("Ctrl+F5 = reset filter").append(Compiler.NEW_LINE)
                      .append("Alt+F5 = reset all filters").append(Compiler.NEW_LINE)
                      .append("Ctrl+Drag = create shortcut or change parent").append(Compiler.NEW_LINE)
                      .append("Ctrl+Add or Ctrl+Edit = excel add or excel edit").append(Compiler.NEW_LINE)
                      .append("Filter text containing value = *value").append(Compiler.NEW_LINE)
                      .append("Filter from 1 to 10 = 1..10").append(Compiler.NEW_LINE)
                      .append("Filter from selected value = Shift + Click on header").append(Compiler.NEW_LINE)
                      .append("In date field: d = current day, m = current month, y = current year, h = current hour").append(Compiler.NEW_LINE)
                      .append("Ctrl + C = copy to clipboard").append(Compiler.NEW_LINE)
                      .append("Ctrl + search = search with merging").append(Compiler.NEW_LINE)
                      .append("Shift + search = search within").append(Compiler.NEW_LINE)
                      .append("Ctrl + click (on attachment) = save attachment")
                      .toString());
              // Sized to its preferred size so that all of the multi-line help text fits.
              lab.setSize(lab.getPreferredSize().width, lab.getPreferredSize().height);
              winShortcut =
                      DesignerGuiFrame.createInternalWindow(
                              lab,
                              MessageBox.getDefaultOwner(),
                              "Shortcuts");
            }
            winShortcut.setVisible(true);
          } else if (e.getKeyCode() == KeyEvent.VK_F5
                  && GuiContainer.isAltDown()) {
            try {
              // Walks every registered tree action and clears the filter only on those whose
              // window is visible; the status line is updated once for each action cleared.
              for (Enumeration en =
                      BaseActionShowTree.htManagableIdWithAction.elements();
                   en.hasMoreElements(); ) {
                BaseActionShowTree curAction =
                        (BaseActionShowTree) en.nextElement();
                if (curAction != null
                        && curAction.getTree() != null
                        && curAction
                        .getTree()
                        .getParentInternalWindow()
                        .isVisible()) {
                  curAction.clearFilter();
                  BaseExplorer.showStatus("All filters cleared");
                }
              }
            } catch (Exception ex) {
              BaseExplorer.showStatus(ex);
            }
          }
        }
      });
    }

  }

  protected void initAction(int iManagableId, int iActionItemId)
          throws Exception {
    super.initAction(iManagableId, iActionItemId);
    // Odd-row colouring is turned off after the base setup, presumably because the per-row colours
    // set below would clash with it.
    getTree().setOddRowColoring(false);
  }

  /**
   * Gives the owner a popup menu that always offers changing the background image and, only while
   * a shortcut has been copied, also offers pasting it.
   */
  public static void addPopupListener(final IGuiContainer owner)
          throws Exception {
    final IProcessorWithoutReturn proc =
            new IProcessorWithoutReturn() {
              public void process(Object o) {
                if (o.equals("Change image path")) {
                  BaseActionChangeBackgroundImage.changeBackgroundImage();
                } else if (o.equals("Paste shortcut")) {
                  try {
                    // The pasted shortcut is taken from what getCopy returns rather than from
                    // copiedDesc itself, and gets a fresh random id between 0 and 100000, so one
                    // copied shortcut can be pasted several times as separate entries.
                    final ShortcutDescriptor desc =
                            (ShortcutDescriptor) new ObjectSerializer().getCopy(
                                    ShortcutDescriptor.copiedDesc);
                    desc.lRandomUniqueId = Randomizer.getRandom(100000);
                    addShortcut(desc);
                  } catch (Exception ex) {
                    BaseExplorer.showStatus(ex);
                  }
                }
              }
            };

    GuiPopupMenu.setPopupMenuOwner(
            owner,
            new GuiPopupMenu.IMenuItemProvider() {
              public Object[] getMenuItems() {
                String[] ar = null;
                try {
                  ar = new String[]{"Change image path"};
                  if (ShortcutDescriptor.copiedDesc != null) {
                    ar = new String[]{ar[0], "Paste shortcut"};
                  }
                } catch (Exception ex) {
                  BaseExplorer.showStatus(ex);
                }

                return ar;
              }
            },
            proc,
            (byte) 2);
  }

  /**
   * After the base class has added this attribute's header and row controls, the icon column is
   * restyled as a small image cell.
   */
  protected void prepareTreeControls(
          BaseAttribute attr,
          IGuiContainer headerParent,
          IGuiContainer rowParent,
          int iCurX,
          int iWidth,
          int iHeaderXShift)
          throws Exception {
    super.prepareTreeControls(
            attr, headerParent, rowParent, iCurX, iWidth, iHeaderXShift);
    if (attr.sFieldName.equals("sIconPath")) {
      // Relies on the base call having added this attribute's control last, so the final child of
      // each parent is the one just created.
      IGuiContainer cont =
              (IGuiContainer)
                      rowParent.getComponent(rowParent.getComponentCount() - 1);
      // The icon cell is 12 by 12, or 0 wide when icons are hidden, and sits 3 pixels from the top
      // of the row.
      cont.setSize(bHideIcons ? 0 : 12, 12);
      cont.setBackgroundTransparencyPercent(100);
      cont.setImageTransparencyPercent(65);
      cont.setLocation(cont.getLocation().x, 3);

      IGuiContainer labHeader =
              (IGuiContainer)
                      headerParent.getComponent(
                              headerParent.getComponentCount() - 1);
      // The header is narrowed to the icon cell's width and left blank, so the icon column has no
      // caption.
      labHeader.setSize(cont.getSize().width, labHeader.getSize().height);
      labHeader.setText("");
    }
  }

  /**
   * Every column, header or row, uses a plain container regardless of the attribute, so the fill
   * method below can set both text and an image on it.
   */
  protected IGuiContainer getControl(BaseAttribute attr, boolean bHeader) {
    return GuiContainer.createContainer();
  }

  protected void fillGuiFromObject(
          BaseAttribute attr, Object objectToShow, IGuiContainer cont)
          throws Exception {
    BaseTreeItem item = (BaseTreeItem) objectToShow;
    if (attr.sFieldName.equals("sIconPath")) {
      cont.setText("");
      // A null image path is passed when icons are hidden, so the cell stays empty.
      cont.assignImage(bHideIcons ? null : item.getIconPath());
    } else {
      super.fillGuiFromObject(attr, objectToShow, cont);
      if (attr.sFieldName.equals("sName")) {
        cont.setPreserveImageSize(true);
        // Items without a represented class get an empty image; the others get an action or a
        // managable picture beside their name.
        if (item.getRepresentedClass() == null) {
          cont.assignImage("");
        } else {
          cont.assignImage(
                  new StringBuffer(
                          "jalrenix/base/client/controls/images/")
                          .append(
                                  item.isAction() ? "action.jpg": "managable.gif")
                          .toString());
        }
        boolean bHasManagable = item.isManagableObject();
        int iId =
                ((BaseObjectWithChilds) objectToShow).getId();

        // An item counts as managable if it is one itself or, when it has a positive id, if any
        // child returned by getChildIds is one; the loop stops at the first match.
        if (!bHasManagable && iId > 0) {
          int[] arChildPos = getTree().getChildIds(iId, true, true);
          for (int i = 0; !bHasManagable && i < arChildPos.length; ++i) {
            BaseTreeItem child =
                    BaseTreeItem.getTreeItem(arChildPos[i]);
            bHasManagable =
                    child.isManagableObject();
          }
        }

        Font f = BaseActionChangeFonts.getExplorerFont();
        // Names of managable branches are drawn one point larger than the explorer font.
        cont.setFont(
                new Font(
                        f.getName(),
                        f.getStyle(),
                        bHasManagable ? f.getSize() + 1 : f.getSize()));
        int iCol = 0;
        // Depth is counted only for managable branches: 10 per ancestor with a positive id, capped
        // at 100. For example three such ancestors give 30, so the colour is (15, 45, 30); the cap
        // keeps the largest value at (50, 150, 100), inside the valid range.
        while (bHasManagable
                && getTree().getParentId(iId) > 0) {
          iId = getTree().getParentId(iId);
          iCol += 10;
        }
        iCol = Math.min(iCol, 100);
        Color col =
                colTreeItemForeground == null
                        ? (bHasManagable ? new Color(iCol / 2, (int) (iCol * 1.5), iCol) : colAction)
                        : colTreeItemForeground;

        // A colour stored on the item itself wins over both the derived and the global colour; if
        // it cannot be parsed, the error is shown and the previous colour is kept.
        if (item.sColor != null && item.sColor.length() != 0) {
          try {
            col = GuiTextComponent.getColorFromRGB(item.sColor);
          } catch (Exception ex) {
            BaseExplorer.showStatus(ex);
          }
        }

        cont.setForeground(col);
      }
    }
  }

  /**
   * The extra renderer, if one is registered for this id, runs after the base rendering so it can
   * change what the base drew. After that the row's parent is made fully transparent, letting the
   * background image show through.
   */
  public void render(IGuiContainer panRow, IGuiTable table, int iId) {
    super.render(panRow, table, iId);
    IGuiTableRenderer renderer =
            (IGuiTableRenderer)
                    htIdWithAdditionalRenderer.get(new Integer(iId));
    if (renderer != null) {
      renderer.render(panRow, table, iId);
    }
    GuiContainer.setBackgroundTransparencyRecursively(
            (IGuiContainer) panRow.getParent(), 100);
  }

  public static void addAdditionalRenderer(int iId, IGuiTableRenderer renderer) {
    htIdWithAdditionalRenderer.put(new Integer(iId), renderer);
  }
}
