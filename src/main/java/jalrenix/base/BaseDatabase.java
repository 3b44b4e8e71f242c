/*
 * Persisted status record for a database. updateData refreshes the last exception text, the memory
 * figure and the synchronisation date, and writes the record back only when one of them changed.
 */
package jalrenix.base;

import java.io.ByteArrayOutputStream;
import java.util.Date;

public final class BaseDatabase extends jalrenix.base.BaseObjectWithChilds {
	private static final long serialVersionUID = 1451654823L;
	public int iBaseId;
	public String sLastException;
	public Date dateLastException;
	public Date dateLastSynchronised;
	public String sShortName;
	public String sMandantName;
	public int iSynchronizationId;
	public long lUsedMemory;
	public String sVersion;
	public int iLicenceNumber;
	public String sComputerName;
	public Date dateLastStart;
	public int iPort;
	/**
	 * Transient, so the throwable compared on the next updateData call is not serialised with the
	 * record.
	 */
	private transient java.lang.Throwable lastEx;
	public static BaseDatabase getBaseDatabase(int iPos) throws java.lang.Exception {
		return (BaseDatabase)(new BaseDatabase()).getObject(iPos);
	}
	public void updateData(java.util.Date dateLastSynchronised) throws java.lang.Exception {
		// Only records that already have an id are updated; an unsaved instance is left untouched.
		if(this.getId() > 0) {
			java.lang.Throwable ex = sellefen.util.HandledException.getLastThrowable();
			// totalMemory is the heap the JVM currently holds, not the part of it in use.
			long lUsedMem = Runtime.getRuntime().totalMemory();
			if(!sellefen.util.Compiler.isSame(ex, this.lastEx) || lUsedMem != this.lUsedMemory || (dateLastSynchronised != null && (this.dateLastSynchronised == null || this.dateLastSynchronised != dateLastSynchronised))) {
				// A stack trace is rendered only for a new non-null throwable; when the last
				// throwable becomes null, the old text and date stay.
				if(ex != null && !sellefen.util.Compiler.isSame(ex, this.lastEx)) {
					this.dateLastException = new java.util.Date();
					ByteArrayOutputStream sbLog = new java.io.ByteArrayOutputStream();
					java.io.PrintWriter pw = new java.io.PrintWriter(sbLog);
					ex.printStackTrace(pw);
					pw.flush();
					this.sLastException = new String(sbLog.toByteArray()); 
				}
				this.lastEx = ex;
				this.lUsedMemory = lUsedMem;
				if(dateLastSynchronised != null) {
					this.dateLastSynchronised = dateLastSynchronised;
				}
				this.update();
			}
		}
	}
}
