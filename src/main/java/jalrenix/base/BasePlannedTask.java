/*
 * Defines planned tasks stored as database rows and runs them on the server. On a client,
 * executeTask asks for confirmation and forwards the call over RMI. On the server, it records the
 * start time, then on a pool thread blocks a second run of the same task, runs the formula or text
 * command, calls registered listeners, imports or exports the linked relational tables, computes
 * the next planned date and mails the run's last log line. Two static tables, thread-to-task and
 * running ids, are read by addLog and mustCurrentThreadExit. A periodic job refreshes exit flags
 * and starts due tasks.
 */
package jalrenix.base;

import sellefen.db.client.DatabaseConnection;
import sellefen.db.client.IColumn;
import sellefen.db.client.IDatabase;
import sellefen.db.server.Database;
import sellefen.gui.GuiContainer;
import sellefen.gui.IGuiContainer;
import sellefen.gui.MessageBox;
import sellefen.util.HandledException;
import sellefen.util.IProcessorWithoutReturn;
import sellefen.util.ThreadsPool;
import sellefen.util.VectorOfIntegers;

import jalrenix.base.actions.BaseActionImportExportRelationalDbData;
import jalrenix.base.client.BaseExplorer;
import jalrenix.base.server.BaseObjectWithChildsListener;
import jalrenix.base.server.BaseServer;

import java.lang.reflect.InvocationTargetException;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

public final class BasePlannedTask extends BaseObjectWithChilds {
	public String sTextCommand;
	public int iLastDurationSec;
	public String sJavaName;
	public int iClientDescriptionPos;
	public int iLinkedTreeItemPos;
	/**
	 * When set, the task runs the compiled formula from getFormula; when not set, sTextCommand is
	 * run instead.
	 */
	public String sCommand;
	private static final long serialVersionUID = 1240837356L;
	
	public static BasePlannedTask getBasePlannedTask(int iPos) throws Exception {
		return (BasePlannedTask)new BasePlannedTask().getObject(iPos);
	}
	
	public int iResponsibleUserPos;
	/**
	 * Number of period units added to get the next planned date; with zero, a silent run leaves
	 * dateNextPlanned null.
	 */
	public int iPeriodQuantity;
	/**
	 * Copied from the database every five seconds into the in-memory task of each running thread,
	 * so task code polling mustCurrentThreadExit sees a stop request within about that time.
	 */
	public boolean bMustExit;
	/**
	 * executed on server
	 */
	public static interface IBasePlannedTask {
		/**
		 * Receives the oParam given to executeTask, which is null for runs started by the periodic
		 * job.
		 */
		public void execute(Object oParameter) throws Exception;
	}
	
	public boolean bIsRunning;
	public Date dateLastSuccess;
	public Date dateNextPlanned;
	public Date dateLastRun;
	/**
	 * Position of a BasePlannedTaskPeriod row whose sJavaName names the Calendar field to step;
	 * zero means no repeat.
	 */
	public int iPeriodPos;
	
	public String sName;
	
	public static IBasePlannedTask getFormula(int iPos)throws Exception{
		if(BaseExplorer.bIsRunningOnServer){
			// On the server the formula instance comes straight from the table's listener; on a
			// client the same method name is called synchronously over RMI.
			return(IBasePlannedTask)((BaseObjectWithChildsListener)IDatabase.Factory.getDatabase(classBasePlannedTask==null?(classBasePlannedTask=Class.forName("jalrenix.base.BasePlannedTask")):classBasePlannedTask).getListener()).getFunctionClassInstance(iPos);
		}
		else {
			return(IBasePlannedTask)BaseExplorer.getDbConn().getRMIClient(classBasePlannedTask==null?(classBasePlannedTask=Class.forName("jalrenix.base.BasePlannedTask")):classBasePlannedTask).callSynchron("getFormula",new Integer(iPos));
		}
	}
	
	/**
	 * The processor is both key and value, so adding the same instance twice leaves one entry.
	 */
	public static void addTaskListener(IProcessorWithoutReturn proc){
		htProcessors.put(proc,proc);
	}
	
	public static void addLog(String sText) {
		BasePlannedTask task=null;
		// Code running inside a task thread can log without knowing the task id; outside one, the
		// text only goes to the status line at debug depth above 1.
		task=(BasePlannedTask)BasePlannedTask.htThreadWithTask.get(Thread.currentThread());
		if(task!=null){
			addLog(sText,task.getId());
		}else{
			if(sellefen.util.Compiler.byDebugDepth>1) {
				BaseExplorer.showStatus(sText);
			}
		}
	}
	
	public static void addLog(Throwable tr) {
		// The message comes from the wrapped exception when the throwable is an
		// InvocationTargetException, while the stack trace is taken from the throwable as passed.
		addLog((tr instanceof InvocationTargetException?((InvocationTargetException)tr).getTargetException(): tr).getMessage()+sellefen.util.Compiler.NEW_LINE+sellefen.util.Compiler.NEW_LINE+BaseExplorer.getStackTrace(tr));
	}
	
	private static void addLog(String sText,int iTaskId) {
		BasePlannedTaskLog log=new BasePlannedTaskLog();
		log.date=new Date();
		log.sText=sText;
		log.iPlannedTaskPos=iTaskId;
		try{
			log.add();// at once: the notification mail of the run takes the newest row
		}catch(Exception ex){
			HandledException.onException(ex);
		}
	}
	/**
	 * Maps each worker thread to the task it runs; entries exist only between the start of a run
	 * and its finally block.
	 */
	private static final Hashtable htThreadWithTask=new Hashtable();
	/**
	 * Keys are task positions currently running in this server process, used to reject a second
	 * concurrent run.
	 */
	private static final Hashtable htRunningTaskIds=new Hashtable();
	
	public static void executeTaskForAction(final int iActionTreeItemPos,final Object oParam,final int iCallerUserPos,final int iLinkedManagablePos) throws Exception {
		BasePlannedTask task=new BasePlannedTask();
		task.iLinkedTreeItemPos=iActionTreeItemPos;
		// Finds tasks whose iLinkedTreeItemPos equals the action's position and runs only the
		// first match, with confirmation not skipped.
		int[] arPos=task.search("iLinkedTreeItemPos","");
		if(arPos.length>0){
			BasePlannedTask.executeTask(arPos[0],oParam,iCallerUserPos,false,iLinkedManagablePos);
		}else{
			throw new HandledException("Task not found: "+BaseTreeItem.getTreeItem(iActionTreeItemPos).sName);
		}
	}
	
	/**
	 * A position of zero or below does nothing. On the server the call returns once the run is
	 * queued, and the work below happens on a pool thread; on a backup server nothing runs.
	 */
	public static void executeTask(final int iTaskPos,final Object oParam,final int iCallerUserPos,final boolean bSilent,final int iLinkedManagablePos) throws Exception {
		if(iTaskPos>0){
			if(BaseExplorer.bIsRunningOnServer) {
				if(!Database.DatabaseSynchronizer.isBackup()){
					BasePlannedTask taskToSave=new BasePlannedTask();
					taskToSave.dateLastRun=new Date();
					// dateLastRun is written before the run is queued, so it is set even if the
					// run later fails or is rejected as already running.
					taskToSave.update(iTaskPos,"dateLastRun");
					ThreadsPool.runOnes(new Runnable(){public void run(){
						
						boolean bHasError=false;
						// This start time is the cutoff for picking this run's log rows for the
						// mail, while lStartMillis below only measures duration.
						long lStartTime=ThreadsPool.currentTimeMillis();
						try{
							final BasePlannedTask task=BasePlannedTask.getBasePlannedTask(iTaskPos);
							boolean bAllreadyRunning=false;
							try{
								// The check and the insert happen under one lock, so two threads
								// starting the same task cannot both pass.
								synchronized(htRunningTaskIds){
									bAllreadyRunning=htRunningTaskIds.containsKey(new Integer(iTaskPos));
									if(bAllreadyRunning){
										// The rejection falls into the catch below; since this
										// thread was never registered, addLog cannot find the
										// task, so no log row is written for it.
										throw new HandledException("Task is allready running");
									}else{
										htRunningTaskIds.put(new Integer(iTaskPos),"");
									}
								}
								synchronized(htThreadWithTask){
									htThreadWithTask.put(Thread.currentThread(),task);
								}
								
								BasePlannedTask.addLog("started",iTaskPos);
								long lStartMillis=System.currentTimeMillis();
								task.bIsRunning=true;
								task.update("bIsRunning");
								if(sellefen.util.Compiler.isSet(task.sCommand)) {
									BasePlannedTask.getFormula(iTaskPos).execute(oParam);
								}else
								{
									BaseClientDescription.executeCommand(task.sTextCommand);
								}
								
								// Listeners get the task only after its command succeeded; an
								// exception from the command skips them and the table transfers.
								if(htProcessors.size()>0){
									Enumeration enm=htProcessors.keys();
									while(enm.hasMoreElements()) {
										IProcessorWithoutReturn proc=(IProcessorWithoutReturn)enm.nextElement();
										proc.process(task);
									}
								}
								BaseRelationalDbTable table=new BaseRelationalDbTable();
								table.iPlannedTaskPos=iTaskPos;
								// Relational tables linked to this task, in iOrder; bImport
								// chooses import or export for each, and a count of 1 logs "1
								// object", any other nonzero count "objects".
								int[] arTablePosToExport=table.search("iPlannedTaskPos","iOrder");
								
								for(int i=0;i<arTablePosToExport.length;i++){
									table=BaseRelationalDbTable.getBaseRelationalDbTable(arTablePosToExport[i]);
									if(table.bImport){
										int[] arPos=new BaseActionImportExportRelationalDbData().importData(table.getId(),null,null,true);
										if(arPos.length>0)
											addLog("imported "+arPos.length+" object"+(arPos.length==1?"":"s")+" from "+table.sName);
									}else{
										int[] arPos=new BaseActionImportExportRelationalDbData().exportData(table.getId(),null,null,true,true);
										if(arPos.length>0)
											addLog("exported "+arPos.length+" object"+(arPos.length==1?"":"s")+" to "+table.sName);
									}
								}
								// Whole seconds, truncated: a run of 2999 ms stores 2.
								task.iLastDurationSec=(int)((System.currentTimeMillis()-lStartMillis)/1000);
								task.dateLastSuccess=BaseExplorer.getServerTime();
								task.update("dateLastSuccess,iLastDurationSec");
							}catch(Throwable tr){
								try{
									bHasError=true;
									BasePlannedTask.addLog(tr);
								}catch(Exception ex){
									BaseExplorer.showStatus(ex);
								}
							}finally{
								// A rejected duplicate run keeps bIsRunning true because the other
								// run still holds it, and its id stays in htRunningTaskIds for
								// that run to remove.
								task.bIsRunning=bAllreadyRunning;
								synchronized(htThreadWithTask){
									htThreadWithTask.remove(Thread.currentThread());
								}
								if(!bAllreadyRunning){
									htRunningTaskIds.remove(new Integer(iTaskPos));
								}
								// Silent runs, as started by the periodic job, clear the planned
								// date, so a task without a period is not started again.
								if(bSilent) {
									task.dateNextPlanned=null;
								}
								if(task.iPeriodQuantity>0&&task.iPeriodPos>0){
									Calendar cal=sellefen.util.Compiler.getCalendar();
									int iField=0;
									// The period's sJavaName is read as a public static field of
									// java.util.Calendar; for example a field name of HOUR with
									// quantity 2 adds two hours to the calendar from getCalendar.
									iField=(classCalendar==null?(classCalendar=Class.forName("java.util.Calendar")):classCalendar).getField(BasePlannedTaskPeriod.getBasePlannedTaskPeriod(task.iPeriodPos).sJavaName).getInt(null);
									cal.add(iField,task.iPeriodQuantity);
									task.dateNextPlanned=cal.getTime();
								}
								// Both the new planned date and the running flag are saved in one
								// update, even after a failure.
								task.update("dateNextPlanned,bIsRunning");
							}
							int[] arUserPos={iCallerUserPos};
							boolean[] arOnlyIfFailed=new boolean[1];
							String[] arLanguage=new String[1];
							// A caller's own run mails only that caller, always, because
							// arOnlyIfFailed stays false; planned runs (caller 0) mail the users
							// listed in the task's notification rows.
							if(iCallerUserPos==0) {
								BasePlannedTaskNotification not=new BasePlannedTaskNotification();
								not.iPlannedTaskPos=iTaskPos;
								int[] arNotPos=not.search();
								IDatabase dbNot=IDatabase.Factory.getDatabase(classBasePlannedTaskNotification==null?(classBasePlannedTaskNotification=Class.forName("jalrenix.base.BasePlannedTaskNotification")):classBasePlannedTaskNotification);
								arUserPos=(int[])dbNot.getColumn("iUserPos").getArrayFromPositions(arNotPos);
								arOnlyIfFailed=(boolean[])dbNot.getColumn("bOnlyIfFailed").getArrayFromPositions(arNotPos);
							}
							IColumn column=IDatabase.Factory.getDatabase(classBaseLanguage==null?(classBaseLanguage=Class.forName("jalrenix.base.BaseLanguage")):classBaseLanguage).getColumn("sShortName");
							// Maps each recipient through the user's iLanguagePos to the
							// language's short name, giving one language per entry of arUserPos.
							arLanguage=(String[])column.getArrayFromPositions((int[])(IDatabase.Factory.getDatabase(classBaseUser==null?(classBaseUser=Class.forName("jalrenix.base.BaseUser")):classBaseUser)).getColumn("iLanguagePos").getArrayFromPositions(arUserPos));
							if(arUserPos.length>0){
								IGuiContainer cont=GuiContainer.createContainer();
								for(int i=0;i<arUserPos.length;i++) {
									if(!arOnlyIfFailed[i]||bHasError) {
										BasePlannedTaskLog log=new BasePlannedTaskLog();
										// One millisecond before the start, so a "date>" search
										// also returns log rows written in the start millisecond.
										log.date=new Date(lStartTime-1);
										log.iPlannedTaskPos=iTaskPos;
										int[] arLogPos=log.search("date>","iNumber");
										GuiContainer.translateRecursively(cont,arLanguage[i],false);
										// The body is the text of the newest log row of this run
										// when there is more than one such row; a run that only
										// logged "started" sends an empty body.
										BaseInternalEmail.sendMail(cont.getTranslated("Task "+(bHasError?"failed":"complete"))+" \""+task.sName+"\"", arLogPos.length>1?BasePlannedTaskLog.getBasePlannedTaskLog(arLogPos[arLogPos.length-1]).sText:"", BaseExplorer.getLoggedUserId(),arUserPos[i]);
									}
								}
							}
						}catch(Exception ex){
							BaseExplorer.showStatus(ex);
						}
					}});
				}
			}else{
				if(!bSilent&&!MessageBox.messageConfirmed("Perform calculation? "+(iLinkedManagablePos>0&&oParam!=null&&oParam instanceof int[]?((int[])oParam).length+" objects ("+BaseTreeItem.getTreeItem(iLinkedManagablePos).sName+")":""))){
					return;
				}
				BaseExplorer.getDbConn().getRMIClient(classBasePlannedTask==null?(classBasePlannedTask=Class.forName("jalrenix.base.BasePlannedTask")):classBasePlannedTask).callSynchron("executeTask",new Object[]{new Integer(iTaskPos),oParam,new Integer(iCallerUserPos),new Boolean(bSilent),new Integer(iLinkedManagablePos)});
				if(!bSilent){
					BaseExplorer.showStatus("Task submited. You will receive internal email, when it completes.");
				}
			}
		}
	}
	
	/**
	 * Returns false for any thread not running a task.
	 */
	public static boolean mustCurrentThreadExit(){
		BasePlannedTask task=(BasePlannedTask)htThreadWithTask.get(Thread.currentThread());
		if(task!=null){
			return task.bMustExit;
		}
		return false;
	}
	
	/**
	 * Lazily cached Class objects, filled by Class.forName on first use in the expressions above.
	 */
	static Class classBasePlannedTask;
	static Class classCalendar;
	static Class classBasePlannedTaskNotification;
	static Class classBaseLanguage;
	static Class classBaseUser;	
	static {
		if(BaseExplorer.bIsRunningOnServer){
			// every 5 seconds: sync the running/exit flags with the live threads and start the due tasks
			ThreadsPool.addPeriodicRunnable(new Runnable(){public void run(){
				// Nothing runs until the server has started, and never on a backup server.
				if(BaseServer.started()&&!Database.DatabaseSynchronizer.isBackup()) {
					try{
						IDatabase db=IDatabase.Factory.getDatabase(classBasePlannedTask==null?(classBasePlannedTask=Class.forName("jalrenix.base.BasePlannedTask")):classBasePlannedTask);
						if(db.getMaxSize()>1) {
							// The flag reconciliation and the selection of due tasks run under the
							// table's synchronization object.
							synchronized(db.getSynchronizationObject()){
								BasePlannedTask task=new BasePlannedTask();
								VectorOfIntegers vecRunningTaskPos=new VectorOfIntegers();
								IColumn colMustExit=db.getColumn("bMustExit");
								synchronized(htThreadWithTask){
									for(Enumeration e=htThreadWithTask.elements();e.hasMoreElements();) {
										BasePlannedTask curTask=(BasePlannedTask)e.nextElement();
										curTask.bMustExit=((boolean[])colMustExit.getArrayFromPositions(new int[]{curTask.getId()}))[0];
										vecRunningTaskPos.add(curTask.getId());
									}
								}
								int[] arCurRunningPos=vecRunningTaskPos.getArray();
								task.bIsRunning=true;
								int[] arOldRunningPos=task.search();
								// Brings the stored bIsRunning flags in line with the set of tasks
								// whose threads are registered in htThreadWithTask.
								task.update(db.filterPositions(arOldRunningPos,arCurRunningPos),"bIsRunning");
								task.bIsRunning=false;
								task.update(db.filterPositions(arCurRunningPos,arOldRunningPos),"bIsRunning");
								
								task.update(task.search("bIsRunning and bMustExit!",""),"bMustExit");
								
								task=new BasePlannedTask();
								task.dateNextPlanned=new Date();
								// Due tasks are those whose planned date is before now and whose
								// bIsRunning matches the example's false.
								int[] arPos=task.search("dateNextPlanned< and bIsRunning","");
								Hashtable ht=new Hashtable();
								ht.put(".",arPos);
								ht.put("sys c","dateNextPlanned!");
								arPos=db.search(ht);
								task.bIsRunning=true;
								// Marked running before they are queued, so the next five-second
								// tick cannot select the same tasks again.
								task.update(arPos,"bIsRunning");
								for(int i=0;i<arPos.length;i++) {
									executeTask(arPos[i],null,0,true,0);
								}
							}
						}
					}catch(Exception ex){
						BaseExplorer.showStatus(ex);
					}
				}
			}},5000);
		}
	}
	/**
	 * Listeners called with each task after a successful run, in enumeration order.
	 */
	private static final Hashtable htProcessors=new Hashtable();
}
