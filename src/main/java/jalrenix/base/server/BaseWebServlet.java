/*
 * Turns a tree of web elements stored in an element database and a property database into indented
 * HTML text, or returns raw attachment bytes. handleRequest parses the request and then either
 * resolves an attachment or loads an element with getWebElement and renders it through getHtml and
 * getHtmlRecursively. getWebElement rebuilds two static index tables only when a database's
 * last-changed stamp differs from the stored one; one maps parents to child positions and the
 * other maps elements to property positions. It then calls fillElementRecursively, which expands
 * templates, properties and children. Rendering reads the property tables and child vectors set
 * during that fill, so getWebElement must run first.
 */
package jalrenix.base.server;

import sellefen.as.client.ConnectionToServer;
import sellefen.as.client.IServlet;
import sellefen.as.server.SocketProcessor;
import sellefen.db.client.IDatabase;
import sellefen.gui.GuiContainer;
import sellefen.gui.IGuiContainer;
import sellefen.util.Compiler;
import sellefen.util.HandledException;
import sellefen.util.VectorOfObjects;

import jalrenix.base.BaseAttribute;
import jalrenix.base.BaseObjectWithChilds;
import jalrenix.base.BaseTreeItem;
import jalrenix.base.BaseWebElement;
import jalrenix.base.BaseWebElementProperty;
import jalrenix.base.BaseWebElementType;
import jalrenix.base.BaseWebPropertyType;
import jalrenix.base.actions.BaseActionShowTree;
import jalrenix.base.client.BaseExplorer;

import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

/**
 * Servlet to render BaseWebElement tree to html/text
 *
 */
public final class BaseWebServlet
implements IServlet
{
	/** Servlet name, used as the path of generated links */
	public static final String WEB = "web";
	/**
	 * Request key naming the object whose attribute values fill the element text, property values
	 * and generated links.
	 */
	public static final String OBJECT_ID = "object_id";
	/**
	 * Request key carrying a property id whose attachment bytes are returned instead of HTML.
	 */
	private static final String ATTACHMENT = "attachment";
	/**
	 * Request key with the language used for translation and carried into generated links.
	 */
	public static final String LANGUAGE = "language";
	
	/**
	 * Opened once in the static block; both stay null if opening failed.
	 */
	private static IDatabase dbElement, dbProperty;
	/* Used for optimization: 
	first index is parent position, second child positions (or null for each stored BaseWebElement) */
	private static int[][] arIndexToChildPos;
	/* Used for optimization: 
	first index is web element position, second its property positions (or null for each stored BaseWebElement) */
	private static int[][] arIndexToPropertyPos;
	/**
	 * Last-changed stamps of the element and property databases when the index tables were last
	 * built; they start at zero and are compared with getLastChanged to decide whether to rebuild.
	 */
	private static long lLastElementDbChanged, lLastPropertyDbChanged;
	
	/**
	 * Static constructor initializes databases
	 */
	static
	{
		// Failures are only reported through showStatus, so the class still loads even when the
		// databases could not be opened.
		try
		{
			dbElement = IDatabase.Factory.getDatabase(BaseWebElement.class);
			dbProperty = IDatabase.Factory.getDatabase(BaseWebElementProperty.class);
		}
		catch(Exception ex)
		{
			BaseExplorer.showStatus(ex);
		}
	}

	/////////////////////////////////////////////////////////////////////////////		
	// Main interface methods
	/////////////////////////////////////////////////////////////////////////////
	/**
	 * Process servlet request in a form:
	 * <p>
	 * "web?element_id=[elementid][&object_id=[objectid]][&language=[language]]"
	 * or "web?attachment=[propertyid][&object_id=[objectid]]".
	 * </p>
	 */
	public byte[] handleRequest(byte[] post)
	throws Exception
	{
		// Decoded with the platform default charset.
		String sRequest = new String(post);
		Properties requestProp = ConnectionToServer.getRequestProperties(sRequest);
		// A missing object_id means 0, that is no object; a non-numeric value throws
		// NumberFormatException.
		int iObjectId = (requestProp.containsKey(OBJECT_ID) 
				? Integer.parseInt(requestProp.getProperty(OBJECT_ID)) 
				: 0);
		//use attachment from web element else attachment from Attribute
		String sAttachment = requestProp.getProperty(ATTACHMENT);
		// Attachment requests bypass element rendering entirely.
		if(Compiler.isSet(sAttachment))
		{
			int iAttachmentPropPos = Integer.parseInt(sAttachment);
			BaseWebElementProperty prop = 
				BaseWebElementProperty.getBaseWebElementProperty(iAttachmentPropPos);
			BaseObjectWithChilds oWithAttachment = prop;
			String sFieldName = "sAttachment";
			// A property bound to an attribute reads the attachment from that attribute's field on
			// the object, loaded through the tree item class and the object id; otherwise the
			// property's own sAttachment field is used.
			if(prop.iAttributePos > 0)
			{
				BaseAttribute attr = BaseAttribute.getAttribute(prop.iAttributePos);
				oWithAttachment = ((BaseObjectWithChilds)
					BaseTreeItem.getTreeItem(attr.iTreeItemPos).
					getNewClassInstance()).
					getObject(iObjectId);
				sFieldName = attr.sFieldName;
			}
			byte[] arAttachmentBytes = oWithAttachment.getAttachmentBytes(sFieldName);
			// A missing attachment yields an empty array rather than null.
			if(arAttachmentBytes != null)
			{
				SocketProcessor.guessContentType(prop.sAttachment);
				return arAttachmentBytes;
			}
			return new byte[0];
		}
		// Otherwise the element id comes from element_id or from the first numeric key.
		BaseWebElement el = getWebElement(getRequestElementPos(requestProp));
		String sHtml = this.getHtml(requestProp, el, iObjectId);
		return sHtml.getBytes("UTF-8");
	}
	
	public byte[] getHtmlBytes(int iWebElementPos)
	throws Exception
	{
		return getHtml(iWebElementPos).getBytes("utf-8");
	}
	
	public String getHtml(int iWebElementPos)
	throws Exception
	{
		// Object id 0 renders without object data.
		return getHtml(iWebElementPos, 0);
	}
	
	public String getHtml(int iWebElementPos, int iObjectId)
	throws Exception
	{
		// The request holds only the element id, so links without their own target point back to
		// this element.
		Properties requestProp = new Properties();
		requestProp.setProperty(BaseWebElement.ELEMENT_ID, "" + iWebElementPos);
		return getHtml(requestProp, getWebElement(iWebElementPos), iObjectId);
	}
	
	public String getHtml(int iWebElementPos, String sRequestProperties)
	throws Exception
	{
		return getHtml(
			ConnectionToServer.getRequestProperties(sRequestProperties), 
			getWebElement(iWebElementPos),
			0);
	}
	
	public String getHtml(Properties requestProp, BaseWebElement el, int iObjectId)
	throws Exception
	{
		String sLanguage = requestProp.getProperty(LANGUAGE);
		Object o = null;
		// An object is loaded only for a positive id and only when some element in the tree has an
		// attribute, whose tree item supplies the class to instantiate.
		if(iObjectId > 0)
		{
			int iTreeItemPos = getTreeItemIdRecursively(el);
			if(iTreeItemPos > 0)
			{
				BaseTreeItem ti = BaseTreeItem.getTreeItem(iTreeItemPos);
				o = ((BaseObjectWithChilds)ti.getNewClassInstance()).getObject(iObjectId);
			}
		}
		// Rendering starts with no indentation and with translation enabled.
		return getHtmlRecursively(
			el, 
			"",
			o,
			sLanguage,
			getContainerForTranslation(sLanguage),
			false,
			requestProp);
	}
	
	/**
	 * Create web element from database
	 */
	public BaseWebElement getWebElement(int iElementId)
	throws Exception
	{
		// An unknown id falls through to HandledException.
		if(dbElement.isPositionExisting(iElementId))
		{
			boolean bElementChanged = (lLastElementDbChanged != dbElement.getLastChanged());
			//initialize static fields
			if(bElementChanged)
			{
				// Sized by getMaxSize so positions index the array directly; parents without
				// children stay null.
				arIndexToChildPos = new int[dbElement.getMaxSize()][];
				int[] arElementPos = dbElement.getSortedPositions(
					dbElement.getExistingPositions(), 
					"iOrder,iParentPos");
				int[] arParentPos = (int[])dbElement.getArrayFromPositions(
					"iParentPos",
					arElementPos);
				// Cuts arElementPos into runs of equal parent position, each closed at the last
				// index or where the next parent differs. For example, parents [1,1,4] with
				// elements [5,6,7] give arIndexToChildPos[1]={5,6} and arIndexToChildPos[4]={7}.
				// An empty database leaves every entry null.
				int iStartIndex = 0;
				for(int i = 0; i < arElementPos.length; i++)
				{
					if(i == arElementPos.length - 1 || arParentPos[i] != arParentPos[i + 1])
					{
						arIndexToChildPos[arParentPos[i]] = new int[i - iStartIndex + 1];
						System.arraycopy(
							arElementPos, iStartIndex,
							arIndexToChildPos[arParentPos[i]], 0,
							arIndexToChildPos[arParentPos[i]].length);
						iStartIndex = i + 1;
					}
				}
				lLastElementDbChanged = dbElement.getLastChanged();
			}
			// A rebuild of the element table forces this one too, because its size also follows
			// the element database's max size.
			if(bElementChanged || lLastPropertyDbChanged != dbProperty.getLastChanged())
			{
				arIndexToPropertyPos = new int[dbElement.getMaxSize()][];
				// Sorting by iWebElementPos keeps each element's properties adjacent for the same
				// run cutting as above.
				int[] arPropertyPos = dbProperty.getSortedPositions(
					dbProperty.getExistingPositions(),
					"iWebElementPos");
				int[] arPropElementPos = (int[])dbProperty.getArrayFromPositions(
					"iWebElementPos",
					arPropertyPos);
				int iStartIndex = 0;
				for(int i = 0; i < arPropertyPos.length; i++)
				{
					if(i == arPropertyPos.length - 1 || arPropElementPos[i] != arPropElementPos[i + 1])
					{
						arIndexToPropertyPos[arPropElementPos[i]] = new int[i - iStartIndex + 1];
						System.arraycopy(
							arPropertyPos, iStartIndex,
							arIndexToPropertyPos[arPropElementPos[i]], 0,
							arIndexToPropertyPos[arPropElementPos[i]].length);
						iStartIndex = i + 1;
					}
				}
				lLastPropertyDbChanged = dbProperty.getLastChanged();
			}
			BaseWebElement el = BaseWebElement.getBaseWebElement(iElementId);
			// Fresh tables on each call, so template bookkeeping never leaks between requests.
			fillElementRecursively(
				el, 
				new Hashtable(), 
				new Hashtable());
			return el;
		}
		throw new HandledException("Web element " + iElementId + " not found");
	}
	
	//element id is given as element_id or else as the first request key
	private int getRequestElementPos(Properties requestProp)
	{
		// element_id wins. Otherwise the first key starting with a digit is used, so "web?12"
		// gives 12. If no key qualifies, sKey is the last key enumerated, or null, and parseInt
		// fails on it.
		String sElementId = requestProp.getProperty(BaseWebElement.ELEMENT_ID);
		String sKey = null;
		Enumeration e = requestProp.keys();
		while(e.hasMoreElements())
		{
			sKey = (String)e.nextElement();
			if(sKey.length() > 0 && Character.isDigit(sKey.charAt(0)))
				break;
		}
		return Integer.parseInt(
			Compiler.isSet(sElementId) 
			? sElementId
			: sKey);
	}
	
	/**
	 * Each call builds a fresh container; a null or empty language leaves it untranslated, and the
	 * language is upper-cased before translation.
	 */
	public static IGuiContainer getContainerForTranslation(String sLanguage)
	{
		IGuiContainer cont = GuiContainer.createContainer();
		if(Compiler.isSet(sLanguage))
		{
			GuiContainer.translateRecursively(cont, sLanguage.toUpperCase(), false);
		}
		return cont;
	}
	
	/**
	 * Fill properties and children of one element from database, expanding templates.
	 * htProhibitedElementPos contains the elements currently being filled,
	 * to detect recursive template references
	 */
	private void fillElementRecursively(BaseWebElement el, 
		Hashtable htUsedElements, 
		Hashtable htProhibitedElementPos)
	throws Exception
	{
		// htUsedElements maps ids to filled elements so a child naming one as its template can
		// find the expanded copy. htProhibitedElementPos holds the ids on the current recursion
		// path and drops them again at the end, so siblings may reuse the same element.
		Integer key = new Integer(el.getId());
		Hashtable htAllowedTemplates = htUsedElements;
		htUsedElements.put(key, el);
		htProhibitedElementPos.put(key, key);
		
		// Template expansion runs only while the property table is unset. A child that already
		// received an expanded template's tables skips it and only adds its own properties and
		// children.
		if(el.htPropertyTypeToProperty == null)
		{
			if (el.iTemplateWebElementPos > 0
				//prevent recursive assignment
				&& el.iTemplateWebElementPos != el.getId())
			{
				BaseWebElement template = 
					BaseWebElement.getBaseWebElement(el.iTemplateWebElementPos);
				//copy template properties and children
				htAllowedTemplates = new Hashtable();
				fillElementRecursively(
					template, 
					htAllowedTemplates, 
					htProhibitedElementPos);
				//copy all allowed templates to currently used templates:
				Object o2;
				Enumeration e = htAllowedTemplates.keys();
				while(e.hasMoreElements())
				{
					o2 = e.nextElement();
					if(!htUsedElements.containsKey(o2))
						htUsedElements.put(o2, htAllowedTemplates.get(o2));
				}
				//copy template attributes and children
				el.vecChildElements = template.vecChildElements;
				el.htPropertyTypeToProperty = template.htPropertyTypeToProperty;
				
				// The element's own non-zero or non-empty values override the template's; code and
				// formula are taken together so the formula matches the code.
				if(el.iWebElementTypePos == 0)
					el.iWebElementTypePos = template.iWebElementTypePos;
				if(el.iAttributePos == 0)
					el.iAttributePos = template.iAttributePos;
				if(!Compiler.isSet(el.sText))
					el.sText = template.sText;
				if(!Compiler.isSet(el.sCode))
				{
					el.sCode = template.sCode;
					el.formula = template.formula;
				}
			}
			else
			{
				el.htPropertyTypeToProperty = new Hashtable();
				el.vecChildElements = new VectorOfObjects();
			}
			
			// A formula is compiled only when the element has code and none was inherited.
			if(Compiler.isSet(el.sCode) && el.formula == null)
			{
				//create formula from element's code
				el.formula = BaseWebElement.getFormula(el.getId());
			}
		}
	
		//set new value for existing property and add missing properties recursively
		fillPropertiesRecursively(el.htPropertyTypeToProperty, el.getId(), new Hashtable());
		
		//set new values for existing children and add missing children
		if(arIndexToChildPos[el.getId()] != null)
		{
			if(el.vecChildElements == null)
				el.vecChildElements = new VectorOfObjects();
			BaseWebElement child;
			Object[] arChilds = dbElement.getObjects(arIndexToChildPos[el.getId()]);
			BaseWebElement[] arExpandedTemplates = new BaseWebElement[arChilds.length];
			// For an element with a template, a child naming a template that was expanded from it
			// is treated as an override of that already-placed element rather than as a new child,
			// unless that element is invisible.
			if(el.iTemplateWebElementPos > 0)
			{
				for(int i = 0; i < arChilds.length; i++)
				{
					child = (BaseWebElement)arChilds[i];
					if(child.iTemplateWebElementPos > 0)
					{
						arExpandedTemplates[i] = (BaseWebElement)htAllowedTemplates.get(
							new Integer(child.iTemplateWebElementPos));
						if(arExpandedTemplates[i] != null && arExpandedTemplates[i].bIsInvisible)
						{
							//invisible template is not expanded, child is added as own element
							arExpandedTemplates[i] = null;
						}
					}
				}
			}
			// Without inherited children, the children are appended in database order; otherwise
			// each is inserted by iOrder among the inherited ones.
			boolean bWasEmpty = el.vecChildElements.size() == 0;
			for(int i = 0; i < arChilds.length; i++)
			{
				child = (BaseWebElement)arChilds[i];
				// Skips any child already on the current path, which would recurse endlessly; it
				// is logged only when the debug depth is positive.
				if(htProhibitedElementPos.containsKey(new Integer(child.getId())))
				{
					if(Compiler.byDebugDepth > 0)
					{
						BaseExplorer.showStatus("Recursive template refference for web element " 
							+ el.iNumber);
					}
					continue;
				}
				if(arExpandedTemplates[i] != null)
				{
					//This is a copy of template with same id, 
					//but properties and children are taken from template:
					child.htPropertyTypeToProperty = arExpandedTemplates[i].htPropertyTypeToProperty;
					child.vecChildElements = arExpandedTemplates[i].vecChildElements;
				}
				//fill grandchildren recursively too
				fillElementRecursively(
					child,
					htUsedElements,
					htProhibitedElementPos);
				if(arExpandedTemplates[i] == null)
				{
					//set child's order:
					if(!bWasEmpty)
					{
						// The index counts the leading children whose iOrder is smaller and stops
						// at the first one that is not. Inherited orders [1,3,5] with a child
						// order of 4 give index 2; an equal order inserts before the existing
						// child.
						int iIndex = 0;
						for(int j = 0; j < el.vecChildElements.size(); j++)
						{
							if(((BaseWebElement)el.vecChildElements.elementAt(j)).iOrder < child.iOrder)
								iIndex++;
							else break;
						}
						el.vecChildElements.insertElement(child, iIndex);
					}
					else el.vecChildElements.addElement(child);
				}
				else
				{
					//copy template's children (already taken), and set different values from web element
					if(child.iWebElementTypePos > 0)
						arExpandedTemplates[i].iWebElementTypePos = child.iWebElementTypePos;
					arExpandedTemplates[i].bIsInvisible = child.bIsInvisible;
					if(Compiler.isSet(child.sText))
						arExpandedTemplates[i].sText = child.sText;
					if(child.iAttributePos > 0)
						arExpandedTemplates[i].iAttributePos = child.iAttributePos;
					if(Compiler.isSet(child.sCode))
					{
						arExpandedTemplates[i].sCode = child.sCode;
						arExpandedTemplates[i].formula = BaseWebElement.getFormula(child.getId());
					}
				}
			}
		}
		htProhibitedElementPos.remove(key);
	}
	
	/**
	 * Fill properties of one web element from database
	 */
	private void fillPropertiesRecursively(Hashtable htPropertyTypeToProperty, 
		int iWebElementPos,
		Hashtable htUsedPropertyPos)
	throws Exception
	{
		// One htUsedPropertyPos is shared across all of the element's properties, so each extend
		// chain is followed only once.
		if(arIndexToPropertyPos[iWebElementPos] != null)
		{
			Object[] arProp = dbProperty.getObjects(arIndexToPropertyPos[iWebElementPos]);
			for(int i = 0; i < arProp.length; i++)
				fillPropertiesRecursively(
					htPropertyTypeToProperty, 
					(BaseWebElementProperty)arProp[i],
					htUsedPropertyPos);
		}
	}
	
	/**
	 * Get properties (and extended properties) in hash (property_type_pos, property)
	 */
	private void fillPropertiesRecursively(Hashtable htPropertyTypeToProperty,
		BaseWebElementProperty prop,
		Hashtable htUsedPropertyPos)
	throws Exception
	{
		// Each property id is handled once. A typed property is stored under its type and replaces
		// any earlier one; an untyped property follows iExtendPropertyPos. For a cycle where A
		// extends B and B extends A, the revisit of A is skipped. Properties with neither a type
		// nor an extend are ignored.
		Integer key = new Integer(prop.getId());
		if(!htUsedPropertyPos.containsKey(key))
		{
			htUsedPropertyPos.put(key, key);
			if(prop.iWebPropertyTypePos > 0)
			{
				htPropertyTypeToProperty.put(new Integer(prop.iWebPropertyTypePos), prop);
			}
			else if(prop.iExtendPropertyPos > 0)
			{
				fillPropertiesRecursively(
					htPropertyTypeToProperty,
					BaseWebElementProperty.getBaseWebElementProperty(prop.iExtendPropertyPos),
					htUsedPropertyPos);
			}
		}
	}
	
	/**
	 * Fill html tag with content
	 */
	public String getHtmlRecursively(BaseWebElement el,
		String sTabs,
		Object o,
		String sLanguage,
		IGuiContainer contForTrans,
		boolean bSkipTranslation,
		Properties requestProp)
	throws Exception
	{
		// Invisible elements produce nothing, and neither do their children.
		if(el.bIsInvisible) return "";
		
		// A non-null formula result replaces the first "%1" in sText or is appended to it, so
		// "Total: %1 EUR" with "5" gives "Total: 5 EUR". The result is written back into el.sText
		// and is not translated.
		if(Compiler.isSet(el.sCode))
		{
			//calculate text
			String s = el.formula.getHtml(this, requestProp, el, o);
			if(s != null)
			{
				if(Compiler.isSet(el.sText))
				{
					//replace param in text
					int iIndex = el.sText.indexOf("%1");
					if(iIndex >= 0)
					{
						s = el.sText.substring(0, iIndex) 
							+ s
							+ el.sText.substring(iIndex + "%1".length());
					}
					else s = el.sText + s;
				}
				el.sText = s;
				bSkipTranslation = true;
			}
		}
		
		StringBuilder sb = new StringBuilder();
		String sClosingTag = null;
		BaseWebElementType elType = null;
		// Each property becomes a tag attribute with quotes escaped as &quot; and a translated
		// value when its type is translatable; attribute order follows Hashtable enumeration.
		if(el.iWebElementTypePos > 0)
		{
			elType = BaseWebElementType.getBaseWebElementType(el.iWebElementTypePos);
			StringBuilder sbInlinedProp = new StringBuilder();
			StringBuilder sbOutlinedProp = new StringBuilder();
			Enumeration e = el.htPropertyTypeToProperty.elements();
			BaseWebElementProperty prop;
			BaseWebPropertyType propType;
			String sValue;
			while(e.hasMoreElements())
			{
				prop = (BaseWebElementProperty)e.nextElement();
				propType = BaseWebPropertyType.getBaseWebPropertyType(prop.iWebPropertyTypePos);
				sValue = this.getPropertyValue(
					el,
					prop,
					propType,
					new Hashtable<Integer, Integer>(),
					o,
					sLanguage,
					requestProp);
				if(propType.bIsTranslatable)
					sValue = contForTrans.getTranslated(sValue);
				
				sbInlinedProp.append(" " + propType.sName + "=\"" + Compiler.replace(sValue, "\"", "&quot;") + "\"");
			}
			sb.append(sTabs + "<" + elType.sName + sbInlinedProp.toString() + ">");
			sb.append(sbOutlinedProp.toString());
			// Elements whose type sets bSkipClosingTag, or that have no type, get no closing tag.
			if(!elType.bSkipClosingTag)
				sClosingTag = "</" + elType.sName +  ">";
		}
		// Once set by the caller or by this element's type, the skip flag is passed down to all
		// children.
		if(!bSkipTranslation && elType != null)
			bSkipTranslation = elType.bSkipTranslation;
		if(Compiler.isSet(el.sText))
		{
			// Tabs are added only when no tag was written before the text.
			sb.append(
				(sb.length() == 0 ? sTabs : "") 
				+ (bSkipTranslation ? el.sText : contForTrans.getTranslated(el.sText)));
		}
		// Attribute text from the object is always translated, even under bSkipTranslation.
		String sAttrValue = this.getAttributeValue(el.iAttributePos, o, 0);
		if(Compiler.isSet(sAttrValue))
		{
			sb.append(contForTrans.getTranslated(sAttrValue));
		}
		for(int i = 0; i < el.vecChildElements.size(); i++)
		{
			// Children go one tab deeper only when this element produced output, and each child
			// starts on a new line.
			String sChildTabs = sTabs;
			if(sb.length() > 0)
				sChildTabs += '\t';
			String s = this.getHtmlRecursively(
				(BaseWebElement)el.vecChildElements.elementAt(i), 
				sChildTabs,
				o,
				sLanguage,
				contForTrans,
				bSkipTranslation,
				requestProp);
			if(Compiler.isSet(s))
				sb.append(Compiler.NEW_LINE + s);
		}
		if(sClosingTag != null)
			sb.append(sClosingTag);
		return sb.toString();
	}
	
	/**
	 * Get first tree item
	 */
	public int getTreeItemIdRecursively(BaseWebElement el)
	throws Exception
	{
		// A depth-first search where the element's own attribute wins over its children; an
		// attribute whose tree item is 0 returns 0 without searching the children. It returns 0
		// when no attribute is found.
		if(el.iAttributePos > 0)
		{
			return BaseAttribute.getAttribute(el.iAttributePos).iTreeItemPos;
		}
		else if(el.vecChildElements != null)
		{
			for(int i = 0; i < el.vecChildElements.size(); i++)
			{
				int iId = this.getTreeItemIdRecursively(
					(BaseWebElement)el.vecChildElements.elementAt(i));
				if(iId > 0) return iId;
			}
			return 0;
		}
		else return 0;
	}
	
	//calculate property value from code, extended property, attachment, attribute
	//or as dynamic link to the element for object o
	private String getPropertyValue(BaseWebElement el,
		BaseWebElementProperty prop, 
		BaseWebPropertyType propType,
		Hashtable htUsedPropPos,
		Object o, 
		String sLanguage, 
		Properties requestProp)
	throws Exception
	{
		// Sources are tried in a fixed order: code, extended property, attachment, attribute, then
		// link; otherwise the stored value is returned.
		String sValue = prop.sValue;
		if(Compiler.isSet(prop.sCode))
		{
			//calculate value
			sValue = BaseWebElementProperty.getFormula(prop.getId()).
				getHtml(this, requestProp, el, o);
			// Same "%1" substitution as the element text in getHtmlRecursively.
			if(Compiler.isSet(prop.sValue))
			{
				//replace param in value
				int iIndex = prop.sValue.indexOf("%1");
				if(iIndex >= 0)
				{
					sValue = prop.sValue.substring(0, iIndex) 
						+ sValue
						+ prop.sValue.substring(iIndex + "%1".length());
				}
				else sValue = prop.sValue + sValue;
			}
		}
		else if(prop.iExtendPropertyPos > 0)
		{
			// Follows the extend chain with the original property type; a revisited id stops the
			// chain and keeps prop.sValue.
			Integer key = new Integer(prop.iExtendPropertyPos);
			if(!htUsedPropPos.containsKey(key))
			{
				htUsedPropPos.put(key, key);
				sValue = this.getPropertyValue(el,
					BaseWebElementProperty.getBaseWebElementProperty(prop.iExtendPropertyPos),
					propType,
					htUsedPropPos,
					o, 
					sLanguage, 
					requestProp);
			}
		}
		else if(Compiler.isSet(prop.sAttachment))
		{
			//ignore value, this file is shown as a property now
			sValue = WEB + "?" + ATTACHMENT + "=" + prop.getId();
		}
		else if(prop.iAttributePos > 0)
		{
			//Replace value with value from object o and attribute
			sValue = getAttributeValue(prop.iAttributePos, o, prop.getId());
		}
		else if(propType.bIsLink)
		{
			//set dynamic link
			String sLinkParam = "";
			//only BaseObjectWithChilds or extended supports getId method:
			String sObjectId = 
				(o != null && o instanceof BaseObjectWithChilds
				? "" + ((BaseObjectWithChilds)o).getId()
				: null);
			// A stored link without language or object_id is returned unchanged. Otherwise its
			// language and object id replace the current ones and its remaining parameters are
			// appended, so language=DE with page=2 gives a link in DE ending in "&page=2".
			if (Compiler.isSet(sValue))
			{
				//if link is already set and has language or object id,
				//use them and its other params instead of the current ones
				Properties paramProp = ConnectionToServer.getRequestProperties(sValue);
				String s = paramProp.getProperty(LANGUAGE);
				boolean bIsSet = false;
				if (Compiler.isSet(s))
				{
					sLanguage = s;
					bIsSet = true;
					paramProp.remove(LANGUAGE);
				}
				s = paramProp.getProperty(OBJECT_ID);
				if (Compiler.isSet(s))
				{
					sObjectId = s;
					bIsSet = true;
					paramProp.remove(OBJECT_ID);
				}
				if (!bIsSet)
				{
					//don't change static link if params are not set
					return sValue;
				}
				String sKey;
				Enumeration e = paramProp.keys();
				while(e.hasMoreElements())
				{
					sKey = (String)e.nextElement();
					sLinkParam += "&" + sKey + "=" + paramProp.getProperty(sKey);
				}
			}
			// The target is iLinkToElementPos or else the current request's element; only the
			// language is URL-encoded.
			sValue = 
				WEB 
				+ "?" + BaseWebElement.ELEMENT_ID 
				+ "=" 
				+ (prop.iLinkToElementPos > 0
					? prop.iLinkToElementPos
					: this.getRequestElementPos(requestProp))
				+ (Compiler.isSet(sLanguage)
					? "&" + LANGUAGE + "=" + URLEncoder.encode(sLanguage, "UTF-8")
					: "")
				+ (Compiler.isSet(sObjectId)
					? "&" + OBJECT_ID + "=" + sObjectId
					: "")
				+ sLinkParam;
		}
		return sValue;
	}
	
	//Replace value with value from object o and attribute
	//if attribute is an attachment, generate url for download
	private String getAttributeValue(int iAttributePos, Object o, int iPropertyId)
	throws Exception
	{
		// Returns "" without an attribute or a BaseObjectWithChilds object. For an attachment
		// attribute with a property id, non-empty text becomes a download link, so property 12 on
		// object 7 gives "web?attachment=12&object_id=7"; an id of 0, as used for element text,
		// keeps the plain text.
		String sValue = "";
		if(iAttributePos > 0)
		{
			if(o != null && o instanceof BaseObjectWithChilds)
			{
				BaseAttribute attr = BaseAttribute.getAttribute(iAttributePos);
				IGuiContainer cont = GuiContainer.createContainer();
				BaseActionShowTree.fillGuiDefault(attr, o, cont);
				sValue = cont.getText();
				if(iPropertyId > 0 && Compiler.isSet(sValue) && attr.bIsAttachment)
				{
					sValue = WEB + "?"
						+ ATTACHMENT + "=" + iPropertyId + "&"
						+ OBJECT_ID + "=" + ((BaseObjectWithChilds)o).getId();
				}
			}
		}
		return sValue;
	}
}
