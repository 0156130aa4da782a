/*
 * Sends the program's HTTP requests through a single shared instance. JSON requests go through a
 * loopj AsyncHttpClient, and image files through an xUtils HttpUtils. downDataPost,
 * downDataPostToFile and downDataGet send a request, decode the reply body to a string, and parse
 * it as a BackVo. They log any reply whose code is not "0", then pass the raw body on with true. A
 * failure instead passes false with a short message. downImage shows a locally stored image if it
 * can decode one; if not, it downloads the file by id into the external "image" directory, decodes
 * it and falls back to a resource image.
 */
package com.meldaria.freight.driver.util.down;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;
import com.meldaria.freight.driver.util.BitMapManager;
import com.meldaria.freight.driver.util.ImageUtil;
import com.meldaria.freight.driver.util.NetWorkUtils;
import com.meldaria.freight.driver.util.UrlPath;
import com.meldaria.freight.driver.vo.BackVo;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Map;

import org.apache.http.Header;

/**
 * 向服务器端获得数据的Util 方法
 * 
 */
public class DownData {
	/** 单例 */
	private static DownData dowdata;
	/** 超时 10秒 */
	private static HttpUtils httpUtils = new HttpUtils(10000);
	/**
	 * Overwritten by every request and shared by all callers of the singleton, so it holds only
	 * the most recent request's handle.
	 */
	private RequestHandle handle =null;
	/**
	 * Set only inside instance(), and the constructor is private, so any object the request
	 * methods run on already has a client.
	 */
	private static AsyncHttpClient client = null;
	static {
		// Runs once, when the class loads, so httpUtils is configured before downImage uses it for
		// downloads.
		httpUtils.configDefaultHttpCacheExpiry(500);// 设置默认的缓存时间
		httpUtils.configRequestThreadPoolSize(10);// 设置请求线程池大小
		httpUtils.configResponseTextCharset("utf-8");// 设置Response编码
	}
	
	/**
	 * A true flag means the server replied and the second argument is the raw body, even when its
	 * code is not "0". A false flag means the second argument is a message for the user, not JSON.
	 */
	public interface onDownListener {
		void getValue(boolean flag, String json);
	}

	public interface OnBitmapListener {
		void getBitmap(Bitmap bitmap);
	}

	private DownData() {
	}

	/**
	 * The first call creates the singleton and the shared client together, with a 10000 ms
	 * timeout. Later calls return the same object.
	 */
	public static DownData instance() {
		if (dowdata == null) {
			dowdata = new DownData();
			client =  new AsyncHttpClient();
			client.setTimeout(10000);
		}
		return dowdata;
	}

	/**
	 * 通过 post方法获取数据
	 * 
	 * @param url
	 *            请求地址
	 * @param map
	 *            请求参数
	 * @param listener
	 */
	public RequestHandle downDataPost(final String url, Map<String, String> map, final onDownListener listener) {
		RequestParams requestParams = getRequestParams(map, null);
		handle =client.post(url, requestParams, new AsyncHttpResponseHandler() {
			
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] body) {
				// Decodes with the platform default charset; only httpUtils is set to utf-8.
				String json = new String(body);
				BackVo backVo = NetWorkUtils.gsonToData(new BackVo(), BackVo.class, json);
				if (backVo != null) {
					String code = backVo.getCode();
					// If the body parses with code "0", nothing is logged. Any other code,
					// including a missing one, records the url, code and msg, and the body still
					// goes to the listener below.
					if (!"0".equals(code)) {
						NetWorkUtils.recordBug(url+"\n"+"code："+backVo.getCode()+"\n"+"msg："+backVo.getMsg());
					}
				}
				listener.getValue(true, json);
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] body, Throwable throwable) {
			    // Matches the exact class name, so only a SocketTimeoutException itself gets the
			    // timeout message. Every other failure, including an HTTP error status, gets the
			    // generic retry message.
			    String error = throwable.getClass().getName();
				if ("java.net.SocketTimeoutException".equals(error)) {
					if (listener != null)
						listener.getValue(false, "请求超时");
				} else {
					if (listener != null)
						listener.getValue(false, "数据获取失败，请稍后重试");
				}
			}
		});
		return handle;
	}

	/**
	 * 通过post方法获取数据(带可以上传的文件模式)
	 * 
	 * @param url
	 *            请求地址
	 * @param params
	 *            请求参数
	 * @param fileParams
	 *            请求参数里可以上传的文件参数
	 * @param listener
	 */
	public RequestHandle downDataPostToFile(final String url, Map<String, String> params,
			Map<String, File> fileParams, final onDownListener listener) {
		// Follows the same reply handling as downDataPost; the only difference is that files are
		// added to the request.
		RequestParams requestParams = getRequestParams(params, fileParams);
		handle =client.post(url, requestParams, new AsyncHttpResponseHandler() {
			
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] body) {
				String json = new String(body);
				BackVo backVo = NetWorkUtils.gsonToData(new BackVo(), BackVo.class, json);
				if (backVo != null) {
					String code = backVo.getCode();
					if (!"0".equals(code)) {
						NetWorkUtils.recordBug(url+"\n"+"code："+backVo.getCode()+"\n"+"msg："+backVo.getMsg());
					}
				}
				listener.getValue(true, json);
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] body, Throwable throwable) {
			    String error = throwable.getClass().getName();
				if ("java.net.SocketTimeoutException".equals(error)) {
					if (listener != null)
						listener.getValue(false, "请求超时");
				} else {
					if (listener != null)
						listener.getValue(false, "数据获取失败，请稍后重试");
				}
			}
		});
		return handle;
	}

	/** params：请求参数，,fileParams:可以上传的文件参数 */
	private RequestParams getRequestParams(Map<String, String> params, Map<String, File> fileParams) {
		RequestParams requestParams = new RequestParams();
		// params is iterated directly, so it must not be null; an empty map sends no text fields.
		for (Map.Entry<String, String> entry : params.entrySet()) {
			requestParams.put(entry.getKey(), entry.getValue());
		}
		if (fileParams != null) {
			for (Map.Entry<String, File> entry : fileParams.entrySet()) {
				// A file entry with a null or empty key is skipped. So is one whose value is not
				// an existing regular file, such as a directory, and it is left out silently.
				if (entry.getKey() == null || entry.getKey().equals("")) {
					continue;
				}
				if (entry.getValue().isFile()) {
					try {
						requestParams.put(entry.getKey(), entry.getValue());
					} catch (FileNotFoundException e) {
						// If the file cannot be opened, the error is printed and the request goes
						// out without that file.
						e.printStackTrace();
					}
				}
			}
		}
		return requestParams;
	}

	/**
	 * 通过get方法获取数据
	 * 
	 * @param url
	 *            请求地址
	 * @param listener
	 */
	public RequestHandle downDataGet(final String url, final onDownListener listener) {
		// Sends no separate parameters, so any query must already be in url, as with the UrlPath
		// addresses ending in "?".
		handle =client.get(url, new AsyncHttpResponseHandler() {
			
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] body) {
				String json = new String(body);
				BackVo backVo = NetWorkUtils.gsonToData(new BackVo(), BackVo.class, json);
				if (backVo != null) {
					String code = backVo.getCode();
					if (!"0".equals(code)) {
						NetWorkUtils.recordBug(url+"\n"+"code："+backVo.getCode()+"\n"+"msg："+backVo.getMsg());
					}
				}
				listener.getValue(true, json);
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] body, Throwable throwable) {
			    String error = throwable.getClass().getName();
				if ("java.net.SocketTimeoutException".equals(error)) {
					if (listener != null)
						listener.getValue(false, "请求超时");
				} else {
					if (listener != null)
						listener.getValue(false, "数据获取失败，请稍后重试");
				}
			}
		});
		return handle;
	}

	/**
	 * 下载图片，先在本地找图片，如果没有图片则下载后保存到外部存储
	 * 
	 * @param context
	 *            Context
	 * @param image
	 *            ImageView
	 * @param id
	 *            图片文件名
	 * @param noimage
	 *            默认图片
	 * @param listener
	 *            监听事件
	 */
	public void downImage(final Context context, final ImageView image, final String id, final int noimage,
			final OnBitmapListener listener) {
		// The no-argument Handler binds to the calling thread's Looper, so downImage must be
		// called on a thread that has one, such as the main thread.
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 200:
					// The file is stored as id + ".jpg" under the app's external "image" directory
					// and fetched from DOWNAPP + id. A later call therefore finds it locally
					// through ImageUtil.
					final String path = new File(context.getExternalFilesDir("image"), id + ".jpg").getPath();
					String url = UrlPath.DOWNAPP + id;
					httpUtils.download(url, path, new RequestCallBack<File>() {
						@Override
						public void onSuccess(ResponseInfo<File> responseInfo) {
							File file = new File(path);
						    long leng = file.length();
							// A zero-length file is treated like a failed download. A non-empty
							// file that fails to decode falls back to the noimage resource.
							if (leng>0){
								Bitmap bitmap = BitMapManager.getBitmapOptimizeToFileName(file, 2);
								if (bitmap ==null){
									bitmap = BitmapFactory.decodeResource(context.getResources(), noimage);
								}
								image.setImageBitmap(bitmap);
								if (listener != null)
									listener.getBitmap(bitmap);
							} else {
								// On this path and in onFailure, the fallback image is set only
								// when listener is non-null. With a null listener the ImageView
								// keeps what it showed before.
								if (listener != null) {
									Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), noimage);
									listener.getBitmap(bitmap);
									image.setImageBitmap(bitmap);
								}
							}
						}

						@Override
						public void onFailure(HttpException exception, String value) {
							if (listener != null) {
								Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), noimage);
								listener.getBitmap(bitmap);
								image.setImageBitmap(bitmap);
							}
						}
					});
					break;
				default:
					break;
				}
			}
		};
		// If the local file exists but decodes to null, it is downloaded again through the same
		// handler message as a missing file.
		boolean b = ImageUtil.isImageFile(context, id);
		if (b) {
			String path = ImageUtil.getImageFilePath(context, id);
			Bitmap bitmap = BitMapManager.getBitmapToFileName(context, path);
			if (bitmap != null) {
				image.setImageBitmap(bitmap);
				if (listener != null)
					listener.getBitmap(bitmap);
			} else {
				handler.sendMessage(handler.obtainMessage(200));
			}
		} else {
			handler.sendMessage(handler.obtainMessage(200));
		}

	}

}
