/*
 * Converts doctor JSON into Doctor objects, with parseList feeding each array element to parse in
 * order. Only id is required; all other fields use opt calls, so absent strings become empty and
 * absent numbers 0. Country and hospital arrive as flat id and name pairs and are turned into
 * nested objects.
 */
package com.jallavan.cycares.parse;

import java.util.ArrayList;

import com.jallavan.cycares.model.Country;
import com.jallavan.cycares.model.Doctor;
import com.jallavan.cycares.model.Hospital;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DoctorParser {
    
    public static ArrayList<Doctor> parseList(JSONArray jsons) throws JSONException {
        int length = jsons.length();
        ArrayList<Doctor> list = new ArrayList<Doctor>();
        for (int i = 0; i < length; i++) {
            list.add(parse(jsons.getJSONObject(i)));
        }
        return list;
    }
    
    public static Doctor parse(JSONObject json) throws JSONException {
        Doctor doctor = new Doctor();
        doctor.setId(json.getInt("id"));
        doctor.setName(json.optString("name"));
        doctor.setAvatar(json.optString("avatar"));
        doctor.setSex(json.optString("sex"));
        doctor.setTitle(json.optString("title"));
        int countryId = json.optInt("country_id");
        // optInt gives 0 both for a missing country_id and for an explicit 0, and either way the
        // country is left unset. A country_name without a nonzero id is ignored.
        if (countryId != 0) {
            Country country = new Country();
            country.setId(countryId);
            country.setName(json.optString("country_name"));
            doctor.setCountry(country);
        }
        int hospitalId = json.optInt("hospital_id");
        // The hospital follows the same rule as the country: it is attached only for a nonzero
        // hospital_id.
        if (hospitalId != 0) {
            Hospital hospital = new Hospital();
            hospital.setId(hospitalId);
            hospital.setName(json.optString("hospital_name"));
            doctor.setHospital(hospital);
        }
        doctor.setCaption(json.optString("caption"));
        doctor.setIntro(json.optString("intro"));
        doctor.setCreateTime(json.optLong("create_time"));
        doctor.setIsDelete(json.optInt("is_delete"));
        doctor.setIsVisit(json.optInt("is_visit"));
        doctor.setIsToChina(json.optInt("is_tochina"));
        doctor.setOrderNum(json.optInt("order_num"));
        doctor.setIsFav(json.optInt("is_fav"));

        return doctor;
    }
    
}
