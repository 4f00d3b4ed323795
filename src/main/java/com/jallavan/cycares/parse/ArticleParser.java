/*
 * Maps article JSON into News objects, with parseList feeding each array element in order to
 * parse. Only id is required: it is read with getInt, so a missing id throws JSONException. Every
 * other field is read with an opt call and falls back to an empty string or 0.
 */
package com.jallavan.cycares.parse;

import java.util.ArrayList;

import com.jallavan.cycares.model.Channel;
import com.jallavan.cycares.model.News;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ArticleParser {

    public static ArrayList<News> parseList(JSONArray jsons)
            throws JSONException {
        int length = jsons.length();
        ArrayList<News> list = new ArrayList<News>();
        for (int i = 0; i < length; i++) {
            list.add(parse(jsons.getJSONObject(i)));
        }
        return list;
    }

    public static News parse(JSONObject json) throws JSONException {
        News news = new News();
        news.setId(json.getInt("id"));
        news.setTitleWeb(json.optString("title_web"));
        news.setTitleMobile(json.optString("title_mobile"));
        news.setPic(json.optString("pic"));
        news.setCaption(json.optString("caption"));
        news.setContent(json.optString("content"));
        news.setSource(json.optString("source"));
        news.setCreateTime(json.optLong("create_time"));
        news.setUpdateTime(json.optLong("update_time"));
        news.setProductRela(json.optString("product_rela"));
		news.setPv(json.optInt("pv"));
		news.setVote(json.optInt("vote"));
        // A Channel is always attached and carries only its id; when channel_id is absent that id
        // is 0.
        Channel channel = new Channel();
        channel.setId(json.optInt("channel_id"));
        news.setChannel(channel);
        news.setOrderNum(json.optInt("order_num"));
        news.setIsFav(json.optInt("is_fav"));

        return news;
    }
}
