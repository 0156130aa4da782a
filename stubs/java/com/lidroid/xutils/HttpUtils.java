// Stand-in for xUtils 2: download() fetches the URL with HttpURLConnection on a background thread into the
// target file and calls back onSuccess/onFailure on the main thread.
package com.lidroid.xutils;

import android.os.Handler;
import android.os.Looper;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class HttpUtils {

	private final int timeout;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private ExecutorService executor = newPool(3);

	public HttpUtils(int connTimeout) {
		timeout = connTimeout;
	}

	/**
	 * Ignored in this stub, which caches nothing; xUtils' HttpUtils sets its default cache expiry
	 * here.
	 */
	public HttpUtils configDefaultHttpCacheExpiry(long expiry) {
		return this;
	}

	public HttpUtils configRequestThreadPoolSize(int threadPoolSize) {
		executor.shutdown();
		executor = newPool(threadPoolSize);
		return this;
	}

	/**
	 * Ignored here; xUtils uses this charset to decode text responses, and download() never
	 * decodes text.
	 */
	public HttpUtils configResponseTextCharset(String charSet) {
		return this;
	}

	public HttpHandler<File> download(final String url, final String target, final RequestCallBack<File> callBack) {
		final HttpHandler<File> httpHandler = new HttpHandler<File>();
		executor.execute(new Runnable() {
			@Override
			public void run() {
				File file = new File(target);
				try {
					HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
					conn.setConnectTimeout(timeout);
					conn.setReadTimeout(timeout);
					int status = conn.getResponseCode();
					if (status >= 300) {
						conn.disconnect();
						fail(httpHandler, callBack, new HttpException(status, conn.getResponseMessage()));
						return;
					}
					InputStream in = conn.getInputStream();
					OutputStream out = new FileOutputStream(file);
					byte[] buf = new byte[8192];
					int len;
					while ((len = in.read(buf)) != -1) {
						if (httpHandler.isCancelled()) {
							break;
						}
						out.write(buf, 0, len);
					}
					out.close();
					in.close();
					conn.disconnect();
					if (httpHandler.isCancelled()) {
						file.delete();
						return;
					}
					final ResponseInfo<File> info = new ResponseInfo<File>(file);
					handler.post(new Runnable() {
						@Override
						public void run() {
							if (!httpHandler.isCancelled()) {
								callBack.onSuccess(info);
							}
						}
					});
				} catch (Exception e) {
					file.delete();
					fail(httpHandler, callBack, new HttpException(e));
				}
			}
		});
		return httpHandler;
	}

	private static ExecutorService newPool(int size) {
		return Executors.newFixedThreadPool(size, new ThreadFactory() {
			@Override
			public Thread newThread(Runnable r) {
				Thread t = new Thread(r, "xutils-stub-download");
				t.setDaemon(true);
				return t;
			}
		});
	}

	private void fail(final HttpHandler<File> httpHandler, final RequestCallBack<File> callBack, final HttpException e) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (!httpHandler.isCancelled()) {
					callBack.onFailure(e, e.getMessage());
				}
			}
		});
	}
}
