/*
 * Runs account flows end to end against the server that ServerTest provides: a failed login,
 * registration with an SMS code, a password reset, profile editing, a password change and logout.
 * Each test drives real activities through AppDriver, typing into fields and clicking by id or
 * string. It waits up to ten seconds for results that come later, such as toasts, finishing
 * activities or codes the server has issued. AppSession is then checked to confirm who, if anyone,
 * is logged in.
 */
package com.jallavan.cycares;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import com.jallavan.cycares.common.AppSession;
import com.jallavan.cycares.profile.PasswordSetActivity;
import com.jallavan.cycares.profile.UserInfoChangeActivity;
import com.jallavan.cycares.profile.UserInfoSetActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class AccountTest extends ServerTest {

    @Test
    public void aWrongPasswordIsToldAndLogsNobodyIn() throws Exception {
        Activity login = open(LoginActivity.class);
        type(login, R.id.et_login_username, "13800000000");
        type(login, R.id.et_login_password, "wrong");
        AppDriver.click(login, R.id.et_login_tologin);
        // The error toast arrives after a server reply, so it is polled for; the activity staying
        // open shows that the failed login did not close the screen.
        assertTrue(AppDriver.waitFor(() -> "手机号或密码错误".equals(String.valueOf(ShadowToast.getTextOfLatestToast())), 10000));
        assertFalse(AppSession.isLoggedIn());
        assertFalse(login.isFinishing());
    }

    @Test
    public void registeringWithTheSmsCodeLogsTheNewUserIn() throws Exception {
        Activity login = open(LoginActivity.class);
        AppDriver.clickText(login, R.string.login_register);
        Activity register = AppDriver.next(login, 1000);
        // This number has only ten digits, so the app rejects it before any request and the toast
        // is checked at once, without waiting.
        type(register, R.id.et_register_username, "1370000000");
        AppDriver.click(register, R.id.btn_register_get_valid_code);
        assertEquals(register.getString(R.string.please_input_sure_mobile), ShadowToast.getTextOfLatestToast());
        type(register, R.id.et_register_username, "13700000001");
        AppDriver.click(register, R.id.btn_register_get_valid_code);
        // Waits until the server has issued a code for this number, so the following steps can
        // read it.
        assertTrue(AppDriver.waitFor(() -> server.codeFor("13700000001") != null, 10000));

        // Picks a code certain to differ from the issued one: "000001" if the server sent
        // "000000", otherwise "000000".
        type(register, R.id.et_register_valid_code, "000000".equals(server.codeFor("13700000001")) ? "000001" : "000000");
        type(register, R.id.et_register_password, "pw1");
        type(register, R.id.et_register_repassword, "pw1");
        AppDriver.click(register, R.id.btn_register_commit);
        assertTrue(AppDriver.waitFor(() -> "验证码错误".equals(String.valueOf(ShadowToast.getTextOfLatestToast())), 10000));

        type(register, R.id.et_register_valid_code, server.codeFor("13700000001"));
        AppDriver.click(register, R.id.btn_register_commit);
        assertTrue(AppDriver.waitFor(register::isFinishing, 10000));
        // Once registration finishes, going back to the login screen is expected to close it as
        // well, which the next wait checks.
        AppDriver.returnTo(login, register);
        assertTrue(AppDriver.waitFor(login::isFinishing, 10000));
        // The expected nickname ends in 0001, the last four digits of the registered number.
        assertEquals("用户0001", AppSession.getLoginUser().getNickname());
    }

    @Test
    public void aForgottenPasswordIsResetWithTheSmsCode() throws Exception {
        Activity forget = open(ForgetPasswordActivity.class);
        type(forget, R.id.et_forget_pass_username, "13800000000");
        AppDriver.click(forget, R.id.btn_forget_pass_get_valid_code);
        assertTrue(AppDriver.waitFor(() -> server.codeFor("13800000000") != null, 10000));
        type(forget, R.id.et_forget_pass_valid_code, server.codeFor("13800000000"));
        type(forget, R.id.et_forget_pass_password, "new1");
        type(forget, R.id.et_forget_pass_repassword, "new1");
        AppDriver.clickText(forget, R.string.login_status_submit);
        assertTrue(AppDriver.waitFor(forget::isFinishing, 10000));

        // Logging in with the new password proves the reset reached the server.
        Activity login = open(LoginActivity.class);
        type(login, R.id.et_login_username, "13800000000");
        type(login, R.id.et_login_password, "new1");
        AppDriver.click(login, R.id.et_login_tologin);
        assertTrue(AppDriver.waitFor(AppSession::isLoggedIn, 10000));
    }

    @Test
    public void theProfileIsEditedAndThePasswordChangedThenTheUserLogsOut() throws Exception {
        logIn();
        Activity info = open(UserInfoSetActivity.class);
        // logIn is expected to have signed in the user whose name is "张三".
        assertEquals("张三", ((TextView) info.findViewById(R.id.tv_profile_set_name)).getText().toString());
        ((android.view.View) info.findViewById(R.id.tv_profile_set_name).getParent()).performClick();
        Activity change = AppDriver.next(info, 1000);
        assertSame(UserInfoChangeActivity.class, change.getClass());
        type(change, R.id.et_profile_change_input, "老张");
        AppDriver.clickText(change, R.string.common_save);
        assertTrue(AppDriver.waitFor(change::isFinishing, 10000));
        AppDriver.returnTo(info, change);
        // The session is updated by the time the change screen finishes, but the label may refresh
        // later, hence the waitForText.
        assertEquals("老张", AppSession.getLoginUser().getNickname());
        assertTrue(AppDriver.waitForText(info, R.id.tv_profile_set_name, "老张"));

        AppDriver.clickText(info, R.string.user_info_idcard);
        Activity idcard = AppDriver.next(info, 1000);
        type(idcard, R.id.et_profile_change_input, "12345");
        AppDriver.clickText(idcard, R.string.common_save);
        // A five-character id is rejected locally, so the toast is checked without waiting.
        assertEquals("身份证格式不正确", ShadowToast.getTextOfLatestToast());
        type(idcard, R.id.et_profile_change_input, "11010119900101123X");
        AppDriver.clickText(idcard, R.string.common_save);
        assertTrue(AppDriver.waitFor(idcard::isFinishing, 10000));
        AppDriver.returnTo(info, idcard);

        AppDriver.clickText(info, R.string.user_info_mobile);
        Activity phone = AppDriver.next(info, 1000);
        type(phone, R.id.et_profile_change_input, "02166668888");
        AppDriver.clickText(phone, R.string.common_save);
        assertTrue(AppDriver.waitFor(phone::isFinishing, 10000));
        AppDriver.returnTo(info, phone);
        // Both labels are read only after returning, so they show what the edit screens saved.
        assertEquals("02166668888", AppDriver.texts(info, R.id.tv_profile_set_mobile).get(0));
        assertEquals("11010119900101123X", AppDriver.texts(info, R.id.tv_profile_set_idcard).get(0));

        Activity password = open(PasswordSetActivity.class);
        // The password screen reuses the forget-password layout's field ids.
        type(password, R.id.et_forget_pass_username, "123456");
        type(password, R.id.et_forget_pass_password, "abc");
        type(password, R.id.et_forget_pass_repassword, "abc");
        AppDriver.clickText(password, R.string.login_status_submit);
        assertTrue(AppDriver.waitFor(password::isFinishing, 10000));

        Activity settings = open(SettingActivity.class);
        assertEquals("v1.0.41", ((TextView) settings.findViewById(R.id.tv_more_update)).getText().toString());
        AppDriver.click(settings, R.id.tv_set_back_user);
        // Logout asks for confirmation in a dialog; the assertions right after OK expect the
        // logout and the finishing of settings to happen at once, with no wait.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_alert_dialog_ok).performClick();
        assertFalse(AppSession.isLoggedIn());
        assertTrue(settings.isFinishing());
    }
}
