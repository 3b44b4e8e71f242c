package sellefen.gui;

import sellefen.as.client.IServlet;
import sellefen.gui.controls.GuiContainerMenu;
import sellefen.util.HandledException;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.text.NumberFormat;

/**
 *  Container that paints an EAN8 or EAN13 barcode, or an image from the
 *  barcode provider when a param is set
 */
public class BarcodeContainer extends GuiContainer implements IBarcodeContainer {
  /**
   * Derived from the class name's length: "sellefen.gui.BarcodeContainer" has 27 characters, giving
   * 5583290. Renaming or moving the class changes it, and previously serialized instances will no
   * longer deserialize.
   */
  static final long serialVersionUID = 5583263 + BarcodeContainer.class.getName().length();
  /**
   *  Request parameters for the barcode provider
   */
  String sParam;
  //transient vars
  private transient Image imageAdvancedBarcode;
  /**
   * Transient, so both cache fields are null after deserialization and the image is fetched again
   * on the next paint.
   */
  private transient String sAdvancedBarcodeKey;
  /**
   *  Bit patterns per digit: odd parity, even parity, right side
   */
  private final static String[][] digitPatterns = new String[10][3];
  /**
   *  Parity of the left six digits of an EAN13 code, per first digit
   */
  private final static boolean[][] parityPatterns = new boolean[10][3];
  public final static char TAB_CHAR = '~';

  public final static String WIDTH = "WIDTH";
  public final static String HEIGHT = "HEIGHT";
  public final static String ISRIGHT = "ISRIGHT";
  public final static String TYPE = "TYPE";
  public final static String TEXTFONT = "TEXTFONT";


  static {
    digitPatterns[0] = new String[]{"0001101", "0100111", "1110010"};
    digitPatterns[1] = new String[]{"0011001", "0110011", "1100110"};
    digitPatterns[2] = new String[]{"0010011", "0011011", "1101100"};
    digitPatterns[3] = new String[]{"0111101", "0100001", "1000010"};
    digitPatterns[4] = new String[]{"0100011", "0011101", "1011100"};
    digitPatterns[5] = new String[]{"0110001", "0111001", "1001110"};
    digitPatterns[6] = new String[]{"0101111", "0000101", "1010000"};
    digitPatterns[7] = new String[]{"0111011", "0010001", "1000100"};
    digitPatterns[8] = new String[]{"0110111", "0001001", "1001000"};
    digitPatterns[9] = new String[]{"0001011", "0010111", "1110100"};

    parityPatterns[0] = new boolean[]{false, false, false, false, false, false};
    parityPatterns[1] = new boolean[]{false, false, true, false, true, true};
    parityPatterns[2] = new boolean[]{false, false, true, true, false, true};
    parityPatterns[3] = new boolean[]{false, false, true, true, true, false};
    parityPatterns[4] = new boolean[]{false, true, false, false, true, true};
    parityPatterns[5] = new boolean[]{false, true, true, false, false, true};
    parityPatterns[6] = new boolean[]{false, true, true, true, false, false};
    parityPatterns[7] = new boolean[]{false, true, false, true, false, true};
    parityPatterns[8] = new boolean[]{false, true, false, true, true, false};
    parityPatterns[9] = new boolean[]{false, true, true, false, true, false};
  }



  /**
   *  Constructor
   */
  private BarcodeContainer() {
  }


  /**
   *  Factory method
   *
   *@return    IBarcodeContainer
   */
  public static IBarcodeContainer createBarcodeContainer() {
    return new BarcodeContainer();
  }


  /**
   *  Sets the barcode attribute of the IBarcodeContainer object
   *
   *@param  lFormatedBarcode  The new barcode value
   */
  public void setBarcode(long lFormatedBarcode) {
    setText(Math.abs(lFormatedBarcode) + "");
  }


  /**
   *  Sets the barcode attribute of the IBarcodeContainer object
   *
   *@param  iCountryCode  The country code prefix
   *@param  lNumber       The number following the country code
   */
  public void setBarcode(int iCountryCode, long lNumber) {
    NumberFormat nf = NumberFormat.getInstance();
    /*
     *  country code and lNumber together make up 12 digits
     */
    nf.setMaximumIntegerDigits(12 - new String(iCountryCode + "").length());
    nf.setMinimumIntegerDigits(nf.getMaximumIntegerDigits());
    // Grouping separators would make Long.parseLong fail.
    nf.setGroupingUsed(false);

    setBarcode(addChecksum(Long.parseLong(iCountryCode + nf.format(lNumber))));
  }


  /**
   *  Appends the check digit to the given number
   *
   *@param  l  The number without check digit
   *@return    The number with the check digit appended
   */
  public final static long addChecksum(long l) {
    // A negative value or one with more than 18 digits throws NumberFormatException.
    return Long.parseLong(l + "" + getChecksum(l + ""));
  }


  /**
   *  Gets the checksum attribute of the BarcodeContainer class
   *
   *@param  s  String
   *@return    The checksum value
   */
  public final static int getChecksum(String s) {
    int iSum = 0;
    for (int i = 1; i < s.length() + 1; i++) {
      int iCur = getInt(s, s.length() - i);
      // Odd i means odd position counted from the right, so the rightmost digit gets weight 3. For
      // "9638507" the sum is 86 and the check digit is 4, giving 96385074.
      if (i / 2 * 2 != i) {
        iCur *= 3;
      }
      iSum += iCur;
    }
    // iSum minus its tens part is iSum mod 10. A sum divisible by 10 gives 10, which is mapped to
    // 0. An empty string yields 0, and a non-digit character throws.
    int iCheckDigit = 10 - (iSum - ((iSum / 10) * 10));
    if (iCheckDigit == 10) {
      iCheckDigit = 0;
    }
    return iCheckDigit;
  }

  /**
   *  Do layout
   */
  public void doLayout() {
    super.doLayout();
    setUntranslatable();
  }


  /**
   *  Draw text
   *
   *@param  g  the graphic interface
   */
  protected void drawText(Graphics g) {
  }


  // repaint a EAN8 or EAN13 barcode
  /**
   *  Paint method
   *
   *@param  g  the graphic interface
   */
  public void paint(Graphics g) {
    super.paint(g);

    if (!sellefen.util.Compiler.isSet(sParam)) {
      // Clearing the cache forces a new provider request when a param is set again.
      imageAdvancedBarcode = null;

      NumberFormat nf = NumberFormat.getInstance();
      nf.setMinimumIntegerDigits(8);
      nf.setMaximumIntegerDigits(13);
      nf.setGroupingUsed(false);

      long lBarcode = 0;
      // Empty or unparseable text stays 0 and paints as the EAN8 code "00000000".
      if (sellefen.util.Compiler.isSet(getText())) {
        try {
          lBarcode = Long.parseLong(getText());
        }
        catch (NumberFormatException nfe) {
        }
      }
      String sBarcode = nf.format(lBarcode);

      //check if we have a barcode
      boolean bIsEAN8 = (sBarcode.length() == 8);
      // Values of 9 to 12 digits match neither length, and nothing is drawn beyond the superclass
      // painting. The width is divided into 95 modules (3+42+5+42+3, the EAN13 length). An EAN8
      // (67 modules) therefore fills about 70% of the width, and a width below 95 pixels gives
      // zero-width bars.
      if (bIsEAN8 || (sBarcode.length() == 13)) {
        g.setFont(getFont());

        // default scale factor:
        int iUnitWidth = (int) (getSize().width / 95d);

        // we need the first digit for the parity patterns
        int iFirstDigit = getInt(sBarcode, 0);

        // we may start with the side guard
        String s = "101";

        // this is the interesting part:

        if (bIsEAN8) {
          // for eight digit barcodes
          //  translate every digit to the according bit-pattern per parity
          for (int i = 0; i < 4; i++) {
            int iNumber = getInt(sBarcode, i);
            // The EAN8 left half always uses odd parity.
            s += digitPatterns[iNumber][0];
          }
        }
        else {
          // for 13 digit barcodes
          //  translate every digit to the according bit-pattern per parity
          for (int i = 0; i < 6; i++) {
            // The first EAN13 digit has no bars of its own. It only selects the parity of these
            // six digits.
            int iNumber = getInt(sBarcode, i + 1);
            s += digitPatterns[iNumber][(parityPatterns[iFirstDigit][i]) ? 1 : 0];
          }
        }

        // lets append the center guard
        s += "01010";

        if (bIsEAN8) {
          // append the remaining digits for 8 digit barcodes
          for (int i = 0; i < 4; i++) {
            int iNumber = getInt(sBarcode, i + 4);
            s += digitPatterns[iNumber][2];
          }
        }
        else {
          // append the remaining digits for 13 digit barcodes
          for (int i = 0; i < 6; i++) {
            int iNumber = getInt(sBarcode, i + 7);
            s += digitPatterns[iNumber][2];
          }
        }

        // lets append the side guard
        s += "101";

        //  thats it: s should now contain a 
        //  complete 1 bit per module 
        //  bit-pattern for the number
        //  as drawn in a barcode.

        // bar height, leaving room for the text line
        int iBarHeight = getSize().height - g.getFontMetrics().getHeight() - 3;

        // lets paint the barcode from the bit-string
        for (int i = 0; i < s.length(); i++) {
          // Each character is one module, drawn iUnitWidth pixels wide.
          if (s.charAt(i) == '1') {
            // 1 means a black line
            // we have [iUnitWidth] to paint a line
            // we start always at {2} pixels from top
            g.fillRect(i * iUnitWidth + 1, 2, iUnitWidth, iBarHeight);
          }
        }
        // lets paint the bottom lines
        g.drawString(sBarcode, 2, getSize().height - 2);
        return;
      }
    }
    else {
      String sText = getText();
      try {
        // Any change of param, text, size or font triggers a new request.
        String sNewKey = sParam + "." + getText() + getSize() + getFont();
        // The image and key are set together, so a non-null image implies a non-null key.
        if (imageAdvancedBarcode == null || !sAdvancedBarcodeKey.equals(sNewKey)) {
          String sRequest = sParam;
          // Loading or cast failures fall through to the catch below.
          IServlet barcodeServlet = (IServlet) Class.forName("barcode.BarcodeProvider").newInstance();
          // Caller-supplied values win. A key is only recognized when preceded by "&".
          if (sRequest.toUpperCase().indexOf("&" + WIDTH + "=") == -1) {
            // Minus 2 because the image is drawn at offset 1.
            sRequest = sRequest + "&" + WIDTH + "=" + (getSize().width - 2);
          }
          if (sRequest.toUpperCase().indexOf("&" + HEIGHT + "=") == -1) {
            sRequest = sRequest + "&" + HEIGHT + "=" + (getSize().height - 2);
          }
          if (sRequest.toUpperCase().indexOf("&" + ISRIGHT + "=") == -1) {
            sRequest = sRequest + "&" + ISRIGHT + "=" + getRightTextAlingment();
          }
          if (sRequest.toUpperCase().indexOf("&" + TEXTFONT + "=") == -1) {
            sRequest = sRequest + "&" + TEXTFONT + "=" + GuiTextComponent.getStringFromFont(getFont());
          }
          sRequest = sRequest + "&CODE=" + sText;

          byte[] ar = barcodeServlet.handleRequest(sRequest.getBytes());

          // A null reply keeps the previous image and key. That image is still drawn, and the
          // request is repeated on the next paint.
          if (ar != null) {
            imageAdvancedBarcode = getImage(ar);
            sAdvancedBarcodeKey = sNewKey;
          }
        }
        if (imageAdvancedBarcode != null) {
          g.drawImage(imageAdvancedBarcode, 1, 1, this);
        }
      }
      catch (Exception ex) {
        // Reported, not rethrown, so painting continues.
        HandledException.onException(ex);
      }
    }
  }

  /**
   *  Gets the digit at the given position as int
   *
   *@param  s     String
   *@param  iPos  int
   *@return       the int
   */
  private static int getInt(String s, int iPos) {
    return Integer.parseInt(s.charAt(iPos) + "");
  }


  /**
   *  Gets the wrappingInterface attribute of the BarcodeContainer object
   *
   *@return    The wrappingInterface value
   *@see       IGuiComponent#getWrappingInterface
   */
  public String getWrappingInterface() {
    return IBarcodeContainer.class.getName();
  }


  /**
   *  Gets the preferredSize attribute of the BarcodeContainer object
   *
   *@return    The preferredSize value
   */
  public Dimension getPreferredSize() {
    return getSize();
  }


  /**
   *  Adds items to popup menu
   *
   *@param  popup  popup
   */
  public void addItemsToPopupMenu(GuiPopupMenu popup) {
    super.addItemsToPopupMenu(popup);

    IGuiContainer lab = GuiContainer.createContainer();
    lab.setText("Param");
    GuiContainerMenu menu = (GuiContainerMenu)DesignerGuiFrame.getGuiContainer(GuiContainerMenu.class);
    lab.setBackground(menu.getBackground());
    IGuiTextComponent tc = GuiTextComponent.createTextComponent();
    tc.setText(sParam);

    tc.setSize(menu.tcName.getSize().width, menu.tcName.getSize().height * 2);
    tc.setLocation(menu.tcName.getLocation().x, 0);
    lab.add(tc);

    lab.setSize(menu.getSize().width, tc.getSize().height + 2);

    GuiContainer.setFontRecursively((Component) lab, menu.getFont());

    tc.addListener(
            new KeyAdapter() {
              public void keyReleased(KeyEvent event) {
                if (event.getKeyCode() == KeyEvent.VK_ENTER) {
                  // The param is only taken over on Enter.
                  sParam = tc.getText();
                  popup.setMenuVisible(false);
                }
              }
            });

    popup.addMenuItem(lab);
  }
  /**
   *  Sets the param attribute of the BarcodeContainer object
   *
   *@param  sParam  The new param value
   */
  public void setParam(String sParam) {
    this.sParam = sParam;
  }
  /**
   *  Gets the param attribute of the BarcodeContainer object
   *
   *@return    The param value
   */
  public String getParam() {
    return sParam;
  }
}
