/*
 * Checks how the three DAOs store what the server sends. News channels are merged, so the user's
 * follows and order survive a sync. Forum channels and countries are replaced as a whole, and
 * logging out affects the stored forum channels. The channel() helper fills every field a sync
 * might copy.
 */
package com.jallavan.cycares.model.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.jallavan.cycares.TestApp;
import com.jallavan.cycares.common.AppSession;
import com.jallavan.cycares.model.Channel;
import com.jallavan.cycares.model.Country;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DaoTest {

    @Before
    public void setUp() throws Exception {
        TestApp.reset();
    }

    private static Channel channel(int id, String name, int orderNum, int isFollow) {
        Channel channel = new Channel();
        channel.setId(id);
        channel.setName(name);
        channel.setOrderNum(orderNum);
        channel.setIsFollow(isFollow);
        // The count is derived from the id (channel 2 gets 20) so that an assertion can tell which
        // record's count a query returned.
        channel.setCount(id * 10);
        return channel;
    }

    private static List<Integer> ids(List<Channel> channels) {
        Integer[] ids = new Integer[channels.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = channels.get(i).getId();
        }
        return Arrays.asList(ids);
    }

    @Test
    public void newsChannelSyncKeepsTheUsersChoiceAndDropsWhatTheServerDropped() {
        NewsChannelDao.syncNewsChannels(RuntimeEnvironment.getApplication(),
                Arrays.asList(channel(1, "a", 5, 1), channel(2, "b", 4, 0), channel(3, "c", 3, 0)));
        // new channels start unfollowed, whatever the server says
        assertTrue(NewsChannelDao.queryNewsChannels(true).isEmpty());

        // The user follows 3 first (order 0) and then 2 (order 1). After the next sync the
        // followed list is expected as 3 then 2, although the server sends order 9 for both.
        NewsChannelDao.updateFollowAndOrder(3, true, 0);
        NewsChannelDao.updateFollowAndOrder(2, true, 1);
        // This sync drops channel 1, renames 2 to b2 and adds 4. The merge must take the new name
        // while keeping the follow.
        NewsChannelDao.syncNewsChannels(RuntimeEnvironment.getApplication(),
                Arrays.asList(channel(2, "b2", 9, 0), channel(3, "c", 9, 0), channel(4, "d", 1, 0)));

        List<Channel> mine = NewsChannelDao.queryNewsChannels(true);
        assertEquals(Arrays.asList(3, 2), ids(mine));
        assertEquals("b2", mine.get(1).getName());
        assertEquals(20, mine.get(1).getCount());
        // Channel 4 arrived unfollowed, and channel 1 is gone from both lists.
        assertEquals(Collections.singletonList(4), ids(NewsChannelDao.queryNewsChannels(false)));
    }

    @Test
    public void forumChannelsAreReplacedWholeAndFollowedOnesFiltered() {
        ChannelDao.saveChannels(RuntimeEnvironment.getApplication(), Arrays.asList(channel(1, "a", 1, 1), channel(2, "b", 2, 0)));
        ChannelDao.saveChannels(RuntimeEnvironment.getApplication(), Arrays.asList(channel(3, "c", 1, 0), channel(4, "d", 1, 1)));
        // A null answer leaves the earlier set in place. The second save had already replaced
        // channels 1 and 2 with 3 and 4.
        ChannelDao.saveChannels(RuntimeEnvironment.getApplication(), null);
        assertEquals(Arrays.asList(4, 3), ids(ChannelDao.queryChannels(false)));
        // Unlike news channels, the follow flag the server sends is kept here: channel 4 arrived
        // with isFollow 1.
        assertEquals(Collections.singletonList(4), ids(ChannelDao.queryChannels(true)));

        assertTrue(ChannelDao.updateFollow(3, true));
        assertEquals(Arrays.asList(4, 3), ids(ChannelDao.queryChannels(true)));

        // the follows belong to the user who logs out
        AppSession.logout();
        assertTrue(ChannelDao.queryChannels(true).isEmpty());
        assertFalse(ChannelDao.hasChannel(1));
    }

    @Test
    public void countriesAreReplacedButAnEmptyOrMissingAnswerKeepsThem() {
        Country japan = new Country();
        japan.setId(2);
        japan.setName("日本");
        CountryDao.saveCountries(RuntimeEnvironment.getApplication(), Collections.singletonList(japan));
        // Neither an empty list nor null may wipe the stored countries; the country saved first
        // must still be there.
        CountryDao.saveCountries(RuntimeEnvironment.getApplication(), Collections.<Country>emptyList());
        CountryDao.saveCountries(RuntimeEnvironment.getApplication(), null);
        assertEquals("日本", CountryDao.queryCountries().get(0).getName());
    }
}
