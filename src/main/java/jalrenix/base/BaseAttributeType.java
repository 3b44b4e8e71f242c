/*
 * Caches the attribute type records from the database and maps in both directions between record
 * ids and the byte codes STRING through DATE, and also from Java classes to those codes. loadTypes
 * fills both tables once, on first use, loading directly on the server and through the client
 * connection otherwise; each public lookup calls it first.
 */
package jalrenix.base;

import sellefen.util.VectorOfIntegers;

import jalrenix.base.client.BaseExplorer;

/**
 * DB table to relate the database type with displayable number type
 *
 */
public class BaseAttributeType extends BaseObjectWithChilds
{
	public int		iDefaultWidth;
	public byte		byType;
	public boolean	bIsNumber;
	public String	sName;
	public int		iParentPos;


	/**
	 * Codes 0 to 9 index arTypeToId, which has exactly ten slots.
	 */
	public static final byte	STRING	= 0x00;
	public static final byte	INT		= 0x01;
	public static final byte	FLOAT	= 0x02;
	public static final byte	BOOLEAN	= 0x03;
	public static final byte	BYTE	= 0x04;
	public static final byte	CHAR	= 0x05;
	public static final byte	SHORT	= 0x06;
	public static final byte	LONG	= 0x07;
	public static final byte	DOUBLE	= 0x08;
	public static final byte	DATE	= 0x09;

	private static final long						serialVersionUID	= 81444848;

	/** Array for the id to BaseAttributeType lookup */
	private static BaseAttributeType[]				arIdToType			= null;

	/** Array for the type to id lookup */
	private static int[]							arTypeToId			= new int[10];

	static Class baseAttributeTypeClass;

	public static BaseAttributeType getAttributeType(int iId) throws Exception
	{
		loadTypes();
		return arIdToType[iId];
	}
	/**
	 * Synchronized and guarded by the null check, so concurrent first callers load the tables only
	 * once.
	 */
	private static synchronized void loadTypes() throws Exception
	{
		if (arIdToType == null)
		{
			int arIds[] = null;
			Object arTypes[] = null;

			if (BaseExplorer.bIsRunningOnServer)
			{
				arIds = new BaseAttributeType().search();
				arTypes = new BaseAttributeType().getObjects(arIds);
			}
			else
			{
				arIds = new BaseAttributeType().search();
				// Loads the class by name once and keeps it in baseAttributeTypeClass for later
				// calls.
				arTypes = BaseExplorer.getDbConn().getObjects(baseAttributeTypeClass!=null?baseAttributeTypeClass:(baseAttributeTypeClass = Class.forName("jalrenix.base.BaseAttributeType")), arIds);
			}
			// Sized to the largest id plus one so each id indexes the array directly; ids without
			// a record stay null.
			arIdToType = new BaseAttributeType[VectorOfIntegers.getMinMax(arIds)[1]+1];
			for (int i = 0; i < arIds.length; i++)
			{
				BaseAttributeType curType = (BaseAttributeType) arTypes[i];
				arIdToType[arIds[i]] = curType;
				// If two records share a byType, the one later in search order wins.
				arTypeToId[curType.byType] = arIds[i];
			}
			// Slot 0 gets a blank record whose byType is 0, so an unset type position resolves to
			// STRING instead of null.
			arIdToType[0]=new BaseAttributeType();
		}
	}

	public static int getAttributeTypePos(byte byType) throws Exception
	{
		loadTypes();
		// Codes outside 0 to 9 throw ArrayIndexOutOfBoundsException; a code that no record uses
		// gives 0.
		return arTypeToId[byType];
	}


	static Class integerClass;
	static Class intArrayClass;
	static Class doubleClass;
	static Class doubleArrayClass;
	static Class floatClass;
	static Class floatArrayClass;
	static Class booleanClass;
	static Class booleanArrayClass;
	static Class byteClass;
	static Class byteArrayClass;
	static Class characterClass;
	static Class charArrayClass;
	static Class longClass;
	static Class longArrayClass;
	static Class shortClass;
	static Class shortArrayClass;
	public static byte getAttributeTypeFromClass(Class cl) throws Exception
	{
		loadTypes();
		// Wrapper classes, via isAssignableFrom, and their primitive arrays map to matching codes,
		// so Integer or int[] gives INT; every other class, Date and String included, falls back
		// to STRING, so DATE is never returned.
		byte byType = BaseAttributeType.STRING;
		if ((integerClass!=null?integerClass:(integerClass = Class.forName("java.lang.Integer"))).isAssignableFrom(cl) || cl.equals(intArrayClass!=null?intArrayClass:(intArrayClass = Class.forName("[I"))))
		{
			byType = BaseAttributeType.INT;
		}
		else if ((doubleClass!=null?doubleClass:(doubleClass = Class.forName("java.lang.Double"))).isAssignableFrom(cl) || cl.equals(doubleArrayClass!=null?doubleArrayClass:(doubleArrayClass = Class.forName("[D"))))
		{
			byType = BaseAttributeType.DOUBLE;
		}
		else if ((floatClass!=null?floatClass:(floatClass = Class.forName("java.lang.Float"))).isAssignableFrom(cl) || cl.equals(floatArrayClass!=null?floatArrayClass:(floatArrayClass = Class.forName("[F"))))
		{
			byType = BaseAttributeType.FLOAT;
		}
		else if ((booleanClass!=null?booleanClass:(booleanClass = Class.forName("java.lang.Boolean"))).isAssignableFrom(cl) || cl.equals(booleanArrayClass!=null?booleanArrayClass:(booleanArrayClass = Class.forName("[Z"))))
		{
			byType = BaseAttributeType.BOOLEAN;
		}
		else if ((byteClass!=null?byteClass:(byteClass = Class.forName("java.lang.Byte"))).isAssignableFrom(cl) || cl.equals(byteArrayClass!=null?byteArrayClass:(byteArrayClass = Class.forName("[B"))))
		{
			byType = BaseAttributeType.BYTE;
		}
		else if ((characterClass!=null?characterClass:(characterClass = Class.forName("java.lang.Character"))).isAssignableFrom(cl) || cl.equals(charArrayClass!=null?charArrayClass:(charArrayClass = Class.forName("[C"))))
		{
			byType = BaseAttributeType.CHAR;
		}
		else if ((longClass!=null?longClass:(longClass = Class.forName("java.lang.Long"))).isAssignableFrom(cl) || cl.equals(longArrayClass!=null?longArrayClass:(longArrayClass = Class.forName("[J"))))
		{
			byType = BaseAttributeType.LONG;
		}
		else if ((shortClass!=null?shortClass:(shortClass = Class.forName("java.lang.Short"))).isAssignableFrom(cl) || cl.equals(shortArrayClass!=null?shortArrayClass:(shortArrayClass = Class.forName("[S"))))
		{
			byType = BaseAttributeType.SHORT;
		}
		return byType;
	}

}
