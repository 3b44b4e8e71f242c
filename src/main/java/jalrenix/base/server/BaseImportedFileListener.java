/*
 * Builds a tree of imported records from the lines of an uploaded text file, following a hierarchy
 * of import descriptions that define positional fields, and stores that tree with its log entries
 * when a single imported-file object is added. ImportDescriptorProcessor loads the description
 * hierarchy in its constructor into two tables. generateImportData then walks the lines with
 * processLinesRecursively, which calls processOneLine for the fields within a line and recurses
 * for child descriptions that begin a new line. addedObjects flattens the resulting tree with
 * saveDataRecursively, adds all records, sets their parent ids, adds the logs and flags the file
 * when any log carries an error.
 */
package jalrenix.base.server;

public class BaseImportedFileListener extends BaseObjectWithChildsListener
{
	final public static class ImportDescriptorProcessor
	{
		/**
		 * Maps a parent description position (Integer) to an int[] of its child description
		 * positions, in the order the hierarchy search returned them.
		 */
		final private java.util.Hashtable htDescParentWithChildPos;
		/**
		 * Maps each child description position to its loaded BaseImportDescription; processOneLine
		 * and the child loop both read descriptions from here.
		 */
		final private java.util.Hashtable htDescIdWithDescriptor;

		final private int iImportDescriptionPos;

		public ImportDescriptorProcessor(final int iImportDescriptionPos)
		throws Exception
		{
			htDescParentWithChildPos = new java.util.Hashtable();
			htDescIdWithDescriptor = new java.util.Hashtable();

			this.iImportDescriptionPos = iImportDescriptionPos;

			// Query table for searchHierarchy, starting at iImportDescriptionPos; each result
			// element is an int[] whose first entry is a parent position and whose remaining
			// entries are that parent's children.
			final java.util.Hashtable ht = new java.util.Hashtable();
			final jalrenix.base.BaseImportDescription desc = new jalrenix.base.BaseImportDescription();
			ht.put("", desc);
			ht.put(".", new int[] {iImportDescriptionPos});
			ht.put("sys s", "iOrder");
			final Object[] arDescParentWithChildsPos = (Object[])desc.searchHierarchy(ht, true);

			for (int i=0;i<arDescParentWithChildsPos.length;i++)
			{
				final int[] curAr = (int[])arDescParentWithChildsPos[i];
				if (curAr[0] > -1)
				{
					// Drops the parent entry, so an element {5, 7, 9} is stored as key 5 with
					// children {7, 9}.
					final int[] arCurChildPos = new int[curAr.length-1];
					System.arraycopy(curAr, 1, arCurChildPos, 0, arCurChildPos.length);
					htDescParentWithChildPos.put(new Integer(curAr[0]), arCurChildPos);

					// Loads all children of this parent in one call; index j of arDesc is taken to
					// match arCurChildPos[j].
					final Object[] arDesc = new jalrenix.base.BaseImportDescription().getObjects(arCurChildPos);
					for (int j=0;j<arCurChildPos.length;j++)
					{
						htDescIdWithDescriptor.put(
							new Integer(arCurChildPos[j]),
							arDesc[j]
						);
					}
				}
			}
		}

		public jalrenix.base.BaseImportedData generateImportData(final byte[] arRawBytes, final String sEncoding)
		throws Exception
		{
			// Falls back to ASCII when no encoding is set on the file.
			final java.io.BufferedReader reader = new java.io.BufferedReader(new java.io.InputStreamReader(new java.io.ByteArrayInputStream(arRawBytes),
				sellefen.util.Compiler.isSet(sEncoding) ? sEncoding : "ASCII"));

			// The root node is attached to a throwaway parent because createNewData always appends
			// to a parent's child list.
			final jalrenix.base.BaseImportedData rootData = createNewData(iImportDescriptionPos, new jalrenix.base.BaseImportedData(), 0);
			// One-element array so that every recursion level advances the same counter; the first
			// line counts as 0 and blank lines are counted too.
			final int[] arLineNumber = new int[] {0};
			final String sUnprocessedLine = processLinesRecursively(
				rootData,
				htDescParentWithChildPos,
				htDescIdWithDescriptor,
				reader.readLine(),
				reader,
				arLineNumber
			);


			// A non-null result means the top level stopped at a line that no child description
			// matched; reading ends there and a single error is logged on the root.
			if (sUnprocessedLine != null)
			{
				addLog(
					new StringBuffer("Unknown line ").append(arLineNumber[0]).append(": ").append(sUnprocessedLine).toString(),
					true,
					rootData
				);
			}

			return rootData;
		}

		/**
		 * Processes the current line for parentData, then consumes the following lines
		 * that match a new-line child description (recursively) and logs min/max count
		 * violations. Returns the first line that was not consumed, or null at end of input.
		 */
		private java.lang.String processLinesRecursively(
			final jalrenix.base.BaseImportedData parentData,
			final java.util.Hashtable htDescParentWithChildPos,
			final java.util.Hashtable htDescIdWithDescriptor,
			java.lang.String sCurLine,
			final java.io.BufferedReader reader,
			final int[] arLineNumber
		)	throws Exception
		{
			// The current line first fills parentData's own value and its same-line child fields.
			processOneLine(
				parentData,
				htDescParentWithChildPos,
				htDescIdWithDescriptor,
				sCurLine
			);

			// Skips lines that are empty after trimming, so the child loop only ever sees a
			// non-blank line or null.
			do
			{
				sCurLine = reader.readLine();
				++arLineNumber[0];
			}
			while (sCurLine != null && sCurLine.trim().length() == 0);


			// Null means this description has no children, so the next line goes back to the
			// caller to be matched there.
			final int[] arChildDescrPos = (int[])htDescParentWithChildPos.get(new Integer(parentData.iImportDescriptionPos));

			if (arChildDescrPos != null)
			{
				int i;
				// Counts, per child description, how many records were started under this parent,
				// for the max and min checks.
				final int[] arCallCount = new int[arChildDescrPos.length];
				while (sCurLine != null)
				{
					// The first new-line child whose filter matches claims the line; for example,
					// filter "H" at iFilterStart 0 matches "H123" but not "D123". An empty filter
					// matches any line, so the order of children decides the outcome.
					for (i=0;i<arChildDescrPos.length;i++)
					{
						final Integer curPos = new Integer(arChildDescrPos[i]);
						final jalrenix.base.BaseImportDescription curDesc = (jalrenix.base.BaseImportDescription)htDescIdWithDescriptor.get(curPos);
						if	(
							curDesc.bIsNewLine
							&&
							(
								curDesc.sFilterValue == null
								||
								curDesc.sFilterValue.length() == 0
								||
								(
									sCurLine.length() >= (curDesc.iFilterStart+curDesc.sFilterValue.length())
									&&
									sCurLine.substring(curDesc.iFilterStart).startsWith(curDesc.sFilterValue)
								)
							)
						)
						{
							final jalrenix.base.BaseImportedData d =
							createNewData(arChildDescrPos[i], parentData, arLineNumber[0]);

							// The recursive call consumes the child's line and all of its
							// descendants, returning the next unconsumed line, which this loop
							// then tries again.
							sCurLine =
							processLinesRecursively(
								d,
								htDescParentWithChildPos,
								htDescIdWithDescriptor,
								sCurLine,
								reader,
								arLineNumber
							);
							++arCallCount[i];
							// iMaxCount of 0 or less means no limit; the error goes on the surplus
							// record, e.g. maximum 2 and a third match logs "2<3".
							if	(
								curDesc.iMaxCount > 0
								&&
								curDesc.iMaxCount < arCallCount[i]
							)
							{
								addLog(
									new StringBuffer("max count reached: ")
									.append(curDesc.iMaxCount).append("<").append(arCallCount[i]).toString(),
									true,
									d
								);
							}

							break;
						}
					}

					//line not processed, abort
					if (i==arChildDescrPos.length)
						break;
				}

				// Checked only after the loop has ended, so a new-line child matched fewer than
				// iMinCount times logs an error on the parent.
				for (i=0;i<arChildDescrPos.length;i++)
				{
					final jalrenix.base.BaseImportDescription curDesc = (jalrenix.base.BaseImportDescription)htDescIdWithDescriptor.get(new Integer(arChildDescrPos[i]));
					if	(
						arCallCount[i] < curDesc.iMinCount
						&&
						curDesc.bIsNewLine
					)
					{
						addLog(
							new StringBuffer(String.valueOf(curDesc.sName))
							.append(" - min count not reached: ").append(curDesc.iMinCount).append(">").append(arCallCount[i]).toString(),
							true,
							parentData
						);
					}
				}
			}

			return sCurLine;
		}

		/**
		 * Creates a node for the given description and appends it to the parent's child list,
		 * creating that list on first use.
		 */
		private jalrenix.base.BaseImportedData createNewData(
			final int iImportDescriptionPos,
			final jalrenix.base.BaseImportedData parentData,
			final int iLineNumber
		)
		{
			final jalrenix.base.BaseImportedData data = new jalrenix.base.BaseImportedData();
			data.iLineNumber = iLineNumber;
			data.iImportDescriptionPos = iImportDescriptionPos;

			if (parentData.vecChilds == null)
				parentData.vecChilds = new sellefen.util.VectorOfObjects();
			parentData.vecChilds.addElement(data);
			return data;
		}

		private void processOneLine(
			final jalrenix.base.BaseImportedData data,
			final java.util.Hashtable htDescParentWithChildPos,
			final java.util.Hashtable htDescIdWithDescriptor,
			final java.lang.String sCurLine
		)
		throws Exception
		{
			// A description flagged bIgnore yields no value and no children for this node.
			final jalrenix.base.BaseImportDescription curDesc = (jalrenix.base.BaseImportDescription)htDescIdWithDescriptor.get(new Integer(data.iImportDescriptionPos));
			if (curDesc.bIgnore)
				return;

			// Takes iValueLength characters from iValueStart, clipped at the line end and trimmed;
			// line "AB  123" with start 4 and length 5 gives "123", and a line no longer than the
			// start gives null.
			final java.lang.String sCurValue =
			sCurLine != null && sCurLine.length() > curDesc.iValueStart
			? sCurLine.substring(
				curDesc.iValueStart,
				java.lang.Math.min(curDesc.iValueStart+curDesc.iValueLength, sCurLine.length())
			).trim()
			: null;

			if	(
				sCurValue != null
				&&
				sCurValue.length() > 0
			)
			{
				data.sValue = sCurValue;
				// A value failing the sAllowedValues check through DatabaseConnection.fieldIsSet
				// is kept, but an error is logged on the node.
				if	(
					curDesc.sAllowedValues != null
					&& curDesc.sAllowedValues.length() > 0
					&& !sellefen.db.client.DatabaseConnection.fieldIsSet(sCurValue, curDesc.sAllowedValues)
				)
					addLog("value is not allowed", true, data);
			}
			else
			if	(
				curDesc.iValueLength > 0
				&&
				curDesc.bValueMandatory
			)
			{
				addLog("value is missing", true, data);
			}

			final int[] arChildDescrPos = (int[])htDescParentWithChildPos.get(new Integer(data.iImportDescriptionPos));

			if (arChildDescrPos != null)
			{
				// Same-line children are handled in order until the first new-line child, which
				// ends the loop, so same-line children must come before new-line ones.
				for (int i=0;i<arChildDescrPos.length;i++)
				{
					final Integer curChildDescPos = new Integer(arChildDescrPos[i]);
					final jalrenix.base.BaseImportDescription curChildDesc = (jalrenix.base.BaseImportDescription)htDescIdWithDescriptor.get(curChildDescPos);
					if (curChildDesc.bIsNewLine)
						//continue with next line
						break;

					// A same-line child takes its parent's line number.
					final jalrenix.base.BaseImportedData curChildData = createNewData(arChildDescrPos[i], data, data.iLineNumber);
					processOneLine(
						curChildData,
						htDescParentWithChildPos,
						htDescIdWithDescriptor,
						sCurLine
					);

					// A child that got neither a value nor children is removed again;
					// popLastElement fits because it was the element just appended.
					if	(
						(curChildData.sValue == null || curChildData.sValue.length() == 0)
						&&
						(curChildData.vecChilds == null || curChildData.vecChilds.size() == 0)
					)
					{
						data.vecChilds.popLastElement();
					}
				}
			}
		}

		/**
		 * Appends a log entry to the node, creating its log list on first use; bWithErrors later
		 * decides whether the file is flagged.
		 */
		private void addLog(
			final java.lang.String sText,
			final boolean bWithErrors,
			final jalrenix.base.BaseImportedData data
		)
		{
			final jalrenix.base.BaseImportLog log = new jalrenix.base.BaseImportLog();
			log.sText = sText;
			log.bWithErrors = bWithErrors;

			if (data.vecLogs == null)
				data.vecLogs = new sellefen.util.VectorOfObjects();
			data.vecLogs.addElement(log);
		}
	}







	/**
	 * Class objects resolved by name on first use and cached in static fields shared by all
	 * instances.
	 */
	static Class baseImportedFileClass;
	static Class baseImportedDataClass;
	static Class baseImportLogClass;

	public BaseImportedFileListener()
	throws Exception
	{
		super(getBaseImportedFileClass());

		// Registers the imported-file class with the inherited db as a transactioned class.
		db.addTransactionedClass(getBaseImportedFileClass());
	}

	private static Class getBaseImportedFileClass()
	{
		Class c = baseImportedFileClass;
		if (c == null)
		{
			try
			{
				c = Class.forName("jalrenix.base.BaseImportedFile");
			}
			catch (ClassNotFoundException ce)
			{
				throw new NoClassDefFoundError(ce.getMessage());
			}
			baseImportedFileClass = c;
		}
		return c;
	}

	public void addedObjects(final int[] positions)
	throws Exception
	{
		super.addedObjects(positions);

		// The import runs only when exactly one object was added; otherwise only the superclass
		// handling happens.
		if (positions.length != 1)
			return;

		final jalrenix.base.BaseImportedFile importedFile =
		jalrenix.base.BaseImportedFile.getImportedFile(positions[0]);

		//generiere Datenbaum vom import
		final ImportDescriptorProcessor proc =
		new ImportDescriptorProcessor(importedFile.iImportDescriptionPos);
		final jalrenix.base.BaseImportedData rootData =
		proc.generateImportData(importedFile.getAttachmentBytes("sFile"), importedFile.sEncoding);


		// vecAllData holds the kept nodes in pre-order, and vecParentIndex holds, for each one,
		// the index of its parent in vecAllData; the root is seeded with parent index 0, pointing
		// at itself until it is reset further down.
		final sellefen.util.VectorOfObjects vecAllData = new sellefen.util.VectorOfObjects();
		final sellefen.util.VectorOfIntegers vecParentIndex = new sellefen.util.VectorOfIntegers();
		{
			final sellefen.util.VectorOfObjects vec = new sellefen.util.VectorOfObjects();
			vec.addElement(rootData);
			saveDataRecursively(
				vec,
				0,
				importedFile.getId(),
				vecAllData,
				vecParentIndex
			);
		}

		Class c = baseImportedDataClass;
		if (c == null)
		{
			try
			{
				c = Class.forName("jalrenix.base.BaseImportedData");
			}
			catch (ClassNotFoundException ce)
			{
				throw new NoClassDefFoundError(ce.getMessage());
			}
			baseImportedDataClass = c;
		}
		final sellefen.db.client.IDatabase dbData =
		sellefen.db.client.IDatabase.Factory.getDatabase(c);
		// The parent-id mapping below relies on the returned ids lining up with vecAllData by
		// index.
		final int arDataIds[] = dbData.add(vecAllData.getArray());


		final int[] arParentIds = new int[arDataIds.length];
		final sellefen.util.VectorOfObjects vecAllLogs = new sellefen.util.VectorOfObjects();
		boolean bErrorLogExists = false;
		for (int i=0;i<arParentIds.length;i++)
		{
			// Turns parent indexes into ids; parent indexes {0, 0, 1} with ids {10, 11, 12} give
			// {10, 10, 11}, and then the root's entry is reset to 0.
			arParentIds[i] = arDataIds[vecParentIndex.elementAt(i)];
			final jalrenix.base.BaseImportedData d = ((jalrenix.base.BaseImportedData)vecAllData.elementAt(i));
			if (d.vecLogs != null)
			{
				for (int j=0;j<d.vecLogs.size();j++)
				{
					final jalrenix.base.BaseImportLog log =
					((jalrenix.base.BaseImportLog)d.vecLogs.elementAt(j));

					// Each log is tied to its record's new id and to the imported file's position.
					log.iImportedDataPos = arDataIds[i];
					log.iImportedFilePos = positions[0];
					vecAllLogs.addElement(log);
					if (log.bWithErrors)
						bErrorLogExists = true;
				}
			}
		}

		//the first element is rootData, which gets no parent
		if (arParentIds.length > 0)
			arParentIds[0] = 0;

		// Writes iParentPos for all records in a single update, since the ids only exist after the
		// add above.
		dbData.getColumn("iParentPos").updateValues(arParentIds, arDataIds);

		c = baseImportLogClass;
		if (c == null)
		{
			try
			{
				c = Class.forName("jalrenix.base.BaseImportLog");
			}
			catch (ClassNotFoundException ce)
			{
				throw new NoClassDefFoundError(ce.getMessage());
			}
			baseImportLogClass = c;
		}
		final sellefen.db.client.IDatabase dbLog =
		sellefen.db.client.IDatabase.Factory.getDatabase(c);

		dbLog.add(vecAllLogs.getArray());


		// Only the bWithErrors attribute of the file is written back.
		if (bErrorLogExists)
		{
			importedFile.bWithErrors = true;
			importedFile.update(positions[0], "bWithErrors");
		}
	}

	/**
	 * Flattens the tree in pre-order; a node is kept only if it has a value, children or logs, and
	 * the index of each kept node (size minus one) is passed down as its children's parent index.
	 */
	private void saveDataRecursively(
		final sellefen.util.VectorOfObjects vecChildData,
		final int iParentIndex,
		final int iImportedFilePos,
		final sellefen.util.VectorOfObjects vecAllData,
		final sellefen.util.VectorOfIntegers vecParentIndex
	)
	throws Exception
	{
		if (vecChildData == null || vecChildData.size() == 0)
			return;

		for (int i=0;i<vecChildData.size();i++)
		{
			final jalrenix.base.BaseImportedData d = ((jalrenix.base.BaseImportedData)vecChildData.elementAt(i));
			if	(
				//test if data is realy something
				(d.sValue != null && d.sValue.length() > 0)
				||
				(d.vecChilds != null && d.vecChilds.size() > 0)
				||
				(d.vecLogs != null && d.vecLogs.size() > 0)
			)
			{
				d.iImportedFilePos = iImportedFilePos;
				vecAllData.addElement(d);
				vecParentIndex.add(iParentIndex);
				saveDataRecursively(d.vecChilds, vecAllData.size()-1, iImportedFilePos, vecAllData, vecParentIndex);
			}
		}
	}
}
