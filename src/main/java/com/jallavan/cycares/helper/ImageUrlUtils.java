/*
 * Builds image addresses for fixed display sizes by adding a scaling query to a plain address.
 * Each public method picks a width and height and passes them to sized, which does the appending.
 */
package com.jallavan.cycares.helper;

import android.text.TextUtils;

/**
 * Image addresses at the size a view shows them: the image host scales on the query
 * imageView2/1/w/W/h/H. An empty address, or one with a query already, stays as it is.
 */
public class ImageUrlUtils {

    /**
     * Returns the address unchanged, with no size query.
     */
    public static String fullImageUrl(String url) {
        return url;
    }

    public static String coverImageUrl(String url) {
        return sized(url, 640, 360);
    }

    public static String bigImageUrl(String url) {
        return sized(url, 480, 480);
    }

    public static String mediumImageUrl(String url) {
        return sized(url, 320, 320);
    }

    public static String squareImageUrl(String url) {
        return sized(url, 200, 200);
    }

    private static String sized(String url, int width, int height) {
        if (TextUtils.isEmpty(url) || url.contains("?")) {
            return url;
        }
        // For example, "a.jpg" at 640 by 360 becomes "a.jpg?imageView2/1/w/640/h/360".
        return url + "?imageView2/1/w/" + width + "/h/" + height;
    }
}
