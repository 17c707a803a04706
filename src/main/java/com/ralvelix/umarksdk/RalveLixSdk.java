/*
 * One instance keeps the game activity and the listeners of the latest init, login and pay calls.
 * init writes device and game facts into PhoneInfo's static fields and opens InitActivity. The
 * game must pass its permission result to onRequestPermissionsResult, which ends the init. login
 * and pay open SDK screens, and those post message codes to mHandler. The handler reads PhoneInfo
 * or the saved order and calls the stored listener. The role reports post a form of PhoneInfo
 * values plus the role's fields. They judge the JSON answer by its status field.
 */
package com.ralvelix.umarksdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;

import com.ralvelix.umarksdk.activity.AccountListActivity;
import com.ralvelix.umarksdk.activity.InitActivity;
import com.ralvelix.umarksdk.activity.PayActivity;
import com.ralvelix.umarksdk.activity.RegisterActivity;
import com.ralvelix.umarksdk.bean.InitConfigure;
import com.ralvelix.umarksdk.bean.LoginResult;
import com.ralvelix.umarksdk.bean.PayInfo;
import com.ralvelix.umarksdk.bean.PayResult;
import com.ralvelix.umarksdk.bean.RoleInfo;
import com.ralvelix.umarksdk.bean.RoleLevelParams;
import com.ralvelix.umarksdk.bean.RoleLoginParams;
import com.ralvelix.umarksdk.floatviews.FloatManager;
import com.ralvelix.umarksdk.global.PhoneInfo;
import com.ralvelix.umarksdk.interfaces.OnSdkCreateRoleListener;
import com.ralvelix.umarksdk.interfaces.OnSdkInitListener;
import com.ralvelix.umarksdk.interfaces.OnSdkLoginListener;
import com.ralvelix.umarksdk.interfaces.OnSdkLogoutListener;
import com.ralvelix.umarksdk.interfaces.OnSdkPayListener;
import com.ralvelix.umarksdk.interfaces.OnSdkRoleLevelListener;
import com.ralvelix.umarksdk.interfaces.OnSdkRoleListener;
import com.ralvelix.umarksdk.interfaces.OnSdkRoleLoginListener;
import com.ralvelix.umarksdk.utils.DBUtils;
import com.ralvelix.umarksdk.utils.HttpUtils;
import com.ralvelix.umarksdk.utils.LogUtils;
import com.ralvelix.umarksdk.utils.ResourcesUtils;
import com.reyun.sdk.TrackingIO;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SDK's entry: init, login, logout, pay and the role reports. The screens report their
 * results through mHandler: 103 login success, 104 login failure, 114 register failure, 109 pay
 * success, 110 pay failure (msg.obj holds the reason).
 */
public class RalveLixSdk {
    /** The request code InitActivity asks the permissions with. */
    public static final int PERMISSION_REQUEST_CODE = 541886;
    /**
     * The endpoint that all three role reports post to.
     */
    private static final String ROLE_URL = "https://sdk.example/usercenter/sdk";
    /**
     * Created on first use and never reset.
     */
    private static RalveLixSdk instance;

    /**
     * Set only by init. The login-success branch passes it to FloatManager, so init must come
     * before login.
     */
    private Activity mActivity;
    /**
     * Each of these listeners is replaced by the latest call. A second login or pay before the
     * first one reports overwrites the first listener.
     */
    private OnSdkInitListener initListener;
    private OnSdkLoginListener loginListener;
    private OnSdkPayListener payListener;
    /**
     * Kept so a pay success can echo the order number and price. Only pay sets it, at the same
     * time as payListener.
     */
    private PayInfo payInfo;

    /**
     * Bound to the main looper, so listener callbacks run on the UI thread whichever thread sends
     * the message.
     */
    public final Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case 103:
                // The session is read from PhoneInfo when the message is handled, not carried in
                // it. So USERID, SIGN and TIME must be set before 103 is sent.
                LoginResult result = new LoginResult();
                result.userId = PhoneInfo.USERID;
                result.token = PhoneInfo.SIGN;
                result.time = PhoneInfo.TIME;
                if (loginListener != null) {
                    loginListener.onSuccess(result);
                }
                // Runs after the listener, even when no listener is set. FloatManager ignores this
                // once the ball is shown.
                FloatManager.getFloatManager(mActivity).createView();
                break;
            case 104:
                if (loginListener != null) {
                    // Login and register failures both reach the login listener, each with a fixed
                    // message.
                    loginListener.onFailed("登录失败");
                }
                break;
            case 114:
                if (loginListener != null) {
                    loginListener.onFailed("注册失败");
                }
                break;
            case 109:
                // A non-null listener means pay ran, and pay sets payInfo alongside it.
                if (payListener != null) {
                    PayResult payResult = new PayResult();
                    payResult.orderNumber = payInfo.orderNumber;
                    payResult.goodsPrice = payInfo.goodsPrice;
                    payListener.onSuccess(payResult);
                }
                break;
            case 110:
                if (payListener != null) {
                    // msg.obj must be a String or null. Any other type throws ClassCastException
                    // here.
                    payListener.onFailed((String) msg.obj);
                }
                break;
            // Unknown codes are ignored.
            default:
                break;
            }
        }
    };

    public static RalveLixSdk getInstance() {
        if (instance == null) {
            instance = new RalveLixSdk();
        }
        return instance;
    }

    /** The game's activity given to init; the SDK's screens start from it. */
    public Activity getActivity() {
        return mActivity;
    }

    /** Fills PhoneInfo and opens InitActivity, whose permission request ends the init. */
    public void init(Activity activity, InitConfigure configure, OnSdkInitListener listener) {
        mActivity = activity;
        initListener = listener;
        // The ints become strings, so appid 1001 is stored as "1001".
        PhoneInfo.APPID = String.valueOf(configure.appid);
        PhoneInfo.CHANNEL = String.valueOf(configure.channel);
        PhoneInfo.SCREENDIRECTION = configure.screenDirection;
        // MAC holds the ANDROID_ID, not a hardware address. The role reports send it as "mac".
        PhoneInfo.MAC = Settings.Secure.getString(activity.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        // Gives a string like "Android <release>; <model>".
        PhoneInfo.CLIENTUA = "Android " + Build.VERSION.RELEASE + "; " + Build.MODEL;
        PhoneInfo.KEFUPHONE = ResourcesUtils.getString(activity, "kefuPhone");
        PhoneInfo.KEFUQQ = ResourcesUtils.getString(activity, "kefuQQ");
        // The init has not finished at this point. Success is reported only in
        // onRequestPermissionsResult.
        activity.startActivity(new Intent(activity, InitActivity.class));
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResults) {
        // Permission results for the game's own requests are ignored here.
        if (requestCode != PERMISSION_REQUEST_CODE) {
            return;
        }
        // grantResults are not examined. Any answer to the SDK's request, granted or denied,
        // closes InitActivity and reports success.
        if (InitActivity.getActivity() != null) {
            InitActivity.getActivity().finish();
        }
        if (initListener != null) {
            initListener.onSuccess();
        }
    }

    /** Opens the saved-account login when accounts are saved, else the register choice. */
    public void login(Activity activity, OnSdkLoginListener listener) {
        loginListener = listener;
        // Queried on every call, so an account saved since the last login changes which screen
        // opens.
        Class<?> screen = DBUtils.queryUser(activity).isEmpty() ? RegisterActivity.class
                : AccountListActivity.class;
        activity.startActivity(new Intent(activity, screen));
    }

    /** Ends the session of the logged-in user. */
    public void logout(Activity activity, OnSdkLogoutListener listener) {
        // Clears only the session fields. APPID, MAC and the shown float ball stay as they are.
        PhoneInfo.USERID = "";
        PhoneInfo.SIGN = "";
        PhoneInfo.TIME = "";
        // Called at once, so listener must not be null. onFailed is not called here.
        listener.onSuccess();
    }

    /** Opens the recharge screen for the order. */
    public void pay(Activity activity, PayInfo info, OnSdkPayListener listener) {
        payInfo = info;
        payListener = listener;
        // Each value is passed to PayActivity as a String extra, with goodsPrice still in fen.
        Intent intent = new Intent(activity, PayActivity.class);
        intent.putExtra("goodsName", info.goodsName);
        intent.putExtra("goodsPrice", info.goodsPrice);
        intent.putExtra("roleId", info.roleid);
        intent.putExtra("serverId", info.serverid);
        intent.putExtra("orderNumber", info.orderNumber);
        intent.putExtra("cpExpansion", info.cpExpansion);
        activity.startActivity(intent);
    }

    public void roleLogin(Activity activity, RoleLoginParams params,
            OnSdkRoleLoginListener listener) {
        // The three role reports differ only in the type string they pass.
        reportRole("5", params, listener);
    }

    public void createRole(Activity activity, RoleInfo params, OnSdkCreateRoleListener listener) {
        reportRole("6", params, listener);
    }

    public void roleLevel(Activity activity, RoleLevelParams params,
            OnSdkRoleLevelListener listener) {
        reportRole("7", params, listener);
    }

    /** Tells TrackingIO that a payment of money yuan has started. */
    public void statReYunPaymentStart(String orderNumber, String payType, float money) {
        // The currency is fixed. PayInfo prices are in fen, so "600" fen is passed here as 6.0f.
        TrackingIO.setPaymentStart(orderNumber, payType, "CNY", money);
    }

    private void reportRole(String type, RoleInfo role, final OnSdkRoleListener listener) {
        // A HashMap has no fixed order, so the form fields go out in no set order.
        Map<String, String> message = new HashMap<String, String>();
        message.put("appid", PhoneInfo.APPID);
        message.put("type", type);
        message.put("channel", PhoneInfo.CHANNEL);
        message.put("ostype", PhoneInfo.OSTYPE);
        message.put("mac", PhoneInfo.MAC);
        message.put("sdkversion", "1.0");
        // This is "" before login and after logout.
        message.put("username", PhoneInfo.USERID);
        message.put("playerId", role.playerId);
        message.put("playerName", role.playerName);
        message.put("areaId", role.areaId);
        message.put("areaName", role.areaName);
        message.put("serverId", role.serverId);
        message.put("serverName", role.serverName);
        message.put("childChannel", role.childChannel);
        message.put("eventTime", role.eventTime);
        // isTest 1 is sent as "1".
        message.put("isTest", String.valueOf(role.isTest));
        HttpUtils.post(ROLE_URL, message, new HttpUtils.RequestListener() {
            @Override
            public void success(String response) {
                LogUtils.output("角色上报响应", response);
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // Only status 1 counts as success. Any other status passes the server's
                    // message on. A body that is not JSON, or lacks status or message, reaches
                    // onFailed with the parse error's text.
                    if (jsonObject.getInt("status") == 1) {
                        listener.onSuccess();
                    } else {
                        listener.onFailed(jsonObject.getString("message"));
                    }
                } catch (JSONException e) {
                    listener.onFailed(e.getMessage());
                }
            }

            @Override
            public void fail(String error) {
                // Transport failures pass the HTTP helper's error text on unchanged.
                listener.onFailed(error);
            }
        });
    }
}
