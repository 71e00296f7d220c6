package cn.obrotec.sa.util.http;

import android.os.Handler;
import android.os.Looper;

import cn.obrotec.sa.App;
import cn.obrotec.sa.Constants;

import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Sends requests to Constants.Http.BASE_URL with the path and query of the URL it
 * is given (the scheme and host of that URL are dropped), carrying the stored login token. The
 * request runs on a worker thread; its result reaches the callback on the main thread.
 */
public class AscHttp {
	/** Header that carries "Bearer " + the stored token on every request. */
	public static final String AUTH_HEADER = "Authorization";

	private static AscHttp instance;
	private static AscHttp instanceLong;
	private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final int connectTimeout;
	private final int readTimeout;

	private AscHttp(int connectTimeout, int readTimeout) {
		this.connectTimeout = connectTimeout;
		this.readTimeout = readTimeout;
	}

	/**
	 * Normal timeouts: 15 s to connect, 30 s to read.
	 */
	public static synchronized AscHttp me() {
		if (instance == null) {
			instance = new AscHttp(15000, 30000);
		}
		return instance;
	}

	/**
	 * Longer timeouts, for the upload requests: 30 s to connect, 120 s to read.
	 */
	public static synchronized AscHttp meLong() {
		if (instanceLong == null) {
			instanceLong = new AscHttp(30000, 120000);
		}
		return instanceLong;
	}

	public void get(String url, AsyncCallBack<String> callBack) {
		request("GET", url, null, callBack);
	}

	public void get(String url, Params params, AsyncCallBack<String> callBack) {
		String query = params == null ? "" : params.toString();
		if (query.length() > 0) {
			url += (url.indexOf('?') < 0 ? "?" : "&") + query;
		}
		request("GET", url, null, callBack);
	}

	public void post(String url, JsonObject body, AsyncCallBack<String> callBack) {
		request("POST", url, body == null ? "{}" : body.toString(), callBack);
	}

	/**
	 * "https://host.example/ass/login?x=1" becomes BASE_URL + "/ass/login?x=1".
	 */
	private static String toBaseUrl(String url) {
		int scheme = url.indexOf("://");
		int path = url.indexOf('/', scheme < 0 ? 0 : scheme + 3);
		return Constants.Http.BASE_URL + (path < 0 ? "" : url.substring(path));
	}

	private void request(final String method, final String url, final String body, final AsyncCallBack<String> callBack) {
		callBack.onStart();
		EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				HttpURLConnection conn = null;
				try {
					conn = (HttpURLConnection) new URL(toBaseUrl(url)).openConnection();
					conn.setConnectTimeout(connectTimeout);
					conn.setReadTimeout(readTimeout);
					conn.setRequestMethod(method);
					conn.setRequestProperty(AUTH_HEADER, "Bearer " + App.getToken());
					if (body != null) {
						byte[] bytes = body.getBytes("UTF-8");
						conn.setDoOutput(true);
						conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
						OutputStream out = conn.getOutputStream();
						out.write(bytes);
						out.close();
					}
					final int status = conn.getResponseCode();
					final boolean ok = status >= 200 && status < 300;
					final String text = read(ok ? conn.getInputStream() : conn.getErrorStream());
					handler.post(new Runnable() {
						@Override
						public void run() {
							if (ok) {
								callBack.onSuccess(text);
							} else {
								callBack.onFailure(null, status, text);
							}
						}
					});
				} catch (final IOException e) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							callBack.onFailure(e, 0, Constants.HTTP_REQUEST_ERROR);
						}
					});
				} finally {
					if (conn != null) {
						conn.disconnect();
					}
				}
			}
		});
	}

	private static String read(InputStream in) throws IOException {
		if (in == null) {
			return "";
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int n;
		while ((n = in.read(buffer)) != -1) {
			out.write(buffer, 0, n);
		}
		in.close();
		return out.toString("UTF-8");
	}
}
