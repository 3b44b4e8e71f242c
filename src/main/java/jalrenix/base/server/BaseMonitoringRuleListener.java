/*
 * Keeps monitoring rules wired to the classes they watch and runs the timed ones. Record changes
 * call checkFormulas. For a rule with a period, it sets the rule's next due second in the shared
 * arIdToCallTime array, which is indexed by rule position and uses 0 for "not timed". For a rule
 * without a period, it puts the rule into the target listener's htMonitoringRuleIdWithRule map. A
 * static periodic task scans the array, runs each due rule through checkRule against all objects
 * of its class, and reschedules it. getFunctionValue and getFunctionHeader turn rule text such as
 * ">5" into compilable Java source.
 */
package jalrenix.base.server;

import sellefen.db.client.IDatabase;
import sellefen.util.Compiler;
import sellefen.util.HandledException;
import sellefen.util.ThreadsPool;

import jalrenix.base.BaseAttribute;
import jalrenix.base.BaseAttributeType;
import jalrenix.base.BaseMonitoringRule;
import jalrenix.base.BaseTreeItem;

import java.util.Hashtable;

public class BaseMonitoringRuleListener extends BaseObjectWithChildsListener {

	/**
	 * Maps an untimed rule's position (Integer) to the class it was registered on, so removal
	 * finds that class's listener even after the rule's tree item changed.
	 */
	private final Hashtable htIdWithClass = new Hashtable();				//integer id with represented class
	
	/**
	 * Shared by all instances and replaced wholesale when resized, so a reader sees either the
	 * whole old array or the whole new one.
	 */
	private static volatile int[] arIdToCallTime = new int[0];
	/**
	 * Earliest second at which the task must scan. It is set to 0 to force a scan on the next
	 * tick, and to MAX_VALUE at scan start so each rule can lower it with Math.min.
	 */
	private static volatile int iNextCheckTime = 0;
	private static final Object oTimingLock = new Object();
	static {
		// Registered once at class load with a period argument of 1000 * 5. A tick does nothing
		// until the current second reaches iNextCheckTime.
		ThreadsPool.addPeriodicRunnable(new Runnable() {
			public void run() {
				if (ThreadsPool.currentTimeSeconds() >= iNextCheckTime && arIdToCallTime.length > 0) {
					try {
						synchronized (oTimingLock) {
							// Reset so the minimum rebuilt below covers only rules still
							// scheduled. If none remain, no scan runs until checkFormulas sets it
							// to 0.
							iNextCheckTime = Integer.MAX_VALUE;
						}
						Class c = ruleClass;
						if (c == null) {
							try {
								c = Class.forName("jalrenix.base.BaseMonitoringRule");
							} catch (ClassNotFoundException e) {
								throw new NoClassDefFoundError(e.getMessage());
							}
							ruleClass = c;
						}
						IDatabase dbRule = IDatabase.Factory.getDatabase(c);
						int[] arRulePos = dbRule.getExistingPositions();
						for (int i = 0; i < arRulePos.length; i++) {
							try {
								// A 0 slot means the rule is not timed. An index past the array's
								// end throws and is handled by the per-rule catch below.
								if (arIdToCallTime[arRulePos[i]] > 0) {
									if (arIdToCallTime[arRulePos[i]] <= ThreadsPool.currentTimeSeconds()) {
										BaseMonitoringRule r = BaseMonitoringRule.getBaseMonitoringRule(arRulePos[i]);
										// The period may have been cleared since scheduling, so
										// the slot is zeroed and later scans skip the rule.
										if (r.iPeriodSec <= 0) {
											synchronized (oTimingLock) {
												arIdToCallTime[arRulePos[i]] = 0;
											}
											continue;
										}
										r.rule = (BaseMonitoringRule.IBaseMonitoringRule)dbRule.getListener().getFunctionClassInstance(r.getId());
										IDatabase db = IDatabase.Factory.getDatabase(BaseTreeItem.getTreeItem(r.iTreeItemPos).getRepresentedClass());
										synchronized (db.getSynchronizationObject()) {
											((BaseObjectWithChildsListener)db.getListener()).checkRule(r, db.getObjects(db.getExistingPositions()), null);
										}
										synchronized (oTimingLock) {
											// Example: at second 100 with iPeriodSec 30, the next
											// run is due at 130.
											arIdToCallTime[arRulePos[i]] = ThreadsPool.currentTimeSeconds() + r.iPeriodSec;
										}
									}
									synchronized (oTimingLock) {
										// Runs for every scheduled rule, due or not, so
										// iNextCheckTime ends as the smallest pending time. For
										// example, slots of 130 and 115 leave it at 115.
										iNextCheckTime = Math.min(iNextCheckTime, arIdToCallTime[arRulePos[i]]);
									}
								}
							} catch (Throwable tr) {
								// A failing rule does not stop the scan of the others, and a retry
								// is forced within 60 seconds.
								HandledException.onException(tr);
								synchronized (oTimingLock) {
									iNextCheckTime = Math.min(iNextCheckTime, ThreadsPool.currentTimeSeconds() + 60);
								}
							}
						}
					} catch (Exception ex) {
						// A failure outside a single rule, such as loading the rule database, also
						// schedules a retry within 60 seconds.
						HandledException.onException(ex);
						synchronized (oTimingLock) {
							iNextCheckTime = Math.min(iNextCheckTime, ThreadsPool.currentTimeSeconds() + 60);
						}
					}
				}
			}
		}, 1000 * 5);
	}

	public BaseMonitoringRuleListener() throws Exception {
		super(loadRuleClass());
		db.addTransactionedClass(loadRuleClass());
	}
	
	/**
	 * Resolves BaseMonitoringRule by name and caches it in ruleClass. A missing class is rethrown
	 * as NoClassDefFoundError.
	 */
	private static Class loadRuleClass() {
		Class c = ruleClass;
		if (c == null) {
			try {
				c = Class.forName("jalrenix.base.BaseMonitoringRule");
			} catch (ClassNotFoundException e) {
				throw new NoClassDefFoundError(e.getMessage());
			}
			ruleClass = c;
		}
		return c;
	}
	static Class ruleClass;
	
	public void addedObjects(int[] positions) throws Exception {
		checkFormulas(positions, false, true);
		super.addedObjects(positions);
	}
	
	/**
	 * Old wiring is dropped before the rule is wired again, since its period or tree item may have
	 * changed.
	 */
	public void updatedObjects(int[] arPos, Object[] arNewValues, String sFieldsSetToDefault) throws Exception {
		super.updatedObjects(arPos, arNewValues, sFieldsSetToDefault);
		checkFormulas(arPos, true, true);
	}
	
	/**
	 * Deleted rules are only unwired.
	 */
	public void deletedObjects(int[] positions) throws Exception {
		super.deletedObjects(positions);
		checkFormulas(positions, true, false);
	}

	/**
	 * bRemove undoes earlier wiring for the positions, and bAdd wires them from the current
	 * records. Updates pass both, so a rule switched between timed and untimed loses its old
	 * registration.
	 */
	void checkFormulas(int[] arPos, boolean bRemove, boolean bAdd) throws Exception {
		synchronized (oTimingLock) {
			// Keeps the array as long as the rule database's max size so any position can index
			// it. Due times are copied over, and shrinking drops the tail.
			if (arIdToCallTime.length != db.getMaxSize()) {
				int[] arTemp = new int[db.getMaxSize()];
				System.arraycopy(arIdToCallTime, 0, arTemp, 0, Math.min(arTemp.length, arIdToCallTime.length));
				arIdToCallTime = arTemp;
			}
		}
		
		if (bRemove) {
			for (int i = 0; i < arPos.length; i++) {
				Integer key = new Integer(arPos[i]);
				
				// Only untimed rules have an entry here; for timed rules, zeroing the slot below
				// is enough.
				Class oldCl = (Class)htIdWithClass.get(key);
				if (oldCl != null) {
					IDatabase db = IDatabase.Factory.getDatabase(oldCl);
					synchronized (db.getSynchronizationObject()) {
						((BaseObjectWithChildsListener)db.getListener()).htMonitoringRuleIdWithRule.remove(key);
					}
				}

				synchronized (oTimingLock) {
					arIdToCallTime[arPos[i]] = 0;
				}
			}
		}

		if (bAdd) {
			Object[] arRules = db.getObjects(arPos);
			Object[] arInstances = getFunctionClassInstances(arPos);
			
			for (int i = 0; i < arPos.length; i++) {
				// A null function instance leaves the rule neither timed nor registered.
				if (arInstances[i] == null) {
					continue;
				}
				
				Integer key = new Integer(arPos[i]);
				
				BaseMonitoringRule r = (BaseMonitoringRule)arRules[i];
				BaseTreeItem item = BaseTreeItem.getTreeItem(r.iTreeItemPos);
				
				if (!item.isManagableObject()) {
					// Throwing aborts the rest of the batch, while rules earlier in the array stay
					// wired.
					throw new HandledException("Not managable tree item in rule number " + r.iNumber);
				}

				r.rule = (BaseMonitoringRule.IBaseMonitoringRule)arInstances[i];
				// The first run comes one period from now. Setting iNextCheckTime to 0 makes the
				// next tick rescan and pick up the new time.
				if (r.iPeriodSec > 0) {
					synchronized (oTimingLock) {
						arIdToCallTime[arPos[i]] = ThreadsPool.currentTimeSeconds() + r.iPeriodSec;
						iNextCheckTime = 0;
					}
				} else {
					// Untimed rules go into the htMonitoringRuleIdWithRule map of the watched
					// class's listener, under that database's lock.
					Class cl = item.getRepresentedClass();
					IDatabase db = IDatabase.Factory.getDatabase(cl);
					
					synchronized (db.getSynchronizationObject()) {
						((BaseObjectWithChildsListener)db.getListener()).htMonitoringRuleIdWithRule.put(key, r);
					}
					htIdWithClass.put(key, cl);
				}
			}
		}
	}

	/**
	 * Builds the Java body for one rule field. A condition tied to an attribute becomes a
	 * comparison on that attribute when it is a short form. Every field except sAction gets a
	 * return and a semicolon, and every field declares o.
	 */
	protected String getFunctionValue(BaseAttribute ruleAttr, int iPos) throws Exception {
		String sValue = super.getFunctionValue(ruleAttr, iPos);
		BaseMonitoringRule r = BaseMonitoringRule.getBaseMonitoringRule(iPos);
		BaseTreeItem item = BaseTreeItem.getTreeItem(r.iTreeItemPos);
		
		if (ruleAttr.sFieldName.equals("sCondition")) {
			if (Compiler.isSet(sValue)) {
				sValue = sValue.trim();
				// With no attribute selected, the condition text is used as typed.
				if (r.iAttributePos > 0) {
					BaseAttribute originalAttr = BaseAttribute.getAttribute(r.iAttributePos);
					BaseAttribute linkedAttr = originalAttr.getLinkedAttribute();
					
					BaseAttribute objectAttr = linkedAttr != null ? linkedAttr : originalAttr;
					String sFieldReference = "o." + objectAttr.sFieldName;
					
					// A linked attribute is read from the loaded linked object, as in ((Cls)new
					// Cls().getObject(o.field)).linkedField.
					if (linkedAttr != null) {
						BaseTreeItem linkedItem = BaseTreeItem.getTreeItem(linkedAttr.iTreeItemPos);
						Class cl = linkedItem.getRepresentedClass();
						sFieldReference = "((" + cl.getName() + ")new " + cl.getName() + "().getObject(o." + originalAttr.sFieldName + ")).";
						sFieldReference += linkedAttr.sFieldName;
					}
					
					boolean bIsReverse = false;
					// A leading ! negates the whole generated comparison.
					if (sValue.startsWith("!")) {
						bIsReverse = true;
						sValue = sValue.substring(1);
					}
					
					boolean bSimpleValue = sValue.startsWith("=") || sValue.startsWith(">") || sValue.startsWith("<");
					if (!bSimpleValue) {
						// Type code 0: text with no quote and no dot is a plain value, so Linux
						// becomes =Linux.
						if (objectAttr.iTypePos == BaseAttributeType.getAttributeTypePos((byte) 0)) {
							if (sValue.indexOf("\"") == -1 && sValue.indexOf(".") == -1) {
								//it is object like "Linux Server"
								sValue = "=" + sValue;
								bSimpleValue = true;
							}
						} else if (objectAttr.iTypePos == BaseAttributeType.getAttributeTypePos((byte) 9)) {
							// Type code 9: text that Compiler.parseDate accepts is a plain value.
							// A parse failure leaves it as an expression.
							try {
								Compiler.parseDate(sValue);
								//it is a plain date value
								sValue = "=" + sValue;
								bSimpleValue = true;
							} catch (Exception ex) {}
						} else {
							// Other types: text with no dot becomes =text. With a dot, only type
							// codes 8 and 2 accept it, and only if it parses as a double.
							if (sValue.indexOf(".") == -1) {
								sValue = "=" + sValue;
								bSimpleValue = true;
							} else {
								if (objectAttr.iTypePos == BaseAttributeType.getAttributeTypePos((byte) 8)
										|| objectAttr.iTypePos == BaseAttributeType.getAttributeTypePos((byte) 2)) {
									try {
										Double.parseDouble(sValue);
										//it is object like 0.23
										sValue = "=" + sValue;
										bSimpleValue = true;
									} catch (Exception ex) {}
								}
							}
						}
					}
					
					if (bSimpleValue) {
						String sDateInit = null;
						char chComparator = sValue.charAt(0);
						sValue = sValue.substring(1);
						// A doubled = is reduced to one, so ==5 and =5 give the same result.
						if (chComparator == '=' && sValue.startsWith("=")) {
							sValue = sValue.substring(1);
						}
						if (objectAttr.iTypePos == BaseAttributeType.getAttributeTypePos((byte) 0)) {
							if (sValue.indexOf("\"") == -1) {
								sValue = "\"" + sValue + "\"";
							}
							if (chComparator == '=') {
								// Example: field sName with Linux gives o.sName=="Linux" ||
								// o.sName.equals("Linux").
								sValue = "==" + sValue + " || " + sFieldReference + ".equals(" + sValue + ")";
							} else {
								if (chComparator == '<') {
									// For <, a null field counts as smaller; for >, a null field
									// never matches.
									sValue = "==null || " + sFieldReference + ".compareTo(" + sValue + ")<0";
								} else if (chComparator == '>') {
									sValue = "!=null && " + sFieldReference + ".compareTo(" + sValue + ")>0";
								}
							}
						} else if (objectAttr.iTypePos == BaseAttributeType.getAttributeTypePos((byte) 9)) {
							if (sValue.indexOf("\"") == -1) {
								sValue = "\"" + sValue + "\"";
							}
							// The date is parsed into oParam, declared by getFunctionHeader, only
							// while oParam is null. The line already holds return, so no second
							// one is added below.
							sDateInit = "if(oParam==null){oParam=" + Compiler.class.getName() + ".parseDate(" + sValue + ");}";
							sValue = "(java.util.Date)oParam";
							if (chComparator == '=') {
								sValue = ".equals(" + sValue + ")";
							} else if (chComparator == '<') {
								sValue = "==null || " + sFieldReference + ".before(" + sValue + ")";
							} else if (chComparator == '>') {
								sValue = "!=null && " + sFieldReference + ".after(" + sValue + ")";
							}

						} else {
							// Java operators are used directly: =5 gives o.field==5, and >5 gives
							// o.field>5.
							if (chComparator == '=') {
								sValue = "==" + sValue;
							} else {
								sValue = chComparator + sValue;
							}
						}
						sValue = sFieldReference + sValue;
						if (bIsReverse) {
							sValue = "!(" + sValue + ")";
						}						
						if (sDateInit != null) {
							sValue = sDateInit + Compiler.NEW_LINE + "return " + sValue;
						}
					} else {
						if (bIsReverse) {
							sValue = "!" + sValue;
						}						
					}
				}
			} else {
				// An empty condition always holds.
				sValue = "true;";
			}
		}
		//prepend return/add prepend o object to condition
		if (!ruleAttr.sFieldName.equals("sAction") && sValue.indexOf("return ") == -1) {
			// Message fields with no double quote are taken as literal text and quoted.
			if ((ruleAttr.sFieldName.equals("sSubject") || ruleAttr.sFieldName.equals("sBody") || ruleAttr.sFieldName.equals("sReceiver")) && sValue.indexOf('"') == -1) {
				sValue = '"' + sValue + '"';
			}
			sValue = "return " + sValue;
		}
		if (!sValue.endsWith(";")) {
			sValue = sValue + ";";
		}
		// o is rawObject cast to the tree item's represented class.
		sValue = item.getRepresentedClass().getName() + " o =(" + item.getRepresentedClass().getName() + ")rawObject;" + Compiler.NEW_LINE + sValue;
		return sValue;
	}
	
	/**
	 * Conditions get an Object oParam declaration ahead of the inherited header for the date
	 * branch to use.
	 */
	protected String getFunctionHeader(BaseAttribute attr, int iPos) throws Exception {
		String s = super.getFunctionHeader(attr, iPos);
		if (attr.sFieldName.equals("sCondition")) {
			s = "Object oParam;" + Compiler.NEW_LINE + s;
		}
		return s;
	}
}
