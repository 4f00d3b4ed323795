/*
 * Converts comment JSON into Comment objects, each with its author and an optional list of
 * replies. parseList hands each array element to parse. parse builds the author User and UserLevel
 * from the flat comment fields, then passes each element of reply_list to parseReply. Only the
 * comment's id and content are required. A reply needs its id, comment id, content and both users'
 * ids and names, so one malformed reply throws JSONException and fails the whole comment.
 */
package com.jallavan.cycares.parse;

import java.util.ArrayList;
import java.util.List;

import com.jallavan.cycares.model.Comment;
import com.jallavan.cycares.model.Comment.Reply;
import com.jallavan.cycares.model.User;
import com.jallavan.cycares.model.UserLevel;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommentParser {

    public static ArrayList<Comment> parseList(JSONArray jsons)
            throws JSONException {
        int length = jsons.length();
        ArrayList<Comment> list = new ArrayList<Comment>();
        for (int i = 0; i < length; i++) {
            list.add(parse(jsons.getJSONObject(i)));
        }
        return list;
    }

    public static Comment parse(JSONObject json) throws JSONException {
        Comment comment = new Comment();
        comment.setId(json.getInt("id"));
        User from = new User();
        from.setId(json.optInt("u_id"));
        from.setNickname(json.optString("nickname"));
        from.setAvatar(json.optString("avatar"));
        from.setSex(json.optString("sex"));
        UserLevel level = new UserLevel();
        level.setName(json.optString("level"));
        from.setLevel(level);
        comment.setUser(from);
        comment.setContent(json.getString("content"));
        comment.setOutId(json.optInt("out_id"));
        comment.setType(json.optInt("type"));
        comment.setIsDelete(json.optInt("is_delete"));
        comment.setCreateTime(json.optLong("create_time"));
        
        // optJSONArray returns null when reply_list is absent or is not an array, so such comments
        // get no reply list set.
        JSONArray replyJsons = json.optJSONArray("reply_list");
        if (replyJsons != null) {
            int replyLength = replyJsons.length();
            // An empty array is treated like a missing one: setReplyList is called only when there
            // is at least one reply.
            if (replyLength > 0) {
                List<Reply> replies = new ArrayList<Reply>(replyLength);
                for (int i = 0; i < replyLength; i++) {
                    replies.add(parseReply(replyJsons.getJSONObject(i)));
                }
                comment.setReplyList(replies);
            }
        }

        return comment;
    }
    
    /**
     * Each reply carries two Users built from the same object: the sender from the reply_src
     * fields and the recipient from the reply_dest fields.
     */
    private static Reply parseReply(JSONObject json) throws JSONException {
        Reply reply = new Reply();
        reply.setId(json.getInt("id"));
        reply.setCommentId(json.getInt("comment_id"));
        reply.setContent(json.getString("content"));
        reply.setCreateTime(json.optLong("create_time"));
        reply.setIsDelete(json.optInt("is_delete"));
        User from = new User();
        from.setId(json.getInt("reply_src_id"));
        from.setNickname(json.getString("reply_src_name"));
        reply.setFromUser(from);
        User to = new User();
        to.setId(json.getInt("reply_dest_id"));
        to.setNickname(json.getString("reply_dest_name"));
        reply.setToUser(to);

        return reply;
    }

}
