/*
 * Builds Banner objects from JSON, one per array element in order, through parseList and parse.
 * Id, title, both picture fields, type, channel_id, target and target_type are required and throw
 * JSONException when missing. The timestamps, operator id and order number default to 0.
 */
package com.jallavan.cycares.parse;

import java.util.ArrayList;

import com.jallavan.cycares.model.Banner;
import com.jallavan.cycares.model.Channel;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BannerParser {
    
    public static ArrayList<Banner> parseList(JSONArray jsons) throws JSONException {
        int length = jsons.length();
        ArrayList<Banner> list = new ArrayList<Banner>();
        for (int i = 0; i < length; i++) {
            list.add(parse(jsons.getJSONObject(i)));
        }
        return list;
    }
    
    public static Banner parse(JSONObject json) throws JSONException {
        Banner banner = new Banner();
        banner.setId(json.getInt("id"));
        banner.setTitle(json.getString("title"));
        banner.setPicWeb(json.getString("pic_web"));
        banner.setPicMobile(json.getString("pic_mobile"));
        banner.setType(json.getInt("type"));
        int channelId = json.getInt("channel_id");
        // channel_id must be present, yet a value of 0 stands for no channel. The banner gets a
        // Channel only for a nonzero id, so for 0 its channel is left unset.
        if (channelId != 0) {
            Channel channel = new Channel();
            channel.setId(channelId);
            banner.setChannel(channel);
        }
        banner.setTarget(json.getString("target"));
        banner.setTargetType(json.getInt("target_type"));
        banner.setCreateTime(json.optLong("create_time"));
        banner.setUpdateTime(json.optLong("update_time"));
        banner.setOperatorId(json.optInt("operator_id"));
        banner.setOrderNum(json.optInt("order_num"));
        
        return banner;
    }
}
