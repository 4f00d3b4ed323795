/*
 * Holds one topic's fields and moves them between components through Android's Parcel.
 * writeToParcel writes nine values in a fixed order, and the protected constructor, reached
 * through CREATOR, reads them back in that same order. isFollowed turns the isFollow flag into a
 * boolean. Banner and News carry a Channel, and News writes it through writeParcelable, so News
 * depends on this layout.
 */
package com.jallavan.cycares.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A topic: news channel, forum section and topic page at once.
 */
public class Channel implements Parcelable {

    private int id;
    private String name;
    private String nameEn;
    private String pic;
    private int isDelete;
    private long createTime;
    private int orderNum;
    private int isFollow;
    private int count;

    public Channel() {
    }

    /**
     * Reads must match writeToParcel value for value. Swapping two reads of the same type would
     * silently put one field's value into another, and a type mismatch would shift every later
     * field.
     */
    protected Channel(Parcel in) {
        id = in.readInt();
        // readString gives back null where null was written, so a missing name stays null.
        name = in.readString();
        nameEn = in.readString();
        pic = in.readString();
        isDelete = in.readInt();
        createTime = in.readLong();
        orderNum = in.readInt();
        isFollow = in.readInt();
        count = in.readInt();
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNameEn() {
        return nameEn;
    }

    public void setNameEn(String nameEn) {
        this.nameEn = nameEn;
    }

    public String getPic() {
        return pic;
    }

    public void setPic(String pic) {
        this.pic = pic;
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

    public int getOrderNum() {
        return orderNum;
    }

    public void setOrderNum(int orderNum) {
        this.orderNum = orderNum;
    }

    public int getIsFollow() {
        return isFollow;
    }

    public void setIsFollow(int isFollow) {
        this.isFollow = isFollow;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    /**
     * Only 1 counts as followed; 0, 2 or a negative value all give false.
     */
    public boolean isFollowed() {
        return isFollow == 1;
    }

    @Override
    public int describeContents() {
        // 0 means the parcel carries no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeString(nameEn);
        dest.writeString(pic);
        dest.writeInt(isDelete);
        dest.writeLong(createTime);
        dest.writeInt(orderNum);
        dest.writeInt(isFollow);
        dest.writeInt(count);
    }

    /**
     * Parcel looks up this static field by name to rebuild a Channel, so it must stay public,
     * static and named CREATOR.
     */
    public static final Creator<Channel> CREATOR = new Creator<Channel>() {
        @Override
        public Channel createFromParcel(Parcel in) {
            return new Channel(in);
        }

        @Override
        public Channel[] newArray(int size) {
            return new Channel[size];
        }
    };
}
