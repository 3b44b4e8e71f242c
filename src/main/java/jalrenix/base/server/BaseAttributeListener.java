/*
 * Reacts to attribute records being added, updated or deleted by checking their link references
 * and editing the Java source of the class that the attribute's tree item represents. Each hook
 * collects edited sources in a Hashtable keyed by class name, so several attributes that touch one
 * class share a single edited string. That table is then passed once to
 * BaseTreeItemListener.compileHashtable. After adds and updates, records are reordered by tree
 * item and, for the affected positions, a query result gets bIsUnique set.
 */
package jalrenix.base.server;

import sellefen.db.client.IDatabase;
import sellefen.util.Compiler;
import sellefen.util.HandledException;
import sellefen.util.ObjectSerializer;

import jalrenix.base.BaseAttribute;
import jalrenix.base.BaseAttributeType;
import jalrenix.base.BaseTreeItem;

import java.util.Hashtable;

public class BaseAttributeListener extends BaseObjectWithChildsListener
{
	/**
	 * Class objects are loaded lazily by reflection and cached in these static fields, so the
	 * lookup runs at most once per class unless it fails.
	 */
	static Class attributeClass;
	static Class treeItemClass;
	static Class databaseClass;
	BaseAttributeListener () throws Exception
	{
		// The class lookup must be static because it runs in the super constructor argument,
		// before the instance exists.
		super (	loadAttributeClass() );
		db.addTransactionedClass (treeItemClass != null ? treeItemClass : (treeItemClass= loadClass ("jalrenix.base.BaseTreeItem")));
		// Runs the unique check across every existing record when the listener is built, not only
		// on later changes.
		checkUniqueAttributes(this.db.getExistingPositions());
	}

	/**
	 * Wraps ClassNotFoundException in the unchecked NoClassDefFoundError so it can be used inside
	 * the super(...) call.
	 */
	private static Class loadAttributeClass()
	{
		try
		{
			return  attributeClass != null ? attributeClass
			: (attributeClass= Class.forName ("jalrenix.base.BaseAttribute"));
		} catch (ClassNotFoundException e)
		{
		    throw new NoClassDefFoundError(e.getMessage());
		} 
	}

	private static Class loadClass (String sClassName)
	{
		try
		{
			return Class.forName (sClassName);
		} catch (ClassNotFoundException e)
		{
		    throw new NoClassDefFoundError(e.getMessage());
		} 
	}

	public void addingObjects (int[] positions, Object[] objects) throws Exception
	{
		super.addingObjects (positions, objects);
				
		Hashtable htClassNamesWithSource= new Hashtable();
		
		for (int i= 0; i < objects.length; i++)
		{
			// Any inconsistent attribute throws before compileHashtable runs, so none of the
			// collected sources is compiled.
			checkConsistency ((BaseAttribute)objects[i]);
			
			fillClassSourceAndGetChanged ((BaseAttribute)objects[i], htClassNamesWithSource, false, null);
		}

		// Every added attribute's declarations land in the shared table first, so each touched
		// class is compiled once.
		BaseTreeItemListener.compileHashtable (htClassNamesWithSource, false);
	}

	public void addedObjects (int[] positions) throws Exception
	{
		super.addedObjects (positions);

		updateOrder (positions);

		checkUniqueAttributes (positions); 
	}

	/**
	 * Each reference is checked only when its position is above 0, so 0 means unset. For example,
	 * an attribute in tree item 5 linked to one in tree item 9 must take its sorted-by, second,
	 * third and fourth attributes from item 9, or a HandledException is thrown.
	 */
	private void checkConsistency (BaseAttribute attr) throws Exception
	{
		if (attr.iUniqueLinkedAttributePos > 0 && BaseAttribute.getAttribute (attr.iUniqueLinkedAttributePos).iTreeItemPos != attr.iTreeItemPos)
			throw new HandledException ("'Is unique linked with' is not valid");
		if (attr.iMustBeFilledLinkedWithAttributePos > 0 && BaseAttribute.getAttribute (attr.iMustBeFilledLinkedWithAttributePos).iTreeItemPos != attr.iTreeItemPos)
			throw new HandledException ("'Must be filled linked' is not valid");
		// Linked-in-detail may point to the attribute's own tree item or, when a linked attribute
		// is set, to that linked attribute's tree item.
		if (attr.iLinkedInDetailAttributePos > 0 && BaseAttribute.getAttribute (attr.iLinkedInDetailAttributePos).iTreeItemPos != attr.iTreeItemPos && 
			(attr.iLinkedAttributePos == 0 || BaseAttribute.getAttribute (attr.iLinkedInDetailAttributePos).iTreeItemPos != attr.getLinkedAttribute().iTreeItemPos))
			throw new HandledException ("'Linked in details' is not valid");
		if (attr.iLinkedAttributePos > 0)
		{
			BaseAttribute linkedAttr= BaseAttribute.getAttribute (attr.iLinkedAttributePos);
			if (attr.iLinkedAttributeSortedByPos > 0 && BaseAttribute.getAttribute (attr.iLinkedAttributeSortedByPos).iTreeItemPos != linkedAttr.iTreeItemPos)
				throw new HandledException ("'Sorted by' is not valid"); 
			if (attr.iLinkedSecondAttributePos > 0 && BaseAttribute.getAttribute (attr.iLinkedSecondAttributePos).iTreeItemPos != linkedAttr.iTreeItemPos)
				throw new HandledException ("'Second attribute' is not valid");
			if (attr.iLinkedThirdAttributePos > 0 && BaseAttribute.getAttribute (attr.iLinkedThirdAttributePos).iTreeItemPos != linkedAttr.iTreeItemPos)
				throw new HandledException ("'Third attribute' is not valid");
			if (attr.iLinkedFourthAttributePos > 0 && BaseAttribute.getAttribute (attr.iLinkedFourthAttributePos).iTreeItemPos != linkedAttr.iTreeItemPos)
				throw new HandledException ("'Fourth attribute' is not valid");
		}
	}
	
	/**
	 * Searches only the given positions with the query condition and sets bIsUnique to true on
	 * each match.
	 */
	private void checkUniqueAttributes (int[] positions) throws Exception
	{
		Hashtable ht= new Hashtable (); 
		ht.put (".", positions);
		ht.put ("sys c", "bIsInternalId! and bIsUnique");
		int [] pos= db.search (ht);
		
		db.getColumn ("bIsUnique").updateValues (new boolean[]{true}, pos);
	}
	
	public void updatedObjects (int[] positions, Object[] arNewValues, String sFieldsSetToDefault) throws Exception
	{
		super.updatedObjects (positions, arNewValues, sFieldsSetToDefault);

		updateOrder (positions);

		checkUniqueAttributes (positions); 
	}

	private void updateOrder (int[] positions) throws Exception
	{
		BaseTreeItemListener.updateOrder (db, positions, "iTreeItemPos");
	}

	public void updatingObjects (int[] arPos, Object[] arNewValues, String sFieldsSetToDefault) throws Exception
	{
		super.updatingObjects (arPos, arNewValues, sFieldsSetToDefault);

		// Consistency is checked here only for a single new value combined with the "sys u"
		// marker.
		if (arNewValues.length == 1 && Compiler.isSet (sFieldsSetToDefault) && sFieldsSetToDefault.equals ("sys u"))
		{
			BaseAttribute attr= (BaseAttribute)arNewValues[0];
			checkConsistency (attr);
		}
		
		Object[] objects= this.db.getObjects (arPos);
		BaseAttribute newAttr, curAttr, changedAttr;
			
		Hashtable htClassNamesWithSource= new Hashtable();
			
		for (int i= 0; i < objects.length; i++)
		{
			// A single new value applies to every position being updated.
			newAttr= (BaseAttribute)(arNewValues.length == 1 ? arNewValues[0] : arNewValues[i]);
			curAttr= (BaseAttribute)objects[i];
			
			// Edits go to a serialized copy, so curAttr keeps the old state needed to remove the
			// old declarations.
			changedAttr= (BaseAttribute) new ObjectSerializer().getCopy(curAttr);
			
			boolean bHasChanged= false;
			// A field is taken over only when it differs and either everything is updated, its
			// name appears in sFieldsSetToDefault, or the new value is non-empty, positive or
			// true. For example, a new iTypePos of 0 against a current 3 is ignored unless it is
			// listed or "sys u" is given.
			boolean bUpdateAll= sFieldsSetToDefault.equals ("sys u");
			
			if (!new String ("" + newAttr.sFieldName).equals ("" + curAttr.sFieldName) && 
				(bUpdateAll || sFieldsSetToDefault.indexOf ("sFieldName") > -1 ||
				 (newAttr.sFieldName != null && newAttr.sFieldName.length () > 0)) )
			{ 
				bHasChanged= true;
				changedAttr.sFieldName= newAttr.sFieldName;
			}
			
			if (newAttr.iTreeItemPos != curAttr.iTreeItemPos && 
				(bUpdateAll || sFieldsSetToDefault.indexOf ("iTreeItemPos") > -1 ||
				 newAttr.iTreeItemPos > 0))
			{
				bHasChanged= true;
				changedAttr.iTreeItemPos= newAttr.iTreeItemPos;
			}
			
			if (newAttr.iTypePos != curAttr.iTypePos && 
				(bUpdateAll || sFieldsSetToDefault.indexOf ("iTypePos") > -1 ||
				 newAttr.iTypePos > 0))
			{ 
				bHasChanged= true;
				changedAttr.iTypePos= newAttr.iTypePos;
			}
			
			if (newAttr.bIsAttachment != curAttr.bIsAttachment && 
				(bUpdateAll || sFieldsSetToDefault.indexOf ("bIsAttachment") > -1 ||
				 newAttr.bIsAttachment))
			{ 
				bHasChanged= true;
				changedAttr.bIsAttachment= newAttr.bIsAttachment;
			}
			
			if (!new String ("" + newAttr.sFunction).equals ("" + curAttr.sFunction) && 
				(bUpdateAll || sFieldsSetToDefault.indexOf ("sFunction") > -1 ||
				 (newAttr.sFunction != null && newAttr.sFunction.length () > 0)) )
			{ 
				bHasChanged= true;
				changedAttr.sFunction= newAttr.sFunction;
			}
			
			// The old declarations are removed from the source before the changed ones are added,
			// so a renamed or retyped field is replaced rather than duplicated.
			if (bHasChanged)
			{
				fillClassSourceAndGetChanged (curAttr, htClassNamesWithSource, true, null);
				fillClassSourceAndGetChanged (changedAttr, htClassNamesWithSource, false, null);
			}
		}

		BaseTreeItemListener.compileHashtable (htClassNamesWithSource, true);
	}
	
	public void deletingObjects (int[] arPos) throws Exception
	{
		Hashtable htClassNamesWithSource= new Hashtable();
		
		// Records are read before super.deletingObjects runs, so their declarations can still be
		// found and removed.
		Object[] objects= this.db.getObjects (arPos);
		
		for (int i= 0; i < objects.length; i++)
		{
			fillClassSourceAndGetChanged ((BaseAttribute)objects[i], htClassNamesWithSource, true, null);
		}
		
		BaseTreeItemListener.compileHashtable (htClassNamesWithSource, true);
		
		super.deletingObjects (arPos);
	}

	// Adds or removes the attribute's field and function declarations in the source of the represented class
	static boolean fillClassSourceAndGetChanged (BaseAttribute attr, Hashtable htClassNamesWithSource, boolean bIsRemove, String sType) throws Exception
	{
		boolean bChanged= false;
		
		// Nothing is done without a field name, a tree item and a type.
		if (Compiler.isSet (attr.sFieldName) && attr.iTreeItemPos > 0 && attr.iTypePos > 0)
		{
			BaseTreeItem item= BaseTreeItem.getTreeItem (attr.iTreeItemPos);
			if (item.isManagableObject ())
			{
				Class parentClass= item.getRepresentedClass().getSuperclass();
				boolean bIsParentField= false;
				// getField finds only public fields, including inherited ones. A field declared
				// that way in the superclass is not written into the subclass.
				try
				{
					parentClass.getField (attr.sFieldName);
					bIsParentField= true;
				} catch (Exception e) {}
				
				if (!bIsParentField)
				{
					if (!attr.isRealField ()) return bChanged;
					
					Object o= htClassNamesWithSource.get (item.sClass);
					if (o == null)
					{
						// Each class's source file is read only on first use. Later attributes
						// edit the string already held in the table, and an unreadable file yields
						// false.
						byte[] arBytes= Compiler.readFile (Compiler.getSourcePath (item.sClass));
						if (arBytes == null)
							return false;
						o= new String (arBytes);
					}
	
					String sSource= (String)o;
					
					if (sType == null)
						sType= BaseAttributeType.getAttributeType (attr.iTypePos).sName;
					String sAttr= sType + " " + attr.sFieldName + ";";
					// Declarations are searched and inserted only after the first "public ",
					// treated as the class start, so the package and import lines before it are
					// skipped.
					int iPosOfClassStart= sSource.indexOf ("public ");
					int iPos= sSource.indexOf (sAttr, iPosOfClassStart);
					
					
					if (iPos > -1 && bIsRemove)
					{
						bChanged= true;
						// Removal cuts from the newline before the declaration up to the next
						// newline, dropping the whole declaration line.
						sSource= sSource.substring (0, sSource.lastIndexOf (Compiler.NEW_LINE, iPos)) +
								 sSource.substring (sSource.indexOf (Compiler.NEW_LINE, iPos));
						htClassNamesWithSource.put (item.sClass, sSource);
					}
					else if (iPos == -1 && !bIsRemove)
					{
						bChanged= true;
						
						boolean bIsDate= sAttr.indexOf ("Date ") > -1;
						if (bIsDate && sSource.indexOf ("import java.util.Date;") == -1 && sSource.indexOf ("import java.util.*;") == -1)
						{
							// The Date import goes just before the class start when neither a
							// java.util.Date import nor a java.util wildcard import is present.
							sSource= sSource.substring (0, iPosOfClassStart) + "import java.util.Date;" + Compiler.NEW_LINE + sSource.substring (iPosOfClassStart);
						}
						
						// New fields go right after the first '{' following the class start, with
						// a tab indent.
						iPos= sSource.indexOf ('{', iPosOfClassStart) + 1;
						sSource= sSource.substring (0, iPos) + Compiler.NEW_LINE + '\t' + "public " + sAttr + sSource.substring (iPos); 
						
						htClassNamesWithSource.put (item.sClass, sSource);
					}
					
					if (attr.bIsAttachment)
					{
						BaseAttribute attrAttched= new BaseAttribute ();
						attrAttched.iTreeItemPos= attr.iTreeItemPos;
						attrAttched.iTypePos= attr.iTypePos;
						attrAttched.sFieldName= attr.getNumberFieldName ();
						// Attachments also get an int number field and a byte[] field through
						// recursion, with sType overriding the attribute type name.
						bChanged= fillClassSourceAndGetChanged (attrAttched, htClassNamesWithSource, bIsRemove, "int") || bChanged;
						attrAttched.sFieldName= attr.getBytesFieldName ();
						bChanged= fillClassSourceAndGetChanged (attrAttched, htClassNamesWithSource, bIsRemove, "byte[]") || bChanged;
						// The recursion may have stored a newer source in the table, so it is
						// reloaded before the function edits.
						Object oAttached= htClassNamesWithSource.get (item.sClass);
						if (oAttached != null)
							sSource= (String)oAttached;
					}
					
					if (attr.sFunction != null && attr.sFunction.length () > 0)
					{
						String sSimpleClassName= Compiler.getSimpleClassName(item.getRepresentedClass());

						String sFactoryMethod= "public static I" + sSimpleClassName + " getFormula(int iPos)throws Exception";
						int iPosOfFactoryMethod= sSource.indexOf (sFactoryMethod);
						if (iPosOfFactoryMethod == -1 && !bIsRemove)
						{
							// Inserts the factory method one character before the last '}' in the
							// source.
							iPos= sSource.lastIndexOf ('}')-1;
							
							sFactoryMethod= sFactoryMethod+ Compiler.NEW_LINE + '\t'+'{'+ Compiler.NEW_LINE + '\t'+'\t'+ "return (I"+ sSimpleClassName+")" +
								(databaseClass != null ? databaseClass :(databaseClass= loadClass ("sellefen.db.client.IDatabase"))).getName() + ".Factory.getDatabase("+ sSimpleClassName +
								".class).getListener().getFunctionClassInstance(iPos);" + Compiler.NEW_LINE + '\t'+'}';
							
							sSource= sSource.substring (0, iPos)+ Compiler.NEW_LINE + '\t' + sFactoryMethod + Compiler.NEW_LINE + sSource.substring (iPos); 
							bChanged= true;
						} 
						
						String sInterface= "public static interface I"+ sSimpleClassName;
						int iPosOfInterface= sSource.indexOf (sInterface);
						if (iPosOfInterface == -1 && !bIsRemove)
						{
							iPos= sSource.lastIndexOf ('}')-1;
							sSource= sSource.substring (0, iPos)+ Compiler.NEW_LINE + '\t' + sInterface + Compiler.NEW_LINE + '\t'+'{'+ Compiler.NEW_LINE + '\t'+'}'+ Compiler.NEW_LINE + sSource.substring (iPos); 
							// The interface text starts after this insertion point, so the search
							// for '{' from here finds the interface's own brace.
							iPosOfInterface= iPos;
							bChanged= true;
						}

						// The function text is normalized to an interface method, e.g. "double
						// calc()" becomes "public double calc();".
						String sFunction= attr.sFunction;
						if (!sFunction.startsWith ("public "))
						{
							sFunction= "public "+ sFunction; 
						}
						if (!sFunction.endsWith (";"))
						{
							sFunction= sFunction+ ";"; 
						}
						// The function is looked up only after the interface start, so an
						// identical text elsewhere is not matched.
						int iPosOfFunction= iPosOfInterface > -1 ? sSource.indexOf (sFunction, iPosOfInterface) : -1;
						if (iPosOfFunction > -1 && bIsRemove)
						{
							bChanged= true;
							sSource= sSource.substring (0, sSource.lastIndexOf (Compiler.NEW_LINE, iPosOfFunction)) +
									 sSource.substring (sSource.indexOf (Compiler.NEW_LINE, iPosOfFunction));
							htClassNamesWithSource.put (item.sClass, sSource);
						}
						else if (iPosOfFunction == -1 && !bIsRemove)
						{
							bChanged= true;
							iPosOfFunction= sSource.indexOf ('{', iPosOfInterface) + 1;
							sSource= sSource.substring (0, iPosOfFunction) + Compiler.NEW_LINE + '\t' + '\t' + sFunction + sSource.substring (iPosOfFunction); 
							htClassNamesWithSource.put (item.sClass, sSource);
						}
						
					}
				}
			}
		}
		
		return bChanged;
	}
}
