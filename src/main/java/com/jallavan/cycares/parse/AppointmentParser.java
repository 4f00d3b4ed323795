/*
 * Turns appointment JSON into Appointment objects, each built from one flat JSON object. parseList
 * walks the array in order and hands each element to parse. parse also assembles the nested
 * Doctor, with its Country and Hospital, from prefixed fields of that same object. Every field
 * except the two timestamps is read with a get call, so a missing or mistyped field throws
 * JSONException, and through parseList that discards the whole list.
 */
package com.jallavan.cycares.parse;

import java.util.ArrayList;

import com.jallavan.cycares.model.Appointment;
import com.jallavan.cycares.model.Country;
import com.jallavan.cycares.model.Doctor;
import com.jallavan.cycares.model.Hospital;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppointmentParser {

    public static ArrayList<Appointment> parseList(JSONArray jsons)
            throws JSONException {
        int length = jsons.length();
        ArrayList<Appointment> list = new ArrayList<Appointment>();
        for (int i = 0; i < length; i++) {
            // getJSONObject throws if an element is not an object; the exception leaves the loop
            // and no partial list is returned.
            list.add(parse(jsons.getJSONObject(i)));
        }
        return list;
    }

    public static Appointment parse(JSONObject json)
            throws JSONException {
        Appointment appointment = new Appointment();
        appointment.setId(json.getInt("id"));
        appointment.setUserId(json.getInt("u_id"));
        appointment.setName(json.getString("name"));
        appointment.setMobile(json.getString("mobile"));
        appointment.setType(json.getInt("type"));
        appointment.setAmount((float) json.getDouble("amount"));
        // optLong yields 0 when the key is absent, so a missing time reads as 0 instead of
        // failing.
        appointment.setCreateTime(json.optLong("create_time"));
        appointment.setVisitTime(json.optLong("visit_time"));
        appointment.setStatus(json.getInt("status"));
        
        Doctor doctor = new Doctor();
        doctor.setId(json.getInt("doctor_id"));
        doctor.setName(json.getString("doctor_name"));
        doctor.setAvatar(json.getString("doctor_avatar"));
        Country country = new Country();
        country.setName(json.getString("country_name"));
        doctor.setCountry(country);
        Hospital hospital = new Hospital();
        hospital.setId(json.getInt("hospital_id"));
        hospital.setName(json.getString("hospital_name"));
        doctor.setHospital(hospital);
        appointment.setDoctor(doctor);
        
        return appointment;
    }
}
