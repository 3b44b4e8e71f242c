package sellefen.gui;

import java.util.Properties;
import java.util.StringTokenizer;

/**
 * Schnittstelle fuer Barcodecontainer
 *
 */
public interface IBarcodeContainer extends IGuiContainer {
	/** Konstante fuer Parameter, uebergeben zur Definition des Barcode-Typs. */
	String TYPE = "TYPE";
	
	/** Konstante fuer Parameter, uebergeben zur Definition des Codes. */
	String CODE = "CODE";

	/** Trennzeichen fuer EAN128-Applikationsbezeichner. */
	char EAN128_AI_CHAR = '|';
	
	/**
	 * Hilfsklasse-Parser fuer Barcode-Konstruktoren-Parameter
	 */
	final class BarcodeParamParser {
    	/**
    	 * Zerlegt den Parameter in Schluessel-Wert-Paare. 
    	 * Schluessel, die auf CODE enden, werden zu CODE vereinheitlicht.
    	 * 
    	 * @param sParam Parameter der Form KEY=VALUE&amp;KEY=VALUE.
    	 * 
    	 * @return Properties-Instanz mit allen Schluesseln in Grossbuchstaben und ihren Werten.
    	 */
    	public static Properties getKeyValues(String sParam) {
        	// Splits "type=ean&eancode=123" into TYPE=ean and CODE=123. Keys are upper-cased and
        	// values kept as given. StringTokenizer skips empty tokens, and a later duplicate key
        	// overwrites an earlier one. A token without "=" throws
        	// StringIndexOutOfBoundsException.
        	Properties prop = new Properties();
        	StringTokenizer st = new StringTokenizer(sParam, "&");
        	while (st.hasMoreTokens()) {
        		String s = st.nextToken();
        		int iIndexOfDelim = s.indexOf("=");
        		String sKey = s.substring(0, iIndexOfDelim).toUpperCase();
				// CODE*-Felder vereinheitlichen
				if (sKey.endsWith("CODE")) sKey = CODE;  
    			prop.put(sKey, s.substring(iIndexOfDelim + 1));
    		}
        	return prop;
    	}
	}

	/**
	 * Setzt die Code-Parameter.
	 * 
	 * @param sParam der neue Parameter.
	 */
	void setParam(String sParam);
	
	/**
	 * Liefert die aktuellen Code-Parameter.
	 * 
	 * @return der aktuelle Parameter.
	 */
	String getParam();
	
	/**
	 * Setzt einen Barcode.
	 */
	void setBarcode(long lValue);
    
	/**
	 * Setzt einen Barcode des angegebenen Typs.
	 */
    void setBarcode(int iType, long lValue);
}
