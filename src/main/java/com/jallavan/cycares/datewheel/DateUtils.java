/*
 * Checks whether a date string fits a SimpleDateFormat pattern.
 */
package com.jallavan.cycares.datewheel;

import java.text.ParseException;
import java.text.SimpleDateFormat;

public class DateUtils {

    /**
     * True when the text is a real date in the pattern: 2015.02.30 is not.
     */
    public static boolean isValidDate(String text, String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        // Without this, out-of-range days or months roll over into a later date and pass the
        // check.
        format.setLenient(false);
        try {
            format.parse(text);
            return true;
        } catch (ParseException e) {
            return false;
        }
    }
}
