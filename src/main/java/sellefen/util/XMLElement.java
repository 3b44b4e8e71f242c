/*
 * Represents one tag found by a plain text scan of XML: its name, its raw attribute text and a
 * value that is either text or an array of child elements. parse walks the string and turns each
 * top-level element into an instance, recursing into any body that contains '<'. The accessors
 * then read children, rebuild markup through Compiler helpers, or split the attribute text into
 * Properties.
 */
package sellefen.util;

import java.util.Properties;

public final class XMLElement {

    public final String sTag;
    public final String sParam;
    public final Object oValue;

    public XMLElement(final String sTag, final String sParam, final Object oValue) {
        this.sTag=sTag;
        this.sParam=sParam;
        this.oValue=oValue;
    }


    public static XMLElement[] parse(String sXml) throws Exception {
        VectorOfObjects vec=new VectorOfObjects();

        boolean bClosed;
        sXml=sXml.trim();
        int iCurIndex=0;

        while (iCurIndex<sXml.length()) {
            // Text between elements is skipped, since the scan jumps from one '<' to the next.
            final int iStartOpenIndex=sXml.indexOf('<',iCurIndex);
            if (iStartOpenIndex<=-1) break;
            final int iStartCloseIndex=sXml.indexOf('>',iStartOpenIndex);
            if (iStartCloseIndex==-1) throw new HandledException("Missing '>' for '"+sXml.substring(iStartOpenIndex,Math.min(sXml.length(),iStartOpenIndex+20))+"'");


            // A '/' just before '>' marks a self-closing tag and is cut from the tag text.
            bClosed=sXml.charAt(iStartCloseIndex-1)=='/';
            String sTag=sXml.substring(iStartOpenIndex+1,iStartCloseIndex-(bClosed?1:0)).trim();

            // Leerer Tag oder Verarbeitungsanweisung, weitergehen
            if (sTag.length()==0 || sTag.charAt(0)=='?') {
                iCurIndex=iStartCloseIndex+1;
                continue;
            }

            String sParam="";
            // Everything after the first space is kept as raw attribute text, e.g. "a x=1" gives
            // tag "a" and param "x=1".
            final int iIndexOfSpace=sTag.indexOf(' ');
            if (iIndexOfSpace>-1) {
                sParam=sTag.substring(iIndexOfSpace).trim();
                sTag=sTag.substring(0,iIndexOfSpace);
            }


            // Selbstschliessender Tag
            if (bClosed) {
                vec.addElement(new XMLElement(sTag,sParam,""));
                iCurIndex=iStartCloseIndex+1;
                continue;

            } else {
                // Endtag suchen
                final String sClosingTag="</"+sTag+">";
                // Looks for the first "</tag>" after the start tag, spelled exactly that way with
                // no inner spaces.
                iCurIndex=sXml.indexOf(sClosingTag,iStartCloseIndex+1);
                if (iCurIndex==-1)  throw new HandledException("Missing closing tag "+sClosingTag);
                String sValue=sXml.substring(iStartCloseIndex+1,iCurIndex);
                // A body containing '<' is parsed recursively into children, e.g. "<a><b/></a>"
                // gives a with one child b whose value is "".
                vec.addElement(new XMLElement(sTag,sParam,sValue.indexOf('<')>-1 ? parse(sValue) : sValue));
                iCurIndex+=sClosingTag.length();

			}
		}
		XMLElement[] ar=new XMLElement[vec.size()];
		System.arraycopy(vec.getArray(),0,ar,0,ar.length);
		return ar;
	}

	/**
	 * Gibt den Value zurueck. Kann recht teuer sein, durch toString()
	 */
	public String getValue() {
		// Each child's markup is followed by Compiler.NEW_LINE; other values go through string
		// concatenation, so null becomes "null".
		if (oValue instanceof XMLElement[]) {
			XMLElement[] arChilds=(XMLElement[]) oValue;
			final StringBuilder sb=new StringBuilder();
			for (int i=0; i<arChilds.length; i++) {
				sb.append(arChilds[i].toString());
				sb.append(Compiler.NEW_LINE);
			}
			return sb.toString();
		}
		return oValue+"";
	}

	public XMLElement[] getChilds() {
		if (oValue!=null && oValue instanceof XMLElement[])
			return (XMLElement[]) oValue;
		return new XMLElement[0];
	}
	/**
	 * Matches the tag case-insensitively and returns the first hit, or null; text-valued elements
	 * have no children.
	 */
	public XMLElement getChild(final String sTag) throws Exception {
		XMLElement[] arChilds=getChilds();
		for (int i=0; i<arChilds.length; i++) {
			if (arChilds[i].sTag.equalsIgnoreCase(sTag))
				return arChilds[i];
		}
		return null;
	}

	public String toString() {
		return Compiler.getXmlElement(sTag,getValue(),sParam);
	}


	/**
	 * Splits on '=' and ends each value at the next space, removing one pair of matching quotes,
	 * e.g. a="1" b=2 gives a→1 and b→2; a quoted value that contains a space is cut at that space.
	 * Remaining text with no '=' is added as one entry and ends the scan.
	 */
	public Properties getParams() {
		Properties prop=new Properties();
		if (Compiler.isSet(sParam)) {
			int iIndex;
			int iEndIndex;
			String sValue;
			int iCurIndex=0;
			while (iCurIndex<sParam.length()) {
				iIndex=sParam.indexOf('=',iCurIndex);
				if (iIndex<=-1) {
					prop.put("",sParam.substring(iCurIndex));
					return prop;
				}

				iEndIndex=sParam.indexOf(' ',iIndex);
				if (iEndIndex==-1) iEndIndex=sParam.length();
				sValue=sParam.substring(iIndex+1,iEndIndex).trim();
				if (sValue.length()>1 && ((sValue.startsWith("\"") && sValue.endsWith("\"")) || (sValue.startsWith("'") && sValue.endsWith("'"))))
					sValue=sValue.substring(1,sValue.length()-1);

				prop.put(sParam.substring(iCurIndex,iIndex).trim(),sValue);
				iCurIndex=iEndIndex+1;
			}
		}
		return prop;
	}


}
