package sellefen.db.server;

import sellefen.util.VectorOfIntegers;

import java.lang.reflect.Array;

/**
 * A column that keeps the positions of its objects sorted by the values of its field, so they can be searched
 * quickly.<br>
 */
public abstract class ColumnSortable extends Column {

	/**
	 * Derived from the fully qualified class name, which has 31 characters, giving 5486456.
	 * Renaming the class or its package changes the value, and Java serialization then rejects
	 * previously stored instances.
	 */
	static final long serialVersionUID = ColumnSortable.class.getName().length() + 5486425l;

	/** maximum sort size. */
	public static final int MAX_SORT_SIZE = 5000;

	/** object positions, sorted by the values of this column. */
	protected VectorOfIntegers vecSortedPositions;

	/** constructor. */
	public ColumnSortable() {
		vecSortedPositions = new VectorOfIntegers();
	}

	/** gets all sorted positions. */
	public int[] getAllSortedPositions() {
		return vecSortedPositions.getArray();
	}

	/**
	 * calculates the indexes the given positions have in the sorted positons array, so these can be passed to a
	 * client side Column {@code ...insertAt(...)} method.<br>
	 * 
	 * @param arPos the positions for which the index is needed.
	 * @return the calculated indexes of the given positions.
	 */
	public int[] getSortedIndexes(final int[] arPos) {
		final Database dbOfObj = (Database) getDatabase();

		// With zero or one position the only possible index is 0.
		if (!(arPos.length > 1)) {
			return new int[arPos.length];
		} else {
			final int[] arToReturn = new int[arPos.length];
			// general synchronization is needed here, because of temp id checks which are employed for speed-up.
			synchronized (dbOfObj.getSynchronizationObject()) {
				// Every given position must be below getMaxSize(), otherwise this throws
				// ArrayIndexOutOfBoundsException; check relies on that exception to force a full
				// resort.
				final int[] arTemp = new int[dbOfObj.getMaxSize()];
				int iTempId = 1;

				for (int i = 0; i < arPos.length; i++) {
					arTemp[arPos[i]] = iTempId; // mark all test ids
				}
				for (int i = 0; i < arPos.length; i++) {
					// After this loop a test position holds 1 plus its number of occurrences, so
					// subtracting iTempId gives the count. For example, {5, 3, 5} leaves 3 at
					// position 5 and 2 at position 3.
					arTemp[arPos[i]]++; // test positions get 2, plus one for each duplicate; all others stay 0
				}

				int iLastPos = 0;
				int iCurIndex = 0;
				// position 0 might not have the highest value:
				int iCounter = 0;
				// Zero positions are dropped when merging and by check, so position 0 is not
				// expected among the sorted positions. It is placed first here, taking index 0 for
				// itself and its duplicates.
				if (arTemp[0] != 0) {
					iCounter = arTemp[0] - iTempId;
					arTemp[0] = 0;
				}
				// Equal values share the index of the first position of their run, and iCounter
				// advances by each position's occurrence count. With sorted order 3, 5 and
				// distinct values, {5, 3, 5} maps position 3 to 0 and position 5 to 1.
				for (int i = 0; i < vecSortedPositions.size(); i++) { // assign indexes to test positions only
					if (arTemp[vecSortedPositions.elementAt(i)] > iTempId) {
						if (compare(vecSortedPositions.elementAt(iLastPos), vecSortedPositions.elementAt(i)) != 0) {
							iCurIndex = iCounter; // starts with next index (0, when [0] starts the array)
						}
						iLastPos = i;
						iCounter += arTemp[vecSortedPositions.elementAt(i)] - iTempId;
						arTemp[vecSortedPositions.elementAt(i)] = iCurIndex;
					}
				}
				final int[] arCounter = new int[arPos.length];
				for (int i = 0; i < arPos.length; i++) {
					int iCurPos = arTemp[arPos[i]];
					// Duplicates and equal values get consecutive indexes counting up from their
					// shared start, so {5, 3, 5} returns {1, 0, 2}.
					arToReturn[i] = iCurPos + (arCounter[iCurPos]++);
				}
				return arToReturn;
			}
		}
	}

	/**
	 * merges the given positions into the sorted positions. <br>
	 * 
	 * @param vecNewSortedPos the positions to be added. These must be already valid indexes for the internal array and
	 * also must exist in the {@code Database} instance this column belongs to.
	 **/
	protected void addSortedPos(final VectorOfIntegers vecNewSortedPos) {
		if (vecNewSortedPos.size() > 0) {
			if (vecSortedPositions.size() != 0) {
				// ignore all vacancy markers (zero/negative positions):
				VectorOfIntegers.FixedArrayOfIntegers far = new VectorOfIntegers.FixedArrayOfIntegers(
						vecNewSortedPos.size());
				int[] curArray = vecNewSortedPos.getArray();
				for (int i = 0; i < curArray.length; i++) {
					if (curArray[i] > 0) {
						far.add(curArray[i]);
					}
				}
				curArray = far.getArray();

				// simply merge the two arrays:
				int[] mergedArray = new int[vecSortedPositions.size() + curArray.length];
				int iBaseArrayPos = 0, iCurArrayPos = 0;
				for (int i = 0; i < mergedArray.length; i++) {
					// Both inputs must be in ascending value order for the result to stay sorted.
					// On equal values the new position goes before the existing ones, since a base
					// element is taken only when strictly smaller.
					if (iCurArrayPos >= curArray.length
							|| (iBaseArrayPos < vecSortedPositions.size() && isSmaller(vecSortedPositions
									.elementAt(iBaseArrayPos), this, curArray[iCurArrayPos]))) {
						mergedArray[i] = vecSortedPositions.elementAt(iBaseArrayPos);
						iBaseArrayPos++;
					} else {
						mergedArray[i] = curArray[iCurArrayPos];
						iCurArrayPos++;
					}
				}
				vecSortedPositions.setArray(mergedArray);
			} else {
				// The given vector itself becomes the sorted vector, without dropping zero or
				// negative entries, so the caller must not reuse it.
				vecSortedPositions = vecNewSortedPos;
			}
			if (getDatabase() != null) {
				((Database) getDatabase()).setDbChanged();
			}
		}
	}

	/**
	 * removes the given {@code int} sorted positions. <br>
	 * 
	 * @param arPos the positions to be deleted.
	 **/
	public void delete(final int[] arPos) {
		if (arPos.length > 0) {
			super.delete(arPos);

			final Database dbOfObj = (Database) getDatabase();
			final int[] arTemp = dbOfObj.getTempArray();
			final int iTempId = dbOfObj.getTempId();

			for (int i = 0; i < arPos.length; i++) {
				if(arPos[i] > 0 && arPos[i] < arTemp.length) {
					arTemp[arPos[i]] = iTempId;
				}
			}

			int iCounter = 0;
			for (int i = 0; i < vecSortedPositions.size(); i++) {
				// invalid positions should not occur in vecSortedPositions; if they do, they're deleted, too.
				if (vecSortedPositions.elementAt(i) < arTemp.length
						&& arTemp[vecSortedPositions.elementAt(i) ] != iTempId) {
					// Compacts in place, keeping the sorted order of the positions that are kept.
					vecSortedPositions.setElementAt(vecSortedPositions.elementAt(i), (iCounter++));
				}
			}
			vecSortedPositions.setSize(iCounter);

			emptyArray(arPos);
		}
	}

	/**
	 * wraps all the changes needed after a change in a certain amount of positions. <br>
	 * 
	 * @param vecPos positions with changed values. These must be valid indexes for the internal array and also exist in
	 * the {@code Database} instance this column belongs to.
	 */
	protected void completeUpdate(final VectorOfIntegers vecPos) {
		if (vecPos.size() > 0) {
			final Database dbOfObj = (Database) getDatabase();

			final int[] arTemp = dbOfObj.getTempArray();
			final int iTempId = dbOfObj.getTempId();
			for (int i = 0; i < vecPos.size(); i++) {
				arTemp[vecPos.elementAt(i)] = iTempId;
			}

			int iCounter = 0;
			// Changed positions are taken out first, because their old place no longer matches
			// their value; merging them back without this step would list them twice.
			for (int i = 0; i < vecSortedPositions.size(); i++) {
				if (arTemp[vecSortedPositions.elementAt(i)] != iTempId) {
					vecSortedPositions.setElementAt(vecSortedPositions.elementAt(i), (iCounter++));
				}
			}
			vecSortedPositions.setSize(iCounter);

			addSortedPos(vecPos);
		}
	}

	/**
	 * wraps getting the array to compare, the other params and the call for comparison.<br>
	 * <br>
	 * The comparison operators respect the following {@code String} indicators: <br>
	 * <br>
	 * "&gt;" - greatest 
	 * "&lt;" - smallest 
	 * ";&gt;" - greater 
	 * ";&lt;" - smaller 
	 * ":" - equal (only
	 * consisting of equal characters if per {@code String}) 
	 * " " - no comparison (for completeness only)<br>
	 * <br>
	 * The search is done within the whole DB table.<br>
	 * 
	 * @param arrayToCast the array to cast to the position array.
	 * @param sComparator the comparison {@code String} 
	 * @return the positions which respect the values indicated by {@code arrayToCast} and {@code sComparator}.
	 * @exception Exception the exception, if one occurs.
	 **/
	public int[] searchPositions(Object arrayToCast, final String sComparator) throws Exception {
		return searchPositions(arrayToCast, sComparator, null);
	}

	/**
	 * wraps getting the array to compare, the other params and the call for comparison. <br>
	 * <br>
	 * The rules for comparison are: <br>
	 * <br>
	 * {@code ">" - greatest, "<" - smallest, ";>" - greater, ";<" - smaller, ":" - equal (only consisting of equal
	 * characters if per {@code String}), " " - no comparison (for completeness only)}<br><br>
	 * This method is {@code synchronized(getDatabase().getSynchronizationObject())} so no values can change during the
	 * search.<br>
	 * 
	 * @param arrayToCast the array to cast to the position array.
	 * @param sComparator the comparison {@code String} 
	 * @param arSearchWithinPos if set, the search <b>only</b> takes place within the arSearchWithinPos, otherwise within the
	 * whole DB table.
	 * @return The positions which respect the values indicated by {@code arrayToCast} and {@code sComparator}.
	 * @exception Exception If an exception occurs.
	 **/
	public int[] searchPositions(Object arrayToCast, final String sComparator, final int[] arSearchWithinPos)
			throws Exception {
		int[] arPositions;
		synchronized (getDatabase().getSynchronizationObject()) {
			arPositions = searchPositions(arrayToCast, sComparator, arSearchWithinPos, null);
		}
		return arPositions;
	}

	/**
	 * finds the start index of the row of values identical to the value at {@code iMaxIndex}, by widening steps
	 * downwards and then searching recursively. <br>
	 * 
	 * @param iMinIndex lowest array index to search
	 * @param iMaxIndex array index of the value whose row start is searched
	 * @return the starting index in the index array for searching for equal objects.
	 */
	protected int getStartIndex(int iMinIndex, int iMaxIndex) {
		if (iMaxIndex >= vecSortedPositions.size() || iMaxIndex == 0
				|| isSmaller(vecSortedPositions.elementAt(iMaxIndex - 1), this, vecSortedPositions.elementAt(iMaxIndex))) {
			return iMaxIndex;
		}
		iMaxIndex--;
		int iCurShift = 2;
		int iCurIndex;
		// Steps down by 2, 4, 8 ... while the value stays equal, so iMaxIndex always holds an
		// element of the run. An overshoot or a smaller value narrows the range for the recursive
		// call. For example, a run at indexes 3 to 10 checks 9, 7, 3, then 2, and returns 3.
		do {
			iCurIndex = iMaxIndex - iCurShift;
			if (iCurIndex < iMinIndex) {
				return getStartIndex(iMinIndex, iMaxIndex);
			}
			if (isSmaller(vecSortedPositions.elementAt(iCurIndex), this, vecSortedPositions.elementAt(iMaxIndex))) {
				iMinIndex = iCurIndex + 1;
				return getStartIndex(iMinIndex, iMaxIndex);
			} else {
				iMaxIndex = iCurIndex;
				iCurShift *= 2;
			}
		} while (true);
	}

	/**
	 * finds the last index for the given comparison, by widening steps upwards and then searching recursively. Given
	 * a range {@code iMinIndex} and {@code iMaxIndex} of the internal array which is sorted from smallest to greatest
	 * object for this field, it will find index one plus the end index of the row of values identical to the value at
	 * {@code iMinIndex}.<br>
	 * 
	 * @param iMinIndex starting array index for search
	 * @param iMaxIndex array index past the last item to compare
	 * @return int the ending index in the index array for searching for equal objects.
	 **/
	protected int getEndIndex(int iMinIndex, int iMaxIndex) {
		// Requires iMinIndex < iMaxIndex <= size; the result is never above iMaxIndex.
		if (iMinIndex == iMaxIndex - 1
				|| isGreater(vecSortedPositions.elementAt(iMinIndex + 1), this, vecSortedPositions.elementAt(iMinIndex))) {
			return iMinIndex + 1;
		}
		iMinIndex++;
		int iCurShift = 2;
		int iCurIndex;
		// Mirrors getStartIndex upwards. A run at indexes 3 to 10 in a range ending at 20 checks
		// 4, 6, 10, 18, then 11, and returns 11, the exclusive end.
		do {
			iCurIndex = iMinIndex + iCurShift;
			if (iCurIndex >= iMaxIndex) {
				return getEndIndex(iMinIndex, iMaxIndex);
			} else if (isGreater(vecSortedPositions.elementAt(iCurIndex), this, vecSortedPositions.elementAt(iMinIndex))) {
				iMaxIndex = iCurIndex;
				return getEndIndex(iMinIndex, iMaxIndex);
			} else {
				iMinIndex = iCurIndex;
				iCurShift *= 2;
			}
		} while (true);
	}

	/**
	 * gets a description of this column, to be used for protocolling purposes. <br>
	 * 
	 * @return "column [the database name].[the field name]".
	 */
	private String getDesc() {
		StringBuffer strDesc = new StringBuffer("column ");
		strDesc.append(sellefen.util.Compiler.getSimpleClassName(getDatabase().getClassOfObjects()))
				.append(".").append(field.getName());
		return strDesc.toString();
	}

	/**
	 * checks this column for consistency and repairs what is wrong.<br>
	 * 
	 * @return a {@code String} containing all detected errors, which have been repaired.
	 */
	public String check() {
		Database db = (Database) getDatabase();

		int[] arTemp;
		int iTempId;
		int[] arExistingPos;
		StringBuilder sb = new StringBuilder();
		String sRepaired = super.check();
		sb.append(sRepaired);

		// delete bad entries at the end of the array:
		if (vecSortedPositions.size() > Array.getLength(vecSortedPositions.getArrayInternal())) {
			int iDif = vecSortedPositions.size() - Array.getLength(vecSortedPositions.getArrayInternal());
			vecSortedPositions.setSize(Array.getLength(vecSortedPositions.getArrayInternal()));

			sb.append(new StringBuffer(getDesc()).append(", cleaned ").append(iDif).append(" position")
					.append(iDif == 1 ? "" : "s").append(sellefen.util.Compiler.NEW_LINE).toString());
			db.setDbChanged();
		}

		// kill all zero/negative positions:
		int iNegCount = 0;
		// Runs backwards so remove(i) does not shift entries that have not been visited yet.
		for (int i = vecSortedPositions.size() - 1; i > -1; i--) {
			if (vecSortedPositions.elementAt(i) <= 0) {
				vecSortedPositions.remove(i);
				iNegCount++;
			}
		}
		if (iNegCount > 0) {
			sb.append(new StringBuffer(getDesc())
					.append(", removed ").append(iNegCount).append(" negative/zero position").append(
							iNegCount == 1 ? "" : "s").append(sellefen.util.Compiler.NEW_LINE).toString());
			db.setDbChanged();
		}

		// delete all positions in vecSortedPositions that are no longer existing:
		int[] arPosToDelete = db.filterPositions(db.getCachedExistingPositions(), vecSortedPositions.getArray());
		if (arPosToDelete.length > 0) {
			sb.append(new StringBuffer(getDesc())
					.append(", deleting ").append(arPosToDelete.length).append(" position")
					.append(arPosToDelete.length == 1 ? "" : "s").append(sellefen.util.Compiler.NEW_LINE).toString());
			delete(arPosToDelete);
			db.setDbChanged();
		}

		// duplicate and not-existing positions check:
		int[] arPos = vecSortedPositions.getArray();
		arTemp = db.getTempArray();
		iTempId = db.getTempId();
		VectorOfIntegers vecDuplets = new VectorOfIntegers();
		VectorOfIntegers vecPosToDelete = new VectorOfIntegers();
		for (int i = 0; i < arPos.length; i++) {
			if (!(db.isPositionExisting(arPos[i]))) {
				vecPosToDelete.add(arPos[i]);
			} else {
				// A position already marked in this pass is a duplicate.
				if (arTemp[arPos[i]] == iTempId) {
					vecDuplets.add(arPos[i]);
				} else {
					arTemp[arPos[i]] = iTempId;
				}
			}
		}
		if (vecPosToDelete.size() > 0) {
			arPos = vecPosToDelete.getArray();
			sb.append(new StringBuffer(getDesc()).append(", removing ").append(arPos.length)
					.append(" position").append(arPos.length == 1 ? "" : "s")
					.append(sellefen.util.Compiler.NEW_LINE).toString());
			delete(arPos);
			db.setDbChanged();
		}
		if (vecDuplets.size() > 0) {
			arPos = db.getUniqueExistingPositions(vecDuplets.getArray());
			sb.append(new StringBuffer(getDesc()).append(", sorting ").append(arPos.length)
					.append(" position").append(arPos.length == 1 ? "" : "s")
					.append(sellefen.util.Compiler.NEW_LINE).toString());
			// Values are read before delete, which empties them, and are then re-added once at
			// their sorted place; delete drops every copy of a duplicated position.
			Object arValues = getArrayFromPositions(arPos);
			delete(arPos);
			setArraySize(db.getMaxSize() + 1);
			addValuesFromArray(arValues, arPos);
			db.setDbChanged();
		}

		// add positions that do not exist in vecSortedPositions, but in the database:
		VectorOfIntegers vecMissingPos = new VectorOfIntegers();

		// Fetched again, since the duplicate check above left marks in the same temp array.
		iTempId = db.getTempId();
		arPos = vecSortedPositions.getArray();
		for (int i = 0; i < arPos.length; i++) {
			arTemp[arPos[i]] = iTempId;
		}
		arExistingPos = db.getCachedExistingPositions();
		for (int i = 0; i < arExistingPos.length; i++) {
			if (arTemp[arExistingPos[i]] != iTempId) {
				vecMissingPos.add(arExistingPos[i]);
			}
		}
		if (vecMissingPos.size() > 0) {
			arPos = vecMissingPos.getArray();
			sb.append(new StringBuffer(getDesc()).append(", adding ").append(arPos.length)
					.append(" position").append(arPos.length == 1 ? "" : "s")
					.append(sellefen.util.Compiler.NEW_LINE)
					.toString());
			setArraySize(db.getMaxSize() + 1);
			// Missing positions get the default value of the field type (0, false or null), as
			// filled in by Array.newInstance.
			addValuesFromArray(Array.newInstance(field.getType(), arPos.length), arPos);
			db.setDbChanged();
		}

		// resort everything, if the sorted indexes have gaps or an element is smaller than its predecessor:
		boolean bReorg = false;
		arExistingPos = db.getCachedExistingPositions();
		try {
			int[] arSortedIndexes = getSortedIndexes(arExistingPos);
			// When all existing positions are sorted, the last one gets index length - 1, for
			// example 3 for 4 positions; a smaller maximum means some positions were not found in
			// the sorted order.
			bReorg = VectorOfIntegers.getMax(arSortedIndexes) < (arExistingPos.length - 1);
			
			if (!bReorg) {
				int[] arSortedPos = vecSortedPositions.getArray();
				for (int i = 1; i < arSortedPos.length; i++) {
					if (isSmaller(arSortedPos[i], this, arSortedPos[i - 1])) {
						bReorg = true;
						break;
					}
				}
			}
		} catch (Exception e) { // e.g. positions beyond the array bounds
			bReorg = true;
		}
		if (bReorg) {
			sb.append(
					new StringBuffer(getDesc()).append(", resorting all positions").append(
							sellefen.util.Compiler.NEW_LINE).toString());
			// Values are read before delete empties them.
			Object arValues = getArrayFromPositions(arExistingPos);
			delete(arExistingPos);
			vecSortedPositions.clear();
			setArraySize(0);
			setArraySize(db.getMaxSize() + 1);
			addValuesFromArray(arValues, arExistingPos);
			db.setDbChanged();
		}

		// empty the values of positions that do not exist:
		arExistingPos = db.getCachedExistingPositions();
		int[] arAllPos = new int[db.getTempArray().length];
		for (int i = 0; i < arAllPos.length; i++) {
			arAllPos[i] = i;
		}
		// This covers every index of the temp array that is not an existing position. If any of
		// them holds a non-default value, all of them are emptied at once.
		int[] arPosToEmpty = db.filterPositions(arExistingPos, arAllPos);

		boolean[] arDefault = areDefaultValues(getArrayFromPositions(arPosToEmpty));

		for (int i = 0; i < arDefault.length; i++) {
			if (!arDefault[i]) {
				sb.append(new StringBuffer(getDesc()).append(
						", emptying deleted positions").append(sellefen.util.Compiler.NEW_LINE).toString());
				emptyArray(arPosToEmpty);
				db.setDbChanged();
				break;
			}
		}

		if (sb.length() > 0 && sellefen.util.Compiler.byDebugDepth > 0) {
			System.out.println(new StringBuffer("check: ").append(sb.toString()).toString());
		}
		return sb.toString();
	}
}
