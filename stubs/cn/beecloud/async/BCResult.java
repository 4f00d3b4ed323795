/*
 * Stand-in for the BeeCloud payment SDK's result type (see cn.beecloud.BCPay).
 */
package cn.beecloud.async;

public interface BCResult {
}
