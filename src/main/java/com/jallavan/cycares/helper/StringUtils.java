/*
 * One static text check, used without an instance.
 */
package com.jallavan.cycares.helper;

public class StringUtils {

    /**
     * True for an http or https address.
     */
    public static boolean isUrl(String text) {
        return text != null && text.matches("(?i)https?://\\S+");
    }
}
