/*
 * An exception type with static reporting. onException records the throwable, unwrapping one level
 * of cause for other exception types, and passes it to a handler that can be replaced.
 */
package sellefen.util;

public class HandledException extends Exception {
	private final static int START_TIME =
			(int)(System.currentTimeMillis()/1000);
	private static transient Throwable lastTr;

	public HandledException(String sText) {
		super(sText);
	}

	/**
	 * The message is the cause's toString plus the text in parentheses on a new line, and the
	 * stack trace is copied from the cause.
	 */
	public HandledException(Throwable tr, String sText) {
		super(tr.toString() + (sText!=null
				? Compiler.NEW_LINE + "(" + sText + ")"
				: ""), tr);
		setStackTrace(tr.getStackTrace()); 
	}

	public String toString() {
		return getMessage();
	}

	private static transient IProcessorWithoutReturn exHandler = new IProcessorWithoutReturn(){
		public void process(Object o) {
			// Because && binds tighter than ||, the trace is printed when the debug depth is above
			// 1, or above 0 for a non-HandledException, or within 5 seconds of START_TIME, which
			// is set when the class loads.
			if (Compiler.byDebugDepth > 1
				|| Compiler.byDebugDepth > 0
				&& !(o instanceof HandledException)
				|| Math.abs(ThreadsPool.currentTimeSeconds()-START_TIME)<5 )
				((Throwable) o).printStackTrace();
		}
	};

	public static void onException(final Throwable e) {
		Throwable tC = e;
		if (!(e instanceof HandledException)) {
			// For example, a wrapper whose cause is an IOException records the IOException, while
			// a HandledException is kept as it is.
			if (e.getCause()!=null)
				tC = e.getCause();
		}
		lastTr = tC;
		exHandler.process(tC);
	}

	public static Throwable getLastThrowable() {
		return lastTr;
	}

	public static void setExceptionHandler(
			IProcessorWithoutReturn exHandler) {
		HandledException.exHandler = exHandler;
	}
}
