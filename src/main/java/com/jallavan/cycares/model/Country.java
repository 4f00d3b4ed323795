/*
 * Holds one country's id, name, display order and delete flag, and moves them through Android's
 * Parcel. writeToParcel writes four values and the protected constructor reads them back in that
 * order. Doctor and Hospital embed a Country with writeParcelable, so this layout is part of
 * theirs.
 */
package com.jallavan.cycares.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Country implements Parcelable {

    private int id;
    private String name;
    private int orderNum;
    private int isDelete;

    public Country() {
    }

    /**
     * Same order as writeToParcel: int, String, int, int. Changing one side alone would misread
     * every later field.
     */
    protected Country(Parcel in) {
        id = in.readInt();
        name = in.readString();
        orderNum = in.readInt();
        isDelete = in.readInt();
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

    public int getOrderNum() {
        return orderNum;
    }

    public void setOrderNum(int orderNum) {
        this.orderNum = orderNum;
    }

    public int getIsDelete() {
        return isDelete;
    }

    public void setIsDelete(int isDelete) {
        this.isDelete = isDelete;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeInt(orderNum);
        dest.writeInt(isDelete);
    }

    /**
     * Doctor and Hospital rebuild their Country through this creator, found via Country's class
     * loader.
     */
    public static final Creator<Country> CREATOR = new Creator<Country>() {
        @Override
        public Country createFromParcel(Parcel in) {
            return new Country(in);
        }

        @Override
        public Country[] newArray(int size) {
            return new Country[size];
        }
    };
}
