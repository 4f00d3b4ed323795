/*
 * A plain holder for one banner: a title, separate web and mobile picture addresses, a linked
 * Channel, a target string with its targetType, and fields for creation, update, operator and
 * display order. It has a no-argument constructor and one getter and setter per field, with no
 * checks or derived values.
 */
package com.jallavan.cycares.model;

public class Banner {

    private int id;
    private String title;
    /**
     * Both picture addresses are kept. Nothing in this class picks one, unlike News.getTitle,
     * which falls back between its two titles.
     */
    private String picWeb;
    private String picMobile;
    private int type;
    /**
     * getChannel returns the stored Channel itself, so edits made through it change this banner's
     * channel.
     */
    private Channel channel;
    /**
     * target and targetType are stored independently; no check ties a target to a type.
     */
    private String target;
    private int targetType;
    private long createTime;
    private long updateTime;
    private int operatorId;
    /**
     * orderNum is kept as given; this class does not sort or compare banners.
     */
    private int orderNum;

    public Banner() {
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

    public String getPicWeb() {
        return picWeb;
    }

    public void setPicWeb(String picWeb) {
        this.picWeb = picWeb;
    }

    public String getPicMobile() {
        return picMobile;
    }

    public void setPicMobile(String picMobile) {
        this.picMobile = picMobile;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public Channel getChannel() {
        return channel;
    }

    public void setChannel(Channel channel) {
        this.channel = channel;
    }

    public String getTarget() {
        return target;
    }

    public void setTarget(String target) {
        this.target = target;
    }

    public int getTargetType() {
        return targetType;
    }

    public void setTargetType(int targetType) {
        this.targetType = targetType;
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

    public int getOperatorId() {
        return operatorId;
    }

    public void setOperatorId(int operatorId) {
        this.operatorId = operatorId;
    }

    public int getOrderNum() {
        return orderNum;
    }

    public void setOrderNum(int orderNum) {
        this.orderNum = orderNum;
    }
}
