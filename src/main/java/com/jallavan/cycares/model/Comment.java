/*
 * Holds one comment as plain fields with getters and setters: its author, text, outId and type, a
 * delete flag, the creation time, and its list of replies. Each reply is a nested Reply with its
 * own sender and receiver. Neither class implements Parcelable, so unlike Channel or News they
 * cannot be put into an Intent or Bundle as they stand.
 */
package com.jallavan.cycares.model;

import java.util.List;

/**
 * A comment on a news article (type 2) or a post (type 1), with the replies under it.
 */
public class Comment {

    private int id;
    private User user;
    private String content;
    /**
     * outId and type are stored as given; nothing here checks type against the values the class
     * comment names.
     */
    private int outId;
    private int type;
    /**
     * isDelete is a raw int with no boolean helper, unlike isFollowed on Channel.
     */
    private int isDelete;
    private long createTime;
    /**
     * Stays null until set, since there is no initializer. getReplyList returns the list itself,
     * so adding to it changes this comment's replies.
     */
    private List<Reply> replyList;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public int getOutId() {
        return outId;
    }

    public void setOutId(int outId) {
        this.outId = outId;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getIsDelete() {
        return isDelete;
    }

    public void setIsDelete(int isDelete) {
        this.isDelete = isDelete;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public List<Reply> getReplyList() {
        return replyList;
    }

    public void setReplyList(List<Reply> replyList) {
        this.replyList = replyList;
    }

    /**
     * A reply under a comment, from one user to another.
     */
    public static class Reply {

        /**
         * Reply has only the implicit no-argument constructor, so every field starts at 0 or null
         * until a setter runs.
         */
        private int id;
        private int commentId;
        private String content;
        private int isDelete;
        private long createTime;
        /**
         * fromUser and toUser are separate User objects. Nothing here requires them to differ or
         * to match the parent comment's user.
         */
        private User fromUser;
        private User toUser;

        public int getId() {
            return id;
        }

        public void setId(int id) {
            this.id = id;
        }

        public int getCommentId() {
            return commentId;
        }

        public void setCommentId(int commentId) {
            this.commentId = commentId;
        }

        public String getContent() {
            return content;
        }

        public void setContent(String content) {
            this.content = content;
        }

        public int getIsDelete() {
            return isDelete;
        }

        public void setIsDelete(int isDelete) {
            this.isDelete = isDelete;
        }

        public long getCreateTime() {
            return createTime;
        }

        public void setCreateTime(long createTime) {
            this.createTime = createTime;
        }

        public User getFromUser() {
            return fromUser;
        }

        public void setFromUser(User fromUser) {
            this.fromUser = fromUser;
        }

        public User getToUser() {
            return toUser;
        }

        public void setToUser(User toUser) {
            this.toUser = toUser;
        }
    }
}
