/*
 * Carries one product on offer, with its prices, pictures, hospital and country. It is parcelled
 * so it can travel inside a Post's product list or on its own between components. The Parcel
 * constructor mirrors writeToParcel field by field. The nested Hospital and Country go through
 * their own Parcelable code, and picExtra goes as a string list. The only value derived here is
 * the saving against the market price, and isFav is read as a boolean where only 1 counts.
 */
package com.jallavan.cycares.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class Product implements Parcelable {

    private int id;
    private String title;
    private String slogan;
    /**
     * The three money fields are floats, so differences taken from them carry float rounding.
     */
    private float marketAmount;
    private float amount;
    private float deposit;
    private String intro;
    private String pic;
    /**
     * Has no initial value, so a Product built with the no-arg constructor returns null from
     * getPicExtra until it is set.
     */
    private List<String> picExtra;
    private Hospital hospital;
    private int status;
    private long createTime;
    private Country country;
    private int orderNum;
    private int favoriteNum;
    private int isFav;

    public Product() {
    }

    /**
     * Reads in the same order and with the same types as writeToParcel; changing one side only
     * misaligns every field after the change.
     */
    protected Product(Parcel in) {
        id = in.readInt();
        title = in.readString();
        slogan = in.readString();
        marketAmount = in.readFloat();
        amount = in.readFloat();
        deposit = in.readFloat();
        intro = in.readString();
        pic = in.readString();
        // Pairs with writeStringList below and gives a fresh ArrayList of the strings.
        picExtra = in.createStringArrayList();
        hospital = in.readParcelable(Hospital.class.getClassLoader());
        status = in.readInt();
        createTime = in.readLong();
        country = in.readParcelable(Country.class.getClassLoader());
        orderNum = in.readInt();
        favoriteNum = in.readInt();
        isFav = in.readInt();
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSlogan() {
        return slogan;
    }

    public void setSlogan(String slogan) {
        this.slogan = slogan;
    }

    public float getMarketAmount() {
        return marketAmount;
    }

    public void setMarketAmount(float marketAmount) {
        this.marketAmount = marketAmount;
    }

    public float getAmount() {
        return amount;
    }

    public void setAmount(float amount) {
        this.amount = amount;
    }

    public float getDeposit() {
        return deposit;
    }

    public void setDeposit(float deposit) {
        this.deposit = deposit;
    }

    public String getIntro() {
        return intro;
    }

    public void setIntro(String intro) {
        this.intro = intro;
    }

    public String getPic() {
        return pic;
    }

    public void setPic(String pic) {
        this.pic = pic;
    }

    public List<String> getPicExtra() {
        return picExtra;
    }

    public void setPicExtra(List<String> picExtra) {
        this.picExtra = picExtra;
    }

    public Hospital getHospital() {
        return hospital;
    }

    public void setHospital(Hospital hospital) {
        this.hospital = hospital;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public Country getCountry() {
        return country;
    }

    public void setCountry(Country country) {
        this.country = country;
    }

    public int getOrderNum() {
        return orderNum;
    }

    public void setOrderNum(int orderNum) {
        this.orderNum = orderNum;
    }

    public int getFavoriteNum() {
        return favoriteNum;
    }

    public void setFavoriteNum(int favoriteNum) {
        this.favoriteNum = favoriteNum;
    }

    public int getIsFav() {
        return isFav;
    }

    public void setIsFav(int isFav) {
        this.isFav = isFav;
    }

    /**
     * Only 1 counts as a favourite; any other value is false.
     */
    public boolean isFav() {
        return isFav == 1;
    }

    /**
     * What the price saves against the market price.
     */
    public float getBargainMoney() {
        // For example, marketAmount 1200 and amount 980 give 220; when amount is above
        // marketAmount the result is negative.
        return marketAmount - amount;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(title);
        dest.writeString(slogan);
        dest.writeFloat(marketAmount);
        dest.writeFloat(amount);
        dest.writeFloat(deposit);
        dest.writeString(intro);
        dest.writeString(pic);
        dest.writeStringList(picExtra);
        dest.writeParcelable(hospital, flags);
        dest.writeInt(status);
        dest.writeLong(createTime);
        dest.writeParcelable(country, flags);
        dest.writeInt(orderNum);
        dest.writeInt(favoriteNum);
        dest.writeInt(isFav);
    }

    /**
     * Post uses this creator to rebuild its product list from a parcel.
     */
    public static final Creator<Product> CREATOR = new Creator<Product>() {
        @Override
        public Product createFromParcel(Parcel in) {
            return new Product(in);
        }

        @Override
        public Product[] newArray(int size) {
            return new Product[size];
        }
    };
}
