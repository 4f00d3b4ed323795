/*
 * Stand-in for the Umeng update service's answer (see UmengUpdateAgent).
 */
package com.umeng.update;

public class UpdateResponse {

    public final boolean hasUpdate;

    public UpdateResponse(boolean hasUpdate) {
        this.hasUpdate = hasUpdate;
    }
}
