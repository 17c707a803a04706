/*
 * End-to-end Robolectric tests of the account SDK screens behind the game page. They cover one-tap
 * register, register by name with its input rules, login with saved accounts, the saved-account
 * drop-down, lapsed tokens, phone login by SMS code and password reset. Each test starts the game
 * through AppDriver. It finds views by resource name, clicks them, and follows the next started
 * intent to the next screen. The page side is read from the last JavaScript call, whose base64
 * JSON names the logged-in user. The fake server hands out SMS codes, and the SmsInbox provider
 * serves the static smsBody.
 */
package com.ralvelix.umarksdk.activity;

import static com.pellalix.h5.AppDriver.click;
import static com.pellalix.h5.AppDriver.closeBeforeCodeArrives;
import static com.pellalix.h5.AppDriver.follow;
import static com.pellalix.h5.AppDriver.idle;
import static com.pellalix.h5.AppDriver.lastJs;
import static com.pellalix.h5.AppDriver.nextStarted;
import static com.pellalix.h5.AppDriver.page;
import static com.pellalix.h5.AppDriver.server;
import static com.pellalix.h5.AppDriver.startGame;
import static com.pellalix.h5.AppDriver.view;
import static com.pellalix.h5.AppDriver.waitFor;
import static com.pellalix.h5.AppDriver.waitForToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.util.Base64;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ralvelix.umarksdk.utils.DBUtils;
import com.ralvelix.umarksdk.utils.ProgressCircleUtils;
import com.ralvelix.umarksdk.utils.ResourcesUtils;

import java.io.File;
import java.util.Random;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AccountScreensTest {
    /**
     * One shared generator for newName and newPhone. Each path therefore registers accounts with
     * fresh names, which lets two registrations in one test stay apart.
     */
    private static final Random RANDOM = new Random();
    /**
     * This is static because Robolectric creates SmsInbox itself. The test sets the message here
     * before calling notifyChange, and the provider reads it on each query.
     */
    private static String smsBody;

    /**
     * Runs before each test in this class. BindPhoneFloatTest instead sets the overlay permission
     * per test, so that it can also cover the denied path.
     */
    @Before
    public void overlayAllowed() {
        // the float ball then shows after a login instead of opening FloatPermissSetActivity
        ShadowSettings.setCanDrawOverlays(true);
    }

    @Test
    public void oneTapRegisterSavesShowsAndPicturesTheAccountThenLogsIn() {
        startGame();
        RegisterActivity choice = follow(RegisterActivity.class);
        click(choice, "iv_try_register");
        // The wait polls until the one-tap request has stored an account on the device.
        waitFor("the account is saved", () -> !DBUtils.queryUser(app()).isEmpty());
        // The first saved name is taken as the one-tap account; its password is read back from the
        // same store.
        String name = DBUtils.queryUser(app()).keySet().iterator().next();
        String password = DBUtils.getPassWord(app(), name);
        // Type 1 marks one-tap accounts. These tests expect 2 for accounts registered by name and
        // 3 for phone logins.
        assertEquals(1, DBUtils.getUserType(app(), name));
        assertTrue(choice.isFinishing());
        // The screenshot screen shows the new credentials with the labels "账号: " and "密码: ".
        ScreenShotsActivity shot = follow(ScreenShotsActivity.class);
        assertEquals("账号: " + name, text(shot, "tv_account"));
        assertEquals("密码: " + password, text(shot, "tv_password"));
        waitForLogin(name);

        // Two seconds later the picture exists as umark_<name>.png in the app's external pictures
        // folder. A length above 0 also fails if the file is missing, since File.length returns 0
        // then.
        idle(2000);
        File png = new File(app().getExternalFilesDir(Environment.DIRECTORY_PICTURES), "umark_" + name + ".png");
        assertTrue(png + " saved", png.length() > 0);
        assertTrue(shot.isFinishing());
    }

    @Test
    public void accountRegisterSignsUpTwoAccountsInARow() {
        startGame();
        String first = newName();
        // The first account goes through the choice screen, the login screen and then the register
        // screen.
        register(accountRegisterScreen(follow(RegisterActivity.class)), first, "pass123");
        waitForLogin(first);
        // A login with an account registered by name is followed by the offer to bind a phone.
        follow(BindPhoneDialog.class);

        String second = newName();
        // The second account starts from the saved-account list that opens after a logout, and
        // goes back to the register choice.
        register(accountRegisterScreen(registerChoiceFrom(loginAgain())), second, "pass456");
        waitForLogin(second);
        // Both accounts stay stored with their own passwords, so the second registration does not
        // overwrite the first.
        assertEquals("pass123", DBUtils.getPassWord(app(), first));
        assertEquals("pass456", DBUtils.getPassWord(app(), second));
        assertEquals(2, DBUtils.getUserType(app(), second));
    }

    @Test
    public void accountRegisterRefusesWithoutAgreementOrValidInputAndShowsTheAgreement() {
        startGame();
        AccountRegisterActivity screen = accountRegisterScreen(follow(RegisterActivity.class));
        // The agreement starts ticked, so one tap clears the tick mark.
        click(screen, "rl_protocol");
        assertEquals(View.INVISIBLE, view(screen, "iv_checkprotocol").getVisibility());
        register(screen, newName(), "pass123");
        waitForToast("您尚未同意用户服务注册协议!");

        // A second tap ticks the agreement again, so that the table below tests only the name and
        // password rules.
        click(screen, "rl_protocol");
        // Each row gives a name, a password and the toast expected for it. The rows cover an
        // all-digit name, an all-letter name, Chinese text, an underscore, an empty name, a
        // 4-character password and a password with an underscore.
        String[][] refused = {{"12345678", "pass123", "账号输入不能全为数字!"},
                {"abcdefg", "pass123", "账号输入不能全为英文!"}, {"ab12中文", "pass123", "账号输入不能包含中文!"},
                {"ab_123", "pass123", "账号输入不能包含非法字符!"}, {"", "pass123", "账号不能为空!"},
                {newName(), "pa12", "密码输入不合法!"}, {newName(), "pass_123", "密码输入不合法!"}};
        for (String[] input : refused) {
            // Two rows expect the same password toast. Clearing the toasts stops the earlier one
            // from satisfying this row's wait.
            ShadowToast.reset();
            register(screen, input[0], input[1]);
            waitForToast(input[2]);
            // No progress circle means the input was refused on the device, before any request
            // went out.
            assertNull(input[0] + " is not sent", ProgressCircleUtils.getProgress());
        }

        click(screen, "tv_protocol");
        // The agreement opens as a local asset page in ProtocolActivity's web view.
        WebView agreement = view(follow(ProtocolActivity.class), "webView");
        assertEquals("file:///android_asset/chuang.html", shadowOf(agreement).getLastLoadedUrl());
    }

    @Test
    public void savedAccountLogsInOnTheLoginScreenAndIsOfferedPhoneBinding() {
        String name = oneTapRegister();
        LoginActivity login = loginScreen(loginAgain());
        // The et_phone field holds account names too. It opens filled with the account that last
        // logged in.
        assertEquals("the last account is filled in", name, text(login, "et_phone"));
        click(login, "rl_login");
        waitForLogin(name);
        assertTrue(login.isFinishing());
        follow(BindPhoneDialog.class);
    }

    @Test
    public void loginScreenRefusesBadInputAndManagesSavedAccounts() {
        // Three accounts with types 2, 3 and 1. Type 3 is a phone login and is meant to stay out
        // of the drop-down.
        DBUtils.addUser(app(), "old123", "pass123", 2);
        DBUtils.addUser(app(), "13900000000", "token", 3);
        DBUtils.addUser(app(), "kept456", "pass456", 1);
        startGame();
        LoginActivity login = loginScreen(follow(AccountListActivity.class));
        assertEquals("old123", text(login, "et_phone"));

        // An empty password shakes the password row and shows a toast. It does not send a request.
        type(login, "et_smscode", "");
        click(login, "rl_login");
        assertNotNull("rl_password shakes", view(login, "rl_password").getAnimation());
        waitForToast("密码不能为空!");

        // A fresh random name with any password is refused with "账号不存在".
        type(login, "et_phone", newName());
        type(login, "et_smscode", "pass123");
        click(login, "rl_login");
        waitForToast("账号不存在");

        type(login, "et_phone", "old123");
        // The drop-down lists only the two accounts that are not phone logins.
        click(login, "iv_down");
        ListAdapter rows = dropDown();
        assertEquals("phone accounts are not listed", 2, rows.getCount());
        // Deleting row 0 (old123) also removes it from the saved accounts. Because old123 was the
        // name shown, the field is cleared. The key order in the string follows whatever map
        // queryUser returns.
        clickIn(row(rows, 0), "iv_delete");
        assertEquals(1, rows.getCount());
        assertEquals("kept456", textIn(row(rows, 0), "tv_account"));
        assertEquals("[13900000000, kept456]", DBUtils.queryUser(app()).keySet().toString());
        assertEquals("the deleted account is cleared", "", text(login, "et_phone"));
    }

    @Test
    public void accountListLogsInWithTheSavedToken() {
        // The account list logs in with the saved one-tap account without any password being
        // typed.
        String name = oneTapRegister();
        AccountListActivity list = loginAgain();
        assertEquals(name, text(list, "et_phone"));
        click(list, "rl_login");
        waitForLogin(name);
        assertTrue(list.isFinishing());
    }

    @Test
    public void lapsedTokenMarksTheAccountAndDropsItFromTheList() {
        String phone = phoneLogin();
        click(loginScreen(loginAgain()), "iv_findpwd");
        // The reset changes the server side, so the sid saved on the device no longer passes the
        // server's check.
        resetPassword(open(CustomerFindAccountActivity.class), phone, "newpass1"); // drops the sid

        AccountListActivity list = loginAgain();
        assertEquals(phone, text(list, "et_phone"));
        click(list, "iv_down");
        assertEquals(1, dropDown().getCount());
        // The failed check marks the phone account as lapsed, empties the open drop-down and
        // clears the field.
        click(list, "rl_login");
        waitForToast("账号登录:SID有效性检查失败");
        assertTrue(DBUtils.isLapseUserName(app(), phone));
        assertEquals(0, dropDown().getCount());
        assertEquals("", text(list, "et_phone"));
        // Reopening the drop-down still shows nothing, because lapsed accounts are filtered out of
        // the list.
        click(list, "iv_down");
        assertEquals("lapsed accounts stay out", 0, dropDown().getCount());
    }

    @Test
    public void phoneLoginCountsDownAndLogsInWithTheSmsCode() {
        startGame();
        click(follow(RegisterActivity.class), "iv_phone_account");
        ActivityController<PhoneRegisterActivity> controller = open(PhoneRegisterActivity.class);
        PhoneRegisterActivity screen = controller.get();
        String phone = newPhone();
        type(screen, "et_phone", phone);
        click(screen, "btn_getcode");
        Button getCode = view(screen, "btn_getcode");
        // After a code request the button reads "59s" and is disabled while it counts down.
        waitFor("countdown", () -> "59s".equals(getCode.getText().toString()) && !getCode.isEnabled());

        Robolectric.setupContentProvider(SmsInbox.class, "sms");
        smsBody = "【游戏】验证码 654321,5分钟内有效";
        app().getContentResolver().notifyChange(Uri.parse("content://sms/"), null);
        idle(100);
        assertEquals("the code read from the SMS", "654321", text(screen, "et_smscode"));
        // The code read from the SMS is not the one the server issued, so the server rejects it.
        click(screen, "iv_ok");
        waitForToast("验证码错误");

        // server.smsCode returns the code the fake server issued for this phone.
        type(screen, "et_smscode", server.smsCode(phone));
        click(screen, "iv_ok");
        waitFor("login", () -> loggedInUser() != null);
        // The page is given the account name bound to the phone, not the phone itself. The account
        // is saved under the phone with type 3.
        assertEquals(DBUtils.getPhoneBindUserName(app(), phone), loggedInUser());
        assertEquals(3, DBUtils.getUserType(app(), phone));
        // Destroying the screen ends its countdown, as in resetPassword.
        controller.pause().stop().destroy();
    }

    @Test
    public void findAccountResetsThePasswordAndTheNewOneLogsIn() {
        String phone = phoneLogin();
        String account = DBUtils.getPhoneBindUserName(app(), phone);
        LoginActivity login = loginScreen(loginAgain());
        click(login, "iv_findpwd");
        ActivityController<CustomerFindAccountActivity> controller = open(CustomerFindAccountActivity.class);
        CustomerFindAccountActivity find = controller.get();
        // Mismatched passwords are refused before any code is checked, so a made-up code is enough
        // here.
        type(find, "et_phone", phone);
        type(find, "et_smscode", "123456");
        type(find, "et_pwd", "newpass1");
        type(find, "et_again_pwd", "newpass2");
        click(find, "iv_ok");
        waitForToast("两次密码输入的不一致!");

        // The same controller is reused, so the reset runs on the screen that showed the mismatch.
        resetPassword(controller, phone, "newpass1");
        assertTrue(find.isFinishing());
        // The login screen below the reset screen is still alive, and it logs in with the bound
        // account name and the new password.
        type(login, "et_phone", account);
        type(login, "et_smscode", "newpass1");
        click(login, "rl_login");
        waitForLogin(account);
    }

    @Test
    public void codeScreensClosedBeforeTheCodeIsSentStayUp() {
        String phone = phoneLogin();
        // The reset screen gets a phone that already has an account, while the register screen
        // gets a new one.
        closeBeforeCodeArrives(CustomerFindAccountActivity.class, phone);
        closeBeforeCodeArrives(PhoneRegisterActivity.class, newPhone());
    }

    // ---- paths through the screens ----

    private static String oneTapRegister() {
        startGame();
        click(follow(RegisterActivity.class), "iv_try_register");
        waitFor("one-tap login", () -> loggedInUser() != null);
        follow(ScreenShotsActivity.class);
        idle(2000);
        return loggedInUser();
    }

    /** Phone login on a fresh install; returns the phone. */
    private static String phoneLogin() {
        startGame();
        click(follow(RegisterActivity.class), "iv_phone_account");
        ActivityController<PhoneRegisterActivity> controller = open(PhoneRegisterActivity.class);
        String phone = newPhone();
        type(controller.get(), "et_phone", phone);
        click(controller.get(), "btn_getcode");
        waitForToast("短信已发送,请注意查收");
        type(controller.get(), "et_smscode", server.smsCode(phone));
        click(controller.get(), "iv_ok");
        waitFor("phone login", () -> loggedInUser() != null);
        controller.pause().stop().destroy();
        return phone;
    }

    /** The page logs out and asks for a login again; with saved accounts the SDK opens the list. */
    private static AccountListActivity loginAgain() {
        // Sends the same bridge message the page would send, then waits for the page to get a
        // callback naming 'call_logout'.
        post("call_logout");
        waitFor("logout", () -> lastJs().contains("'call_logout'"));
        // Empties the started-intent queue, so the follow below sees the screen opened by
        // call_login and not one left over from the last login.
        while (nextStarted() != null) {
            // screens opened by the last login (phone binding offer) are left alone
        }
        post("call_login");
        // Saved accounts exist by this point, so call_login is expected to open the account list.
        return follow(AccountListActivity.class);
    }

    /** The account login screen, reached from the saved-account list through the register choice. */
    private static LoginActivity loginScreen(AccountListActivity list) {
        click(registerChoiceFrom(list), "iv_umark_account");
        return follow(LoginActivity.class);
    }

    private static RegisterActivity registerChoiceFrom(AccountListActivity list) {
        // iv_return on the account list leads back to the register choice screen.
        click(list, "iv_return");
        return follow(RegisterActivity.class);
    }

    private static AccountRegisterActivity accountRegisterScreen(RegisterActivity choice) {
        // The account register screen is only reached through the login screen's iv_register.
        click(choice, "iv_umark_account");
        click(follow(LoginActivity.class), "iv_register");
        return follow(AccountRegisterActivity.class);
    }

    private static void register(AccountRegisterActivity screen, String name, String password) {
        // On this screen et_phone takes the account name and et_smscode takes the password.
        type(screen, "et_phone", name);
        type(screen, "et_smscode", password);
        click(screen, "btn_register");
    }

    private static void resetPassword(ActivityController<CustomerFindAccountActivity> screen, String phone,
            String password) {
        CustomerFindAccountActivity find = screen.get();
        type(find, "et_phone", phone);
        click(find, "btn_getcode");
        waitForToast("短信已发送,请注意查收");
        type(find, "et_smscode", server.smsCode(phone));
        type(find, "et_pwd", password);
        type(find, "et_again_pwd", password);
        click(find, "iv_ok");
        waitForToast("密码修改成功");
        screen.pause().stop().destroy(); // ends its countdown
    }

    // ---- small helpers ----

    /** Like follow, but keeps the controller so the test can close the screen. */
    private static <T extends Activity> ActivityController<T> open(Class<T> type) {
        android.content.Intent intent = nextStarted();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup();
    }

    /** The user name the page was last given by NavigaCallBack('call_login', ...), or null. */
    private static String loggedInUser() {
        String js = lastJs();
        // Returns null until the last JavaScript call is a call_login callback. This lets callers
        // poll it inside waitFor.
        if (js == null || !js.contains("NavigaCallBack('call_login','")) {
            return null;
        }
        // Takes the text between the first ",'" and the last quote. For
        // "NavigaCallBack('call_login','X')" indexOf(",'")+2 lands on X and lastIndexOf("'") on
        // the quote after it, giving X.
        String data = js.substring(js.indexOf(",'") + 2, js.lastIndexOf("'"));
        try {
            // The payload is base64 without line breaks around UTF-8 JSON, and its "username"
            // field is the result.
            return new JSONObject(new String(Base64.decode(data, Base64.NO_WRAP), "UTF-8")).getString("username");
        } catch (Exception e) {
            // Any decode or JSON failure becomes a test failure that carries the JavaScript text.
            throw new AssertionError(js, e);
        }
    }

    private static void waitForLogin(String name) {
        waitFor("page login of " + name, () -> name.equals(loggedInUser()));
    }

    /**
     * Builds {"fun":"<fun>","arg":""} and hands it to the JsInterface bridge registered on the
     * page.
     */
    private static void post(String fun) {
        Object bridge = shadowOf(page()).getJavascriptInterface("JsInterface");
        ((com.pellalix.h5.JSInterface) bridge).postMessage("{\"fun\":\"" + fun + "\",\"arg\":\"\"}");
    }

    private static ListAdapter dropDown() {
        // The drop-down is the latest popup window the application has shown, and its list is the
        // lv_recordaccount view.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        return ((ListView) popup.getContentView().findViewById(
                ResourcesUtils.getIdByName(app(), "id", "lv_recordaccount"))).getAdapter();
    }

    private static View row(ListAdapter rows, int position) {
        // A new row view is built from the adapter each time. Clicks on it act through the
        // adapter's data, not through a row on screen.
        return rows.getView(position, null, null);
    }

    private static void clickIn(View row, String idName) {
        row.findViewById(ResourcesUtils.getIdByName(app(), "id", idName)).performClick();
    }

    private static String textIn(View row, String idName) {
        return ((TextView) row.findViewById(ResourcesUtils.getIdByName(app(), "id", idName))).getText().toString();
    }

    private static String text(Activity activity, String idName) {
        return ((TextView) view(activity, idName)).getText().toString();
    }

    private static void type(Activity activity, String idName, String text) {
        ((EditText) view(activity, idName)).setText(text);
    }

    private static String newName() {
        // Builds "w", then 100000 to 999999, then "x", so "w100000x" when nextInt returns 0. A
        // name with both letters and digits passes the name rules the register test checks.
        return "w" + (100000 + RANDOM.nextInt(900000)) + "x";
    }

    private static String newPhone() {
        // Builds "139" followed by 10000000 to 99999999, an 11-digit phone such as "13910000000"
        // when nextInt returns 0.
        return "139" + (10000000 + RANDOM.nextInt(90000000));
    }

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The phone's SMS inbox: one message with smsBody. */
    public static class SmsInbox extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            MatrixCursor inbox = new MatrixCursor(new String[] {"body"});
            inbox.addRow(new Object[] {smsBody});
            return inbox;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }
}
