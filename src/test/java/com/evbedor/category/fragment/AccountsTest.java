/*
 * Drives LoginActivity through phone and email registration and password recovery against the stub
 * server, using TestServer to wait for Volley replies and read the codes the stub would have sent.
 * Screens are chosen by the index extra and fragments are found through their view ids. Two tests
 * call the field checks directly. Most tests wait on a toast, a new view or the activity
 * finishing, because network replies arrive on the main looper later than the click.
 */
package com.evbedor.category.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.TextView;

import com.evbedor.category.MainActivity;
import com.evbedor.category.R;
import com.evbedor.category.TestServer;
import com.evbedor.category.activity.LoginActivity;
import com.evbedor.category.kekeutils.JVolleyUtils;
import com.evbedor.category.utils.SPUtil;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AccountsTest {

    /**
     * Touching this field loads TestServer, whose static block starts the stub server and sets
     * server.url before any test builds JVolleyUtils.
     */
    static final Object SERVER = TestServer.SERVER;

    LoginActivity activity;

    @Before
    public void setUp() {
        // Clears the user id, token and key held by JVolleyUtils, so each screen starts without a
        // signed-in user.
        TestServer.signOut();
    }

    private void start(int index) {
        // The tests use index 0 for phone registration, 1 for email registration and 2 for
        // password recovery.
        Intent intent = new Intent().putExtra("index", index);
        activity = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
    }

    /**
     * setText does not move focus, so the email test requests focus on its own to trigger the
     * address completion.
     */
    private void type(int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    private void click(int id) {
        // performClick runs the listener at once; any network reply still has to be awaited.
        activity.findViewById(id).performClick();
    }

    private void assertSignedInAndMainOpened(String username) {
        // Finishing the login screen marks a completed registration; the checks after it need the
        // saved settings to mirror the singleton's session.
        TestServer.await(activity::isFinishing);
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals("注册成功", ShadowToast.getTextOfLatestToast());
        assertEquals(username, SPUtil.get("set_user_name", ""));
        assertEquals(JVolleyUtils.getInstance().userId, SPUtil.get("set_user_id", ""));
        assertEquals(JVolleyUtils.getInstance().decodeKey, SPUtil.get(JVolleyUtils.SP_KEY_DECODE_KEY, ""));
        assertEquals(JVolleyUtils.getInstance().userToken, SPUtil.get(JVolleyUtils.SP_KEY_USER_TOKEN, ""));
        // A 16-character key is what Aes needs for the user's encrypted data.
        assertEquals(16, JVolleyUtils.getInstance().decodeKey.length());
    }

    @Test
    public void phoneRegistrationSendsACodeRunsTheCountdownAndSignsIn() throws Exception {
        // Registers a number and signs out again, so the next send uses a number that is already
        // taken.
        String taken = TestServer.signIn();
        TestServer.signOut();
        start(0);
        type(R.id.user_phone, taken);
        click(R.id.send_num); // already registered: refused, and send_num takes clicks again
        // A refused send shows the failure toast and, as the next step relies on, lets send_num be
        // clicked again.
        TestServer.await(() -> "获取验证码失败，请稍后重试".equals(ShadowToast.getTextOfLatestToast()));
        String mobile = TestServer.newMobile();
        type(R.id.user_phone, mobile);
        click(R.id.send_num);
        TestServer.await(() -> "获取验证码成功，请注意查收".equals(ShadowToast.getTextOfLatestToast()));
        // Advances the looper clock by 2 s; the countdown label must then show a number of seconds
        // beginning with 5.
        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
        assertTrue(((TextView) activity.findViewById(R.id.send_num)).getText().toString().startsWith("重新获取(5"));

        type(R.id.user_name, "p" + mobile);
        type(R.id.user_password, "secret1");
        // The code is read from the stub's outbox for this number, as the user would read it from
        // an SMS.
        type(R.id.check_num, TestServer.code(mobile));
        click(R.id.register_next);
        assertSignedInAndMainOpened("p" + mobile);
        // Phone registration also saves the number, besides the name and session checked in the
        // helper.
        assertEquals(mobile, SPUtil.get("set_user_phone", ""));
    }

    /**
     * Covers two paths: a send refused while offline, and a send still in flight when the screen
     * moves to the email fragment.
     */
    @Test
    public void sendComesBackAfterAnOfflineFailureAndNoCountdownRunsOnceTheScreenIsLeft() {
        start(0);
        type(R.id.user_phone, TestServer.newMobile());
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        // With no active network the send is refused before any request, so the toast can be
        // asserted without waiting.
        shadowOf(cm).setActiveNetworkInfo(null);
        click(R.id.send_num);
        assertEquals("获取验证码失败，请稍后重试", ShadowToast.getTextOfLatestToast());
        // After the failure the button has its listener back.
        assertTrue(activity.findViewById(R.id.send_num).hasOnClickListeners());

        shadowOf(cm).setActiveNetworkInfo(online);
        click(R.id.send_num);
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.fragment_containers, new EmailRegisterFragment()).commit();
        // Forces the replacement to happen now, before the reply to the pending send arrives.
        activity.getSupportFragmentManager().executePendingTransactions();
        TestServer.await(() -> "获取验证码成功，请注意查收".equals(ShadowToast.getTextOfLatestToast()));
        // Lets 2 s of countdown time pass after the phone fragment was removed; the test fails if
        // that countdown throws.
        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
    }

    @Test
    public void emailRegistrationConfirmsTheAddressInRedBoldThenSignsIn() {
        start(1);
        String name = "e" + System.nanoTime();
        // A name without @ gets @163.com appended once the field loses focus, as the next
        // assertion shows.
        type(R.id.user_email, name);
        activity.findViewById(R.id.user_name).requestFocus();
        assertEquals(name + "@163.com", ((TextView) activity.findViewById(R.id.user_email)).getText().toString());
        type(R.id.user_name, name);
        type(R.id.user_password, "secret1");
        // The first click only opens a confirmation dialog that shows the full address; nothing is
        // sent yet.
        click(R.id.register_next);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        Spanned message = (Spanned) shadowOf(dialog).getMessage();
        int start = message.toString().indexOf(name + "@163.com");
        // The address must end the message, and its first character must carry both red colour and
        // bold style.
        assertEquals(message.length(), start + (name + "@163.com").length());
        assertEquals(Color.RED, message.getSpans(start, start + 1, ForegroundColorSpan.class)[0].getForegroundColor());
        assertEquals(Typeface.BOLD, message.getSpans(start, start + 1, StyleSpan.class)[0].getStyle());
        // The positive button confirms the address and sends the registration.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertSignedInAndMainOpened(name);
        assertEquals(name + "@163.com", SPUtil.get("set_user_email", ""));
    }

    @Test
    public void passwordRecoveryByPhoneGoesToStep2AndSetsTheNewPassword() throws Exception {
        String mobile = TestServer.signIn();
        TestServer.signOut();
        start(2);
        type(R.id.phone_num, mobile);
        click(R.id.register_next);
        // The step-two fragment has appeared once a security_code view exists.
        TestServer.await(() -> activity.findViewById(R.id.security_code) != null);
        // Resend starts disabled because the countdown begins with step two.
        assertFalse(activity.findViewById(R.id.resend).isEnabled());
        assertTrue(((TextView) activity.findViewById(R.id.phone_desc)).getText().toString().contains(mobile));

        type(R.id.security_code, TestServer.code(mobile));
        type(R.id.password, "newsecret");
        click(R.id.submit);
        TestServer.await(activity::isFinishing);
        assertEquals("密码修改成功，请登陆", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Two accounts share one email address, so the recovery screen has to ask which username to
     * reset.
     */
    @Test
    public void passwordRecoveryByEmailPicksAUsernameAndResetsItsPassword() throws Exception {
        final String email = "r" + System.nanoTime() + "@example.com";
        for (final String name : new String[]{"first" + System.nanoTime(), "second" + System.nanoTime()}) {
            final JsonObject register = new JsonObject();
            register.addProperty("email", email);
            register.addProperty("username", name);
            register.addProperty("password", "secret1");
            register.addProperty("flag", 1);
            // Registered directly through JVolleyUtils; flag 1 goes with an email, while
            // TestServer uses 2 for a phone.
            TestServer.blocking(() -> JVolleyUtils.getInstance().sendRequest("customer_register", register));
            // Resets the session after each registration so the screen starts signed out.
            TestServer.signOut();
        }
        start(2);
        type(R.id.phone_num, email);
        click(R.id.register_next);
        TestServer.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(2, shadowOf(picker).getItems().length);
        String second = shadowOf(picker).getItems()[1].toString();
        // Picks the second name; the following step must carry that name, not the first.
        shadowOf(picker).clickOnItem(1);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        TestServer.await(() -> activity.findViewById(R.id.security_code) != null);
        // Step two shows the chosen username in its label.
        assertEquals("用户名：" + second, ((TextView) activity.findViewById(R.id.user_name)).getText().toString());
        type(R.id.security_code, TestServer.code(email));
        type(R.id.password, "newsecret");
        click(R.id.submit);
        TestServer.await(activity::isFinishing);
        assertEquals("密码修改成功，请登陆", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void registerInputReportsTheFirstFailingField() {
        // The phone checks run in a fixed order: a username, a password, a phone number and a code
        // must each be present, in that order.
        assertEquals("请输入用户名", PhoneRegisterFragment.validateRegisterInput("", "", "", ""));
        assertEquals("请输入密码", PhoneRegisterFragment.validateRegisterInput("13800000000", "tom", "", "1"));
        assertEquals("请输入手机号", PhoneRegisterFragment.validateRegisterInput("", "tom", "secret1", "1"));
        assertEquals("请输入验证码", PhoneRegisterFragment.validateRegisterInput("13800000000", "tom", "secret1", ""));
        // The name's format is checked before the password length: "to m" with the 12 password
        // reports the name.
        assertEquals("请输入正确用户名", PhoneRegisterFragment.validateRegisterInput("13800000000", "to m", "12", "1"));
        // Chinese characters, an underscore and digits pass as a name; the password length is
        // checked before the phone format, and 5 characters fail.
        assertEquals("密码必须大于6位", PhoneRegisterFragment.validateRegisterInput("1", "汤姆_1", "12345", "1"));
        // Ten digits are not a valid phone number, while the eleven below pass; an empty string
        // means every check passed.
        assertEquals("请输入正确手机号码", PhoneRegisterFragment.validateRegisterInput("1380000000", "tom", "123456", "1"));
        assertEquals("", PhoneRegisterFragment.validateRegisterInput("13800000000", "tom", "123456", "1"));

        assertEquals("请输入用户名", EmailRegisterFragment.validateRegisterInput("", "", ""));
        assertEquals("请输入密码", EmailRegisterFragment.validateRegisterInput("", "tom", ""));
        assertEquals("请输入邮箱", EmailRegisterFragment.validateRegisterInput("", "tom", "secret1"));
        // Email registration keeps the same order, with the email presence check third and its
        // format check last.
        assertEquals("请输入正确用户名", EmailRegisterFragment.validateRegisterInput("a", "tom li", "1"));
        // Dot and underscore pass in a name here.
        assertEquals("密码必须大于6位", EmailRegisterFragment.validateRegisterInput("a", "tom.li_1", "12345"));
        // An address needs a dotted domain: tom@mail fails, while a hyphenated multi-part domain
        // passes.
        assertEquals("请输入正确邮箱", EmailRegisterFragment.validateRegisterInput("tom@mail", "tom", "123456"));
        assertEquals("", EmailRegisterFragment.validateRegisterInput("tom.li@mail-x.example.com", "tom", "123456"));
    }

    @Test
    public void step2ChecksItsFieldsAndBringsResendBackAfterTheCountdownAndAfterAFailedSend() {
        start(2);
        // Places the step-two fragment directly with a fresh number, skipping step one.
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.fragment_containers,
                FindPasswordPhoneFragment.newInstance(TestServer.newMobile(), FindPasswordFirstFragment.TYPE_PHONE)).commit();
        // Runs the pending commit so the fragment's views exist before the clicks.
        ShadowLooper.idleMainLooper();
        click(R.id.submit);
        // Submit checks the code first, then whether the password is present, then its length.
        assertEquals("验证码不能为空", ShadowToast.getTextOfLatestToast());
        type(R.id.security_code, "123456");
        click(R.id.submit);
        assertEquals("密码不能为空", ShadowToast.getTextOfLatestToast());
        // Seven characters including the spaces still count as under six, so surrounding spaces
        // are not counted.
        type(R.id.password, " abc12 ");
        click(R.id.submit);
        assertEquals("密码不能小于六位", ShadowToast.getTextOfLatestToast());

        View resend = activity.findViewById(R.id.resend);
        // While the countdown runs, resend is both disabled and without a listener.
        assertFalse(resend.isEnabled() || resend.hasOnClickListeners());
        // Sixty seconds of looper time end the countdown, which restores the listener, the enabled
        // state and the original label.
        ShadowLooper.idleMainLooper(60, java.util.concurrent.TimeUnit.SECONDS);
        assertTrue(resend.isEnabled() && resend.hasOnClickListeners());
        assertEquals("获取验证码", ((TextView) resend).getText().toString());
        resend.performClick(); // the number is not registered: the server refuses with 400
        // The listener is removed while the send is pending, so extra clicks cannot send twice.
        assertFalse(resend.hasOnClickListeners());
        // A refused send brings the listener back and leaves the button enabled.
        TestServer.await(resend::hasOnClickListeners);
        assertTrue(resend.isEnabled());
    }
}
