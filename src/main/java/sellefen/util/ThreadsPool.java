/*
 * Runs queued Runnables on worker threads that are created on demand and schedules Runnables that
 * repeat after a delay. runOnes queues work under the lock of vecRunnablesToCall and starts a
 * worker when idle workers do not outnumber the queued items. Each worker pops items in FIFO
 * order, waits when the queue is empty, and retires after staying idle too long. After a run, a
 * periodic runnable either keeps a dedicated worker looping on it (short delays) or gets a next
 * call time. A built-in 10 ms runnable refreshes the cached clock and requeues every runnable
 * whose call time has come.
 */
package sellefen.util;

import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class ThreadsPool {
  // Constants
  private static final int MIN_THREAD_COUNT = 20;

  // Vectors
  private static Vector vecThreadsAsIExitables = new Vector();
  /**
   * FIFO queue of pending runs; its monitor also guards iFreeThreads and carries the wait/notify
   * between runOnes and idle workers.
   */
  private static Vector vecRunnablesToCall = new Vector();
  /**
   * Delay per periodic runnable; an entry here is what makes a runnable repeat after it runs.
   */
  static Hashtable htPeriodicRunnablesWithDelays = new Hashtable();
  /**
   * Next due time per runnable, on the cached clock.
   */
  private static Hashtable htPeriodicRunnablesWithCallTimes = new Hashtable();

  // Simple vars
  private static long lMaxThreadIdleTime = 5 * 1000;
  /**
   * Cap on live workers, lowered automatically when thread creation fails.
   */
  private static int iMaxThreadCount = 5000;
  /**
   * Count of workers currently inside wait(), changed only under the vecRunnablesToCall lock.
   */
  private static int iFreeThreads;
  /**
   * Cached clock returned by currentTimeMillis, refreshed only by the built-in scheduler runnable,
   * so it can lag real time by one tick.
   */
  private static long lCurTimeMillisec = System.currentTimeMillis();
  /**
   * Time of the previous scheduler tick, used to detect clock jumps.
   */
  private static long lLastRunnablesCheckingTime = lCurTimeMillisec;

  // Static code
  static {
    // Registering the scheduler queues it at once, which also starts the first worker.
    addPeriodicRunnable(
        new Runnable() {
          public void run() {
            try {
              lCurTimeMillisec = System.currentTimeMillis();

              // A gap over 600,000 ms (ten minutes) between ticks is treated as a system clock
              // change.
              boolean bSystemTimeChanged = Math.abs(lCurTimeMillisec -
                lLastRunnablesCheckingTime) > 10 * 60 * 1000;

              if (bSystemTimeChanged)
                System.out.println("Attention: system time changed! Old time: " +
                  Compiler.formatDateTime(new Date(lLastRunnablesCheckingTime), true) +
                  ", new time: " + Compiler.formatDateTime(new Date(lCurTimeMillisec), true));

              lLastRunnablesCheckingTime = lCurTimeMillisec;

              Enumeration e = htPeriodicRunnablesWithCallTimes.keys();
              while (e.hasMoreElements()) {
                Runnable curRunnable = (Runnable) e.nextElement();
                Object curCallTime = htPeriodicRunnablesWithCallTimes.get(curRunnable);
                if (curCallTime != null) {
                  // On a clock change every pending entry is reset to now; an entry due at a time
                  // after the new clock (clock set back) then runs on the next tick instead of
                  // waiting out the gap.
                  if (bSystemTimeChanged)
                    htPeriodicRunnablesWithCallTimes.put(curRunnable,
                      new Long(lLastRunnablesCheckingTime));
                  // The comparison uses the value read before any reset; removing the entry before
                  // requeueing lets the worker store a fresh due time after the run.
                  if ((Long) curCallTime <= lLastRunnablesCheckingTime) {
                    htPeriodicRunnablesWithCallTimes.remove(curRunnable);
                    runOnes(curRunnable);
                  }
                }
              }
            } catch (Throwable tr) {
              // Catching everything keeps the scheduler rescheduled after a failure.
              HandledException.onException(tr);
            }
          }
        },
        10);
  }

  /**
   * Returns the cached tick time, not System.currentTimeMillis.
   */
  public static long currentTimeMillis() {
    return lCurTimeMillisec;
  }

  public static int currentTimeSeconds() {
    return (int) (currentTimeMillis() / 1000);
  }

  /**
   * Queues one execution on a pooled worker; the check, the optional thread creation and the
   * enqueue share one lock so iFreeThreads and the queue size are read consistently.
   */
  public static void runOnes(Runnable runnable) {
    synchronized (vecRunnablesToCall) {
      // A thread is added only when the queued work and this one outnumber the idle threads and
      // the cap allows it, e.g. 2 idle and 2 queued.
      if ((iFreeThreads <= vecRunnablesToCall.size()) &&
          (vecThreadsAsIExitables.size() < iMaxThreadCount))
        try {
          vecThreadsAsIExitables.addElement(ThreadForThreadsPool.create());
        } catch (Throwable tr) {
          // The cap drops to half the current count but not below 100, e.g. 3000 workers gives
          // 1500; the runnable is still queued for existing workers.
          iMaxThreadCount = Math.max(100, vecThreadsAsIExitables.size() / 2);
          System.out.println("No more threads can be created. Threads count: " +
            vecThreadsAsIExitables.size());
          HandledException.onException(tr);
        }
      vecRunnablesToCall.addElement(runnable);
      // Wakes one waiting worker, if any.
      vecRunnablesToCall.notify();
    }
  }

  /**
   * Stores the delay and queues a first run only when the runnable is new or its delay differs;
   * re-adding with the same delay does nothing.
   */
  public static void addPeriodicRunnable(Runnable runnable, long lDelayMillisec) {
    Object oExisted = htPeriodicRunnablesWithDelays.get(runnable);
    Long value = new Long(lDelayMillisec);
    if ((oExisted == null) || !oExisted.equals(value)) {
      htPeriodicRunnablesWithDelays.put(runnable, value);
      runOnes(runnable);
    }
  }

  /**
   * Returns -1 for a runnable that is not registered.
   */
  public static long getPeriodicRunnableDelay(Runnable runnable) {
    Long l = (Long) htPeriodicRunnablesWithDelays.get(runnable);
    if (l != null)
      return l;
    else
      return -1;
  }

  /**
   * Stops rescheduling after the current or already-queued run; a run already in the queue still
   * executes.
   */
  public static void removePeriodicRunnable(Runnable runnable) {
    htPeriodicRunnablesWithDelays.remove(runnable);
    htPeriodicRunnablesWithCallTimes.remove(runnable);
  }

  /**
   * Worker that owns one thread, started in its constructor.
   */
  static final class ThreadForThreadsPool implements Runnable, IExitable {
    /**
     * Set by exit; ends both the main loop and any fast loop.
     */
    boolean bMustExit;
    /**
     * Time of the last finished run, used for the idle timeout.
     */
    private long lLastBusyTime;

    private ThreadForThreadsPool() {
      // The thread joins the caller's thread group and runs at maximum priority.
      Thread tr = new Thread(Thread.currentThread().getThreadGroup(), this);
      tr.setPriority(Thread.MAX_PRIORITY);
      tr.start();
    }

    /**
     * Removing itself first frees a slot under the cap; the loop ends at its next check, after any
     * run in progress.
     */
    public void exit() {
      vecThreadsAsIExitables.removeElement(this);
      bMustExit = true;
    }

    static IExitable create() {
      return new ThreadForThreadsPool();
    }

    public void run() {
      lLastBusyTime = currentTimeMillis();
      while (!bMustExit) {
        Runnable runnableToBeCalled = getRunnableToBeCalled();
        if (runnableToBeCalled == null) {
          synchronized (vecRunnablesToCall) {
            iFreeThreads++;
            try {
              // Waits until notified or for half the idle limit plus 1 ms, e.g. 2501 ms with the
              // 5000 ms default; iFreeThreads counts this worker as idle only around the wait.
              vecRunnablesToCall.wait(1 + lMaxThreadIdleTime / 2);
            } catch (InterruptedException e) {
            }
            iFreeThreads--;
          }
          runnableToBeCalled = getRunnableToBeCalled();
          // Retires only if still no work and idle past lMaxThreadIdleTime; with the defaults that
          // takes about two empty waits.
          if ((runnableToBeCalled == null) &&
              (currentTimeMillis() - lLastBusyTime > lMaxThreadIdleTime))
            exit();
        }
        if (runnableToBeCalled != null) {
          try {
            runnableToBeCalled.run();
          } catch (Throwable tr) {
            HandledException.onException(tr);
          }

          Object delay = htPeriodicRunnablesWithDelays.get(runnableToBeCalled);
          if (delay != null) {
            // Negative delays are treated as zero.
            final long lDelay = (Long) delay < 0 ? 0 : (Long) delay;
            // Delays up to 10 ms with at least 20 threads of headroom keep this worker looping on
            // the runnable, sleeping the delay between calls (none for 0), instead of going
            // through the scheduler.
            if ((lDelay <= 10) &&
                (iMaxThreadCount - vecThreadsAsIExitables.size() >= MIN_THREAD_COUNT)) {
              final Runnable key = runnableToBeCalled;
              // One-element array so the anonymous watcher can set the flag this loop reads.
              final boolean[] arStopFastCall = new boolean[1];
              // A watcher checking every 50 ms on another worker raises the stop flag once the
              // runnable is unregistered or this worker must exit, then unregisters itself.
              addPeriodicRunnable(
                  new Runnable() {
                    public void run() {
                      Object delay = htPeriodicRunnablesWithDelays.get(key);
                      arStopFastCall[0] = (delay == null) || bMustExit;
                      if (arStopFastCall[0])
                        removePeriodicRunnable(this);
                    }
                  },
                  50);
              // The outer loop restarts the inner loop after an exception, so one failing call
              // does not end the fast loop.
              while (!arStopFastCall[0] && !bMustExit)
                try {
                  while (!arStopFastCall[0] && !bMustExit) {
                    if (lDelay > 0)
                      Thread.sleep(lDelay);
                    runnableToBeCalled.run();
                  }
                } catch (Throwable tr) {
                  HandledException.onException(tr);
                }
            } else
              htPeriodicRunnablesWithCallTimes.put(runnableToBeCalled,
                new Long(currentTimeMillis() + lDelay));
          }
          lLastBusyTime = currentTimeMillis();
        }
      }
    }

    /**
     * Pops the queue head under the lock; null when empty.
     */
    private Runnable getRunnableToBeCalled() {
      synchronized (vecRunnablesToCall) {
        if (!vecRunnablesToCall.isEmpty()) {
          Runnable r = (Runnable) vecRunnablesToCall.elementAt(0);
          vecRunnablesToCall.removeElementAt(0);
          return r;
        } else
          return null;
      }
    }
  }

  /**
   * Stops all rescheduling; runs already queued still execute.
   */
  public static void removeAllPeriodicRunnables() {
    htPeriodicRunnablesWithDelays.clear();
    htPeriodicRunnablesWithCallTimes.clear();
  }

  public static void exitSystem() {
    removeAllPeriodicRunnables();

    // Copied first because each exit() removes itself from the vector being iterated.
    Object[] arThreads = new Object[vecThreadsAsIExitables.size()];
    for (int i = 0; i < vecThreadsAsIExitables.size(); i++)
      arThreads[i] = vecThreadsAsIExitables.elementAt(i);

    for (int i = 0; i < arThreads.length; i++)
      ((IExitable) arThreads[i]).exit();
    synchronized (vecRunnablesToCall) {
      // Wakes every waiting worker so it sees bMustExit.
      vecRunnablesToCall.notifyAll();
    }
    try {
      System.exit(0);
    } catch (Exception e) {
    }
  }

  public static int getMaxThreadsCount() {
    return iMaxThreadCount;
  }

  public static void setMaxThreadsCount(int iCount) {
    // Clamped to at least MIN_THREAD_COUNT (20).
    iMaxThreadCount = Math.max(MIN_THREAD_COUNT, iCount);
  }

  public static long getMaxThreadsIdleTime() {
    return lMaxThreadIdleTime;
  }

  public static void setMaxThreadsIdleTime(long lMillis) {
    // Clamped to at least 500 ms.
    lMaxThreadIdleTime = Math.max(500, lMillis);
  }

  public static int getThreadsCount() {
    return vecThreadsAsIExitables.size();
  }

  // Spreads the runnables over up to 50 pooled threads and waits until all are done
  public static void runOnes(final Runnable[] arRunnables) throws Exception {
    // Task i runs the runnables whose index modulo the task count equals i, e.g. 120 runnables
    // make 50 tasks and task 3 runs indexes 3, 53 and 103.
    final int iThreadCount = Math.min(arRunnables.length, 50);
    // Count of unfinished tasks, decremented in finally so a failing task still counts as done.
    final int[] arRunningThreads = new int[] {iThreadCount};
    for (int i = 0; i < iThreadCount; i++) {
      final int iThreadNumber = i;
      runOnes(
          new Runnable() {
            public void run() {
              try {
                // An exception abandons the rest of that task's share.
                for (int i = 0; i < arRunnables.length; i++)
                  if (i % iThreadCount == iThreadNumber)
                    arRunnables[i].run();
              } catch (Throwable ex) {
                HandledException.onException(ex);
              } finally {
                synchronized (arRunningThreads) {
                  arRunningThreads[0]--;
                }
              }
            }
          });
    }
    // Blocks the caller, polling every 100 ms; an empty array gives a count of 0 and returns at
    // once.
    while (true) {
      synchronized (arRunningThreads) {
        if (arRunningThreads[0] <= 0)
          break;
      }
      Thread.sleep(100);
    }
  }
}
