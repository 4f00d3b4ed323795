/*
 * Tests news screens against the server. A logged-in reader opens an article from the news tab,
 * adds a comment and replies to an existing comment, and both must appear in the server's comment
 * list. A banner tap must open the article it points to, and favouriting there while logged out
 * must start LoginActivity. Unfavouriting from the favourites list must drop that row once the
 * detail screen returns.
 */
package com.jallavan.cycares;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.jallavan.cycares.profile.CollectionNewsActivity;

import org.json.JSONObject;
import org.junit.Test;


public class NewsTest extends ServerTest {

    @Test
    public void aReaderCommentsOnAnArticleAndRepliesToAComment() throws Exception {
        logIn();
        Activity main = open(MainActivity.class);
        AppDriver.click(main, R.id.ll_main_tabitem_news);
        assertTrue(AppDriver.waitForText(main, R.id.tv_listitem_news_title, "健康资讯1"));
        // The list is the ListView inside the pull-to-refresh wrapper, so clickRow can find the
        // row showing that title.
        AppDriver.clickRow(AppDriver.list(main, R.id.lv_news_container), "健康资讯1");
        Activity detail = AppDriver.next(main, 1000);
        assertSame(NewsDetailActivity.class, detail.getClass());
        assertTrue(AppDriver.waitForText(detail, R.id.tv_listitem_comment_title, "评论22"));

        // The comment button wrapper is tapped before typing into the send field.
        AppDriver.click(detail, R.id.ll_news_detail_comment_btn_wrapper);
        type(detail, R.id.et_news_detail_send_content, "写得好");
        AppDriver.click(detail, R.id.tv_news_detail_send);
        assertTrue(AppDriver.waitForText(detail, R.id.tv_listitem_comment_title, "写得好"));

        // Every row's reply view has the same id, so the one to tap is chosen by the Comment held
        // in its tag.
        for (android.view.View reply : AppDriver.views(detail, R.id.tv_listitem_comment_reply)) {
            if (reply.getTag() instanceof com.jallavan.cycares.model.Comment
                    && ((com.jallavan.cycares.model.Comment) reply.getTag()).getContent().equals("评论22")) {
                reply.performClick();
            }
        }
        type(detail, R.id.et_news_detail_send_content, "同意");
        AppDriver.click(detail, R.id.tv_news_detail_send);
        assertTrue(AppDriver.waitFor(() -> AppDriver.shows(detail, "张三：同意"), 10000));

        // On the server, the new comment must be first for news 1, and the reply must be first in
        // the reply_list of the second comment.
        JSONObject comments = new JSONObject(get("/Api/Android/News/comments?news_id=1"));
        assertEquals("写得好", comments.getJSONArray("result").getJSONObject(0).getString("content"));
        assertEquals("同意", comments.getJSONArray("result").getJSONObject(1).getJSONArray("reply_list").getJSONObject(0).getString("content"));
    }

    @Test
    public void aBannerOpensItsTargetAndFavouritingNeedsALogin() throws Exception {
        Activity main = open(MainActivity.class);
        AppDriver.click(main, R.id.ll_main_tabitem_news);
        assertTrue(AppDriver.waitForText(main, R.id.tv_news_banner_title, "活动1"));
        android.support.v4.view.ViewPager banners = (android.support.v4.view.ViewPager) main.findViewById(R.id.vp_news_banner);
        banners.getChildAt(0).performClick();
        // The banner's start is read from the application's shadow rather than the activity's, and
        // AppDriver.start builds that screen.
        Activity detail = AppDriver.start(org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertSame(NewsDetailActivity.class, detail.getClass());
        assertTrue(AppDriver.waitForText(detail, R.id.tv_news_detail_title, "健康资讯1"));

        AppDriver.click(detail, R.id.tv_title_fav);
        assertSame(LoginActivity.class, AppDriver.next(detail, 1000).getClass());
    }

    @Test
    public void unfavouritingFromTheFavouritesTakesTheRowOut() throws Exception {
        logIn();
        Activity favourites = open(CollectionNewsActivity.class);
        assertTrue(AppDriver.waitForText(favourites, R.id.tv_listitem_news_title, "健康资讯3"));
        AppDriver.clickRow(AppDriver.list(favourites, R.id.gv_collection_news), "健康资讯3");
        final Activity detail = AppDriver.next(favourites, 1000);
        // tv_title_fav being selected shows that the article is already a favourite when the
        // screen opens.
        assertTrue(AppDriver.waitFor(() -> detail.findViewById(R.id.tv_title_fav).isSelected(), 10000));

        AppDriver.click(detail, R.id.tv_title_fav);
        assertTrue(AppDriver.waitFor(() -> !detail.findViewById(R.id.tv_title_fav).isSelected(), 10000));
        // finish is called before returnTo, so the favourites screen resumes after the detail
        // screen has closed.
        detail.finish();
        AppDriver.returnTo(favourites, detail);
        assertTrue(AppDriver.texts(favourites, R.id.tv_listitem_news_title).contains("健康资讯2"));
        assertTrue(!AppDriver.texts(favourites, R.id.tv_listitem_news_title).contains("健康资讯3"));
        assertEquals(2, AppDriver.list(favourites, R.id.gv_collection_news).getAdapter().getCount() - 2);
    }
}
