/*
 * Covers the profile photo path from start to finish. A picture chosen through the photo dialog is
 * cropped in CropImageActivity, and its new avatar url is checked both in AppSession and in the
 * server's userInfo answer. After the server's upload tokens expire, a second upload is refused
 * and the avatar stays as it was. The second test installs a media-store provider that finds no
 * rows, to see the not-found toast. It also rebuilds the profile screen from saved state while the
 * camera is out, to check that the camera's output path survives.
 */
package com.jallavan.cycares;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;

import com.jallavan.avatarpick.CropImageActivity;
import com.jallavan.cycares.common.AppSession;
import com.jallavan.cycares.profile.UserInfoSetActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;

public class AvatarTest extends ServerTest {

    @Test
    public void aPickedPhotoIsCroppedUploadedAndBecomesTheAvatar() throws Exception {
        logIn();
        Activity info = open(UserInfoSetActivity.class);
        // A real 300 by 200 PNG in the cache dir; pickFromGallery passes its file uri back as the
        // gallery's answer, so the crop screen has an image to decode.
        File photo = new File(info.getCacheDir(), "me.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        pickAndCrop(info, photo);

        // The session avatar is polled, because upload and update finish only after the crop
        // screen has returned; it must become a url under the server's /upload/g_ path.
        assertTrue(AppDriver.waitFor(() -> AppSession.getLoginUser().getAvatar().startsWith(server.url() + "/upload/g_"), 10000));
        String avatar = new JSONObject(get("/Api/Android/User/userInfo?token=" + AppSession.getAccessToken()))
                .getJSONObject("result").getString("avatar");
        assertEquals(AppSession.getLoginUser().getAvatar(), avatar);
        // Stripping the server url leaves only the path, which get fetches to prove the uploaded
        // file is served.
        assertTrue(get(avatar.substring(server.url().length())).length() > 0);

        // an upload refused once its token has expired leaves the avatar as it was
        server.expireUploadTokens();
        pickAndCrop(info, photo);
        assertTrue(AppDriver.waitFor(() -> info.getString(R.string.upload_failed).equals(ShadowToast.getTextOfLatestToast()), 10000));
        // The refused upload changes neither the session's avatar nor the one the server reports.
        assertEquals(avatar, AppSession.getLoginUser().getAvatar());
        assertEquals(avatar, new JSONObject(get("/Api/Android/User/userInfo?token=" + AppSession.getAccessToken()))
                .getJSONObject("result").getString("avatar"));
    }

    /** Picks the photo from the gallery, crops it and hands the crop back to the profile screen. */
    private static void pickAndCrop(Activity info, File photo) throws Exception {
        AppDriver.clickText(info, R.string.user_info_photo);
        AppDriver.pickFromGallery(info, Uri.fromFile(photo));

        // next gives the profile screen 1000 ms to start the crop screen after the gallery answer.
        Activity crop = AppDriver.next(info, 1000);
        assertSame(CropImageActivity.class, crop.getClass());
        // Waits until the crop view's highlightViews list is no longer empty before tapping save.
        assertTrue(AppDriver.waitFor(() -> !((com.jallavan.avatarpick.CropImageView) crop.findViewById(R.id.gl_modify_avatar_image))
                .highlightViews.isEmpty(), 10000));
        AppDriver.click(crop, R.id.gl_modify_avatar_save);
        // Save must have set RESULT_OK, which returnTo then hands back to the profile screen.
        assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());
        AppDriver.returnTo(info, crop);
    }

    /** A media store that finds no row for a picture picked, and names a scanned file by itself. */
    public static class EmptyMediaStore extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Columns as asked but no rows, so any lookup of the picked content uri finds nothing.
            return new MatrixCursor(projection);
        }

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return out;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void aPictureTheGalleryLostIsToldAndAPhotoTakenOutlivesTheProcess() throws Exception {
        logIn();
        // Registers the empty provider under the media store authority, so the content uri picked
        // next resolves to no row.
        Robolectric.buildContentProvider(EmptyMediaStore.class).create(MediaStore.AUTHORITY);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Built directly rather than through AppDriver.start, because the test keeps the
        // controller to save state and destroy the screen itself.
        ActivityController<UserInfoSetActivity> screen = Robolectric.buildActivity(UserInfoSetActivity.class).setup();
        Activity info = screen.get();
        AppDriver.clickText(info, R.string.user_info_photo);
        AppDriver.pickFromGallery(info, Uri.parse("content://media/external/images/media/7"));
        assertEquals(info.getString(R.string.change_user_info_can_not_find_img), ShadowToast.getTextOfLatestToast());

        AppDriver.clickText(info, R.string.user_info_photo);
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_photo_pick_camera).performClick();
        Intent camera = shadowOf(info).getNextStartedActivityForResult().intent;
        // The file path the camera was told to write to; the restored screen must pass this same
        // path on.
        String photo = ((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath();
        // the system ends the process while the camera is in front, then brings the screen back
        Bundle state = new Bundle();
        screen.saveInstanceState(state).pause().stop().destroy();
        // capturedImageName is static, so it would outlive the destroy in this JVM; clearing it
        // leaves the restored screen with only its saved instance state, as after a real process
        // end.
        Field name = UserInfoSetActivity.class.getDeclaredField("capturedImageName");
        name.setAccessible(true);
        name.set(null, "");
        Activity restored = Robolectric.buildActivity(UserInfoSetActivity.class).setup(state).get();
        // The camera answers RESULT_OK with no data intent, its output having gone to the
        // EXTRA_OUTPUT uri.
        shadowOf(restored).receiveResult(camera, Activity.RESULT_OK, null);
        assertEquals(photo, shadowOf(restored).getNextStartedActivityForResult().intent.getStringExtra("path"));
    }
}
