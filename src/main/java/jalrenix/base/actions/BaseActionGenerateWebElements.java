/*
 * Fetches the page at a URL entered by the user, splits its markup into a tree of elements with
 * text and attributes, and stores that tree together with the element types, property types and
 * allowed pairings it meets. run asks for the URL and opens the explorer tree on the result.
 * generateAndGetIds does the work when running on the server and otherwise passes the URL on
 * through the RMI client. On the server, parseElementsRecursively builds the tree in memory,
 * looking up or adding types in the database as each tag and attribute appears;
 * addElementRecursively then writes the elements top down so each child can record its parent's
 * position.
 */
package jalrenix.base.actions;

import sellefen.as.client.ConnectionToServer;
import sellefen.db.client.IDatabase;
import sellefen.gui.MessageBox;
import sellefen.util.Compiler;
import sellefen.util.HandledException;
import sellefen.util.VectorOfObjects;

import jalrenix.base.BaseTreeItem;
import jalrenix.base.BaseWebAllowedPropertyType;
import jalrenix.base.BaseWebElement;
import jalrenix.base.BaseWebElementProperty;
import jalrenix.base.BaseWebElementType;
import jalrenix.base.BaseWebPropertyType;
import jalrenix.base.client.BaseExplorer;

import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Analyzes web content and adds to database
 */
public class BaseActionGenerateWebElements implements IActionWithoutSelection {


    /**
     * Resolved by name on first use in run, then reused; this is the class handed to
     * BaseTreeItem.getManagableIdFromClass.
     */
    static Class webElementClass;

    /**
     * The same lazy cache for the class whose database receives the batched element properties in
     * addElementRecursively.
     */
    static Class webElementPropertyClass;


    /**
     * Input that Compiler.isSet rejects does nothing; any exception from generation or display
     * ends as a status message instead of propagating.
     */
    public void run () {
        try {
            String sUrl = MessageBox.getInput("URL");

            if (Compiler.isSet(sUrl)) {
                Class c = webElementClass;

                if (c == null) {
                    try {
                        c = Class.forName("jalrenix.base.BaseWebElement");
                    } catch (ClassNotFoundException e) {
                        throw new NoClassDefFoundError(e.getMessage());
                    }

                    webElementClass = c;
                }

                BaseActionShowTree.showInTree(BaseTreeItem.getManagableIdFromClass(c), generateAndGetIds(sUrl), true);
                BaseExplorer.showStatus("Generation complete");
            }

        } catch (Exception ex) {
            BaseExplorer.showStatus(ex);
        }
    }


    /**
     * Returns what getChildPos gives for the stored root's position, or an empty array when the
     * page answer is unset.
     */
    public int[] generateAndGetIds (String sUrl) throws Exception {

        if (BaseExplorer.bIsRunningOnServer) {
            if (sUrl.indexOf("//") == -1) {
                sUrl = new StringBuffer("http://").append(sUrl).toString();
            }

            String sHost = new URL(sUrl).getHost();
            int iIndex = sUrl.indexOf(sHost) + sHost.length();

            if (sUrl.length() > iIndex + 1 && sUrl.charAt(iIndex) == ':') { // has port number
                iIndex++;

                while (iIndex < sUrl.length() && Character.isDigit(sUrl.charAt(iIndex))) {
                    iIndex++;
                }
            }

            ConnectionToServer.URLByteSender sender = ConnectionToServer.URLByteSender.getURLByteSender(sUrl.substring(0, iIndex));
            // new String(byte[]) decodes the answer with the platform default charset.
            String sAnswer = new String(sender.sendBytes(null, sUrl.substring(iIndex)));

            if (Compiler.isSet(sAnswer)) {
                BaseWebElement el;

                // The root carries the URL as its description, and the parsed top-level content
                // becomes its children.
                el = new BaseWebElement(); // root element
                el.sDescription = sUrl;

                parseElementsRecursively(el, sAnswer);

                // Adding the root first yields the position that its top-level children store as
                // their parent.
                return el.getChildPos(new int[] {addElementRecursively(el)}, true);

            } else {
                return new int[0];
            }

        } else {
            // Off the server, the same request is made through the RMI client, and its result is
            // cast to the position array.
            return (int[]) BaseExplorer.getRMIClient().call(sUrl);
        }
    }


    /**
     * Turns s into children of elParent, creating one child per text run, tag or comment in
     * document order. Inner content of closed tags is parsed by recursion unless the tag's type
     * asks to keep it as raw text.
     */
    private void parseElementsRecursively (BaseWebElement elParent, String s) throws Exception {

        if (Compiler.isSet(s)) {
            s = s.trim();

            // The first '<' outside quotes; when there is none, the whole trimmed string becomes
            // the parent's own text and no child vector is made.
            int iOpeningIndex = getIndex(s, "<");

            if (iOpeningIndex > -1) {
                int iEndIndex;

                elParent.vecChildElements = new VectorOfObjects();

                while (s.length() > 0) {
                    BaseWebElement curChild = new BaseWebElement();

                    // iOrder is the child's index in its parent's vector, which keeps document
                    // order.
                    curChild.iOrder = elParent.vecChildElements.size();
                    elParent.vecChildElements.addElement(curChild);

                    // Reached only after a tag was consumed and no further '<' remains.
                    if (iOpeningIndex == -1) { // rest is text
                        curChild.sText = s;

                        return;

                    } else if (iOpeningIndex == 0) { // tag starts here
                        s = s.substring(1).trim(); // without <
                        // A '>' outside quotes is required; without one, a HandledException stops
                        // the whole parse.
                        iEndIndex = getMandatoryIndex(s, ">");

                        // Comments, declarations and stray closing tags are kept verbatim as text,
                        // and no element type is made for them.
                        if (s.startsWith("!") || s.startsWith("/")) { // comment or a bug on original page
                            curChild.sText = new StringBuffer("<").append(s.substring(0, iEndIndex + 1)).toString();

                        } else {
                            int iSlashIndex = getIndex(s, "/");
                            // A slash counts as self-closing only when it comes before '>'; a
                            // later slash belongs to other markup.
                            boolean bSlashClosed = iSlashIndex > -1 && iSlashIndex < iEndIndex;
                            int iNameEndIndex;
                            int iNodeClosingIndex;

                            // For "br/>" there is no whitespace and the slash is at 2, so the name
                            // is "br".
                            iNameEndIndex = getWhitespaceIndex(s, 0);

                            if (iNameEndIndex == -1) {

                                if (bSlashClosed) {
                                    iNameEndIndex = iSlashIndex;

                                } else {
                                    iNameEndIndex = iEndIndex;
                                }

                            } else {
                                // The name ends at whichever comes first: whitespace, the
                                // self-closing slash or '>'.
                                iNameEndIndex = Math.min(iNameEndIndex, bSlashClosed ? iSlashIndex : iEndIndex);
                            }

                            String sLowCase = s.toLowerCase();
                            String sElName = sLowCase.substring(0, iNameEndIndex);


                            if (!bSlashClosed) {
                                // The first "/name" outside quotes is the candidate closing tag.
                                iNodeClosingIndex = getIndex(sLowCase, new StringBuffer("/").append(sElName).toString());

                                int iCheckedIndex = 0;

                                // Skips pairs of nested tags with the same name. For
                                // "div><div>x</div></div>" the candidate is 11, a nested "<div"
                                // sits at 4, its own close is found at 11, so the search resumes
                                // at 15 and finds 17.
                                while (iNodeClosingIndex > -1) {
                                    int iQuotationStartIndex = getIndex(sLowCase, new StringBuffer("<").append(sElName).toString(), iCheckedIndex);

                                    if (iQuotationStartIndex <= -1 || iNodeClosingIndex <= iQuotationStartIndex) { // no nested element of same name before closing
                                        break;
                                    }

                                    int iQuotationEndIndex = getIndex(sLowCase, new StringBuffer("/").append(sElName).toString(), iQuotationStartIndex + 1);
                                    iCheckedIndex = iQuotationEndIndex + 1 + sElName.length();

                                    // An unclosed nested tag of the same name leaves the outer tag
                                    // without a closing tag too.
                                    if (iQuotationEndIndex == -1) { // nested element not closed
                                        iNodeClosingIndex = -1;

                                    } else if (iQuotationEndIndex >= iNodeClosingIndex) {
                                        iNodeClosingIndex = getIndex(sLowCase, new StringBuffer("/").append(sElName).toString(), iCheckedIndex);
                                    }
                                }

                            } else {
                                iNodeClosingIndex = iSlashIndex;
                            }

                            BaseWebElementType elType = new BaseWebElementType();
                            int iElementTypePos;

                            elType.sName = sElName;

                            // An empty search result means the type is new; it is then added, and
                            // bSkipClosingTag is recorded only at that first sighting.
                            int[] arElTypePos = elType.search("sName", "");

                            if (arElTypePos.length == 0) {
                                elType.bSkipClosingTag = iNodeClosingIndex == -1;

                                iElementTypePos = elType.add();

                            } else {
                                iElementTypePos = arElTypePos[0];
                            }

                            // Attribute text lies between the name and the slash or '>'.
                            String sProps = s.substring(iNameEndIndex, bSlashClosed ? iSlashIndex : iEndIndex).trim();

                            if (sProps.length() > 0) {
                                curChild.htPropertyTypeToProperty = new Hashtable();

                                while (sProps.length() > 0) {
                                    // Every attribute must contain '=' outside quotes; the name is
                                    // lowercased.
                                    int iEqualsIndex = getMandatoryIndex(sProps, "=");
                                    String sPropName = sProps.substring(0, iEqualsIndex).trim().toLowerCase();

                                    char chQuatation = '"';
                                    // The quote character is the one that opens this value. An
                                    // unquoted value ends at the next whitespace.
                                    int iOpeningQuotationIndex = iEqualsIndex + 1;

                                    while (iOpeningQuotationIndex < sProps.length() && Character.isWhitespace(sProps.charAt(iOpeningQuotationIndex))) {
                                        iOpeningQuotationIndex++;
                                    }

                                    int iClosingQuotationIndex;

                                    // For "a = 'x y' b=c" the '=' is at 2, spaces are skipped to
                                    // the quote at 4, the matching quote is at 8, and the value is
                                    // "x y".
                                    if (iOpeningQuotationIndex < sProps.length()
                                            && (sProps.charAt(iOpeningQuotationIndex) == '"' || sProps.charAt(iOpeningQuotationIndex) == '\'')) {
                                        chQuatation = sProps.charAt(iOpeningQuotationIndex);
                                        iClosingQuotationIndex = sProps.indexOf(chQuatation, iOpeningQuotationIndex + 1);

                                    } else { // unquoted
                                        // Stepping back one keeps the value starting at its first
                                        // character; for "b=c" the value is "c", ending at the
                                        // string's end because no whitespace follows.
                                        iOpeningQuotationIndex--;
                                        iClosingQuotationIndex = getWhitespaceIndex(sProps, iOpeningQuotationIndex + 1);
                                    }

                                    if (iClosingQuotationIndex == -1) {
                                        iClosingQuotationIndex = sProps.length(); // invalid html
                                    }

                                    String sPropValue = sProps.substring((iOpeningQuotationIndex == -1 ? iEqualsIndex : iOpeningQuotationIndex) + 1,
                                                iClosingQuotationIndex).trim();
                                    BaseWebPropertyType propType = new BaseWebPropertyType();
                                    int iPropTypePos;

                                    propType.sName = sPropName;

                                    // A new property type takes the first value seen for that name
                                    // as its default.
                                    int[] arPropTypePos = propType.search("sName", "");

                                    if (arPropTypePos.length == 0) {
                                        propType.sDefaultValue = sPropValue;

                                        iPropTypePos = propType.add();

                                    } else {
                                        iPropTypePos = arPropTypePos[0];
                                    }

                                    BaseWebAllowedPropertyType alProp;
                                    alProp = new BaseWebAllowedPropertyType();
                                    alProp.iWebElementTypePos = iElementTypePos;
                                    alProp.iWebPropertyTypePos = iPropTypePos;

                                    // The pairing of element type and property type is added only
                                    // when the search finds none.
                                    if (alProp.search().length == 0) {
                                        alProp.add();
                                    }

                                    BaseWebElementProperty prop = new BaseWebElementProperty();

                                    prop.iWebPropertyTypePos = iPropTypePos;
                                    prop.sValue = sPropValue;

                                    // Keyed by property type position, so a repeated attribute
                                    // name in one tag keeps only its last value.
                                    curChild.htPropertyTypeToProperty.put(new Integer(iPropTypePos), prop);

                                    // Moves past the closing quote or whitespace; Math.min stops
                                    // the cut at the end of the text.
                                    sProps = sProps.substring(Math.min(sProps.length(), iClosingQuotationIndex + 1)).trim();
                                }
                            }

                            curChild.iWebElementTypePos = iElementTypePos;

                            // The inner block runs from after the opening '>' to the '<' just
                            // before the closing "/name". In the div example it is substring(4,
                            // 16), "<div>x</div>".
                            if (!bSlashClosed && iNodeClosingIndex > -1) {
                                String sCurChildBlock = s.substring(iEndIndex + 1, s.lastIndexOf('<', iNodeClosingIndex));

                                // Types marked bSkipTranslation keep their inner markup as raw
                                // text instead of child elements.
                                if (BaseWebElementType.getBaseWebElementType(curChild.iWebElementTypePos).bSkipTranslation) {
                                    curChild.sText = sCurChildBlock;

                                } else {
                                    parseElementsRecursively(curChild, sCurChildBlock);
                                }

                                // Jumps to the '>' of the closing tag (21 in the example) so the
                                // next cut resumes after the whole element. For a tag with no
                                // closing tag, only the opening tag is consumed, and what follows
                                // becomes its siblings.
                                iEndIndex = s.indexOf('>', iNodeClosingIndex);
                            }
                        }

                        s = s.substring(iEndIndex + 1).trim();

                        iOpeningIndex = getIndex(s, "<");

                    } else { // text before <
                        // Text before '<' becomes its own child; the next pass then handles the
                        // tag, now at index 0.
                        curChild.sText = s.substring(0, iOpeningIndex);

                        s = s.substring(iOpeningIndex);

                        iOpeningIndex = 0;
                    }
                }

            } else {
                elParent.sText = s;
            }
        }
    }

    /**
     * Like getIndex, but a missing sWhat aborts the parse with a HandledException naming the
     * missing text and where it was sought.
     */
    private int getMandatoryIndex (String sWhere, String sWhat) throws HandledException {
        int iIndex = getIndex(sWhere, sWhat);

        if (iIndex == -1) {
            throw new HandledException(new StringBuffer("Invalid html, missing '").append(sWhat).append("' in '").append(sWhere).append("'").toString());
        }

        return iIndex;
    }

    private int getIndex (String sWhere, String sWhat) {
        return getIndex(sWhere, sWhat, 0);
    }

    /**
     * Index of the first whitespace character at or after iFrom, or -1.
     */
    private int getWhitespaceIndex (String s, int iFrom) {
        for (int i = iFrom; i < s.length(); i++) {
            if (Character.isWhitespace(s.charAt(i))) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Finds sWhat at or after iFrom while skipping matches inside quotes. For a="<q>" >, searching
     * ">": the first match at 3 lies between quotes at 2 and 4, so the search restarts at 5 and
     * returns 6.
     */
    private int getIndex (String sWhere, String sWhat, int iFrom) {
        int iIndex = sWhere.indexOf(sWhat, iFrom);
        int iCheckedIndex = iFrom;

        while (iIndex > -1) {
            char chQuotation = '"';
            int iQuotationStartIndex = sWhere.indexOf(chQuotation, iCheckedIndex);

            // Single quotes are used only when no double quote remains from the checked position
            // on.
            if (iQuotationStartIndex == -1) { // '
                chQuotation = '\'';
                iQuotationStartIndex = sWhere.indexOf(chQuotation, iCheckedIndex);
            }

            int iQuotationEndIndex;

            // A quote pair that ends before the match just moves iCheckedIndex past it, and the
            // loop looks for the next pair.
            if (iQuotationStartIndex > -1 && iIndex > iQuotationStartIndex) {
                iQuotationEndIndex = sWhere.indexOf(chQuotation, iQuotationStartIndex + 1);
                iCheckedIndex = iQuotationEndIndex + 1;

                // A match after an unclosed quote counts as not found.
                if (iQuotationEndIndex == -1) { // not closed
                    iIndex = -1;

                } else if (iQuotationEndIndex > iIndex) {
                    iIndex = sWhere.indexOf(sWhat, iCheckedIndex);
                }

            } else {
                break;
            }
        }

        return iIndex;
    }

    /**
     * Stores el and its subtree and returns el's position; null gives 0.
     */
    private int addElementRecursively (BaseWebElement el) throws Exception {
        if (el != null) {
            Class c;
            // The element is added before its properties and children, because both need its
            // position.
            int iOwnPos = el.add();

            if (el.htPropertyTypeToProperty != null) {
                BaseWebElementProperty[] arProp = new BaseWebElementProperty[el.htPropertyTypeToProperty.size()];
                int iCounter = 0;

                for (Enumeration e = el.htPropertyTypeToProperty.elements(); e.hasMoreElements(); iCounter++) {
                    arProp[iCounter] = (BaseWebElementProperty) e.nextElement();
                    arProp[iCounter].iWebElementPos = iOwnPos;
                }

                c = webElementPropertyClass;

                if (c == null) {
                    try {
                        c = Class.forName("jalrenix.base.BaseWebElementProperty");
                    } catch (ClassNotFoundException e) {
                        throw new NoClassDefFoundError(e.getMessage());
                    }

                    webElementPropertyClass = c;
                }

                // All properties of one element are added in a single batch call.
                IDatabase.Factory.getDatabase(c).add(arProp);
            }

            if (el.vecChildElements != null) {

                // Children are stored in vector order, each one's subtree before the next sibling.
                for (int i = 0; i < el.vecChildElements.size(); i++) {
                    BaseWebElement curChild = (BaseWebElement) el.vecChildElements.elementAt(i);

                    curChild.iParentPos = iOwnPos;

                    addElementRecursively(curChild);
                }
            }

            return iOwnPos;
        }

        return 0;
    }
}
