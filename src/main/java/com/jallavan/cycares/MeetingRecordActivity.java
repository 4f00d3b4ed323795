/*
 * Displays the meeting record screen by inflating its layout; it holds no other logic.
 */
package com.jallavan.cycares;

import android.os.Bundle;

public class MeetingRecordActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_meeting_record);
    }
}
