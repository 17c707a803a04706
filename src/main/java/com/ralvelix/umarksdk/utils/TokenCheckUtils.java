/*
 * Sends the account, password and token, with fixed device fields from PhoneInfo, to the
 * user-center endpoint through HttpUtils.post while a loading dialog is shown. On a JSON status of
 * 1 it saves the returned username as "userId" in preferences and copies username, sign and time
 * into PhoneInfo before reporting success. Any other status, a JSON error or a request failure
 * reports fail with a message. The listener lives in a static field, so a later call replaces the
 * listener of an earlier pending one.
 */
package com.ralvelix.umarksdk.utils;

import android.content.Context;

import com.ralvelix.umarksdk.RalveLixSdk;
import com.ralvelix.umarksdk.global.PhoneInfo;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 校验Token的工具类
 * 
 * 
 */
public class TokenCheckUtils {
	public static OnCheckTokenListener mListener;
	
	public interface OnCheckTokenListener{
		void success(String msg);
		void fail(String msg);
	}
	
	/**
	 * token校验接口，提交账号密码和账号token
	 */
	public static void checkToken2(final Context context, final String account, final String password,
			final String token, OnCheckTokenListener listener) {
		// The callbacks read mListener when the response arrives, so they reach whichever listener
		// was set last.
		mListener = listener;
		final Map<String, String> message = new HashMap<String, String>();
		message.put("appid", PhoneInfo.APPID);
		message.put("type", "2");
		message.put("ostype", PhoneInfo.OSTYPE);
		message.put("channel", PhoneInfo.CHANNEL);
		message.put("logintype", "100");
		message.put("mac", PhoneInfo.MAC);
		message.put("channelId", "0");
		message.put("expansion", "");
		message.put("sdkversion", "1.0");
		message.put("clientUA", PhoneInfo.CLIENTUA);

		message.put("username", account);
		message.put("password", password);
		message.put("token", token);
		ProgressCircleUtils.showProgress(context, "", "");
		// Each callback path closes the dialog; closeProgress does nothing once the field is null,
		// so the repeated closes below have no further effect.
		HttpUtils.post("https://sdk.example/usercenter/user", message, new HttpUtils.RequestListener() {
			@Override
			public void success(String result) {
				ProgressCircleUtils.closeProgress();
				LogUtils.output("token校验响应", result);
				
				try{
					JSONObject jsonObject = new JSONObject(result);
					// getInt and getString throw JSONException when a key is absent, which goes to
					// the fail path; for example, status 1 without a "sign" field reports fail.
					int status = jsonObject.getInt("status");
					
					// 成功返回
					if(status==1){
						ProgressCircleUtils.closeProgress();
						String userId = jsonObject.getString("username");
						String sign = jsonObject.getString("sign");
						String time = jsonObject.getString("time");
						
						// 存储用户ID
						PreferenceUtils.putString(RalveLixSdk.getInstance().getActivity(), "userId", userId);
						// 初始化
						PhoneInfo.USERID = userId;
						PhoneInfo.SIGN = sign;
						PhoneInfo.TIME = time;
						
						if(mListener != null){
							mListener.success(jsonObject.getString("message"));
						}
					}else{
						ProgressCircleUtils.closeProgress();
						if(mListener != null){
							mListener.fail(jsonObject.getString("message"));
						}
					}
				}catch(JSONException e){
					e.printStackTrace();
					ProgressCircleUtils.closeProgress();
					if(mListener != null){
						mListener.fail(e.getMessage());
					}
				}
			}

			@Override
			public void fail(String msg) {
				ProgressCircleUtils.closeProgress();
				LogUtils.output("token校验响应", "失败");
				if(mListener != null){
					mListener.fail(msg);
				}
			}

		});
	}
}
