/*
 * Stand-in for the UnionPay payment plug-in helper (billing, not served): there is no plug-in to
 * install here, so installing always fails.
 */
package com.unionpay;

import android.content.Context;

public class UPPayAssistEx {

    /**
     * Whether the plug-in could be installed.
     */
    public static boolean installUPPayPlugin(Context context) {
        return false;
    }
}
