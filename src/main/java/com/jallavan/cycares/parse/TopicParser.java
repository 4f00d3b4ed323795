/*
 * Maps topic JSON into Post objects, each with its author User, a UserLevel holding only the level
 * name, and a Channel. parseList passes each array element in order to parse; ProfileFeedParser
 * also calls parse for a comment's nested post. Only id, u_id and order_num are required: they are
 * read with getInt and throw JSONException when missing.
 */
package com.jallavan.cycares.parse;

import java.util.ArrayList;

import com.jallavan.cycares.model.Channel;
import com.jallavan.cycares.model.Post;
import com.jallavan.cycares.model.User;
import com.jallavan.cycares.model.UserLevel;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TopicParser {

	public static ArrayList<Post> parseList(JSONArray jsons)
			throws JSONException {
		int length = jsons.length();
		ArrayList<Post> list = new ArrayList<Post>();
		for (int i = 0; i < length; i++) {
			list.add(parse(jsons.getJSONObject(i)));
		}
		return list;
	}

	public static Post parse(JSONObject json) throws JSONException {
		Post topic = new Post();
		topic.setId(json.getInt("id"));
		topic.setTitle(json.optString("title"));
		topic.setCaption(json.optString("caption"));
		topic.setContent(json.optString("content"));
		User user = new User();
		user.setId(json.getInt("u_id"));
		user.setNickname(json.optString("nickname"));
		user.setSex(json.optString("sex"));
		user.setAvatar(json.optString("avatar"));
		UserLevel userLevel = new UserLevel();
		userLevel.setName(json.optString("level"));
		user.setLevel(userLevel);
		topic.setUser(user);
		topic.setPic(json.optString("pic"));
		topic.setCreateTime(json.optLong("create_time"));
		topic.setUpdateTime(json.optLong("update_time"));
		topic.setProductRela(json.optString("product_rela"));
		topic.setPv(json.optInt("pv"));
		topic.setVote(json.optInt("vote"));
		topic.setStatus(json.optInt("status"));
		topic.setMemo(json.optString("memo"));
		// The Channel is always created: a missing channel_id gives it id 0, and a missing
		// channel_name gives it an empty name.
		Channel channel = new Channel();
		channel.setId(json.optInt("channel_id"));
		channel.setName(json.optString("channel_name"));
		topic.setChannel(channel);
		topic.setOrderNum(json.getInt("order_num"));
		topic.setIsTop(json.optInt("is_top"));
		topic.setIsElite(json.optInt("is_elite"));
		topic.setIsFav(json.optInt("is_fav"));
		topic.setCommentCount(json.optInt("comment_count"));

		return topic;
	}
}
