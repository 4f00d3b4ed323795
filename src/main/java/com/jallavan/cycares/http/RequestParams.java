package com.jallavan.cycares.http;

import android.net.Uri;

import b.a.a.a.l.n;

import com.b.a.a.z;
import com.jallavan.cycares.common.AppSession;

import java.util.List;
import java.util.Map;

/**
 * Only the no-argument constructor completes. The other three always throw, so callers must start
 * from it and add their own fields afterwards.
 */
public class RequestParams extends z {
	
	private static final long serialVersionUID = -5579602099273482314L;
	
	public RequestParams() {
		this.a("device_id", AppSession.getDeviceId2());
		this.a("api_version", "1.0");
		this.a("platform", "android");
		this.a("app_version", AppSession.getVersionName());
		this.a("token", AppSession.getAccessToken());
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
		
		List<n> params = this.a();
		
		StringBuilder builder = new StringBuilder();
		
		for (int i = 0; i < params.size(); i++) {
			
			builder.append(params.get(i).a())
			       .append("=")
			       .append(Uri.encode(params.get(i).b()))
			       .append("&");
		}
		 
		// Drops the trailing '&', so "p=1&status=3&" becomes "p=1&status=3". Only values go
		// through Uri.encode; keys are written as they are.
		builder.setLength(builder.length() - 1);
		
		return builder.toString();
	}
}
