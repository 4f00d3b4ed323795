/*
 * Stand-in for the BeeCloud payment SDK's result callback (see cn.beecloud.BCPay).
 */
package cn.beecloud.async;

public interface BCCallback {
    void done(BCResult result);
}
