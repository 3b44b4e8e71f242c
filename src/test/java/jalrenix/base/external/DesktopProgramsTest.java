package jalrenix.base.external;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import sellefen.gui.BarcodeContainer;
import sellefen.gui.GuiContainer;
import sellefen.gui.IBarcodeContainer;
import sellefen.gui.IGuiContainer;
import sellefen.gui.MessageBox;
import sellefen.gui.ReportGuiFrame;
import sellefen.util.Compiler;
import sellefen.util.IProcessorWithoutReturn;

import jalrenix.base.actions.BaseActionImportFromCSV;

import java.awt.Color;
import java.awt.Component;
import java.awt.Frame;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Jobs of the client that hand over to programs of the desktop: PDF of a report through PDFBox, printing
 * through CUPS (the cups-pdf printer "PDF" that .ci/external-programs sets up writes ~/PDF/*.pdf) and opening
 * a file with "open" (xdg-utils).
 */
public class DesktopProgramsTest {

  @BeforeClass
  public static void setOwner() {
    //as the explorer does: the owner of reports and messages lies in a shown frame
    Frame frame= new Frame();
    frame.setLayout(null);
    frame.setSize(820, 640);
    IGuiContainer owner= GuiContainer.createContainer();
    owner.setSize(800, 600);
    frame.add((Component) owner);
    frame.setVisible(true);
    MessageBox.setDefaultOwner(owner);
  }

  /** the text of the report is drawn: a dark pixel on the first page */
  private static boolean isDrawn(PDDocument doc) throws Exception {
    BufferedImage im= new PDFRenderer(doc).renderImage(0);
    for (int x= 0; x < im.getWidth(); x++) for (int y= 0; y < im.getHeight(); y++) if ((im.getRGB(x, y)& 0xff) < 100) return true;
    return false;
  }

  private static IGuiContainer getReport(String sText) {
    IGuiContainer cont= GuiContainer.createContainer();
    cont.setText(sText);
    cont.setBackground(Color.white);
    cont.setSize(300, 120);
    return cont;
  }

  @Test
  public void reportAsPdfHasOnePageOfItsSize() throws Exception {
    byte[] arPdf= GuiContainer.getImageBytes(new IGuiContainer[] {getReport("first"), getReport("second")}, 2, true);
    try (PDDocument doc= Loader.loadPDF(arPdf)) {
      assertEquals(2, doc.getNumberOfPages());
      assertEquals(300, doc.getPage(0).getMediaBox().getWidth(), 0.01);
      assertEquals(120, doc.getPage(1).getMediaBox().getHeight(), 0.01);
      assertTrue(isDrawn(doc));
    }
  }

  /** EAN codes are drawn by the container itself; other types need barcode.BarcodeProvider, which is not there */
  @Test
  public void barcodeWithoutProvider() throws Exception {
    IBarcodeContainer cont= BarcodeContainer.createBarcodeContainer();
    cont.setSize(200, 60);
    cont.setBackground(Color.white);
    cont.setBarcode(4006381333931L);
    assertTrue(isDrawn(Loader.loadPDF(GuiContainer.getImageBytes(cont, 1, true))));
    cont.setParam("TYPE=ean128");
    assertFalse(isDrawn(Loader.loadPDF(GuiContainer.getImageBytes(cont, 1, true))));
  }

  @Test
  public void silentPrintLandsOnTheDefaultPrinter() throws Exception {
    File dirPdf= new File(System.getProperty("user.home"), "PDF");
    long lStart= System.currentTimeMillis()- 1000;
    ReportGuiFrame.print("Printed by the desktop test", 400);
    for (long lEnd= System.currentTimeMillis()+ 60000; System.currentTimeMillis() < lEnd; Thread.sleep(500)) {
      File[] arFiles= dirPdf.listFiles();
      for (int i= 0; arFiles != null && i < arFiles.length; i++) {
        if (arFiles[i].getName().endsWith(".pdf") && arFiles[i].lastModified() >= lStart) {
          try (PDDocument doc= Loader.loadPDF(arFiles[i])) {
            assertEquals(1, doc.getNumberOfPages());
            assertTrue(isDrawn(doc));
            return;
          } catch (java.io.IOException ex) {} //still being written
        }
      }
    }
    fail("no print in "+ dirPdf);
  }

  @Test
  public void unknownPrinterIsRefused() throws Exception {
    try {
      ReportGuiFrame.getReportFrame(null, null, "x", null, ReportGuiFrame.MODE_SILENT, null, "NoSuchPrinter", 0);
      fail();
    } catch (Exception ex) {
      assertTrue(ex.getMessage(), ex.getMessage().startsWith("Printer not found: NoSuchPrinter") && ex.getMessage().indexOf("PDF") > 0);
    }
  }

  /**
   * The spreadsheet edit of BaseActionImportFromCSV -ae/-ee in its own JVM (main below) that runs as in a desktop
   * session (XDG_CURRENT_DESKTOP: xdg-open hands the file over through gio and returns; outside a session it falls
   * back to a terminal browser that waits for input). The test writes the file as the spreadsheet program saves it.
   */
  @Test
  public void spreadsheetEditIsReadBackAfterTheHandOver() throws Exception {
    //own temp folder: every start of the program empties <tmp>/transient
    ProcessBuilder pb= new ProcessBuilder(System.getProperty("java.home")+ "/bin/java", "-Djava.io.tmpdir="+ Files.createTempDirectory("jalrenix-edit"),
      "-cp", System.getProperty("java.class.path"), getClass().getName());
    pb.environment().put("XDG_CURRENT_DESKTOP", "GNOME");
    Process process= pb.redirectErrorStream(true).start();
    String sOut= new String(process.getInputStream().readAllBytes());
    assertEquals(sOut, 0, process.waitFor());
    assertTrue(sOut, sOut.endsWith("read back: sName\tsValue\r\nnew\t2"+ System.lineSeparator()));
  }

  public static void main(String[] args) throws Exception {
    final String[] arRead= new String[1];
    long lStart= System.currentTimeMillis();
    BaseActionImportFromCSV.runImportFromExcel("sName\tsValue\r\nold\t1", "edittest", new IProcessorWithoutReturn() {
      public void process(Object o) {
        try { arRead[0]= new String((byte[]) o, "utf-8"); } catch (Exception ex) { arRead[0]= ex.toString(); }
      }
    });
    File[] arFiles= new File(Compiler.TEMP_PATH, "transient").listFiles();
    File f= null;
    for (int i= 0; i < arFiles.length; i++) if (arFiles[i].getName().startsWith("edittest_") && arFiles[i].getName().endsWith(".xls")) f= arFiles[i];
    assertArrayEquals(ReportGuiFrame.getExcelBytes("sName\tsValue\r\nold\t1"), Files.readAllBytes(f.toPath()));
    Files.write(f.toPath(), ReportGuiFrame.getExcelBytes("sName\tsValue\r\nnew\t2"));
    f.setLastModified(lStart+ 2000);
    for (int i= 0; i < 200 && arRead[0] == null; i++) Thread.sleep(100);
    System.out.println("read back: "+ arRead[0]);
    System.exit(0);
  }
}
