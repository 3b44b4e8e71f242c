package sellefen.util;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.util.Hashtable;

/**
 * Structure for a resultset received from db.
 */
public class QueryResult implements Serializable {

	private static final long serialVersionUID = 846639810;
	/**
	 * Column names.
	 */
	public String[] arColumnNames = new String[0];
	
	private transient Hashtable htFieldNameToColumnIndex;

	/**
	 * One value array per column.
	 */
	public Object[] arColumnValues = new Object[0];
	/**
	 * Optional data formatters.
	 */
	public transient IArrayFormatter[] arFormatter;

	public static final String DELIMITER = "\t";

	public QueryResult() {
	}

	/**
	 * Constructs this class instance from tab-separated text
	 * (first row consists of column names).
	 */
	public QueryResult(String sText) {
		if (Compiler.isSet(sText)){
			// Only the lines after the header have a leading "\r" removed; the header line is
			// split as it stands.
			String[] arLines = Compiler.split(sText, "\n"); //!!do not separate by "\r\n"; on some rows there is only "\n"
			for(int i=1; i<arLines.length; i++){
				if (arLines[i].startsWith("\r")) arLines[i] = arLines[i].substring(1);
			}
			arColumnNames = Compiler.split(arLines[0], DELIMITER);
			iRowCount = arLines.length - 1;
			// Values are stored one array per column. A row with fewer fields than the header
			// leaves nulls, and fields beyond the header are dropped.
			String[][] arValues = new String[arColumnNames.length][iRowCount];
			for (int i=1; i< arLines.length; i++){
				String[] arCurLine = Compiler.split(arLines[i], DELIMITER);
				for(int j=0; j<Math.min(arColumnNames.length, arCurLine.length); j++){
					arValues[j][i-1] = arCurLine[j];
				}
			}
			arColumnValues = arValues;
		}
	}

	/**
	 * @param iRowIndex index of this column's row in column array.
	 */
	public String getAsString(String sColumnName, int iRowIndex) {
		int iIndex = getColumnIndex(sColumnName);
		if (iIndex==-1) throw new RuntimeException("Column not found: "+sColumnName);

		return getAsString(iIndex, iRowIndex);
	}

	/**
	 * @param iRowIndex index of this column's value in column array.
	 */
	public String getAsString(int iColumnIndex, int iRowIndex) {
		// If a formatter throws, the failure is ignored and the raw value is formatted below.
		if (arFormatter!=null && arFormatter[iColumnIndex]!=null){
			try{
				return arFormatter[iColumnIndex].getStringFromPosition(iRowIndex, arColumnValues[iColumnIndex]);
			} catch (Exception e){}
		}
		
		// Array.get reads primitive and object column arrays alike.
		Object o = Array.get(arColumnValues[iColumnIndex], iRowIndex);
		if (o!=null){
			// Double and Float go through formatNumberWithoutGrouping with 4 as the second
			// argument; every other type uses toString.
			if (o instanceof Double || o instanceof Float){
				return Compiler.formatNumberWithoutGrouping(((Number)o).doubleValue(), 4);
			}
			return o.toString();
		}else{
			return null;
		}
	}

	/**
	 * Call this after replacing arColumnNames, or lookups keep using the old name-to-index table.
	 */
	public void resetIndexes() {
		htFieldNameToColumnIndex = null;
	}

	/**
	 * Returns the value array of the column, or null if not found.
	 */
	public Object getColumn(String sName){
		int iIndex = getColumnIndex(sName);
		if (iIndex>-1){
			return arColumnValues[iIndex];
		}else{
			return null;
		}
	}

  /**
   * Returns -1 if not found.
   */
  public int getColumnIndex(String sName) {
		// The table is built once, on first lookup, while locked on arColumnNames. It is
		// transient, so it is rebuilt after deserialization. With duplicate names the last index
		// wins.
		if (htFieldNameToColumnIndex==null){
			synchronized(arColumnNames){
				if (htFieldNameToColumnIndex==null){
					Hashtable ht = new Hashtable();
					for (int i = 0; i < arColumnNames.length; i++) {
						ht.put(arColumnNames[i], new Integer(i));
					}
					htFieldNameToColumnIndex = ht;
				}
			}
		}
		Integer index = (Integer)htFieldNameToColumnIndex.get(sName);
		if (index==null) index = (Integer)htFieldNameToColumnIndex.get(sName.toLowerCase());// unquoted SQL names come back folded (PostgreSQL: lower case)
		return index==null ? -1 : index.intValue();
  }

	/**
	 * Row count.
	 */
	public int iRowCount;

	public String toString() {
		String s = Compiler.getSimpleClassName(getClass()) + " ("+iRowCount+" records)";
		// At debug depth above 1 the whole table is dumped. Tabs inside values become spaces so
		// the dump stays tab-separated. A failure is reported, and the summary is still returned.
		if (Compiler.byDebugDepth>1){
			try{
				StringBuilder sb = new StringBuilder();
				if (arColumnNames!=null) {
					for(int i=0; i<arColumnNames.length; i++){
						sb.append((i>0 ? DELIMITER : "")+arColumnNames[i]);
					}
				}
				if (arColumnValues!=null) {
					for(int i=0; i<iRowCount; i++){
						sb.append(Compiler.NEW_LINE);
						for(int j=0; j<arColumnNames.length; j++){
							sb.append((j>0 ? DELIMITER : "")+Compiler.replace(getAsString(j, i), DELIMITER, " "));
						}
					}
				}
				s = s + Compiler.NEW_LINE + sb.toString();
			}catch(Exception ex){
				HandledException.onException(ex);
			}
		}
		return s;
	}
	
}
