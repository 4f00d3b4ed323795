/*
 * Checks the two kinds of state AppSession keeps between calls: the last recorded version code,
 * and the login, which is a token plus a stored user. Both tests rely on TestApp.reset() leaving
 * neither behind, so each test starts logged out and with its version unrecorded.
 */
package com.jallavan.cycares.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.jallavan.cycares.TestApp;
import com.jallavan.cycares.model.User;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppSessionTest {

    @Before
    public void setUp() throws Exception {
        TestApp.reset();
    }

    @Test
    public void aVersionCountsAsNewUntilItIsRecorded() {
        assertTrue(AppSession.isVersionChanged());
        // Recording the version is expected to report true. From then on isVersionChanged gives
        // false for the same build.
        assertTrue(AppSession.updateVersionCode());
        assertFalse(AppSession.isVersionChanged());
        assertEquals("1.0.41", AppSession.getVersionName());
    }

    @Test
    public void aStoredTokenIsALoginUntilLogout() {
        assertFalse(AppSession.isLoggedIn());
        assertNull(AppSession.getLoginUser());

        User user = new User();
        user.setId(3);
        user.setNickname("Zhang");
        AppSession.setAccessToken("t0k");
        AppSession.saveLoginUser(user);
        assertTrue(AppSession.isLoggedIn());
        assertEquals("Zhang", AppSession.getLoginUser().getNickname());

        // logout must clear the token and the stored user together, so isLoggedIn and getLoginUser
        // are both checked afterwards.
        AppSession.logout();
        assertFalse(AppSession.isLoggedIn());
        assertNull(AppSession.getLoginUser());
    }
}
