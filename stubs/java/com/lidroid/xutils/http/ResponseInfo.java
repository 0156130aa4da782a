// Stand-in for xUtils 2: the answer passed to RequestCallBack.onSuccess (result = the downloaded file).
package com.lidroid.xutils.http;

public final class ResponseInfo<T> {

	public final T result;

	public ResponseInfo(T result) {
		this.result = result;
	}
}
