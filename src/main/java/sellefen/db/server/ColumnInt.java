/*
 * Keeps one int per row position in a flat array, plus an inherited vector of positions ordered by
 * value (vecSortedPositions), so lookups can binary-search with SortableInt.getPosition. Inserts
 * and updates write values into the array first and then fold sorted batches of at most
 * MAX_SORT_SIZE positions into that ordering through addSortedPos or completeUpdate. Searches,
 * position lookups and getMaxValue read only the ordering and the array together. Reflection on
 * the inherited field copies values between objects and int arrays. Every position written must
 * lie within the array, which setArraySize resizes.
 */
package sellefen.db.server;

import sellefen.as.client.ConnectionToServer;
import sellefen.db.client.IColumn;
import sellefen.db.server.sortable.SortableInt;
import sellefen.util.HandledException;
import sellefen.util.VectorOfIntegers;

/**
 * A column of type int
 */
public class ColumnInt extends ColumnSortable {
	
	/**
	 * The UID depends on the class name length: "sellefen.db.server.ColumnInt" has 26 characters,
	 * giving 52436938.
	 */
	static final long serialVersionUID = 52436912 + ColumnInt.class.getName().length();

	/**
	 * Indexed by row position; 0 is both the default value (see areDefaultValues) and what
	 * emptyArray writes into cleared rows.
	 */
	private int[] array = new int[0];
	protected SortableInt sortable = new SortableInt(); 
	
	/**
	 * When true, emptyArray leaves the array untouched; being transient, it is false again after
	 * deserialization.
	 */
	transient boolean bIsForeignPos;

	/**
	 * Reads the int field of each object, keeping the order of the objects.
	 */
	public Object readArrayFromObjects(Object[] objects) throws Exception {
	    int[] ar = new int[objects.length];
		for (int i = 0; i < ar.length; i++) {
			ar[i] = field.getInt(objects[i]);
		}
		return ar;		
	}
	
	public void addValuesFromArray(Object arrayToCast, int[] positions) {
        super.addValuesFromArray(arrayToCast, positions);
        
		int[] values = (int[])arrayToCast;
        
        int iFrom = 0; 
		// The ordering needs at least one entry so that lastElement can be compared below, so the
		// first value seeds it directly.
		if (vecSortedPositions.size() == 0) {   
			// there are no values, set the first of the values altough it should be added at the end of the vector            
			array[positions[iFrom]] = values[iFrom];
			vecSortedPositions.add(positions[iFrom++]);
		} 
		
		VectorOfIntegers vecCurSortedPos = new VectorOfIntegers();
		while (iFrom < positions.length) {
			// Splits the input into batches, e.g. 5 remaining values with MAX_SORT_SIZE 3 give a
			// batch of 3, then one of 2.
			int iTo = iFrom + Math.min(positions.length - iFrom, MAX_SORT_SIZE);
			vecCurSortedPos.clear();
			
			while (iFrom < iTo) {
				array[positions[iFrom]] = values[iFrom];

				// Values at or above the current maximum are appended to the global ordering
				// without a search; others go into the batch, kept sorted. Example: maximum 10,
				// values 12, 5, 7: 12 is appended globally, 5 starts the batch, 7 goes to the
				// batch's end.
				if (values[iFrom] >= array[vecSortedPositions.lastElement()]) {
					// value should be added at the very end							
					vecSortedPositions.add(positions[iFrom]);
				}
				else if (vecCurSortedPos.size() > 0 && values[iFrom] >= array[vecCurSortedPos.lastElement()]) {
					// value should be added at the end of the current 
					vecCurSortedPos.add(positions[iFrom]);
				}
				else {
	                // getPosition returns the index inside the batch where the value keeps the
	                // batch ascending.
	                vecCurSortedPos.insert(positions[iFrom], sortable.getPosition(array, vecCurSortedPos, values[iFrom], 0, vecCurSortedPos.size()));
				}
				iFrom++;
			}
	        
	        // Each sorted batch is merged into the global ordering before the next batch starts.
	        addSortedPos(vecCurSortedPos);
		}
	    
	}
    
	/**
	 * A one-element array is broadcast: every object receives values[0].
	 */
	public void writeValuesToObjects(Object arrayToCast, Object[] objects) throws Exception {
		int[] values = (int[])arrayToCast;

		for (int i = 0; i < objects.length; i++) {
			field.setInt(objects[i], values[values.length == 1 ? 0 : i]);
		}
	}
    
	/**
	 * The foreign column is cast to ColumnInt, so comparing with another column type throws
	 * ClassCastException.
	 */
	public boolean isGreater(int iOwnPos, IColumn foreignCol, int iForeignPos) {
	    if (getValue(iOwnPos) > ((ColumnInt)foreignCol).getValue(iForeignPos)) {
	        return true;
	    } else {
	        return false;
	    }
	}

	public boolean isSmaller(int iOwnPos, IColumn foreignCol, int iForeignPos) {
	    if (getValue(iOwnPos) < ((ColumnInt)foreignCol).getValue(iForeignPos)) {
	        return true;
	    } else {
	        return false;
	    }
	}
	
	public void updateValues(Object arrayToCast, int[] positions) {
	    super.updateValues(arrayToCast, positions);
		int[] values = (int[])arrayToCast;		
		
		
		// All positions share one value, so after removal they can be reinserted as one block at a
		// single index of the ordering.
		if (values.length == 1) {
			// a single value: delete all positions and insert them together at the value's sorted position
    		super.delete(positions);
		
	        for (int i = 0; i < positions.length; i++) {
	            array[positions[i]] = values[0];
	        }
            vecSortedPositions.insert(positions, sortable.getPosition(array, vecSortedPositions, values[0], 0, vecSortedPositions.size()));
		}
		else {
			// if there is more than one value, go through all values and analyse vecSortedPositions
			VectorOfIntegers vecCurSortedPos = new VectorOfIntegers();
			int iFrom = 0;
			while (iFrom < positions.length) {
				vecCurSortedPos.clear();
				// Each batch starts with its first value so that lastElement is defined for the
				// comparisons.
				array[positions[iFrom]] = values[iFrom];
                vecCurSortedPos.add(positions[iFrom++]);
				
				int iTo = iFrom + Math.min(positions.length - iFrom, MAX_SORT_SIZE);
				while (iFrom < iTo) {
					array[positions[iFrom]] = values[iFrom];
					  
					if (values[iFrom] >= array[vecCurSortedPos.lastElement()]) {
						vecCurSortedPos.add(positions[iFrom]);
					}
					else {
						vecCurSortedPos.insert(positions[iFrom], sortable.getPosition(array, vecCurSortedPos, values[iFrom], 0, vecCurSortedPos.size()));
					}
					iFrom++;
				}

	            // completeUpdate receives each batch already in ascending value order.
	            completeUpdate(vecCurSortedPos);				
			}
		}
	}
 
    public boolean[] areDefaultValues(Object arrayToCast) {
		int[] values = (int[])arrayToCast;		
		boolean[] toReturn = new boolean[values.length];
		
		for (int i = 0; i < toReturn.length; i++) {
		    toReturn[i] = values[i] == 0;
		}
		return toReturn;
	}	

	/**
	 * One value supports "=", ">" and "<" by locating an index in the ordering and widening it
	 * with getStartIndex and getEndIndex; several values return every position whose value is
	 * among them, as in an IN test.
	 */
	public int[] searchPositions(Object arrayToCast, String sComparator, int[] arSearchWithinPos, VectorOfIntegers.FixedArrayOfIntegers far) throws Exception {
		int[] values = (int[])arrayToCast;

		if (values.length == 0 || vecSortedPositions.size() == 0) {
			return new int[0];
		}
		
        if (values.length == 1) {
		    int iFrom = sortable.getPosition(array, vecSortedPositions, values[0], 0, vecSortedPositions.size());
			int iTo = iFrom;

		    if (sComparator.equals("=")) {
		    	iFrom = getStartIndex(0, iTo);
		    	// The range is widened only when the entry found actually holds the value.
		    	if (iTo < vecSortedPositions.size() && array[vecSortedPositions.elementAt(iTo)] == values[0]) {
		    		iTo = getEndIndex(iTo, vecSortedPositions.size());
		    	}
		    } else if (sComparator.equals(">")) {
		    	// Skipping past entries equal to the value leaves only strictly greater ones.
		    	if (iFrom < vecSortedPositions.size() && array[vecSortedPositions.elementAt(iFrom)] == values[0]) {
		    		iFrom = getEndIndex(iFrom, vecSortedPositions.size());
		    	}
		    	iTo = vecSortedPositions.size();
			} else if (sComparator.equals("<")) {
				iTo = getStartIndex(0, iTo);
				iFrom = 0;
			} else {
				throwUnsupportedException();
			}
		    
        	return vecSortedPositions.getArray(iFrom, iTo);
        } 
        else {
	        // A caller-supplied collector is reset and reused; otherwise one sized to the whole
	        // ordering is created.
	        if (far == null) {
	        	far = new VectorOfIntegers.FixedArrayOfIntegers(vecSortedPositions.size());
	        }
	        else {
	            far.reset();	            
	        }
	        Database db = (Database)this.getDatabase();
	        
	        // Each value v marks arTemp[v] with the id from getTempId, so testing a row's value
	        // becomes one array lookup; entries holding any other id count as unmarked.
	        int[] arTemp =db.getTempArray();
	        int iTempId = db.getTempId();	        
	        
	        boolean bMakeSlowSearch = false;
	        for (int i = 0; i < values.length; i++) {
	            // A negative value or one beyond the temp array cannot be used as an index, so the
	            // slower search per value is used instead.
	            if (values[i] <= -1 || values[i] >= arTemp.length) {
	                bMakeSlowSearch = true;
	                break;
	            }
				arTemp[values[i]] = iTempId;
			}
	        if (bMakeSlowSearch) {
	            iTempId = db.getTempId();   
		        int iTempId2 = db.getTempId();
			    for (int i = 0; i < values.length; i++) {
			        if (values[i] > -1 && values[i] < arTemp.length) {
			            arTemp[values[i]] = iTempId;
					}
				    int iFrom = sortable.getPosition(array, vecSortedPositions, values[i], 0, vecSortedPositions.size());
			        // Here arTemp is stamped by index in the ordering with iTempId2, so for
			        // duplicate values such as {4, 4} the second 4 finds its index already stamped
			        // and its run is not added twice.
			        if (iFrom < vecSortedPositions.size() && arTemp[iFrom] != iTempId2 && array[vecSortedPositions.elementAt(iFrom)] == values[i]) {	
				    	arTemp[iFrom] = iTempId2;
			    	    int iTo = iFrom;
				    	iFrom = getStartIndex(0, iTo);	
			    	    // The run is added in two parts, from its start to the found index and
			    	    // from there to its end.
			    	    far.add(vecSortedPositions, iFrom, iTo);
			    	    int iToOriginal = iTo;	
			    	    iTo = getEndIndex(iTo, vecSortedPositions.size());
			    	    far.add(vecSortedPositions, iToOriginal, iTo);
			        }
				}	        
			}
			else {					    
		        if (arSearchWithinPos == null) {
			    	// The ordering is ascending, so the scan stops at the first value beyond the
			    	// temp array; every later value is larger.
			    	for (int i = 0; i < vecSortedPositions.size(); i++) {
			    		int iPos = array[vecSortedPositions.elementAt(i)];
			    		if (iPos >= arTemp.length) {
			    			break;
			    		}
			    		if (iPos > -1 && arTemp[iPos] == iTempId) {
			    			far.add(vecSortedPositions.elementAt(i));
			    		} 
					}
		        }
			    else {			
			    	// Only the given positions are tested, and matches keep their given order.
			    	for (int i = 0; i < arSearchWithinPos.length; i++) {
			    		int iPos = array[arSearchWithinPos[i]];
			    		if (iPos > -1 && iPos < arTemp.length) {
					        if (arTemp[iPos] == iTempId) {
					    		far.add(arSearchWithinPos[i]);
					    	} 
						}
					}
			    }
	        }
			
			return far.getArray();        	
        }
	}
	
    public int getPositionFromString(String sValue) throws Exception {
	    // An empty string is looked up as the value 0.
	    return getPos(sValue.length() == 0 ? 0 : getInt(sValue));
	}

	/**
	 * Returns the row position of one entry holding the value, or 0 when none does, so a result of
	 * 0 is also what row position 0 yields.
	 */
	private int getPos(int value) {
	    int iCurPos = sortable.getPosition(array, vecSortedPositions, value, 0, vecSortedPositions.size());
		if (vecSortedPositions.size() != iCurPos && array[vecSortedPositions.elementAt(iCurPos)] == value) {
			return vecSortedPositions.elementAt(iCurPos);
		} else { 
		    return 0;
		}
	}

	public int getValue(int iPos) {
	    return array[iPos];
	}
	
	public Object getArrayFromPositions(int[] positions, Object arToCast) {
	    int[] array = (int[])arToCast;
	    int[] ar = new int[positions.length];
	    for (int i = 0; i < positions.length; i++) {			
	        // Positions outside the array yield 0.
	        if (positions[i] > -1 && positions[i] < array.length) {
	            ar[i] = array[positions[i]];
	        }
		}	    
	    
	    return ar;
	}
	
	public String getStringFromPosition(int iPos, Object o) {
	    return "" + ((int[])o)[iPos];
	}
	
	/**
	 * Sets the size of the array
	 * 
	 * @param iSize the new size of the array
	 */
	public void setArraySize(int iSize) {
		// Shrinking drops the tail; growing keeps old values and zero-fills, e.g. length 3 to 5
		// copies 3 values and adds two zeros.
		if (iSize != array.length) {
			int[] newAr = new int[iSize];
            System.arraycopy(array, 0, newAr, 0, Math.min(iSize, array.length));
			array = newAr;	
		}
	}
	
	
    public void writeValuesFromString(Object object, String sValue) throws Exception {
        field.setInt(object, getInt(sValue));
    }
	
    public int getMaxValue() {
		int iMax = 0;
        // The last ordered position holds the largest value; an empty column reports 0.
        if (vecSortedPositions.size() > 0) {
		    iMax = array[vecSortedPositions.lastElement()];
		}
		return iMax;
	}
	
	
	/**
	 * In greater mode returns 1 as soon as any value exceeds d, otherwise -1 as soon as any is
	 * below d; 0 when no value qualifies.
	 */
	public byte compare(Object arToCast, double d, boolean bGreaterOnly) {
	    int[] ar = (int[])arToCast;

		for (int i = 0; i < ar.length; i++) {
			if (bGreaterOnly) {
				if (ar[i] > d) {
					return 1;
				}
			}
			else {
                if (ar[i] < d) {
					return -1;
				}
			}
		}				
		return 0;		
	}
    
	void encode(byte[] ar)  {
		ConnectionToServer.ende(ar, Database.class.getName().getBytes());
	}
	
	public int[] getPositionsFromArray(Object arToCast) {
        int[] ar = (int[])arToCast;        
	    int[] arToReturn = new int[ar.length];
	    
	    if (ar.length <= 0 || vecSortedPositions.size() <= 0) {
	        return arToReturn;
	    }
	    
        int[] arMinMax = VectorOfIntegers.getMinMax(ar);
        // Dense inputs use a lookup table per value. Example: 50 values between 1000 and 4000 give
        // 5000 > 3000, so a table of 3001 slots caches getPos per distinct value; 50 values
        // between 1 and 100000 take the other path.
        if (ar.length * 100L > (long)arMinMax[1] - arMinMax[0]) { // = more than approximately every hundredth is available 
            // gets all value:pos pairs for all all values possible between min and max of the values in ar
	        int[] arIndexToPos = new int[-arMinMax[0] + arMinMax[1] + 1];
	
	        for (int i = 0; i < arToReturn.length; i++) {
	        	int iIndex = ar[i] - arMinMax[0];
	            // A slot of 0 means not yet searched; Integer.MIN_VALUE marks a value searched and
	            // not found, so it is not searched again.
	            if (arIndexToPos[iIndex] == 0) { // if not already searched and found
		            arIndexToPos[iIndex] = getPos(ar[i]);
	                if (arIndexToPos[iIndex] == 0) { // if value was not found, set it to integer min
		                arIndexToPos[iIndex] = Integer.MIN_VALUE; // Integer.MIN_VALUE should not occur in vecSortedPositions
	                }
	            }
	            arToReturn[i] = arIndexToPos[iIndex] == Integer.MIN_VALUE ? 0 : arIndexToPos[iIndex];
	        }
        } 
        else {
        	// Starting one below ar[0] ensures the first element is always looked up; the cache
        	// only helps runs of equal consecutive values.
        	int lastValue = ar[0] - 1;
        	int iLastPos = 0;
        	for (int i = 0; i < arToReturn.length; i++) {
				if (ar[i] == lastValue) {
					// just take the same value as the last one
					arToReturn[i] = iLastPos;
				} else {
					lastValue = ar[i];
					iLastPos = getPos(lastValue);
					arToReturn[i] = iLastPos;				
				}
			}
        }

    	return arToReturn;
	}
	
	private int getInt(String s) throws Exception {
		// When isSet accepts the string it is parsed as an int, falling back to float parsing and
		// rounding, e.g. "2.5" gives 3; otherwise the result is 0.
		if (sellefen.util.Compiler.isSet(s)) {
		    try {
		        return Integer.parseInt(s);
		    } catch (NumberFormatException ne) {
		        float f = Float.parseFloat(s);
		        return Math.round(f);
		    }
		}
		return 0; 
	}
	
	public Object getValuesFromString(String[] arValues) throws Exception {
        int[] ar = new int[arValues.length];

	    for (int i = 0; i < ar.length; i++) {
            ar[i] = getInt(arValues[i]);
        }
        return ar;
	}	

	
	// ------------------
	// following implements methods required by the super class
    protected void emptyArray(int[] positions) {
        // Only positions inside the array are zeroed.
        if (!bIsForeignPos) {
            for (int i = 0; i < positions.length; i++) {
                if (positions[i] > -1 && positions[i] < array.length) {
                    array[positions[i]] = 0;
                }
            }
        }
    }

    protected Object getArray() {
        return array;
    }
	
    public double getSum(int[] arExistingPos) throws HandledException {
        // Summing into a double means the total cannot overflow as an int sum would.
        double d = 0;
        for (int i = 0; i < arExistingPos.length; i++) {
            d += getValue(arExistingPos[i]);
        }
        return d;
    }
    
    public Object getValues(int[] arPos, String sAction)  throws Exception {
    	// Actions look like "*=3": an operator, '=', then an integer, trimmed, so "+= 5" adds 5.
    	// Integer division truncates, e.g. 7 with "/=2" gives 3; any other operator is handled by
    	// the superclass.
    	if (sellefen.util.Compiler.isSet(sAction) && sAction.length() > 2 && sAction.charAt(1) == '=') {
    		int[] arVal = (int[])getArrayFromPositions(arPos);
 
			int iValue = Integer.parseInt(sAction.substring(2).trim());
			switch (sAction.charAt(0)) {
			case '*' : {
				for (int j = 0; j < arVal.length; j++) {
					arVal[j] *= iValue;
				}
				break;
			}
			case '+' : {
				for (int j = 0; j < arVal.length; j++) {
					arVal[j] += iValue;
				}
				break;
			}
			case '-' : {
				for (int j = 0; j < arVal.length; j++) {
					arVal[j] -= iValue;
				}
				break;
			}
			case '/' : {
				for (int j = 0; j < arVal.length; j++) {
					arVal[j] /= iValue;
				}
				break;
			}
			default : {
			    return super.getValues(arPos, sAction);
			}
    		}		
    		
			return arVal;		
    	}
        return super.getValues(arPos, sAction);        
    }
}
