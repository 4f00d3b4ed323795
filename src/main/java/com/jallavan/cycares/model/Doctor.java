/*
 * Holds one doctor's profile, with a nested Country and Hospital, and carries it through Android's
 * Parcel. writeToParcel writes fifteen values in a fixed order, handing the two nested objects to
 * their own writeToParcel through writeParcelable. The protected constructor, reached through
 * CREATOR, reads them back in the same order. isFav and isConsultable turn the isFav and isVisit
 * ints into booleans, each true only for 1.
 */
package com.jallavan.cycares.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Doctor implements Parcelable {

    private int id;
    private String name;
    private String avatar;
    /**
     * sex is a free String; no values are checked here.
     */
    private String sex;
    private String title;
    private Country country;
    private Hospital hospital;
    private String caption;
    private String intro;
    private long createTime;
    private int isDelete;
    /**
     * isVisit drives isConsultable, while isToChina is kept only as a raw int.
     */
    private int isVisit;
    private int isToChina;
    private int orderNum;
    private int isFav;

    public Doctor() {
    }

    /**
     * Reads mirror writeToParcel one for one. A new field must be added at the same position on
     * both sides, or every later value is misread.
     */
    protected Doctor(Parcel in) {
        id = in.readInt();
        name = in.readString();
        avatar = in.readString();
        sex = in.readString();
        title = in.readString();
        // readParcelable needs Country's class loader to find its CREATOR. A null written for
        // country comes back as null.
        country = in.readParcelable(Country.class.getClassLoader());
        // After a round trip, country and the hospital's own country are separate new objects,
        // even if they were one object before, because each read calls its CREATOR.
        hospital = in.readParcelable(Hospital.class.getClassLoader());
        caption = in.readString();
        intro = in.readString();
        createTime = in.readLong();
        isDelete = in.readInt();
        isVisit = in.readInt();
        isToChina = in.readInt();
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

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public Country getCountry() {
        return country;
    }

    public void setCountry(Country country) {
        this.country = country;
    }

    public Hospital getHospital() {
        return hospital;
    }

    public void setHospital(Hospital hospital) {
        this.hospital = hospital;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public String getIntro() {
        return intro;
    }

    public void setIntro(String intro) {
        this.intro = intro;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public int getIsDelete() {
        return isDelete;
    }

    public void setIsDelete(int isDelete) {
        this.isDelete = isDelete;
    }

    public int getIsVisit() {
        return isVisit;
    }

    public void setIsVisit(int isVisit) {
        this.isVisit = isVisit;
    }

    public int getIsToChina() {
        return isToChina;
    }

    public void setIsToChina(int isToChina) {
        this.isToChina = isToChina;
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
     * An isFav of 0, 2 or -1 all read as not a favourite.
     */
    public boolean isFav() {
        return isFav == 1;
    }

    /**
     * A doctor who takes visits can be consulted.
     */
    public boolean isConsultable() {
        // An isVisit of 1 gives true; 0 or any other value gives false.
        return isVisit == 1;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeString(avatar);
        dest.writeString(sex);
        dest.writeString(title);
        // writeParcelable records the class name, then calls that object's own writeToParcel, so
        // Country's and Hospital's layouts sit inside this one.
        dest.writeParcelable(country, flags);
        dest.writeParcelable(hospital, flags);
        dest.writeString(caption);
        dest.writeString(intro);
        dest.writeLong(createTime);
        dest.writeInt(isDelete);
        dest.writeInt(isVisit);
        dest.writeInt(isToChina);
        dest.writeInt(orderNum);
        dest.writeInt(isFav);
    }

    public static final Creator<Doctor> CREATOR = new Creator<Doctor>() {
        @Override
        public Doctor createFromParcel(Parcel in) {
            return new Doctor(in);
        }

        @Override
        public Doctor[] newArray(int size) {
            return new Doctor[size];
        }
    };
}
