/*
 * Holds one news article, its Channel and its related products, and carries them through Android's
 * Parcel. writeToParcel writes sixteen values in a fixed order, nesting the channel through
 * writeParcelable and the products as a typed list. The protected constructor, reached through
 * CREATOR, reads them back in the same order. getTitle picks a title for display, and isFav turns
 * the isFav int into a boolean.
 */
package com.jallavan.cycares.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class News implements Parcelable {

    private int id;
    private String titleWeb;
    private String titleMobile;
    private String pic;
    private String caption;
    private String content;
    private String source;
    private long createTime;
    private long updateTime;
    /**
     * productRela is a String kept apart from relaProducts; nothing in this class builds one from
     * the other.
     */
    private String productRela;
    private int pv;
    private int vote;
    private Channel channel;
    private int orderNum;
    private int isFav;
    /**
     * Starts as an empty list, so a News built with new News() never returns null here.
     * setRelaProducts(null) can still make it null.
     */
    private List<Product> relaProducts = new ArrayList<Product>();

    public News() {
    }

    /**
     * Every read mirrors a write in writeToParcel at the same position; a change on one side alone
     * shifts all later fields.
     */
    protected News(Parcel in) {
        id = in.readInt();
        titleWeb = in.readString();
        titleMobile = in.readString();
        pic = in.readString();
        caption = in.readString();
        content = in.readString();
        source = in.readString();
        createTime = in.readLong();
        updateTime = in.readLong();
        productRela = in.readString();
        pv = in.readInt();
        vote = in.readInt();
        // Channel's class loader lets readParcelable find Channel.CREATOR; a null channel comes
        // back null.
        channel = in.readParcelable(Channel.class.getClassLoader());
        orderNum = in.readInt();
        isFav = in.readInt();
        // Rebuilds each element with Product.CREATOR and replaces the initial empty list. When
        // null was written, this gives null, not an empty list.
        relaProducts = in.createTypedArrayList(Product.CREATOR);
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTitleWeb() {
        return titleWeb;
    }

    public void setTitleWeb(String titleWeb) {
        this.titleWeb = titleWeb;
    }

    public String getTitleMobile() {
        return titleMobile;
    }

    public void setTitleMobile(String titleMobile) {
        this.titleMobile = titleMobile;
    }

    public String getPic() {
        return pic;
    }

    public void setPic(String pic) {
        this.pic = pic;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public long getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
    }

    public String getProductRela() {
        return productRela;
    }

    public void setProductRela(String productRela) {
        this.productRela = productRela;
    }

    public int getPv() {
        return pv;
    }

    public void setPv(int pv) {
        this.pv = pv;
    }

    public int getVote() {
        return vote;
    }

    public void setVote(int vote) {
        this.vote = vote;
    }

    public Channel getChannel() {
        return channel;
    }

    public void setChannel(Channel channel) {
        this.channel = channel;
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

    public List<Product> getRelaProducts() {
        return relaProducts;
    }

    public void setRelaProducts(List<Product> relaProducts) {
        this.relaProducts = relaProducts;
    }

    /**
     * The mobile title, or the web title when the mobile one is empty.
     */
    public String getTitle() {
        // For titleMobile "" and titleWeb "Visit" it returns "Visit". When both are null it
        // returns null, and titleWeb itself is never checked.
        return TextUtils.isEmpty(titleMobile) ? titleWeb : titleMobile;
    }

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
        dest.writeString(titleWeb);
        dest.writeString(titleMobile);
        dest.writeString(pic);
        dest.writeString(caption);
        dest.writeString(content);
        dest.writeString(source);
        dest.writeLong(createTime);
        dest.writeLong(updateTime);
        dest.writeString(productRela);
        dest.writeInt(pv);
        dest.writeInt(vote);
        // Written with its class name so that readParcelable can find Channel.CREATOR on the way
        // back.
        dest.writeParcelable(channel, flags);
        dest.writeInt(orderNum);
        dest.writeInt(isFav);
        // Writes the element count, then each product through its own writeToParcel, so Product
        // must be Parcelable.
        dest.writeTypedList(relaProducts);
    }

    public static final Creator<News> CREATOR = new Creator<News>() {
        @Override
        public News createFromParcel(Parcel in) {
            return new News(in);
        }

        @Override
        public News[] newArray(int size) {
            return new News[size];
        }
    };
}
