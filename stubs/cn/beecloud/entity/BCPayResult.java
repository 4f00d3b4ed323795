/*
 * Stand-in for the BeeCloud payment SDK's payment result (see cn.beecloud.BCPay): the result, an
 * error text, and the bill id when a bill was made.
 */
package cn.beecloud.entity;

import cn.beecloud.async.BCResult;

public class BCPayResult implements BCResult {

    public static final String RESULT_SUCCESS = "SUCCESS";
    public static final String RESULT_FAIL = "FAIL";

    private final String result;
    private final String errMsg;
    private final String id;

    public BCPayResult(String result, String errMsg, String id) {
        this.result = result;
        this.errMsg = errMsg;
        this.id = id;
    }

    public String getResult() {
        return result;
    }

    public String getErrMsg() {
        return errMsg;
    }

    public String getId() {
        return id;
    }
}
