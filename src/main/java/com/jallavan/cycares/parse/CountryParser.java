/*
 * Maps country JSON into Country objects. parseList passes each array element in order to parse,
 * which requires only id. When absent, name defaults to an empty string and order_num and
 * is_delete to 0. Any JSONException aborts the whole list.
 */
package com.jallavan.cycares.parse;

import java.util.ArrayList;

import com.jallavan.cycares.model.Country;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CountryParser {
    
    public static ArrayList<Country> parseList(JSONArray jsons) throws JSONException {
        int length = jsons.length();
        ArrayList<Country> list = new ArrayList<Country>();
        for (int i = 0; i < length; i++) {
            list.add(parse(jsons.getJSONObject(i)));
        }
        return list;
    }
    
    public static Country parse(JSONObject json) throws JSONException {
        Country country = new Country();
        country.setId(json.getInt("id"));
        country.setName(json.optString("name"));
        country.setOrderNum(json.optInt("order_num"));
        country.setIsDelete(json.optInt("is_delete"));

        return country;
    }
    
}
