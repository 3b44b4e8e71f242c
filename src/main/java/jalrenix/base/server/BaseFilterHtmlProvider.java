/*
 * Renders HTML for a filter web element by finding its tree item, building a search from the
 * request properties, running it, and rendering every child element once for each result object.
 * The non-empty pieces are joined with newlines.
 */
package jalrenix.base.server;

import sellefen.gui.IGuiContainer;
import sellefen.util.Compiler;

import jalrenix.base.BaseAttribute;
import jalrenix.base.BaseObjectWithChilds;
import jalrenix.base.BaseWebElement;
import jalrenix.base.actions.BaseActionAddEdit;

import java.util.Hashtable;
import java.util.Properties;

public class BaseFilterHtmlProvider
{
    public String getHtml (Properties requestProp, BaseWebElement el) throws Exception
    {
		BaseWebServlet servlet= new BaseWebServlet();

		int iTreeItemPos= servlet.getTreeItemIdRecursively (el); 
		// A tree item position of 0 means none was found, and a message is returned instead of
		// HTML.
		if (iTreeItemPos == 0)
			return "Element "+ el.iNumber+ ": no attribute found";
		
		Hashtable ht= new BaseXMLProvider ().getSearchHashtable (requestProp, iTreeItemPos, new BaseAttribute ().getObjects (BaseActionAddEdit.getAllAttributePos (iTreeItemPos)), true);
		
		// The object stored under the "" key both runs the search and loads the matching records.
		Object[] arObjects= ((BaseObjectWithChilds)ht.get("")).getObjects (((BaseObjectWithChilds)ht.get("")).search (ht));
		StringBuilder sb= new StringBuilder ();
		String sLanguage= requestProp.getProperty ("language");
		IGuiContainer contForTrans= BaseWebServlet.getContainerForTranslation (sLanguage);
		// Output is grouped by result object, with all child elements rendered for one object
		// before the next.
		for (int i= 0; i < arObjects.length; i++)
			for (int j= 0; j < el.vecChildElements.size(); j++)
			{
				String s= servlet.getHtmlRecursively (
													(BaseWebElement)el.vecChildElements.elementAt(j),
													"\t",
													arObjects[i],
													sLanguage,
													contForTrans,
													false,
													requestProp);
				if (s.length () > 0)
					sb.append (Compiler.NEW_LINE+ s);
			}
		return sb.toString ();
    }
}
