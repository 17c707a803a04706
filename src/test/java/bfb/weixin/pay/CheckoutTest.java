/*
 * Robolectric tests of the StartActivity checkout screen. They control which payment apps the
 * package manager reports, put money "600" and a body on the shared Order, install a recording
 * PayTypeCallBack, and then check the amounts shown, which rows appear and which callbacks run, in
 * what order.
 */
package bfb.weixin.pay;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.TextView;

import bfb.weixin.pay.bean.Order;
import bfb.weixin.pay.inter.PayTypeCallBack;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class CheckoutTest {
    private static final String WECHAT = "com.tencent.mm";
    private static final String ALIPAY = "com.eg.android.AlipayGphone";
    /**
     * Each callback appends one entry: wx, ali, or whether the search dialog was showing when the
     * search ran.
     */
    private final List<String> calls = new ArrayList<String>();
    private Activity caller;

    @Before
    public void caller() {
        // Resets StartActivity's static paying flag so state left by an earlier test does not
        // carry into this one.
        StartActivity.setIsPayIng(false);
        caller = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void checkoutShowsTheOrderAndEachRowStartsItsPaymentOnceThenSearchesOnReturn() {
        install(WECHAT);
        install(ALIPAY);
        ActivityController<StartActivity> checkout = open();
        // Money "600" is shown as 6.0元 in both amount fields, that is, divided by 100.
        assertEquals("6.0元", text(checkout.get(), "tv_money"));
        assertEquals("6.0元", text(checkout.get(), "tv_money_one"));
        assertEquals("60钻石", text(checkout.get(), "tv_body"));
        assertEquals(Arrays.asList(), calls);

        // Two clicks give one wx call because the second click is ignored while a payment is open.
        // A pause and resume afterwards runs the search with its dialog showing, and the Alipay
        // row then repeats the same pattern.
        row(checkout.get(), "rl_my_weixin").performClick();
        row(checkout.get(), "rl_my_weixin").performClick();
        assertEquals(Arrays.asList("wx"), calls);
        checkout.pause().resume();
        row(checkout.get(), "rl_zhifubao").performClick();
        row(checkout.get(), "rl_zhifubao").performClick();
        checkout.pause().resume();
        assertEquals(Arrays.asList("wx", "search showing", "ali", "search showing"), calls);
    }

    @Test
    public void rowOfAMissingAppIsHiddenAndReturningUnusedSearchesNothing() {
        install(WECHAT);
        ActivityController<StartActivity> checkout = open();
        // With only WeChat installed, the Alipay row and its divider are GONE, and returning with
        // no payment started records no search.
        assertEquals(View.VISIBLE, row(checkout.get(), "rl_my_weixin").getVisibility());
        assertEquals(View.GONE, row(checkout.get(), "rl_zhifubao").getVisibility());
        assertEquals(View.GONE, row(checkout.get(), "v_zhifubao").getVisibility());
        checkout.pause().resume();
        assertEquals(Arrays.asList(), calls);

        // Swapping the installed apps and opening a new screen flips which row and divider are
        // hidden.
        shadowOf(caller.getPackageManager()).removePackage(WECHAT);
        install(ALIPAY);
        checkout = open();
        assertEquals(View.GONE, row(checkout.get(), "rl_my_weixin").getVisibility());
        assertEquals(View.GONE, row(checkout.get(), "v_weixin").getVisibility());
        assertEquals(View.VISIBLE, row(checkout.get(), "rl_zhifubao").getVisibility());
    }

    /** What a game does to take a payment: set the order and the callback, start the screen. */
    private ActivityController<StartActivity> open() {
        Order.getInstance().setMoney("600");
        Order.getInstance().setBody("60钻石");
        StartActivity.setmPayType(new PayTypeCallBack() {
            @Override
            public void startWxPay(Activity activity) {
                calls.add("wx");
            }

            @Override
            public void startAliPay(Activity activity) {
                calls.add("ali");
            }

            @Override
            public void startSearch(Dialog dialog) {
                calls.add(dialog.isShowing() ? "search showing" : "search hidden");
            }
        });
        // Launches the screen through the caller and reads the started intent back. The intent
        // must target StartActivity before it is driven through setup.
        caller.startActivity(new Intent(caller, StartActivity.class));
        Intent started = shadowOf(caller).getNextStartedActivity();
        assertEquals(StartActivity.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(StartActivity.class, started).setup();
    }

    private void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        // Registering a PackageInfo makes StartActivity treat that payment app as installed.
        shadowOf(caller.getPackageManager()).installPackage(info);
    }

    private static View row(Activity activity, String id) {
        // Resolves view ids by name at runtime through StartActivity's lookup.
        return activity.findViewById(StartActivity.getIdByName(activity, "id", id));
    }

    private static String text(Activity activity, String id) {
        return ((TextView) row(activity, id)).getText().toString();
    }
}
