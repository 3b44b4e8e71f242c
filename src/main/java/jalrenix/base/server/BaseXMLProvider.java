/*
 * Serves one configured service, taken from BaseXMLServlet.getCurrentService, over the objects of
 * a linked tree item. Searches return CSV, JSON, XML or an HTML list, and add, update and delete
 * calls parse incoming XML or CSV into objects. getService checks the permission for the requested
 * mode, and getAllowedAttributes builds the ordered column list with a descriptor, formatter and
 * parser for each entry. Reads turn request properties into a search hashtable whose "" key holds
 * the prototype used to run the search, then render each found position through getValue and
 * getTextRecursively. Writes go through parseObjects, and then getPos finds existing positions by
 * a unique attribute before the database add, updateArray or delete call.
 */
package jalrenix.base.server;

import sellefen.as.client.ConnectionToServer;
import sellefen.db.client.DatabaseConnection;
import sellefen.db.client.IColumn;
import sellefen.db.client.IDatabase;
import sellefen.util.Compiler;
import sellefen.util.HandledException;
import sellefen.util.JSONElement;
import sellefen.util.VectorOfObjects;

import jalrenix.base.BaseAttribute;
import jalrenix.base.BaseAttributeType;
import jalrenix.base.BaseInitialSettings;
import jalrenix.base.BaseObjectWithChilds;
import jalrenix.base.BaseTreeItem;
import jalrenix.base.BaseXMLService;
import jalrenix.base.BaseXMLServiceAllowedAttributes;
import jalrenix.base.actions.BaseActionAddEdit;
import jalrenix.base.actions.BaseActionSetFilter;

import java.io.File;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * There are no instance fields; the only shared state is the static delimiter and the static
 * descriptor cache in AttributeDescriptor.
 */
public class BaseXMLProvider {
	/**
	 * Mode codes passed to getService, each selecting which permission flag of the service must be
	 * set.
	 */
	private static final byte SEARCH = 0;
	private static final byte ADD = 1;
	private static final byte UPDATE = 2;
	private static final byte DELETE = 3;

	/**
	 * Column separator used for CSV output, for splitting CSV input, and for the empty gaps
	 * getTextRecursively writes for unresolved links; it is fixed once when the class loads.
	 */
	private final static String sTokenDelimiter;
	static {
		String s;
		try {
			s = BaseInitialSettings.getInitialSettings().getExportImportDelimiter();
	    } catch (Exception e) {
	    	// Any failure while reading the initial settings falls back to a tab separator.
	    	s = "\t";
	    }
	    sTokenDelimiter = s;
	}
	
	/**
	 * Creates hashtable with parameter searching
	 * @param prop values for searching
	 * @param iTreeItemPos searching object type
	 * @param arAttr attributes where searching
	 * @param bSilent if false, an exception is thrown for an unknown attribute
	 * @return hashtable for searching
	 * @throws Exception
	 */
	Hashtable getSearchHashtable(Properties prop, int iTreeItemPos, Object[] arAttr, boolean bSilent) throws Exception {
		// Field name to attribute map over the given attributes; attributes without a field name
		// are skipped and so cannot be matched directly by a property key.
		Hashtable htFieldNameWithAttr = new Hashtable();
		for(int i = 0; i < arAttr.length; i++) {
			BaseAttribute curAttr = (BaseAttribute)arAttr[i];
			if(Compiler.isSet(curAttr.sFieldName))
				htFieldNameWithAttr.put(curAttr.sFieldName, curAttr);
		}
		Hashtable ht = new Hashtable();
		// The "" key holds a fresh instance of the searched type; search is later invoked on it,
		// and every nested hashtable follows the same convention.
		BaseObjectWithChilds o = (BaseObjectWithChilds)BaseTreeItem.getTreeItem(iTreeItemPos).getNewClassInstance();
		ht.put("", o);
		String sCriteria = null;
		// Each property is one criterion whose key is a field name. Unmatched keys are tried in
		// order as the two date fields, SYS_CRITERIA, the sort key "sys s", and finally a dotted
		// linked path.
		Enumeration e = prop.keys();
		while(e.hasMoreElements()) {
			String sFieldName = ((String)e.nextElement()).trim();
			String sValue = prop.getProperty(sFieldName).trim();
			BaseAttribute curAttr = (BaseAttribute)htFieldNameWithAttr.get(sFieldName);
			if(curAttr == null) {
				if(sFieldName.equals("iLastChangedDate"))
					curAttr = BaseActionSetFilter.getLastChangedAttribute();
				else if(sFieldName.equals("iCreationDate"))
					curAttr = BaseActionSetFilter.getCreationDateAttribute();
				else if(sFieldName.equals("SYS_CRITERIA")) {
					// Kept aside and stored under "sys c" after the loop, and only when it is
					// non-empty.
					sCriteria = sValue;
					continue;
				} else if(sFieldName.equals("sys s")) {
					// The raw sort value is stored as is. A dotted value also gets one nested
					// hashtable per linked level, so the search can reach the sort field. Example:
					// "customer.address.city" splits into three parts, and the loop creates
					// ht["customer"] and then ht["customer"]["address"].
					ht.put("sys s", sValue);
					String[] arSplited = Compiler.split(sValue, ".");
					if(arSplited.length > 1) {
						Hashtable htForSort = ht;
						curAttr = (BaseAttribute)htFieldNameWithAttr.get(arSplited[0]);
						for(int i = 0; i < arSplited.length - 1; i++) {
							Hashtable htCur = (Hashtable)htForSort.get(arSplited[i]);
							if(htCur == null) {
								htCur = new Hashtable();
								htForSort.put(arSplited[i], htCur);
								// A new level's "" key gets an instance of the type that the
								// current attribute links to.
								htCur.put("", BaseTreeItem.getTreeItem(curAttr.getLinkedAttribute().iTreeItemPos).getNewClassInstance());
							}
							curAttr = curAttr.getLinkedAttribute();
							htForSort = htCur;
						}
					}
					continue;
				} else if(fillLinkedHashtableRecursively(sFieldName, iTreeItemPos, sValue, ht))
					continue;
			}
			// Anything still unresolved raises "Attribute ... not found" unless bSilent is set.
			if(curAttr != null)
				BaseActionSetFilter.fillSearchHashtable(ht, sFieldName, sValue, curAttr, null);
			else if(!bSilent)
				throw new HandledException("Attribute " + sFieldName + " not found");
		}
		if(Compiler.isSet(sCriteria))
			ht.put("sys c", sCriteria);
		return ht;
	}

	/**
	 * Searches data in current object
	 * @return found objects as csv, json or xml
	 */
	public String searchObjects() throws Exception{
		// An empty value string, so only filters added in beforeSearchingObjects narrow the
		// result.
		return searchObjects("");
	}
	
	/**
	 * Searches data in current object
	 * @param sCommaDelimitedSearchValues values delimited by comma for filling hashtable
	 * @return found objects as csv, json or xml
	 */
	public String searchObjects(String sCommaDelimitedSearchValues) throws Exception{
		BaseXMLService service = getService(SEARCH);
		BaseXMLServiceAllowedAttributes[] arAllowedAttr = getAllowedAttributes(service);
		// ConnectionToServer.getProperties splits the comma-delimited pairs into properties.
		// TOP_COUNT is removed so that it is not treated as a field name.
		Properties prop = ConnectionToServer.getProperties(sCommaDelimitedSearchValues, ",");
		String sTopCount = (String)prop.remove("TOP_COUNT");
		Hashtable ht = getSearchHashtable(prop, service.iLinkedTreeItemPos, getAttributes(arAllowedAttr), false);
		beforeSearchingObjects(ht);
		// The search runs on the prototype stored under the "" key and returns table positions.
		int[] arPos = ((BaseObjectWithChilds)ht.get("")).search(ht);
		// Truncates to the first TOP_COUNT positions. Example: 25 hits with TOP_COUNT=10 keep the
		// first 10. A non-numeric value throws NumberFormatException.
		if(Compiler.isSet(sTopCount)) {
			int iTop = Integer.parseInt(sTopCount);
			if(arPos.length > iTop) {
				int[] arTemp = new int[iTop];
				System.arraycopy(arPos, 0, arTemp, 0, iTop);
				arPos = arTemp;
			}
		}
		// CSV wins when both CSV and JSON flags are set; XML is the fallback.
		return service.bIsCSV ? getCSV(arAllowedAttr, arPos) : service.bIsJSON ? getJSON(arAllowedAttr, arPos) : getXML(arAllowedAttr, arPos);
	}

	/**
	 * convert result to json
	 * 
	 * @param arAllowedAttr allowed attributes of service
	 * @param arPos table positions
	 * @return result as json
	 * @throws Exception
	 */
	private String getJSON(BaseXMLServiceAllowedAttributes[] arAllowedAttr, int[] arPos) throws Exception {
		// One JSON element per position, keyed by the label or field name from getFieldName.
		JSONElement[] ar = new JSONElement[arPos.length];
		for(int i = 0; i < arPos.length; i++) {
			ar[i] = new JSONElement();
			for(int j = 0; j < arAllowedAttr.length; j++) {
				ar[i].put(getFieldName(arAllowedAttr[j]), getValue(arAllowedAttr[j], arPos[i]));
			}
		}
		return JSONElement.getJsonString(ar);
	}
	
	/**
	 * convert result to xml
	 * 
	 * @param arAllowedAttr allowed attributes of service
	 * @param arPos table positions
	 * @return result as xml
	 * @throws Exception
	 */
	public String getXML(BaseXMLServiceAllowedAttributes[] arAllowedAttr, int[] arPos) throws Exception {
	    StringBuilder sb = new StringBuilder();
		for(int i = 0; i < arPos.length; i++) {
		    StringBuilder curSb = new StringBuilder();
			for(int j = 0; j < arAllowedAttr.length; j++) {
				String sValue = getValue(arAllowedAttr[j], arPos[i]);
			    curSb.append(Compiler.getXmlElement(getFieldName(arAllowedAttr[j]), sValue));
			}
			// Rows are wrapped as element0, element1 and so on, one per line, with no enclosing
			// root element.
			sb.append(Compiler.getXmlElement("element" + i, curSb.toString()) + Compiler.NEW_LINE);
		}
		return sb.toString();
	}

	/**
	 * @param allowedAttr
	 * @param iPos
	 * @return value of attribute
	 * @throws Exception
	 */
	private String getValue(BaseXMLServiceAllowedAttributes allowedAttr, int iPos) throws Exception {
		// The formatter is either a compiled formula or the anonymous one set up in
		// getAllowedAttributes; without one the value is "". An empty result is replaced by
		// sDefaultValue when that is set.
		String s = allowedAttr.formater != null ? allowedAttr.formater.format(allowedAttr, iPos) : "";
		if(!Compiler.isSet(s) && Compiler.isSet(allowedAttr.sDefaultValue))
			return allowedAttr.sDefaultValue;
		return s;
	}

	/**
	 * attrDesc is stored untyped on the allowed attribute; getAllowedAttributes fills it with an
	 * AttributeDescriptor.
	 */
	private AttributeDescriptor getDesc(BaseXMLServiceAllowedAttributes attr) {
		return (AttributeDescriptor)attr.attrDesc;
	}
	
	/**
	 * @param attr
	 * @return field name of allowed attribute
	 */
	private String getFieldName(BaseXMLServiceAllowedAttributes attr) {
		// The label takes precedence over the field name. parseObjects matches incoming tags and
		// CSV headers by this same name, so output can be fed back in.
		return Compiler.isSet(attr.sLabel) ? attr.sLabel :
			attr.attrDesc != null ? getDesc(attr).attr.sFieldName : null;
	}
	
	/**
	 * convert result to csv
	 * 
	 * @param arAllowedAttr allowed attributes of service
	 * @param arPos table positions
	 * @return result as csv
	 * @throws Exception
	 */
	public String getCSV(BaseXMLServiceAllowedAttributes[] arAllowedAttr, int[] arPos) throws Exception {
	    StringBuilder sb = new StringBuilder();
		String sValue;
	    // Header row: a linked attribute expands into one column per linked display field, up to
	    // four, each prefixed with its own field name. This mirrors the delimiter-joined values
	    // getTextRecursively produces. Example: "customer" linked to name and city gives
	    // "customer.name" and "customer.city".
	    for(int j = 0; j < arAllowedAttr.length; j++) {
	    	if(Compiler.isSet(arAllowedAttr[j].sLabel))
				addCsv(sb, arAllowedAttr[j].sLabel);
			else if(getDesc(arAllowedAttr[j]) != null) {
		    	if(getDesc(arAllowedAttr[j]).attr.iLinkedAttributePos > 0) {
					String sPrefix = getDesc(arAllowedAttr[j]).attr.sFieldName + ".";
					AttributeDescriptor desc = AttributeDescriptor.getDescriptor(getDesc(arAllowedAttr[j]).attr.iLinkedAttributePos);
					addCsv(sb, sPrefix + desc.attr.sFieldName);
			    	if(getDesc(arAllowedAttr[j]).attr.iLinkedSecondAttributePos > 0) {
						desc = AttributeDescriptor.getDescriptor(getDesc(arAllowedAttr[j]).attr.iLinkedSecondAttributePos);
						addCsv(sb, sPrefix + desc.attr.sFieldName);
				    	if(getDesc(arAllowedAttr[j]).attr.iLinkedThirdAttributePos > 0) {
							desc = AttributeDescriptor.getDescriptor(getDesc(arAllowedAttr[j]).attr.iLinkedThirdAttributePos);
							addCsv(sb, sPrefix + desc.attr.sFieldName);
					    	if(getDesc(arAllowedAttr[j]).attr.iLinkedFourthAttributePos > 0) {
								desc = AttributeDescriptor.getDescriptor(getDesc(arAllowedAttr[j]).attr.iLinkedFourthAttributePos);
								addCsv(sb, sPrefix + desc.attr.sFieldName);
					    	}
				    	}
			    	}
				} else
					addCsv(sb, getDesc(arAllowedAttr[j]).attr.sFieldName);
			}
		}
	    sb.append(Compiler.NEW_LINE);
	    // Data rows: line breaks inside values become spaces, and rows are joined with NEW_LINE
	    // without a trailing one.
	    for(int i = 0; i < arPos.length; i++) {
	    	StringBuilder curSb = new StringBuilder();
			for(int j = 0; j < arAllowedAttr.length; j++) {
				sValue = getValue(arAllowedAttr[j], arPos[i]);
				if(Compiler.isSet(sValue)) {
					int iPos = sValue.indexOf('\n');
					if(iPos > 0) {
						char c = sValue.charAt(iPos - 1);
						sValue = Compiler.replace(sValue, "\n", c == ' ' ? "" : " ");
						sValue = Compiler.replace(sValue, "\r", "");
					}
					sValue = Compiler.replace(sValue, "\n", " ");
					sValue = Compiler.replace(sValue, "\r", "");
				}
				// keeps the empty first column when the first value added nothing
				if(j == 1 && curSb.length() == 0)
					sValue = sTokenDelimiter + sValue;
				addCsv(curSb, sValue);
			}
			// The first row follows the header's line break directly, so no empty line appears
			// between them.
			sb.append((i == 0 ? "" : Compiler.NEW_LINE) + curSb.toString());
		}
		return sb.toString();
	}

	/**
	 * Adds the delimiter before every value except when the builder is still empty. Because of
	 * that rule, an empty first value leaves no separator, which the j == 1 step in getCSV
	 * compensates for.
	 */
	public static void addCsv(StringBuilder sb, String sValue) {
		if(Compiler.isSet(sValue))
			sValue = Compiler.replace(sValue, Compiler.NEW_LINE, " ");
		sb.append((sb.length() == 0 ? "" : sTokenDelimiter) + sValue);
	}
	
	/**
	 * Just a method for overriding. Called before objects are searching and alows to add own parameter for filling
	 * hashtable
	 * @param ht hashtable with parameters for searching
	 * @throws Exception
	 */
	protected void beforeSearchingObjects(Hashtable ht) throws Exception {
	}
	
	/**
	 * Fills hashtable key for searching with attribute, which is linked. Field names with more levels
	 * (NextLevelObject.NextNextLevelObject.Attribute) are resolved recursively.
	 * @param sFieldName dotted field name
	 * @param iFirstTreeItemPos tree item position of searched object
	 * @param sValue value for searching
	 * @param ht hashtable with filled values for searching
	 * @return true if the linked attribute was found and filled
	 * @throws Exception
	 */
	private boolean fillLinkedHashtableRecursively(String sFieldName, int iFirstTreeItemPos, String sValue, Hashtable ht) throws Exception {
		// Splits at the first dot only. Example: "customer.address.city" resolves "customer" here
		// and passes "address.city" to the recursion against customer's linked type.
		int iIndexOfPoint = sFieldName.indexOf(".");
		if(iIndexOfPoint > 0) {
			String sSecondFieldName = sFieldName.substring(iIndexOfPoint + 1);
			String sFirstFieldName = sFieldName.substring(0, iIndexOfPoint);
			BaseAttribute firstAttr = BaseAttribute.searchAttribute(iFirstTreeItemPos, sFirstFieldName);
			// Only a linked attribute leads into a nested hashtable; otherwise false is returned
			// and the caller decides whether to throw.
			if(firstAttr != null && firstAttr.iLinkedAttributePos > 0) {
				Hashtable htSecond = new Hashtable();
				int iLinkedTreeItemPos = firstAttr.getLinkedAttribute().iTreeItemPos;
				// The nested level gets its own "" prototype of the linked type, like the
				// top-level hashtable.
				htSecond.put("", BaseTreeItem.getTreeItem(iLinkedTreeItemPos).getNewClassInstance());
				if(sSecondFieldName.indexOf(".") > 0) {
					if(fillLinkedHashtableRecursively(sSecondFieldName, iLinkedTreeItemPos, sValue, htSecond)) {
						// The nested hashtable is attached to ht only when the innermost attribute
						// was found; otherwise it is discarded and false propagates up.
						ht.put(DatabaseConnection.getFreeKey(sFirstFieldName, ht), htSecond);
						return true;
					}
				} else {
					BaseAttribute secondAttr = BaseAttribute.searchAttribute(iLinkedTreeItemPos, sSecondFieldName);
					if(secondAttr != null) {
						BaseActionSetFilter.fillSearchHashtable(htSecond, sSecondFieldName, sValue, secondAttr, null);
						ht.put(DatabaseConnection.getFreeKey(sFirstFieldName, ht), htSecond);
						return true;
					}
				}
			}
		}
		return false;
	}

	public static class AttributeDescriptor {
	
		/**
		 * Process-wide cache from attribute position to descriptor, filled lazily by getDescriptor
		 * and never cleared.
		 */
		private static final Hashtable htAttrPosWithDescriptor = new Hashtable();
		
		public IColumn col;
		public BaseAttribute attr;
		
		/**
		 * col is resolved only when the attribute has a field name; with col left null,
		 * getTextRecursively returns "".
		 */
		private AttributeDescriptor(int iAttributePos) throws Exception {
			attr = BaseAttribute.getAttribute(iAttributePos);
			if(Compiler.isSet(attr.sFieldName))
				col = IDatabase.Factory.getDatabase(BaseTreeItem.getTreeItem(attr.iTreeItemPos).getRepresentedClass()).getColumn(attr.sFieldName);
		}
		
		static AttributeDescriptor getDescriptor(int iAttributePos) throws Exception {
			AttributeDescriptor desc = (AttributeDescriptor) htAttrPosWithDescriptor.get(new Integer(iAttributePos));
			if(desc == null) {
				desc = new AttributeDescriptor(iAttributePos);
				htAttrPosWithDescriptor.put(new Integer(iAttributePos), desc);
			}
			return desc;
		}
	}
	
	/**
	 * For a linked attribute, reads the stored linked position at iPos and renders the linked
	 * object's display fields at that position, recursing through further links. With bIsCSV the
	 * fields are joined by the delimiter; otherwise, once a second field exists, each one is
	 * wrapped in an element named after its field. A single linked field yields bare text.
	 */
	protected String getTextRecursively(AttributeDescriptor desc, int iPos, boolean bIsCSV) throws Exception {
		String sValue = "";
		if(desc.col != null) {
			if(desc.attr.iLinkedAttributePos > 0) {
				// A linked position of zero or less means no linked object is set.
				int iLinkedPos = ((int[])desc.col.getArrayFromPositions(new int[]{iPos}))[0];
				if(iLinkedPos > 0) {
					AttributeDescriptor linkedDesc = AttributeDescriptor.getDescriptor(desc.attr.iLinkedAttributePos);
					sValue = getTextRecursively(linkedDesc, iLinkedPos, bIsCSV);
					if(desc.attr.iLinkedSecondAttributePos > 0) {
						AttributeDescriptor secondLinkedDesc = AttributeDescriptor.getDescriptor(desc.attr.iLinkedSecondAttributePos);
						if(bIsCSV)
							sValue += sTokenDelimiter + getTextRecursively(secondLinkedDesc, iLinkedPos, bIsCSV);
						else
							sValue = Compiler.getXmlElement(linkedDesc.attr.sFieldName, sValue) +
								Compiler.getXmlElement(secondLinkedDesc.attr.sFieldName, getTextRecursively(secondLinkedDesc, iLinkedPos, bIsCSV));
						if(desc.attr.iLinkedThirdAttributePos > 0) {
							AttributeDescriptor thirdLinkedDesc = AttributeDescriptor.getDescriptor(desc.attr.iLinkedThirdAttributePos);
							if(bIsCSV)
								sValue += sTokenDelimiter + getTextRecursively(thirdLinkedDesc, iLinkedPos, bIsCSV);
							else
								sValue += Compiler.getXmlElement(thirdLinkedDesc.attr.sFieldName, getTextRecursively(thirdLinkedDesc, iLinkedPos, bIsCSV));
							if(desc.attr.iLinkedFourthAttributePos > 0) {
								AttributeDescriptor fourthLinkedDesc = AttributeDescriptor.getDescriptor(desc.attr.iLinkedFourthAttributePos);
								if(bIsCSV)
									sValue += sTokenDelimiter + getTextRecursively(fourthLinkedDesc, iLinkedPos, bIsCSV);
								else
									sValue += Compiler.getXmlElement(fourthLinkedDesc.attr.sFieldName, getTextRecursively(fourthLinkedDesc, iLinkedPos, bIsCSV));
							}
						}
					}
				} else if(bIsCSV && BaseXMLServlet.getCurrentService().bIsCSV && desc.attr.iLinkedSecondAttributePos > 0) {
					sValue = sTokenDelimiter;
					if(desc.attr.iLinkedThirdAttributePos > 0) {
						sValue += sTokenDelimiter;
						if(desc.attr.iLinkedFourthAttributePos > 0)
							sValue += sTokenDelimiter;
					}
				}
			} else {
				// The type code selects how the column is read: code 2 reads a float array, code 8
				// reads a double array, and code 9 reads a long array used as milliseconds for a
				// Date. Other codes read the string through getFormatedValue.
				int iTypePos = BaseAttributeType.getAttributeType(desc.attr.iTypePos).byType;
				if(iTypePos == 2) {
					float f = ((float[])desc.col.getArrayFromPositions(new int[]{iPos}))[0];
					sValue = Compiler.formatNumber(f, desc.attr.iFractionDigits);
				} else if(iTypePos == 8) {
					double d = ((double[])desc.col.getArrayFromPositions(new int[]{iPos}))[0];
					sValue = Compiler.formatNumber(d, desc.attr.iFractionDigits);
				} else if(iTypePos == 9) {
					long l = ((long[])desc.col.getArrayFromPositions(new int[]{iPos}))[0];
    				// In the date-time branch the second argument is always true, so only
    				// bIncludeSeconds varies the output.
    				sValue = desc.attr.bIsOnlyDate ? Compiler.formatDate(new Date(l)) :
    					Compiler.formatDateTime(new Date(l), !desc.attr.bIsOnlyDate, desc.attr.bIncludeSeconds);
				} else
					sValue = desc.attr.getFormatedValue(desc.col.getStringFromPosition(iPos));
				// In CSV mode the delimiter and NEW_LINE become spaces so a value cannot split a
				// column or row. Otherwise XML entities are escaped, with & first so the later
				// entities are not escaped twice.
				if(Compiler.isSet(sValue)) {
					if(bIsCSV) {
						sValue = sValue.replace(sTokenDelimiter, " ");
						sValue = sValue.replace(Compiler.NEW_LINE, " ");
					} else {
						sValue = sValue.replace("&", "&amp;");
						sValue = sValue.replace("<", "&lt;");
						sValue = sValue.replace(">", "&gt;");
						sValue = sValue.replace("\"", "&quot;");
						sValue = sValue.replace("\'", "&apos;");
					}
				}
			}
		}
		return sValue;
	}
	
    /**
     * Throws the same "Service not found" for a missing service, a service without a linked tree
     * item, or a mode that is not allowed.
     */
    private BaseXMLService getService(byte byMode) throws Exception {
        BaseXMLService service = BaseXMLServlet.getCurrentService();
        if(service == null || service.iLinkedTreeItemPos <= 0 || !(
        	(byMode == SEARCH && service.bSearchAllowed) ||
        	(byMode == ADD && service.bAddAllowed) ||
        	(byMode == UPDATE && service.bUpdateAllowed) ||
        	(byMode == DELETE && service.bDeleteAllowed)
        ))
            throw new HandledException("Service not found");
        return service;
    }
    
	/**
	 * Keeps only entries that have a descriptor, in their original order, so indexes can differ
	 * from arAllowedAttr; getHtmlList uses a separate counter for that.
	 */
	private BaseAttribute[] getAttributes(BaseXMLServiceAllowedAttributes[] arAllowedAttr) {
		VectorOfObjects vec = new VectorOfObjects();
		for(int i = 0; i < arAllowedAttr.length; i++) {
			if(getDesc(arAllowedAttr[i]) != null)
				vec.addElement(getDesc(arAllowedAttr[i]).attr);
		}
		BaseAttribute[] ar = new BaseAttribute[vec.size()];
		System.arraycopy(vec.getArray(), 0, ar, 0, ar.length);
		return ar;
	}

	/**
	 * Uses the entries configured for the service when there are any. Otherwise it creates unsaved
	 * entries for every attribute of the linked tree item that has a field name. Each entry then
	 * receives a descriptor, a formatter and a parser.
	 */
	public BaseXMLServiceAllowedAttributes[] getAllowedAttributes(BaseXMLService service) throws Exception {
		BaseXMLServiceAllowedAttributes allowedAttr = new BaseXMLServiceAllowedAttributes();
		allowedAttr.iXmlServicePos = service.getId();
		final int[] arAllowedAttrPos = allowedAttr.search("", "iOrder");
		Object[] arAllowedAttr;
		if(arAllowedAttrPos.length <= 0) {
			int[] arAttrPos = BaseActionAddEdit.getAllAttributePos(service.iLinkedTreeItemPos);
			Object[] arAttr = new BaseAttribute().getObjects(arAttrPos);
			VectorOfObjects vec = new VectorOfObjects();
			for(int i = 0; i < arAttrPos.length; i++) {
				if(Compiler.isSet(((BaseAttribute)arAttr[i]).sFieldName)) {
					allowedAttr = new BaseXMLServiceAllowedAttributes();
					allowedAttr.iAttributePos = arAttrPos[i];
					allowedAttr.iXmlServicePos = service.getId();
					vec.addElement(allowedAttr);
				}
			}
			arAllowedAttr = vec.getArray();
		} else
			arAllowedAttr = allowedAttr.getObjects(arAllowedAttrPos);
		if(arAllowedAttr.length > 0) {
			BaseXMLServiceAllowedAttributes[] ar = new BaseXMLServiceAllowedAttributes[arAllowedAttr.length];
			System.arraycopy(arAllowedAttr, 0, ar, 0, ar.length);
			for(int i = 0; i < ar.length; i++) {
				allowedAttr = ar[i];
				final BaseXMLServiceAllowedAttributes finAllowedAttr = allowedAttr;
				// Only the descriptor assignment depends on iAttributePos; the formatter and
				// parser choices below run for every entry.
				if(allowedAttr.iAttributePos > 0)
					allowedAttr.attrDesc = AttributeDescriptor.getDescriptor(allowedAttr.iAttributePos);
					// When custom formatter code is set, the compiled formula for this entry id is
					// used; otherwise rendering goes through getTextRecursively.
					if(Compiler.isSet(allowedAttr.sFormatterCode))
						allowedAttr.formater = BaseXMLServiceAllowedAttributes.getFormula(allowedAttr.getId());
					else if(getDesc(allowedAttr) != null)
						allowedAttr.formater = new BaseXMLServiceAllowedAttributes.IBaseXMLServiceAllowedAttributes() {
							public void parse(Object allowedAttr, String s, Object o) throws Exception {}
							public String format(Object allowedAttr, int iPos) throws Exception {
								// Passes true for both CSV and JSON services, so JSON values get
								// the CSV clean-up rather than XML escaping.
								return getTextRecursively(getDesc(finAllowedAttr), iPos, service.bIsCSV || service.bIsJSON);
							}
						};
					if(Compiler.isSet(allowedAttr.sParserCode))
						allowedAttr.parser = BaseXMLServiceAllowedAttributes.getFormula(allowedAttr.getId());
					else if(getDesc(allowedAttr) != null)
						allowedAttr.parser = new BaseXMLServiceAllowedAttributes.IBaseXMLServiceAllowedAttributes() {
							// Linked attributes turn the incoming text into the linked object's
							// position via getLinkedPos and store it as number text. The two date
							// fields are never written from input.
							public void parse(Object allowedAttr, String s, Object o) throws Exception {
								BaseAttribute attr = getDesc(finAllowedAttr).attr;
								if(attr.iLinkedAttributePos > 0) {
									int iId = attr.getLinkedPos(s.trim());
									s = "" + iId;
								}
																		
								if(attr.sFieldName == null || (!attr.sFieldName.equals("iLastChangedDate") && !attr.sFieldName.equals("iCreationDate")))
									attr.setValueFromText(o, s);
							}

							// This object only parses; format returns null and is not used as the
							// formatter.
							public String format(Object allowedAttr, int iPos) throws Exception {
								return null;
							}
						};
			}
			return ar;
		} else
			throw new HandledException("No attributes found");
	}

	/**
	 * Adds object from xml. Xml must the same format, as xml from searching of objects.
	 * @param sXML xml with data for add
	 * @return created position of object
	 */
	public int[] addObject(String sXML) throws Exception {
		BaseXMLService serv = getService(ADD);
		// Every parsed object is added; the returned positions come from the database add call.
		BaseObjectWithChilds[] ar = parseObjects(sXML, serv);
		return addIntern(ar);
	}
	
	private int[] addIntern(Object[] ar) throws Exception {
		// The database is chosen by the first object's class; parseObjects creates all objects
		// from one class.
		if(ar.length > 0)
			return IDatabase.Factory.getDatabase(ar[0].getClass()).add(ar);
		return new int[0];
	}

	/**
	 * Updates object from xml. Notice: to xml have to be fill unique value of object (unique value of first unique attribute).
	 * If no unique attribute is filled, error "No unique key filled" is raised.
	 * @param sXML xml with data
	 * @return positions of updated objects, 0 where no existing object was found
	 */
	public int[] updateObject(String sXML) throws Exception {
		// Collects attribute to raw text for every field seen in the input; used to find the
		// unique key and to build the update column list.
		Hashtable htFilledAttr = new Hashtable();
		BaseXMLService serv = getService(UPDATE);
		BaseObjectWithChilds[] ar = parseObjects(sXML, serv, htFilledAttr);
		int[] arPos = getPos(ar, htFilledAttr);
		// getPos removes the unique attribute from htFilledAttr, so the key itself is not listed
		// as an updated column.
		updateIntern(htFilledAttr, ar, arPos);
		return arPos;
	}

	private void updateIntern(Hashtable htFilledAttr, BaseObjectWithChilds[] ar, int[] arPos) throws Exception {
		if(ar.length > 0) {
			// Builds a comma list with a trailing comma, in Hashtable enumeration order.
			String sAttrNames = "";
			Enumeration en = htFilledAttr.keys();
			while(en.hasMoreElements())
				sAttrNames += ((BaseAttribute)en.nextElement()).sFieldName + ",";
			IDatabase.Factory.getDatabase(ar[0].getClass()).updateArray(ar, arPos, sAttrNames);
		}
	}

	/**
	 * Updates objects found by their unique key and adds the objects which do not exist yet.
	 * Both update and add must be allowed for the service.
	 * @param sXML xml with data
	 * @return positions of added objects
	 */
	public int[] addOrUpdateObject(String sXML) throws Exception {
		Hashtable htFilledAttr = new Hashtable();
		BaseXMLService updServ = getService(UPDATE);
		// The result is discarded; the call only verifies that adding is allowed before anything
		// is written.
		getService(ADD);
		BaseObjectWithChilds[] ar = parseObjects(sXML, updServ, htFilledAttr);
		int[] arPos = getPos(ar, htFilledAttr);
		updateIntern(htFilledAttr, ar, arPos);
		VectorOfObjects vecObjectsToAdd = new VectorOfObjects();
		// Example: positions [12, 0, 0] update the object at 12 and add the other two; only the
		// two new positions are returned.
		for(int i = 0; i < arPos.length; i++)
			if(arPos[i] == 0) // no existing item found
				vecObjectsToAdd.addElement(ar[i]);
		return addIntern(vecObjectsToAdd.getArray());
	}
	
	/**
	 * Picks the first enumerated unique attribute with non-empty text; Hashtable order is
	 * unspecified, so with several filled unique attributes the choice is not fixed. A linked
	 * second unique attribute narrows the matches through mergePositions.
	 */
	private int[] getPos(BaseObjectWithChilds[] arObjects, Hashtable htFilledAttr) throws Exception {
		BaseAttribute uniqueAttr = null, secondUniqueAttr = null;
		for(Enumeration en = htFilledAttr.keys(); en.hasMoreElements(); ) {
			BaseAttribute attr = (BaseAttribute)en.nextElement();
			if(attr.bIsUnique && htFilledAttr.get(attr).toString().length() > 0) {
				uniqueAttr = attr;
				if(uniqueAttr.iUniqueLinkedAttributePos > 0)
					secondUniqueAttr = BaseAttribute.getAttribute(uniqueAttr.iUniqueLinkedAttributePos);
				htFilledAttr.remove(attr);
				break;
			}
		}
		if(uniqueAttr == null)
			throw new HandledException("No unique key filled");
		IDatabase db = IDatabase.Factory.getDatabase(arObjects[0].getClass());
		IColumn colUnique = db.getColumn(uniqueAttr.sFieldName);
		IColumn colSecondUnique = secondUniqueAttr != null ? db.getColumn(secondUniqueAttr.sFieldName) : null;
		int[] arPosToReturn = new int[arObjects.length];
		for(int i = 0; i < arObjects.length; i++) {
			// The key value is read back from the parsed object and searched with "="; when
			// several positions match, the first is used.
			int[] arIds = colUnique.searchPositions(colUnique.readArrayFromObjects(new Object[]{arObjects[i]}), "=");
			if(secondUniqueAttr != null)
				arIds = db.mergePositions(arIds, colSecondUnique.searchPositions(colSecondUnique.readArrayFromObjects(new Object[]{arObjects[i]}),
					"="), false);
			if(arIds.length > 0) // positive value means, existing item
				arPosToReturn[i] = arIds[0];
		}
		return arPosToReturn;
	}

	/**
	 * Deletes objects.
	 * @param sXML xml with unique key of object
	 */
	public void deleteObject(String sXML) throws Exception {
		Hashtable htFilledAttr = new Hashtable();
		BaseXMLService serv = getService(DELETE);
		BaseObjectWithChilds[] ar = parseObjects(sXML, serv, htFilledAttr);
		int[] arPos = getPos(ar, htFilledAttr);
		IDatabase.Factory.getDatabase(ar[0].getClass()).delete(arPos);
	}

	/**
	 * Parses xml or csv with data to array of objects represented in it
	 * @param s xml or csv with data
	 * @param service xml service
	 * @return array of created objects
	 */
	public BaseObjectWithChilds[] parseObjects(String s, BaseXMLService service) throws Exception {
		// The filled-attribute information is discarded here.
		return parseObjects(s, service, new Hashtable());
	}
	
	/**
	 * Parses xml or csv with data to array of objects represented in it
	 * @param s xml or csv with data
	 * @param service xml service
	 * @param htFilledAttr hashtable into which is written filled attributes
	 * @return array of created objects
	 */
	private BaseObjectWithChilds[] parseObjects(String s, BaseXMLService service, Hashtable htFilledAttr) throws Exception {
		// Unset input returns an empty array without loading the service attributes.
		if(Compiler.isSet(s)) {
			Hashtable htFieldNameWithAllowedAttr = new Hashtable();
			BaseXMLServiceAllowedAttributes[] arAllowedAttr = getAllowedAttributes(service);
			for(int i = 0; i < arAllowedAttr.length; i++) {
				// Only entries with a parser are kept, keyed by the same names getFieldName gives
				// the output.
				if(arAllowedAttr[i].parser != null)
					htFieldNameWithAllowedAttr.put(getFieldName(arAllowedAttr[i]), arAllowedAttr[i]);
			}
			Object o;
			VectorOfObjects vecObjects = new VectorOfObjects();
			Class cl =  BaseTreeItem.getTreeItem(service.iLinkedTreeItemPos).getRepresentedClass();
			if(service.bIsCSV) {
				// Line delimiter detection: CRLF, else LF, else "|". StringTokenizer treats each
				// character as a separator and skips empty tokens, so blank lines and the CR/LF
				// pair produce no empty rows.
				String sLineDelimiter = "\r\n";
				if(s.indexOf(sLineDelimiter) == -1) {
					sLineDelimiter = "\n";
					if(s.indexOf(sLineDelimiter) == -1)
						sLineDelimiter = "|";
				}
				StringTokenizer st = new StringTokenizer(s, sLineDelimiter);
				// The first token is the header; names without a matching entry map to null, and
				// their columns are ignored.
				String[] arHeaderNames = Compiler.split(st.nextToken(), sTokenDelimiter);
				BaseXMLServiceAllowedAttributes[] arAllowedAttr1 = new BaseXMLServiceAllowedAttributes[arHeaderNames.length];
				for(int i = 0; i < arAllowedAttr1.length; i++)
					arAllowedAttr1[i] = (BaseXMLServiceAllowedAttributes)htFieldNameWithAllowedAttr.get(arHeaderNames[i]);
				int iLineCounter = 1;
				while(st.hasMoreElements()) {
					String sCurLine = st.nextToken();
					iLineCounter++;
					try {
						String[] arValues = Compiler.split(sCurLine, sTokenDelimiter);
						if(arValues.length > 0) {
							o = cl.newInstance();
							for(int i = 0; i < arValues.length; i++)
								if(arAllowedAttr1[i] != null)
									fillAttribute(o, htFilledAttr, arValues[i], arAllowedAttr1[i]);
									
							vecObjects.addElement(o);
						}
					} catch(Exception ex) {
						throw new HandledException("Line " + iLineCounter + ": " + sCurLine + Compiler.NEW_LINE + ex.toString());
					}
				}
			} else {
				Hashtable htParsedXml = parseXML(s);
				fillValuesRecursively(htFieldNameWithAllowedAttr, htParsedXml, vecObjects, cl, htFilledAttr);
			}
			// Input that is set but yields no object is rejected.
			if(vecObjects.size() == 0)
				throw new HandledException("Missing string for creation of objects");
			
			BaseObjectWithChilds[] ar = new BaseObjectWithChilds[vecObjects.size()];
			System.arraycopy(vecObjects.getArray(), 0, ar, 0, ar.length);
			return ar;
		}
		return new BaseObjectWithChilds[0];
	}

	/**
	 * filling in an attribute
	 * 
	 * @param o object instance
	 * @param htFilledAttr fill attributes
	 * @param sValue value to fill
	 * @param allowedAttr some attribute allowed to fill
	 * @throws Exception
	 */
	protected void fillAttribute(Object o, Hashtable htFilledAttr, String sValue, BaseXMLServiceAllowedAttributes allowedAttr) throws Exception {
		// Blank values are not parsed, so the field keeps its default, yet they are still recorded
		// with their raw text; getPos skips unique attributes whose text is empty. A repeated
		// attribute overwrites the earlier text.
		if(sValue.trim().length() > 0 && allowedAttr.parser != null)
			allowedAttr.parser.parse(allowedAttr, sValue, o);
		if(getDesc(allowedAttr) != null)
			htFilledAttr.put(getDesc(allowedAttr).attr, sValue);
	}
	
	/**
	 * Creates at most one object per hashtable level, on the first matching key. Unmatched values
	 * containing "</" are parsed as nested XML, and each nested level yields its own object.
	 * Example: element0 and element1 each recurse into one object. Object order follows Hashtable
	 * enumeration, not document order.
	 */
	private void fillValuesRecursively(Hashtable htFieldNameWithAllowedAttr, Hashtable htParsedXml, VectorOfObjects vecObjects, Class cl, Hashtable htFilledAttr)
		throws Exception {
		Object o = null;
		for(Enumeration en = htParsedXml.keys(); en.hasMoreElements();) {
			String sKey = (String)en.nextElement();
			String sValue = (String)htParsedXml.get(sKey);
			if(sKey.trim().length() > 0) {
				BaseXMLServiceAllowedAttributes alloweAttr = (BaseXMLServiceAllowedAttributes)htFieldNameWithAllowedAttr.get(sKey);
				if(alloweAttr != null) {
					if(o == null) {
						o = cl.newInstance();
						vecObjects.addElement(o);
					}
					fillAttribute(o, htFilledAttr, sValue, alloweAttr);
				} else if(sValue.indexOf("</") > -1)
					fillValuesRecursively(htFieldNameWithAllowedAttr, parseXML(sValue), vecObjects, cl, htFilledAttr);
			}
		}
	}
	
	/**
	 * Flat scanner: the text between '<' and the next '>' becomes the key verbatim, and the text
	 * up to the first matching closing tag becomes the value. Nested elements stay inside the
	 * value string. Example: "<a>1</a><b>2</b>" gives {a=1, b=2}. Repeated keys overwrite earlier
	 * ones.
	 */
	public Hashtable parseXML(String sXml) throws Exception {
		Hashtable ht = new Hashtable();
		int iEndOpenIndex = -1;
		while(iEndOpenIndex + 1 < sXml.length()) {
			int iStartOpenIndex = sXml.indexOf('<', iEndOpenIndex + 1);
			if(iStartOpenIndex <= -1) // no further tag
				break;
			int iStartCloseIndex = sXml.indexOf('>', iStartOpenIndex);
			if(iStartCloseIndex == -1)
				throw new HandledException("Missing '>' for '" + sXml.substring(iStartOpenIndex, Math.min(sXml.length(), iStartOpenIndex + 20)) + "'");
			String sKey = sXml.substring(iStartOpenIndex + 1, iStartCloseIndex);
			String sClosingTag = "</" + sKey + ">";
			// The next search starts after this closing tag's '<', so the scan resumes at the
			// following sibling element.
			iEndOpenIndex = sXml.indexOf(sClosingTag, iStartCloseIndex + 1);
			if(iEndOpenIndex == -1)
				throw new HandledException("Missing closing tag " + sClosingTag);
			ht.put(sKey, sXml.substring(iStartCloseIndex + 1, iEndOpenIndex));
		}
		return ht;
	}

	/**
	 * Generates HTML with list of searched objects
	 * @return html in bytes
	 */
	public byte[] getHtmlList() throws Exception{
		return getHtmlList("");
	}
	
	/**
	 * Generates HTML with list of searched objects
	 * @param sCommaDelimitedSearchValues searched values delimited by comma
	 * @return html in bytes
	 */
	public byte[] getHtmlList(String sCommaDelimitedSearchValues) throws Exception{
		BaseXMLService service = getService(SEARCH);
		// Requires both the search permission and bHTMLAllowed.
		if(service.bHTMLAllowed) {
			Properties prop = ConnectionToServer.getProperties(sCommaDelimitedSearchValues, ",");
			BaseXMLServiceAllowedAttributes[] arAllowedAttr = getAllowedAttributes(service);
			BaseAttribute[] arAttr = getAttributes(arAllowedAttr);
			StringBuilder sbTitle = new StringBuilder();
			StringBuilder sbFilter = new StringBuilder();
			boolean bFiltered = false;
			String sStyle;
			int iWidth;
			String[] arTdParam = new String[arAttr.length];
			String sSortBy = prop.getProperty("sys s", "");
			for(int i = 0; i < arAttr.length; i++) {
				BaseAttribute attr = arAttr[i];
				// Width units are scaled by ten into pixels. Example: width 15 gives max-width
				// 150px. Right alignment applies only from the second column.
				iWidth = attr.iWidthInList > 0 ? attr.iWidthInList : attr.iWidth;
				sStyle = "max-width: " + (iWidth * 10) + "px;"
						+ ((attr.isRightAligned() && i > 0) ? "text-align: right;" : "");
				arTdParam[i] = "style='" + sStyle + "'";
				// A linked attribute sorts by its first linked field, e.g. "customer.name",
				// matching the dotted "sys s" handling in getSearchHashtable.
				String sCurSortBy = attr.sFieldName +
						(attr.iLinkedAttributePos > 0 ? "." + attr.getLinkedAttribute().sFieldName : "");
				// The active column is shown in red, and clicking it toggles the sort key between
				// the plain name and the name with "!" appended.
				sbTitle.append(Compiler.getXmlElement("td", attr.sLabel, "style='" + sStyle + "cursor: pointer"
						+ ((sSortBy.equals(sCurSortBy) || 
								sSortBy.equals(sCurSortBy + "!")) ? "; color: red" : "")
						+ "' onclick=\"search('" + sCurSortBy + (sCurSortBy.equals(sSortBy) ? "!" : "") + "');\""));

				String sValue = prop.getProperty(attr.sFieldName);
				bFiltered = bFiltered || Compiler.isSet(sValue);
				// the filter value comes from the request and is written into an html attribute
				String sEscapedValue = Compiler.isSet(sValue)
						? sValue.replace("&", "&amp;").replace("'", "&#39;").replace("<", "&lt;") : sValue;
				sbFilter.append(Compiler.getXmlElement("td",
					"<input type='text'" + (Compiler.isSet(sValue) ? " value='" + sEscapedValue + "'" : "") + " name='" + attr.sFieldName
					+ "' style='" + sStyle + "width: " + iWidth + "'"
						+ " width: " + iWidth + "'>"));
			}
			StringBuilder sbRows = new StringBuilder();
			Hashtable ht = getSearchHashtable(prop, service.iLinkedTreeItemPos, arAttr, false);
			beforeSearchingObjects(ht);
			int[] arPos = ((BaseObjectWithChilds)ht.get("")).search(ht);
			for(int i = 0; i < arPos.length; i++) {
				StringBuilder curSb = new StringBuilder();
				// k advances only for entries with a descriptor, keeping it aligned with arTdParam
				// built from getAttributes.
				for(int j = 0, k = 0; j < arAllowedAttr.length; j++) {
					if(getDesc(arAllowedAttr[j]) == null)
						continue;
					String sValue = getValue(arAllowedAttr[j], arPos[i]);
					curSb.append(Compiler.getXmlElement("td", sValue, arTdParam[k++]));
				}
				sbRows.append(Compiler.getXmlElement("tr", curSb.toString()) + Compiler.NEW_LINE);
			}
			String sTitle = arPos.length + " " + BaseTreeItem.getTreeItem(service.iLinkedTreeItemPos).sName + (bFiltered ? " (filtered)" : "");
			// The template is read from "template/list.html" beside the class path of the runtime
			// class, so a subclass resolves it relative to its own location.
			String sFileName = Compiler.getParentFolder(Compiler.getClassPath(getClass().getName())) + "template" +
				File.separatorChar + "list.html";
			String sTemplate = new String(Compiler.readFile(sFileName));
			sTemplate = Compiler.replace(sTemplate, "%title", sTitle);
			// The sort key comes from the request and is placed inside a quoted script string, so
			// escapeJsString is applied first.
			sTemplate = Compiler.replace(sTemplate, "%sortby", "'" + escapeJsString(sSortBy) + "'");
			sTemplate = Compiler.replace(sTemplate, "%table", Compiler.getXmlElement("tr", sbTitle.toString()) + Compiler.NEW_LINE +
				Compiler.getXmlElement("form", Compiler.getXmlElement("tr", sbFilter.toString()) +
				"<input type='submit' style='width: 0px; height: 0px; opacity: 0;' />",
				"method='post' target='_self' onSubmit='return search(sSortBy);'") + Compiler.NEW_LINE + sbRows.toString());
			return sTemplate.getBytes("utf8");
		} else
			throw new HandledException("Html not allowed");
	}

	private static String escapeJsString(String s) {
		StringBuilder sb = new StringBuilder(s.length());
		for(char c : s.toCharArray()) {
			if(c == '\\' || c == '\'' || c == '"' || c == '<' || c == '>' || c == '&' || c < 0x20 || c == 0x2028 || c == 0x2029)
				sb.append('\\').append('u').append(String.format("%04x", (int)c));
			else
				sb.append(c);
		}
		return sb.toString();
	}
	
}
