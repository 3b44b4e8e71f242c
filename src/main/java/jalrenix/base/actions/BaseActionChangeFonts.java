/*
 * Holds the view settings (four fonts plus several colours and display flags kept in static fields
 * of the GUI classes) and provides a window to edit them. initView reads the user's "fonts"
 * property, or the shared "defaultFonts" one, and parseView decodes that comma-separated string
 * into arFonts and the GUI statics. run opens a ChangeViewControl that fillDetails fills from
 * those same statics. Pressing Enter rebuilds the string in the exact order parseView reads it,
 * applies it, saves it and recreates the trees. initView must run before run so that
 * iViewPropertyPos points at the user's property.
 */
package jalrenix.base.actions;

import sellefen.gui.DesignerGuiFrame;
import sellefen.gui.GuiContainer;
import sellefen.gui.GuiTable;
import sellefen.gui.GuiTextComponent;
import sellefen.gui.GuiTree;
import sellefen.gui.IGuiContainer;

import jalrenix.base.BaseProperty;
import jalrenix.base.BaseTreeItem;
import jalrenix.base.client.BaseExplorer;
import jalrenix.base.client.controls.ChangeViewControl;

import java.awt.Color;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.StringTokenizer;

public class BaseActionChangeFonts implements Runnable {

   /**
    * Position of the logged-in user's "fonts" property, set by initView; the Enter handler writes
    * the new view string to this position.
    */
   static int iViewPropertyPos;
   /**
    * Slots are indexed as arFonts is. Example: with a default font of size 12, the explorer font
    * is 13 and the header font is 11. These are built at class initialisation, so later
    * reassignments of GuiContainer.DEFAULT_FONT or titleFont in parseView do not change them.
    */
   final static Font[] DEFAULT_FONTS=new Font[] {
      new Font(GuiContainer.DEFAULT_FONT.getName(),Font.PLAIN,GuiContainer.DEFAULT_FONT.getSize()+1), // explorer
      GuiContainer.DEFAULT_FONT, // content
      new Font(GuiContainer.DEFAULT_FONT.getName(),Font.PLAIN,GuiContainer.DEFAULT_FONT.getSize()-1), // header
      DesignerGuiFrame.titleFont // title
   };
   /**
    * Starts as the same array as DEFAULT_FONTS; parseView replaces it with a fresh copy before
    * writing, so the defaults themselves are never overwritten.
    */
   static Font[] arFonts=DEFAULT_FONTS;
   /**
    * Captured in initView rather than at class load, so it stays null until initView has run.
    */
   static Color colDefaultActiveWindowTitleBackground=null;
   /**
    * Foreground, title foreground and selection colours as they were at class load; parseView
    * falls back to them and the default button restores them.
    */
   final static Color colDefaultForeground=GuiContainer.COLOR_OF_FOREGROUND;
   final static Color colDefaultTitleForeground=DesignerGuiFrame.colInternalWindowTitleForeground;
   final static Color colDefaultSelectedForeground=GuiContainer.COLOR_OF_SELECTION;

   public static void initView() {
      try {
         colDefaultActiveWindowTitleBackground=DesignerGuiFrame.colActiveWindowTitleBackground;
         // The lookup is keyed by the logged-in user id; the same position is later used to save
         // edits.
         iViewPropertyPos=BaseProperty.searchProperty("fonts",BaseExplorer.getLoggedUserId(),0);
         BaseProperty prop=BaseProperty.getProperty(iViewPropertyPos);
         // An empty user value falls back to the "defaultFonts" property searched with user 0.
         if (prop.sValue==null || prop.sValue.length()==0)
            prop=BaseProperty.getProperty(BaseProperty.searchProperty("defaultFonts",0,0));
         parseView(prop.sValue);
      } catch (Exception e) {
         // Any failure, such as a missing property or a short or non-numeric token, restores the
         // default fonts. GUI statics that parseView had already assigned before the failure keep
         // their new values.
         arFonts=DEFAULT_FONTS;
      }
   }

   /**
    * Caches the control class after the first lookup by name.
    */
   static Class controlClass;

   public void run() {
      try {
         // The selected explorer node is this action's item; its id drives window positioning and
         // its name is used as the window title and in the status text.
         int iActionId=BaseExplorer.getExplorerTree().getFirstSelectedId();
         final BaseTreeItem actionItem=BaseTreeItem.getTreeItem(iActionId);

         Class c=controlClass;
         if (c==null) {
            try {
               c=Class.forName("jalrenix.base.client.controls.ChangeViewControl");
            } catch (ClassNotFoundException e) {
               // Rethrown as an Error, so the catch (Exception) around run does not swallow it.
               throw new NoClassDefFoundError(e.getMessage());
            }
            controlClass=c;
         }

         final ChangeViewControl control=(ChangeViewControl)DesignerGuiFrame.getGuiContainer(c);
         // Resets the form to the current content font before it is shown.
         GuiContainer.setFontRecursively(control,GuiContainer.DEFAULT_FONT);
         fillDetails(control);
         // Restores every static that the view string can set and refills the form. Nothing is
         // saved and the trees are not recreated here; only the Enter handler persists.
         control.butDefaultValue.addListener(new MouseAdapter() {
            public void mousePressed(MouseEvent e) {
               arFonts=DEFAULT_FONTS;
               DesignerGuiFrame.colActiveWindowTitleBackground=colDefaultActiveWindowTitleBackground;
               GuiContainer.COLOR_OF_FOREGROUND=colDefaultForeground;
               GuiContainer.COLOR_OF_SELECTION=colDefaultSelectedForeground;
               DesignerGuiFrame.InternalGuiWindow.bHideShadow=false;
               DesignerGuiFrame.InternalGuiWindow.bTransparencyEnabled=true;
               BaseActionShowTreeItemTree.colTreeItemForeground=null;
               BaseActionShowTreeItemTree.bHideIcons=false;
               DesignerGuiFrame.colInternalWindowTitleForeground=colDefaultTitleForeground;
               GuiTree.bShowTriangleForExpandedTree=false;
               BaseActionShowTree.bSkipImage=false;
               GuiTable.bDefaultSkipDragAndScroll=false;
               fillDetails(control);
            }
         });
         final IGuiContainer win=DesignerGuiFrame.createInternalWindow(control,BaseExplorer.getExplorerTree(),actionItem.sName);
         // Window placement is keyed by the action id.
         BaseExplorer.managePositions("",win,iActionId);
         win.setVisible(true);
         // Attached to every component, so Enter in any field submits the form.
         GuiContainer.setListenerRecursively(control,new KeyAdapter() {
            public void keyReleased(KeyEvent e) {
               if (e.getKeyCode()==KeyEvent.VK_ENTER) {
                  try {
                  // The token order must match parseView: explorer, content and header fonts as
                  // name,style,size; four colours; the shadow and icon flags inverted, because the
                  // checkboxes mean "show" while the fields mean "hide"; the title font; the title
                  // colour; then four flags. Colour fields are joined with ", " so an empty colour
                  // still yields a token, since StringTokenizer drops empty tokens and the later
                  // fields would otherwise shift.
                  String sNewView=control.comboExplorerName.getText()+","+control.comboExplorerStyle.getSelectedPosition()+","+control.comboExplorerSize.getText()
                     +","+control.comboContentName.getText()+","+control.comboContentStyle.getSelectedPosition()+","+control.comboContentSize.getText()
                     +","+control.comboHeaderName.getText()+","+control.comboHeaderStyle.getSelectedPosition()+","+control.comboHeaderSize.getText()
                     +", "+control.tcTitleBackground.getText()
                     +", "+control.tcForeground.getText()
                     +", "+control.tcSelectionForeground.getText()
                     +", "+control.tcTreeItemForeground.getText()
                     +","+(!control.cbShadow.getSelected())
                     +","+(!control.cbShowIcons.getSelected())
                     +","+control.comboTitleName.getText()+","+control.comboTitleStyle.getSelectedPosition()+","+control.comboTitleSize.getText()
                     +", "+control.tcTitleForeground.getText()
                     +","+control.cbShowTriangleForExpandedTree.getSelected()
                     +","+control.cbSkipImage.getSelected()
                     +","+control.cbTransparency.getSelected()
                     +","+control.cbSkipDragAndScroll.getSelected();
                     // Parsing comes before saving, so malformed input throws before the property
                     // is written; the error goes to the status line and the window stays open.
                     parseView(sNewView);
                     BaseProperty.setPropertyValue(iViewPropertyPos,sNewView);
                     // Rebuilds the trees so the new fonts and flags take effect.
                     BaseActionShowTree.recreateAllTrees();
                     BaseExplorer.showStatus(actionItem.sName+" complete");
                     win.setVisible(false);
                  } catch (Exception ex) {
                     BaseExplorer.showStatus(ex);
                  }
               }
            }
         });
      } catch (Exception ex) {
         BaseExplorer.showStatus(ex);
      }
   }

   /**
    * Fills every list and selection from the current statics; called when the window opens and
    * after a reset to defaults.
    */
   final void fillDetails(ChangeViewControl control) {
      String[] allFonts=GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames();
      final String[] allStyles=new String[] {"plain","bold","italic","bold italic"};
      final String[] allSizes=new String[] {"10","11","12","13","14","15"};
      control.comboExplorerName.setObjects(allFonts);
      control.comboContentName.setObjects(allFonts);
      control.comboHeaderName.setObjects(allFonts);
      control.comboTitleName.setObjects(allFonts);
      control.comboExplorerStyle.setObjects(allStyles);
      control.comboContentStyle.setObjects(allStyles);
      control.comboHeaderStyle.setObjects(allStyles);
      control.comboTitleStyle.setObjects(allStyles);
      control.comboExplorerSize.setObjects(allSizes);
      control.comboContentSize.setObjects(allSizes);
      control.comboHeaderSize.setObjects(allSizes);
      control.comboTitleSize.setObjects(allSizes);

      // getFontName returns a face name, which may differ from the family names listed.
      // findPosition tries an exact match, then the first family that is a prefix (for example
      // "Arial Bold" selects "Arial"), and otherwise selects position 0.
      control.comboExplorerName.setSelectedPosition(findPosition(allFonts,getExplorerFont().getFontName()));
      control.comboContentName.setSelectedPosition(findPosition(allFonts,getContentFont().getFontName()));
      control.comboHeaderName.setSelectedPosition(findPosition(allFonts,getHeaderFont().getFontName()));
      control.comboTitleName.setSelectedPosition(findPosition(allFonts,getTitleFont().getFontName()));
      // The style int is used directly as the list position; this works because the list order
      // matches Font.PLAIN=0, BOLD=1, ITALIC=2 and BOLD|ITALIC=3.
      control.comboExplorerStyle.setSelectedPosition(getExplorerFont().getStyle());
      control.comboContentStyle.setSelectedPosition(getContentFont().getStyle());
      control.comboHeaderStyle.setSelectedPosition(getHeaderFont().getStyle());
      control.comboTitleStyle.setSelectedPosition(getTitleFont().getStyle());
      // A size that is not listed, such as 9, matches nothing and selects position 0, which is
      // "10".
      control.comboExplorerSize.setSelectedPosition(findPosition(allSizes,""+getExplorerFont().getSize()));
      control.comboContentSize.setSelectedPosition(findPosition(allSizes,""+getContentFont().getSize()));
      control.comboHeaderSize.setSelectedPosition(findPosition(allSizes,""+getHeaderFont().getSize()));
      control.comboTitleSize.setSelectedPosition(findPosition(allSizes,""+getTitleFont().getSize()));

      control.tcTitleBackground.setText(GuiTextComponent.getRGBFromColor(DesignerGuiFrame.colActiveWindowTitleBackground));
      control.tcForeground.setText(GuiTextComponent.getRGBFromColor(GuiContainer.COLOR_OF_FOREGROUND));
      control.tcSelectionForeground.setText(GuiTextComponent.getRGBFromColor(GuiContainer.COLOR_OF_SELECTION));
      control.tcTreeItemForeground.setText(GuiTextComponent.getRGBFromColor(BaseActionShowTreeItemTree.colTreeItemForeground));
      // Shadow and icons are stored as "hide" flags, so the checkboxes show the negation.
      control.cbShadow.setSelected(!DesignerGuiFrame.InternalGuiWindow.bHideShadow);
      control.cbShowIcons.setSelected(!BaseActionShowTreeItemTree.bHideIcons);
      control.cbShowTriangleForExpandedTree.setSelected(GuiTree.bShowTriangleForExpandedTree);
      control.cbSkipImage.setSelected(BaseActionShowTree.bSkipImage);
      control.tcTitleForeground.setText(GuiTextComponent.getRGBFromColor(DesignerGuiFrame.colInternalWindowTitleForeground));
      control.cbTransparency.setSelected(DesignerGuiFrame.InternalGuiWindow.bTransparencyEnabled);
      control.cbSkipDragAndScroll.setSelected(GuiTable.bDefaultSkipDragAndScroll);
   }

   /**
    * Returns the first exact match, otherwise the first entry that is a prefix of s, otherwise 0.
    * An unknown value therefore selects the first entry, and s must not be null.
    */
   private static int findPosition(String[] ar,String s) {
      for (int i=0; i<ar.length; i++) {
         if (s.equals(ar[i])) return i;
      }
      for (int i=0; i<ar.length; i++) {
         if (s.startsWith(ar[i])) return i;
      }
      return 0;
   }

   public static Font getExplorerFont() {
      return arFonts[0];
   }

   public static Font getContentFont() {
      return arFonts[1];
   }

   public static Font getHeaderFont() {
      return arFonts[2];
   }

   public static Font getTitleFont() {
      return arFonts[3];
   }

   /**
    * A null or empty value changes nothing. The first nine tokens (three fonts) are required and
    * the rest are optional in groups. A missing token throws NoSuchElementException and a
    * non-numeric style or size throws NumberFormatException; fields assigned before the failure
    * stay assigned.
    */
   static void parseView(String sPropValue) throws Exception {
      if (sPropValue!=null && sPropValue.length()>0) {
         StringTokenizer st=new StringTokenizer(sPropValue,",");
         // A fresh copy of the defaults, so the title slot keeps its default unless it is set
         // below and DEFAULT_FONTS is left untouched.
         arFonts=new Font[DEFAULT_FONTS.length];
         System.arraycopy(DEFAULT_FONTS,0,arFonts,0,arFonts.length);

         arFonts[0]=new Font(st.nextToken(),Integer.parseInt(st.nextToken()),Integer.parseInt(st.nextToken())); // explorer
         // The content font also replaces the global GuiContainer.DEFAULT_FONT, which run uses for
         // the form itself.
         GuiContainer.DEFAULT_FONT=new Font(st.nextToken(),Integer.parseInt(st.nextToken()),Integer.parseInt(st.nextToken())); // content
         arFonts[1]=GuiContainer.DEFAULT_FONT;
         arFonts[2]=new Font(st.nextToken(),Integer.parseInt(st.nextToken()),Integer.parseInt(st.nextToken())); // header
         // The colour section is optional. A string holding only the three fonts stops here, and
         // arFonts[3] keeps the default title font.
         if (st.hasMoreTokens()) {
            DesignerGuiFrame.colActiveWindowTitleBackground=GuiTextComponent.getColorFromRGB(st.nextToken());
            // An unparseable colour falls back to the captured default; the tree item colour below
            // has no such fallback, so null is kept as a valid value, as the reset also uses.
            if (DesignerGuiFrame.colActiveWindowTitleBackground==null) DesignerGuiFrame.colActiveWindowTitleBackground=colDefaultActiveWindowTitleBackground;
            GuiContainer.COLOR_OF_FOREGROUND=GuiTextComponent.getColorFromRGB(st.nextToken());
            if (GuiContainer.COLOR_OF_FOREGROUND==null) GuiContainer.COLOR_OF_FOREGROUND=colDefaultForeground;
            GuiContainer.COLOR_OF_SELECTION = GuiTextComponent.getColorFromRGB(st.nextToken());
            if (GuiContainer.COLOR_OF_SELECTION==null) GuiContainer.COLOR_OF_SELECTION=colDefaultSelectedForeground;
            BaseActionShowTreeItemTree.colTreeItemForeground = GuiTextComponent.getColorFromRGB(st.nextToken());
            // Once the colour section is present, the shadow token is required.
            DesignerGuiFrame.InternalGuiWindow.bHideShadow = st.nextToken().equalsIgnoreCase("true");
            if (st.hasMoreTokens()) BaseActionShowTreeItemTree.bHideIcons=st.nextToken().equalsIgnoreCase("true");
            if (st.hasMoreTokens())
               DesignerGuiFrame.titleFont=new Font(st.nextToken(),Integer.parseInt(st.nextToken()),Integer.parseInt(st.nextToken()));
            // Assigned even when no title font token was read, so the slot then takes whatever
            // DesignerGuiFrame.titleFont currently is.
            arFonts[3]=DesignerGuiFrame.titleFont;
            // Each trailing field is optional, so a shorter string leaves the remaining settings
            // at their current values.
            if (st.hasMoreTokens()) DesignerGuiFrame.colInternalWindowTitleForeground=GuiTextComponent.getColorFromRGB(st.nextToken());
            if (st.hasMoreTokens()) GuiTree.bShowTriangleForExpandedTree=st.nextToken().equalsIgnoreCase("true");
            if (st.hasMoreTokens()) BaseActionShowTree.bSkipImage=st.nextToken().equalsIgnoreCase("true");
            if (st.hasMoreTokens()) DesignerGuiFrame.InternalGuiWindow.bTransparencyEnabled=st.nextToken().equalsIgnoreCase("true");
            if (st.hasMoreTokens()) GuiTable.bDefaultSkipDragAndScroll=st.nextToken().equalsIgnoreCase("true");
         }
      }
   }
}
