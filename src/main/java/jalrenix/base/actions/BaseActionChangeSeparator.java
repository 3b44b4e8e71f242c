/*
 * Keeps the user's thousands-grouping and decimal separators in a "separator" property of the form
 * grouping|decimal, optionally followed by |language, and applies them to number formatting.
 * Loading the class schedules one applySeparators call through ThreadsPool. run prompts for both
 * characters, validates them, stores them and reapplies them.
 */
package jalrenix.base.actions;

import sellefen.gui.MessageBox;
import sellefen.util.HandledException;
import sellefen.util.ThreadsPool;

import jalrenix.base.BaseProperty;
import jalrenix.base.client.BaseExplorer;

import java.util.Locale;

public class BaseActionChangeSeparator implements IActionWithoutSelection {

   /**
    * Zero means the property has not yet been looked up; loadProperty fills it lazily for the
    * logged-in user.
    */
   private static int iSeparatorPropertyPos;
   private static final char DELIMITER='|';

   static { // run while class loader
      // Applies the stored separators once when the class is loaded; failures are only reported on
      // the status line.
      ThreadsPool.runOnes(new Runnable() {
         public void run() {
            try {
               applySeparators();
            } catch (Exception ex) {
               BaseExplorer.showStatus(ex);
            }
         }
      });
   }

   private static void loadProperty() throws Exception {
      if (iSeparatorPropertyPos==0) iSeparatorPropertyPos=BaseProperty.searchProperty("separator",BaseExplorer.getLoggedUserId(),0);
   }

   public void run() {
      try {
         String sGrouping=MessageBox.getInput("1000 grouping separator",MessageBox.getDefaultOwner(),""+sellefen.util.Compiler.getGroupingSeparator());
         if (sGrouping==null) return;
         // An empty grouping entry means a space. Only space, apostrophe, dot and comma are
         // accepted; any other character cancels silently.
         char chGrouping=sGrouping.length()==0?' ':sGrouping.charAt(0);
         if (chGrouping!=' ' && chGrouping!='\'' && chGrouping!='.' && chGrouping!=',') return;
         String sDecimal=MessageBox.getInput("Decimal separator",MessageBox.getDefaultOwner(),""+sellefen.util.Compiler.getDecimalSeparator());
         if (sDecimal==null || sDecimal.length()==0) return;
         char chDecimal=sDecimal.charAt(0);
         // Identical separators are rejected with a message; the decimal separator must then be a
         // dot or a comma, otherwise the call returns silently.
         if (chDecimal==chGrouping) throw new HandledException("Decimal separator = grouping separator");
         if (chDecimal!='.' && chDecimal!=',') return;
         // Stored as two characters around the delimiter, for example "'|,"; any language part
         // from an earlier value is dropped.
         BaseProperty.setPropertyValue(iSeparatorPropertyPos,""+chGrouping+DELIMITER+chDecimal);
         applySeparators();
         BaseExplorer.showStatus("Separator changed");
      } catch (Exception ex) {
         BaseExplorer.showStatus(ex);
      }
   }

   private static void applySeparators() throws Exception {
      loadProperty();
      String sPropValue=BaseProperty.getProperty(iSeparatorPropertyPos).sValue;
      if (sPropValue!=null) {
         int iIndex=sPropValue.indexOf(DELIMITER);
         if (iIndex>-1) {
            // A delimiter at index 0 means no grouping character was stored, so a space is used;
            // "|," gives space and comma, and "'|." gives apostrophe and dot.
            sellefen.util.Compiler.setNumberFormatSeparators(iIndex>0 ? sPropValue.charAt(0) : ' ',sPropValue.charAt(iIndex+1));
            // An optional third part after a second delimiter, for example ".|,|de", sets the JVM
            // default locale; any error from this is ignored.
            iIndex=sPropValue.indexOf(DELIMITER,iIndex+1);
            if (iIndex>-1) {
               String sLanguage=sPropValue.substring(iIndex+1);
               try {
                  Locale.setDefault(new Locale(sLanguage));
               } catch (Exception e) {}
            }
         }
      }
   }

}
