/*
 * Static helpers for share links, wrapping HTML into a page, and plain format checks on phone and
 * identity numbers.
 */
package com.jallavan.cycares.helper;

public class HtmlUtil {

    /**
     * The public page of an item, by the favourite types: 1 doctor, 2 hospital, 3 post, 4 news,
     * 5 product.
     */
    public static String getShareUrl(int type, int id) {
        // The type goes into the path as given, without a check; type 4 and id 17 end in "/4/17".
        return "http://api.example/share/" + type + "/" + id;
    }

    /**
     * A whole page around an HTML fragment, with images fitted to the screen width.
     */
    public static String wrapHtml(String body) {
        return "<html><head><meta charset=\"utf-8\"/>"
                + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\"/>"
                + "<style>img{max-width:100%;height:auto;}</style></head><body>"
                + (body == null ? "" : body) + "</body></html>";
    }

    /**
     * An 11-digit mainland mobile number.
     */
    public static boolean isMobile(String text) {
        // matches covers the whole text, so spaces or a leading country code fail.
        return text != null && text.matches("1\\d{10}");
    }

    /**
     * A 15-digit or 18-digit resident identity card number.
     */
    public static boolean isIdCard(String text) {
        // Only the digit pattern is checked: 17 digits then a digit or X, with no checksum.
        return text != null && text.matches("\\d{15}|\\d{17}[\\dXx]");
    }
}
