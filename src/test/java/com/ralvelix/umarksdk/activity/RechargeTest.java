/*
 * Drives the recharge flow on Robolectric. A game started through AppDriver asks to pay, either
 * from its web page or through RalveLixSdk.pay, and the PayActivity it starts is built from that
 * intent. Each test picks a channel, presses the pay button and checks what reached PayTask,
 * WXAPIFactory and TrackingIO. Results reach the listener in sdkPay, which records them in heard,
 * so tests wait for that list to fill before comparing it. A pause-stop-restart-start-resume cycle
 * plays the user leaving for the payment app and coming back, and the tests then wait for the
 * order's outcome.
 */
package com.ralvelix.umarksdk.activity;

import static com.pellalix.h5.AppDriver.click;
import static com.pellalix.h5.AppDriver.follow;
import static com.pellalix.h5.AppDriver.idle;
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
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.pellalix.channel.ChannelAgent;
import com.pellalix.h5.GameActivity;
import com.pellalix.h5.JSInterface;
import com.pellalix.youma.MainAgent;
import com.ralvelix.umarksdk.RalveLixSdk;
import com.ralvelix.umarksdk.bean.PayInfo;
import com.ralvelix.umarksdk.bean.PayResult;
import com.ralvelix.umarksdk.interfaces.OnSdkPayListener;
import com.ralvelix.umarksdk.service.ForegroundProcessService;
import com.reyun.sdk.TrackingIO;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class RechargeTest {
    /**
     * Set by startGame at the start of each test; sdkPay passes it to RalveLixSdk.pay, so it must
     * be set before sdkPay runs.
     */
    private GameActivity game;
    /**
     * Outcomes in the order the listener got them: "109 <orderNumber> <goodsPrice>" on success,
     * "110 <message>" on failure; waitFor on !heard.isEmpty() is how tests know the pay screen has
     * finished.
     */
    private final List<String> heard = new ArrayList<String>();

    /**
     * The captures are static, so an order from an earlier test would satisfy waitFor at once or
     * break the assertNull checks; clearing them first makes each test see only its own calls.
     */
    @Before
    public void forgetLastPayments() {
        PayTask.lastOrderInfo = null;
        WXAPIFactory.lastRequest = null;
        TrackingIO.events.clear();
    }

    @Test
    public void pageCallPayOpensRechargeAndAlipayStartsPaying() throws Exception {
        login();
        // userInfo goes in as a JSON string nested inside arg, not as an object; its ZoneID z3 is
        // expected back on the recharge intent as serverId.
        String role = new JSONObject().put("RoleID", "r7").put("ZoneID", "z3")
                .put("ProductName", "钻石").put("ProductDesc", "60钻石").toString();
        // The page gives amount 6; the asserts below expect it as goodsPrice "600" on the intent,
        // "6.0￥" on screen and total_fee=6.00 in the Alipay order.
        String arg = new JSONObject().put("userInfo", role).put("orderID", "cp-1")
                .put("productID", "p6").put("amount", 6).toString();
        ((JSInterface) shadowOf(page()).getJavascriptInterface("JsInterface")).postMessage(
                new JSONObject().put("fun", "call_pay").put("arg", arg).toString());
        ActivityController<PayActivity> pay = openPay();
        // The pay screen starts ForegroundProcessService; building the service from that exact
        // intent and running startCommand lets the test check it posted a foreground notification.
        Intent keepAlive = shadowOf(pay.get()).getNextStartedService();
        ForegroundProcessService service = Robolectric.buildService(ForegroundProcessService.class,
                keepAlive).create().startCommand(0, 1).get();
        assertNotNull("in the foreground while paying", shadowOf(service).getLastForegroundNotification());
        Intent order = pay.get().getIntent();
        // The order number is the one assigned after the page call, not the page's own orderID
        // cp-1.
        assertTrue("order server's number", order.getStringExtra("orderNumber").startsWith("U"));
        assertEquals("600", order.getStringExtra("goodsPrice"));
        assertEquals("z3", order.getStringExtra("serverId"));
        assertEquals("购买账号: " + ((MainAgent) ChannelAgent.getInstance()).uid,
                text(pay.get(), "tv_account"));
        assertEquals("商品名称: 钻石", text(pay.get(), "tv_goodsname"));
        assertEquals("应付金额: 6.0￥", text(pay.get(), "tv_price"));

        // The Alipay order is made asynchronously after the click, hence waitFor rather than an
        // immediate check.
        payButton(pay.get()).performClick();
        waitFor("Alipay order", () -> PayTask.lastOrderInfo != null);
        assertTrue(PayTask.lastOrderInfo, PayTask.lastOrderInfo.contains("total_fee=6.00"));
        // Only the last recorded event is compared, so events recorded earlier in the test don't
        // matter; the number in it must match out_trade_no in the Alipay order.
        assertEquals(Arrays.asList("paymentStart " + alipayNumber() + " alipay CNY 6.0"),
                TrackingIO.events.subList(TrackingIO.events.size() - 1, TrackingIO.events.size()));
    }

    @Test
    public void wechatOrderPaidWhileAwayIsReportedPaidOnReturn() {
        login();
        ActivityController<PayActivity> pay = sdkPay();
        // The channel must be chosen before the pay button is pressed; otherwise the order goes to
        // Alipay, as in the other tests.
        click(pay.get(), "iv_wechat");
        payButton(pay.get()).performClick();
        waitFor("WeChat order", () -> WXAPIFactory.lastRequest != null);
        PayReq req = WXAPIFactory.lastRequest;
        assertEquals("wx_standin", req.appId);
        assertEquals("Sign=WXPay", req.packageValue);
        assertTrue(req.prepayId, req.prepayId.startsWith("prepay_P"));
        // The server's order number is the prepayId without its "prepay_" prefix, e.g. "prepay_P3"
        // gives "P3"; that number is both tracked and marked paid.
        String number = req.prepayId.substring("prepay_".length());
        assertTrue(TrackingIO.events.contains("paymentStart " + number + " weixinpay CNY 6.0"));

        server.markPaid(number);
        // Marking the order paid before the screen comes back means the first query on return
        // already finds it paid.
        pay.pause().stop().restart().start().resume();
        waitFor("pay result", () -> !heard.isEmpty());
        // Success carries the game's own PayInfo values (U0, 600), not the server's order number.
        assertEquals(Arrays.asList("109 U0 600"), heard);
        // Nothing else was started after success, so no fail screen opened.
        assertNull(nextStarted());
    }

    @Test
    public void unpaidOrderIsPolledThenReportedFailedOnTheFailScreen() {
        login();
        ActivityController<PayActivity> pay = sdkPay();
        payButton(pay.get()).performClick();
        waitFor("Alipay order", () -> PayTask.lastOrderInfo != null);
        String number = alipayNumber();
        long back = System.currentTimeMillis();
        pay.pause().stop().restart().start().resume();
        waitFor("pay result", () -> !heard.isEmpty());
        // Six queries 1.2 s apart leave five gaps, 5 × 1200 = 6000 ms at least from the return to
        // the failure report.
        assertTrue("6 queries 1.2 s apart", System.currentTimeMillis() - back >= 5 * 1200);
        assertEquals(Arrays.asList("110 查询失败, 请确认实际充值是否到账"), heard);
        PayFailActivity fail = follow(PayFailActivity.class);
        // The fail screen shows the server's Alipay order number, the PayInfo serverid s1 and 600
        // fen as 6.0￥.
        assertEquals("充值订单: " + number, text(fail, "umark_apv_order"));
        assertEquals("充值区服: s1", text(fail, "umark_apv_qufu"));
        assertEquals("充值金额: 6.0￥", text(fail, "umark_apv_price"));
    }

    @Test
    public void refusedOrderShowsFailScreenWhoseHotlineDialsAndReturnClosesRecharge() {
        game = startGame();
        nextStarted(); // the login screen, left alone: no account, so the pay server refuses
        ActivityController<PayActivity> pay = sdkPay();
        payButton(pay.get()).performClick();
        waitFor("pay result", () -> !heard.isEmpty());
        assertEquals(Arrays.asList("110 充值失败"), heard);
        // A refused order never reaches Alipay.
        assertNull(PayTask.lastOrderInfo);
        PayFailActivity fail = follow(PayFailActivity.class);
        // With no server order, the fail screen falls back to the game's own order number U0.
        assertEquals("充值订单: U0", text(fail, "umark_apv_order"));

        click(fail, "umark_apv_tv_phone");
        Intent dial = nextStarted();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:400-000-0000", dial.getDataString());
        // The return button closes both the fail screen and the recharge screen behind it.
        withText(fail.getWindow().getDecorView(), "返回游戏").performClick();
        assertTrue(fail.isFinishing());
        assertTrue(pay.get().isFinishing());
        // Destroying the pay screen and idling afterwards gives any late callback time to run; the
        // list must still hold exactly the one failure.
        pay.pause().stop().destroy();
        idle(100);
        assertEquals("one result for the order", Arrays.asList("110 充值失败"), heard);
    }

    @Test
    public void creditCardIsNotOpenAndClosingUnpaidReportsFailure() {
        game = startGame();
        nextStarted();
        ActivityController<PayActivity> pay = sdkPay();
        pay.pause().stop().restart().start().resume(); // back with no order: nothing to query
        click(pay.get(), "iv_credit");
        // Calls the pay handler directly with a null view instead of clicking the button.
        pay.get().rechargeMoney(null);
        waitForToast("尚未开启银联支付业务!");
        click(pay.get(), "iv_return");
        assertTrue(pay.get().isFinishing());
        pay.pause().stop().destroy();
        // Destroying the pay screen stops the foreground service it started.
        assertEquals(ForegroundProcessService.class.getName(),
                shadowOf(pay.get()).getNextStoppedService().getComponent().getClassName());
        waitFor("pay result", () -> !heard.isEmpty());
        // Closing the screen with nothing paid reports a failure, and neither channel got an
        // order.
        assertEquals(Arrays.asList("110 充值失败"), heard);
        assertNull(PayTask.lastOrderInfo);
        assertNull(WXAPIFactory.lastRequest);
    }

    /** Starts the game and logs in with the one-tap register; the screens it opens are dropped. */
    private void login() {
        game = startGame();
        // The one-tap register on RegisterActivity creates and logs in an account; login is done
        // once MainAgent's uid is set.
        click(follow(RegisterActivity.class), "iv_try_register");
        waitFor("login", () -> ((MainAgent) ChannelAgent.getInstance()).uid != null);
        while (nextStarted() != null) {
            // ScreenShotsActivity and the float-ball permission screen
        }
    }

    /** The game asks the SDK to pay 600 fen, listening for the outcome itself. */
    private ActivityController<PayActivity> sdkPay() {
        PayInfo info = new PayInfo();
        info.goodsName = "钻石";
        info.goodsPrice = "600";
        info.roleid = "r1";
        info.serverid = "s1";
        // The game's order number; a success result is expected to echo it back unchanged.
        info.orderNumber = "U0";
        info.cpExpansion = "cp";
        RalveLixSdk.getInstance().pay(game, info, new OnSdkPayListener() {
            @Override
            public void onSuccess(PayResult result) {
                // 109 and 110 prefixes keep success and failure apart in one list of strings.
                heard.add("109 " + result.orderNumber + " " + result.goodsPrice);
            }

            @Override
            public void onFailed(String msg) {
                heard.add("110 " + msg);
            }
        });
        return openPay();
    }

    /**
     * Fails the test unless the next started activity is PayActivity, then builds it from that
     * intent so its extras reach the screen; setup also takes it through create, start and resume.
     */
    private static ActivityController<PayActivity> openPay() {
        Intent intent = nextStarted();
        assertNotNull("recharge screen started", intent);
        assertEquals(PayActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(PayActivity.class, intent).setup();
    }

    private static String alipayNumber() {
        // Takes the value up to the next '&', e.g. "out_trade_no=P2&total_fee=6.00" gives "P2";
        // fails the test if the order has no out_trade_no.
        Matcher m = Pattern.compile("out_trade_no=([^&]+)").matcher(PayTask.lastOrderInfo);
        assertTrue(PayTask.lastOrderInfo, m.find());
        return m.group(1);
    }

    private static String text(Activity activity, String id) {
        // The view is looked up by its id name and cast, so a view that is not a TextView throws
        // ClassCastException.
        return ((TextView) view(activity, id)).getText().toString();
    }

    private static View payButton(Activity activity) {
        // Found by its label, not an id; callers click the result at once, so a missing button
        // ends in a NullPointerException.
        return withText(activity.getWindow().getDecorView(), "立即支付");
    }

    /**
     * Depth-first, parent before children, returning the first view whose text equals the label;
     * contentEquals also matches styled text, and null means no view in the tree has that text.
     */
    private static View withText(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
            return v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = withText(((ViewGroup) v).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
