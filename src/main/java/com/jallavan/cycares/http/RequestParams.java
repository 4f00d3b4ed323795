/*
 * Extends the loopj request parameters so that every instance starts with the device id, API
 * version, platform, app version and access token from AppSession. The other constructors throw,
 * which leaves the no-argument one as the only way to build it. toString writes the entries out as
 * a URL-encoded query string.
 */
package com.jallavan.cycares.http;

import android.net.Uri;

import com.jallavan.cycares.common.AppSession;

import cz.msebera.android.httpclient.message.BasicNameValuePair;

import java.util.List;
import java.util.Map;

public class RequestParams extends com.loopj.android.http.RequestParams {
	
	private static final long serialVersionUID = -5579602099273482314L;
	
	public RequestParams() {
		this.put("device_id", AppSession.getDeviceId());
		this.put("api_version", "1.0");
		this.put("platform", "android");
		this.put("app_version", AppSession.getVersionName());
		this.put("token", AppSession.getAccessToken());
	}
	
	public RequestParams(Map<String, String> source) throws Exception {
		
		throw new Exception("不支持");
	}
	
	public RequestParams(Object... keysAndValues) throws Exception {
		throw new Exception("不支持");
	}
	public RequestParams(String key, String value) throws Exception {
		throw new Exception("不支持");
	}
	
	@Override
	public String toString() {
		
		List<BasicNameValuePair> params = this.getParamsList();
		
		StringBuilder builder = new StringBuilder();
		
		for (int i = 0; i < params.size(); i++) {
			
			builder.append(params.get(i).getName())
			       .append("=")
			       .append(Uri.encode(params.get(i).getValue()))
			       .append("&");
		}
		 
		// Removes the trailing '&': entries a=1 and b=x y give a=1&b=x%20y.
		builder.setLength(builder.length() - 1);
		
		return builder.toString();
	}
}
