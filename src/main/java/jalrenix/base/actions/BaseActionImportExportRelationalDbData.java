/*
 * Moves rows between relational database tables and the program's own object databases, in both
 * directions, and can also just display the queried rows. The run method reads flags from the
 * selected action's comment, then drives one of three paths: refresh whole tables, view query
 * results, or import/export the selected tables and objects. Import builds a SELECT through
 * getQueryResult, converts each column to the linked attribute's type and either adds new objects
 * or updates those matched through a unique attribute. Export turns object values into SQL text,
 * splits rows into inserts and updates by querying existing keys, and sends the statements in
 * batches. Every public data method runs its work only when BaseExplorer.bIsRunningOnServer is
 * set; otherwise it passes its arguments to the RMI client's call and returns that call's result.
 */
package jalrenix.base.actions;

import sellefen.db.client.DatabaseConnection;
import sellefen.db.client.IColumn;
import sellefen.db.client.IDatabase;
import sellefen.db.server.ColumnString;
import sellefen.gui.GuiContainer;
import sellefen.gui.MessageBox;
import sellefen.util.Compiler;
import sellefen.util.HandledException;
import sellefen.util.IProcessorWithoutReturn;
import sellefen.util.ThreadsPool;
import sellefen.util.VectorOfIntegers;
import sellefen.util.VectorOfObjects;

import jalrenix.base.BaseAttribute;
import jalrenix.base.BaseAttributeType;
import jalrenix.base.BaseCompiledString;
import jalrenix.base.BaseObjectWithChilds;
import jalrenix.base.BasePlannedTask;
import jalrenix.base.BaseRelationalDb;
import jalrenix.base.BaseRelationalDb.QueryResult;
import jalrenix.base.BaseRelationalDbColumn;
import jalrenix.base.BaseRelationalDbColumn.IBaseRelationalDbColumn;
import jalrenix.base.BaseRelationalDbColumnType;
import jalrenix.base.BaseRelationalDbTable;
import jalrenix.base.BaseTreeItem;
import jalrenix.base.client.BaseExplorer;

import java.lang.reflect.Array;
import java.util.Date;
import java.util.Hashtable;

/**
 * Holds no instance state, so one instance can serve the GUI action and the server-side calls
 * alike; the relational table, column and attribute records it reads are all fetched by position
 * on each call.
 */
public class BaseActionImportExportRelationalDbData implements Runnable {

	/**
	 * Flags are found by substring search anywhere in the action's sComment, so one comment can
	 * carry several of them, and a null comment means import with no flags.
	 */
	private static final String VIEW_ONLY = "-v"; // only view data instead of importing / exporting
	private static final String REFRESH_ONLY = "-r"; // import all objects of selected relational tables
	private static final String EXPORT = "-e"; // export data, default: import
	
	/**
	 * Entry point of the GUI action; any exception from any path ends up in the status line
	 * instead of propagating out of the thread.
	 */
	public void run() {
        try {
            BaseTreeItem action = BaseTreeItem.getTreeItem(BaseExplorer.getExplorerTree().getFirstSelectedId());
            // Read before any dialog opens, so it reflects the key state at the moment the action
            // started; in refresh mode it decides whether tables of linked tree items below are
            // included.
            boolean bWasControlDown = GuiContainer.isControlDown();

            // Refresh mode imports every column of each table with no filter and no confirmation
            // per table, replacing the usual selection and filter prompts.
            boolean bIsRefreshOnly = action.sComment != null && action.sComment.indexOf(REFRESH_ONLY) > -1;
            if (bIsRefreshOnly) {
            	if (MessageBox.messageConfirmed(action.sName + "?")) {
                    int[] arDbTablePos = getTablePosToRefresh(BaseActionShowTree.getSelectedManagableItemId(), bWasControlDown);
                    // getObjects is indexed in parallel with arDbTablePos, so arTables[i] names
                    // the table refreshed in the same iteration.
                    Object[] arTables = (new BaseRelationalDbTable()).getObjects(arDbTablePos);
                    for (int i = 0; i < arDbTablePos.length; i++) {
                    	BaseExplorer.showStatus("Refreshing " + ((BaseRelationalDbTable) arTables[i]).sName + "...");
                    	// Passing bAttributeFilled false here selects all columns of the table,
                    	// not only those linked to an attribute.
                    	importData(arDbTablePos[i], getConcernedColumnPos(arDbTablePos[i], null, false, false), null);
                    }
                    BaseExplorer.showStatus(action.sName + " complete");
            	}
            }
            else {
            	int[] arDbTablePos = BaseActionShowTree.getSelectedTreeIds(BaseTreeItem.getManagableIdFromClass(
            			BaseRelationalDbTable.class), false, true, true);
                int[] arSelDbColumnPos = BaseActionShowTree.getSelectedTreeIds(BaseTreeItem.getManagableIdFromClass(
	        			BaseRelationalDbColumn.class), false, false, true);
	        	// For export, sFilter is only used as a flag: an empty string means the user
	        	// confirmed, null means cancelled, and nothing is exported.
	        	boolean bIsExport = action.sComment != null && action.sComment.indexOf(EXPORT) > -1;
            	String sFilter = null;
                if (bIsExport) {
                	if (MessageBox.messageConfirmed("Export selected tables? Only selection will be exported.")) {
                    	sFilter = "";
                	}
                }
                else {
                	// A null answer skips the whole loop below, while an empty answer imports
                	// without a filter; with columns selected only those columns are queried.
                	sFilter = MessageBox.getInput("Filter (empty = without filter)" + (arSelDbColumnPos != null && arSelDbColumnPos.length > 0 ? ". Only selected columns will be imported!" : ""));
                }
                if (sFilter != null) {
                	boolean bIsViewOnly = action.sComment != null && action.sComment.indexOf(VIEW_ONLY) > -1;

                    for (int i = 0; i < arDbTablePos.length; i++) {
	                    BaseRelationalDbTable table = BaseRelationalDbTable.getBaseRelationalDbTable(arDbTablePos[i]);
	                    // View mode passes bAttributeFilled false so that columns without a linked
	                    // attribute are shown too; import and export only take attribute-linked
	                    // columns (export also widens the search through bIsExport).
	                    int[] arCurColPos = getConcernedColumnPos(arDbTablePos[i], arSelDbColumnPos, !bIsViewOnly, bIsExport);
	                    if (bIsViewOnly) {
	                        BaseRelationalDb.QueryResult result = getQueryResult(table.getId(), arCurColPos, sFilter);
	                        BaseActionSqlQuery.showQueryResult(result, action.getId(), action.sName + " (" + table.sName + ")");
	                        BaseExplorer.showStatus(result.iRowCount + " objects found");
	                    }
	                    else {
	                        // Import and export both need the table to be bound to a tree item,
	                        // since that item supplies the object class and the selected objects.
	                        if (table.iTreeItemPos > 0) {
	                            if (bIsExport) {
	                                int[] arPosToExport = BaseActionShowTree.getSelectedTreeIds(table.iTreeItemPos, false, true, true);
	                                // Control is read again here, after the confirmation dialog;
	                                // holding it turns the export into an update of existing rows
	                                // instead of plain inserts.
	                                exportData(arDbTablePos[i], arCurColPos, arPosToExport, GuiContainer.isControlDown());
	                                BaseExplorer.showStatus("Exported (or updated) " + arPosToExport.length + " object" + (arPosToExport.length != 1 ? "s" : "") + " (" + table.sName + ")");
	                            }
	                            else {
	                                int arPos[] = importData(arDbTablePos[i], arCurColPos, sFilter);
	                                if (arPos.length > 0) {
	                                    // Only shows objects in the tree when something was
	                                    // imported, so an empty result leaves the tree untouched.
	                                    BaseActionShowTree.showInTree(table.iTreeItemPos, arPos, true);
	                                }
	                                BaseExplorer.showStatus("Imported (or updated) " + arPos.length + " object" + (arPos.length != 1 ? "s" : "") + " (" + table.sName + ")");
	                            }
	                        }
	                        else {
	                            BaseExplorer.showStatus("Tree item not filled (" + table.sName + ")");
	                        }
	                    }
                    }
                }            	
            }
        }
        catch (Exception ex) {
            BaseExplorer.showStatus(ex);
        }
    }
	
	/**
	 * @return positions of relational tables linked to the tree item and, if bFetchHierarchy is set, to the tree items below it
	 */
	public int[] getTablePosToRefresh(int iTreeItemPos, boolean bFetchHierarchy) throws Exception {
		// Walks tree items level by level: the first level is the given item, and each following
		// level consists of the tree items owning attributes that link to attributes of the
		// current level.
		if (BaseExplorer.bIsRunningOnServer) {
			IDatabase dbTable = IDatabase.Factory.getDatabase(BaseRelationalDbTable.class);
			IDatabase dbAttr = IDatabase.Factory.getDatabase(BaseAttribute.class);
			IDatabase dbTreeItem = IDatabase.Factory.getDatabase(BaseTreeItem.class);
			Hashtable ht = new Hashtable();
					
			int[] arTreeItemPos = new int[] {iTreeItemPos};
			VectorOfIntegers vecTablePos = new VectorOfIntegers();
			int[] arLinkedAttrPos;
			while (true) {
				// search any table below iTreeItemPos
				ht.clear();
				ht.put("iTreeItemPos", arTreeItemPos);
				// Tables whose iTreeItemPos is in the current level are searched, filtered against
				// the positions already collected, and prepended, so tables found on deeper levels
				// come first in the result.
				int[] arTablePos = dbTable.search(ht);
				arTablePos = dbTable.filterPositions(vecTablePos.getArray(), arTablePos);
				vecTablePos.insert(arTablePos, 0);
				// Without hierarchy only the given tree item's tables are returned after one pass.
				if (!bFetchHierarchy) {
					break;
				}
				
				// attributes linking to current tree items
				ht.clear();
				ht.put("iTreeItemPos", arTreeItemPos);
				// Restricts the attribute search with the 'iLinkedAttributePos!' condition, so the
				// next lookup can follow each attribute's iLinkedAttributePos to the linked
				// attribute and then to that attribute's tree item.
				ht.put("sys c", "iLinkedAttributePos!");
				arLinkedAttrPos = dbAttr.search(ht);
				
				// fetch next level (will be done in next loop)
				int[] arNextTreeItemPos = (int[]) dbTreeItem.filterPositions(arTreeItemPos, 
						(int[]) dbAttr.getArrayFromPositions("iTreeItemPos", 
								(int[]) dbAttr.getArrayFromPositions("iLinkedAttributePos", arLinkedAttrPos)));
				// An empty next level ends the walk; otherwise the loop repeats with the newly
				// reached tree items.
				if (arNextTreeItemPos.length == 0) {
					break;
				}
				arTreeItemPos = arNextTreeItemPos;
			}
			
			return vecTablePos.getArray();
		}
		else {
			// Client side: the two arguments are boxed and handed to the RMI client, whose
			// returned object is cast to int[].
			return (int[]) BaseExplorer.getRMIClient().call(new Integer(iTreeItemPos), new Boolean(bFetchHierarchy));
		}
	}
	
	/**
	 * exports given objects to the relational db table
	 */
	public void exportData(int iDbTablePos, int[] arColPos, int[] arPos) throws Exception {
		// Delegates with bUpdate false, so rows are inserted without checking for existing keys.
		exportData(iDbTablePos, arColPos, arPos, false);
	}

	public void exportData(int iDbTablePos, int[] arColPos, int[] arPos, boolean bUpdate) throws Exception {
		exportData(iDbTablePos, arColPos, arPos, bUpdate, false);
	}

	/**
	 * @param arPos null, if all data should be exported
	 * @return exported positions
	 */
	public int[] exportData(int iDbTablePos, int[] arColPos, int[] arPos, boolean bUpdate, boolean bSaveLastValue) throws Exception {
		if (BaseExplorer.bIsRunningOnServer) {
	        BaseRelationalDbTable table = BaseRelationalDbTable.getBaseRelationalDbTable(iDbTablePos);
	        // The table's tree item must represent a managable object class, whose database
	        // supplies the values; otherwise a HandledException names the table.
	        if (table.iTreeItemPos > 0 && BaseTreeItem.getTreeItem(table.iTreeItemPos).isManagableObject()) {
	            IDatabase curDb = IDatabase.Factory.getDatabase(BaseTreeItem.getTreeItem(table.iTreeItemPos).getRepresentedClass());
	        
	    		if (arColPos == null) {
	    			// Default columns are those linked to an attribute plus the export-only
	    			// columns selected by getConcernedColumnPos in export mode.
	    			arColPos = getConcernedColumnPos(iDbTablePos, null, true, true);
	    		}
	    		Object[] arRelationalCol = (new BaseRelationalDbColumn()).getObjects(arColPos);
	
	    		if (!bSaveLastValue) {
		    		BaseRelationalDb.QueryResult result = new BaseRelationalDb.QueryResult();
	    			
	    			// to prevent memory fails, data will be exported in packs of 10000 records
		    		arPos = curDb.getUniqueExistingPositions(arPos);
		    		for (int iExportedCount = 0; iExportedCount < arPos.length;) {
		    			// take next 10000 records
		    			int[] arTemp = new int[Math.min(10000, arPos.length - iExportedCount)];
		    			System.arraycopy(arPos, iExportedCount, arTemp, 0, arTemp.length);
		    			
		    			// fill query result with selected data
		    			result.iRowCount = arTemp.length; 		    			
			    		result.arColumnValues = new Object[arRelationalCol.length];
			    		result.arColumnNames = new String[arRelationalCol.length];
	
			    		for (int i = 0; i < arRelationalCol.length; i++) {
		    				BaseRelationalDbColumn curRelCol = (BaseRelationalDbColumn) arRelationalCol[i];
		        			result.arColumnNames[i] = curRelCol.sName;
			    			if (curRelCol.iAttributePos > 0) {
			    				BaseAttribute attr = BaseAttribute.getAttribute(curRelCol.iAttributePos);
			    				// With bExportWithIds the raw field text is exported; otherwise
			    				// getDataFromAttribute follows linked attributes to the values
			    				// they point to.
			    				result.arColumnValues[i] = table.bExportWithIds ? 
			    						curDb.getColumn(attr.sFieldName).getStringsFromPositions(arTemp) : 
			    						getDataFromAttribute(curRelCol.iAttributePos, arTemp);
			    			}
			    			else if (curRelCol.sName != null && curRelCol.sName.equals("iId")) {
		    					result.arColumnValues[i] = curDb.getColumn(curRelCol.sName).getStringsFromPositions(arTemp);
		    				}
			    			else if (!Compiler.isSet(curRelCol.sExportValue) && !Compiler.isSet(curRelCol.sExportCode)) {
		        				throw new HandledException("Relational column '" + curRelCol.sName + "' is not linked to attribute");
		        			}
		    			}
	
			    		// arTemp is passed along so export code receives the positions that match
			    		// this pack's rows.
			    		this.exportData(iDbTablePos, arColPos, result, bUpdate, arTemp);
		    			
		    			// continue with next pack
		    			iExportedCount += arTemp.length;
		    		}
	    		}
	    		else {
	    			// Time in seconds at the start of the sync; it becomes the saved sync value
	    			// unless changed records carry a later time stamp.
	    			int iArchivedTime = ThreadsPool.currentTimeSeconds();
	    			int[] arDelPos = null;
	    			int iTime = 0;
	    	        if (arPos == null) {
	    	        	// Reading the sync start and the changed positions under the database's
	    	        	// synchronization object keeps both reads consistent with each other.
	    	        	synchronized (curDb.getSynchronizationObject()) {
	    	        		// An unset sLastSyncValue gives 0, so the first sync takes every
	    	        		// changed position and never looks up positions for deletion, because
	    	        		// arDelPos needs iTime above 0.
	    	        		iTime = Compiler.isSet(table.sLastSyncValue) ?
	    	        				(int) (Compiler.parseDate(table.sLastSyncValue).getTime() / 1000) : 0;
		    				arPos = curDb.getChangedPositions(iTime, true);
		    				// Positions returned with the false flag are later removed from the
		    				// relational table; they are only fetched when updating.
		    				arDelPos = bUpdate && iTime > 0 ? curDb.getChangedPositions(iTime, false) : null;
	    	        	}

	    				// if not within same second, set max time stamp
	    	    		if (arPos.length > 0) {
	    	    			int iMaxTimestamp = VectorOfIntegers.getMax(curDb.getTimeStamps(arPos));
	    					// If a changed record's time stamp is at or after the start time, that
	    					// maximum is saved instead, and the loop waits in 10 ms steps until
	    					// the clock leaves that second, so the saved time is not the same
	    					// second as changes made after this read.
	    					if (iMaxTimestamp >= iArchivedTime) {
	    						iArchivedTime = iMaxTimestamp;
		    					while (ThreadsPool.currentTimeSeconds() == iArchivedTime) {
		    						Thread.sleep(10);
		    					}
	    					}
	    				}
					}

	    	        // if some records changed, export them
	    	        if (arPos.length > 0) {
	    	        	if (Compiler.byDebugDepth > 1) {
			    			BasePlannedTask.addLog("exporting " + arPos.length + " object" + 
			    					(arPos.length == 1 ? "" : "s") + " to " + table.getName() + 
			    					" (since " + table.sLastSyncValue + " / " + iTime + ")");
	    	        	}
		    			// The first changed position is exported by itself and the remaining ones
		    			// in a second call, both with bUpdate true, so existing rows are updated
		    			// instead of duplicated.
		    			exportData(table.getId(), null, new int[] {arPos[0]}, true);
	    				if (arPos.length > 1) {
		    				int[] arTemp = arPos;
		    				arPos = new int[arPos.length - 1];
		    				System.arraycopy(arTemp, 1, arPos, 0, arPos.length);
			    			exportData(table.getId(), null, arPos, true);
		    			}
	
	    				// Deletion needs a key column: the first column linked to an internal-id
	    				// attribute, or an unlinked column named iId; the loop stops after using
	    				// that column once.
	    				if (bUpdate && Compiler.isSet(arDelPos)) {
		    				for (int i = 0; i < arRelationalCol.length; i++) {
			    				BaseRelationalDbColumn relCol = (BaseRelationalDbColumn) arRelationalCol[i];
			    				if (relCol.iAttributePos > 0 && BaseAttribute.getAttribute(relCol.iAttributePos).bIsInternalId ||
			    					  relCol.iAttributePos == 0 && relCol.sName != null && relCol.sName.equals("iId")) {
			    					if (Compiler.byDebugDepth > 1) {
			    		    			BasePlannedTask.addLog("deleting " + arDelPos.length + " object" +
			    		    					(arDelPos.length == 1 ? "" : "s") + " from " + table.getName());
			    					}

		    		    			// max 1000 records per sql
		    		    			StringBuilder sb = new StringBuilder();
		    		    			BaseRelationalDb relDb = BaseRelationalDb.getBaseRelationalDb(table.iRelationalDbPos);
		    		    			for (int j = 0; j < arDelPos.length; j++) {
		    		    				sb.append((sb.length() == 0 ? "" : ",") + arDelPos[j]);
		    		    				// Flushes a DELETE every 1000 positions and at the end.
		    		    				// Example with 2500 positions: statements are sent after j
		    		    				// = 999, 1999 and 2499, holding 1000, 1000 and 500 ids.
		    		    				if ((j + 1) % 1000 == 0 || j == arDelPos.length - 1) {
		    		    					relDb.executeQuery("delete from " + table.getName() + 
			    		        					" where " + relCol.sName + " in(" + sb.toString() + ")");
		    		    					sb = new StringBuilder();
		    		    				}
		    		    			}
		    		    			break;
			    				}
		    				}
	    				}
	
		    			// Multiplying by 1000L keeps the seconds-to-milliseconds conversion in
		    			// long arithmetic, which the int seconds value would overflow; the saved
		    			// value is only updated when something was exported.
		    			table.sLastSyncValue = Compiler.formatDateTime(new Date(iArchivedTime * 1000L), true, true);
		    			table.update("sLastSyncValue");
	    	        }
	    		}
	    		// Returns the positions actually exported in this call, or an empty array when the
	    		// input was null and nothing ran.
	    		return arPos == null ? new int[0] : arPos;
	        }
	        else {
	        	throw new HandledException("Relational table '" + table.sName + "' is not linked to managable tree item");
	        }
		}
		else {
			// The client forwards all five arguments as one Object array, with the numbers and
			// flags boxed.
			return (int[]) BaseExplorer.getRMIClient().call(new Object[] {new Integer(iDbTablePos), arColPos, arPos, new Boolean(bUpdate), new Boolean(bSaveLastValue)});
		}
	}

	public void exportData(int iDbTablePos, int[] arColPos, QueryResult result) throws Exception {
		this.exportData(iDbTablePos, arColPos, result, false);
	}

	public void exportData(int iDbTablePos, int[] arColPos, QueryResult result, boolean bUpdate) throws Exception {
		// A null position array reaches the export code's formatting of values.
		this.exportData(iDbTablePos, arColPos, result, bUpdate, null);
	}
	
	/**
	 * set bUpdate to true if existing records should be updated instead of being inserted again
	 */
	public void exportData(int iDbTablePos, int[] arColPos, QueryResult result, boolean bUpdate, int[] arPos) throws Exception {
		// An empty result does nothing, not even the remote call.
		if (result.iRowCount > 0) {
			if (BaseExplorer.bIsRunningOnServer) {
		        BaseRelationalDbTable table = BaseRelationalDbTable.getBaseRelationalDbTable(iDbTablePos);
				BaseRelationalDb relDb = BaseRelationalDb.getBaseRelationalDb(table.iRelationalDbPos);
			    BaseRelationalDbColumn[] arRelationalCol = new BaseRelationalDbColumn[arColPos.length];
			    // Copies into a typed array so the columns can be indexed directly; arColPos and
			    // result columns are matched by index, so both must be in the same order.
			    System.arraycopy((new BaseRelationalDbColumn()).getObjects(arColPos), 0, arRelationalCol, 0, arRelationalCol.length);
			    
			    // prepare data that should be exported
			    String[][] arDataToExport = new String[arColPos.length][];
			    // Index of the column used to find existing rows when updating, and of an optional
			    // second column that must also match; -1 means none.
			    int iUniqueColumnIndex = -1;
			    int iUniqueLinkedColumnIndex = -1;
			    for (int i = 0; i < arColPos.length; i++) {
			        BaseRelationalDbColumn curRelCol = arRelationalCol[i];
			        // Export code is compiled once per column and applied to the whole column
			        // array after it is filled.
			        IBaseRelationalDbColumn code = Compiler.isSet(curRelCol.sExportCode) ? BaseRelationalDbColumn.getFormula(curRelCol.getId()) : null;
			        arDataToExport[i] = new String[result.iRowCount];
			        if (Compiler.isSet(curRelCol.sExportValue)) {
			        	for (int j = 0; j < result.iRowCount; j++) {
	    		    		arDataToExport[i][j] = curRelCol.sExportValue;
	    		    	}
			        }
			        else {
	    			    for (int j = 0; j < result.iRowCount; j++) {
	    			    	arDataToExport[i][j] = result.getAsString(i, j);
	    			    }
	    			    if (code != null) {
	    			    	code.formatValuesForExport(arDataToExport[i], arPos);
	    			    }
	    		    }
			
				    // if column type defines an export processor, convert string values for e.g. dates to sqls
				    BaseRelationalDbColumnType colType = BaseRelationalDbColumnType.getBaseRelationalDbColumnType(curRelCol.iColumnTypePos);
				    if (Compiler.isSet(colType.sExportProcessor)) {
				    	((IProcessorWithoutReturn) Class.forName(colType.sExportProcessor).newInstance()).process(arDataToExport[i]);
					}

	        	    // if column is empty, use NULL
				    for (int j = 0; j < arDataToExport[i].length; j++) {
		    			if (!Compiler.isSet(arDataToExport[i][j])) {
		    				arDataToExport[i][j] = "NULL";
		    			}
				    }

			        // Key choice while updating: an internal-id attribute or an unlinked column
			        // named iId takes the key and clears the linked index, while a plain unique
			        // attribute only takes it when no key was chosen yet. Example: columns unique,
			        // internalId make index 1 the key with no linked column.
			        if (bUpdate) {
				        if (curRelCol.iAttributePos > 0) {
				            BaseAttribute attr = BaseAttribute.getAttribute(curRelCol.iAttributePos);
				            if (attr.bIsInternalId) {
				            	iUniqueColumnIndex = i;
				            	iUniqueLinkedColumnIndex = -1;
				            }
				            else if (attr.bIsUnique && iUniqueColumnIndex == -1) {
		            			iUniqueColumnIndex = i;
		            			if (attr.iUniqueLinkedAttributePos > 0) {
		            				for (int j = 0; j < arRelationalCol.length; j++) {
		            					if (arRelationalCol[j].iAttributePos == attr.iUniqueLinkedAttributePos) {
		            						iUniqueLinkedColumnIndex = j;
		            						break;
		            					}
		            				}
		    				    	// The unique linked attribute must be among the exported
		    				    	// columns, because its value is needed in both the SELECT and
		    				    	// the WHERE clause.
		    				    	if (iUniqueLinkedColumnIndex == -1) {
		    				    		throw new HandledException("Unique linked attribute (" + 
		    				    				BaseAttribute.getAttribute(attr.iUniqueLinkedAttributePos).sFieldName + ") not found: " + table.sName);
		    				    	}				            				
		            			}
		            		}            			
	            		}
				        else if (Compiler.isSet(curRelCol.sName) && curRelCol.sName.equals("iId")) {
		            		iUniqueColumnIndex = i;
		            		iUniqueLinkedColumnIndex = -1;
				        }
			        }
		    	}
			    	
		    	VectorOfIntegers vecIndexesToUpdate = new VectorOfIntegers();
			    VectorOfIntegers vecIndexesToInsert = new VectorOfIntegers();
			    if (bUpdate) {
		    		// Updating without any key column cannot tell existing rows from new ones, so
		    		// the export stops here with an exception.
		    		if (iUniqueColumnIndex == -1) {
		    			throw new HandledException("Unique attribute not found: " + table.sName);
		    		}
		    		
				    StringBuilder sb = new StringBuilder();
				    // All keys of this call go into one IN list, so the SELECT returns every
				    // existing key in a single query.
				    for (int i = 0; i < arDataToExport[iUniqueColumnIndex].length; i++) {
				        sb.append((i == 0 ? "" : ",") + arDataToExport[iUniqueColumnIndex][i]);
				    }
				    String sSelect = "select " + arRelationalCol[iUniqueColumnIndex].sName;
				    String sWhere = " where " + arRelationalCol[iUniqueColumnIndex].sName + " in(" + sb.toString() + ")";
				    
				    if (iUniqueLinkedColumnIndex > -1) {
				    	sSelect += "," + arRelationalCol[iUniqueLinkedColumnIndex].sName;
				    	sb = new StringBuilder();
				    	for (int i = 0; i < arDataToExport[iUniqueLinkedColumnIndex].length; i++) {
				    		sb.append((i == 0 ? "" : ",") + arDataToExport[iUniqueLinkedColumnIndex][i]);
				    	}
				    	sWhere += " and " + arRelationalCol[iUniqueLinkedColumnIndex].sName + " in(" + sb.toString() + ")";
				    }
	
				    // Maps each existing key to an empty string, or, with a linked column, to a
				    // table of the linked values seen with that key.
				    Hashtable htExisting = new Hashtable();
				    QueryResult existingResult = relDb.executeQuery(sSelect + " from " + table.getName() + sWhere);
				    for (int i = 0; i < existingResult.iRowCount; i++) {
					    String s = existingResult.getAsString(0, i);
				    	if (iUniqueLinkedColumnIndex == -1) {
						    htExisting.put(s, "");
						}
				    	else {
				    		Hashtable htLinked = (Hashtable) htExisting.get(s);
				    		if (htLinked == null) {
				    			htLinked = new Hashtable();
				    			htExisting.put(s, htLinked);
				    		}
				    		htLinked.put(existingResult.getAsString(1, i), "");
				    	}
				    }
		    		
				    // Example: rows with keys 5 and 7 while the table only holds 5 give one update
				    // for row 0 and one insert for row 1; with a linked column, key 5 only counts
				    // as existing if its linked value was also returned with it.
				    for (int i = 0; i < result.iRowCount; i++) {
		    			Object o = htExisting.get(arDataToExport[iUniqueColumnIndex][i]);
		    			if (o == null) {
		    				vecIndexesToInsert.add(i);
		    			}
		    			else if (iUniqueLinkedColumnIndex > -1 && ((Hashtable) o).get(arDataToExport[iUniqueLinkedColumnIndex][i]) == null) {
		    				vecIndexesToInsert.add(i);
		    			}
		    			else {
		    				vecIndexesToUpdate.add(i);
		    			}
				    }		    			
			    }
			    else {
			    	// Without bUpdate every row is inserted, so exporting the same objects twice
			    	// adds them twice.
			    	for (int i = 0; i < result.iRowCount; i++) {
			    		vecIndexesToInsert.add(i);
			    	}
			    }
			
			    // create complete sqls, 500 records per insert sql
				VectorOfObjects vecSqls = new VectorOfObjects();
				if (vecIndexesToInsert.size() > 0) {
					if (Compiler.byDebugDepth > 1) {
						BasePlannedTask.addLog("inserting " + vecIndexesToInsert.size() + " object" + 
		    					(vecIndexesToInsert.size() == 1 ? "" : "s") + " to " + table.getName());
					}
				    // Column names in the INSERT follow arRelationalCol order, which matches the
				    // value order of every tuple.
				    String sFieldNames = "";
				    for (int i = 0; i < arRelationalCol.length; i++) {
				        sFieldNames += arRelationalCol[i].sName + (i < arRelationalCol.length - 1 ? "," : "");
				    }
				    StringBuilder sbValues = new StringBuilder();
			        for (int i = 0; i < vecIndexesToInsert.size(); i++) {
					    StringBuilder sb = new StringBuilder();
					    for (int j = 0; j < arDataToExport.length; j++) {
						    sb.append(arDataToExport[j][vecIndexesToInsert.elementAt(i)] + (j < arDataToExport.length - 1 ? "," : ""));
					    }
					    sbValues.append((sbValues.length() == 0 ? "" : ",") + "(" + sb.toString() + ")");
				        if (i % 500 == 0 || i == vecIndexesToInsert.size() - 1) {
					        vecSqls.addElement("insert into " + table.getName() + " (" + sFieldNames + ") values " + sbValues.toString());
					        sbValues = new StringBuilder();
				        }
				    }
				}

			    if (vecIndexesToUpdate.size() > 0) {
			    	if (Compiler.byDebugDepth > 1) {
						BasePlannedTask.addLog("updating " + vecIndexesToUpdate.size() + " object" + 
		    					(vecIndexesToUpdate.size() == 1 ? "" : "s") + " to " + table.getName());
			    	}
			        // An update sets every column except the key and linked key; a row whose only
			        // columns are keys produces no statement.
			        for (int i = 0; i < vecIndexesToUpdate.size(); i++) {
			            StringBuilder sb = new StringBuilder();
			            for (int j = 0; j < arDataToExport.length; j++) {
			            	if (j != iUniqueColumnIndex && j != iUniqueLinkedColumnIndex) {
			            		sb.append(arRelationalCol[j].sName + " = " + arDataToExport[j][vecIndexesToUpdate.elementAt(i)] + ",");
			            	}
			            }	
			            if (sb.length() > 0) {
			                String sValues = sb.toString().substring(0, sb.length() - 1);
			                String sWhere = " where " + arRelationalCol[iUniqueColumnIndex].sName + " = " + arDataToExport[iUniqueColumnIndex][vecIndexesToUpdate.elementAt(i)];
			                if (iUniqueLinkedColumnIndex > -1) {
				                sWhere += " and " + arRelationalCol[iUniqueLinkedColumnIndex].sName + " = " + arDataToExport[iUniqueLinkedColumnIndex][vecIndexesToUpdate.elementAt(i)];				                	
			                }
			    		    vecSqls.addElement("update " + table.getName() + " set " + sValues + sWhere);
			            }
			        }
			    }
			    
			    // execute sqls
			    for (int iExecutedCount = 0; iExecutedCount < vecSqls.size();) {
			    	String[] arSql = new String[Math.min(500, vecSqls.size() - iExecutedCount)];
			    	System.arraycopy(vecSqls.getArray(iExecutedCount, iExecutedCount + arSql.length), 0, arSql, 0, arSql.length);
		    		relDb.executeQuery(arSql);
		    		iExecutedCount += arSql.length;
			    }
			}
			else {
				BaseExplorer.getRMIClient().call(new Object[] {new Integer(iDbTablePos), arColPos, result, new Boolean(bUpdate), arPos});
			}
		}
	}

	/**
	 * Resolves an attribute to strings for the given positions: an unlinked attribute's field is
	 * read directly, while a linked one holds positions in the linked object's database and is
	 * resolved recursively. Example: a link attribute yields positions 4 and 9, and their linked
	 * field gives the two exported strings. Where a value is empty and a second linked attribute
	 * exists, that row alone is looked up through the second link.
	 */
	private String[] getDataFromAttribute(int iBaseAttributePos, int[] arPos) throws Exception {
		BaseAttribute attr = BaseAttribute.getAttribute(iBaseAttributePos);
		IDatabase db = IDatabase.Factory.getDatabase(BaseTreeItem.getTreeItem(attr.iTreeItemPos).getRepresentedClass());
		if (attr.iLinkedAttributePos == 0) {
			return db.getColumn(attr.sFieldName).getStringsFromPositions(arPos);
		}
		else {
			int[] arLinkedPos = (int[]) db.getArrayFromPositions(attr.sFieldName, arPos);
			String[] ar = getDataFromAttribute(attr.iLinkedAttributePos, arLinkedPos);
			if (attr.iLinkedSecondAttributePos > 0) {
				for (int i = 0; i < ar.length; i++) {
					if (!Compiler.isSet(ar[i])) {
						ar[i] = getDataFromAttribute(attr.iLinkedSecondAttributePos, new int[] {arLinkedPos[i]})[0];
					}
				}
			}
			return ar;
		}
	}
	
	/**
	 * @return positions of imported or updated objects
	 */
	public int[] importData(int iDbTablePos, String sFilter) throws Exception {
		return importData(iDbTablePos, (int[]) null, sFilter);
	}

	public int[] importData(int iDbTablePos, int[] arColPos, String sFilter) throws Exception {
		return importData(iDbTablePos, arColPos, sFilter, false);
	}
	
	/**
	 * With bSaveLastValue and a last-value column, only rows beyond the table's sLastSyncValue are
	 * queried, sorted by that column, and the value of the last row is saved after a successful
	 * import.
	 */
	public int[] importData(int iDbTablePos, int[] arColPos, String sFilter, boolean bSaveLastValue) throws Exception {
		if (BaseExplorer.bIsRunningOnServer) {
			BaseRelationalDbTable table = BaseRelationalDbTable.getBaseRelationalDbTable(iDbTablePos);

			if (arColPos == null) {
				// Default columns are those with a linked attribute; only they can be written to
				// objects.
				arColPos = getConcernedColumnPos(iDbTablePos, null, true, false);
			}
			
			// add additional sql criteria
			if (table.iAdditionalSQLCriteriaPos > 0) {
				// The compiled formula is evaluated against the table record, and its text is
				// added to the user filter as an extra criterion.
				Object o = BaseCompiledString.getFormula(table.iAdditionalSQLCriteriaPos).get(table);
				if (o != null) {
					sFilter = DatabaseConnection.addCriteria(sFilter, o.toString(), false);
				}
			}
			
			if (bSaveLastValue && table.iLastValueColumnPos > 0) {
				boolean bFound = false;
				for (int i = 0; i < arColPos.length; i++) {
					if (arColPos[i] == table.iLastValueColumnPos) {
						bFound = true;
						break;
					}
				}
				// The last-value column is prepended when missing, so its values come back even if
				// the caller did not ask for it.
				if (!bFound) {
					int[] arTemp = new int[arColPos.length + 1];
					arTemp[0] = table.iLastValueColumnPos;
					System.arraycopy(arColPos, 0, arTemp, 1, arColPos.length);
					arColPos = arTemp;
				}
				
				BaseRelationalDbColumn lastCol = BaseRelationalDbColumn.getBaseRelationalDbColumn(table.iLastValueColumnPos);
				String sLastValueName = lastCol.sName;
				if (Compiler.isSet(table.sLastSyncValue)) {
					// if the export processor changes the last value, the last value has to be quoted
					BaseRelationalDbColumnType colType = BaseRelationalDbColumnType.getBaseRelationalDbColumnType(lastCol.iColumnTypePos);
					String sLastValue = table.sLastSyncValue;
				    // The export processor is run on a copy only to see whether it alters the
				    // text; if it does, the original value is wrapped in single quotes before
				    // being compared in the filter, unless it is already quoted.
				    if (Compiler.isSet(colType.sExportProcessor) && !sLastValue.startsWith("'")) {
				    	String[] arLastValue = new String[] {sLastValue};
				    	((IProcessorWithoutReturn) Class.forName(colType.sExportProcessor).newInstance()).process(arLastValue);
				    	if (!arLastValue[0].equals(sLastValue)) {
				    		sLastValue = "'" + sLastValue + "'";
				    	}
					}
				    
					sFilter = DatabaseConnection.addCriteria(sFilter, sLastValueName + ">" + sLastValue, false);
				}
				
				if (sFilter == null) {
					sFilter = "";
				}
				// Ordering by the last-value column places the greatest value in the last row,
				// which is what gets saved at the end.
				sFilter += " order by " + sLastValueName;
			}
	
			QueryResult result = getQueryResult(iDbTablePos, arColPos, sFilter);
			if (result.iRowCount > 0) {
				// columns to import
				Object[] arCol = new BaseRelationalDbColumn().getObjects(arColPos);
					// One new object per row is created up front; each column then writes its
					// values into all of them.
					BaseObjectWithChilds[] arObjects = new BaseObjectWithChilds[result.iRowCount];
					Class cl = BaseTreeItem.getTreeItem(table.iTreeItemPos).getRepresentedClass();
					IDatabase db = IDatabase.Factory.getDatabase(cl);
					for (int i = 0; i < arObjects.length; i++) {
						arObjects[i] = (BaseObjectWithChilds) cl.newInstance();
					}
					VectorOfIntegers vecPosToUpdate = new VectorOfIntegers();
					VectorOfObjects vecObjectsForUpdate = new VectorOfObjects();
					VectorOfObjects vecObjectsForAdd = new VectorOfObjects();
					String sFieldNamesToUpdate = "";
					// These two type positions are compared with each attribute's iTypePos to
					// choose the conversions below.
					int iStringType = BaseAttributeType.getAttributeTypePos((byte) 0);
					int iDateType = BaseAttributeType.getAttributeTypePos((byte) 9);
					// Columns without a linked attribute are queried but never written to objects.
					for (int i = 0; i < arCol.length; i++) {
						try {
							BaseRelationalDbColumn relCol = (BaseRelationalDbColumn) arCol[i];
							if (relCol.iAttributePos > 0) {
								BaseRelationalDbColumnType colType = BaseRelationalDbColumnType.getBaseRelationalDbColumnType(relCol.iColumnTypePos);
								Object values = result.getColumn(relCol.sName);
							    // The column type's import processor is instantiated by class name
							    // and changes the column's value array in place.
							    if (Compiler.isSet(colType.sImportProcessor)) {
							    	((IProcessorWithoutReturn) Class.forName(colType.sImportProcessor).newInstance()).process(values);
								}
								BaseAttribute attr = BaseAttribute.getAttribute(relCol.iAttributePos);
								BaseAttribute linkedAttr = attr.getLinkedAttribute();
				           	
				           	// format imported values if import code is set
				           	if (Compiler.isSet(relCol.sImportCode)) {
				        		IBaseRelationalDbColumn col = 
				        				BaseRelationalDbColumn.getFormula(relCol.getId());
				        		values = col.getFormatedValuesForImport(values);
				        	}
				            // String attributes need a String[]; other arrays are converted
				            // element by element, keeping nulls as null.
				            if (attr.iTypePos == iStringType && !values.getClass().equals(Class.forName("[Ljava.lang.String;"))) {
				           		String[] arStr = new String[result.iRowCount];
				           		for (int j = 0; j < arStr.length; j++) {
				           			Object o = Array.get(values, j);
				           			arStr[j] = o == null ? null : o.toString();
				           		}
				           		values = arStr;
				           	}
				            else if (attr.iTypePos == iDateType && !values.getClass().equals(Class.forName("[J"))) {
				           		long[] ar = new long[result.iRowCount];
				           		for (int j = 0; j < ar.length; j++) {
				           			Object o = Array.get(values, j);
				           			ar[j] = o == null ? 0 : ((Date) o).getTime();
				           		}
				           		values = ar;
				           	}
				            else if (attr.iTypePos != iStringType && values.getClass().equals(Class.forName("[Ljava.lang.Object;")) && (linkedAttr == null || linkedAttr.iTypePos != iStringType)) {
				           		// values returned as objects are converted to the type of the attribute
				           		String[] ar = new String[((Object[]) values).length];
				           		System.arraycopy(values, 0, ar, 0, ar.length);
				           		values = db.getColumn(attr.sFieldName).getValuesFromString(ar);
				           	}
				            // Collects every written field name; the list later limits which
				            // fields the update of existing objects writes.
				            sFieldNamesToUpdate += attr.sFieldName + ",";
			            
					        // determine linked positions
					        if (linkedAttr != null) {
			            		IColumn col = IDatabase.Factory.getDatabase(BaseTreeItem.getTreeItem(linkedAttr.iTreeItemPos).getRepresentedClass()).getColumn(linkedAttr.sFieldName);
			            		// Numeric values are turned into their decimal text when the
			            		// linked column stores strings, so the position lookup compares
			            		// like with like.
			            		if (col instanceof ColumnString) {
				            		if (values instanceof int[]) {
				            			int[] arInts = (int[]) values;
				            			String[] arStr = new String[arInts.length];
				            			for (int j = 0; j < arStr.length; j++) {
				            				arStr[j] = "" + arInts[j];
				            			}
				            			values = arStr;
				            		}
				            	}
			            		values = col.getPositionsFromArray(values);
					        }
				            db.getColumn(attr.sFieldName).writeValuesToObjects(values, arObjects);
	
				            // if attr unique and record already exists -> update existing record
				            if (attr.bIsUnique && vecObjectsForAdd.size() == 0 && vecObjectsForUpdate.size() == 0) {
				            	IColumn colAttr = db.getColumn(attr.sFieldName);
			            		int[] arExistingPos = colAttr.getPositionsFromArray(values);
				            	
				            	// if unique linked attribute is set, only update position if unique linked value is also equal to existing record
				            	if (attr.iUniqueLinkedAttributePos > 0) {
				            		BaseAttribute attrUniqueLinked = BaseAttribute.getAttribute(attr.iUniqueLinkedAttributePos);
				            		Object linkedValues = null;
			        				for (int j = 0; j < arCol.length; j++) {
			        					BaseRelationalDbColumn uniqueCol = (BaseRelationalDbColumn) arCol[j];
			        					if (uniqueCol.iAttributePos == attr.iUniqueLinkedAttributePos) {
			        						linkedValues = result.getColumn(uniqueCol.sName);
			        						// If the linked unique attribute itself links to
			        						// another object, the raw values are first turned into
			        						// positions, as the stored field holds positions.
			        						if (attrUniqueLinked.iLinkedAttributePos > 0) {
			        				            BaseAttribute uniqueLinkedAttr = attrUniqueLinked.getLinkedAttribute();
			        				            linkedValues = IDatabase.Factory.getDatabase(BaseTreeItem.getTreeItem(uniqueLinkedAttr.iTreeItemPos).getRepresentedClass()).
			        				             	getColumn(uniqueLinkedAttr.sFieldName).getPositionsFromArray(linkedValues);
			        				        }
			        					}
			        				}
			        				if (linkedValues != null) {
			        					for (int j = 0; j < arExistingPos.length; j++) {
			        						if (arExistingPos[j] > 0) {
				        	                    // searchPositions takes an array, so a one-element
				        	                    // array of the same component type is built for each
				        	                    // row's value.
				        	                    Object ar = Array.newInstance(values.getClass().getComponentType(), 1);
					        	                System.arraycopy(values, j, ar, 0, 1);
					        	                int[] arPos = colAttr.searchPositions(ar, "=");

					        	                ar = Array.newInstance(linkedValues.getClass().getComponentType(), 1);
				        	                	System.arraycopy(linkedValues, j, ar, 0, 1);
				        	                	arPos = db.mergePositions(arPos, 
					        	                		db.getColumn(attrUniqueLinked.sFieldName).searchPositions(ar, "="), false);
				        	                	// if linked value is equal, return value of unique position
				        	                	arExistingPos[j] = arPos.length > 0 ? arPos[0] : 0;
				        	                }
				            			}
				        			}
				            	}

					            // Rows split by their existing position: positive means update
					            // that object, 0 means add a new one, keeping the row's object in
					            // either list.
					            for (int j = 0; j < arExistingPos.length; j++) {
						            if (arExistingPos[j] > 0) {
						            	vecObjectsForUpdate.addElement(arObjects[j]);
						            	vecPosToUpdate.add(arExistingPos[j]);
						            }
						            else {
						            	vecObjectsForAdd.addElement(arObjects[j]);
						            }
					            }
				            }
			            
				        }
			        }
					catch (Exception ex) 
					{
						// Logs which column failed before rethrowing, since the exception alone
						// does not name the column.
						BasePlannedTask.addLog(((BaseRelationalDbColumn) arCol[i]).sName + ": " + ex);
						throw ex;
					}
		        }
				int[] arPosToReturn;
				// When no row matched an existing object, including imports without any unique
				// attribute, all objects are added in one call.
				if (vecPosToUpdate.size() == 0) {
					arPosToReturn = db.add(arObjects);
				}
				else {
					db.updateArray(vecObjectsForUpdate.getArray(), vecPosToUpdate.getArray(), sFieldNamesToUpdate);
					// Returned positions list updated objects first, then newly added ones, so
					// they do not follow the row order of the query.
					vecPosToUpdate.add(db.add(vecObjectsForAdd.getArray()));
					arPosToReturn = vecPosToUpdate.getArray();
				}
			
				// if new stuff is imported successfully, set last sync value in table
				if (bSaveLastValue && table.iLastValueColumnPos > 0) {
					// Taken from the last row, which holds the greatest value because of the order
					// by appended earlier.
					table.sLastSyncValue = result.getAsString(BaseRelationalDbColumn.getBaseRelationalDbColumn(table.iLastValueColumnPos).sName, result.iRowCount - 1);
					table.update("sLastSyncValue");
				}
				
				return arPosToReturn;
			}
			return new int[0];
		}
		else {
			return (int[]) BaseExplorer.getRMIClient().call(new Object[] {new Integer(iDbTablePos), arColPos, sFilter, new Boolean(bSaveLastValue)});
		}
	}

	/**
	 * @param arColPos if null, all columns of db table are returned
	 * @return positions of all linked columns
	 */
	private int[] getConcernedColumnPos(int iDbTablePos, int[] arColPos, boolean bAttributeFilled, boolean bIsExport) throws Exception {
		// get all linked columns from db objects
		BaseRelationalDbColumn col = new BaseRelationalDbColumn();
		// The prototype column restricts the search to columns of this table.
		col.iDbTablePos = iDbTablePos;
		Hashtable ht = new Hashtable();
		ht.put("", col);
		if (bAttributeFilled) {
	        ht.put("sys c", "iAttributePos!");
		}
		// In export mode the prototype's name is set to iId and a criterion on sExportValue or
		// sName is added, so columns without an attribute that are named iId or carry an export
		// value can match as well.
		if (bIsExport) {
			col.sName = "iId";
			DatabaseConnection.addCriteria(ht, "sExportValue! or sName", true);
		}
		// A null or empty selection means no restriction to selected columns.
		if (arColPos != null && arColPos.length > 0) {
	        ht.put(".", arColPos);
		}
		// Results are ordered by iNumber, which gives the column order used in SELECT, INSERT and
		// result indexing.
		ht.put("sys s", "iNumber");
		arColPos = col.search(ht);
		if (arColPos.length > 0) {
			return arColPos;
		}
		// An empty match is an error, so callers never get an empty column list.
		throw new HandledException("Columns not found: " + BaseRelationalDbTable.getBaseRelationalDbTable(iDbTablePos).sName);
	}

	/**
	 * queries the given columns of the db table
	 */
	public QueryResult getQueryResult(int iDbTablePos, int[] arColPos, String sFilter) throws Exception {
		// Builds a SELECT over the given columns, optionally prefixed by the table's schema, and
		// appends the filter.
		if (BaseExplorer.bIsRunningOnServer) {
	        BaseRelationalDbTable table = BaseRelationalDbTable.getBaseRelationalDbTable(iDbTablePos);
			Object[] arCol = new BaseRelationalDbColumn().getObjects(arColPos);
			
			String sSql = "Select ";
		    for (int i = 0; i < arCol.length; i++) {
		        // A column with a fixed import value selects an empty literal instead, which keeps
		        // column indexes aligned with arColPos without reading that column.
		        sSql += (i > 0 ? "," : "") + (
		        	Compiler.isSet(((BaseRelationalDbColumn) arCol[i]).sImportValue) ? "''" : ((BaseRelationalDbColumn) arCol[i]).sName);
			}
			sSql += " from " + (table.sSchema != null && table.sSchema.length() != 0 ? table.sSchema + "." : "") + table.sName;
			if (Compiler.isSet(sFilter)) {
				sFilter = sFilter.trim();
				String sFilterLowCase = sFilter.toLowerCase(); 
				// The check is case-insensitive after trimming. Example: "id > 5" becomes "where
				// id > 5", while "ORDER BY id" or "where id > 5" are kept as they are.
				if (!sFilterLowCase.startsWith("order by ") && !sFilterLowCase.startsWith("where ")) {
					sFilter = "where " + sFilter;
				}
				sSql += " " + sFilter;
			}
			
	    	QueryResult res = BaseRelationalDb.getBaseRelationalDb(table.iRelationalDbPos).executeQuery(sSql);
	
	    	// replace columns with fixed import values
	    	for (int i = 0; i < arCol.length; i++) {
	    		BaseRelationalDbColumn col = ((BaseRelationalDbColumn) arCol[i]);
	    		if (Compiler.isSet(col.sImportValue)) {
	    			res.arColumnNames[i] = col.sName;
	    			String[] arValues = new String[res.iRowCount];
	    			for (int j = 0; j < res.iRowCount; j++) {
	    				arValues[j] = col.sImportValue;
	    			}
	    			res.arColumnValues[i] = arValues;
	    		}
	    	}
	    	
	    	return res;
		}
		else {
			return (QueryResult) BaseExplorer.getRMIClient().call(new Integer(iDbTablePos), arColPos, sFilter);
		}
	}
	
	/**
	 * @param sDatabaseName name of RDBMS that contains table
	 * @param sTableName name of table to import
	 * @param sFilter sql filter, can be null
	 * @return positions of imported or updated objects
	 */
	public int[] importData(String sDatabaseName, String sTableName, String sFilter) throws Exception {
		// Imports every table of that name, in each matching database, and concatenates the
		// returned positions in table order.
		if (BaseExplorer.bIsRunningOnServer) {
	        int[] arTablePos = getTablePos(sDatabaseName, sTableName);
	        VectorOfIntegers vecIds = new VectorOfIntegers();
	        for (int i = 0; i < arTablePos.length; i++) {
	        	vecIds.add(importData(arTablePos[i], sFilter));
	        }
	        return vecIds.getArray();
		}
		else {
			return (int[]) BaseExplorer.getRMIClient().call(sDatabaseName, sTableName, sFilter);
		}
	}

	/**
	 * @param sDatabaseName name of RDBMS that contains table, can be null to search for all RDBMS
	 * @return positions of all tables with name sTableName
	 */
	private int[] getTablePos(String sDatabaseName, String sTableName) throws Exception {
    	// An empty database name leaves the criterion empty, so the table is searched in all
    	// relational databases.
    	BaseRelationalDb relDb = new BaseRelationalDb();
    	String sCriteria = "";
    	if (Compiler.isSet(sDatabaseName)) {
    		relDb.sName = sDatabaseName;
    		sCriteria = "sName=";
    	}
        int[] arDbPos = relDb.search(sCriteria, "");
        if (arDbPos.length > 0) {
		    BaseRelationalDbTable table = new BaseRelationalDbTable();
		    table.sName = sTableName;
		    Hashtable ht = new Hashtable();
		    ht.put("", table);
		    ht.put("iRelationalDbPos", arDbPos);
		    // The table name must match exactly, and a table with the same name in several
		    // databases yields several positions.
		    ht.put("sys c", "sName=");
		    int[] arTablePos = table.search(ht);
		    if (arTablePos.length > 0) {
		    	return arTablePos;
		    }
		    throw new HandledException("Table not found: " + sTableName);
	    }
        throw new HandledException("Database not found: " + sDatabaseName);
	}
    
	/**
	 * @param sDatabaseName name of RDBMS that contains table
	 * @param sTableName name of table to export
	 */
	public void exportData(String sDatabaseName, String sTableName, int[] arPos) throws Exception {
		// Exports the given objects to every table matching the names, using each table's
		// attribute-linked and export-only columns, without updating existing rows.
		if (BaseExplorer.bIsRunningOnServer) {
	        int[] arTablePos = getTablePos(sDatabaseName, sTableName);
	        for (int i = 0; i < arTablePos.length; i++) {
				int[] arColPos = getConcernedColumnPos(arTablePos[i], null, true, true);
				exportData(arTablePos[i], arColPos, arPos);
	        }
		}
		else {
			BaseExplorer.getRMIClient().call(sDatabaseName, sTableName, arPos);
		}
	}
}
