/*
 * Exports the objects selected in the current tree to a file. It writes either delimited text
 * built from the attributes the user may see or, when Shift is held, a zipped serialized raw dump.
 * run collects the selection and the target file. getCSV and getRawBytes do the work when running
 * on the server, and on a client they pass their arguments to an RMI client obtained for this
 * class. Subclasses can append per-row text through getAdditionalValues.
 */
package jalrenix.base.actions;

import sellefen.as.client.ConnectionToServer;
import sellefen.db.client.IColumn;
import sellefen.db.client.IDatabase;
import sellefen.gui.GuiContainer;
import sellefen.gui.MessageBox;
import sellefen.gui.ReportGuiFrame;
import sellefen.util.Compiler;
import sellefen.util.ObjectSerializer;
import sellefen.util.VectorOfObjects;

import jalrenix.base.BaseAttribute;
import jalrenix.base.BaseInitialSettings;
import jalrenix.base.BasePermission;
import jalrenix.base.BaseTreeItem;
import jalrenix.base.client.BaseExplorer;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.util.Hashtable;

public class BaseActionExportToCSV
implements Runnable
{
	/**
	 * Marker placed in front of every raw export so the payload can be recognised.
	 */
	static final byte[] RAW_BYTES = "SYS_RAW".getBytes();
	public void run()
	{
		try
		{
			int iActionId = BaseExplorer.getExplorerTree().getFirstSelectedId();
			int iManagableId = BaseActionShowTree.getSelectedManagableItemId();
			BaseTreeItem managableTreeItem = BaseTreeItem.getTreeItem(iManagableId);
			int[] ids = BaseActionShowTree.getSelectedTreeIds(iManagableId, true, true);
			boolean bIsRaw = GuiContainer.isShiftDown();

			String sFile = MessageBox.chooseFile("Exporting "+ids.length+" "+(ids.length == 1 ? "object" : "objects")+" ("+managableTreeItem.sName+')', true);
			if (null != sFile)
			{
				byte[] arBytes;
				// Raw mode is chosen if Shift was held either when the action started or after the
				// file chooser closed. Only text exports get ".txt" appended.
				if (bIsRaw || GuiContainer.isShiftDown()) arBytes = getRawBytes(ids, iManagableId);
				else
				{
					 arBytes = getCSV(ids, iManagableId, BasePermission.getPermittedAttributeIds(iManagableId, iActionId, BaseExplorer.getLoggedUserId()), false, false);
					if (!sFile.endsWith(".txt")) sFile += ".txt";
				}
				Compiler.writeFile(sFile, arBytes);
				BaseExplorer.showStatus("Exported "+ids.length+" object"+(ids.length == 1 ? "" : "s")+" ("+managableTreeItem.sName+')');
			}
		}
		catch (Exception ex)
		{
			BaseExplorer.showStatus(ex);
		}
	}
	/**
	 * Joins the attribute names with the configured delimiter, so fields sName and iAge with ";"
	 * give "sName;iAge". getCSV passes false here, so its header always uses field names.
	 */
	protected String getFieldNames(Object[] arAttributes, boolean bUseLabel)
	throws Exception
	{
		String DELIMITER = BaseInitialSettings.getInitialSettings().getExportImportDelimiter();

		String sFieldNames = "";
		Hashtable htUsedNames = new Hashtable();
		for (int i=0; i<arAttributes.length; i++)
		{
			BaseAttribute curAttr = (BaseAttribute) arAttributes[i];
			String sCurName = curAttr.sFieldName;
			if (bUseLabel && !htUsedNames.containsKey(curAttr.sLabel)) sCurName = curAttr.sLabel;
			sFieldNames += (i > 0 ? DELIMITER : "") + sCurName;
		}
		return sFieldNames;
	}
	/**
	 * Returns an empty array when there are no ids or the managable id is not positive. On the
	 * server it writes the class name, ids, timestamps and column values into one object stream,
	 * zips the result, and passes it to ConnectionToServer.ende with the bytes of the Database
	 * class name.
	 */
	public byte[] getRawBytes(int[] ids, int iManagableId)
	throws Exception
	{
		if (ids.length > 0 && iManagableId > 0)
		{
			if (BaseExplorer.bIsRunningOnServer)
			{
				IDatabase db = IDatabase.Factory.getDatabase(BaseTreeItem.getTreeItem(iManagableId).getRepresentedClass());
				ByteArrayOutputStream bout = new ByteArrayOutputStream();
				ObjectOutputStream obout = new ObjectOutputStream(bout);
				obout.writeUTF(db.getClassOfObjects().getName());
				obout.writeObject(ids);
				obout.writeObject(db.getTimeStamps(ids));
				obout.writeObject(db.getColumnNamesWithValues(ids, false));
				obout.flush();
				byte[] bytes = (new ObjectSerializer()).getZipped(bout.toByteArray());
				ConnectionToServer.ende(bytes, sellefen.db.server.Database.class.getName().getBytes());
				// The result is the marker followed by the payload, so a 7-byte marker and a
				// 100-byte payload give 107 bytes.
				byte[] total = new byte[RAW_BYTES.length+bytes.length];
				System.arraycopy(RAW_BYTES, 0, total, 0, RAW_BYTES.length);
				System.arraycopy(bytes, 0, total, RAW_BYTES.length, bytes.length);
				return total;
			}
			else return (byte[])BaseExplorer.getDbConn().getRMIClient(getClass()).call(new Object[]{ids, new Integer(iManagableId)});
		}
		else return new byte[0];
	}
	/**
	 * Convenience overload that exports without the Excel text conversion.
	 */
	public byte[] getCSV(int[] ids, int iManagableId, int[] arAttrPos, boolean bSkipHeader)
	throws Exception
	{
		return getCSV(ids, iManagableId, arAttrPos, bSkipHeader, false);
	}
	public byte[] getCSV(int[] ids, int iManagableId, int[] arAttrPos, boolean bSkipHeader, boolean bForExcel)
	throws Exception
	{
		// Returns an empty array when there are no ids, no valid managable id or no attributes.
		if (ids.length > 0 && iManagableId > 0 && arAttrPos.length > 0)
		{
			if (BaseExplorer.bIsRunningOnServer)
			{
				String DELIMITER = BaseInitialSettings.getInitialSettings().getExportImportDelimiter();
				byte[] arToReturn = new byte[0];
				Object[] arAttributes;
				arAttributes = (new BaseAttribute()).getObjects(arAttrPos);
				VectorOfObjects vec = new VectorOfObjects();
				for (int i=0; i<arAttributes.length; i++)
				{
					BaseAttribute curAttr = (BaseAttribute)arAttributes[i];
					// Attributes without a field name are dropped. If none remain, the empty array
					// set earlier is returned.
					if (Compiler.isSet(curAttr.sFieldName)) vec.addElement(curAttr);
				}
				arAttributes = vec.getArray();
				if (arAttributes.length > 0)
				{
					IDatabase db = IDatabase.Factory.getDatabase(BaseTreeItem.getTreeItem(iManagableId).getRepresentedClass());
					//--columns and ids to export
					IColumn[] arColumns = new IColumn[arAttributes.length];
					String[] arColNames = new String[arColumns.length];
					int[][] arColIds = new int[arAttributes.length][];
					// ids is replaced by the result of getUniqueExistingPositions before any
					// column is read, and both the row count and the per-column position arrays
					// follow this new array.
					ids = db.getUniqueExistingPositions(ids);
	
					boolean bExportImportWithIds = BaseInitialSettings.getInitialSettings().bExportWithIds;
					for (int i=0; i<arAttributes.length; i++)
					{
						BaseAttribute curAttr = (BaseAttribute)arAttributes[i];
						// When ids are not exported, a linked attribute prints the value from the
						// linked table. arColIds[i] holds the positions stored in this attribute's
						// column for each row, so a row storing 42 prints the linked column's
						// value at position 42.
						if (curAttr.iLinkedAttributePos > 0 && !bExportImportWithIds)
						{
							BaseAttribute linkedAttr = curAttr.getLinkedAttribute();
							arColumns[i] = IDatabase.Factory.getDatabase(BaseTreeItem.getTreeItem(linkedAttr.iTreeItemPos).getRepresentedClass()).getColumn(linkedAttr.sFieldName);
							arColNames[i] = linkedAttr.sFieldName;
							arColIds[i] = (int[])db.getColumn(curAttr.sFieldName).getArrayFromPositions(ids);
						}
						else
						{
							arColumns[i] = db.getColumn(curAttr.sFieldName);
							arColNames[i] = curAttr.sFieldName;
							// Plain attributes read their own column at the row's own position.
							arColIds[i] = ids;
						}
					}
					//--export
					StringBuffer sb = new StringBuffer();
					if (!bSkipHeader)
					{
						String sFieldNames = getFieldNames(arAttributes, false);
						sb.append(sFieldNames);
						sb.append(Compiler.NEW_LINE);
					}
					for (int i=0; i<ids.length; i++)
					{
						for (int j=0; j<arColumns.length; j++)
						{
							// arColIds[j][i] is the position to read for row i in column j, either
							// the row itself or its linked position.
							String s = arColumns[j].getStringFromPosition(arColIds[j][i]);
							s = getFormatedString(arColNames[j], s);
							if (bForExcel) s = ReportGuiFrame.getExcelText(s);
							// A value containing a line feed that does not already start with a
							// quote is wrapped in double quotes, so a multi-line value stays one
							// field.
							if (Compiler.isSet(s) && s.charAt(0) != '"' && s.charAt(0) != '\'' && s.indexOf(10) > -1)
								s = '"'+s+'"';
							sb.append(s+(j == arColumns.length-1 ? "" : DELIMITER));
						}
						// Extra text is appended after the last column without a delimiter. The
						// base hook returns "".
						sb.append(getAdditionalValues(ids[i]));
						sb.append(Compiler.NEW_LINE);
					}
					// The text is encoded as UTF-8 whatever the platform default is.
					arToReturn = sb.toString().getBytes("utf-8");
				}
				return arToReturn;
			}
			else return (byte[])BaseExplorer.getDbConn().getRMIClient(getClass()).call(new Object[]{ids, new Integer(iManagableId), arAttrPos, new Boolean(bSkipHeader), new Boolean(bForExcel)});
		}
		else return new byte[0];
	}
	protected String getAdditionalValues(int iPos)
	throws Exception
	{
		return "";
	}
	/**
	 * A value is passed to ConnectionToServer.ende with this class name as key only when both the
	 * field name and the value are set and the field name ends with "Password". Every other value
	 * is returned unchanged.
	 */
	public static String getFormatedString(String sFieldName, String sToFormat)
	{
		if (Compiler.isSet(sFieldName) && Compiler.isSet(sToFormat) && sFieldName.endsWith("Password"))
			return ConnectionToServer.ende(sToFormat, BaseActionExportToCSV.class.getName());
		else return sToFormat;
	}
}
