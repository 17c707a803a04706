/*
 * Robolectric tests of the float ball and phone binding after a login. The first test counts the
 * balls among the views added to the window manager and toggles the ball's menu. It also opens the
 * gift bag and customer service from that menu. Other tests follow the overlay-permission request
 * when drawing is not allowed, and the bind-phone dialog after a login with an account that has no
 * phone. They also cover binding from the float menu's screen and a double tap on get-code.
 * trialLogin supplies a logged-in game with a phone-less account, and bindPhone runs one binding
 * from a refused phone to the success toast.
 */
package com.ralvelix.umarksdk.activity;

import static com.pellalix.h5.AppDriver.click;
import static com.pellalix.h5.AppDriver.closeBeforeCodeArrives;
import static com.pellalix.h5.AppDriver.follow;
import static com.pellalix.h5.AppDriver.idle;
import static com.pellalix.h5.AppDriver.nextStarted;
import static com.pellalix.h5.AppDriver.server;
import static com.pellalix.h5.AppDriver.startGame;
import static com.pellalix.h5.AppDriver.view;
import static com.pellalix.h5.AppDriver.waitFor;
import static com.pellalix.h5.AppDriver.waitForToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.pellalix.h5.GameActivity;
import com.ralvelix.umarksdk.floatviews.FloatManager;
import com.ralvelix.umarksdk.utils.ResourcesUtils;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class BindPhoneFloatTest {

    @Test
    public void loginShowsOneFloatBallWhoseMenuOpensGiftBagAndCustomerService() {
        // Drawing over other apps is allowed before the login, so the login adds the ball right
        // away.
        ShadowSettings.setCanDrawOverlays(true);
        GameActivity game = trialLogin();
        assertEquals(1, balls(game).size());
        // Calling createView again leaves a single ball in the window manager.
        FloatManager.getFloatManager(game).createView();
        assertEquals("a second createView adds no ball", 1, balls(game).size());
        // trialLogin already took the screenshot screen from the queue, so this shows the login
        // started nothing else.
        assertNull(nextStarted());

        View ball = balls(game).get(0);
        View menu = in(ball, "ll_float_menu");
        // Tapping the ball toggles its menu between VISIBLE and GONE.
        in(ball, "iv_float_ball").performClick();
        assertEquals(View.VISIBLE, menu.getVisibility());
        in(ball, "iv_float_ball").performClick();
        assertEquals(View.GONE, menu.getVisibility());

        in(ball, "tv_float_gift").performClick();
        WebView gift = view(follow(GiftBagActivity.class), "webView");
        assertEquals("https://portal.example/dljy/m/index.html", shadowOf(gift).getLastLoadedUrl());
        in(ball, "tv_float_kefu").performClick();
        // Customer service reuses CustomerFindAccountActivity, with its service panel shown and
        // its bind panel hidden.
        CustomerFindAccountActivity kefu = follow(CustomerFindAccountActivity.class);
        assertEquals(View.VISIBLE, view(kefu, "rl_kefu_bg").getVisibility());
        assertEquals(View.GONE, view(kefu, "ll_bindphone_bg").getVisibility());
    }

    @Test
    public void withoutOverlayPermissionLoginAsksForItAndClosingBindDialogShowsBallOnceGranted() {
        // Overlays are not allowed in this test, so the login asks for permission instead of
        // adding a ball.
        GameActivity game = trialLogin();
        FloatPermissSetActivity ask = follow(FloatPermissSetActivity.class);
        // The button opens the system overlay setting for this app's package and closes the
        // request screen, still without a ball.
        click(ask, "iv_bindphone");
        Intent setting = nextStarted();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, setting.getAction());
        assertEquals("package:com.pellalix.h5", setting.getDataString());
        assertTrue(ask.isFinishing());
        assertEquals(0, balls(game).size());

        ShadowSettings.setCanDrawOverlays(true);
        // The dialog's real opening (a login without a phone) is followed in the next test.
        BindPhoneDialog dialog = Robolectric.buildActivity(BindPhoneDialog.class).setup().get();
        // Once drawing is allowed, closing the bind dialog adds the ball.
        click(dialog, "iv_delete");
        assertTrue(dialog.isFinishing());
        assertEquals(1, balls(game).size());
    }

    @Test
    public void loginWithoutPhoneOffersBindingThroughTryRegisterAndNextLoginCarriesThePhone() {
        ShadowSettings.setCanDrawOverlays(true);
        trialLogin();
        // A second login with the saved one-tap account, which has no phone, brings up the
        // bind-phone dialog.
        quickLogin();
        BindPhoneDialog dialog = follow(BindPhoneDialog.class);
        click(dialog, "iv_bindphone");
        assertTrue(dialog.isFinishing());
        bindPhone(follow(TryRegisterActivity.class), "13800138000", "绑定手机成功");

        // After binding, the next login opens no further screen.
        quickLogin();
        assertNull("no bind dialog once a phone is bound", nextStarted());
    }

    @Test
    public void floatMenuBindPhoneScreenShowsHotlineAndBindsAPhone() {
        ShadowSettings.setCanDrawOverlays(true);
        GameActivity game = trialLogin();
        in(balls(game).get(0), "tv_float_bindphone").performClick();
        BindPhoneActivity bind = follow(BindPhoneActivity.class);
        // One button swaps the bind panel for the hotline panel, and another swaps it back.
        click(bind, "btn_bindphone_find");
        assertEquals(View.GONE, view(bind, "ll_bindphone_bg").getVisibility());
        assertEquals(View.VISIBLE, view(bind, "rl_kefu_bg").getVisibility());
        // The hotline text is the kefuPhone string resource after a fixed label.
        assertEquals("客服热线：" + ResourcesUtils.getString(game, "kefuPhone"),
                ((TextView) view(bind, "tv_kefuphone")).getText().toString());
        click(bind, "btn_kefu_find");
        assertEquals(View.VISIBLE, view(bind, "ll_bindphone_bg").getVisibility());
        bindPhone(bind, "13800138001", "绑定成功");
    }

    @Test
    public void getCodeTappedTwiceCountsDownOnceAndTryRegisterClosedBeforeTheCodeStaysUp()
            throws InterruptedException {
        ShadowSettings.setCanDrawOverlays(true);
        GameActivity game = trialLogin();
        in(balls(game).get(0), "tv_float_bindphone").performClick();
        ActivityController<BindPhoneActivity> screen =
                Robolectric.buildActivity(BindPhoneActivity.class, nextStarted()).setup();
        BindPhoneActivity bind = screen.get();
        ((EditText) view(bind, "et_phone")).setText("13800138002");
        // Two taps on get-code in a row. The assertions below expect only one countdown.
        click(bind, "btn_getcode");
        click(bind, "btn_getcode");
        Button getCode = view(bind, "btn_getcode");
        waitFor("first tick", () -> getCode.getText().toString().endsWith("s"));
        // Real time passes and idle(0) runs what is due. If the second tap had started its own
        // countdown, the text would have moved past "59s".
        Thread.sleep(400);
        idle(0);
        assertEquals("one countdown, one tick a second", "59s", getCode.getText().toString());
        // Destroying the screen ends its countdown before the TryRegisterActivity check.
        screen.pause().stop().destroy();

        closeBeforeCodeArrives(TryRegisterActivity.class, "13800138003");
    }

    /** Fresh install, one-tap trial register: logged in with a saved account that has no phone. */
    private static GameActivity trialLogin() {
        GameActivity game = startGame();
        RegisterActivity register = follow(RegisterActivity.class);
        click(register, "iv_try_register");
        waitFor("one-tap login", register::isFinishing);
        assertEquals(ScreenShotsActivity.class.getName(), nextStarted().getComponent().getClassName());
        return game;
    }

    /** Restarts the game and logs in with the saved account from the account list. */
    private static void quickLogin() {
        startGame();
        AccountListActivity list = follow(AccountListActivity.class);
        click(list, "rl_login");
        waitFor("quick login", list::isFinishing);
    }

    /** An invalid phone is refused; a valid one gets a code, counts down and binds with it. */
    private static void bindPhone(Activity screen, String phone, String doneToast) {
        EditText phoneField = view(screen, "et_phone");
        // "12345678901" is refused locally as an invalid phone before any code request.
        phoneField.setText("12345678901");
        click(screen, "btn_getcode");
        waitForToast("手机号输入不合法!");
        phoneField.setText(phone);
        click(screen, "btn_getcode");
        waitForToast("短信已发送,请注意查收");
        Button getCode = view(screen, "btn_getcode");
        // The pattern accepts "50s" to "59s", so a tick or two may have passed. The button must
        // also be disabled.
        waitFor("countdown", () -> getCode.getText().toString().matches("5\\ds") && !getCode.isEnabled());
        ((EditText) view(screen, "et_smscode")).setText(server.smsCode(phone));
        click(screen, "iv_ok");
        waitForToast(doneToast);
        assertTrue(screen.isFinishing());
    }

    private static List<View> balls(Activity game) {
        // Every view added to the window manager is checked, and those holding an iv_float_ball
        // count as balls. The list is empty when no ball was added.
        List<View> balls = new ArrayList<View>();
        WindowManager windows = game.getWindowManager();
        for (View v : ((ShadowWindowManagerImpl) shadowOf(windows)).getViews()) {
            if (v.findViewById(ResourcesUtils.getIdByName(game, "id", "iv_float_ball")) != null) {
                balls.add(v);
            }
        }
        return balls;
    }

    private static View in(View root, String idName) {
        // Resolves the id through the view's own context, which works for views added to the
        // window as well as for views inside an activity.
        return root.findViewById(ResourcesUtils.getIdByName(root.getContext(), "id", idName));
    }
}
