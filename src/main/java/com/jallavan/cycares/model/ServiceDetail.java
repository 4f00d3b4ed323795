/*
 * A plain holder of a service's id, name and description, filled field by field by
 * ServiceDetailParser, and, unlike the models around it, not Parcelable.
 */
package com.jallavan.cycares.model;

public class ServiceDetail {

    private int id;
    private String name;
    private String desc;

    public ServiceDetail() {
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

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }
}
