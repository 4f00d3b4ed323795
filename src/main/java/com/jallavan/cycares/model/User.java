/*
 * Holds a user's account and profile data and moves it in two forms: as a Parcel between
 * components, and as a JSON string. toJson writes the fields under the server's key names, and
 * fromJson hands the text to UserJsonParser, so the two must agree on the keys for a round trip to
 * give back the same values. The Parcel constructor and writeToParcel share one field order. A
 * newly built User always has a non-null level, which toJson reads without a check.
 */
package com.jallavan.cycares.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.jallavan.cycares.parse.UserJsonParser;

import org.json.JSONException;
import org.json.JSONObject;

public class User implements Parcelable {

    private int id;
    private String idCard;
    private String mobile;
    private String nickname;
    private String avatar;
    private String sex;
    /**
     * Starts as an empty UserLevel so that toJson can read its name and id on a new User; after
     * setLevel(null), toJson would fail at the level lines.
     */
    private UserLevel level = new UserLevel();
    private int scoreTotal;
    private int score;
    private long createTime;
    private String telephone;
    private long birthday;
    private long updateTime;
    private int isDelete;

    public User() {
    }

    /**
     * Reads in the same order as writeToParcel writes; any change must be made to both methods at
     * once.
     */
    protected User(Parcel in) {
        id = in.readInt();
        idCard = in.readString();
        mobile = in.readString();
        nickname = in.readString();
        avatar = in.readString();
        sex = in.readString();
        level = in.readParcelable(UserLevel.class.getClassLoader());
        scoreTotal = in.readInt();
        score = in.readInt();
        createTime = in.readLong();
        telephone = in.readString();
        birthday = in.readLong();
        updateTime = in.readLong();
        isDelete = in.readInt();
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getIdCard() {
        return idCard;
    }

    public void setIdCard(String idCard) {
        this.idCard = idCard;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getSex() {
        return sex;
    }

    public void setSex(String sex) {
        this.sex = sex;
    }

    public UserLevel getLevel() {
        return level;
    }

    public void setLevel(UserLevel level) {
        this.level = level;
    }

    public int getScoreTotal() {
        return scoreTotal;
    }

    public void setScoreTotal(int scoreTotal) {
        this.scoreTotal = scoreTotal;
    }

    public int getScore() {
        return score;
    }

    public void setScore(int score) {
        this.score = score;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public String getTelephone() {
        return telephone;
    }

    public void setTelephone(String telephone) {
        this.telephone = telephone;
    }

    public long getBirthday() {
        return birthday;
    }

    public void setBirthday(long birthday) {
        this.birthday = birthday;
    }

    public long getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
    }

    public int getIsDelete() {
        return isDelete;
    }

    public void setIsDelete(int isDelete) {
        this.isDelete = isDelete;
    }

    /**
     * Writes the user under the server's keys, so that fromJson reads it back with the same parser.
     */
    public static String toJson(User user) {
        // The keys follow the server's naming, for example idCard goes out as "idcard" and
        // scoreTotal as "score_total". The level is flattened into two top-level keys, "level" for
        // its name and "level_id" for its id. A null user fails here with a NullPointerException.
        JSONObject json = new JSONObject();
        try {
            json.put("id", user.id);
            json.put("idcard", user.idCard);
            json.put("mobile", user.mobile);
            json.put("nickname", user.nickname);
            json.put("avatar", user.avatar);
            json.put("sex", user.sex);
            json.put("level", user.level.getName());
            json.put("level_id", user.level.getLevelId());
            json.put("score_total", user.scoreTotal);
            json.put("score", user.score);
            json.put("create_time", user.createTime);
            json.put("telephone", user.telephone);
            json.put("birthday", user.birthday);
            json.put("update_time", user.updateTime);
            json.put("is_delete", user.isDelete);
        } catch (JSONException e) {
            // The checked exception is not expected for these string, int and long values, so it
            // is rethrown unchecked rather than declared.
            throw new IllegalStateException(e);
        }
        return json.toString();
    }

    /**
     * Null for null or unreadable text.
     */
    public static User fromJson(String text) {
        // Null in gives null out without building a JSONObject.
        if (text == null) {
            return null;
        }
        try {
            // Malformed text makes the JSONObject constructor throw JSONException, which is
            // returned as null like a parser JSONException; other exceptions from parseUser are
            // not caught.
            return UserJsonParser.parseUser(new JSONObject(text));
        } catch (JSONException e) {
            return null;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Field order here is the format the Parcel constructor reads back.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(idCard);
        dest.writeString(mobile);
        dest.writeString(nickname);
        dest.writeString(avatar);
        dest.writeString(sex);
        dest.writeParcelable(level, flags);
        dest.writeInt(scoreTotal);
        dest.writeInt(score);
        dest.writeLong(createTime);
        dest.writeString(telephone);
        dest.writeLong(birthday);
        dest.writeLong(updateTime);
        dest.writeInt(isDelete);
    }

    /**
     * User is rebuilt through this creator on its own and when nested in a Post.
     */
    public static final Creator<User> CREATOR = new Creator<User>() {
        @Override
        public User createFromParcel(Parcel in) {
            return new User(in);
        }

        @Override
        public User[] newArray(int size) {
            return new User[size];
        }
    };
}
