package com.jallavan.cycares.http;

import com.jallavan.cycares.helper.Logger;
import com.loopj.android.http.AsyncHttpClient;
import com.qiniu.android.common.ServiceAddress;
import com.qiniu.android.common.Zone;
import com.qiniu.android.storage.Configuration;

public class ApiClient {

	/**
	 * One client instance is shared by every get and post call.
	 */
	private static AsyncHttpClient client = new AsyncHttpClient();
	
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
		
		client.get(resolveUrl(url), params, responseHandler);
	}
	
	
	public static void post(String url, 
			RequestParams params, 
			ApiResponseHandler responseHandler) {
		
		if (params == null) {
			params = new RequestParams();
		}
		
		// parameters carry the device id and access token, so only the url is logged
		Logger.logInfo("http request url", url);
		
		client.post(resolveUrl(url), params, responseHandler);
	}

	/**
	 * With the system property cycares.api set (e.g. http://127.0.0.1:8080), the url's scheme and
	 * host are replaced by it, keeping the path and query; unset, the url stays as written.
	 */
	public static String resolveUrl(String url) {
		String api = System.getProperty("cycares.api");
		if (api == null || url == null || !url.contains("://")) {
			return url;
		}
		int path = url.indexOf('/', url.indexOf("://") + 3);
		return api + (path < 0 ? "" : url.substring(path));
	}

	/**
	 * The upload configuration: with the setting, uploads go to that scheme and host too.
	 */
	public static Configuration uploadConfiguration() {
		Configuration.Builder builder = new Configuration.Builder();
		String api = System.getProperty("cycares.api");
		if (api != null) {
			ServiceAddress host = new ServiceAddress(api + "/");
			builder.zone(new Zone(host, host));
		}
		return builder.build();
	}
}
