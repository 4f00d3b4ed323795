/*
 * A name paired with a count held as a String, so the count is passed on as text and never used as
 * a number.
 */
package com.jallavan.cycares.model;

public class CategoryItem {

    private String name;
    private String count;

    public CategoryItem() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCount() {
        return count;
    }

    public void setCount(String count) {
        this.count = count;
    }
}
