/*
 * A single AsyncHttpClient, made when the class loads, serves every get. The handler receives the
 * response later, so get returns before the request completes.
 */
package com.zalvanix.android.downloader;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

/** The older screens' shared asynchronous HTTP client. */
public class HttpAsyncClient {
	private static final AsyncHttpClient client = new AsyncHttpClient();

	public static void get(String url, RequestParams params, AsyncHttpResponseHandler handler) {
		client.get(url, params, handler);
	}
}
