/*
 * Shows a saved-account login screen and signs in with a token already stored for the chosen
 * account. When the screen resumes, the account and password fields are filled from preferences,
 * and the account field gets an icon chosen by that account's stored user type. The arrow or the
 * account field opens a dropdown of stored accounts that are not flagged as lapsed; picking one
 * that has a stored password fills both fields. The login button validates the input and then
 * calls login2, which posts the stored token. On success it saves preferences, the PhoneInfo
 * statics and the database record, sends 103 to the SDK handler and finishes; failure paths send
 * 104. The return button, the delete button and the back key all open RegisterActivity and close
 * this screen.
 */
package com.ralvelix.umarksdk.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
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
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountListActivity extends Activity {


    /**
     * Static handle to the live instance; onDestroy clears it only while it still points at the
     * instance being destroyed, so a newer instance keeps its reference.
     */
    private static Activity mActivity;
    // 布局控件
    private EditText etLocation;
    private EditText etAccount;
    private EditText etPassword;
    private boolean isShowPassType;
    private ImageView ivDown;
    private Button rlLogin;
    private TextView ivRegister;
    private TextView ivFindPwd;
    private ImageView ivReturn;
    private ImageView ivDelete;
    private ImageView ivInputAccount, ivInputPwd;
    private ImageView ivShowPass;
    private RelativeLayout rl_account;
    private RelativeLayout rl_password;

    /**
     * Built once on the first dropdown and bound to the accounts list, so login2 can drop a lapsed
     * name from that same list and notify this adapter.
     */
    private RecordAccountAdapter recordAccountAdapter;
    /**
     * Stays null until the dropdown is first opened; later it is cleared and refilled in place,
     * never replaced, because the adapter holds this instance.
     */
    private ArrayList<String> accounts;
    /**
     * Set by login2 before the request is sent; its success callback saves this value as the "sid"
     * preference.
     */
    private String token = "";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Layouts, ids and drawables are looked up by name through ResourcesUtils rather than
        // through generated R constants.
        setContentView(ResourcesUtils.getIdByName(this, "layout", "umark_accountlist_login"));
        mActivity = this;

        // Must run before onResume, which writes into the fields that initView looks up.
        initView();
        initData();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mActivity == this) {
            mActivity = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Values are read through the SDK's host activity, and an empty string is used when
        // nothing has been saved yet.
        String userName = PreferenceUtils.getString(RalveLixSdk.getInstance().getActivity(), "userName", "");
        String passWord = PreferenceUtils.getString(RalveLixSdk.getInstance().getActivity(), "passWord", "");
        if (etAccount != null) {
            etAccount.setText(userName);
        }
        if (etPassword != null) {
            etPassword.setText(passWord);
        }
        // Also runs when the saved name is empty; the type lookup then decides which icon is used,
        // and unmatched types get the default account icon.
        setUserTypeIcon(etAccount, userName);
    }

    /**
     * Loads the icon for the user's type and sets its bounds to the natural size of
     * umark_user_icon, so each type icon is drawn at that same size whatever its own size is.
     * Setting the bounds is required because setCompoundDrawables does not size the drawable.
     */
    private void setUserTypeIcon(EditText editText, String userName) {
        if(editText != null) {
            Drawable username_drawable = getResources().getDrawable(getUserTypeIconId(userName));
            int[] imageBounds = getResImageWidthHeight(ResourcesUtils.getIdByName(this, "drawable", "umark_user_icon"));
            username_drawable.setBounds(0, 0, imageBounds[0], imageBounds[1]);
            editText.setCompoundDrawables(username_drawable, null, null, null);
        }
    }

    /**
     * With inJustDecodeBounds set, decodeResource only fills in outWidth and outHeight and returns
     * no bitmap, so the size is read without allocating image memory.
     */
    private int[] getResImageWidthHeight(int resImageId) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(getResources(), resImageId, options);
        return new int[]{options.outWidth, options.outHeight};
    }

    /**
     * Maps the stored type to a drawable name. For example, type 3 gives umark_phone_icon, while
     * type 2 and any unlisted value, such as 0, both give umark_umarkaccount_icon.
     */
    private int getUserTypeIconId(String userName) {
        int type = DBUtils.getUserType(RalveLixSdk.getInstance().getActivity(), userName);
        int iconId;
        switch (type) {
            case 1:
                iconId = ResourcesUtils.getIdByName(this, "drawable", "umark_accountlist");
                break;
            case 2:
                iconId = ResourcesUtils.getIdByName(this, "drawable", "umark_umarkaccount_icon");
                break;
            case 3:
                iconId = ResourcesUtils.getIdByName(this, "drawable", "umark_phone_icon");
                break;
            default:
                iconId = ResourcesUtils.getIdByName(this, "drawable", "umark_umarkaccount_icon");
                break;
        }
        return iconId;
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
        // Return and delete act the same as the back key: they open RegisterActivity and finish
        // this screen so it does not stay on the back stack.
        ivReturn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(RalveLixSdk.getInstance().getActivity(), RegisterActivity.class);
                startActivity(intent);
                finish();
            }
        });

        ivDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(RalveLixSdk.getInstance().getActivity(), RegisterActivity.class);
                startActivity(intent);
                finish();
            }
        });

        // Sends a request only when checkEditText passes; login2, the token path, is the one used
        // here.
        rlLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean isValid = checkEditText();
                if(isValid) {
                    login2();
                }
            }
        });
        // Both this arrow and the account field open the dropdown anchored under etLocation and
        // flip the arrow up; the popup's dismiss listener flips it back down.
        ivDown.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAccountDownList(etLocation);
                ivDown.setImageResource(ResourcesUtils.getIdByName(AccountListActivity.this, "drawable", "umark_up_triangle"));
            }
        });
        etAccount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAccountDownList(etLocation);
                ivDown.setImageResource(ResourcesUtils.getIdByName(AccountListActivity.this, "drawable", "umark_up_triangle"));

            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true consumes the back key, so the default finish is replaced by the redirect
        // to RegisterActivity.
        if (keyCode == KeyEvent.KEYCODE_BACK){
            Intent intent = new Intent(RalveLixSdk.getInstance().getActivity(), RegisterActivity.class);
            startActivity(intent);
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Rebuilds the list from the database each time it opens. queryUser returns a LinkedHashMap,
     * so accounts appear in the order the query yields them, and any name that isLapseUserName
     * flags is skipped.
     */
    public void showAccountDownList(View view) {
        View contentView = View.inflate(this, ResourcesUtils.getIdByName(this, "layout", "umark_pop_recordaccount"), null);
        ListView lvRecordAccount = (ListView) contentView.findViewById(ResourcesUtils.getIdByName(this, "id", "lv_recordaccount"));
        if (accounts == null) {
            accounts = new ArrayList<>();
        }
        // Clearing rather than reallocating keeps the list instance the existing adapter already
        // points to.
        accounts.clear();
        LinkedHashMap<String, String> stringStringHashMap = DBUtils.queryUser(RalveLixSdk.getInstance().getActivity());
        Set<Map.Entry<String, String>> entries = stringStringHashMap.entrySet();
        Iterator<Map.Entry<String, String>> iterator = entries.iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, String> next = iterator.next();
            boolean isLapse = DBUtils.isLapseUserName(RalveLixSdk.getInstance().getActivity(), next.getKey());
            if (isLapse == false){
                accounts.add(next.getKey());
            }
        }
        // The adapter is reused across openings and receives the account and password fields, so
        // it can act on them directly.
        if (recordAccountAdapter == null) {
            recordAccountAdapter = new RecordAccountAdapter(this, accounts, etAccount, etPassword, "AccountListActivityUI");
        }
        lvRecordAccount.setAdapter(recordAccountAdapter);
        // The popup takes the anchor's measured width and a fixed 73dp height. Passing true makes
        // it focusable, so it takes focus while it is shown.
        final PopupWindow popupWindow = new PopupWindow(contentView,
                view.getMeasuredWidth(), DensityUtil.dip2px(this, 73.0F), true);
        popupWindow.setTouchable(true);
        // A background drawable is set together with touchability so that touches outside the
        // popup dismiss it.
        popupWindow.setBackgroundDrawable(getResources().getDrawable(ResourcesUtils.getIdByName(this, "drawable", "ic_launcher")));
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                ivDown.setImageResource(ResourcesUtils.getIdByName(AccountListActivity.this, "drawable", "umark_down_triangle"));
            }
        });
        lvRecordAccount.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The icon is updated for any tapped name. The fields are filled and the popup
                // closed only when a non-empty password is stored for that name; otherwise the
                // popup stays open and the text is unchanged.
                String passWord = DBUtils.getPassWord(RalveLixSdk.getInstance().getActivity(), accounts.get(position));
                setUserTypeIcon(etAccount, accounts.get(position));
                if (!TextUtils.equals(passWord, "")) {
                    etAccount.setText(accounts.get(position));
                    etPassword.setText(passWord);
                    popupWindow.dismiss();
                }
            }
        });
        popupWindow.showAsDropDown(view);
    }
    // 登录
    protected void login() {
        Map<String, String> message = new HashMap<String, String>();
        message.put("appid", PhoneInfo.APPID);
        message.put("type", "2");
        message.put("channel", PhoneInfo.CHANNEL);
        message.put("ostype", PhoneInfo.OSTYPE);
        message.put("mac", PhoneInfo.MAC);
        message.put("clientUA", PhoneInfo.CLIENTUA);
        message.put("sdkversion", "1.0");
        message.put("username", etAccount.getText().toString().trim());
        String encryptPass = "";
        try {
            encryptPass = RSAUtil2.RSAEnCrypto(etPassword.getText().toString().trim());
            LogUtils.output("登录密码", encryptPass);
        } catch (Exception e1) {
            e1.printStackTrace();
            encryptPass = "";
            LogUtils.output("登录密码", encryptPass);
        }
        message.put("password", encryptPass);

        LogUtils.output("登录请求", message.toString());
        // The progress circle shown here is closed first in both the success and the fail
        // callbacks.
        ProgressCircleUtils.showProgress(this, "", "");
        HttpUtils.post("https://account.example/usercenter/sdk", message, new HttpUtils.RequestListener() {

            @Override
            public void success(String response) {
                ProgressCircleUtils.closeProgress();
                LogUtils.output("登录响应", response);
                try {
                    // 解析返回码和提示内容
                    JSONObject jsonObject = new JSONObject(response);
                    if (jsonObject.getInt("status") == 1) {

                        String token = jsonObject.getString("sid");

                        // Credentials are read again from the fields when the response arrives, so
                        // they reflect whatever the fields hold at that moment.
                        TokenCheckUtils.checkToken2(AccountListActivity.this, etAccount.getText()
                                .toString().trim(),etPassword.getText()
                                .toString().trim(), token, new TokenCheckUtils.OnCheckTokenListener() {

                            @Override
                            public void success(String msg) {

                                PreferenceUtils.putString(RalveLixSdk.getInstance().getActivity(), "userName",
                                        etAccount.getText().toString().trim());
                                PreferenceUtils.putString(RalveLixSdk.getInstance().getActivity(), "passWord",
                                        etPassword.getText().toString().trim());
                                PreferenceUtils.putString(RalveLixSdk.getInstance().getActivity(), "sid",
                                        token);


                                ToastUtils.ToastMsg(RalveLixSdk.getInstance().getActivity(), msg);

                                // The type is read before addUser, so the record is saved again
                                // with the type already stored for that name.
                                int userType = DBUtils.getUserType(RalveLixSdk.getInstance().getActivity(), etAccount.getText().toString().trim());
                                PreferenceUtils.putInt(RalveLixSdk.getInstance().getActivity(), "userNameType", userType);
                                DBUtils.addUser(RalveLixSdk.getInstance().getActivity(), etAccount.getText().toString().trim(), etPassword.getText().toString().trim(), userType);

                                // 103 is sent only after the preferences and the database have
                                // been written, and the screen then finishes.
                                RalveLixSdk.getInstance().mHandler.sendEmptyMessage(103);
                                finish();

                            }

                            @Override
                            public void fail(String msg) {

                                RalveLixSdk.getInstance().mHandler.sendEmptyMessage(104);
                                ToastUtils.ToastMsg(RalveLixSdk.getInstance().getActivity(), msg);

                            }
                        });
                    }else {
                        // A non-success status sends 104 and shows the server's message; if the
                        // message key is missing, getString throws and the catch below runs.
                        RalveLixSdk.getInstance().mHandler.sendEmptyMessage(104);
                        ToastUtils.ToastMsg(RalveLixSdk.getInstance().getActivity(), jsonObject.getString("message"));
                        LogUtils.output("登录结果", jsonObject.getString("message"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();

                    RalveLixSdk.getInstance().mHandler.sendEmptyMessage(104);
                    ToastUtils.ToastMsg(RalveLixSdk.getInstance().getActivity(), "登录失败");
                }

            }

            @Override
            public void fail(String error) {
                RalveLixSdk.getInstance().mHandler.sendEmptyMessage(104);
                ProgressCircleUtils.closeProgress();
                LogUtils.output("登录响应", "失败");
                ToastUtils.ToastMsg(RalveLixSdk.getInstance().getActivity(), "登录失败");
            }
        });
    }


    /**
     * Token login: no password is sent, only the username and the token stored for it, with
     * logintype "100" and an empty expansion field.
     */
    protected void login2() {
        Map<String, String> message = new HashMap<String, String>();
        message.put("appid", PhoneInfo.APPID); //游戏唯一标识
        message.put("type", "2"); //请求类型
        message.put("ostype", PhoneInfo.OSTYPE);
        message.put("channel", PhoneInfo.CHANNEL);
        message.put("logintype", "100");
        message.put("mac", PhoneInfo.MAC); //手机mac地址
        message.put("channelId", "0"); //来源渠道标识
        message.put("expansion", "");
        message.put("sdkversion", "1.0"); //sdk版本
        message.put("clientUA", PhoneInfo.CLIENTUA);//USER AGENT


        String phoneStr = etAccount.getText().toString().trim();
        // Three-character prefix plus \d{8} means 11 characters in all. For example, "13912345678"
        // matches through 13[0-9], but "15412345678" does not, because 15[^4,\D] excludes a 4
        // after 15. A matching number is swapped for its bound username before the token lookup.
        String isPhone = "^((13[0-9])|(15[^4,\\D])|(14[57])|(17[0])|(17[7])|(18[0,0-9])|(19[9]))\\d{8}$" ;
        if (phoneStr.matches(isPhone)) {
            String userName = DBUtils.getPhoneBindUserName(RalveLixSdk.getInstance().getActivity(), phoneStr);
            message.put("username", userName);
            token = DBUtils.getUserToken(RalveLixSdk.getInstance().getActivity(), userName);
            message.put("token", token);
        } else {
            message.put("username", phoneStr);
            token = DBUtils.getUserToken(RalveLixSdk.getInstance().getActivity(), phoneStr);
            message.put("token", token);
        }

        // 日志中不输出token
        Map<String, String> logMessage = new HashMap<String, String>(message);
        logMessage.put("token", "***");
        LogUtils.output("快捷登录请求", logMessage.toString());

        ProgressCircleUtils.showProgress(this, "", "");
        HttpUtils.post("https://account.example/usercenter/user", message, new HttpUtils.RequestListener() {
            @Override
            public void success(String response) {
                ProgressCircleUtils.closeProgress();
                LogUtils.output("快捷登录响应", response);
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // Missing username, sign or time fields make getString throw, so the
                    // JSONException path reports a failure instead of a partial login.
                    if (jsonObject.getInt("status") == 1) {
                        ProgressCircleUtils.closeProgress();
                        String userId = jsonObject.getString("username");
                        String sign = jsonObject.getString("sign");
                        String time = jsonObject.getString("time");
                        // sdk储存用户ID
                        PreferenceUtils.putString(RalveLixSdk.getInstance().getActivity(), "userId", userId);
                        PhoneInfo.USERID = userId;
                        PhoneInfo.SIGN = sign;
                        PhoneInfo.TIME = time;
                        // sdk储存userName, passWord, sid
                        PreferenceUtils.putString(RalveLixSdk.getInstance().getActivity(), "userName", etAccount.getText().toString().trim());
                        PreferenceUtils.putString(RalveLixSdk.getInstance().getActivity(), "passWord", etPassword.getText().toString().trim());
                        // The token from the request, not a value from the response, becomes the
                        // stored sid.
                        PreferenceUtils.putString(RalveLixSdk.getInstance().getActivity(), "sid", token);
                        // 消息提示
                        ToastUtils.ToastMsg(RalveLixSdk.getInstance().getActivity(), ResourcesUtils.getString(RalveLixSdk.getInstance().getActivity(), "loginSuccessMsg"));

                        //数据库存用户信息
                        int userType = DBUtils.getUserType(RalveLixSdk.getInstance().getActivity(), etAccount.getText().toString().trim());
                        PreferenceUtils.putInt(RalveLixSdk.getInstance().getActivity(), "userNameType", userType);
                        DBUtils.addUser(RalveLixSdk.getInstance().getActivity(), etAccount.getText().toString().trim(), etPassword.getText().toString().trim(), userType);

                        // 未绑定手机号时打开绑定界面
                        try {
                            if(response.contains("msisdn")) {
                                String msisdn = jsonObject.getString("msisdn");
                                if (null == msisdn || msisdn.equals("")) {
                                    PhoneInfo.LOGINTYPE = 2 ;
                                    Intent intent = new Intent(RalveLixSdk.getInstance().getActivity(), BindPhoneDialog.class);
                                    startActivity(intent);
                                }
                            }
                        }catch (Exception e){}

                        RalveLixSdk.getInstance().mHandler.sendEmptyMessage(103);
                        finish();

                    } else {
                        ProgressCircleUtils.closeProgress();
                        RalveLixSdk.getInstance().mHandler.sendEmptyMessage(104);
                        // This local message shadows the request map of the same name inside this
                        // branch.
                        String message = jsonObject.getString("message");
                        ToastUtils.ToastMsg(RalveLixSdk.getInstance().getActivity(), message);
                        try {
                            // Only this exact server message counts as an expired token. The typed
                            // name is flagged as lapsed, so later dropdowns skip it, is removed
                            // from the current list, and the field switches to the first remaining
                            // account or to empty. If the dropdown was never opened, accounts and
                            // the adapter are still null, so this throws and the catch sends the
                            // user to RegisterActivity.
                            if (TextUtils.equals("账号登录:SID有效性检查失败", message)) {
                                String sidLapseUserName = etAccount.getText().toString().trim();
                                DBUtils.setSidLapseUserName(RalveLixSdk.getInstance().getActivity(), sidLapseUserName, true);
                                if (accounts.contains(sidLapseUserName)) {
                                    int indexOf = accounts.indexOf(sidLapseUserName);
                                    accounts.remove(indexOf);
                                    recordAccountAdapter.notifyDataSetChanged();
                                }
                                etAccount.setText(accounts.size() > 0 ? accounts.get(0) : "");
                            }
                        }catch (Exception e) {
                            LogUtils.output("异常处理", "SID有效性检查失败, 跳转到注册主界面!");
                            Intent intent = new Intent(AccountListActivity.this, RegisterActivity.class);
                            startActivity(intent);
                            finish();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    ProgressCircleUtils.closeProgress();
                    RalveLixSdk.getInstance().mHandler.sendEmptyMessage(104);
                    ToastUtils.ToastMsg(RalveLixSdk.getInstance().getActivity(),
                            ResourcesUtils.getString(RalveLixSdk.getInstance().getActivity(), "netException"));
                }

            }

            @Override
            public void fail(String error) {
                ProgressCircleUtils.closeProgress();
                LogUtils.output("token校验响应", "失败");
                RalveLixSdk.getInstance().mHandler.sendEmptyMessage(104);
                ToastUtils.ToastMsg(RalveLixSdk.getInstance().getActivity(),
                        ResourcesUtils.getString(RalveLixSdk.getInstance().getActivity(), "netException"));
            }
        });
    }

    /**
     * Empty input shows a toast and shakes the account row. A value matching the phone pattern
     * passes at once; any other value must pass CheckInputUtil.checkAccount, and a failure there
     * only shakes the row with no toast. The password field is not checked.
     */
    protected boolean checkEditText() {
        boolean isTrue = false;
        if(TextUtils.equals(etAccount.getText().toString().trim(), "")) {
            ToastUtils.ToastMsg(RalveLixSdk.getInstance().getActivity(), "账号不能为空!");
            LayoutShakeUtil.shakeLayout(this, rl_account);
        }else {
            String phoneStr = etAccount.getText().toString().trim();
            String isPhone = "^((13[0-9])|(15[^4,\\D])|(14[57])|(17[0])|(17[7])|(18[0,0-9])|(19[9]))\\d{8}$" ;
            if (phoneStr.matches(isPhone)) {
                isTrue = true;
            }else {
                boolean checkAccount = CheckInputUtil.checkAccount(etAccount.getText().toString().trim());
                if(checkAccount == false) {
                    LayoutShakeUtil.shakeLayout(this, rl_account);
                }else {
                    isTrue = true;
                }
            }
        }

        return isTrue;
    }
}
