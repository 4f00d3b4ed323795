/*
 * Turns service JSON from the server into ServiceDetail objects, one per array element, by way of
 * parse. Any element that is not an object, or that has no usable id, throws JSONException out of
 * the whole call.
 */
package com.jallavan.cycares.parse;

import java.util.ArrayList;

import com.jallavan.cycares.model.ServiceDetail;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Converts service JSON into ServiceDetail objects.
 */
public class ServiceDetailParser {
    
    /**
     * Keeps the array's order, and an empty array gives an empty list; when an element fails, the
     * exception propagates and no partial list is returned.
     */
    public static ArrayList<ServiceDetail> parseList(JSONArray jsons) throws JSONException {
        int length = jsons.length();
        ArrayList<ServiceDetail> list = new ArrayList<ServiceDetail>();
        for (int i = 0; i < length; i++) {
            list.add(parse(jsons.getJSONObject(i)));
        }
        return list;
    }
    
    /**
     * Only id is required; name and desc default to empty strings.
     */
    public static ServiceDetail parse(JSONObject json) throws JSONException {
        ServiceDetail service = new ServiceDetail();
        // getInt also accepts a numeric string such as "12", and throws when id is missing or not
        // a number.
        service.setId(json.getInt("id"));
        service.setName(json.optString("name"));
        service.setDesc(json.optString("desc"));
        
        return service;
    }
    
}
