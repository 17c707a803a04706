/*
 * Holds one instance per process, built with the first context it is given. createView inflates
 * the ball layout once and wires the ball to toggle its menu. Each menu item closes the menu and
 * opens its screen. The view is then added to the window manager as a non-focusable overlay.
 * Callers such as the login-success handler may call createView repeatedly.
 */
package com.ralvelix.umarksdk.floatviews;

import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import com.ralvelix.umarksdk.activity.BindPhoneActivity;
import com.ralvelix.umarksdk.activity.CustomerFindAccountActivity;
import com.ralvelix.umarksdk.activity.FloatPermissSetActivity;
import com.ralvelix.umarksdk.activity.GiftBagActivity;
import com.ralvelix.umarksdk.utils.ResourcesUtils;

/**
 * The float ball over the game. Tapping it opens a menu with the gift bag, customer service and
 * phone binding. Without the overlay permission it asks for it instead.
 */
public class FloatManager {
    /**
     * Later getFloatManager calls return this instance, with its first context, whatever context
     * they pass.
     */
    private static FloatManager floatManager;
    /**
     * Used to inflate the views, add the overlay and start every menu screen.
     */
    private final Context context;
    /**
     * Set before addView and never cleared in this class. Once set, createView does nothing again.
     */
    private View floatView;

    private FloatManager(Context context) {
        this.context = context;
    }

    public static FloatManager getFloatManager(Context context) {
        if (floatManager == null) {
            floatManager = new FloatManager(context);
        }
        return floatManager;
    }

    /** Shows the ball once; a second call leaves the shown ball as it is. */
    public void createView() {
        if (floatView != null) {
            return;
        }
        // From Android 6.0 the overlay needs the user's grant. This branch leaves floatView null,
        // so the next createView tries again.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(context)) {
            context.startActivity(new Intent(context, FloatPermissSetActivity.class));
            return;
        }
        floatView = View.inflate(context,
                ResourcesUtils.getIdByName(context, "layout", "umark_float_ball"), null);
        final View menu = floatView.findViewById(ResourcesUtils.getIdByName(context, "id", "ll_float_menu"));
        floatView.findViewById(ResourcesUtils.getIdByName(context, "id", "iv_float_ball"))
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Any state other than VISIBLE, including INVISIBLE, becomes VISIBLE.
                        menu.setVisibility(menu.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                    }
                });
        openOnClick(menu, "tv_float_gift", new Intent(context, GiftBagActivity.class));
        // Only this item carries the extra.
        openOnClick(menu, "tv_float_kefu", new Intent(context, CustomerFindAccountActivity.class)
                .putExtra("FloatEnterUIFlag", "FloatEnterUIFlag"));
        openOnClick(menu, "tv_float_bindphone", new Intent(context, BindPhoneActivity.class));

        // From Android 8.0 overlays must use TYPE_APPLICATION_OVERLAY. TYPE_PHONE is used only
        // below that.
        int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_PHONE;
        // FLAG_NOT_FOCUSABLE leaves key input with the game under the ball.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                type, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        // Puts the ball at the start edge, centred vertically.
        params.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).addView(floatView, params);
    }

    private void openOnClick(final View menu, String itemId, final Intent intent) {
        // The intent is built once in createView and reused on every tap.
        menu.findViewById(ResourcesUtils.getIdByName(context, "id", itemId))
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Hides the menu first, so it is closed when the player comes back.
                        menu.setVisibility(View.GONE);
                        context.startActivity(intent);
                    }
                });
    }
}
