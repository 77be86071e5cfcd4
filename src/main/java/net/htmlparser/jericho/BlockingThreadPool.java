package net.htmlparser.jericho;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.Semaphore;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * A thread pool that limits the number of tasks running in parallel.
 * <p>
 * The {@link #submit(Runnable)} method blocks until one of the <i>maxThreadCount</i> permits
 * becomes available, so no more than <i>maxThreadCount</i> tasks are active at any one time.
 * <p>
 * If a task throws an exception that it does not catch, the exception is recorded and rethrown
 * in the calling thread by the next call to {@link #submit(Runnable)} or by {@link #close()},
 * which first waits for all submitted tasks to finish.
 */
public final class BlockingThreadPool implements AutoCloseable {

  private final int maxThreadCount;
  private final Semaphore semaphore;
  private final ThreadPoolExecutor threadPoolExecutor;
  private volatile Throwable taskThrowable=null;
  private volatile boolean taskThrowableHasBeenReported=false;

  //*****************************  DEBUG-ONLY DATA  ****************************************************

  private final boolean debug;
  private int debugActiveThreadCount; // the value of getActiveThreadCount() at the last update.
  private long debugStartOfThreadPool;
  private long debugStartOfCurrentActiveThreadCount; // the time when debugActiveThreadCount was last updated by the updateDebugInfo() method.
  private long[] debugActiveThreadCountTimes; // the sum total of times with each thread count.

  //******************************  END DEBUG CODE  ****************************************************

  private static final boolean DEFAULT_DEBUG=true;

  /**
   * Constructs a new {@link BlockingThreadPool} with a <i>maxThreadCount</i> 1 less than the
   * {@linkplain ForkJoinPool#getCommonPoolParallelism() parallelism level} used by the
   * commonPool, but at least 1.<p>
   * This constructor uses {@link #DEFAULT_DEBUG}&#160;==&#160;{@value #DEFAULT_DEBUG} for the <i>debug</i> argument.
   * @see #BlockingThreadPool(int)
   */
  public BlockingThreadPool() {
    this(DEFAULT_DEBUG);
  }

  /**
   * Constructs a new {@link BlockingThreadPool} with a <i>maxThreadCount</i> 1 less than the
   * {@linkplain ForkJoinPool#getCommonPoolParallelism() parallelism level} used by the
   * commonPool, but at least 1.
   * @param debug specifies whether to enable or disable thread debug mode.
   * @see #BlockingThreadPool(int)
   */
  public BlockingThreadPool(final boolean debug) {
    // For example, a common-pool parallelism of 8 gives 7 threads. A parallelism of 1 still gives 1,
    // since with no permits every submit would block forever.
    this(Math.max(1,ForkJoinPool.getCommonPoolParallelism()-1),debug);
  }

  /**
   * Constructs a new {@link BlockingThreadPool} with the specified <i>maxThreadCount</i>.
   * <p>
   * This constructor uses {@link #DEFAULT_DEBUG}&#160;==&#160;{@value #DEFAULT_DEBUG} for the <i>debug</i> argument.
   * @param maxThreadCount the maximum number of threads.
   */
  public BlockingThreadPool(final int maxThreadCount) {
    this(maxThreadCount,DEFAULT_DEBUG);
  }

  /**
   * Constructs a new {@link BlockingThreadPool} with the specified <i>maxThreadCount</i>.
   * @param maxThreadCount the maximum number of threads.
   * @param debug specifies whether to enable or disable thread debug mode.
   */
  public BlockingThreadPool(final int maxThreadCount, final boolean debug) {
    this.maxThreadCount=maxThreadCount;
    this.debug=debug;
    if (debug) {
      debugStartOfThreadPool=System.currentTimeMillis();
      debugStartOfCurrentActiveThreadCount=debugStartOfThreadPool;
      // The array has one slot for each possible active count, from 0 through maxThreadCount
      // inclusive, hence the +1.
      debugActiveThreadCountTimes=new long[maxThreadCount+1];
    }
    semaphore=new Semaphore(maxThreadCount);
    @SuppressWarnings("serial")
    final ThreadPoolExecutor newThreadPoolExecutor=new ThreadPoolExecutor(maxThreadCount,Integer.MAX_VALUE,60L,TimeUnit.SECONDS,new SynchronousQueue<Runnable>()) {
      @Override
      protected void afterExecute(final Runnable runnable, final Throwable throwable) {
        super.afterExecute(runnable,throwable);
        if (throwable!=null) {
          // save the throwable so it can be thrown later in the calling thread.
          taskThrowable=throwable;
          taskThrowableHasBeenReported=false;
        } else {
          // With no throwable passed in, the runnable is the FutureTask built by
          // threadPoolExecutor.submit, which captures task exceptions itself instead of letting
          // them reach afterExecute; get() is the only way to see them. This cast holds only while
          // tasks arrive through submit().
          final FutureTask<?> futureTask=(FutureTask<?>)runnable;
          try {
            futureTask.get(); // surfaces any exception thrown by the task, wrapped in an ExecutionException.
          } catch (final CancellationException ex) {
            // the caller cancelled the task through its Future, which is not a task failure.
          } catch (final Throwable t) {
            taskThrowable=t;
            taskThrowableHasBeenReported=false;
          }
        }
        // Releasing here, after the task has finished, is what keeps at most maxThreadCount tasks
        // active. It runs on every path, including a failed task, so a throwing task never loses a
        // permit.
        semaphore.release();
        if (debug) updateDebugInfo();
      }
    };
    threadPoolExecutor=newThreadPoolExecutor;
  }

  /**
   * Submits a task for execution by an available worker thread in the pool.
   * <p>
   * If all the threads in the pool are currently working on tasks then this method will
   * wait until a thread is finished and becomes available to run this task.
   * @param task the task to submit.
   * @return a Future representing pending completion of the task, and whose
   *         <code>get()</code> method will return <code>null</code> upon completion.
   */
  public Future<?> submit(final Runnable task) {
    // Runs before the shutdown check, so a stored failure is reported first even when the pool is
    // already closed.
    rethrowTaskThrowable(); // throw an exception in the calling thread if any of the previous tasks threw an exception that was not caught.
    if (threadPoolExecutor.isShutdown()) throw new IllegalStateException("The thread pool has been closed");
    try {
      // The permit must be taken before the task is handed to the executor, so submit blocks the
      // caller instead of letting the executor grow past maxThreadCount.
      semaphore.acquire(); // blocks until fewer than maxThreadCount tasks are active
      if (debug) updateDebugInfo();
    } catch (final InterruptedException ex) {
      // The permit was not acquired, so nothing needs releasing before rethrowing.
      throw new RuntimeException(ex);
    }
    return threadPoolExecutor.submit(task);
  }

  /**
   * Does not allow new tasks to be submitted and waits for all submitted tasks to complete before returning.
   * <p>
   * If any of the submitted tasks threw an exception that was not caught and has not yet been reported then it is
   * rethrown in the calling thread.
   * <p>
   * {@linkplain #submit(Runnable) Submitting new tasks} after calling this method will throw an {@link IllegalStateException}.
   */
  @Override
  public void close() {
    threadPoolExecutor.shutdown();
    try {
      // Waits with no practical time limit, so close returns only once every submitted task has
      // run and released its permit.
      threadPoolExecutor.awaitTermination(Long.MAX_VALUE,TimeUnit.SECONDS);
    } catch (final InterruptedException ex) {
      throw new RuntimeException(ex);
    }
    rethrowTaskThrowable();
  }

  /**
   * Stops submission of new tasks and attempts to stop the execution of tasks currently being executed.
   * <p>
   * The subject thread pool becomes unusable after this method is called.  Any attempt to
   * {@linkplain #submit(Runnable) submit new tasks} will throw an {@link IllegalStateException}.
   * @param wait specifies whether or not the call should wait for all threads to exit.  If false, call returns immediately.
   *             Call will generally block until all threads have exited otherwise, unless they are stuck in a non-interuptible
   *             state such as waiting for I/O.
   */
  public void shutdownNow(final boolean wait) {
    threadPoolExecutor.shutdownNow();
    if (wait) {
      try {
        threadPoolExecutor.awaitTermination(Long.MAX_VALUE,TimeUnit.SECONDS);
      } catch (final InterruptedException ex) {
        throw new RuntimeException(ex);
      }
    }
  }

  /**
   * The maximum number of threads specified by the constructor.
   * @return the maximum number of threads specified by the constructor.
   */
  public int getMaxThreadCount() {return maxThreadCount;}

  /**
   * The current number of idle threads that have no task to work on.
   * <p>
   * This number may change between the time it is called and when it is returned, so cannot be guaranteed to be up to date.
   * @return the current number of idle threads that have no task to work on.
   */
  public synchronized int getIdleThreadCount() {return semaphore.availablePermits();}

  /**
   * The current number of active threads that are working on a task.
   * <p>
   * This number may change between the time it is called and when it is returned, so cannot be guaranteed to be up to date.
   * @return the current number of active threads that are working on a task.
   */
  public synchronized int getActiveThreadCount() {return maxThreadCount-getIdleThreadCount();}

  /**
   * A string containing debug information.
   * <p>
   * The {@link #close()} method should be called before calling this method as it will throw an
   * {@link IllegalStateException} if any tasks are still active, or if debug mode is not enabled.
   * @return a string containing debug information.
   */
  public synchronized String getDebugInfo() {
    if (!debug) throw new IllegalStateException("debug not enabled");
    // The time at the current count is only added to the totals when the count next changes, so
    // the report is complete only once every task has finished.
    if (debugActiveThreadCount!=0) throw new IllegalStateException("Expecting debugActiveThreadCount==0");
    final StringBuilder sb=new StringBuilder();
    sb.append("BlockingThreadPool report of active thread count times:\n");
    // The total is measured up to the last update, not to now, so the percentages are shares of
    // the time that has been recorded.
    final long timeOfThreadPool=debugStartOfCurrentActiveThreadCount-debugStartOfThreadPool;
    for (int i=0; i<debugActiveThreadCountTimes.length; i++)
      sb.append(String.format("  %02d %07.1fs %04.1f%%\n",i,debugActiveThreadCountTimes[i]/1000f,100f*debugActiveThreadCountTimes[i]/timeOfThreadPool));
    sb.append("  ThreadPool total duration: ").append(formatTimeDifference(debugStartOfCurrentActiveThreadCount,debugStartOfThreadPool));
    return sb.toString();
  }

  /**
   * Throws an exception in the calling thread if any of the submitted tasks threw an exception that was not caught.
   * <p>
   * The exception is only reported once.  An {@link ExecutionException} is wrapped in a {@link RuntimeException}
   * around its cause, a {@link RuntimeException} or {@link Error} is rethrown as is, and any other throwable is
   * wrapped in a {@link RuntimeException}.
   */
  private void rethrowTaskThrowable() {
    // Reads the volatile field once, so the checks and the throw below all use the same throwable
    // even if a worker overwrites it meanwhile. Only the latest failure is kept; when several
    // tasks fail, only the last one recorded is reported.
    final Throwable throwable=taskThrowable;
    if (throwable==null || taskThrowableHasBeenReported) return;
    // Set before throwing so the same failure is not rethrown by both a later submit and close.
    taskThrowableHasBeenReported=true;
    if (throwable instanceof ExecutionException) {
      // An ExecutionException comes from futureTask.get() in afterExecute, so its cause is the
      // exception the task itself threw.
      throw new RuntimeException("PROGRAMMING ERROR: BlockingThreadPool task did not catch its own exception",throwable.getCause());
    } else if (throwable instanceof RuntimeException) {
      throw (RuntimeException)throwable;
    } else if (throwable instanceof Error) {
      throw (Error)throwable;
    } else {
      throw new RuntimeException(throwable);
    }
  }

  /**
   * Adds the time spent at the previous active thread count to its total and records the current active thread count.
   */
  private synchronized void updateDebugInfo() {
    final long currentTimeMillis=System.currentTimeMillis();
    @SuppressWarnings("hiding")
    final int debugActiveThreadCount=this.debugActiveThreadCount;
    final long debugStartOfCurrentActiveThreadCount=this.debugStartOfCurrentActiveThreadCount;
    // Runs after each acquire and each release, so each change in the permit count closes off one
    // interval.
    this.debugActiveThreadCount=getActiveThreadCount();
    this.debugStartOfCurrentActiveThreadCount=currentTimeMillis;
    final long timeInLastActiveThreadCount=currentTimeMillis-debugStartOfCurrentActiveThreadCount;
    debugActiveThreadCountTimes[debugActiveThreadCount]+=timeInLastActiveThreadCount;
  }

  private static String getGanttTaskData(final int qPosition, final long baseStartMillis, final long startMillis, final String label) {
    final long finishMillis=System.currentTimeMillis();
    // Drops the leading "hh:" from "hh:mm:ss", so durations of an hour or more lose their hours.
    final String durationMinutesSeconds=formatTimeDifference(finishMillis,startMillis).substring(3);
    // Times are in tenths of a second from baseStartMillis; for example, a start of 12,345 ms
    // after the base gives 123.
    final long startTime=(startMillis-baseStartMillis)/100,finishTime=(finishMillis-baseStartMillis)/100,durationTime=finishTime-startTime;
    return String.format("%04d %s %05d %05d %05d %s",qPosition,durationMinutesSeconds,startTime,finishTime,durationTime,label);
  }

  private static String formatTimeDifference(final long endMillis, final long startMillis) {
    // The difference is absolute, so the order of the arguments does not matter; for example,
    // 3,725,000 ms gives "01:02:05".
    final long seconds=Math.abs(endMillis-startMillis)/1000;
    return String.format("%02d:%02d:%02d",seconds/3600,seconds%3600/60,seconds%60);
  }
}
