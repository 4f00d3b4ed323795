/*
 * Holds one post as sent by the server, with its author, channel and linked products, and carries
 * it between Android components as a Parcel. The Parcel constructor reads the fields in exactly
 * the order that writeToParcel writes them. CREATOR is what the platform calls to rebuild a Post.
 * The nested User, Channel and Product objects travel through their own Parcelable code. The int
 * flags isTop, isElite and isFav are also read through boolean helpers. The cover image and the
 * category are worked out on demand from pic and channel rather than stored.
 */
package com.jallavan.cycares.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class Post implements Parcelable {

    private int id;
    private String title;
    private String caption;
    private String content;
    private User user;
    private String pic;
    private long createTime;
    private long updateTime;
    private String productRela;
    private int pv;
    private int vote;
    private int status;
    private String memo;
    private Channel channel;
    private int orderNum;
    private int isTop;
    private int isElite;
    private int isFav;
    private int commentCount;
    /**
     * Starts as an empty list, so a new Post can have products added without a null check; after
     * unparcelling it holds whatever createTypedArrayList returns.
     */
    private List<Product> products = new ArrayList<Product>();

    public Post() {
    }

    /**
     * Must read each field with the same type and in the same position as writeToParcel writes it;
     * adding, removing or reordering a field in only one of the two methods shifts every later
     * read and corrupts the rest of the object.
     */
    protected Post(Parcel in) {
        id = in.readInt();
        title = in.readString();
        caption = in.readString();
        content = in.readString();
        user = in.readParcelable(User.class.getClassLoader());
        pic = in.readString();
        createTime = in.readLong();
        updateTime = in.readLong();
        productRela = in.readString();
        pv = in.readInt();
        vote = in.readInt();
        status = in.readInt();
        memo = in.readString();
        channel = in.readParcelable(Channel.class.getClassLoader());
        orderNum = in.readInt();
        isTop = in.readInt();
        isElite = in.readInt();
        isFav = in.readInt();
        commentCount = in.readInt();
        // Pairs with writeTypedList in writeToParcel and rebuilds each element through
        // Product.CREATOR.
        products = in.createTypedArrayList(Product.CREATOR);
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

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public String getPic() {
        return pic;
    }

    public void setPic(String pic) {
        this.pic = pic;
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

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getMemo() {
        return memo;
    }

    public void setMemo(String memo) {
        this.memo = memo;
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

    public int getIsTop() {
        return isTop;
    }

    public void setIsTop(int isTop) {
        this.isTop = isTop;
    }

    public int getIsElite() {
        return isElite;
    }

    public void setIsElite(int isElite) {
        this.isElite = isElite;
    }

    public int getIsFav() {
        return isFav;
    }

    public void setIsFav(int isFav) {
        this.isFav = isFav;
    }

    public int getCommentCount() {
        return commentCount;
    }

    public void setCommentCount(int commentCount) {
        this.commentCount = commentCount;
    }

    public List<Product> getProducts() {
        return products;
    }

    public void setProducts(List<Product> products) {
        this.products = products;
    }

    /**
     * isTop, isElite and isFav treat only the value 1 as true; 0, 2, -1 or any other stored value
     * reads as false.
     */
    public boolean isTop() {
        return isTop == 1;
    }

    public boolean isElite() {
        return isElite == 1;
    }

    public boolean isFav() {
        return isFav == 1;
    }

    /**
     * The first of the comma-separated pictures, or null when there is none.
     */
    public String getCoverImage() {
        // For example, pic "a.jpg,b.jpg" gives "a.jpg", and a pic with no comma is returned whole.
        return TextUtils.isEmpty(pic) ? null : pic.split(",")[0];
    }

    /**
     * The name of the post's channel.
     */
    public String getCategory() {
        // Delegates to the channel, so a channel whose name is null also gives null.
        return channel == null ? null : channel.getName();
    }

    @Override
    public int describeContents() {
        // Returns 0 because the parcel carries no file descriptors.
        return 0;
    }

    /**
     * This order is the format the Parcel constructor reads back; flags are passed on so that the
     * nested user and channel are written under the same conditions as the post.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(title);
        dest.writeString(caption);
        dest.writeString(content);
        dest.writeParcelable(user, flags);
        dest.writeString(pic);
        dest.writeLong(createTime);
        dest.writeLong(updateTime);
        dest.writeString(productRela);
        dest.writeInt(pv);
        dest.writeInt(vote);
        dest.writeInt(status);
        dest.writeString(memo);
        dest.writeParcelable(channel, flags);
        dest.writeInt(orderNum);
        dest.writeInt(isTop);
        dest.writeInt(isElite);
        dest.writeInt(isFav);
        dest.writeInt(commentCount);
        dest.writeTypedList(products);
    }

    /**
     * The Parcelable mechanism looks up this static field by name to rebuild Posts; newArray only
     * allocates, leaving every slot null.
     */
    public static final Creator<Post> CREATOR = new Creator<Post>() {
        @Override
        public Post createFromParcel(Parcel in) {
            return new Post(in);
        }

        @Override
        public Post[] newArray(int size) {
            return new Post[size];
        }
    };
}
