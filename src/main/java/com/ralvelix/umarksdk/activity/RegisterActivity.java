/*
 * Entry screen with three routes: open LoginActivity, open PhoneRegisterActivity, or register in
 * one step with an account the server creates. The one-step path posts a type "4" request. On
 * status 1 it reads sid, username and password and passes them to TokenCheckUtils.checkToken2.
 * Only when that check succeeds does it store them in preferences and the local user database, set
 * PhoneInfo.LOGINTYPE to 1, open ScreenShotsActivity, send message 103 to the SDK handler and
 * finish. Any failure shows a toast and leaves this screen open. The back key is swallowed, so the
 * screen closes only through one of its routes.
 */
package com.ralvelix.umarksdk.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

import com.ralvelix.umarksdk.RalveLixSdk;
import com.ralvelix.umarksdk.global.PhoneInfo;
import com.ralvelix.umarksdk.utils.DBUtils;
import com.ralvelix.umarksdk.utils.HttpUtils;
import com.ralvelix.umarksdk.utils.LogUtils;
import com.ralvelix.umarksdk.utils.PreferenceUtils;
import com.ralvelix.umarksdk.utils.ProgressCircleUtils;
import com.ralvelix.umarksdk.utils.ResourcesUtils;
import com.ralvelix.umarksdk.utils.ToastUtils;
import com.ralvelix.umarksdk.utils.TokenCheckUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterActivity extends Activity {
	private ImageView ivTryRegister;
	private ImageView ivUmarkAccount;
	private ImageView umarkPhoneAccount;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(ResourcesUtils.getIdByName(this, "layout", "umark_register"));
		initView();
	}

	private void initView() {
		ivTryRegister = (ImageView) findViewById(ResourcesUtils.getIdByName(this, "id", "iv_try_register"));
		ivUmarkAccount = (ImageView) findViewById(ResourcesUtils.getIdByName(this, "id", "iv_umark_account"));
		umarkPhoneAccount = (ImageView) findViewById(ResourcesUtils.getIdByName(this, "id", "iv_phone_account"));
		ivUmarkAccount.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The intent uses the SDK's host activity as context but is started from here;
				// finish() right after removes this chooser from the back stack.
				Intent intent=new Intent(RalveLixSdk.getInstance().getActivity(),LoginActivity.class);
        		startActivity(intent);
        		finish();
			}
		});
		ivTryRegister.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				tryRegister();
			}
		});
		umarkPhoneAccount.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent=new Intent(RalveLixSdk.getInstance().getActivity(),PhoneRegisterActivity.class);
        		startActivity(intent);
        		finish();
			}
		});
	}

	/**
	 * 一键注册接口
	 */
	protected void tryRegister() {
		Map<String, String> message = new HashMap<String, String>();
		message.put("appid", PhoneInfo.APPID);
		message.put("type", "4");
		message.put("channel", PhoneInfo.CHANNEL);
		message.put("ostype", PhoneInfo.OSTYPE);
		message.put("mac", PhoneInfo.MAC);
		message.put("sdkversion", "1.0");
		message.put("clientUA", PhoneInfo.CLIENTUA);
		// The spinner is closed first in both success and fail, so it never outlives the request.
		ProgressCircleUtils.showProgress(this, "","");
		HttpUtils.post("https://api.sdkservice.example/usercenter/sdk", message, new HttpUtils.RequestListener() {
			
			@Override
			public void success(String response) {
				ProgressCircleUtils.closeProgress();
				LogUtils.output("一键注册响应", "收到响应");
				try {
					// getInt and getString throw JSONException on bad JSON or a missing key, so a
					// reply lacking status, sid, username or password lands in the catch and shows
					// the generic network error.
					JSONObject jsonObject=new JSONObject(response);
					
						if (jsonObject.getInt("status")==1) {
							final String token=jsonObject.getString("sid");
							final String userName=jsonObject.getString("username");
							final String passWord=jsonObject.getString("password");
							TokenCheckUtils.checkToken2(RegisterActivity.this,userName,passWord,token,new TokenCheckUtils.OnCheckTokenListener() {
								
								@Override
								public void success(String msg) {
									
									// Credentials go to preferences before the database entry and
									// the screen switch; the same value 1 is used for
									// userNameType, PhoneInfo.LOGINTYPE and the addUser call, and
									// the token is stored under the same username.
									PreferenceUtils.putInt(RalveLixSdk.getInstance().getActivity(), "userNameType", 1);
									PreferenceUtils.putString(RalveLixSdk.getInstance().getActivity(), "userName", userName);
									PreferenceUtils.putString(RalveLixSdk.getInstance().getActivity(), "passWord", passWord);
									PreferenceUtils.putString(RalveLixSdk.getInstance().getActivity(), "sid", token);
									PhoneInfo.LOGINTYPE = 1;
									ToastUtils.ToastMsg(RalveLixSdk.getInstance().getActivity(), ResourcesUtils.getString(RalveLixSdk.getInstance().getActivity(), "registerSuccessMsg"));
									DBUtils.addUser(RalveLixSdk.getInstance().getActivity(), userName, passWord,1);
									Intent intent=new Intent(RalveLixSdk.getInstance().getActivity(),ScreenShotsActivity.class);
									startActivity(intent);
									DBUtils.addUserToken(RalveLixSdk.getInstance().getActivity(), userName, token);
									RalveLixSdk.getInstance().mHandler.sendEmptyMessage(103);
									finish();
								}
								
								@Override
								public void fail(String msg) {
									
									ToastUtils.ToastMsg(RalveLixSdk.getInstance().getActivity(), msg);
									LogUtils.output("", msg);
								}
							});
						}else {
							// A status other than 1 shows the server's own message; if that key is
							// absent, the catch shows the network error instead.
							ToastUtils.ToastMsg(RalveLixSdk.getInstance().getActivity(), jsonObject.getString("message"));
						}
					} catch (JSONException e) {
						e.printStackTrace();
						ToastUtils.ToastMsg(RalveLixSdk.getInstance().getActivity(), ResourcesUtils.getString(RalveLixSdk.getInstance().getActivity(), "netException"));
					}
			}
			
			@Override
			public void fail(String error) {
				ProgressCircleUtils.closeProgress();
				LogUtils.output("一键注册响应", "失败");
				ToastUtils.ToastMsg(RalveLixSdk.getInstance().getActivity(), ResourcesUtils.getString(RalveLixSdk.getInstance().getActivity(), "netException"));
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true consumes the back key, so it never reaches the default handler that would
        // close this screen.
        if(keyCode==KeyEvent.KEYCODE_BACK){
            return true;
        }
        return super.onKeyDown(keyCode, event);    
    }
}
