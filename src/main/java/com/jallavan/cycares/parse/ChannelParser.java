/*
 * Converts channel JSON into Channel objects, with parseList passing each array element in order
 * to parse. Only id is required; when absent, the names and picture become an empty string and the
 * numeric flags and counts become 0.
 */
package com.jallavan.cycares.parse;

import java.util.ArrayList;

import com.jallavan.cycares.model.Channel;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChannelParser {

    public static ArrayList<Channel> parseList(JSONArray jsons)
            throws JSONException {
        int length = jsons.length();
        ArrayList<Channel> list = new ArrayList<Channel>();
        for (int i = 0; i < length; i++) {
            // A JSONException from any element propagates, so the caller gets either every channel
            // or none.
            list.add(parse(jsons.getJSONObject(i)));
        }
        return list;
    }

    public static Channel parse(JSONObject json) throws JSONException {
        Channel channel = new Channel();
        channel.setId(json.getInt("id"));
        channel.setName(json.optString("name"));
        channel.setNameEn(json.optString("name_en"));
        channel.setPic(json.optString("pic"));
        channel.setIsDelete(json.optInt("is_delete"));
        channel.setCreateTime(json.optLong("create_time"));
        channel.setOrderNum(json.optInt("order_num"));
        channel.setIsFollow(json.optInt("is_follow"));
        channel.setCount(json.optInt("count"));

        return channel;
    }
    
}
