/*
 * Collects objects under a lock and, on each periodic call (registered with period 100 in the
 * constructor), moves the collected batch into a ProcessorRunnable started once on ThreadsPool.
 * That runnable passes each element to the wrapped processor in order. Exceptions are handed to
 * HandledException.onException.
 */
package sellefen.util;

public final class ExtendedBufferiser
		implements IProcessorWithoutReturn, Runnable {
	
	private IProcessorWithoutReturn realProcessor;
	private final VectorOfObjects vec = new VectorOfObjects();

	private ExtendedBufferiser(IProcessorWithoutReturn realProcessor) {
		this.realProcessor = realProcessor;
		ThreadsPool.addPeriodicRunnable(this, 100);
	}

	public void process(Object o) {
		try {
			synchronized (vec) {
				vec.addElement(o);
			}
		} catch (Exception e) {
			// An object whose add fails is dropped, and it is only printed when the debug depth is
			// above 2.
			if (Compiler.byDebugDepth>2) System.out.println("skipped "+o);
		}
	}

	public static IProcessorWithoutReturn create(
		IProcessorWithoutReturn realProcessor) {
		return new ExtendedBufferiser(realProcessor);
	}

	public void run() {
		if (vec.size()>0) {
			try {
				if (vec.size() > 0) {
					Object[] ar;
					synchronized (vec) {
						// The batch is taken under the same lock that process adds under.
						ar = vec.popArray();
					}
					ThreadsPool.runOnes(new ProcessorRunnable(ar, realProcessor));
				}
			} catch (Exception e) {
				HandledException.onException(e);
			}
		}
	}  
	
	private static final class ProcessorRunnable implements Runnable {
		private Object[] ar;
		private IProcessorWithoutReturn realProcessor;

		ProcessorRunnable(Object[] ar, IProcessorWithoutReturn realProcessor) {
			this.ar = ar;
			this.realProcessor = realProcessor;
		}

		public void run() {
			try {
				// An exception from one element ends the loop, so the rest of that batch is not
				// processed.
				for (int i = 0; i < ar.length; i++) {
					realProcessor.process(ar[i]);
				}
			} catch (Exception e) {
				HandledException.onException(e);
			}
		}
	}
}
