/*
 * Runs doInBackground off the main thread and delivers the outcome on the main thread.
 * executeOnExecutor moves the status from PENDING to RUNNING, calls onPreExecute on the caller's
 * thread, stores the parameters in the worker and hands the wrapping FutureTask to an executor.
 * The worker posts its result through a handler bound to the main looper, whose finish call picks
 * onCancelled or onPostExecute and marks the task FINISHED. If the future is cancelled before the
 * worker starts, done posts null instead, so a finishing callback still arrives. A task can be
 * started only once.
 */
package com.jaltalin.linkus.utils;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Process;

import com.jaltalin.linkus.service.log.LogUtil;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 在后台线程中执行操作，并在UI线程上发布结果的异步任务。
 *
 * @see android.os.AsyncTask
 */
public abstract class BetterAsyncTask<Params, Progress, Result> {

	private static final String LOG_TAG = "BetterAsyncTask";

	/**
	 * 表示异步任务的状态。
	 */
	public enum Status {
		/** 任务未执行 */
		PENDING,
		/** 任务运行 */
		RUNNING,
		/** 任务执行完毕 */
		FINISHED,
	}

	// ////////////////////////////////////////////////////////////////////////////////////
	// //// Static elements
	// ///

	public static final ThreadFactory threadFactory = new ThreadFactory() {
		// Numbers threads from 1 across both executors, e.g. "BetterAsyncTask #1", then "#2".
		private final AtomicInteger threadNumber = new AtomicInteger(1);

		public Thread newThread(Runnable r) {
			return new Thread(r, "BetterAsyncTask #" + threadNumber.getAndIncrement());
		}
	};

	/*
	 * 公平模式的同步队列
	 */
	public static final BlockingQueue<Runnable> poolQueue = new SynchronousQueue<Runnable>(
			true);

	/**
	 * {@link #execute(Object[])}使用的默认执行器，默认为{@link #serialExecutor}。
	 */
	public static volatile Executor defaultExecutor;

	/**
	 * 并行运行多个任务的执行器，空闲线程30秒后回收。
	 */
	public static final Executor threadPoolExecutor;

	/**
	 * 在单个线程中串行运行所有任务的执行器。
	 */
	public static final Executor serialExecutor;

	public static final InternalHandler handler;

	static {
		serialExecutor = Executors.newSingleThreadExecutor(threadFactory);
		// No core threads and an unbounded maximum. Because the queue cannot buffer, each task
		// reuses an idle thread or starts a new one, and idle threads end after 30 seconds.
		threadPoolExecutor = new ThreadPoolExecutor(0, Integer.MAX_VALUE, 30,
				TimeUnit.SECONDS, poolQueue, threadFactory);
		// Bound to the main looper, so finish and progress callbacks run on the UI thread
		// whichever thread posts them.
		handler = new InternalHandler(Looper.getMainLooper());
		// Tasks started with execute therefore run one at a time on the single serial thread
		// unless this field is replaced.
		defaultExecutor = serialExecutor;
	}

	public static class InternalHandler extends Handler {
		public InternalHandler(Looper looper) {
			super(looper);
		}

		@SuppressWarnings({ "unchecked" })
		@Override
		public void handleMessage(Message msg) {
			AsyncTaskResult result = (AsyncTaskResult) msg.obj;
			switch (msg.what) {
			case MESSAGE_POST_RESULT:
				// Results are wrapped as a one-element varargs array, so index 0 holds the value.
				result.task.finish(result.data[0]);
				break;
			case MESSAGE_POST_PROGRESS:
				result.task.onProgressUpdate(result.data);
				break;
			}
		}
	}

	// ////////////////////////////////////////////////////////////////////////////////////
	// //// Instance elements
	// ///

	private static final int MESSAGE_POST_RESULT = 0x1;
	private static final int MESSAGE_POST_PROGRESS = 0x2;

	/**
	 * Volatile because it is written by the starting thread and the main thread and may be read
	 * from any other.
	 */
	public volatile Status status = Status.PENDING;

	public final WorkerRunnable<Params, Result> worker;
	public final FutureTask<Result> future;

	public final AtomicBoolean cancelled = new AtomicBoolean();
	/**
	 * Set once the worker actually starts; done uses it to tell a task cancelled before running
	 * from one that already posted its own result.
	 */
	public final AtomicBoolean taskInvoked = new AtomicBoolean();

	/**
	 * 创建一个新的异步任务。
	 */
	public BetterAsyncTask() {
		// Order matters: the future wraps the worker, so the worker must exist first.
		worker = initWorker();
		future = initFuture();
	}

	/*
	 * 将要执行的任务的初始化工作线程。
	 */
	private WorkerRunnable<Params, Result> initWorker() {
		return new WorkerRunnable<Params, Result>() {
			public Result call() {
				taskInvoked.set(true);

				Result result = null;
				// Lowers the pool thread's priority so background work competes less with the UI.
				Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
				// Posts straight from the worker thread; done later sees taskInvoked set and does
				// not post a second time.
				result = postResult(doInBackground(params));
				return result;
			}
		};
	}

	/*
	 * 初始化Future，以监视工作线程的结果
	 */
	private FutureTask<Result> initFuture() {
		return new FutureTask<Result>(worker) {
			@Override
			public void done() {
				try {
					// get returns at once here because done only runs after completion.
					postResultIfNotInvoked(get());
				} catch (InterruptedException e) {
					android.util.Log.w(LOG_TAG, e);
				} catch (ExecutionException e) {
					// An exception from doInBackground is rethrown on the executing thread rather
					// than passed to any callback.
					throw new RuntimeException(
							"An error occured while executing doInBackground()",
							e.getCause());
				} catch (CancellationException e) {
					// Cancellation before the worker ran still produces a delivery, with null, so
					// onCancelled is called.
					postResultIfNotInvoked(null);
				}
			}
		};
	}

	/*
	 * 任务未被执行时发布结果
	 */
	private void postResultIfNotInvoked(Result result) {
		final boolean wasTaskInvoked = taskInvoked.get();
		if (!wasTaskInvoked) {
			postResult(result);
		}
	}

	/**
	 * Wraps task and value for InternalHandler and returns the value unchanged, so the worker can
	 * also return it as the future's result.
	 */
	private Result postResult(Result result) {
		@SuppressWarnings("unchecked")
		Message message = handler.obtainMessage(MESSAGE_POST_RESULT, new AsyncTaskResult<Result>(
				this, result));
				message.sendToTarget();
		return result;
	}

	/**
	 * 将status设置为{@link Status#FINISHED}. 此方法在UI线程上调用。
	 * 
	 * @param result 执行结果
	 * @see #onPostExecute
	 * @see #doInBackground
	 */
	private void finish(Result result) {
		// Checked on the main thread at delivery time, so a cancel made after doInBackground
		// returned but before delivery still routes to onCancelled.
		if (isCancelled())
			onCancelled(result);
		else
			onPostExecute(result);
		status = Status.FINISHED;
	}

	/**
	 * 返回当前的状态
	 *
	 *@return 当前状态
	 */
	public final Status getStatus() {
		return status;
	}

	/**
	 * 在任务开始之前，于调用execute的线程上执行。
	 */
	public void onPreExecute() {
	}

	/**
	 * 任务被取消后在UI线程上调用，默认调用{@link #onCancelled()}。
	 *
	 * @param result 结果，可能为<tt>null</tt>
	 * @see #cancel(boolean)
	 * @see #isCancelled()
	 */
	public void onCancelled(Result result) {
		onCancelled();
	}

	/**
	 * 任务被取消后调用。
	 *
	 * @see #cancel(boolean)
	 * @see #isCancelled()
	 */
	public void onCancelled() {
	}

	/**
	 * 检查任务是否已被取消
	 *
	 * @return <tt>true</tt>如果已调用{@link #cancel(boolean)}；否则<tt>false</tt>
	 * @see #cancel(boolean)
	 */
	public final boolean isCancelled() {
		return cancelled.get();
	}

	/**
	 * 尝试取消任务。
	 *
	 * @param mayInterruptIfRunning 是否中断正在执行任务的线程
	 * @return <tt>false</tt>如果任务无法取消；否则<tt>true</tt>
	 * @see java.util.concurrent.FutureTask#cancel(boolean)
	 */
	public final boolean cancel(boolean mayInterruptIfRunning) {
		// The flag is set before the future is cancelled, so finish sees it even when the future
		// had already completed and this returns false.
		cancelled.set(true);
		return future.cancel(mayInterruptIfRunning);
	}

	/**
	 * 等待计算完成，然后检索结果
	 *
	 * @return 计算结果
	 * @throws CancellationException 如果计算已取消
	 * @throws ExecutionException 如果计算抛出异常或）
	 * @throws InterruptedException 如果当前线程被中断
	 */
	public final Result get() throws InterruptedException, ExecutionException {
		return future.get();
	}

	/**
	 * 等待一段时间，如果必要，等待计算完成，然后检索结果
	 * 
	 * @param timeout 等待的最大时间
	 * @param unit 参数的时间单位
	 * @return 计算结果
	 * @throws CancellationException 如果计算被取消了
	 * @throws ExecutionException 如果计算抛出异常
	 * @throws InterruptedException 如果当前线程被中断
	 * @throws TimeoutException 如果等待超时或给定的超时时间无效
	 */
	public final Result get(long timeout, TimeUnit unit)
			throws InterruptedException, ExecutionException, TimeoutException {
		return future.get(timeout, unit);
	}

	/**
	 * 在后台线程上执行计算
	 *
	 * @param params 任务参数
	 * @return 执行计算的结果
	 * @see #onPostExecute
	 */
	public abstract Result doInBackground(Params... params);

	/**
	 * 任务未被取消时，在{@link #doInBackground(Object[])}完成后于UI线程上调用
	 *
	 * @param result 由{@link #doInBackground(Object[])}方法返回的计算结果
	 */
	public void onPostExecute(Result result) {
	}

	/**
	 * 在UI线程上接收进度更新
	 *
	 * @param values 进度值
	 * @see #publishProgress
	 */
	protected void onProgressUpdate(Progress... values) {
	}

	/**
	 * 向UI线程发布进度更新。
	 * 
	 * <p>
	 * 如果任务已取消，则不发布任何更新。
	 *
	 * @param values 进度值
	 */
	protected final void publishProgress(Progress... values) {
		if (!isCancelled()) {
			@SuppressWarnings("unchecked")
			Message message = handler.obtainMessage(MESSAGE_POST_PROGRESS, 
					new AsyncTaskResult<Progress>(this, values));
					message.sendToTarget();
		}
	}

	/*
	 * 发送给UI线程的任务及其数据
	 */
	@SuppressWarnings("rawtypes")
	public static class AsyncTaskResult<Data> {
		public final BetterAsyncTask task;
		public final Data[] data;

		@SafeVarargs
		public AsyncTaskResult(BetterAsyncTask task, Data... data) {
			this.task = task;
			this.data = data;
		}
	}

	/*
	 * 封装一个可调用的runnable和参数原型以执行
	 */
	public static abstract class WorkerRunnable<Params, Result> implements
	Callable<Result> {
		public Params[] params;

		private WorkerRunnable() {
		}
	}

	/*
	 * 用默认执行器异步执行给定的<code>Runnable</code>
	 *
	 * @param task 要运行的任务
	 */
	public static void execute(Runnable task) {
		// Static helper for plain Runnables; with the serial default they queue behind any running
		// task.
		defaultExecutor.execute(task);
	}

	public final BetterAsyncTask<Params, Progress, Result> execute(Params... params) {
		return executeOnExecutor(defaultExecutor, params);
	}

	/**
	 * 与{@link #execute(Object[])}相同，但在{@link #threadPoolExecutor}中并行运行任务，而不是串行。
	 * 
	 * @param params 要传递给任务的参数
	 *
	 * @see #execute(Object[])
	 */
	public final BetterAsyncTask<Params, Progress, Result> executeParallel(Params... params) {
		return executeOnExecutor(threadPoolExecutor, params);
	}

	/**
	 * 在指定的executor上执行任务。
	 *
	 * @param exec 要执行的executor
	 * @param params 要传递给任务的参数
	 *
	 * @return 任务本身
	 * @throws IllegalStateException 任务已运行或已执行过时
	 *
	 *@see #execute(Object[])
	 * @see #executeParallel(Object[])
	 */
	public final BetterAsyncTask<Params, Progress, Result> executeOnExecutor(Executor exec, Params... params) {
		// A second start is refused, since status is RUNNING or FINISHED after the first one, with
		// an IllegalStateException.
		if (status != Status.PENDING) {
			switch (status) {
			case RUNNING:
				throw new IllegalStateException("Cannot execute task: the task is already running.");
			case FINISHED:
				throw new IllegalStateException("Cannot execute task: the task has already been "
						+ "executed (a task can be executed only once)");
			case PENDING:
				break;
			}
		}
		// Status changes before onPreExecute, so an execute call made from within onPreExecute is
		// refused.
		status = Status.RUNNING;

		onPreExecute();

		// Parameters are stored on the worker before submission, so call sees them when it runs.
		worker.params = params;

		try{
			exec.execute(future);
		} catch (RejectedExecutionException e) {
			e.printStackTrace();
			LogUtil.w("executeOnExecutor Exception:" + e.toString());
		}


		return this;
	}

	/**
	 * 与{@link #executeOnExecutor(Executor, Object[])}类似，提交前会将任务登记到ThreadPoolManager对应线程池的任务列表
	 * 
	 * @param exec 要执行的executor
	 * @param params 要传递给任务的参数
	 *
	 * @return 任务本身
	 * @throws IllegalStateException 任务已运行或已执行过时
	 *
	 *@see #execute(Object[])
	 * @see #executeOnExecutor(Executor, Object[])
	 * @see #executeParallel(Object[])
	 */
	public final BetterAsyncTask<Params, Progress, Result> executeOnExecutor2(ExecutorService exec, Params... params) {
		if (status != Status.PENDING) {
			switch (status) {
			case RUNNING:
				throw new IllegalStateException("Cannot execute task: the task is already running.");
			case FINISHED:
				throw new IllegalStateException("Cannot execute task: the task has already been "
						+ "executed (a task can be executed only once)");
			case PENDING:
				break;
			}
		}
		status = Status.RUNNING;

		onPreExecute();

		worker.params = params;

		try{
			// The future is added to ThreadPoolManager's list for the matching pool before submit;
			// any other executor just receives it.
			if(exec == ThreadPoolManager.getInstance().getCallPool())
				ThreadPoolManager.getInstance().addCallList(future);
			else if (exec == ThreadPoolManager.getInstance().getSdkPool())
				ThreadPoolManager.getInstance().addSdkList(future);
			exec.submit(future);
		} catch (RejectedExecutionException e) {
			e.printStackTrace();
			LogUtil.w("executeOnExecutor2 Exception:" + e.toString());
		}


		return this;
	}

}
