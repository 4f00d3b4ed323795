/*
 * Holds one order — its number, times, amount, payment type and status, a tn string, and the User
 * and Product it belongs to — and carries it through Android's Parcel. writeToParcel writes twelve
 * values in a fixed order, nesting user and product through writeParcelable. The protected
 * constructor, reached through CREATOR, reads them back in the same order.
 */
package com.jallavan.cycares.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Order implements Parcelable {

    private int id;
    /**
     * orderNum here is a String, unlike the int orderNum on the other models.
     */
    private String orderNum;
    private long orderTime;
    /**
     * payAmount goes through writeFloat and readFloat, so the same float value comes back after
     * the parcel.
     */
    private float payAmount;
    private int payType;
    private int status;
    private String tn;
    /**
     * payTime, refundTime and cancelTime are plain longs that stay 0 until set.
     */
    private long payTime;
    private long refundTime;
    private long cancelTime;
    private User user;
    private Product product;

    public Order() {
    }

    /**
     * Reads follow writeToParcel: int, String, long, float, two ints, String, three longs, then
     * User and Product.
     */
    protected Order(Parcel in) {
        id = in.readInt();
        orderNum = in.readString();
        orderTime = in.readLong();
        payAmount = in.readFloat();
        payType = in.readInt();
        status = in.readInt();
        tn = in.readString();
        payTime = in.readLong();
        refundTime = in.readLong();
        cancelTime = in.readLong();
        // User and Product are rebuilt through their own creators, found via their class loaders.
        // A null written for either comes back as null.
        user = in.readParcelable(User.class.getClassLoader());
        product = in.readParcelable(Product.class.getClassLoader());
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getOrderNum() {
        return orderNum;
    }

    public void setOrderNum(String orderNum) {
        this.orderNum = orderNum;
    }

    public long getOrderTime() {
        return orderTime;
    }

    public void setOrderTime(long orderTime) {
        this.orderTime = orderTime;
    }

    public float getPayAmount() {
        return payAmount;
    }

    public void setPayAmount(float payAmount) {
        this.payAmount = payAmount;
    }

    public int getPayType() {
        return payType;
    }

    public void setPayType(int payType) {
        this.payType = payType;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getTn() {
        return tn;
    }

    public void setTn(String tn) {
        this.tn = tn;
    }

    public long getPayTime() {
        return payTime;
    }

    public void setPayTime(long payTime) {
        this.payTime = payTime;
    }

    public long getRefundTime() {
        return refundTime;
    }

    public void setRefundTime(long refundTime) {
        this.refundTime = refundTime;
    }

    public long getCancelTime() {
        return cancelTime;
    }

    public void setCancelTime(long cancelTime) {
        this.cancelTime = cancelTime;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public Product getProduct() {
        return product;
    }

    public void setProduct(Product product) {
        this.product = product;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(orderNum);
        dest.writeLong(orderTime);
        dest.writeFloat(payAmount);
        dest.writeInt(payType);
        dest.writeInt(status);
        dest.writeString(tn);
        dest.writeLong(payTime);
        dest.writeLong(refundTime);
        dest.writeLong(cancelTime);
        // writeParcelable takes a Parcelable, so User and Product must implement it for this class
        // to compile.
        dest.writeParcelable(user, flags);
        dest.writeParcelable(product, flags);
    }

    public static final Creator<Order> CREATOR = new Creator<Order>() {
        @Override
        public Order createFromParcel(Parcel in) {
            return new Order(in);
        }

        @Override
        public Order[] newArray(int size) {
            return new Order[size];
        }
    };
}
