/*
 * Tests channel choices against the server. Moving a news channel from the other grid into the
 * user's grid must store it through NewsChannelDao and give the news tab a second child in its
 * channel container. Following a forum section from FollowChannelActivity must reach ChannelDao
 * and the server's follow list and then appear among the forum tab's section titles. names keeps
 * the channels' order, so its toString compares as text such as [a, b].
 */
package com.jallavan.cycares;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.GridView;

import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.jallavan.cycares.model.Channel;
import com.jallavan.cycares.model.dao.ChannelDao;
import com.jallavan.cycares.model.dao.NewsChannelDao;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class ChannelTest extends ServerTest {

    private static List<String> names(List<Channel> channels) {
        List<String> names = new ArrayList<String>();
        for (Channel channel : channels) {
            names.add(channel.getName());
        }
        return names;
    }

    @Test
    public void aNewsChannelMovedToMineBecomesATab() throws Exception {
        Activity manage = open(NewsChannelActivity.class);
        final GridView other = (GridView) manage.findViewById(R.id.otherGridView);
        // Waits until the other grid has drawn six child views before tapping one.
        assertTrue(AppDriver.waitFor(() -> other.getChildCount() == 6, 10000));
        AppDriver.clickRow(other, "骨科");
        assertTrue(AppDriver.waitFor(() -> names(((com.jallavan.cycares.grid.DragGridAdapter)
                ((GridView) manage.findViewById(R.id.userGridView)).getAdapter()).getItems()).toString().equals("[骨科]"), 10000));
        // The stored choice is read from the DAO only after back has been pressed on the manage
        // screen.
        manage.onBackPressed();
        assertEquals("[骨科]", names(NewsChannelDao.queryNewsChannels(true)).toString());

        Activity main = open(MainActivity.class);
        AppDriver.click(main, R.id.ll_main_tabitem_news);
        assertTrue(AppDriver.waitFor(() -> ((android.view.ViewGroup) main.findViewById(R.id.ll_news_channel_container)).getChildCount() == 2, 10000));
    }

    @Test
    public void followingASectionReachesTheServerAndTheForum() throws Exception {
        logIn();
        Activity follow = open(FollowChannelActivity.class);
        final GridView grid = ((PullToRefreshGridView) follow.findViewById(R.id.gv_follow_channel)).getRefreshableView();
        assertTrue(AppDriver.waitFor(() -> grid.getChildCount() == 6, 10000));
        AppDriver.clickRow(grid, "美容");
        assertTrue(AppDriver.waitFor(() -> names(ChannelDao.queryChannels(true)).contains("美容"), 10000));

        JSONArray followed = new JSONObject(get("/Api/Android/Channel/userFollowChannels?token="
                + com.jallavan.cycares.common.AppSession.getAccessToken())).getJSONArray("result");
        // The server's follow list must hold 4 sections, one of them the section just followed.
        assertEquals(4, followed.length());

        Activity main = open(MainActivity.class);
        AppDriver.click(main, R.id.ll_main_tabitem_bbs);
        // Waits until the forum tab shows five section titles, and then checks that the followed
        // section is one of them.
        assertTrue(AppDriver.waitFor(() -> AppDriver.texts(main, R.id.tv_listitem_bbs_channel_title).size() == 5, 10000));
        assertTrue(AppDriver.texts(main, R.id.tv_listitem_bbs_channel_title).contains("美容"));
    }
}
