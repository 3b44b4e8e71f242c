/*
 * Converts objects to and from bytes with Java serialization, as plain streams or wrapped in zip
 * archives. serializeObject writes a leading boolean; when it is true, the rest is a Vector of
 * blocks holding the elements of a non-empty Object[]. deserializeObject reads that layout back
 * and rebuilds an array typed by its elements, and getCopy chains the two. getZipped stores one
 * object in a single zip entry except on Dalvik VMs. getUnzipped reads such bytes and falls back
 * to a plain stream when zip reading throws.
 */
package sellefen.util;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Vector;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public final class ObjectSerializer implements Serializable
{
	/**
	 * Derived from the class name length: "sellefen.util.ObjectSerializer" has 30 characters,
	 * giving 6358015, so renaming or moving the class changes the id.
	 */
	static final long serialVersionUID = ObjectSerializer.class.getName().length() + 6357985;

	/**
	 * The byte threshold is checked after each element is written, so a block can exceed it by its
	 * last element.
	 */
	private final static transient int MAX_SIZE = 5000;

	// do not zip on Android
	private final static boolean SKIP_ZIPPING;
	static
	{
		boolean bSkip = false;
		// A missing property throws inside the try and leaves zipping on.
		try	{ bSkip = System.getProperty("java.vm.name").toLowerCase().startsWith("dalvik"); }
		catch (Exception e) {}
		SKIP_ZIPPING = bSkip;
	}

	public Object getCopy(Object o) throws Exception
	{
		return deserializeObject(serializeObject(o));
	}

	public byte[] serializeObject(Object o) throws Exception
	{
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		ObjectOutputStream obout   = new ObjectOutputStream(bout);
		// Empty arrays take the plain path below, with the flag false.
		boolean bIsArray = o instanceof Object[] && ((Object[]) o).length > 0;

		if (bIsArray)
		{
			// non-empty arrays are written as blocks of serialized elements, each with its element count
			Object[] ar = (Object[]) o;
			Vector vecBlocks = new Vector();
			int iObjectCounter = 0;
			for (int i=0; i<ar.length; i++)
			{
				// Each element is preceded by its own flag; nested arrays are serialized
				// recursively into a byte[] with their own block layout.
				boolean bCurIsArray = ar[i] instanceof Object[];
				obout.writeBoolean( bCurIsArray );
				if (bCurIsArray)
					obout.writeObject( serializeObject(ar[i]) );
				else
					obout.writeObject( ar[i] );

				obout.flush();
				iObjectCounter++;

				// A block closes when its bytes pass MAX_SIZE or at the last element. A fresh
				// stream follows so each block has its own header and can be read by a new
				// ObjectInputStream. For three elements, with the size passing 5000 after the
				// second, the blocks are {2, bytes} and {1, bytes}.
				if (bout.size() > MAX_SIZE || i == ar.length-1)
				{
					Object[] ar1 = new Object[] { new Integer(iObjectCounter), bout.toByteArray() };
					vecBlocks.addElement(ar1);
					bout = new ByteArrayOutputStream();
					obout = new ObjectOutputStream(bout);
					iObjectCounter = 0;
				}
			}
			bout = new ByteArrayOutputStream();
			obout = new ObjectOutputStream(bout);
			obout.writeBoolean( bIsArray );
			obout.writeObject(vecBlocks);
			obout.flush();
			return bout.toByteArray();
		}
		obout.writeBoolean( bIsArray );
		obout.writeObject(o);
		obout.flush();
		return bout.toByteArray();
	}
	public Object deserializeObject(byte[] bytes) throws Exception
	{
		ByteArrayInputStream bin = new ByteArrayInputStream(bytes);
		ObjectInputStream obin = new ObjectInputStream(bin);
		boolean bIsArray = obin.readBoolean();
		if (bIsArray)
		{
			Vector vecObjects = new Vector(),
			       vecBlocks = (Vector) obin.readObject();
			for (int i=0; i<vecBlocks.size(); i++)
			{
				Object[] ar = (Object[]) vecBlocks.elementAt(i);
				int iObjectCounter = ((Integer) ar[0]).intValue();
				bin = new ByteArrayInputStream( (byte[]) ar[1] );
				obin = new ObjectInputStream(bin);
				for (int k=0; k<iObjectCounter; k++)
				{
					boolean bCurIsArray = obin.readBoolean();
					if (bCurIsArray)
						vecObjects.addElement( deserializeObject( (byte[]) obin.readObject() ) );
					else
						vecObjects.addElement( obin.readObject() );
				}
			}
			// Finds one class that all non-null elements belong to, widening only when the new
			// class is a supertype of the current one. All Strings give String[], even if an
			// Object[] was written. A String followed by an Integer, or all nulls, gives Object[].
			Class realClass = null;
			for (int i=0; i<vecObjects.size(); i++)
				if (null != vecObjects.elementAt(i))
				{
					Class curClass = vecObjects.elementAt(i).getClass();
					if (realClass == null)
						realClass = curClass;
					else if (!realClass.isAssignableFrom(curClass))
					{
						if (curClass.isAssignableFrom(realClass))
							realClass = curClass;
						else
						{
							realClass = null;
							break;
						}
					}
				}
			Object[] arToReturn = realClass == null ? new Object[vecObjects.size()] : (Object[]) java.lang.reflect.Array.newInstance(realClass, vecObjects.size());
			vecObjects.copyInto(arToReturn);
			return arToReturn;
		}
		return obin.readObject();
	}

	public byte[] getZipped(Object o) throws Exception
	{
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		if (SKIP_ZIPPING)
		{
			ObjectOutputStream obOut = new ObjectOutputStream(bout);
			obOut.writeObject(o);
			obOut.flush();
		}
		else
		{
			ZipOutputStream zout = new ZipOutputStream(bout);
			zout.setLevel(Deflater.BEST_SPEED);
			// One entry named "0" at Deflater.BEST_SPEED.
			zout.putNextEntry(new ZipEntry("0"));
			ObjectOutputStream obOut = new ObjectOutputStream(zout);
			obOut.writeObject(o);
			obOut.flush();
			zout.closeEntry();
			zout.flush();
			zout.close();
		}
		return bout.toByteArray();
	}

	public byte[] getZippedFiles(String sRoot, Object[] arFilePath) throws Exception
	{
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		ZipOutputStream zout = new ZipOutputStream(bout);
		for (int i=0; i<arFilePath.length; i++)
		{
			// The entry name is the path as given, and the file is read from sRoot concatenated
			// directly with it, so sRoot must carry its own trailing separator; every element must
			// be a String.
			zout.putNextEntry(new ZipEntry((String) arFilePath[i]));
			zout.write(Compiler.readFile(sRoot+arFilePath[i]));
			zout.closeEntry();
		}
		zout.flush();
		zout.close();
		return bout.toByteArray();
	}

	public Object getUnzipped(byte[] arBytes) throws Exception
	{
		return getUnzipped(arBytes, null);
	}

	/**
	 * A given filter limits the classes that may be read.
	 */
	public Object getUnzipped(byte[] arBytes, ObjectInputFilter filter) throws Exception
	{
		// Only the first zip entry is read.
		try
		{
			ByteArrayInputStream bin = new ByteArrayInputStream(arBytes);
			ZipInputStream zin = new ZipInputStream(bin);
			Object o;
			zin.getNextEntry();
			BufferedInputStream bufin = new BufferedInputStream(zin);
			ObjectInputStream obin = new ObjectInputStream(bufin);
			if (filter != null) obin.setObjectInputFilter(filter);
			o = obin.readObject();
			bufin.close();
			return o;
		}
		catch (Exception e)
		{
			// Any exception from the zip path leads here, rereading the whole array as a plain
			// serialized stream, which is the form getZipped writes on Dalvik; the filter is
			// applied again.
			ByteArrayInputStream bin = new ByteArrayInputStream(arBytes);
			Object o;
			BufferedInputStream bufin = new BufferedInputStream(bin);
			ObjectInputStream obin = new ObjectInputStream(bufin);
			if (filter != null) obin.setObjectInputFilter(filter);
			o = obin.readObject();
			bufin.close();
			return o;
		}
	}
}
