/*
 * Binds a phone number to the account saved in preferences, using an SMS code. The get-code button
 * checks the number, resets timerCount and builds a fresh Timer and TimerTask. getCode then posts
 * a type "12" request with the stored username, password and number, and only a status 1 reply
 * schedules that task to count the button down once a second. The OK button runs checkEditText; if
 * it passes, bindAccount posts a type "13" request with the stored username and the code and
 * finishes on status 1. timer, task and timerCount are shared by the click handler, the task,
 * getCode and onDestroy, which cancels them and asks FloatManager to create its view.
 */
package com.ralvelix.umarksdk.activity;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.ralvelix.umarksdk.RalveLixSdk;
import com.ralvelix.umarksdk.floatviews.FloatManager;
import com.ralvelix.umarksdk.global.PhoneInfo;
import com.ralvelix.umarksdk.utils.HttpUtils;
import com.ralvelix.umarksdk.utils.LogUtils;
import com.ralvelix.umarksdk.utils.PreferenceUtils;
import com.ralvelix.umarksdk.utils.ProgressCircleUtils;
import com.ralvelix.umarksdk.utils.ResourcesUtils;
import com.ralvelix.umarksdk.utils.ToastUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class TryRegisterActivity extends Activity {
	private ImageView ivDelete;
	private ImageView iv_return;
	private Button iv_ok;
	private EditText et_phone;
	private EditText et_smscode;
	private Button btn_getcode;
	private ImageView iv_input_phone;
	private ImageView iv_input_code;
	/**
	 * Seconds left before the code button is enabled again; reset to 60 on each valid request and
	 * changed only on the UI thread.
	 */
	private int timerCount=60;
	/**
	 * Created on each valid get-code click but scheduled only after getCode's reply has status 1;
	 * set to null when the countdown ends or the screen is destroyed.
	 */
	Timer timer;
	TimerTask task;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(ResourcesUtils.getIdByName(this, "layout", "umark_try_register"));
		initView();
		initData();
	}
	private void initData() {
		
	}
	private void initView() {
		ivDelete = (ImageView) findViewById(ResourcesUtils.getIdByName(this, "id", "iv_delete"));
		iv_return = (ImageView) findViewById(ResourcesUtils.getIdByName(this, "id", "iv_return"));
		iv_ok = (Button) findViewById(ResourcesUtils.getIdByName(this, "id", "iv_ok"));
		et_phone = (EditText) findViewById(ResourcesUtils.getIdByName(this, "id", "et_phone"));
		iv_input_phone = (ImageView) findViewById(ResourcesUtils.getIdByName(this, "id", "iv_input_phone"));
		btn_getcode = (Button) findViewById(ResourcesUtils.getIdByName(this, "id", "btn_getcode"));
		et_smscode = (EditText) findViewById(ResourcesUtils.getIdByName(this, "id", "et_smscode"));
		iv_input_code = (ImageView) findViewById(ResourcesUtils.getIdByName(this, "id", "iv_input_code"));
		// TYPE_CLASS_PHONE brings up the phone keypad for both fields, including the six-digit
		// code.
		et_phone.setInputType(InputType.TYPE_CLASS_PHONE);
		et_smscode.setInputType(InputType.TYPE_CLASS_PHONE);
		ivDelete.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		iv_return.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		iv_ok.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// checkEditText shows its own toast for the first check that fails, so nothing
				// more is needed here when it returns false.
				boolean isContinue = checkEditText();
				if (isContinue) {
					bindAccount();
				}
			}
		});
		this.et_phone.addTextChangedListener(new TextWatcher() {  
            public void onTextChanged(CharSequence s, int start, int before,  
                    int count) {  
                if (et_phone.getText().toString().trim().equals("")) {  
                	
                } else {
                	
                }
            }  
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,  
                    int after) {  
                
            }  
  
            @Override
            public void afterTextChanged(Editable s) {  
            }  
        });
        this.et_smscode.addTextChangedListener(new TextWatcher() {  
            public void onTextChanged(CharSequence s, int start, int before,  
                    int count) {  
                if (et_smscode.getText().toString().trim().equals("")) {  
                	
                } else {
                	
                }
            }  
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,  
                    int after) {  
                
            }  
  
            @Override
            public void afterTextChanged(Editable s) {  
            }  
        });
        btn_getcode.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (et_phone.getText().toString().trim().equals("")) {
					ToastUtils.ToastMsg(RalveLixSdk.getInstance().getActivity(), "手机号不能为空!");
				}else if (!et_phone.getText().toString().trim().matches("^((13[0-9])|(15[^4,\\D])|(14[57])|(17[0])|(17[7])|(18[0,0-9])|(19[9]))\\d{8}$")){
					ToastUtils.ToastMsg(RalveLixSdk.getInstance().getActivity(), "手机号输入不合法!");
				}else {
					// Cancelling any earlier timer before replacing it keeps a second request from
					// running two countdowns on the same button.
					timerCount=60;
					if (timer != null) {
						timer.cancel();
					}
					timer = new Timer();
					task = new TimerTask() {
						
						@Override
						public void run() {
							
							// A TimerTask runs on the Timer's own thread, so the view updates and
							// every change to timerCount are posted to the UI thread.
							runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									timerCount--;
									btn_getcode.setText(timerCount+"s");
									btn_getcode.setEnabled(false);
									
									// Starting from 60, the first tick shows 59s and the 60th
									// shows 0s. The 61st tick drops timerCount to -1, and then the
									// button is restored and enabled, about 61 seconds after
									// scheduling.
									if (timerCount<0) {
										timer.cancel();
										task.cancel();
										btn_getcode.setText("获取验证码");
										btn_getcode.setEnabled(true);
										timer=null;
										task=null;
									}
								}
							});
						}
					};
					// The countdown is prepared here but not started; if the request fails, the
					// timer stays unscheduled and the button remains enabled for another try.
					getCode();
				}
			}
		});
	}

	protected boolean checkEditText() {
		boolean isContinue=false;
		// Empty checks come before format checks, so a blank field gets the "empty" message rather
		// than "invalid". The code must be exactly six digits: "123456" passes, "12345" does not.
		if (et_phone.getText().toString().trim().equals("")) {
			ToastUtils.ToastMsg(RalveLixSdk.getInstance().getActivity(), "手机号不能为空!");
		}else if (et_smscode.getText().toString().trim().equals("")) {
			ToastUtils.ToastMsg(RalveLixSdk.getInstance().getActivity(), "验证码不能为空!");
		}else if (!et_phone.getText().toString().trim().matches("^((13[0-9])|(15[^4,\\D])|(14[57])|(17[0])|(17[7])|(18[0,0-9])|(19[9]))\\d{8}$")){
			ToastUtils.ToastMsg(RalveLixSdk.getInstance().getActivity(), "手机号输入不合法!");
		}else if (!et_smscode.getText().toString().trim().matches("^\\d{6}$")){
			ToastUtils.ToastMsg(RalveLixSdk.getInstance().getActivity(), "验证码输入不合法!");
		}else {
			isContinue=true;
		}
		return isContinue;
	}
	
	protected void bindAccount() {
		Map<String, String> message=new HashMap<String, String>();
		message.put("appid", PhoneInfo.APPID);
		message.put("type", "13");
		message.put("channel", PhoneInfo.CHANNEL);
		message.put("ostype", PhoneInfo.OSTYPE);
		message.put("mac", PhoneInfo.MAC);
		message.put("sdkversion", "1.0");
		message.put("clientUA", PhoneInfo.CLIENTUA);
		// The account to bind comes from the userName preference, not from this screen's fields.
		String userName=PreferenceUtils.getString(RalveLixSdk.getInstance().getActivity(), "userName", "");
		message.put("username",userName);
		message.put("verificationcode",et_smscode.getText().toString().trim());
		ProgressCircleUtils.showProgress(this, "","");
		HttpUtils.post("https://api.sdkservice.example/usercenter/sdk", message, new HttpUtils.RequestListener() {
			
			@Override
			public void success(String response) {
				ProgressCircleUtils.closeProgress();
				LogUtils.output("账号绑定手机响应", response);
				try {
					// A reply without status, or a failure reply without message, throws
					// JSONException and shows the generic network error toast.
					JSONObject jsonObject=new JSONObject(response);
					if (jsonObject.getInt("status")==1) {
						ToastUtils.ToastMsg(RalveLixSdk.getInstance().getActivity(), ResourcesUtils.getString(RalveLixSdk.getInstance().getActivity(), "bindPhoneSuccessMsg"));
						finish();
					}else {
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
				LogUtils.output("账号绑定手机响应", "失败");
				ToastUtils.ToastMsg(RalveLixSdk.getInstance().getActivity(), ResourcesUtils.getString(RalveLixSdk.getInstance().getActivity(), "netException"));
			}
		});
	}
	
	@Override
	protected void onDestroy() {
		// Both are cancelled so the countdown cannot post updates to the views of a destroyed
		// activity.
		if (timer != null) {
			timer.cancel();
			timer=null;
		}
		if (task != null) {
			task.cancel();
			task=null;
		}
		// Runs each time this screen is destroyed, whether after a successful bind or through the
		// close and return icons.
		FloatManager.getFloatManager(RalveLixSdk.getInstance().getActivity()).createView();
		super.onDestroy();
	}
	
	protected void getCode() {
		Map<String, String> message=new HashMap<String, String>();
		message.put("appid", PhoneInfo.APPID);
		message.put("type", "12");
		message.put("channel", PhoneInfo.CHANNEL);
		message.put("ostype", PhoneInfo.OSTYPE);
		message.put("mac", PhoneInfo.MAC);
		message.put("sdkversion", "1.0");
		message.put("clientUA", PhoneInfo.CLIENTUA);
		String userName=PreferenceUtils.getString(RalveLixSdk.getInstance().getActivity(), "userName", "");
		message.put("username",userName);
		String passWord=PreferenceUtils.getString(RalveLixSdk.getInstance().getActivity(), "passWord", "");
		message.put("password",passWord);
		// Only the phone number comes from this screen; username and password are read from
		// preferences.
		message.put("msisdn",et_phone.getText().toString().trim());
		ProgressCircleUtils.showProgress(this, "","");
		HttpUtils.post("https://api.sdkservice.example/usercenter/sdk", message, new HttpUtils.RequestListener() {
			
			@Override
			public void success(String response) {
				ProgressCircleUtils.closeProgress();
				LogUtils.output("获取验证码(账号绑定手机)响应", response);
				try {
					JSONObject jsonObject=new JSONObject(response);
					if (jsonObject.getInt("status")==1) {
						
						if (timer != null) {
							// timer is null if onDestroy ran while the request was in flight;
							// otherwise the first tick comes after one second and then every
							// second.
							timer.schedule(task, 1000, 1000);
						}
						ToastUtils.ToastMsg(RalveLixSdk.getInstance().getActivity(),"短信已发送,请注意查收");
					}else {
						ToastUtils.ToastMsg(RalveLixSdk.getInstance().getActivity(), jsonObject.getString("message"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
					// A malformed reply is reported as a failed code request rather than a network
					// error, and no countdown starts.
					ToastUtils.ToastMsg(RalveLixSdk.getInstance().getActivity(),"验证码获取失败");
				}
			}
			
			@Override
			public void fail(String error) {
				ProgressCircleUtils.closeProgress();
				LogUtils.output("获取验证码(账号绑定手机)响应", "失败");
				ToastUtils.ToastMsg(RalveLixSdk.getInstance().getActivity(),"验证码获取失败");
			}
		});
	}
}
