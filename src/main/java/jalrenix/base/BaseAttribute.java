/*
 * Describes one persisted attribute of the class a tree item represents, and uses that record to
 * read, write, parse and format the matching public field on objects. Text goes in through
 * setValueFromText, which picks a conversion from the BaseAttributeType at iTypePos and stores the
 * result through setValue; values come out through getValue and getFormatedValue. A field name may
 * carry a dotted suffix, and reflection uses only the part before the first dot. A positive
 * iLinkedAttributePos points at another attribute record, which getLinkedPos, isRightAligned and
 * getSortingName follow. The transient field, linkedAttr and column caches fill on first use and
 * are not serialized.
 */
package jalrenix.base;

import sellefen.db.client.DatabaseConnection;
import sellefen.db.client.IColumn;
import sellefen.db.client.IDatabase;
import sellefen.db.server.ColumnInt;
import sellefen.gui.GuiContainer;
import sellefen.util.Compiler;
import sellefen.util.HandledException;
import sellefen.util.VectorOfIntegers;

import jalrenix.base.actions.BaseActionExportToCSV;
import jalrenix.base.client.BaseExplorer;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;

public class BaseAttribute extends BaseObjectWithChilds
{

	public int		iMaxLength;
	public int		iLinkedInDetailFourthAttributePos;
	public boolean	bIsInternalId;
	public int		iLabelHeight;
	public int		iLabelWidth;
    public boolean  bOnlyHours;
	public int		iNumber;
	public boolean	bIncludeLinkedParent;
	public boolean	bIncludeSeconds;
	public boolean	bColor;
	public int		iTreeItemPos;
	public int		iWidth;
	public int		iOrder;
	public double	dMaxValue;
	public double	dMinValue;
	public boolean	bHierarchyDisabled;
	public String	sLabel;
	public String	sFieldName;
	public int		iTypePos;
    public String   sComment;
	public int		iLinkedInDetailAttributePos;
	public int		iLinkedInDetailSecondAttributePos;
	public int		iLinkedInDetailThirdAttributePos;
	public String	sLinkedInDetailValue;
	public int		iLinkedAsComboAttrPos;
	public int		iWidthInList;
	public int		iHeight;
	public boolean	bIsUnique;
	public int		iUniqueLinkedAttributePos;
	public boolean	bMustBeFilled;
	public int		iMustBeFilledLinkedWithAttributePos;
	public boolean	bOutOfSync;
	public String	sDefaultValue;
	public Date		dateMinValue;
	public Date		dateMaxValue;
	public int		iFractionDigits;
	public boolean	bIsOnlyDate;
	public boolean	bIsOnlyTime;
	public int		iLinkedAttributePos;
	public boolean	bLinkWithCombobox;
	public int		iLinkedAttributeSortedByPos;
	public int		iLinkedSecondAttributePos;
	public boolean	bHideSecondAttributeInList;
	public int		iLinkedThirdAttributePos;
	public int		iLinkedFourthAttributePos;
	public boolean	bIsDeleteAllowed;
	public boolean	bFilterDisabled;
	public boolean	bPermanentFilter;
	public boolean	bIsTranslated;
	public boolean	bIsAddAllowed;
	public boolean	bFileDialog;
	public boolean	bIsAttachment;
	public String	sFunction;
	public boolean	bIsLocked;


	private static final long	serialVersionUID	= 709384044;
	private transient Field		field;


	public BaseAttribute getLinkedAttribute() throws Exception
	{
		// A position of zero or below means no link, so null is returned without loading a record.
		if (iLinkedAttributePos > 0) { return getAttribute(iLinkedAttributePos); }

		return null;
	}

	public static BaseAttribute getAttribute(int iId) throws Exception
	{
		return (BaseAttribute) new BaseAttribute().getObject(iId);
	}

	public static int[] findAttributePos(int iTreeItemPos) throws Exception
	{
		BaseAttribute o = new BaseAttribute();
		o.iTreeItemPos = iTreeItemPos;
		// The template's iTreeItemPos is the search criterion, so the result holds the positions
		// of every attribute of that tree item, sorted by iOrder.
		return o.search("iTreeItemPos", "iOrder");
	}

	/**
	 * Holds the IPersistentParent class once getSearchHashtable has loaded it by name.
	 */
	static Class persistentParentClass;
	/**
	 * Builds a search description: key "" holds a template carrying the tree item, each persistent
	 * superclass adds a key bound to its managable id, "sys c" holds the combined criteria in
	 * parentheses, and "sys s" sorts by iOrder.
	 */
	public static Hashtable getSearchHashtable(int iManagableTreeItemPos) throws Exception
	{
		BaseAttribute o = new BaseAttribute();
		o.iTreeItemPos = iManagableTreeItemPos;
		Hashtable ht = new Hashtable();
		ht.put("", o);

		String sCriteria = "iTreeItemPos";
		BaseTreeItem item = BaseTreeItem.getTreeItem(iManagableTreeItemPos);
		Class parentClass = item.getRepresentedClass().getSuperclass();
		// Also include the attributes of all persistent parent classes
		while ((persistentParentClass != null ? persistentParentClass : (persistentParentClass = Class.forName("sellefen.util.IPersistentParent"))).isAssignableFrom(parentClass))
		{
			// The loop stops at the first superclass that does not implement IPersistentParent;
			// each class it passes gets a fresh key, so earlier entries in ht are not overwritten.
			String sKey = DatabaseConnection.getFreeKey("iTreeItemPos...", ht);
			int iManagableId = BaseTreeItem.getManagableIdFromClass(parentClass);
			ht.put(sKey, new int[] { iManagableId });
			sCriteria = DatabaseConnection.addCriteria(sCriteria, sKey, true);
			parentClass = parentClass.getSuperclass();
		}
		ht.put("sys c", "(" + sCriteria + ")");
		ht.put("sys s", "iOrder");
		return ht;
	}

	public int getNextNumber(int iAttributeId) throws Exception
	{
		if (BaseExplorer.bIsRunningOnServer)
		{
			BaseAttribute attr = getAttribute(iAttributeId);
			// An attribute with no tree item or no field name has no column to read, so the result
			// is 0.
			if (attr.iTreeItemPos <= 0 || !Compiler.isSet(attr.sFieldName)) { return 0; }
			BaseTreeItem treeItem = BaseTreeItem.getTreeItem(attr.iTreeItemPos);
			IDatabase db = IDatabase.Factory.getDatabase(treeItem.getRepresentedClass());
			// Holds the database object's monitor while reading the column maximum; the result is
			// that maximum plus one, so 41 gives 42.
			synchronized (db)
			{
				return ((ColumnInt) db.getColumn(attr.sFieldName)).getMaxValue() + 1;
			}
		}
		// On a client the same method runs on the server through the RMI client, and its Integer
		// result is unboxed.
		return ((Integer) BaseExplorer.getDbConn().getRMIClient(getClass()).callSynchron("getNextNumber", new Integer(iAttributeId))).intValue();
	}

	public Object getValue(Object object) throws Exception
	{
		// Returns null for a null object or an attribute without a field name; otherwise it
		// returns the public field's current value.
		if (fieldIsSet(object)) { return field.get(object); }
		return null;
	}
	private boolean fieldIsSet(Object object) throws Exception
	{
		if (object == null || !Compiler.isSet(sFieldName)) { return false; }
		if (field == null)
		{
			// The Field is resolved from the first object's class and reused on every later call,
			// so all objects passed to one attribute must share that field declaration; getField
			// finds public fields only.
			field = object.getClass().getField(getRealFieldName());
		}
		return true;
	}

	public void setValue(Object object, Object oValue) throws Exception
	{
		if (fieldIsSet(object))
		{
			// A null value is replaced by the field's value on a fresh instance made with the
			// no-argument constructor, so null resets the field to its default, for example 0 for
			// an int.
			if (oValue == null) { oValue = field.get(object.getClass().newInstance()); }
			field.set(object, oValue);
		}
	}

	public static BaseAttribute searchAttribute(int iTreeItemPos, String sFieldName) throws Exception
	{
		BaseAttribute attr = new BaseAttribute();
		attr.iTreeItemPos = iTreeItemPos;
		attr.sFieldName = sFieldName;
		// Exactly one match is required; no match or several matches give null.
		int[] arPos = attr.search("sFieldName and iTreeItemPos");
		if (arPos.length == 1) { return getAttribute(arPos[0]); }
		return null;
	}

	// ********************************************************************************

	// to speed things up
	transient public BaseAttribute linkedAttr = null;
	/**
	 * Both caches are transient, so they are rebuilt after deserialization; linkedAttr serves the
	 * linked branch of getLinkedPos and column serves the unlinked branch.
	 */
	transient public IColumn column = null;

	public int getLinkedPos(String sValue) throws Exception
	{
		if (iLinkedAttributePos > 0)
		{
			if (linkedAttr == null)
			{
				linkedAttr = getLinkedAttribute();
			}
			// Follows the link chain recursively until it reaches an attribute without a link,
			// whose column turns the text into a position.
			return linkedAttr.getLinkedPos(sValue);
		}
		else
		{
			// get the attribute of the object
			if (column == null)
			{
				Class representedClass = BaseTreeItem.getTreeItem(iTreeItemPos).getRepresentedClass();
				// The column is looked up through the tree item's represented class, using
				// sFieldName exactly as given.
				column = IDatabase.Factory.getDatabase(representedClass).getColumn(sFieldName);
			}
			return column.getPositionFromString(sValue);
		}
	}

	public void setValueFromText(Object object, String sValue) throws Exception
	{
		adjustSwitch: switch (BaseAttributeType.getAttributeType(iTypePos).byType)
		{
			case BaseAttributeType.STRING:
				// Strings are stored trimmed.
				setValue(object, sValue.trim());
				break adjustSwitch;
			case BaseAttributeType.INT:
				int iValue = 0;
				// Time-only integers accept "H:M" text, so "2:30" gives 2*60+30 = 150. Without a
				// colon the text is read as a double and truncated, so "90.7" gives 90. An empty
				// string stays 0.
				if (bIsOnlyTime)
				{
					if (sValue.length() > 0)
					{
						int iIndexOfDelimiter = sValue.indexOf(":");
						if (iIndexOfDelimiter > -1)
						{
							// "HH:MM" format!!!!
							iValue = Integer.parseInt(sValue.substring(0, iIndexOfDelimiter)) * 60 + Integer.parseInt(sValue.substring(iIndexOfDelimiter + 1));
						}
						else
						{
							iValue = new Double(sValue).intValue();
						}
					}
				}
				else
				{
					iValue = (int) Compiler.parseLong(sValue);
				}
				setValue(object, new Integer(iValue));
				break adjustSwitch;
			case BaseAttributeType.FLOAT:
				setValue(object, new Float((float) Compiler.parseNumber(sValue)));
				break adjustSwitch;
			case BaseAttributeType.BOOLEAN:
				// Stores true for the literal "true" or for the translated word for "true"; any
				// other text, including "false", stores false.
				setValue(object, new Boolean(sValue.equals("true") || sValue.equals(GuiContainer.getTranslatedDefault(("true")))));
				break adjustSwitch;
			case BaseAttributeType.BYTE:
				setValue(object, new Byte((byte) Compiler.parseLong(sValue)));
				break adjustSwitch;
			case BaseAttributeType.CHAR:
				// More than one character is refused with a HandledException; null or empty text
				// stores character 0.
				if (sValue != null && sValue.length() > 1) { throw new HandledException("Only one character allowed: " + sValue); }
				setValue(object, new Character((sValue == null || sValue.length() == 0 ? 0 : sValue.charAt(0))));
				break adjustSwitch;
			case BaseAttributeType.SHORT:
				setValue(object, new Short((short) Compiler.parseLong(sValue)));
				break adjustSwitch;
			case BaseAttributeType.LONG:
				setValue(object, new Long(Compiler.parseLong(sValue)));
				break adjustSwitch;
			case BaseAttributeType.DOUBLE:
				setValue(object, new Double(Compiler.parseNumber(sValue)));
				break;
			case BaseAttributeType.DATE:
				// Field names ending in "UTC" are parsed and adjusted in UTC.
				boolean bIsUTC = (sFieldName != null && sFieldName.endsWith("UTC"));
				Date date = Compiler.parseDate(sValue, bIsUTC);
				if (date != null)
				{
					Calendar cal = Compiler.getCalendar(bIsUTC);
					cal.setTime(date);
					// Date-only values get hour, minute and second set to 0; for other values the
					// seconds are zeroed unless bIncludeSeconds is set.
					if (bIsOnlyDate)
					{
						cal.set(Calendar.HOUR_OF_DAY, 0);
						cal.set(Calendar.MINUTE, 0);
						cal.set(Calendar.SECOND, 0);

					}
					else if (!bIncludeSeconds)
					{
						// Reset seconds
						cal.set(Calendar.SECOND, 0);
					}
					date = cal.getTime();
				}
				// An empty or unparsable date leaves null here, which setValue turns into the
				// field's default.
				setValue(object, (date == null ? null : date));
		}
	}

	public boolean hasName(String sFieldName) 
	{
		return this.sFieldName != null && this.sFieldName.equals(sFieldName);
	}

	public String getNumberFieldName()
	{
		return BaseObjectWithChilds.getNumberFieldName(sFieldName);
	}
	public String getBytesFieldName()
	{
		return BaseObjectWithChilds.getBytesFieldName(sFieldName);
	}

	public boolean isRightAligned() throws Exception
	{
		// Follows at most one level of link; the value is right-aligned unless the resolved type
		// is STRING or CHAR.
		BaseAttribute attr = this;
		if (iLinkedAttributePos > 0)
		{
			attr = getLinkedAttribute();
		}
		BaseAttributeType type = BaseAttributeType.getAttributeType(attr.iTypePos);
		return type.byType != BaseAttributeType.STRING && type.byType != BaseAttributeType.CHAR;
	}

	public final String getFormatedValue(String sRawValue) throws Exception
	{
		// Null or unset raw values are returned unchanged.
		if (Compiler.isSet(sRawValue))
		{
			adjustSwitch: switch (BaseAttributeType.getAttributeType(iTypePos).byType)
			{
				case BaseAttributeType.STRING:
					break adjustSwitch;
				case BaseAttributeType.INT:
					// These two field names hold seconds since the epoch, so the value is
					// multiplied by 1000L to get milliseconds; the long literal keeps large second
					// counts from overflowing int.
					if (sFieldName.equals("iLastChangedDate") || sFieldName.equals("iCreationDate")) { return Compiler.formatDateTime(new Date(Integer.parseInt(sRawValue) * 1000L), true,
							true); }
					if (bIsOnlyTime)
					{
						// Fields flagged bOnlyHours, or whose names end in "Sec", use the
						// formatHours overload with true.
						if (bOnlyHours || sFieldName.endsWith("Sec")) 
						{
							return Compiler.formatHours(Integer.parseInt(sRawValue), true);
						}
						return Compiler.formatHours(Integer.parseInt(sRawValue));
					}
					break;
				// Every type except STRING and INT is returned raw; STRING values and INT values
				// that are not times continue to getFormatedString.
				default:
					return sRawValue;
			}
			sRawValue = getFormatedString(sRawValue);
		}
		return sRawValue;
	}

	public String getFormatedString(String sRawValue)
	{
		String sFormated = BaseActionExportToCSV.getFormatedString(sFieldName, sRawValue);
		if (sRawValue != sFormated) sRawValue = "xxxxxx";
		return sRawValue;
	}

	public boolean isRealField() throws Exception
	{
		// True only for a set name that has no dot.
		if (Compiler.isSet(sFieldName) && Compiler.isSame(sFieldName,getRealFieldName())) 
		{
			return true;
		}
		return false;
	}

	public String getRealFieldName()
	{
		// "sPart.sName" gives "sPart"; names without a dot, and unset names, are returned as they
		// are.
		return Compiler.isSet(sFieldName) && sFieldName.indexOf(".") > - 1 ? sFieldName.substring(0,sFieldName.indexOf(".")) : sFieldName;
	}


	public static int[] getRealAttributePos(int[] arAttrPos) throws Exception
	{
		// Each loaded object is paired with the position at the same index; attributes with no
		// field name or a dotless one are kept, in their original order.
		Object[] arAttr = new BaseAttribute().getObjects(arAttrPos);
		VectorOfIntegers vecIds = new VectorOfIntegers();
		for (int i = 0; i < arAttr.length; i++) 
		{
			if (!Compiler.isSet(((BaseAttribute) arAttr[i]).sFieldName) || ((BaseAttribute) arAttr[i]).isRealField()) 
				{
				vecIds.add(arAttrPos[i]);
			}
		}
		return vecIds.getArray();
	}

	public String getSortingName() throws Exception
	{
		// Appends linked sorting names recursively, so "iCustomerPos" linked to "sName" gives
		// "iCustomerPos.sName".
		return getRealFieldName() + (iLinkedAttributePos > 0 ? "." + getLinkedAttribute().getSortingName() : "");
	}


}
