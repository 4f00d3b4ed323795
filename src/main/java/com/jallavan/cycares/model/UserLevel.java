/*
 * A user's level, a display name plus a numeric id, parcelled as part of User; the Parcel
 * constructor reads name and then levelId, in the order writeToParcel writes them. User.toJson
 * flattens it into the separate "level" and "level_id" keys.
 */
package com.jallavan.cycares.model;

import android.os.Parcel;
import android.os.Parcelable;

public class UserLevel implements Parcelable {

    private String name;
    private int levelId;

    public UserLevel() {
    }

    protected UserLevel(Parcel in) {
        name = in.readString();
        levelId = in.readInt();
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getLevelId() {
        return levelId;
    }

    public void setLevelId(int levelId) {
        this.levelId = levelId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeInt(levelId);
    }

    public static final Creator<UserLevel> CREATOR = new Creator<UserLevel>() {
        @Override
        public UserLevel createFromParcel(Parcel in) {
            return new UserLevel(in);
        }

        @Override
        public UserLevel[] newArray(int size) {
            return new UserLevel[size];
        }
    };
}
