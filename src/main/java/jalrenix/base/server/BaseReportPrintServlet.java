/*
 * Renders a designed report class to a JPEG or PDF image, filling each named field and table
 * column from matching request parameters. handleRequest builds the report container, collects its
 * named controls, sets their text, turns numbered parameters into table rows and lets an optional
 * provider split the report into pages. getPages returns a single page directly. Several pages are
 * parked in a shared cache and returned as an HTML page of image links, and each link is redeemed
 * once by a later request carrying the cache parameter.
 */
package jalrenix.base.server;

import sellefen.as.client.ConnectionToServer;
import sellefen.as.client.IServlet;
import sellefen.as.server.SocketProcessor;
import sellefen.gui.DesignerGuiFrame;
import sellefen.gui.GuiContainer;
import sellefen.gui.IBarcodeContainer;
import sellefen.gui.IDesignable;
import sellefen.gui.IGuiContainer;
import sellefen.gui.IGuiTable;
import sellefen.gui.IGuiTableRenderer;
import sellefen.util.HandledException;
import sellefen.util.StackOfIntegers;
import sellefen.util.ThreadsPool;
import sellefen.util.VectorOfObjects;

import jalrenix.base.BaseClientDescription;
import jalrenix.base.BaseReportTemplate;
import jalrenix.base.client.BaseExplorer;

import java.awt.Component;
import java.awt.Container;
import java.lang.reflect.Field;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

public class BaseReportPrintServlet implements IServlet {
	public static final String PRINT = "print";
	private static final String REPORT_PROPERTY = "report";
	private static final String CACHE_PROPERTY = "cache";
	public static final String LANGUAGE = "language";
	private static final String CMD = "cmd:";
	/**
	 * Holds the pages waiting to be fetched, keyed by cache number; an entry is removed when it is
	 * redeemed or evicted.
	 */
	private static final Hashtable htCacheIdWithCont = new Hashtable();
	/**
	 * Holds the next cache number, seeded from the current time in seconds and only increased
	 * under the stUsedCacheNumbers lock.
	 */
	private static int iNextCacheNumber = ThreadsPool.currentTimeSeconds();
	/**
	 * Records the issued cache numbers so the table can be trimmed once about 10000 are
	 * outstanding.
	 */
	private static final StackOfIntegers stUsedCacheNumbers = new StackOfIntegers(10000);

	public byte[] handleRequest(byte[] post) throws Exception{
		Properties propParam = ConnectionToServer.getRequestProperties(new String(post));
		if(propParam.containsKey(CACHE_PROPERTY)){
			String sCacheId = propParam.getProperty(CACHE_PROPERTY);
			// Removing the entry makes each cached page redeemable only once, so a second request
			// for the same id fails.
			IGuiContainer cont = (IGuiContainer)htCacheIdWithCont.remove(new Integer(sCacheId));
			if(cont == null){
				throw new HandledException("Cache id not found: "+sCacheId);
			}
			return getImageBytes(cont, propParam);
		}
		Class reportClass = Class.forName(propParam.getProperty(REPORT_PROPERTY));
		Class designerClass = Class.forName("sellefen.gui.DesignerGuiFrame");
		// Both DesignerGuiFrame calls go through reflection on the report class named by the
		// report parameter: the container is reset first, then fetched.
		designerClass.getMethod("resetGuiContainer", new Class[]{Class.class}).invoke(null, new Object[]{reportClass});
		IGuiContainer contReport = (IGuiContainer)designerClass.getMethod("getGuiContainer", new Class[]{Class.class}).invoke(null, new Object[]{reportClass});

		VectorOfObjects vecCont = new VectorOfObjects();
		fillNamedContainers(contReport, vecCont);
		IGuiContainer[] arAllCont = new IGuiContainer[vecCont.size()];
		System.arraycopy(vecCont.getArray(), 0, arAllCont, 0, arAllCont.length);
		// With exactly two parameters, one of them '?', the reply lists the names of the fillable
		// controls instead of rendering the report.
		if(propParam.size() == 2 && propParam.containsKey("?")){
			String s = "";
			for(int i=0; i<arAllCont.length; i++){
				s += ((IDesignable)arAllCont[i]).getName()+"<BR>"+sellefen.util.Compiler.NEW_LINE;
			}
			return s.getBytes();
		}
		Hashtable htTableWithCont = new Hashtable();
		IGuiContainer curCont;
		IGuiTable table;
		VectorOfObjects vecTableCont;
		// Each control gets its unsuffixed value. Controls inside a table are also grouped per
		// table, and they become that table's columns.
		for(int i=0; i<arAllCont.length; i++){
			curCont = arAllCont[i];
			String sText = getText(curCont, "", propParam);
			if(sText != null){
				curCont.setText(sText);
			}
			table = getParentTable((Container)curCont);
			if(table != null){
				vecTableCont = (VectorOfObjects)htTableWithCont.get(table);
				if(vecTableCont == null){
					vecTableCont = new VectorOfObjects();
					htTableWithCont.put(table, vecTableCont);
				}
				vecTableCont.addElement(curCont);
			}
		}
		if(htTableWithCont.size() > 0){
			Enumeration e = htTableWithCont.keys();
			while( e.hasMoreElements()){
				table = (IGuiTable)e.nextElement();
				vecTableCont = (VectorOfObjects)htTableWithCont.get(table);
				VectorOfObjects[] arValues = new VectorOfObjects[vecTableCont.size()];
				for(int a=0; a<arValues.length; a++){
					arValues[a] = new VectorOfObjects();
				}
				int iRecordCount = 0;
				// Row n reads each column's parameters with suffix n (0, 1, ...) until it reaches
				// a row where no column has a value; that empty row is then dropped. Example: with
				// name0 and name1 set, but neither name2 nor any other column's 2, iRecordCount
				// ends at 2.
				while(true){
					boolean bValueExists = false;
					for(int col=0; col<arValues.length; col++){
						String sText = getText((IGuiContainer)vecTableCont.elementAt(col), iRecordCount+"", propParam);
						if(sText != null){
							bValueExists = true;
						}
						else{
							sText = "";
						}
						arValues[col].addElement(sText);
					}
					if(bValueExists == false){
						for(int k=0; k<arValues.length; k++){
							arValues[k].removeLastElement();
						}
						break;
					}
					iRecordCount ++;
				}
				final VectorOfObjects vecTableContFinal = vecTableCont;
				final VectorOfObjects[] arValuesFinal = arValues;
				// Row ids are 1-based, so the renderer reads values at iId-1.
				int[] arIds = new int[iRecordCount];
				for(int k=0; k<arIds.length; k++){
					arIds[k] = k+1;
				}
				table.setRenderer(new IGuiTableRenderer(){
					public void render(IGuiContainer panRow, IGuiTable table, int iId){
						try{
							for(int i=0; i<vecTableContFinal.size(); i++){
								// Each row panel exposes a public field named like the column
								// control, and that field's text is set to the row's value.
								Field fd = panRow.getClass().getField(((IDesignable)vecTableContFinal.elementAt(i)).getName());
								IGuiContainer cont = (IGuiContainer)fd.get(panRow);
								cont.setText((String)arValuesFinal[i].elementAt(iId-1));
							}
						}
						catch(Exception ex){
							BaseExplorer.showStatus(ex);
						}
					}
				});
				table.setIds(arIds);
			}
		}
		DesignerGuiFrame.resetGuiContainer(contReport.getClass(), "");
		// The template is looked up by the report's class name first, then by its package.
		BaseReportTemplate template = BaseReportTemplate.getBaseReportTemplate(contReport.getClass().getName());
		if(template == null){
			template = BaseReportTemplate.getBaseReportTemplate(sellefen.util.Compiler.getPackage(contReport.getClass().getName()));
		}
		IGuiContainer[] arCont = new IGuiContainer[]{contReport};
		if(template != null && sellefen.util.Compiler.isSet(template.sReportProviderClass)){
			IBaseReportProvider provider = (IBaseReportProvider)Class.forName(template.sReportProviderClass).newInstance();
			// A provider may replace the single report with several page containers.
			arCont = provider.getReportPages(propParam, contReport);
		}
		return getPages(arCont, propParam);
	}

	/**
	 * One container yields its image, several yield an HTML page of img links to cached pages, and
	 * none yields an empty reply.
	 */
	public static byte[] getPages(IGuiContainer[] arCont, Properties propParam) throws Exception{
		if(arCont.length == 1){
			return getImageBytes(arCont[0], propParam);
		}
		if(arCont.length > 1){
			String sHtml = "";
			for(int i=0; i<arCont.length; i++){
				int iCacheNumber;
				synchronized(stUsedCacheNumbers){
					// Once the stack is one short of full, the number it pops is dropped from the
					// cache before the new one is pushed. The counter, stack and table change
					// together under this lock.
					if(stUsedCacheNumbers.getFilledSize() >= stUsedCacheNumbers.getMaxSize()-1){
						htCacheIdWithCont.remove(new Integer(stUsedCacheNumbers.pop()));
					}
					stUsedCacheNumbers.put(iNextCacheNumber);
					iCacheNumber = iNextCacheNumber++;
					htCacheIdWithCont.put(new Integer(iCacheNumber), arCont[i]);
				}
				// The language is repeated in each link so the cached page is translated when
				// fetched.
				String sLanguage = propParam.getProperty(LANGUAGE, "");
				if(sellefen.util.Compiler.isSet(sLanguage)){
					sLanguage = "&language="+sLanguage;
				}
				sHtml += "<img src=\""+PRINT+"?"+CACHE_PROPERTY+"="+iCacheNumber+sLanguage+"\">"+sellefen.util.Compiler.NEW_LINE;
			}
			return sellefen.util.Compiler.getXmlElement("html", sellefen.util.Compiler.getXmlElement("body", sHtml)).getBytes("utf8");
		}
		return new byte[0];
	}
	/**
	 * scale defaults to 1.0, and a language translates the container before drawing. The pdf
	 * parameter switches the output from JPEG to a PDF sent as an attachment.
	 */
	private static byte[] getImageBytes(IGuiContainer cont, Properties propParam) throws Exception{
		double dScale = 1.0;
		if(propParam.containsKey("scale")){
			dScale = sellefen.util.Compiler.parseNumber(propParam.getProperty("scale"));
		}
		String sLanguage = propParam.getProperty(LANGUAGE, "");
		if(sellefen.util.Compiler.isSet(sLanguage)){
			GuiContainer.translateRecursively(cont, sLanguage, false);
		}
		boolean bIsPdf = propParam.containsKey("pdf");
		SocketProcessor.setContentType(bIsPdf?"application/pdf":"image/jpeg");
		if(bIsPdf){
			SocketProcessor.setContentType("application/pdf");
			SocketProcessor.setHeader("Content-Disposition", "attachment; filename=\"file.pdf\"");
		}
		else{
			SocketProcessor.setContentType("image/jpeg");
		}
		return GuiContainer.getImageBytes( cont, dScale, bIsPdf);
	}
	/**
	 * Climbs the AWT parents to the nearest IGuiTable, or returns null when the control is not
	 * inside one.
	 */
	private IGuiTable getParentTable(Container cont){
		Container parent = cont.getParent();
		if(parent != null){
			if( parent instanceof IGuiTable){
				return (IGuiTable)parent;
			}
			return getParentTable( parent);
		}
		return null;
	}
	/**
	 * Splits the control name at '_' and looks up each token plus sEnding as a parameter. Found
	 * values are joined with '/', or with nothing for barcodes. Example: the name street_city with
	 * street=Main and city=Rome gives Main/Rome, and no match gives null.
	 */
	private String getText(IGuiContainer cont, String sEnding, Properties propParam) throws Exception{
		boolean bIsBarcode = cont instanceof IBarcodeContainer;
		StringTokenizer stFieldName = new StringTokenizer(((IDesignable)cont).getName(), "_");
		String sValue = null;
		while(stFieldName.hasMoreTokens()){
			String sCurToken = stFieldName.nextToken();
			if( sCurToken.length() > 0){
				String sCurValue = propParam.getProperty(sCurToken+sEnding);
				if(sCurValue != null){
					// Values starting with cmd: are split at ';', and each part is run as a
					// command on the control.
					if( sCurValue.startsWith(CMD)){
						String[] arCommand = sellefen.util.Compiler.split(sCurValue.substring(CMD.length()), ";");
						for(int i=0; i<arCommand.length; i++){
							BaseClientDescription.executeCommand(arCommand[i], cont);
						}
						continue;//we do not show commands in report
					}
					if( bIsBarcode){
						IBarcodeContainer barcodeCont = (IBarcodeContainer)cont;
						Properties propBarcodeParam = IBarcodeContainer.BarcodeParamParser.getKeyValues(barcodeCont.getParam());
						String sType = propBarcodeParam.getProperty("TYPE");
						// For an ean128 barcode, an all-digit token is prefixed to its value and
						// separated from earlier parts by '|'. Example: tokens 01 and 10 with
						// values 123 and ABC give 01123|10ABC.
						if( sellefen.util.Compiler.isSet(sType) && sType.equalsIgnoreCase("ean128")){
							boolean bIsNumber = true;
							for(int j=0; j<sCurToken.length(); j++){
								if(! Character.isDigit(sCurToken.charAt(j))){
									bIsNumber = false;
									break;
								}
							}
							if(bIsNumber){
								sCurValue = (sValue==null?"":"|")+sCurToken+sCurValue;
							}
						}
					}
					if(sValue == null){
						sValue = sCurValue;
					}
					else{
						sValue += (bIsBarcode?"":"/")+sCurValue;
					}
				}
			}
		}
		return sValue;
	}
	/**
	 * Searches depth-first: every container with a class to compile contributes its saved
	 * controls, then each IGuiContainer child is searched the same way.
	 */
	private void fillNamedContainers(IGuiContainer parent, VectorOfObjects vecCont){
		if(sellefen.util.Compiler.isSet(((IDesignable)parent).getClassToCompile())){
			Vector vecOld = ((IDesignable)parent).getControlsToSave();
			for(int i=0; i<vecOld.size(); i++){
				vecCont.addElement(vecOld.elementAt(i));
			}
		}
		Component[] arChilds = parent.getComponents();
		for(int i=0; i<arChilds.length; i++){
			if(arChilds[i] instanceof IGuiContainer){
				fillNamedContainers((IGuiContainer)arChilds[i], vecCont);
			}
		}
	}
}
