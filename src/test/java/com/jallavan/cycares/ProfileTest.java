/*
 * Exercises the profile area against the seeded server data. The cases are my forum pages, leaving
 * the main screen while its profile request is still pending, the partnership and join-us web
 * pages, the favourites count after favouriting a product, and a followed topic's contents.
 * Logging in comes first wherever the screen needs the user's session. Every wait is a poll
 * through AppDriver with a timeout in milliseconds.
 */
package com.jallavan.cycares;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;
import android.support.v4.view.ViewPager;

import com.jallavan.cycares.profile.CollectionActivity;
import com.handmark.pulltorefresh.library.PullToRefreshWebView;
import com.jallavan.cycares.profile.MyBbsActivity;
import com.jallavan.cycares.profile.MyCommentFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

public class ProfileTest extends ServerTest {

    @Test
    public void myForumListsMyPostsMyCommentsAndTheRepliesToMe() throws Exception {
        logIn();
        Activity mine = open(MyBbsActivity.class);
        assertTrue(AppDriver.waitForText(mine, R.id.tv_post_title, "求助：肿瘤问题1"));
        ViewPager pages = (ViewPager) mine.findViewById(R.id.pager);
        // Pager page 1 lists my comments and page 2 the replies to me.
        pages.setCurrentItem(1);
        assertTrue(AppDriver.waitForText(mine, R.id.tv_comment_item_content, "评论48"));
        // a comment whose post is gone shows no title or avatar left from the post its row showed
        android.widget.ListView comments = (android.widget.ListView) AppDriver.list(mine, R.id.pl_bbs_mycomment);
        ((MyCommentFragment.CommentItem) comments.getAdapter().getItem(1)).setPost(null);
        ((android.widget.BaseAdapter) ((android.widget.HeaderViewListAdapter) comments.getAdapter()).getWrappedAdapter()).notifyDataSetChanged();
        assertTrue(AppDriver.waitFor(() -> ((TextView) comments.getChildAt(1).findViewById(R.id.tv_post_title)).getText().length() == 0
                && !comments.getChildAt(1).findViewById(R.id.img_post_photo).isShown(), 2000));
        pages.setCurrentItem(2);
        assertTrue(AppDriver.waitForText(mine, R.id.tv_comment_reply_item_content, "回复"));
        assertTrue(AppDriver.waitForText(mine, R.id.tv_comment_reply_item_comment_content, "评论26"));
        // Tapping a reply row must open the post it belongs to.
        AppDriver.clickRow(AppDriver.list(mine, R.id.pl_bbs_reply), "回复");
        assertSame(PostsDetailActivity.class, AppDriver.next(mine, 1000).getClass());
    }

    @Test
    public void closingTheAppBeforeTheProfileAnswersLeavesNoCrash() throws Exception {
        logIn();
        // setup() takes the activity through create, start and resume. Clicking the profile tab
        // and running the pending fragment transactions makes the profile screen send its request
        // right away.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        main.get().findViewById(R.id.ll_main_tabitem_profile).performClick();
        main.get().getFragmentManager().executePendingTransactions();
        // The activity is destroyed before the reply can arrive. The 1 s wait lets the reply come
        // in, so any crash in handling it would fail this test.
        main.pause().stop().destroy();
        // the profile's request is answered after its screen has gone
        AppDriver.waitFor(() -> false, 1000);
    }

    @Test
    public void partnershipAndJoinUsShowTheServersPages() throws Exception {
        Activity main = open(MainActivity.class);
        AppDriver.click(main, R.id.ll_main_tabitem_profile);
        AppDriver.click(main, R.id.tv_partner);
        Activity partner = AppDriver.next(main, 1000);
        // The partner page is filled with loadDataWithBaseURL, so the shadow's last data is
        // searched for the welcome text. Join us instead loads the server's licence URL, which is
        // compared with the last loaded URL.
        ShadowWebView page = shadowOf(((PullToRefreshWebView) partner.findViewById(R.id.wv_partner)).getRefreshableView());
        assertTrue(AppDriver.waitFor(() -> page.getLastLoadDataWithBaseURL() != null
                && page.getLastLoadDataWithBaseURL().data.contains("欢迎医疗机构与我们合作"), 10000));

        // returnTo resumes the main screen after the partner page, so the profile tab's next item
        // can be clicked.
        AppDriver.returnTo(main, partner);
        AppDriver.click(main, R.id.tv_join_us);
        Activity joinUs = AppDriver.next(main, 1000);
        ShadowWebView link = shadowOf(((PullToRefreshWebView) joinUs.findViewById(R.id.wv_join_us)).getRefreshableView());
        assertTrue(AppDriver.waitFor(() -> (server.url() + "/Api/Android/Service/licence").equals(link.getLastLoadedUrl()), 10000));
    }

    @Test
    public void aFavouriteProductCountsAmongMyFavourites() throws Exception {
        logIn();
        Activity favourites = open(CollectionActivity.class);
        // The seeded user starts with 22 favourites. Favouriting product 25 must raise the count
        // to 23 after the list is refreshed.
        assertTrue(AppDriver.waitForText(favourites, R.id.tv_listitem_collection_count, "22"));
        Activity product = AppDriver.start(new Intent(RuntimeEnvironment.getApplication(), ProductDetailActivity.class)
                .putExtra(ProductDetailActivity.EXTRA_PRODUCT_ID, 25));
        assertTrue(AppDriver.waitForText(product, R.id.tv_product_detail_title, "专项25"));
        // The title's favourite view uses its selected state to mark a favourite. Product 25 must
        // start unselected and become selected once the server accepts the click.
        assertTrue(!product.findViewById(R.id.tv_title_fav).isSelected());
        AppDriver.click(product, R.id.tv_title_fav);
        assertTrue(AppDriver.waitFor(() -> product.findViewById(R.id.tv_title_fav).isSelected(), 10000));

        ((com.handmark.pulltorefresh.library.PullToRefreshListView) favourites.findViewById(R.id.lv_collection)).setRefreshing(true);
        assertTrue(AppDriver.waitForText(favourites, R.id.tv_listitem_collection_count, "23"));
        assertEquals("项目", AppDriver.texts(favourites, R.id.tv_listitem_collection_name).get(0));
    }

    @Test
    public void aFollowedTopicShowsItsNewsCasesHospitalsAndProducts() throws Exception {
        logIn();
        Activity service = open(ServiceCjylActivity.class);
        android.widget.GridView topics = (android.widget.GridView) service.findViewById(R.id.gv_service_cjyl_topic);
        // The grid must load its topics before a row can be tapped by its text.
        assertTrue(AppDriver.waitForText(service, R.id.tv_listitem_topic_title, "肿瘤"));
        AppDriver.clickRow(topics, "肿瘤");
        Activity topic = AppDriver.next(service, 1000);
        assertSame(TopicActivity.class, topic.getClass());
        assertTrue(AppDriver.waitForText(topic, R.id.tv_listitem_news_title, "健康资讯1"));
        assertTrue(AppDriver.waitForText(topic, R.id.tv_activity_title, "肿瘤"));
        // The topic page uses the same card title view for products and hospitals, so both waits
        // search the same id for different texts.
        assertTrue(AppDriver.waitForText(topic, R.id.tv_post_title, "求助：肿瘤问题1"));
        assertTrue(AppDriver.waitForText(topic, R.id.tv_listitem_card_title, "肿瘤专项1"));
        assertTrue(AppDriver.waitForText(topic, R.id.tv_listitem_card_title, "美国国际医院1"));
    }
}
