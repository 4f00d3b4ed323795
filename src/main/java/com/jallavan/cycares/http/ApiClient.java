package com.jallavan.cycares.http;

import com.jallavan.cycares.helper.Logger;

public class ApiClient {

	/**
	 * One client instance is shared by every get and post call.
	 */
	private static com.b.a.a.a_2 client = new com.b.a.a.a_2();
	
	public static void get(String url,
			RequestParams params,
			ApiResponseHandler responseHandler) {
		
		// A null params is replaced with a fresh RequestParams, so the fields set by its
		// no-argument constructor are still sent.
		if (params == null) {
			params = new RequestParams();
		}
		
		// parameters carry the device id and access token, so only the url is logged
		Logger.logInfo("http request url", url);
		
		client.b(url, params, responseHandler);
	}
	
	
	public static void post(String url, 
			RequestParams params, 
			ApiResponseHandler responseHandler) {
		
		if (params == null) {
			params = new RequestParams();
		}
		
		// parameters carry the device id and access token, so only the url is logged
		Logger.logInfo("http request url", url);
		
		client.c(url, params, responseHandler);
	}
}
