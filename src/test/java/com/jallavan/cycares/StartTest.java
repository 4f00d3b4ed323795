/*
 * Checks how the app starts. On a fresh app, the launcher leads to three welcome pages, the start
 * button leads to the main screen, and each tab then shows the server's seeded data. Logging in
 * from the profile tab must end with the user's name on that tab. Once the current version has
 * been recorded, launching must go straight to the main screen instead.
 */
package com.jallavan.cycares;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.widget.EditText;

import org.junit.Test;

public class StartTest extends ServerTest {

    @Test
    public void firstRunWelcomesThenEveryTabShowsTheServersData() throws Exception {
        // The launcher moves on by itself, so the next started screen is awaited for up to 5 s.
        Activity welcome = AppDriver.next(AppDriver.launch(), 5000);
        assertSame(WelcomeActivity.class, welcome.getClass());
        ViewPager pages = (ViewPager) welcome.findViewById(R.id.vp_welcome_page);
        assertEquals(3, pages.getAdapter().getCount());
        // Page 2 is the last of the three, where the start button is tapped.
        pages.setCurrentItem(2, false);
        AppDriver.click(welcome, R.id.iv_welcome_startup);
        Activity main = AppDriver.next(welcome, 1000);
        assertSame(MainActivity.class, main.getClass());

        // the service tab comes first
        assertTrue(AppDriver.waitForText(main, R.id.tv_listitem_card_title_1, "肿瘤专项1"));
        AppDriver.click(main, R.id.ll_main_tabitem_news);
        assertTrue(AppDriver.waitForText(main, R.id.tv_listitem_news_title, "健康资讯1"));
        AppDriver.click(main, R.id.ll_main_tabitem_bbs);
        assertTrue(AppDriver.waitForText(main, R.id.tv_post_title, "求助：美容问题4"));

        // the profile shows the user once logged in
        AppDriver.click(main, R.id.ll_main_tabitem_profile);
        AppDriver.click(main, R.id.btn_login_gologin);
        Activity login = AppDriver.next(main, 1000);
        ((EditText) login.findViewById(R.id.et_login_username)).setText("13800000000");
        ((EditText) login.findViewById(R.id.et_login_password)).setText("123456");
        AppDriver.click(login, R.id.et_login_tologin);
        assertTrue(AppDriver.waitFor(login::isFinishing, 10000));
        // returnTo resumes the main screen after the login screen finishes, so the profile tab can
        // show the new session.
        AppDriver.returnTo(main, login);
        assertTrue(AppDriver.waitForText(main, R.id.tv_profile_name, "张三"));
    }

    @Test
    public void aLaterRunGoesStraightToMain() throws Exception {
        // Recording the current version code marks the app as run before, which is what routes the
        // launcher to the main screen.
        com.jallavan.cycares.common.AppSession.updateVersionCode();
        assertSame(MainActivity.class, AppDriver.next(AppDriver.launch(), 5000).getClass());
    }
}
