/*
 * Resolves, for each template name, which printer and optional input tray a print job should use,
 * and caches the result per name. getService reads the printer name and tray number from system
 * properties, matches the name case-insensitively against the installed print services, and picks
 * the tray from the media values that service supports for pageable documents. Callers then read
 * the chosen service and the tray attribute set through the two getters. Either getter may return
 * null: the service when no printer is configured for the template, the attribute set when no tray
 * is configured.
 */
package sellefen.gui;

import sellefen.util.Compiler;
import sellefen.util.HandledException;

import java.awt.print.PrinterJob;
import java.util.Hashtable;

import javax.print.DocFlavor;
import javax.print.PrintService;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.standard.Media;
import javax.print.attribute.standard.MediaTray;

public final class PrinterService {
	/**
	 * Cache keyed by template name; an entry is stored only after every lookup for that name has
	 * succeeded.
	 */
	private static final Hashtable htEndingToService = new Hashtable();
	private PrintService ps;
	private HashPrintRequestAttributeSet aset = null;
	
	public static PrinterService getService(String sTemplateName) throws Exception {
		PrinterService ser = (PrinterService)htEndingToService.get(sTemplateName);
		if (ser == null) {
			ser = new PrinterService();

			// When no "printername" property exists for this template, the lookup is skipped and
			// the cached service holds a null PrintService.
			String sPrinterName = System.getProperty("printername" + sTemplateName);
			if (Compiler.isSet(sPrinterName)) {
				PrintService[] arServices = PrinterJob.lookupPrintServices();
				String sAvailablePrinterNames = "";
				for (int serviceIndex = 0; serviceIndex < arServices.length; serviceIndex++) {
					String sCurName = arServices[serviceIndex].getName();
					sAvailablePrinterNames += sCurName + Compiler.NEW_LINE;
					if (Compiler.isSet(sCurName) && sCurName.equalsIgnoreCase(sPrinterName)) {
						ser.ps = arServices[serviceIndex];
						break;
					}
				}
				// The error message lists every installed printer name, one per line, to show what
				// the property could have been set to.
				if (ser.ps == null)
					throw new HandledException("Printer not found: " + sPrinterName + Compiler.NEW_LINE + "Available printer: " + sAvailablePrinterNames);

				// A template-specific tray setting wins; the plain "printertray" property is the
				// fallback shared by all templates.
				String sPrinterTray = System.getProperty("printertray" + sTemplateName);
				if (!Compiler.isSet(sPrinterTray))
					sPrinterTray = System.getProperty("printertray");

				if (Compiler.isSet(sPrinterTray)) {
					// The tray must be a plain integer; any other text makes parseInt throw
					// NumberFormatException out of getService.
					int iTrayNumber = Integer.parseInt(sPrinterTray);

					if (mediaClass == null)
						try {mediaClass = Class.forName("javax.print.attribute.standard.Media");} catch (ClassNotFoundException e) {throw new NoClassDefFoundError(e.getMessage());}

					Object attributes = ser.ps.getSupportedAttributeValues(mediaClass, DocFlavor.SERVICE_FORMATTED.PAGEABLE, null);
					// If the service reports no supported media, or not as an array, no tray is
					// set and no error is raised.
					if (attributes != null && attributes.getClass().isArray()) {
						Media[] media = (Media[])attributes;
						String sAvailableTrays = "";
						for(int iMedia = 0; iMedia < media.length; iMedia++) {
							if (media[iMedia] instanceof MediaTray) {
								MediaTray curTray = (MediaTray)media[iMedia];
								// Trays are matched by their numeric attribute value, not by name;
								// for example "printertray" set to 2 selects the MediaTray whose
								// getValue() is 2.
								if (curTray.getValue() == iTrayNumber) {
									ser.aset = new HashPrintRequestAttributeSet();
									ser.aset.add(curTray);
									break;
								} else {
									sAvailableTrays += curTray.getValue() + " - " + curTray.getName() + Compiler.NEW_LINE;
								}
							}
						}
						if (ser.aset == null)
							throw new HandledException("Tray not found: " + sPrinterTray + Compiler.NEW_LINE + "Available trays: " + sAvailableTrays);
					}
				}
				
			}
			// Both exceptions above are thrown before this line, so a failed lookup is not cached
			// and the next call for the same template retries it.
			htEndingToService.put(sTemplateName, ser);
		}
		return ser;
	}

	static Class mediaClass;

	public PrintService getPrintService() {
		return ps;
	}

	public HashPrintRequestAttributeSet getAttributeSet() {
		return aset;
	}
}
