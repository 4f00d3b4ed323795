package com.jallavan.cycares;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import com.jallavan.avatarpick.CropImageActivity;
import com.jallavan.cycares.common.AppSession;
import com.jallavan.cycares.profile.UserInfoSetActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

public class AvatarTest extends ServerTest {

    @Test
    public void aPickedPhotoIsCroppedUploadedAndBecomesTheAvatar() throws Exception {
        logIn();
        Activity info = open(UserInfoSetActivity.class);
        File photo = new File(info.getCacheDir(), "me.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        AppDriver.clickText(info, R.string.user_info_photo);
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_photo_pick_gallery).performClick();
        Intent pick = shadowOf(info).getNextStartedActivityForResult().intent;
        shadowOf(info).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));

        Activity crop = AppDriver.next(info, 1000);
        assertSame(CropImageActivity.class, crop.getClass());
        assertTrue(AppDriver.waitFor(() -> !((com.jallavan.avatarpick.CropImageView) crop.findViewById(R.id.gl_modify_avatar_image))
                .highlightViews.isEmpty(), 10000));
        AppDriver.click(crop, R.id.gl_modify_avatar_save);
        assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());
        AppDriver.returnTo(info, crop);

        assertTrue(AppDriver.waitFor(() -> AppSession.getLoginUser().getAvatar().startsWith(server.url() + "/upload/g_"), 10000));
        String avatar = new JSONObject(get("/Api/Android/User/userInfo?token=" + AppSession.getAccessToken()))
                .getJSONObject("result").getString("avatar");
        assertEquals(AppSession.getLoginUser().getAvatar(), avatar);
        assertTrue(get(avatar.substring(server.url().length())).length() > 0);
    }
}
