/*
 * Drives forum screens and checks each result against the server's JSON. Posting while logged out
 * goes through LoginActivity and then returns to finish the post. Tapping a reply makes the next
 * comment address that member. A member picks a section, changes the channel, adds, replaces and
 * fails to upload photos, then posts. The post's pic field must name exactly one uploaded file.
 * shownUploads reads the image loader's memory cache to count uploaded photos that thumbnails have
 * shown.
 */
package com.jallavan.cycares;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.GridView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

public class ForumTest extends ServerTest {

    @Test
    public void postingWhileLoggedOutLogsInFirstThenPosts() throws Exception {
        // Started directly and without logging in, with channel id 2 in the extra.
        Intent compose = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), PostActivity.class)
                .putExtra(PostActivity.EXTRA_CHANNEL_ID, 2);
        Activity post = AppDriver.start(compose);
        type(post, R.id.et_post_title, "第一次来");
        type(post, R.id.et_post_content, "请多关照");
        AppDriver.click(post, R.id.btn_post_submit);
        // Submitting while logged out must start LoginActivity instead of posting.
        Activity login = AppDriver.next(post, 1000);
        assertSame(LoginActivity.class, login.getClass());
        type(login, R.id.et_login_username, "13800000000");
        type(login, R.id.et_login_password, "123456");
        AppDriver.click(login, R.id.et_login_tologin);
        // The login screen finishes itself after a successful login; returnTo then resumes the
        // post screen, which must post and finish.
        assertTrue(AppDriver.waitFor(login::isFinishing, 10000));
        AppDriver.returnTo(post, login);
        assertTrue(AppDriver.waitFor(post::isFinishing, 10000));
        assertEquals("第一次来", new JSONObject(get("/Api/Android/Bbs/hotPosts?channel_id=2")).getJSONArray("result")
                .getJSONObject(0).getString("title"));
    }

    @Test
    public void aReplyToAnotherMembersReplyIsAddressedToThatMember() throws Exception {
        logIn();
        Activity detail = AppDriver.start(new Intent(org.robolectric.RuntimeEnvironment.getApplication(), PostsDetailActivity.class)
                .putExtra(PostsDetailActivity.POSTS_ID_EXTRA, 2));
        assertTrue(AppDriver.waitFor(() -> AppDriver.shows(detail, "李医生：回复8"), 10000));
        List<TextView> texts = new ArrayList<TextView>();
        AppDriver.collect(detail.getWindow().getDecorView(), TextView.class, texts);
        // Taps every TextView with that exact reply text, which makes its author the target of the
        // next reply.
        for (TextView text : texts) {
            if (text.getText().toString().equals("李医生：回复8")) {
                text.performClick();
            }
        }
        type(detail, R.id.et_news_detail_send_content, "谢谢");
        AppDriver.click(detail, R.id.tv_news_detail_send);
        assertTrue(AppDriver.waitFor(() -> AppDriver.shows(detail, "张三 回复 李医生：谢谢"), 10000));

        // Comment index 1 of post 2 must be comment 48, and the new reply, last in its reply_list,
        // must carry reply_dest_id 2.
        JSONObject answered = new JSONObject(get("/Api/Android/Bbs/comments?bbs_id=2")).getJSONArray("result").getJSONObject(1);
        assertEquals(48, answered.getInt("id"));
        JSONArray replies = answered.getJSONArray("reply_list");
        assertEquals(2, replies.getJSONObject(replies.length() - 1).getInt("reply_dest_id"));
    }

    @Test
    public void aMemberPostsWithAPhotoInASection() throws Exception {
        logIn();
        Activity main = open(MainActivity.class);
        AppDriver.click(main, R.id.ll_main_tabitem_bbs);
        assertTrue(AppDriver.waitForText(main, R.id.tv_listitem_bbs_channel_title, "体检"));
        GridView sections = (GridView) main.findViewById(R.id.gv_listitem_bbs_channel);
        AppDriver.clickRow(sections, "体检");
        Activity section = AppDriver.next(main, 1000);
        assertSame(BbsChannelActivity.class, section.getClass());
        assertTrue(AppDriver.waitForText(section, R.id.tv_post_title, "求助：体检问题3"));

        AppDriver.clickText(section, R.string.bbs_channel_post);
        Activity post = AppDriver.next(section, 1000);
        assertTrue(AppDriver.texts(post, R.id.tv_post_channel).contains("体检"));
        AppDriver.click(post, R.id.tv_post_channel);
        ((android.view.View) post.findViewById(R.id.tv_post_channel).getParent()).performClick();
        Activity choose = AppDriver.next(post, 1000);
        AppDriver.clickRow((android.widget.AbsListView) choose.findViewById(R.id.lv_choose_channel), "骨科");
        // Choosing a row ends the chooser, and returnTo hands its result back so the post screen
        // shows the new channel.
        AppDriver.returnTo(post, choose);
        assertTrue(AppDriver.texts(post, R.id.tv_post_channel).contains("骨科"));

        File photo = new File(post.getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            android.graphics.Bitmap.createBitmap(64, 48, android.graphics.Bitmap.Config.ARGB_8888)
                    .compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        android.widget.LinearLayout photos = (android.widget.LinearLayout) post.findViewById(R.id.linear_post_photo);
        // Child 0 of the photo row is tapped to add; after one pick the row must hold two
        // children, the second with its own click listener.
        photos.getChildAt(0).performClick();
        AppDriver.pickFromGallery(post, Uri.fromFile(photo));
        assertTrue(AppDriver.waitFor(() -> photos.getChildCount() == 2 && photos.getChildAt(1).hasOnClickListeners(), 10000));
        // the thumbnail's menu puts another photo in its place
        photos.getChildAt(1).performClick();
        AppDriver.pickFromGallery(post, Uri.fromFile(photo));
        // The first photo and the one that replaced it make two uploaded urls in the image cache.
        assertTrue(AppDriver.waitFor(() -> shownUploads() == 2, 10000));
        // a photo whose upload is refused, as once its token has expired, is told and not posted
        server.expireUploadTokens();
        photos.getChildAt(0).performClick();
        AppDriver.pickFromGallery(post, Uri.fromFile(photo));
        assertTrue(AppDriver.waitFor(() -> post.getString(R.string.upload_failed).equals(ShadowToast.getTextOfLatestToast()), 10000));

        type(post, R.id.et_post_title, "骨折康复经验");
        type(post, R.id.et_post_content, "术后三个月可以正常行走");
        AppDriver.click(post, R.id.btn_post_submit);
        assertTrue(AppDriver.waitFor(post::isFinishing, 10000));
        assertEquals(4002, shadowOf(post).getResultCode());

        JSONObject posted = new JSONObject(get("/Api/Android/Bbs/hotPosts?channel_id=6")).getJSONArray("result").getJSONObject(0);
        assertEquals("骨折康复经验", posted.getString("title"));
        String pic = posted.getString("pic");
        // The pic url must lie under /upload/android_1_ and contain no comma, so only one photo
        // reached the post.
        assertTrue(pic, pic.startsWith(server.url() + "/upload/android_1_") && !pic.contains(","));
        assertTrue(get(pic.substring(server.url().length())).length() > 0);
    }

    /** How many uploaded photos of this stand-in the thumbnails have shown. */
    private int shownUploads() {
        int shown = 0;
        // Counts memory cache keys that begin with the server's /upload/android_ url.
        for (String key : com.nostra13.universalimageloader.core.ImageLoader.getInstance().getMemoryCache().keys()) {
            shown += key.startsWith(server.url() + "/upload/android_") ? 1 : 0;
        }
        return shown;
    }
}
