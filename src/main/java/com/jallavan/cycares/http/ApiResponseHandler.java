/*
 * Wraps another JSON response handler and forwards each lifecycle and result callback to it with
 * the same arguments. The HTTP client calls onStart, then one onSuccess or onFailure overload
 * depending on whether the body parsed as an object, an array or plain text, and then onFinish.
 * Each call reaches the wrapped handler in that order.
 */
package com.jallavan.cycares.http;

import android.content.Context;

import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The handler ApiClient hands to the HTTP client: every callback goes on to the handler it wraps.
 */
public class ApiResponseHandler extends JsonHttpResponseHandler {

    private final JsonHttpResponseHandler handler;

    /**
     * The handler is not checked for null here, so a null one would make each forwarded callback
     * throw a NullPointerException.
     */
    public ApiResponseHandler(Context context, JsonHttpResponseHandler handler) {
        this.handler = handler;
    }

    @Override
    public void onStart() {
        handler.onStart();
    }

    @Override
    public void onFinish() {
        handler.onFinish();
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
        handler.onSuccess(statusCode, headers, response);
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
        handler.onSuccess(statusCode, headers, response);
    }

    /**
     * Bodies that did not parse as a JSON object or array arrive through this overload as text.
     */
    @Override
    public void onSuccess(int statusCode, Header[] headers, String responseString) {
        handler.onSuccess(statusCode, headers, responseString);
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
        handler.onFailure(statusCode, headers, throwable, errorResponse);
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
        handler.onFailure(statusCode, headers, throwable, errorResponse);
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
        handler.onFailure(statusCode, headers, responseString, throwable);
    }
}
