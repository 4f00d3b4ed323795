/*
 * Builds Hospital objects from JSON, one per array element in order, through parseList and parse.
 * Only id is required; when absent, text fields default to an empty string and numeric ones to 0.
 */
package com.jallavan.cycares.parse;

import java.util.ArrayList;

import com.jallavan.cycares.model.Country;
import com.jallavan.cycares.model.Hospital;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HospitalParser {
    
    public static ArrayList<Hospital> parseList(JSONArray jsons) throws JSONException {
        int length = jsons.length();
        ArrayList<Hospital> list = new ArrayList<Hospital>();
        for (int i = 0; i < length; i++) {
            list.add(parse(jsons.getJSONObject(i)));
        }
        return list;
    }
    
    public static Hospital parse(JSONObject json) throws JSONException {
        Hospital hospital = new Hospital();
        hospital.setId(json.getInt("id"));
        hospital.setName(json.optString("name"));
        hospital.setCaption(json.optString("caption"));
        hospital.setPic(json.optString("pic"));
        hospital.setIntro(json.optString("intro"));
        int countryId = json.optInt("country_id");
        // A Country is attached only when country_id is nonzero. For example, country_id 0, or no
        // key at all, leaves it unset even if country_name is present.
        if (countryId != 0) {
            Country country = new Country();
            country.setId(countryId);
            country.setName(json.optString("country_name"));
            hospital.setCountry(country);
        }
        hospital.setCreateTime(json.optLong("create_time"));
        hospital.setOrderNum(json.optInt("order_num"));
        hospital.setIsFav(json.optInt("is_fav"));

        return hospital;
    }
    
}
