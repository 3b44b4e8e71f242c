/*
 * Shows a report in an internal window: a producer is asked for pages one by one on a pool thread,
 * and each page is stored as zipped serialized bytes in vecPagesAsBytes. A live component is
 * rebuilt by getPage only for the page being shown, printed or exported. setPage writes the
 * displayed page back through saveCurPage before swapping in another, so edits made in the preview
 * survive navigation, saving, printing and export. Toolbar listeners drive paging, saving and
 * opening .rep files, printing through a PrinterJob whose Printable rebuilds each page off-screen,
 * and a tab-separated spreadsheet export formatted by getExcelText and encoded by getExcelBytes.
 * The shared flag bMustStop cancels production, printing and export; the static getReportFrame
 * overloads create the frame and return its window.
 */
package sellefen.gui;

import sellefen.as.client.ConnectionToServer;
import sellefen.gui.controls.ReportToolbar;
import sellefen.gui.controls.ScrollablePanel;
import sellefen.util.HandledException;
import sellefen.util.ObjectSerializer;
import sellefen.util.ThreadsPool;
import sellefen.util.VectorOfObjects;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.OutputStreamWriter;
import java.text.DecimalFormatSymbols;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;

import javax.print.DocFlavor;
import javax.print.PrintService;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.Media;
import javax.print.attribute.standard.MediaTray;

/**
 * Serves as its own IScrollable, so both scrollbars move the page container, and as the Runnable
 * that fills the page list once the constructor starts it.
 */
public class ReportGuiFrame extends GuiContainer implements IScrollable, Runnable {

  
  /**
   * Classes that a report file may hold; a file from elsewhere can name no other class to be made.
   */
  static final ObjectInputFilter REPORT_FILTER = ObjectInputFilter.Config.createFilter("java.**;javax.swing.**;sellefen.**;jalrenix.**;!*");

  /**
   * Constant for producing report shown in a preview window.
   * 
   * @see ReportGuiFrame#run()                                  
   */
  public static final byte MODE_PREVIEW = 0;

  /**
   * Constant for producing report without PREVIEW but with printer selection dialog.
   * 
   * @see ReportGuiFrame#run()                                  
   */
  public static final byte MODE_WITHOUT_PREVIEW = 2;

  /**
   * Constant for producing report without PREVIEW and without printer selection dialog.
   * 
   * @see ReportGuiFrame#run()                                  
   */
  public static final byte MODE_SILENT = 1;

  
  /**
   * The decimal separator of the user's locale. getExcelText puts it in place of the report's
   * design separator in exported numbers.
   */
  private static char chLocalDecimalSeparator;

  
  final static long serialVersionUID = -2963678951987L;

  public final static String EXTENSION = "rep";

  
  /**
   * The page component currently attached to panBase. It is null until the first setPage, and it
   * is the component that saveCurPage writes back to bytes.
   */
  transient IGuiContainer container;
  transient ScrollablePanel scrollablePanel;
  transient ReportToolbar reportToolbar;
  private transient AbstractReportProducer producer;
  /**
   * Holds one zipped serialized page per entry, with the index equal to the page number. readBytes
   * may replace the whole vector with one read from a file.
   */
  transient Vector vecPagesAsBytes;
  transient int iCurSelectedPage;
  /**
   * A cancel flag. The production loop, the Printable and the export loop read it; the cancel
   * button and hiding the window set it.
   */
  transient boolean bMustStop;
  private transient Object[] objects;
  /**
   * The internal window wrapping this frame; getReportFrame returns it instead of the frame.
   */
  transient IGuiContainer win;
  private transient byte byMode;

  
  private static transient Image defaultImage;

  
  /**
   * The pixel tolerance getContainerByPoint uses to find thin neighbouring components.
   */
  public static transient int SHIFT;
  /**
   * When true, getExcelText(String) does not wrap values with a leading zero in a formula. The
   * export sets it per page from the Control key and clears it in its finally block.
   */
  public static boolean bSkipFormatLeadingZero;

  
  /**
   * When job is null, printPage uses the default PrinterJob; when aset is null, the dialog and
   * print calls run without an attribute set.
   */
  private transient PrinterJob job;
  private transient PrintRequestAttributeSet aset;

  
  static {
    // Takes the default locale's separator first, so a failure in the lookup below still leaves a
    // value.
    chLocalDecimalSeparator = (new DecimalFormatSymbols()).getDecimalSeparator();
    try {
      // If either system property is missing, the Locale constructor throws NullPointerException
      // and the value from the line above is kept.
      chLocalDecimalSeparator = (new DecimalFormatSymbols(new Locale(System.getProperty("user.language"), System.getProperty("user.country")))).getDecimalSeparator();
    }
    catch (Exception e) {
      // ignore
    }
    SHIFT = 5;
  }

  
  /**
   * Wires the toolbar and scroll panel, registers every listener, shows the window in preview
   * mode, and finally starts run() in the pool, which produces the pages.
   */
  private ReportGuiFrame(IGuiContainer owner, AbstractReportProducer producer, String sTitle, Object[] objects, byte byMode, String sLanguage, PrinterJob job, PrintRequestAttributeSet aset) {
    scrollablePanel = (ScrollablePanel) DesignerGuiFrame.getGuiContainer(ScrollablePanel.class);
    reportToolbar = (ReportToolbar) DesignerGuiFrame.getGuiContainer(ReportToolbar.class);

    vecPagesAsBytes = new Vector();
    iCurSelectedPage = 0;
    bMustStop = false;
    this.byMode = byMode;
    this.job = job;
    this.aset = aset;

    setImageTransparencyRecursively(reportToolbar, 25);
    setFontRecursively(reportToolbar, GuiContainer.DEFAULT_FONT);
    
    // customized image
    reportToolbar.labStatus.assignImage(defaultImage);
    reportToolbar.labStatus.setImageTransparencyPercent(90);
    scrollablePanel.panBase.assignImage(defaultImage);
    scrollablePanel.panBase.setImageTransparencyPercent(90);

    // A null owner falls back to MessageBox's default owner before the internal window is created.
    if (owner == null)
      owner = MessageBox.getDefaultOwner();

    win = DesignerGuiFrame.createInternalWindow(this, owner, new StringBuffer("Report: ").append(sTitle).toString());
    this.producer = producer;
    this.objects = objects;

    // Both scrollbars report back to this object, so dragging one calls setFirstVisibleItem here.
    scrollablePanel.scrollVert.setScrollable(this);
    scrollablePanel.scrollHoriz.setScrollable(this);

    scrollablePanel.panBase.setBackground(GuiContainer.getDarker(Color.white));
    scrollablePanel.panBase.setBackgroundSmoothly(true);
    scrollablePanel.panBase.setImageTransparencyPercent(95);
    scrollablePanel.panBase.assignImage(MessageBox.getBackgroundImage());

    add((IGuiContainer) scrollablePanel);
    add((IGuiContainer) reportToolbar);

    // stop on hide, resize on window resize
    win.addListener(new ComponentAdapter() {
      public void componentHidden(ComponentEvent e) {
        bMustStop = true;
      }

      // Keeps the toolbar at the top and lets the scroll panel fill the rest. For example, in an
      // 800x600 frame with a 40-pixel toolbar, the panel sits at y=40 with size 800x560. Passing
      // false keeps the current scroll position while the totals update.
      public void componentResized(ComponentEvent e) {
        scrollablePanel.setLocation(0, reportToolbar.getSize().height);
        scrollablePanel.setSize(getSize().width, getSize().height - scrollablePanel.getLocation().y);
        scrollablePanel.panBase.setSize(scrollablePanel.getSize().width, scrollablePanel.getSize().height);
        reportToolbar.setSize(getSize().width, reportToolbar.getSize().height);
        setTotalScrollSize(false);
      }
    });

    // These controls stay hidden until setButtonsVisiblity finds pages after production or
    // loading.
    reportToolbar.butPrint.setVisible(false);
    reportToolbar.butPrintPage.setVisible(false);
    reportToolbar.butSave.setVisible(false);
    reportToolbar.comboLanguage.setVisible(false);

    // toolbar buttons
    reportToolbar.butPrint.addListener(new MouseAdapter() {
      public void mousePressed(MouseEvent e) {
        // The end index is exclusive, so this range covers every page.
        printPage(0, vecPagesAsBytes.size());
      }
    });
    reportToolbar.butPrintPage.addListener(new MouseAdapter() {
      public void mousePressed(MouseEvent e) {
        // The exclusive end makes this range exactly the displayed page.
        printPage(iCurSelectedPage, iCurSelectedPage + 1);
      }
    });
    reportToolbar.butFirst.addListener(new MouseAdapter() {
      public void mousePressed(MouseEvent e) {
        // The guard keeps setPage from reaching elementAt on an empty list, which would throw.
        if (!vecPagesAsBytes.isEmpty())
          try {
            setPage(0);
          }
          catch (Exception ex) {
            showStatus(ex);
          }
      }
    });
    reportToolbar.butLast.addListener(new MouseAdapter() {
      public void mousePressed(MouseEvent e) {
        if (!vecPagesAsBytes.isEmpty())
          try {
            setPage(vecPagesAsBytes.size() - 1);
          }
          catch (Exception ex) {
            showStatus(ex);
          }
      }
    });
    reportToolbar.butNext.addListener(new MouseAdapter() {
      public void mousePressed(MouseEvent e) {
        // Moves only when a later page exists; with 3 pages and index 2, 3 < 3 fails and nothing
        // happens.
        if (iCurSelectedPage + 1 < vecPagesAsBytes.size())
          try {
            setPage(iCurSelectedPage + 1);
          }
          catch (Exception ex) {
            showStatus(ex);
          }
      }
    });
    reportToolbar.butPrevious.addListener(new MouseAdapter() {
      public void mousePressed(MouseEvent e) {
        if (iCurSelectedPage - 1 > -1 && !vecPagesAsBytes.isEmpty())
          try {
            setPage(iCurSelectedPage - 1);
          }
          catch (Exception ex) {
            showStatus(ex);
          }
      }
    });

    reportToolbar.butCancel.addListener(new MouseAdapter() {
      public void mousePressed(MouseEvent e) {
        bMustStop = true;
      }
    });

    reportToolbar.butSave.addListener(new MouseAdapter() {
      public void mousePressed(MouseEvent e) {
        // A Control-click opens the designer on a container obtained for the current page's class,
        // instead of saving.
        if (isControlDown()) {
          if (container != null)
            DesignerGuiFrame.openDesignerFrame(DesignerGuiFrame.getGuiContainer(container.getClass()));
        }
        else {
          String sFile = MessageBox.chooseFile("Choose .rep file", true, "*.rep", null);
          if (sFile != null) {
            try {
              showStatus("Saving...");
              // set current page changes to page bytes
              saveCurPage();
              if (!sFile.endsWith("." + ReportGuiFrame.EXTENSION))
                sFile += "." + ReportGuiFrame.EXTENSION;
              FileOutputStream fout = new FileOutputStream(sFile);
              try {
                // The whole vector of page byte arrays is zipped as one object, which the first
                // branch of readBytes reads back.
                fout.write((new ObjectSerializer()).getZipped(vecPagesAsBytes));
                fout.flush();
              }
              finally {
                fout.close();
              }
              showStatus("Saving complete");
            }
            catch (Exception ex) {
              showStatus(ex);
            }
          }
        }
      }
    });

    reportToolbar.butOpen.addListener(new MouseAdapter() {
      public void mouseReleased(MouseEvent e) {
        // A Control-click opens the designer on the live displayed page itself.
        if (isControlDown()) {
          if (container != null)
            DesignerGuiFrame.openDesignerFrame(container);
        }
        else
          try {
            // Passing this frame makes openReport reload the file into this window rather than
            // open a new one.
            openReport(win, ReportGuiFrame.this);
          }
          catch (Exception ex) {
            showStatus(ex);
          }
      }
    });

    // The language combo is filled only when a dictionary provider offers languages; otherwise it
    // stays empty and setButtonsVisiblity keeps it hidden.
    if (GuiContainer.getDictionaryProvider() != null && GuiContainer.getDictionaryProvider().getAvailableLanguages().length > 0) {
      String[] arLang = GuiContainer.getDictionaryProvider().getAvailableLanguages();
      reportToolbar.comboLanguage.setObjects(arLang);
      // Preselects the requested language when it is in the list. With no match, the combo keeps
      // its current selection.
      if (sellefen.util.Compiler.isSet(sLanguage)) {
        for (int i = 0; i < arLang.length; i++) {
          if (arLang[i].equals(sLanguage)) {
            reportToolbar.comboLanguage.setSelectedPosition(i);
            break;
          }
        }
      }
      else
        reportToolbar.comboLanguage.setSelectedPosition(-1);
      reportToolbar.comboLanguage.setSelectionListener(new ISelectionListener() {
        public void selectionChanged(IGuiContainer cont) {
          try {
            // Reloading the current page applies the new language, because getPage translates the
            // page on every deserialization.
            setPage(iCurSelectedPage);
          }
          catch (Exception ex) {
            showStatus(ex);
          }
        }
      });
    }

    reportToolbar.butExcel.addListener(new MouseAdapter() {
      public void mouseReleased(MouseEvent e) {
        // Nothing is exported until a page has been shown.
        if (container == null)
          return;

        // export runs in a separate thread
        ThreadsPool.runOnes(new Runnable() {
          // arX holds the ascending start x of each column and arY the start y of each row, both
          // in page pixels. arMatrix[x][y] holds the component placed in each cell.
          private int[] arX;
          private int[] arY;
          private IGuiContainer[][] arMatrix;

          // reclursively fill matrix of components
          private void fillMatrixRecursively(IGuiContainer cont, int iX, int iY) {
            if (!cont.isVisible())
              return;
            String sCurText = getExcelText(cont);
            boolean bExportable = sCurText.length() > 0;
            // An empty leaf with a mostly opaque background, between 6 and 49 pixels high, may
            // still count as a filled cell.
            if (!bExportable && cont.getComponentCount() == 0 && cont.getBackgroundTransparencyPercent() < 50 && cont.getSize().height > 5 && cont.getSize().height < 50) {
              // non-containers - reserve as empty space where dark-colored
              Color col = cont.getBackground();
              // The channel sum must stay below 600. Grey (128,128,128) sums to 384 and is
              // exported; white sums to 765 and is not.
              bExportable = col.getRed() + col.getGreen() + col.getBlue() < 3 * 200;
            }
            // calculating absolute position
            iX += cont.getLocation().x;
            // Both coordinates are absolute from here on, and children receive this origin.
            iY += cont.getLocation().y;

            if (bExportable) {
              int iIndexX = getIndex(iX, arX);
              int iIndexY = getIndex(iY, arY);
              if (arMatrix[iIndexX][iIndexY] != null) {
                // The occupant's absolute x, stored on it by setData below.
                int iExistingX = ((Integer) arMatrix[iIndexX][iIndexY].getData()).intValue();
                if (iExistingX != iX) {
                  // calculate the index of first free position to the right
                  if (iExistingX < iX)
                    iIndexX++;
                  // Inserts an empty column at iIndexX by shifting later columns and bounds one
                  // place right. For example, with arX {0,80,160}, an occupant at x=85 and a new
                  // component at x=120 (index 2 and occupied), arX becomes {0,80,_,160} and then
                  // {0,80,120,160}. If column 2 were free, arX[2] would simply become 120.
                  if (iIndexX >= arMatrix.length || arMatrix[iIndexX][iIndexY] != null) {
                    // expand matrix
                    IGuiContainer[][] arTemp = new IGuiContainer[arMatrix.length + 1][arY.length];
                    System.arraycopy(arMatrix, 0, arTemp, 0, iIndexX);
                    System.arraycopy(arMatrix, iIndexX, arTemp, iIndexX + 1, arMatrix.length - iIndexX);
                    arMatrix = arTemp;
                    // adapt bounds
                    int[] arTempX = new int[arX.length + 1];
                    System.arraycopy(arX, 0, arTempX, 0, iIndexX);
                    System.arraycopy(arX, iIndexX, arTempX, iIndexX + 1, arX.length - iIndexX);
                    arX = arTempX;
                  }
                  // modify bound with existing matrix cell
                  arX[iIndexX] = iX;
                }
              }
              // Records the absolute x on the deserialized component, replacing any earlier data,
              // for later collision checks.
              cont.setData(new Integer(iX));
              // When the occupant has the same x, the later component replaces it in the cell.
              arMatrix[iIndexX][iIndexY] = cont;
            }

            // Children are visited even when their parent was exported.
            if (cont instanceof Container) {
              Component[] childs = ((Container) cont).getComponents();
              for (int i = 0; i < childs.length; i++)
                if (childs[i] instanceof IGuiContainer)
                  fillMatrixRecursively((IGuiContainer) childs[i], iX, iY);
            }

          }

          // calculate the appropriate cell index based on bounds
          private int getIndex(int iValue, int[] ar) {
            int iIndex = 0;
            for (int i = 0; i < ar.length; i++) {
              if (ar[i] <= iValue)
                iIndex = i;
              else
                break;
            }
            return iIndex;
          }

          // calculate the bounds ot matrix cells
          private int[] getIndexes(int iLength, int iUnit) {
            int[] ar = new int[(int) Math.ceil((double) iLength / iUnit)];
            for (int i = 1; i < ar.length; i++)
              ar[i] = i * iUnit;
            return ar;
          }

          public void run() {
            try {
              try {
                // Saves on-screen edits into the bytes before getPage rebuilds the pages from
                // them.
                setPage(iCurSelectedPage);
              }
              catch (Exception ex) {
                HandledException.onException(ex);
              }

              StringBuffer sb = new StringBuffer();
              reportToolbar.butCancel.setVisible(true);
              // Clears an earlier cancel so it does not stop this export at once.
              bMustStop = false;
              for (int i = 0; i < vecPagesAsBytes.size() && !bMustStop; i++) {
                showStatus(new StringBuffer("Exporting page ").append(i + 1).toString());
                // Holding Control during export keeps leading-zero values as plain quoted text.
                bSkipFormatLeadingZero = isControlDown();
                IGuiContainer curPage = getPage(i);

                // Starts from a grid of cells 80 pixels wide and 20 pixels high; only the column
                // bounds are adjusted later.
                arX = getIndexes(curPage.getSize().width, 80);
                arY = getIndexes(curPage.getSize().height, 20);

                arMatrix = new IGuiContainer[arX.length][arY.length];
                fillMatrixRecursively(curPage, 0, 0);

                // second pass with the bounds adjusted by the first pass
                arMatrix = new IGuiContainer[arX.length][arY.length];
                fillMatrixRecursively(curPage, 0, 0);

                // Rows form the outer loop, so the text is written line by line, with a tab after
                // every cell.
                for (int y = 0; y < arY.length; y++) {
                  for (int x = 0; x < arX.length; x++) {
                    IGuiContainer c = arMatrix[x][y];
                    if (c != null) {
                      // non-empty containers
                      String sText = getExcelText(c);
                      if (sText.length() == 0) {
                        // empty containers (for empty black cells)
                        int iStartX = arX[x];
                        do {
                          // fill every cell covered by the container's width
                          sb.append('\u2588');
                          sb.append('\t');
                          x++;
                        } while (x < arX.length && c.getSize().width > (arX[x] - iStartX));
                        x--;
                        // Skips the tab below, since each block already carries its own tab.
                        continue;
                      }

                      sb.append(sText);
                    }

                    sb.append('\t');
                  }
                  // Pages are appended one after another with no separator line.
                  sb.append(sellefen.util.Compiler.NEW_LINE);
                }
                Thread.currentThread().interrupt();
              }
              reportToolbar.butCancel.setVisible(false);
              showStatus("");
              // The UTF-16 text with a BOM is handed to writeToTempAndRun with the xls extension.
              sellefen.util.Compiler.writeToTempAndRun(getExcelBytes(sb.toString()), "xls");
            }
            catch (Exception ex) {
              showStatus(ex);
            }
            finally {
              // The flag is static and shared with every getExcelText call, so it is reset even
              // after a failure.
              bSkipFormatLeadingZero = false;
            }
          }
        });
      }
    });

    if (byMode == MODE_PREVIEW) {
      ThreadsPool.runOnes(new Runnable() {
        public void run() {
          win.setVisible(true);
        }
      });
    }

    ThreadsPool.runOnes(this);
  }

  // formats the value as following:
  // - detects the design decimal separator for the current container in order to convert to appropriate local separator
  // - removes thousand separators
  // - quotes the text as a field
  public static String getExcelText(IGuiContainer curCont) {
    String sText = curCont.getText().trim();

    if (sText.length() > 0) {
      char chDecimalSeparator = sellefen.util.Compiler.getDecimalSeparator();
      boolean bConvert = false;
      // Converts only when the design and local separators differ.
      if (sText.length() > 0 && chLocalDecimalSeparator != chDecimalSeparator) {
        int iIndex = sText.indexOf(chDecimalSeparator);
        // Requires exactly one separator, and not as the first character, so ".5" or "1.2.3" are
        // left as they are.
        if (iIndex > 0 && sText.lastIndexOf(chDecimalSeparator) == iIndex) {
          try {
            // trying if it can be parsed as number
            curCont.getTextAsDouble();
            // only one decimal separator is found and it differs from the local decimal separator:
            // replace it with the locale-specific one
            bConvert = true;
          }
          catch (Exception e) {
            // ignore: not a number
          }
        }
      }
      // Grouping separators are removed and the text quoted before the swap. For example, with
      // design '.' and local ',', "1234.50" becomes "\"1234,50\"".
      sText = getExcelText(sText);
      if (bConvert)
        sText = sText.replace(chDecimalSeparator, chLocalDecimalSeparator);
    }
    return sText;
  }

  /**
   * Returns "" for text that isSet rejects; otherwise it returns a quoted field safe for a
   * tab-separated file.
   */
  public static String getExcelText(String sText) {
    if (sellefen.util.Compiler.isSet(sText)) {
      // no grouping
      while (true) {
        // Removes grouping separators one at a time, so "1,234,567" becomes "1234567" when the
        // grouping separator is ','.
        int iIndex = sText.indexOf(sellefen.util.Compiler.getGroupingSeparator());
        if (iIndex == -1)
          break;
        sText = new StringBuffer(sText.substring(0, iIndex)).append(sText.substring(iIndex + 1)).toString();
      }

      // replace " with '
      sText = sText.replace('"', '\'');
      // replace tab with space
      sText = sText.replace('\t', ' ');

      // "=" in the beginning would be taken as formula and therefore is prefixed with a space
      if (sText.startsWith("="))
        sText = new StringBuffer(" ").append(sText).toString();
      else if (!bSkipFormatLeadingZero && sText.length() > 1 && sText.charAt(0) == '0' && (sText.charAt(1) != '.' && sText.charAt(1) != ','))
        sText = new StringBuffer("=\"\"").append(sText).append("\"\"").toString();
      // surround with " so it can contain "," and new lines
      sText = new StringBuffer("\"").append(sText).append("\"").toString();
    }
    else
      sText = "";
    return sText;
  }

  /**
   * Encodes the text as UTF-16 little-endian and puts the two-byte byte order mark in front of it.
   */
  public static byte[] getExcelBytes(String sCSV) throws Exception {
    ByteArrayOutputStream bout = new ByteArrayOutputStream();
    BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(bout, "UTF-16LE"));
    bw.write(sCSV);
    // Flushing first is needed, or the buffered characters would be missing from toByteArray.
    bw.flush();
    byte[] ar = bout.toByteArray();

    // BOM for UTF-16
    byte[] arBytes = new byte[ar.length + 2];
    arBytes[0] = (byte) 0xff;
    arBytes[1] = (byte) 0xfe;
    System.arraycopy(ar, 0, arBytes, 2, ar.length);

    return arBytes;
  }

  /**
   * Tries three formats in order: a zipped object holding one page or a Vector of pages; a plain
   * serialized Vector, or a VectorOfObjects of byte arrays with empty entries dropped; and finally
   * the whole input as the bytes of a single page. Then it shows page 0.
   */
  private void readBytes(byte[] arBytes) {
    try {
      // A fresh vector drops the pages of any earlier report.
      vecPagesAsBytes = new Vector();
      try {
        // zipped container
        Object o = (new ObjectSerializer()).getUnzipped(arBytes, REPORT_FILTER);
        if (o instanceof IGuiContainer)
          putInVector((IGuiContainer) o, vecPagesAsBytes.size());
        else
          vecPagesAsBytes = (Vector) o;
      }
      catch (Exception e) {
        try {
          // serialized vector
          ObjectInputStream obin = new ObjectInputStream(new ByteArrayInputStream(arBytes));
          obin.setObjectInputFilter(REPORT_FILTER);
          Object o = obin.readObject();
          obin.close();
          if (o instanceof Vector)
            vecPagesAsBytes = (Vector) o;
          else if (o instanceof VectorOfObjects) {
            VectorOfObjects vo = (VectorOfObjects) o;
            for (int i = 0; i < vo.size(); i++) {
              byte[] ar = ((byte[]) vo.elementAt(i));
              if (ar.length > 0)
                vecPagesAsBytes.add(ar);
            }
          }
        }
        catch (Exception e1) {
          // single bytes
          vecPagesAsBytes.add(arBytes);
        }
      }

      // remove existing
      if (container != null)
        container.getParent().remove((Component) container);

      setPage(0);

      setButtonsVisiblity();
    }
    catch (Exception ex) {
      showStatus(ex);
    }
  }

  /**
   * Lays out at once and queues another superclass layout on the pool.
   */
  public void doLayout() {
    super.doLayout();
    ThreadsPool.runOnes(new Runnable() {
      public void run() {
        ReportGuiFrame.super.doLayout();
      }
    });
  }

  /**
   * For example, 842x595 is landscape, while 600x400 is not because the width must also exceed
   * 700.
   */
  public static boolean isLandscape(IGuiContainer page) {
    if (page.getSize().width > 700 && page.getSize().width > page.getSize().height)
      return true;
    else
      return false;
  }

  final void printPage(final int iPageFrom, final int iPageTo) {
    // Ignores empty or out-of-range requests such as (0,0), (2,1) or an end beyond the page count.
    if (iPageFrom >= iPageTo || iPageTo <= 0 || iPageTo > vecPagesAsBytes.size())
      return;
    try {
      // Saves on-screen edits, since printing rebuilds every page from bytes.
      setPage(iCurSelectedPage);
    }
    catch (Exception ex) {
      HandledException.onException(ex);
    }

    ThreadsPool.runOnes(new Runnable() {
      public void run() {
        try {
          PrinterJob j = (job == null ? PrinterJob.getPrinterJob() : job);
          PageFormat pf = j.defaultPage();

          Paper paper = pf.getPaper();
          IGuiContainer c = getPage(iPageFrom);

          // get ready for thermal receipt printer
          boolean bIsReceiptPrinter = vecPagesAsBytes.size() == 1 && paper.getWidth() < 250 && c.getSize().height > paper.getHeight() && paper.getHeight() > 600;

          // Landscape takes precedence, so a wide page never gets the long receipt paper.
          if (isLandscape(c))
            pf.setOrientation(PageFormat.LANDSCAPE);
          else if (bIsReceiptPrinter)
            // for thermal printers make one long page
            paper.setSize(paper.getWidth(), c.getSize().height * 10);
          // without margins
          paper.setImageableArea(0, 0, paper.getWidth(), paper.getHeight());

          pf.setPaper(paper);

          j.setPrintable(new Printable() {
            private int iCurPrintedIndex = -1;
            private Component c;

            // The print system may call this more than once for the same index, so the page
            // component is rebuilt and attached off-screen only when the index changes. After the
            // last page, or once stopped, the last component is removed and NO_SUCH_PAGE ends the
            // job.
            public int print(Graphics g, PageFormat pageFormat, int iPageIndex) throws PrinterException {
              if (iPageFrom + iPageIndex < iPageTo && !bMustStop) {
                try {
                  if (iCurPrintedIndex != iPageIndex) {
                    if (c != null)
                      MessageBox.getDefaultOwner().remove((IGuiContainer) c);

                    c = (Component) getPage(iPageFrom + iPageIndex);
                    // place the page outside the visible area of the owner
                    c.setLocation(MessageBox.getDefaultOwner().getSize().width, 0);
                    MessageBox.getDefaultOwner().add((IGuiContainer) c);
                  }
                  if (producer != null)
                    producer.onPrinting((IGuiContainer) c, iPageFrom + iPageIndex);

                  iCurPrintedIndex = iPageIndex;

                  // check if size exceeds page
                  if (pageFormat.getHeight() - 10 < c.getHeight() || pageFormat.getWidth() - 10 < c.getWidth()) {
                    double dScaleWidth = (pageFormat.getWidth() - 10) / c.getWidth();
                    double dScaleHeight = (pageFormat.getHeight() - 10) / c.getHeight();
                    double dScale = Math.min(1, Math.min(dScaleWidth, dScaleHeight));
                    if (dScale > 0)
                      // for receipt printers the width is scaled by its own factor
                      ((Graphics2D) g).scale((bIsReceiptPrinter ? Math.min(1, dScaleWidth) : dScale), dScale);
                  }

                  c.print(g);
                }
                catch (Exception ex) {
                  showStatus(ex);
                }
                // A failed page is still reported as existing, so the remaining pages keep
                // printing.
                return Printable.PAGE_EXISTS;
              }

              // remove the printed page from the owner
              if (c != null)
                MessageBox.getDefaultOwner().remove((IGuiContainer) c);

              return Printable.NO_SUCH_PAGE;
            }
          }, pf);

          bMustStop = false;
          reportToolbar.butCancel.setVisible(true);
          boolean bCancel = false;
          // Silent mode skips the dialog; cancelling the dialog skips printing.
          if (byMode != MODE_SILENT)
            bCancel = (aset != null ? !(j.printDialog(aset)) : !j.printDialog());
          if (!bCancel) {
            if (aset != null)
              j.print(aset);
            else
              j.print();
          }
          showStatus("");
        }
        catch (Exception ex) {
          showStatus(ex); 
        }
        // Runs after both success and a handled error.
        reportToolbar.butCancel.setVisible(false);
      }
    });
  }

  /**
   * The shorter overloads fill in defaults in a chain: no objects, preview mode, no language, then
   * no job or attribute set.
   */
  public static IGuiContainer getReportFrame(IGuiContainer owner, AbstractReportProducer producer, String sTitle) {
    return getReportFrame(owner, producer, sTitle, null);
  }

  public static IGuiContainer getReportFrame(IGuiContainer owner, AbstractReportProducer producer, String sTitle, Object[] objects) {
    return getReportFrame(owner, producer, sTitle, objects, MODE_PREVIEW);
  }

  public static IGuiContainer getReportFrame(IGuiContainer owner, AbstractReportProducer producer, String sTitle, Object[] objects, byte byMode) {
    return getReportFrame(owner, producer, sTitle, objects, byMode, null);
  }

  /**
   * Creates the report window
   * 
   * @param   owner    IGuiContainer
   * @param   producer    AbstractReportProducer
   * @param   sTitle    String
   * @param   objects    Object[]
   * @param   byMode    byte
   * @param   sLanguage    String
   *   
   */
  public static IGuiContainer getReportFrame(IGuiContainer owner, AbstractReportProducer producer, String sTitle, Object[] objects, byte byMode, String sLanguage) {
    return getReportFrame(owner, producer, sTitle, objects, byMode, sLanguage, (PrinterJob) null);
  }

  /**
   * Creates the report window
   * 
   * @param   owner    IGuiContainer
   * @param   producer    AbstractReportProducer
   * @param   sTitle    String
   * @param   objects    Object[]
   * @param   byMode    byte
   * @param   sLanguage    String
   * @param         sPrinterName       String - name of a printer found on the local computer
   * @param         iTray               int - used only when sPrinterName is also set
   *   
   */
  public static IGuiContainer getReportFrame(IGuiContainer owner, AbstractReportProducer producer, String sTitle, Object[] objects, byte byMode, String sLanguage, String sPrinterName, int iTray) throws Exception {
    // Printer names match case-insensitively and the first match wins. The trays that service
    // offers for pageable documents are keyed by their integer value. Without a printer name, job
    // and aset stay null and the defaults apply.
    PrinterJob job = null;
    HashPrintRequestAttributeSet aset = null;
    if (sellefen.util.Compiler.isSet(sPrinterName)) {
      job = PrinterJob.getPrinterJob();
      Hashtable htMediaValueToTray = new Hashtable();

      PrintService[] arServices = PrinterJob.lookupPrintServices();

      String sAvailablePrinterNames = "";
      boolean bPrinterFound = false;

      for (int i = 0; i < arServices.length; i++) {
        String sCurName = arServices[i].getName();
        sAvailablePrinterNames += sCurName + sellefen.util.Compiler.NEW_LINE;
        if (sellefen.util.Compiler.isSet(sCurName) && sCurName.equalsIgnoreCase(sPrinterName)) {
          bPrinterFound = true;
          job.setPrintService(arServices[i]);

          PrintService service = arServices[i];
          // The result may be null or a single value, so only an array is scanned.
          Object attributes = service.getSupportedAttributeValues(Media.class, DocFlavor.SERVICE_FORMATTED.PAGEABLE, null);
          if (attributes != null && attributes.getClass().isArray()) {
            Media[] media = (Media[]) attributes;

            for (int iMedia = 0; iMedia < media.length; iMedia++)
              if (media[iMedia] instanceof MediaTray) {
                MediaTray tray = (MediaTray) media[iMedia];
                htMediaValueToTray.put(new Integer(tray.getValue()), tray);
              }
          }
          break;
        }
      }
      // The error lists every printer name seen; it is passed to the exception handler and then
      // thrown.
      if (!bPrinterFound) {
        HandledException ex = new HandledException(new StringBuffer("Printer not found: ").append(sPrinterName).append(sellefen.util.Compiler.NEW_LINE).append("Available printer: ").append(sAvailablePrinterNames).toString());
        HandledException.onException(ex);
        throw ex;
      }

      // A tray is requested only for a positive number. An unknown one raises an error listing
      // each available value and name.
      if (iTray > 0) {
        // locate tray by its value
        MediaTray tray = (MediaTray) htMediaValueToTray.get(new Integer(iTray));

        if (tray == null) {
          String sAvailableTrays = "";
          Enumeration e = htMediaValueToTray.keys();
          while (e.hasMoreElements()) {
            tray = (MediaTray) htMediaValueToTray.get(e.nextElement());
            sAvailableTrays = new StringBuffer(sAvailableTrays).append(tray.getValue()).append(" - ").append(tray.getName()).append(sellefen.util.Compiler.NEW_LINE).toString();
          }
          throw new HandledException(new StringBuffer("Tray ").append(iTray).append(" not found. Available trays: ").append(sAvailableTrays).toString());
        }

        aset = new HashPrintRequestAttributeSet();
        aset.add(tray);
      }
    }

    return getReportFrame(owner, producer, sTitle, objects, byMode, sLanguage, job, aset);
  }

  /**
   * Creates the report window
   * 
   * @param   owner    IGuiContainer
   * @param   producer    AbstractReportProducer
   * @param   sTitle    String
   * @param   objects    Object[]
   * @param   byMode    byte
   * @param   sLanguage    String
   * @param   job    PrinterJob
   *   
   */
  public static IGuiContainer getReportFrame(IGuiContainer owner, AbstractReportProducer producer, String sTitle, Object[] objects, byte byMode, String sLanguage, PrinterJob job) {
    return getReportFrame(owner, producer, sTitle, objects, byMode, sLanguage, job, null);
  }

  /**
   * Creates the report window
   * 
   * @param   owner    IGuiContainer
   * @param   producer    AbstractReportProducer
   * @param   sTitle    String
   * @param   objects    Object[]
   * @param   byMode    byte
   * @param   sLanguage    String
   * @param   job    PrinterJob
   * @param   aset    PrintRequestAttributeSet
   *   
   */
  public static IGuiContainer getReportFrame(IGuiContainer owner, AbstractReportProducer producer, String sTitle, Object[] objects, byte byMode, String sLanguage, PrinterJob job, PrintRequestAttributeSet aset) {
    ReportGuiFrame rf = new ReportGuiFrame(owner, producer, sTitle, objects, byMode, sLanguage, job, aset);
    return rf.win;
  }

  /**
   * Creates the report window from saved report bytes
   * 
   * @param   owner    IGuiContainer
   * @param   sTitle    String
   * @param   arBytes    bytes of exported report
   *   
   */
  public static IGuiContainer getReportFrame(IGuiContainer owner, String sTitle, byte[] arBytes) {
    // This producer ends run() at once, so the pages come only from readBytes.
    ReportGuiFrame rf = new ReportGuiFrame(owner, new AbstractReportProducer() {
      public IGuiContainer getPage(int page, Object[] objects) throws Exception {
        return null;
      }
    }, sTitle, null, MODE_PREVIEW, null, null, null);
    rf.readBytes(arBytes);
    return rf.win;
  }

  /**
   * iPage must be a valid index or elementAt throws. The old page is saved and detached only while
   * it is still attached to a parent.
   */
  final void setPage(int iPage) throws Exception {
    if (container != null && container.getParent() != null) {
      saveCurPage();
      container.setVisible(false);
      container.getParent().remove((Component) container);
    }

    container = getPage(iPage);
    setRolloverRecursively(container, false);
    iCurSelectedPage = iPage;

    // The (2,2) offset matches the 2 - iItem positions set by setFirstVisibleItem.
    container.setLocation(2, 2);
    ((Component) container).validate();
    if (producer != null)
      producer.onShowingPage(container, iPage);
    scrollablePanel.panBase.add(container);
    scrollablePanel.doLayout();

    // Resets both scrollbars to the origin for the new page.
    setTotalScrollSize(true);

    updatePageCount();

    container.repaint();
    win.doLayout();
    scrollablePanel.doLayout();
  }

  final void saveCurPage() throws Exception {
    // A page with no child components is not written back, so its stored bytes stay as they were.
    if (container.getComponents().length > 0)
      putInVector(container, iCurSelectedPage);
  }

  final IGuiContainer getPage(int iPage) throws Exception {
    // Each call builds a new, independent component; edits to it are lost unless putInVector
    // stores it again.
    IGuiContainer cont = (IGuiContainer) (new ObjectSerializer()).getUnzipped((byte[]) vecPagesAsBytes.elementAt(iPage), REPORT_FILTER);
    hideScroobarsRecursively(cont);

    // Translates to the chosen language, or with the default translation when none is selected.
    if (reportToolbar.comboLanguage.getText().length() > 0)
      GuiContainer.translateRecursively(cont, reportToolbar.comboLanguage.getText(), true);
    else
      GuiContainer.translateRecursively(cont);
    cont.doLayout();

    return cont;
  }

  private void showStatus(String sText) {
    reportToolbar.labStatus.setText(sText);
  }

  /**
   * Exceptions go to the connection's default processor when one is registered; otherwise their
   * text is shown in the status label.
   */
  private void showStatus(Exception ex) {
    if (ConnectionToServer.getDefaultProcessor() != null)
      ConnectionToServer.getDefaultProcessor().process(ex);
    else
      showStatus(ex.toString());
  }

  // IScrollable implementation
  // occurs when the user has dragged the scrollbar to a new position
  public void setFirstVisibleItem(int iItem, boolean bIsHorizontal) {
    // For example, a vertical value of 100 moves the page to y = 2 - 100 = -98.
    if (container != null)
      try {
        if (bIsHorizontal)
          container.setLocation(2 - iItem, container.getLocation().y);
        else
          container.setLocation(container.getLocation().x, 2 - iItem);
        setTotalScrollSize(false);
      }
      catch (NullPointerException e) {
        // container must have been removed somehow: ignore
      }
  }

  public IGuiScrollbar getScrollbar(boolean bHorisontal) {
    return bHorisontal ? scrollablePanel.scrollHoriz : scrollablePanel.scrollVert;
  }

  final void setTotalScrollSize(boolean bResetScrollbars) {
    if (container != null) {

      if (bResetScrollbars) {
        scrollablePanel.scrollVert.setFirstVisibleItem(0);
        scrollablePanel.scrollHoriz.setFirstVisibleItem(0);
      }

      // Totals never fall below the visible extent; a 300-pixel-high page in a 500-pixel view
      // gives a total of 500.
      scrollablePanel.scrollVert.setTotalItems(Math.max(container.getSize().height, getVisibleItemCount(false)));
      scrollablePanel.scrollHoriz.setTotalItems(Math.max(container.getSize().width, getVisibleItemCount(true)));
    }
  }

  public int getVisibleItemCount(boolean bIsHorizontal) {
    // The visible extent is the panel size minus the thickness of the opposite scrollbar.
    return bIsHorizontal ? scrollablePanel.panBase.getSize().width - scrollablePanel.scrollVert.getSize().width : scrollablePanel.panBase.getSize().height - scrollablePanel.scrollHoriz.getSize().height;
  }

  private void updatePageCount() {
    // For example, "Page 2 / 5". The min keeps an empty report at "Page 0 / 0".
    reportToolbar.labPage.setText(new StringBuffer("Page ").append(Math.min(iCurSelectedPage + 1, vecPagesAsBytes.size())).append(" / ").append(vecPagesAsBytes.size()).toString());
    // First shows only from the third page on, and Last only while at least two pages follow. With
    // 5 pages at index 3, Next shows and Last is hidden.
    reportToolbar.butFirst.setVisible(iCurSelectedPage > 1);
    reportToolbar.butPrevious.setVisible(iCurSelectedPage > 0);
    reportToolbar.butNext.setVisible(iCurSelectedPage < vecPagesAsBytes.size() - 1);
    reportToolbar.butLast.setVisible(iCurSelectedPage < vecPagesAsBytes.size() - 2);
  }

  /**
   * An index at or beyond the end appends, so with two pages stored, index 5 lands at position 2.
   */
  private void putInVector(IGuiContainer page, int iPage) throws Exception {
    DesignerGuiFrame.prepareContainerForSerialization(page);
    byte[] arBytes = (new ObjectSerializer()).getZipped(page);
    if (iPage >= vecPagesAsBytes.size())
      vecPagesAsBytes.addElement(arBytes);
    else
      vecPagesAsBytes.setElementAt(arBytes, iPage);
  }

  private void setButtonsVisiblity() {
    reportToolbar.butPrint.setVisible(vecPagesAsBytes.size() > 0);
    // Print-page shows only when there is more than one page.
    reportToolbar.butPrintPage.setVisible(vecPagesAsBytes.size() > 1);
    reportToolbar.butSave.setVisible(vecPagesAsBytes.size() > 0);
    reportToolbar.comboLanguage.setVisible(vecPagesAsBytes.size() > 0 && reportToolbar.comboLanguage.getObjects().length > 0);
    updatePageCount();
  }

  /**
   * Asks the producer for pages until it returns null or bMustStop is set. The first page is shown
   * as soon as it exists so viewing can start during production. Modes other than preview then
   * print all pages.
   */
  public void run() {
    try {
      doLayout();
      int iPage = 0;
      showStatus("Processing...");
      if (producer != null)
        while (!bMustStop) {
          IGuiContainer curPage = producer.getPage(iPage, objects);
          if (curPage == null)
            break;
          putInVector(curPage, iPage);
          if (vecPagesAsBytes.size() == 1)
            setPage(0);
          updatePageCount();
          iPage++;
        }
      showStatus("");
      reportToolbar.butCancel.setVisible(false);
      setButtonsVisiblity();
      win.doLayout();
      scrollablePanel.doLayout();

      if (byMode != MODE_PREVIEW) {
        printPage(0, vecPagesAsBytes.size());
      }
    }
    catch (Exception ex) {
      showStatus(ex);
    }
  }

  public static void setDefaultToolbarImage(Image image) {
    defaultImage = image;
  }

  /**
   * With no frame, opens the file in a new window and returns it. Otherwise it reloads the given
   * frame in place and returns null, as it also does when the file dialog is cancelled.
   */
  public static IGuiContainer openReport(IGuiContainer owner, ReportGuiFrame rf) throws Exception {
    String sFile = MessageBox.chooseFile("Choose ." + EXTENSION + " file", false, "*." + EXTENSION, null);
    if (sFile != null) {
      byte[] arBytes = sellefen.util.Compiler.readFile(sFile);
      if (rf == null)
        return getReportFrame(owner, "Report", arBytes);
      else {
        // Cleared so the loaded pages get no onShowingPage or onPrinting callbacks from the
        // earlier producer.
        rf.producer = null;
        rf.readBytes(arBytes);
      }
    }

    return null;
  }

  /**
   * Visits the children first, then hides the scrollbars of any table found.
   */
  private void hideScroobarsRecursively(IGuiContainer cont) {
    Component[] arChilds = cont.getComponents();
    for (int i = 0; i < arChilds.length; i++) {
      if (arChilds[i] instanceof IGuiContainer)
        hideScroobarsRecursively((IGuiContainer) arChilds[i]);
    }
    if (cont instanceof IGuiTable)
      ((IGuiTable) cont).hideScrollbars();
  }

  /**
   * Returns the x position of the container relative to finalParent
   * 
   * @param   cont    IGuiContainer
   * @param   finalParent    IGuiContainer
   *   
   */
  public static int getAbsoluteX(IGuiContainer cont, IGuiContainer finalParent) {
    // Sums the x locations up to finalParent, which must be an ancestor of cont. Right-aligned
    // text adds the unused width; for example, width 100 with preferred width 60 adds 40.
    int iX = 0;
    Container parent = (Container) cont;
    while (parent != finalParent) {
      iX += parent.getLocation().x;
      parent = parent.getParent();
    }
    // check for right-text alignment
    if (cont.getRightTextAlingment() && cont.getPreferredSize().width < cont.getSize().width)
      iX += cont.getSize().width - cont.getPreferredSize().width;
    return iX;
  }

  // finds the container at the point, checking for other components in the proximity
  public static IGuiContainer getContainerByPoint(Component parent, int iX, int iY) {
    Component comp = parent.getComponentAt(iX, iY);

    if (comp == parent && parent instanceof IGuiContainer) {
      IGuiContainer cont = (IGuiContainer) parent;
      if ((cont.getText() == null || cont.getText().length() == 0) && cont.getComponentCount() > 0) {
        // get closest component
        int iMin = Integer.MAX_VALUE;
        for (int i = 0; i < cont.getComponentCount(); i++) {
          Component c = cont.getComponent(i);
          if (c.getWidth() < SHIFT || c.getHeight() < SHIFT) {
            int iXDist = Math.abs(c.getX() - iX);
            int iYDist = Math.abs(c.getY() - iY);
            if (iXDist > SHIFT && iYDist < SHIFT) {
              int iCurDist = (int) Math.sqrt(iXDist * iXDist + iYDist * iYDist);
              if (iCurDist < iMin) {
                comp = c;
                iMin = iCurDist;
              }
            }
          }
        }
      }
    }
    if (comp != parent && comp instanceof IGuiContainer) {
      IGuiContainer c = (IGuiContainer) comp;

      if (c.isVisible()) {
        String s = c.getText();
        // A container with text, or a leaf, is returned; one without text is searched again with
        // the point made relative to it.
        if (s != null && s.length() > 0 || c.getComponentCount() == 0)
          return c;
        else {
          //no text: try again with relative location
          return getContainerByPoint(comp, iX - c.getLocation().x, iY - c.getLocation().y);
        }
      }
      else {
        // ignore invisible
        ((Container) parent).remove(comp);
        return getContainerByPoint(parent, iX, iY);
      }
    }

    // Returns null when no other container is found at or near the point.
    return null;
  }

  /**
   * Sets the text at the given width with its preferred height plus 30, places it at x=50 in a
   * parent 50 pixels wider, and prints it silently.
   */
  public static void print(String s, int iMaxWidth) {
    IGuiContainer control = GuiContainer.createContainer();
    control.setText(s);
    control.setSize(iMaxWidth, control.getPreferredSize().height + 30);
    control.setVisible(true);

    IGuiContainer parentControl = GuiContainer.createContainer();
    parentControl.setSize(control.getSize().width + 50, control.getSize().height);

    control.setLocation(50, 0);
    parentControl.add(control);
    parentControl.doLayout();
    parentControl.repaint();

    print(control);
  }

  /**
   * A one-page producer in MODE_SILENT, so run() prints the page without a dialog once production
   * ends.
   */
  public static void print(final IGuiContainer cont) {
    getReportFrame(MessageBox.getDefaultOwner(), new AbstractReportProducer() {
      public IGuiContainer getPage(int iPage, Object[] objects) throws Exception {
        return (iPage == 0 ? cont : null);
      }
    }, "", null, MODE_SILENT);
  }

  /**
   * run() calls getPage with page numbers 0, 1, 2 and so on until it returns null.
   */
  public interface IReportProducer {
    public IGuiContainer getPage(int iPage, Object[] objects) throws Exception;
  }

  /**
   * The hooks do nothing by default. setPage calls onShowingPage after positioning a page and
   * before adding it; the Printable calls onPrinting before each page is drawn.
   */
  public abstract static class AbstractReportProducer implements IReportProducer {
    public void onShowingPage(IGuiContainer cont, int iPage) {
    }

    public abstract IGuiContainer getPage(int iPage, Object[] objects) throws Exception;

    public void onPrinting(IGuiContainer contPage, int iPage) {
    }
  }

}
