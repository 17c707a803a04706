/*
 * Robolectric tests that feed Pay.startPay JSON orders and check what each numeric type launches:
 * a plugin trade type, a browser intent, an intent for a result, an Alipay SDK call or a WeChat
 * PayReq. They also check when Alipay app types fall back to a toast and which toast each error
 * status shows. The payment classes record their last call in static fields, which are cleared
 * before each test so a missing call reads as null.
 */
package bfb.weixin.pay.pay;

import static com.pellalix.h5.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import bfb.weixin.pay.config.Config;

import com.alipay.sdk.app.PayTask;
import com.switfpass.pay.MainApplication;
import com.switfpass.pay.activity.PayPlugin;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PayDispatchTest {
    private static final String NO_ALIPAY = "您尚未安装支付宝客户端，请安装后重试!";
    private Activity activity;

    @Before
    public void openScreen() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        PayPlugin.lastRequest = null;
        PayTask.lastOrderInfo = null;
        WXAPIFactory.lastRequest = null;
    }

    @Test
    public void eachTypeStartsItsOwnWayToPay() {
        // Types 0, 1 and 5 go through the plugin, each mapped to its own trade type. token_id
        // differs per row (t0, t1, t5), so a leftover request from an earlier row fails the token
        // check.
        String[][] plugin = {{"0", MainApplication.WX_APP_TYPE}, {"1", MainApplication.PAY_WX_WAP},
                {"5", MainApplication.PAY_NEW_ZFB_WAP}};
        for (String[] row : plugin) {
            pay("{\"status\":\"0\",\"type\":" + row[0]
                    + ",\"out_order_no\":\"o1\",\"token_id\":\"t" + row[0] + "\",\"app_id\":\"a1\"}");
            assertEquals(row[1], PayPlugin.lastRequest.tradeType);
            assertEquals("t" + row[0], PayPlugin.lastRequest.tokenId);
            // Only type 0 is also checked to carry out_order_no and app_id through.
            if (row[0].equals("0")) {
                assertEquals("o1 a1", PayPlugin.lastRequest.outTradeNo + " " + PayPlugin.lastRequest.appId);
            }
        }
        // Types 2 and 3 open pay_url with a plain ACTION_VIEW intent.
        for (String type : new String[] {"2", "3"}) {
            pay("{\"status\":\"0\",\"type\":" + type + ",\"pay_url\":\"https://pay.example/" + type + "\"}");
            Intent view = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals("https://pay.example/" + type, view.getDataString());
        }
        // Type 7 with a URL in pay_url is started for a result with request code 0.
        pay("{\"status\":\"0\",\"type\":7,\"pay_url\":\"alipays://pay?x=1\"}");
        IntentForResult forResult = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(0, forResult.requestCode);
        assertEquals("alipays://pay?x=1", forResult.intent.getDataString());

        // When pay_url holds JSON, its params string goes to the Alipay SDK. That call completes
        // asynchronously, so the test polls for it; a message with no type takes the same route.
        pay("{\"status\":\"0\",\"type\":7,\"pay_url\":\"{\\\"params\\\":\\\"order=7\\\"}\"}");
        waitFor("Alipay SDK", () -> "order=7".equals(PayTask.lastOrderInfo));
        pay("{\"status\":\"0\",\"pay_url\":\"{\\\"params\\\":\\\"order=none\\\"}\"}");
        waitFor("Alipay SDK without a type", () -> "order=none".equals(PayTask.lastOrderInfo));

        // Type 8 fills a WeChat PayReq from the object in pay_url, with the fixed package value
        // Sign=WXPay, and its app_id is also stored in Config.APP_ID.
        pay("{\"status\":\"0\",\"type\":8,\"pay_url\":{\"app_id\":\"wx1\",\"mch_id\":\"m1\","
                + "\"prepay_id\":\"p1\",\"nonce_str\":\"n1\",\"timestamp\":\"99\",\"sign\":\"s1\"}}");
        PayReq req = WXAPIFactory.lastRequest;
        assertEquals("wx1 m1 p1 Sign=WXPay n1 99 s1", req.appId + " " + req.partnerId + " "
                + req.prepayId + " " + req.packageValue + " " + req.nonceStr + " " + req.timeStamp
                + " " + req.sign);
        assertEquals("wx1", Config.APP_ID);
    }

    @Test
    public void alipayAppTypesOpenAlipayOnlyWhenItIsInstalled() {
        for (String type : new String[] {"4", "6"}) {
            ShadowToast.reset();
            pay("{\"status\":\"0\",\"type\":" + type + ",\"pay_url\":\"alipays://pay?t=" + type + "\"}");
            assertEquals(NO_ALIPAY, ShadowToast.getTextOfLatestToast());
            assertNull(shadowOf(activity).getNextStartedActivity());
        }
        // Registering a resolver for that exact intent makes Alipay count as installed. Each type
        // then opens its pay_url and shows no toast.
        ResolveInfo alipay = new ResolveInfo();
        alipay.activityInfo = new ActivityInfo();
        alipay.activityInfo.packageName = "com.eg.android.AlipayGphone";
        alipay.activityInfo.name = "com.alipay.Launcher";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse("alipays://platformapi/startApp")), alipay);
        for (String type : new String[] {"4", "6"}) {
            // Reset for each type so the null check sees only this type's toast.
            ShadowToast.reset();
            pay("{\"status\":\"0\",\"type\":" + type + ",\"pay_url\":\"alipays://pay?t=" + type + "\"}");
            Intent view = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals("alipays://pay?t=" + type, view.getDataString());
            assertNull(ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void errorStatusesToastTheirReasonAndPayNothing() {
        // Statuses 1000 to 1002 each toast their own message, and the plugin is never called even
        // though type 0 and a token are present.
        String[][] statuses = {{"1000", "未知错误，请重新请求!"}, {"1001", "参数为空!"},
                {"1002", "商户号与产品号不匹配"}};
        for (String[] row : statuses) {
            pay("{\"status\":\"" + row[0] + "\",\"type\":0,\"token_id\":\"t\"}");
            assertEquals(row[1], ShadowToast.getTextOfLatestToast());
        }
        assertNull(PayPlugin.lastRequest);
    }

    private void pay(String json) {
        Pay.startPay(activity, json);
    }
}
