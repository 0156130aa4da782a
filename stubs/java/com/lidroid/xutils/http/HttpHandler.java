// Stand-in for xUtils 2: the handle of a running request; cancel() stops it and suppresses its callbacks.
package com.lidroid.xutils.http;

public class HttpHandler<T> {

	private volatile boolean cancelled;

	public void cancel() {
		cancelled = true;
	}

	public boolean isCancelled() {
		return cancelled;
	}
}
