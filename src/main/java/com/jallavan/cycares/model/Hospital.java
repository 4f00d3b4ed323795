/*
 * Holds one hospital's profile with its Country and carries it through Android's Parcel.
 * writeToParcel writes nine values, handing country to its own writeToParcel, and the protected
 * constructor reads them back in the same order. Doctor embeds a Hospital the same way, so this
 * layout is nested inside Doctor's.
 */
package com.jallavan.cycares.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Hospital implements Parcelable {

    private int id;
    private String name;
    private String caption;
    private String pic;
    private String intro;
    private Country country;
    private long createTime;
    private int orderNum;
    private int isFav;

    public Hospital() {
    }

    /**
     * Order must match writeToParcel exactly: int, four Strings, Country, long, two ints.
     */
    protected Hospital(Parcel in) {
        id = in.readInt();
        name = in.readString();
        caption = in.readString();
        pic = in.readString();
        intro = in.readString();
        // Country's class loader lets readParcelable find Country.CREATOR. A null country is
        // written and read back as null.
        country = in.readParcelable(Country.class.getClassLoader());
        createTime = in.readLong();
        orderNum = in.readInt();
        isFav = in.readInt();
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

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public String getPic() {
        return pic;
    }

    public void setPic(String pic) {
        this.pic = pic;
    }

    public String getIntro() {
        return intro;
    }

    public void setIntro(String intro) {
        this.intro = intro;
    }

    public Country getCountry() {
        return country;
    }

    public void setCountry(Country country) {
        this.country = country;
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

    public int getIsFav() {
        return isFav;
    }

    public void setIsFav(int isFav) {
        this.isFav = isFav;
    }

    /**
     * Only 1 is a favourite; any other stored value gives false.
     */
    public boolean isFav() {
        return isFav == 1;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeString(caption);
        dest.writeString(pic);
        dest.writeString(intro);
        dest.writeParcelable(country, flags);
        dest.writeLong(createTime);
        dest.writeInt(orderNum);
        dest.writeInt(isFav);
    }

    /**
     * Used both when a Hospital is read on its own and when Doctor reads its hospital field.
     */
    public static final Creator<Hospital> CREATOR = new Creator<Hospital>() {
        @Override
        public Hospital createFromParcel(Parcel in) {
            return new Hospital(in);
        }

        @Override
        public Hospital[] newArray(int size) {
            return new Hospital[size];
        }
    };
}
