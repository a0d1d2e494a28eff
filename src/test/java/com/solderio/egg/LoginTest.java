/*
 * Drives the login and password-reset screens through scripted act() steps and checks toasts, the
 * top activity and stored preferences. Each test starts with start(); steps click by label or view
 * id and type into a view id. screen() gives the visible text that the checks search. logsIn
 * rejects empty and wrong input before the right password succeeds. The reset tests check that a
 * changed password replaces the old one and that a wrong code keeps the login screen.
 */
package com.solderio.egg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LoginTest extends AppTest {

    @Test
    public void logsIn() throws Exception {
        start();
        // With both fields empty, the empty-input toast appears before any credentials are
        // checked.
        act("click 登录");
        assertTrue(screen().contains("[toast] 手机号和密码不能为空"));
        // The wrong password 000000 gives the wrong-credentials toast and leaves LoginActivity on
        // top; 123456 then succeeds for 13800000000.
        act("type login_phone 13800000000", "type login_password 000000", "click 登录");
        assertTrue(screen().contains("[toast] 用户名或密码错误"));
        assertTrue(phone.top() instanceof LoginActivity);
        act("type login_password 123456", "click 登录");
        assertTrue(phone.top() instanceof BabyInfoActivity);
        assertTrue(screen().contains("小米粒"));
        // A successful login stores child id "1" and the phone number as the username.
        assertEquals("1", prefs().getString("PREF_DEFAULT_CHILD_ID", null));
        assertEquals("13800000000", prefs().getString("PREF_USERNAME", null));
        act("click main_header_left_button");
        assertTrue(phone.top() instanceof MainActivity);
    }

    @Test
    public void resetsPasswordWithTheSentCode() throws Exception {
        start();
        act("type login_phone 13800000000", "click 忘记密码？");
        act("sms code_input", "click 确定");
        assertTrue(phone.top() instanceof ResetPasswordSecondActivity);
        // An empty submit gives the empty-input toast, and two different entries give the mismatch
        // toast.
        act("click reset_second_submit");
        assertTrue(screen().contains("[toast] 输入不能为空"));
        act("type reset_second_password 654321", "type reset_second_password_repeat_code 654322", "click reset_second_submit");
        assertTrue(screen().contains("[toast] 两次输入密码不一致"));
        act("type reset_second_password_repeat_code 654321", "click reset_second_submit");
        assertTrue(phone.top() instanceof LoginActivity);
        // After the reset the old password 123456 is refused and 654321 is accepted.
        act("type login_phone 13800000000", "type login_password 123456", "click 登录");
        assertTrue(screen().contains("[toast] 用户名或密码错误"));
        // Back from the screen reached after login lands on MainActivity, and one more back leaves
        // no activity.
        act("type login_password 654321", "click 登录", "back");
        assertTrue(phone.top() instanceof MainActivity);
        act("back");
        assertNull(phone.top());
    }

    @Test
    public void aWrongCodeIsRefused() throws Exception {
        start();
        // 000000 is not the sent code, so the reset screen never opens.
        act("type login_phone 13800000000", "click 忘记密码？", "type code_input 000000", "click 确定");
        assertTrue(screen().contains("[toast] 验证码错误"));
        assertTrue(phone.top() instanceof LoginActivity);
    }
}
