/*
 * Converts comment JSON into CommentItem entries, each created through the given MyCommentFragment
 * because CommentItem is its inner class. The id and content fields are required.
 */
package com.jallavan.cycares.parse;

import java.util.ArrayList;

import com.jallavan.cycares.profile.MyCommentFragment;
import com.jallavan.cycares.profile.MyCommentFragment.CommentItem;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProfileFeedParser {

	public static ArrayList<CommentItem> parseList(JSONArray jsons, MyCommentFragment fragment)
			throws JSONException {
		int length = jsons.length();
		ArrayList<CommentItem> list = new ArrayList<CommentItem>();
		for (int i = 0; i < length; i++) {
			list.add(parse(jsons.getJSONObject(i), fragment));
		}
		return list;
	}

	public static CommentItem parse(JSONObject json, MyCommentFragment fragment) throws JSONException {
		CommentItem comment = fragment.new CommentItem();
		comment.setCommentId(json.getInt("id"));
		comment.setText(json.getString("content"));
        // isNull is true both for a missing key and for JSON null, so either case leaves the post
        // unset; otherwise TopicParser parses it.
        if (!json.isNull("post")) {
            comment.setPost(TopicParser.parse(json.getJSONObject("post")));
        }
		
		return comment;
	}

}
