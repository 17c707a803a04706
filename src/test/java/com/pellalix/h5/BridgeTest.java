/*
 * End-to-end Robolectric tests of the page bridge. They start the app through AppDriver and post
 * {fun, arg} messages to the JavaScript interface on the page's WebView. They then check what
 * reaches the channel agent, the SDK screens, the tracking events and the log, and what JavaScript
 * returns through NavigaCallBack. AppDriver's shared state (reset singletons, one SDK server, a
 * queue of started screens) links the steps, so each test first starts the game or a new process.
 */
package com.pellalix.h5;

import static com.pellalix.h5.AppDriver.click;
import static com.pellalix.h5.AppDriver.follow;
import static com.pellalix.h5.AppDriver.idle;
import static com.pellalix.h5.AppDriver.lastJs;
import static com.pellalix.h5.AppDriver.page;
import static com.pellalix.h5.AppDriver.view;
import static com.pellalix.h5.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Debug;
import android.widget.TextView;

import com.pellalix.channel.ChannelAgent;
import com.ralvelix.umarksdk.RalveLixSdk;
import com.ralvelix.umarksdk.activity.InitActivity;
import com.ralvelix.umarksdk.activity.RegisterActivity;
import com.ralvelix.umarksdk.activity.ScreenShotsActivity;
import com.ralvelix.umarksdk.bean.InitConfigure;
import com.ralvelix.umarksdk.global.PhoneInfo;
import com.ralvelix.umarksdk.interfaces.OnSdkInitListener;
import com.reyun.sdk.TrackingIO;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class BridgeTest {
    /**
     * Log tag for role report answers; the last test counts and reads these entries.
     */
    private static final String TAG = "json_obj_SendUserInfo=";

    @Test
    public void initFillsPhoneInfoAndThePermissionResultEndsIt() {
        // Blanked first, so the values checked after startGame can only come from the init that it
        // runs.
        PhoneInfo.APPID = PhoneInfo.CHANNEL = PhoneInfo.KEFUPHONE = "";
        GameActivity game = AppDriver.startGame();
        assertEquals("1001", PhoneInfo.APPID);
        assertEquals("1", PhoneInfo.CHANNEL);
        assertEquals("400-000-0000", PhoneInfo.KEFUPHONE);
        // startGame leaves InitActivity finishing and a RegisterActivity queued for login.
        assertTrue(AppDriver.initActivity.isFinishing());
        follow(RegisterActivity.class);

        final List<String> heard = new ArrayList<String>();
        OnSdkInitListener listener = new OnSdkInitListener() {
            @Override public void onSuccess() { heard.add("ok"); }
            @Override public void onFailed(String msg) { heard.add(msg); }
        };
        // No dialog shown: the screen reports the grant 300 ms after it resumes.
        RalveLixSdk.getInstance().init(game, new InitConfigure(), listener);
        InitActivity init = follow(InitActivity.class);
        // 400 ms passes the 300 ms delay, so both the report and the finish have happened.
        idle(400);
        assertTrue(init.isFinishing());
        assertEquals("[ok]", heard.toString());

        // The dialog paused the screen: coming back reports at once.
        heard.clear();
        RalveLixSdk.getInstance().init(game, new InitConfigure(), listener);
        ActivityController<InitActivity> shown =
                Robolectric.buildActivity(InitActivity.class, AppDriver.nextStarted()).create().start();
        shown.resume().pause().resume();
        assertEquals("[ok]", heard.toString());
        // Idling past the delay afterwards must not report a second time.
        idle(400);
        assertEquals("[ok]", heard.toString());
        assertTrue(shown.get().isFinishing());
    }

    @Test
    @Config(shadows = ProcessMemory.class)
    public void everyPageCallReachesTheAgentAndBadMessagesAreIgnored() throws Exception {
        AppDriver.newProcess();
        final List<String> calls = new ArrayList<String>();
        // The recording agent goes into ChannelAgent's singleton before GameActivity is built, so
        // the page's calls land in this list.
        AppDriver.setStatic(ChannelAgent.class, "instance", new ChannelAgent() {
            @Override public String getAgentID() { return "rec"; }
            @Override public void login(String a) { calls.add("login " + a); }
            @Override public void logout(String a) { calls.add("logout " + a); }
            @Override public void pay(String i, String o, String s, double p) {
                calls.add("pay " + i + " " + o + " " + s + " " + p);
            }
            @Override public void reportEnterZone(String a) { calls.add("enterZone " + a); }
            @Override public void reportCreateRole(String a) { calls.add("createRole " + a); }
            @Override public void reportLoginRole(String a) { calls.add("loginRole " + a); }
            @Override public void reportLogoutRole(String a) { calls.add("logoutRole " + a); }
            @Override public void reportLevelUp(String a) { calls.add("levelUp " + a); }
        });
        Robolectric.buildActivity(GameActivity.class).setup();
        // Each plain call passes its arg to the matching agent method, e.g. report_level_up with
        // a_report_level_up becomes levelUp a_report_level_up.
        for (String fun : new String[] {"login", "logout", "report_enter_zone", "report_create_role",
                "report_login_role", "report_logout_role", "report_level_up"}) {
            post(fun, "a_" + fun);
        }
        // pay reads a JSON arg and maps userInfo, orderID, productID and amount onto the agent's
        // four parameters; the integer 6 arrives as 6.0.
        post("pay", new JSONObject().put("userInfo", "{\"RoleID\":\"r1\"}").put("orderID", "o1")
                .put("productID", "p1").put("amount", 6).toString());
        assertEquals("[login a_login, logout a_logout, enterZone a_report_enter_zone, "
                + "createRole a_report_create_role, loginRole a_report_login_role, "
                + "logoutRole a_report_logout_role, levelUp a_report_level_up, "
                + "pay {\"RoleID\":\"r1\"} o1 p1 6.0]", calls.toString());

        // idle(0) runs what the call queued on the main looper before the answer is read. pss is
        // in MB, so 153600 kB becomes 150.
        post("get_mem_info", "");
        idle(0);
        JSONObject mem = new JSONObject(answer("call_get_mem_info"));
        assertEquals(150, mem.get("pss"));
        // all is the first /proc/meminfo value in kB divided by 1024 with integer division, e.g.
        // 8000000 gives 7812.
        String total = Files.readAllLines(Paths.get("/proc/meminfo")).get(0);
        assertEquals(String.valueOf(Long.parseLong(total.split("\\s+")[1]) / 1024), mem.get("all"));

        calls.clear();
        // Text that is not JSON, a message without arg, and a pay arg without userInfo all reach
        // nothing.
        bridge().postMessage("not json");
        bridge().postMessage("{\"fun\":\"call_login\"}");
        post("pay", "{\"orderID\":\"o1\",\"productID\":\"p1\",\"amount\":6}");
        assertEquals("[]", calls.toString());
    }

    @Test
    public void loginOnTheSdkScreensReachesThePage() throws Exception {
        // The call_login data is Base64 of UTF-8 JSON holding the username shown on screen and
        // non-empty token and time.
        String account = login();
        JSONObject data = new JSONObject(
                new String(Base64.getDecoder().decode(answer("call_login")), "UTF-8"));
        assertEquals(account, data.getString("username"));
        assertFalse(data.getString("token").isEmpty());
        assertFalse(data.getString("time").isEmpty());
    }

    @Test
    public void logoutEndsTheSessionAndTellsThePage() {
        login();
        // After logout the page gets call_logout with empty data, and the SDK user id becomes
        // empty.
        post("logout", "");
        idle(0);
        assertEquals("javascript:NavigaCallBack('call_logout','')", lastJs());
        assertEquals("", PhoneInfo.USERID);
    }

    @Test
    public void roleReportsReachTheServerAndIncompleteRolesDoNothing() throws Exception {
        login();
        // TrackingIO keeps its events in a static list, cleared here so only this test's reports
        // count.
        TrackingIO.events.clear();
        JSONObject role = new JSONObject().put("UserID", "u7").put("RoleID", "r7")
                .put("RoleName", "hero").put("ZoneID", "z1").put("ZoneName", "zone one")
                .put("CreateRoleTime", "1700000000");
        // Each of these reports lacks one field: UserID, CreateRoleTime or RoleName.
        post("report_login_role", without(role, "UserID"));
        post("report_create_role", without(role, "CreateRoleTime"));
        post("report_level_up", without(role, "RoleName"));
        assertEquals("[]", TrackingIO.events.toString());

        post("report_login_role", role.toString());
        post("report_create_role", role.toString());
        post("report_level_up", role.toString());
        // Only the login and create reports add tracking events, both keyed by UserID.
        assertEquals("[login u7, register u7]", TrackingIO.events.toString());
        // Answers arrive from worker threads in no fixed order. After three log lines, a short
        // sleep and idle(0) let any extra line land before the list is taken and sorted.
        waitFor("three report answers", () -> ShadowLog.getLogsForTag(TAG).size() >= 3);
        Thread.sleep(300);
        idle(0);
        List<String> logs = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(TAG)) {
            logs.add(item.msg);
        }
        logs.sort(null);
        // Exactly three success lines, one for each complete report, which shows the incomplete
        // reports logged nothing.
        assertEquals("[创建角色上报成功, 升级角色上报成功, 角色登陆上报成功]", logs.toString());
    }

    /** Robolectric's ActivityManager gives no process memory; a phone gives 153600 kB of PSS. */
    @Implements(android.app.ActivityManager.class)
    public static class ProcessMemory extends ShadowActivityManager {
        @Implementation
        protected Debug.MemoryInfo[] getProcessMemoryInfo(int[] pids) {
            Debug.MemoryInfo info = new Debug.MemoryInfo();
            // Only dalvikPss is set, so total PSS is 153600 kB.
            info.dalvikPss = 153600;
            return new Debug.MemoryInfo[] {info};
        }
    }

    /** One-tap trial register from the screen the game opens; returns the account name shown. */
    private static String login() {
        // Taps one-tap register on the screen startGame left queued and waits for call_login to
        // reach the page. The account name is then read from ScreenShotsActivity's tv_account text
        // after the "账号: " prefix.
        AppDriver.startGame();
        click(follow(RegisterActivity.class), "iv_try_register");
        waitFor("login reaches the page", () -> String.valueOf(lastJs()).contains("call_login"));
        TextView shown = view(follow(ScreenShotsActivity.class), "tv_account");
        return shown.getText().toString().replace("账号: ", "");
    }

    /** The data of the last NavigaCallBack('fun','data') the page got, which must be for fun. */
    private static String answer(String fun) {
        String js = lastJs();
        String prefix = "javascript:NavigaCallBack('" + fun + "','";
        // Fails with the whole script as the message unless it has this fun's prefix and ends in
        // "')". The data is what lies between, e.g. abc from
        // javascript:NavigaCallBack('call_login','abc').
        assertTrue(js, js.startsWith(prefix) && js.endsWith("')"));
        return js.substring(prefix.length(), js.length() - 2);
    }

    private static String without(JSONObject role, String field) throws Exception {
        // Copies through a string so removing the field leaves the shared role unchanged.
        JSONObject copy = new JSONObject(role.toString());
        copy.remove(field);
        return copy.toString();
    }

    private static JSInterface bridge() {
        // The object the app registered on the page's WebView under the name JsInterface.
        return (JSInterface) shadowOf(page()).getJavascriptInterface("JsInterface");
    }

    private static void post(String fun, String arg) {
        try {
            // Sends the message the page would post, e.g. post("logout", "") sends fun call_logout
            // with an empty arg.
            bridge().postMessage(new JSONObject().put("fun", "call_" + fun).put("arg", arg).toString());
        } catch (org.json.JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
