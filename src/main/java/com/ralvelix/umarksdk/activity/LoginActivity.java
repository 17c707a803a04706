/*
 * Drives the SDK's account-and-password login screen. Each onResume prefills the account and
 * password fields, either from saved preferences or from the first stored account in the local
 * user database that is not a phone number. The arrow, or the assist row, opens a popup listing
 * those stored accounts. Tapping login runs checkEditText and, if it passes, login posts the
 * RSA-encrypted password and hands the returned sid to TokenCheckUtils; only after that check
 * succeeds are the credentials, sid and account type written to preferences and the database and
 * the activity finished. Back, return and delete all move to RegisterActivity and close this
 * screen.
 */
package com.ralvelix.umarksdk.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralvelix.umarksdk.RalveLixSdk;
import com.ralvelix.umarksdk.adapter.RecordAccountAdapter;
import com.ralvelix.umarksdk.global.PhoneInfo;
import com.ralvelix.umarksdk.utils.CheckInputUtil;
import com.ralvelix.umarksdk.utils.DBUtils;
import com.ralvelix.umarksdk.utils.DensityUtil;
import com.ralvelix.umarksdk.utils.HttpUtils;
import com.ralvelix.umarksdk.utils.LayoutShakeUtil;
import com.ralvelix.umarksdk.utils.LogUtils;
import com.ralvelix.umarksdk.utils.PreferenceUtils;
import com.ralvelix.umarksdk.utils.ProgressCircleUtils;
import com.ralvelix.umarksdk.utils.RSAUtil2;
import com.ralvelix.umarksdk.utils.ResourcesUtils;
import com.ralvelix.umarksdk.utils.ToastUtils;
import com.ralvelix.umarksdk.utils.TokenCheckUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends Activity {

    private EditText etLocation;
    private EditText etAccount;
    private EditText etPassword;
    private ImageView ivDown;
    private Button rlLogin;
    private TextView ivRegister;
    private TextView ivFindPwd;
    private ImageView ivReturn;
    private ImageView ivDelete;
    private ImageView ivInputAccount;
    private ImageView ivInputPwd;
    /**
     * Built once, on the first popup, and kept for later popups; it is given the shared accounts
     * list and both input fields.
     */
    private RecordAccountAdapter recordAccountAdapter;
    /**
     * Account names offered in the popup; the same list object is cleared and refilled in place on
     * each opening rather than replaced.
     */
    private ArrayList<String> accounts;
    /**
     * Static reference set in onCreate and returned by getActivity; it points at the most recently
     * created instance.
     */
    private static Activity mActivity;
    private ImageView ivShowPass;
    /**
     * False means the password is masked; a Java boolean field starts false, so the first tap on
     * ivShowPass reveals the password.
     */
    private boolean isShowPassType;
    /**
     * The account and password rows are the targets shaken by LayoutShakeUtil on invalid input;
     * rl_assistclick opens the account popup just as ivDown does.
     */
    private RelativeLayout rl_account;
    private RelativeLayout rl_password;
    private RelativeLayout rl_assistclick;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout and every view id are looked up by name at run time through ResourcesUtils
        // rather than through generated R constants.
        setContentView(ResourcesUtils.getIdByName(this, "layout", "umark_login"));
        mActivity = this;
        // initView must run after setContentView, since it finds views in the inflated layout and
        // installs every listener.
        initView();
        initData();

    }


    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // These keys are written by the success path of login; an empty string comes back when
        // nothing is stored.
        String userName = PreferenceUtils.getString(RalveLixSdk.getInstance().getActivity(), "userName", "");
        String passWord = PreferenceUtils.getString(RalveLixSdk.getInstance().getActivity(), "passWord", "");
        // 手机号账号不自动填充
        if (userName.matches("^((13[0-9])|(15[^4,\\D])|(14[57])|(17[0])|(17[7])|(18[0,0-9])|(19[9]))\\d{8}$")){
            // The pattern matches an 11-digit number starting with one of the listed prefixes; for
            // example 13800000000 matches, so a saved phone account is cleared and the database
            // fallback runs instead.
            userName = "";
            passWord = "";
        }
        // Falls back to the database only when both values are empty; if either one is non-empty,
        // the preference pair is shown as it is.
        if (TextUtils.equals("", userName) && TextUtils.equals("", passWord)) {
            // Entries are visited in the map's iteration order. Phone-number keys are skipped by
            // continue, and break is reached only after a fill, so the first non-phone account
            // fills both fields and at most one entry is used. With no such entry, the fields keep
            // their current text.
            LinkedHashMap<String, String> queryUser = DBUtils.queryUser(RalveLixSdk.getInstance().getActivity());
            Set<Map.Entry<String, String>> entrySet = queryUser.entrySet();
            for (Map.Entry<String, String> entry : entrySet) {
                if (entry.getKey().matches("^((13[0-9])|(15[^4,\\D])|(14[57])|(17[0])|(17[7])|(18[0,0-9])|(19[9]))\\d{8}$")) {
                    continue;
                } else {
                    if (null != etAccount)
                        etAccount.setText(entry.getKey());
                    if (null != etPassword)
                        etPassword.setText(entry.getValue());
                    // Sets the field's left-hand icon to match the stored type of this account.
                    setUserTypeIcon(etAccount, entry.getKey());
                }
                break;
            }
        } else {
            if (null != etAccount)
                etAccount.setText(userName);
            if (null != etPassword)
                etPassword.setText(passWord);
            setUserTypeIcon(etAccount, userName);
        }
    }

    /**
     * 获取账号类型对应的icon
     */
    private int getUserTypeIconId(String userName) {
        // Starts from the default icon. DBUtils.getUserType returns a numeric type for the name;
        // 1, 2 and 3 pick the list, account and phone drawables, and any other value keeps the
        // default.
        int id = ResourcesUtils.getIdByName(LoginActivity.this, "drawable", "umark_umarkaccount_icon");
        int type = DBUtils.getUserType(RalveLixSdk.getInstance().getActivity(), userName);
        switch (type){
            case 1:
                id = ResourcesUtils.getIdByName(LoginActivity.this, "drawable", "umark_accountlist");
                break;
            case 2:
                id = ResourcesUtils.getIdByName(LoginActivity.this, "drawable", "umark_umarkaccount_icon");
                break;
            case 3:
                id = ResourcesUtils.getIdByName(LoginActivity.this, "drawable", "umark_phone_icon");
                break;
            default:
                id = ResourcesUtils.getIdByName(LoginActivity.this, "drawable", "umark_umarkaccount_icon");
                break;
        }
        return id;
    }

    private void setUserTypeIcon(EditText et, String userName) {
        if (null != et) {
            // Every type icon is given the pixel size of umark_user_icon, so the left drawable
            // keeps one size whichever type is shown; setCompoundDrawables needs these bounds set
            // beforehand.
            Drawable username_drawable = getResources().getDrawable(getUserTypeIconId(userName));
            int[] images = getResImageWidthHeight(ResourcesUtils.getIdByName(LoginActivity.this, "drawable", "umark_user_icon"));
            username_drawable.setBounds(0, 0, images[0], images[1]);
            et.setCompoundDrawables(username_drawable, null, null, null);
        }
    }

    /**
     * With inJustDecodeBounds set, decodeResource only fills outWidth and outHeight and allocates
     * no pixels, so the size is cheap to read.
     */
    private int[] getResImageWidthHeight(int resId) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(getResources(), resId, opts);
        int[] res = new int[2];
        res[0] = opts.outWidth;
        res[1] = opts.outHeight;
        return res;
    }

    private void initData() {

    }

    private void initView() {

        etLocation = (EditText) findViewById(ResourcesUtils.getIdByName(this, "id", "et_location"));
        etAccount = (EditText) findViewById(ResourcesUtils.getIdByName(this, "id", "et_phone"));
        etPassword = (EditText) findViewById(ResourcesUtils.getIdByName(this, "id", "et_smscode"));
        ivDown = (ImageView) findViewById(ResourcesUtils.getIdByName(this, "id", "iv_down"));
        rlLogin = (Button) findViewById(ResourcesUtils.getIdByName(this, "id", "rl_login"));

        ivRegister = (TextView) findViewById(ResourcesUtils.getIdByName(this, "id", "iv_register"));

        ivFindPwd = (TextView) findViewById(ResourcesUtils.getIdByName(this, "id", "iv_findpwd"));

        ivReturn = (ImageView) findViewById(ResourcesUtils.getIdByName(this, "id", "iv_return"));
        ivDelete = (ImageView) findViewById(ResourcesUtils.getIdByName(this, "id", "iv_delete"));
        ivInputAccount = (ImageView) findViewById(ResourcesUtils.getIdByName(this, "id", "iv_input_account"));
        ivInputPwd = (ImageView) findViewById(ResourcesUtils.getIdByName(this, "id", "iv_input_pwd"));
        ivShowPass = (ImageView) findViewById(ResourcesUtils.getIdByName(this, "id", "iv_showpass"));
        rl_account = (RelativeLayout) findViewById(ResourcesUtils.getIdByName(this, "id", "rl_account"));
        rl_password = (RelativeLayout) findViewById(ResourcesUtils.getIdByName(this, "id", "rl_password"));
        rl_assistclick = (RelativeLayout) findViewById(ResourcesUtils.getIdByName(this, "id", "rl_assistclick"));
        // The email-address variation gives a text keyboard suited to account names, and the Done
        // action on both fields closes the keyboard instead of moving focus.
        etAccount.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        etAccount.setImeOptions(EditorInfo.IME_ACTION_DONE);
        etPassword.setImeOptions(EditorInfo.IME_ACTION_DONE);
        ivShowPass.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Each tap flips the flag; setInputType replaces the whole type, so the password
                // variation must be added back when masking again, with umark_ze shown while the
                // text is visible and umark_za while it is masked.
                isShowPassType = !isShowPassType;
                if (isShowPassType) {
                    ivShowPass.setImageResource(ResourcesUtils.getIdByName(LoginActivity.this, "drawable", "umark_ze"));
                    etPassword.setInputType(InputType.TYPE_CLASS_TEXT);
                } else {
                    ivShowPass.setImageResource(ResourcesUtils.getIdByName(LoginActivity.this, "drawable", "umark_za"));
                    etPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                }

            }
        });

        etAccount.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
                etAccount.getText().toString().trim().equals("");
            }

            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {

            }

            @Override
            public void afterTextChanged(Editable arg0) {
            }
        });
        etPassword.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
                etPassword.getText().toString().trim().equals("");
            }

            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {

            }

            @Override
            public void afterTextChanged(Editable arg0) {
            }
        });
        rlLogin.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // login runs only after every check in checkEditText passes; a failure there has
                // already shaken the offending row.
                boolean result = checkEditText();
                if (result) {
                    login();
                }
            }
        });
        ivReturn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Return and delete both lead to RegisterActivity and close this screen, matching
                // the Back key in onKeyDown.
                Intent intent = new Intent(RalveLixSdk.getInstance().getActivity(), RegisterActivity.class);
                startActivity(intent);
                LoginActivity.this.finish();

            }
        });
        ivDelete.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(RalveLixSdk.getInstance().getActivity(), RegisterActivity.class);
                startActivity(intent);
                LoginActivity.this.finish();

            }
        });

        ivRegister.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Register and find-password open over this screen without finishing it, so Back
                // from them returns here.
                Intent intent = new Intent(RalveLixSdk.getInstance().getActivity(), AccountRegisterActivity.class);
                startActivity(intent);
            }
        });

        ivFindPwd.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(RalveLixSdk.getInstance().getActivity(), CustomerFindAccountActivity.class);
                startActivity(intent);
            }
        });
        ivDown.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // The popup is anchored to etLocation and takes its width; the arrow flips to up
                // here and back to down in the popup's dismiss listener.
                showAccountDownList(etLocation);
                ivDown.setImageResource(ResourcesUtils.getIdByName(LoginActivity.this, "drawable", "umark_up_triangle"));
            }
        });

        rl_assistclick.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Same action as ivDown.
                showAccountDownList(etLocation);
                ivDown.setImageResource(ResourcesUtils.getIdByName(LoginActivity.this, "drawable", "umark_up_triangle"));
            }
        });

    }

    //实体按键的监听 返回
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed by returning true after switching to RegisterActivity, so the default
        // behaviour of simply finishing never runs; any other key goes to the superclass.
        boolean flag = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Intent intent = new Intent(RalveLixSdk.getInstance().getActivity(), RegisterActivity.class);
            startActivity(intent);
            LoginActivity.this.finish();
            flag = true;
        } else {
            flag = super.onKeyDown(keyCode, event);
        }
        return flag;
    }

    /**
     * Returns whatever onCreate last stored; it is null before any LoginActivity has been created.
     */
    public static Activity getActivity() {
        return mActivity;
    }

    public void showAccountDownList(View parent) {
        // A fresh view and PopupWindow are built on every call; only the accounts list and the
        // adapter carry over between calls.
        View contentView = View.inflate(this, ResourcesUtils.getIdByName(this, "layout", "umark_pop_recordaccount"), null);
        ListView lv_recordaccount = (ListView) contentView.findViewById(ResourcesUtils.getIdByName(this, "id", "lv_recordaccount"));
        if (accounts == null) {
            accounts = new ArrayList<String>();
        }
        // Cleared before refilling so repeated openings do not pile up duplicates; phone-number
        // accounts are left out by the same pattern used in onResume.
        accounts.clear();
        LinkedHashMap<String, String> queryUser = DBUtils.queryUser(RalveLixSdk.getInstance().getActivity());
        Set<Map.Entry<String, String>> entrySet = queryUser.entrySet();
        for (Map.Entry<String, String> entry : entrySet) {
            if (entry.getKey().matches("^((13[0-9])|(15[^4,\\D])|(14[57])|(17[0])|(17[7])|(18[0,0-9])|(19[9]))\\d{8}$")) {
                continue;
            } else {
                accounts.add(entry.getKey());
            }
        }
        // The adapter is created with the list object present at the first opening; later calls
        // reuse it along with that same, refilled list.
        if (recordAccountAdapter == null)
            recordAccountAdapter = new RecordAccountAdapter(this, accounts, etAccount, etPassword, "LoginActivityUI");
        lv_recordaccount.setAdapter(recordAccountAdapter);
        // Height is 73 dp converted to pixels for this screen's density; the true flag makes the
        // popup focusable, which, together with the background set below, lets a touch outside it
        // dismiss it.
        final PopupWindow popupWindow = new PopupWindow(contentView,
                parent.getMeasuredWidth(), DensityUtil.dip2px(this, 73),
                true);
        popupWindow.setTouchable(true);
        popupWindow.setBackgroundDrawable(getResources().getDrawable(ResourcesUtils.getIdByName(this, "drawable", "ic_launcher")));
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {
                // Resets the arrow however the popup closes, whether by an item click or an
                // outside touch.
                ivDown.setImageResource(ResourcesUtils.getIdByName(LoginActivity.this, "drawable", "umark_down_triangle"));
            }
        });

        lv_recordaccount.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The icon updates for any tapped row, but the fields are filled and the popup
                // closed only when a non-empty password is stored; a row with an empty password
                // leaves the popup open and the fields unchanged.
                String passWord = DBUtils.getPassWord(RalveLixSdk.getInstance().getActivity(), accounts.get(position));
                setUserTypeIcon(etAccount, accounts.get(position));
                if (!TextUtils.equals(passWord, "")) {
                    etAccount.setText(accounts.get(position));
                    etPassword.setText(passWord);
                    popupWindow.dismiss();
                }
            }
        });

        // Shown just below the anchor, aligned to its left edge.
        popupWindow.showAsDropDown(parent);
    }

    protected void login() {
        // Request fields are sent as a form map; type is fixed at 2 and sdkversion at 1.0, while
        // the device values come from PhoneInfo.
        Map<String, String> message = new HashMap<String, String>();
        message.put("appid", PhoneInfo.APPID);
        message.put("type", "2");
        message.put("channel", PhoneInfo.CHANNEL);
        message.put("ostype", PhoneInfo.OSTYPE);
        message.put("mac", PhoneInfo.MAC);
        message.put("clientUA", PhoneInfo.CLIENTUA);
        message.put("sdkversion", "1.0");
        message.put("username", etAccount.getText().toString().trim());
        // The trimmed password is RSA-encrypted before sending; if encryption throws, the request
        // still goes out with an empty password and the server's reply decides the outcome.
        String enPwd = "";
        try {
            enPwd = RSAUtil2.RSAEnCrypto(etPassword.getText().toString().trim());
            LogUtils.output("登录密码", enPwd);
        } catch (Exception e) {
            e.printStackTrace();
            enPwd = "";
            LogUtils.output("登录密码", "");
        }
        message.put("password", enPwd);

        LogUtils.output("登录请求", message.toString());
        //显示加载进度框
        ProgressCircleUtils.showProgress(this, "", "");

        // The progress dialog shown just above is closed first in each callback, before any
        // branching, so every outcome dismisses it.
        HttpUtils.post("https://api.sdkhost.example/usercenter/sdk", message, new HttpUtils.RequestListener() {

            @Override
            public void success(final String data) {
                ProgressCircleUtils.closeProgress();
                LogUtils.output("登录响应", data);
                try {
                    final JSONObject jo = new JSONObject(data);
                    // Only status 1 counts as accepted; any other value sends 104 and shows the
                    // server's message field. A missing status or sid, or a reply that is not
                    // JSON, lands in the JSONException branch with the network-error toast.
                    if (jo.getInt("status") == 1) {
                        final String token = jo.getString("sid");
                        // The session id is verified through TokenCheckUtils with the plain
                        // account and password before anything is saved, so a rejected token
                        // leaves preferences and the database untouched.
                        TokenCheckUtils.checkToken2(LoginActivity.this, etAccount.getText().toString().trim()
                                , etPassword.getText().toString().trim(), token, new TokenCheckUtils.OnCheckTokenListener() {
                            @Override
                            public void success(String msg) {
                                // Saving these three preferences is what lets onResume prefill the
                                // fields next time, unless the account is a phone number.
                                PreferenceUtils.putString(RalveLixSdk.getInstance().getActivity(), "userName", etAccount.getText().toString().trim());
                                PreferenceUtils.putString(RalveLixSdk.getInstance().getActivity(), "passWord", etPassword.getText().toString().trim());
                                PreferenceUtils.putString(RalveLixSdk.getInstance().getActivity(), "sid", token);

                                ToastUtils.ToastMsg(RalveLixSdk.getInstance().getActivity(), ResourcesUtils.getString(RalveLixSdk.getInstance().getActivity(), "loginSuccessMsg"));
                                // The type is read from the database before addUser runs, so it
                                // comes from any earlier record of this account and is written
                                // both to preferences and to the new row.
                                int userNameType = DBUtils.getUserType(RalveLixSdk.getInstance().getActivity(), etAccount.getText().toString().trim());

                                // 保存登录账号类型
                                PreferenceUtils.putInt(RalveLixSdk.getInstance().getActivity(), "userNameType", userNameType);
                                //将用户名密码存入数据库
                                DBUtils.addUser(RalveLixSdk.getInstance().getActivity(), etAccount.getText().toString().trim(), etPassword.getText().toString().trim(), userNameType);
                                // 将用户名和sid存入数据库
                                DBUtils.addUserToken(RalveLixSdk.getInstance().getActivity(), etAccount.getText().toString().trim(), token);
                                // 标记该用户sid未失效
                                DBUtils.setSidLapseUserName(RalveLixSdk.getInstance().getActivity(), etAccount.getText().toString().trim(), false);


                                try {
                                    // data.contains checks the raw reply text, and getString then
                                    // throws if the key is absent from the object; the empty catch
                                    // makes a missing or malformed msisdn skip the binding step
                                    // without stopping the login.
                                    if (data.contains("msisdn")) {
                                        String isBindPhone = jo.getString("msisdn");
                                        // 未绑定手机时弹出绑定页面
                                        if (isBindPhone == null || isBindPhone.equals("")) {
                                            // An empty msisdn sets LOGINTYPE to 2 and opens
                                            // BindPhoneDialog; the activity is still finished
                                            // afterwards, and 103 is sent in either case.
                                            PhoneInfo.LOGINTYPE = 2;
                                            Intent intent = new Intent(RalveLixSdk.getInstance().getActivity(), BindPhoneDialog.class);
                                            startActivity(intent);
                                        }
                                    }
                                } catch (Exception e) {
                                }

                                // 103 is sent only on this fully successful path; every failure
                                // path in login sends 104 instead.
                                RalveLixSdk.getInstance().mHandler.sendEmptyMessage(103);
                                LoginActivity.this.finish();
                            }

                            @Override
                            public void fail(String msg) {
                                // Token verification failed: the progress dialog is already
                                // closed, and the screen stays open with its fields unchanged for
                                // another try.
                                RalveLixSdk.getInstance().mHandler.sendEmptyMessage(104);
                                ToastUtils.ToastMsg(RalveLixSdk.getInstance().getActivity(), msg);
                            }

                        });
                    } else {
                        RalveLixSdk.getInstance().mHandler.sendEmptyMessage(104);
                        ToastUtils.ToastMsg(RalveLixSdk.getInstance().getActivity(), jo.getString("message"));
                        LogUtils.output("登录结果", jo.getString("message"));

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    RalveLixSdk.getInstance().mHandler.sendEmptyMessage(104);
                    ToastUtils.ToastMsg(RalveLixSdk.getInstance().getActivity(), ResourcesUtils.getString(RalveLixSdk.getInstance().getActivity(), "netException"));
                }

            }

            @Override
            public void fail(String error) {
                // Transport failure: 104 is sent and the network-error string is shown, while the
                // activity stays open.
                RalveLixSdk.getInstance().mHandler.sendEmptyMessage(104);
                ProgressCircleUtils.closeProgress();
                LogUtils.output("登录响应", "失败");
                ToastUtils.ToastMsg(RalveLixSdk.getInstance().getActivity(), ResourcesUtils.getString(RalveLixSdk.getInstance().getActivity(), "netException"));
            }
        });
    }

    /**
     * The checks run in order and stop at the first failure, which shakes the matching row; true
     * is returned only when all four pass. A failed account-format check shakes the row here
     * without a toast.
     */
    protected boolean checkEditText() {
        if (TextUtils.equals(etAccount.getText().toString().trim(), "")) {
            ToastUtils.ToastMsg(RalveLixSdk.getInstance().getActivity(), "账号不能为空!");
            LayoutShakeUtil.shakeLayout(LoginActivity.this, rl_account);
        } else if (TextUtils.equals(etPassword.getText().toString().trim(), "")) {
            ToastUtils.ToastMsg(RalveLixSdk.getInstance().getActivity(), "密码不能为空!");
            LayoutShakeUtil.shakeLayout(LoginActivity.this, rl_password);
        } else if (!CheckInputUtil.checkAccount(etAccount.getText().toString().trim())) {
            //账号不合法
            LayoutShakeUtil.shakeLayout(LoginActivity.this, rl_account);
        } else if (!etPassword.getText().toString().trim().matches("^[a-zA-Z0-9]{6,16}$")) {
            // After trimming, the password must be 6 to 16 ASCII letters or digits: abc123 passes,
            // abc12 fails on length, and abc 123 fails on its inner space.
            ToastUtils.ToastMsg(RalveLixSdk.getInstance().getActivity(), "密码输入不合法!");
            LayoutShakeUtil.shakeLayout(LoginActivity.this, rl_password);
        } else {
            return true;
        }
        return false;
    }

}
