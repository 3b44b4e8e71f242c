/*
 * Queues objects and passes them to a wrapped processor, either one at a time in arrival order or
 * as one array of everything queued. In single-threaded mode the constructor registers this
 * instance with ThreadsPool as a periodic runnable, and process only pushes and wakes a waiting
 * run. In multi-threaded mode each process call asks ThreadsPool.runOnes to run this once. exit
 * unregisters the periodic runnable.
 */
package sellefen.util;

import java.util.Stack;

public final class Bufferiser
		implements IProcessorWithoutReturn, Runnable, IExitable {
	private Stack stBuffer = new Stack();
	private boolean bMultiThreaded;
	private boolean bProcessAllAtOnes;
	private IProcessorWithoutReturn realProcessor;

	private Bufferiser(IProcessorWithoutReturn realProcessor,
			boolean bMultiThreaded, boolean bProcessAllAtOnes,
			long lDelayOfProcessing) {
		this.realProcessor = realProcessor;
		this.bMultiThreaded = bMultiThreaded;
		this.bProcessAllAtOnes = bProcessAllAtOnes;
		if (!bMultiThreaded) {
			ThreadsPool.addPeriodicRunnable(this, lDelayOfProcessing);
		}
	}

	public void process(Object o) {
		synchronized (stBuffer) {
			stBuffer.push(o);
			if (!bMultiThreaded) {
				stBuffer.notify();
			}
		}
		if (bMultiThreaded) {
			ThreadsPool.runOnes(this);
		}
	}

	public static IProcessorWithoutReturn create(
		IProcessorWithoutReturn realProcessor, boolean bMultiThreaded,
		boolean bProcessAllAtOnes, long lDelayOfProcessing) {
		return new Bufferiser(realProcessor, bMultiThreaded, bProcessAllAtOnes,
			lDelayOfProcessing);
	}

	public static IProcessorWithoutReturn create(
		IProcessorWithoutReturn realProcessor, boolean bMultiThreaded,
		boolean bProcessAllAtOnes) {
		// A delay of 0 is passed to ThreadsPool when none is given.
		return create(realProcessor, bMultiThreaded, bProcessAllAtOnes, 0);
	}

	public static IProcessorWithoutReturn create(
		IProcessorWithoutReturn realProcessor, boolean bMultiThreaded) {
		return create(realProcessor, bMultiThreaded, false);
	}

	public static IProcessorWithoutReturn create(
		IProcessorWithoutReturn realProcessor) {
		return create(realProcessor, false);
	}

	public void run() {
		if (!stBuffer.isEmpty()) {
			if (bProcessAllAtOnes) {
				realProcessor.process(popAll());
			} else {
				// Index 0 is the bottom of the stack, so the oldest item is taken first and items
				// reach the processor in the order they were pushed.
				realProcessor.process(stBuffer.remove(0));
			}
		} else if (!bMultiThreaded) {
			synchronized (stBuffer) {
				try {
					// With nothing queued in periodic mode, this waits up to 1000 ms or until
					// process notifies, then returns; the next periodic call handles the new item.
					stBuffer.wait(1000);
				} catch (InterruptedException e) {
					;
				}
			}
		}
	}

	public void exit() {
		ThreadsPool.removePeriodicRunnable(this);
	}

	/**
	 * Copying and clearing happen under one lock, so each concurrently pushed item lands either in
	 * this array or in a later one; the array keeps push order and is empty when nothing is
	 * queued.
	 */
	public Object[] popAll() {
		Object[] objects;
		synchronized (stBuffer) {
			objects = new Object[stBuffer.size()];
			stBuffer.copyInto(objects);
			stBuffer.removeAllElements();
		}
		return objects;
	}
}
