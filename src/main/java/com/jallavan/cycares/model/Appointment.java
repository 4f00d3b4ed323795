/*
 * A plain holder for one appointment: who booked it (userId, name, mobile), its type, amount and
 * status, when it was created, when the visit is, and the Doctor it is with. It has a no-argument
 * constructor and a getter and setter per field, with no checks. Unset numbers read as 0, and
 * unset strings and the doctor read as null.
 */
package com.jallavan.cycares.model;

public class Appointment {

    private int id;
    private int userId;
    private String name;
    private String mobile;
    private int type;
    private float amount;
    /**
     * Both times are plain longs, with no unit or zone handling in this class.
     */
    private long createTime;
    private long visitTime;
    private int status;
    /**
     * getDoctor returns this same Doctor object, so changes made through it show in this
     * appointment.
     */
    private Doctor doctor;

    public Appointment() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public float getAmount() {
        return amount;
    }

    public void setAmount(float amount) {
        this.amount = amount;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public long getVisitTime() {
        return visitTime;
    }

    public void setVisitTime(long visitTime) {
        this.visitTime = visitTime;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public Doctor getDoctor() {
        return doctor;
    }

    public void setDoctor(Doctor doctor) {
        this.doctor = doctor;
    }
}
