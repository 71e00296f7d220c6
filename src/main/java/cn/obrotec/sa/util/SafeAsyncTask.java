package cn.obrotec.sa.util;

/**
 * Runs call() on a worker thread and then onSuccess or onException, and always onFinally, on the
 * main looper, whichever thread the task was built on.
 */
public abstract class SafeAsyncTask<ResultT> extends roboguice.util.SafeAsyncTask<ResultT> {
}
