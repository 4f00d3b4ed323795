/*
 * Builds User objects from the server's JSON, with parseUsers passing each array element through
 * parseUser. Only "id" is read with getInt, so a missing or non-integer id throws JSONException
 * and stops the whole list. Every other field uses an opt read that falls back to an empty string
 * or 0. The level name and level id are gathered into a separate UserLevel attached to the user.
 */
package com.jallavan.cycares.parse;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.jallavan.cycares.model.User;
import com.jallavan.cycares.model.UserLevel;

public class UserJsonParser {

    public static ArrayList<User> parseUsers(JSONArray jsonArray) throws JSONException {
        int count = jsonArray.length();
        ArrayList<User> users = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            users.add(parseUser(jsonArray.getJSONObject(i)));
        }
        return users;
    }

    public static User parseUser(JSONObject json) throws JSONException {
        User user = new User();
        user.setId(json.getInt("id"));
        user.setIdCard(json.optString("idcard"));
        user.setMobile(json.optString("mobile"));
        user.setNickname(json.optString("nickname"));
        user.setAvatar(json.optString("avatar"));
        user.setSex(json.optString("sex"));
        UserLevel userLevel = new UserLevel();
        userLevel.setName(json.optString("level"));
        userLevel.setLevelId(json.optInt("level_id"));
        user.setLevel(userLevel);
        user.setScoreTotal(json.optInt("score_total"));
        user.setScore(json.optInt("score"));
        user.setCreateTime(json.optLong("create_time"));
        user.setTelephone(json.optString("telephone"));
        user.setBirthday(json.optLong("birthday"));
        user.setUpdateTime(json.optLong("update_time"));
        user.setIsDelete(json.optInt("is_delete"));
        return user;
    }
}
