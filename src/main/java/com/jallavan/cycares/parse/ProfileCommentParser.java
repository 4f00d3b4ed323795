/*
 * Builds ReplyItem entries for a profile reply list from JSON. ReplyItem is an inner class of
 * ReplyFragment, so parseList and parse need the fragment to create each item, and a null fragment
 * throws NullPointerException. Every JSON field is required; a missing one throws JSONException
 * and aborts the list.
 */
package com.jallavan.cycares.parse;

import java.util.ArrayList;

import com.jallavan.cycares.common.AppSession;
import com.jallavan.cycares.model.User;
import com.jallavan.cycares.model.UserLevel;
import com.jallavan.cycares.profile.ReplyFragment;
import com.jallavan.cycares.profile.ReplyFragment.ReplyItem;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProfileCommentParser {

	public static ArrayList<ReplyItem> parseList(JSONArray jsons, ReplyFragment fragment)
			throws JSONException {
		int length = jsons.length();
		ArrayList<ReplyItem> list = new ArrayList<ReplyItem>();
		for (int i = 0; i < length; i++) {
			list.add(parse(jsons.getJSONObject(i), fragment));
		}
		return list;
	}

	public static ReplyItem parse(JSONObject json, ReplyFragment fragment) throws JSONException {
		ReplyItem comment = fragment.new ReplyItem();
		comment.setReplyId(json.getInt("id"));
		comment.setParentId(json.getInt("out_id"));
		// The reply user is taken from AppSession.getLoginUser, not from the JSON. The author is
		// built from the reply_src_id and profile fields.
		comment.setReplyUser(AppSession.getLoginUser());
		comment.setContent(json.getString("content"));
		comment.setQuotedContent(json.getString("comment_content"));
		comment.setCreateTime(Long.valueOf(json.getLong("create_time")));
		User from = new User();
		from.setId(json.getInt("reply_src_id"));
		from.setNickname(json.getString("nickname"));
		from.setSex(json.getString("sex"));
		from.setAvatar(json.getString("avatar"));
		UserLevel level = new UserLevel();
		level.setName(json.getString("level"));
		from.setLevel(level);
		comment.setAuthor(from);

		return comment;
	}

}
