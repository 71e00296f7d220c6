package cn.obrotec.sa.util.http;

/**
 * Callback of one request: onStart before it is sent, then onSuccess or onFailure on the main
 * thread. Every method does nothing by default, so subclasses override only what they need.
 */
public class AsyncCallBack<T> {

	public void onStart() {
	}

	public void onSuccess(T t) {
	}

	/**
	 * @param t
	 *            the exception of a failed transport, null when the server answered
	 * @param errorNo
	 *            the HTTP status, 0 when no answer came
	 * @param strMsg
	 *            the body of the answer, or Constants.HTTP_REQUEST_ERROR when none came
	 */
	public void onFailure(Throwable t, int errorNo, String strMsg) {
	}

	public void onLoading(long count, long current) {
	}

	public AsyncCallBack<T> progress(boolean progress, int rate) {
		return this;
	}
}
