/*
 * Lets a user recover an account in one of two tabs: by bound phone number with an SMS code and a
 * new password, or by reading a customer-service phone number and QQ and dialing the phone. The
 * two tab buttons swap their backgrounds and toggle which panel is visible, and the confirm button
 * shows only on the phone tab. Requesting a code validates the phone, builds a fresh Timer and
 * TimerTask, and posts the request, and the countdown starts only when the server answers with
 * status 1. Confirming runs checkEditText, then findAccount posts the reset and on success stores
 * the new credentials locally and closes.
 */
package com.ralvelix.umarksdk.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralvelix.umarksdk.RalveLixSdk;
import com.ralvelix.umarksdk.global.PhoneInfo;
import com.ralvelix.umarksdk.utils.DBUtils;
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

public class CustomerFindAccountActivity extends Activity {
	
	private ImageView ivReturn;
	private ImageView ivDelete;
	
	private Button btn_bindphone_find;
	private Button btn_kefu_find;
	private Button iv_ok;
	
	private RelativeLayout rl_kefu_bg;
	
	private LinearLayout ll_bindphone_bg;
	
	private EditText et_phone;
	private ImageView iv_input_phone;
	
	private Button btn_getcode;
	
	private EditText et_smscode;
	private ImageView iv_input_code;
	
	private EditText et_pwd;
	private ImageView iv_input_pwd;
	
	private EditText et_again_pwd;
	private ImageView iv_input_again_pwd;
	
	private TextView tvKefuPhone;
	private TextView tvKefuQq;
	
	//定时器、TimeTask
	private int timerCount=60;
	/**
	 * The Timer and TimerTask are rebuilt on every valid code request and scheduled only from the
	 * getCode success callback. Both are set back to null when the countdown ends, and onDestroy
	 * cancels whatever is left. timerCount, just above, holds the seconds shown on the code button
	 * and is reset to 60 per request.
	 */
	Timer timer;
	TimerTask task;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(ResourcesUtils.getIdByName(CustomerFindAccountActivity.this,"layout","umark_customer_find_account"));
		initView();
		initData();
	}
	
	private void initData(){
		
		tvKefuPhone.setText("客服热线："+PhoneInfo.KEFUPHONE);
		tvKefuQq.setText("客服QQ："+PhoneInfo.KEFUQQ);
		
		// Opened with the extra FloatEnterUIFlag set to the same string, the screen starts on the
		// customer-service tab with the back arrow hidden, mirroring what the service-tab click
		// handler does.
		if (TextUtils.equals(getIntent().getStringExtra("FloatEnterUIFlag"), "FloatEnterUIFlag")) {
			
			ivReturn.setVisibility(View.INVISIBLE);
			btn_bindphone_find.setBackgroundResource(ResourcesUtils.getIdByName(CustomerFindAccountActivity.this, "drawable", "umark_btn_yellow_bg_shape"));
			btn_kefu_find.setBackgroundResource(ResourcesUtils.getIdByName(CustomerFindAccountActivity.this, "drawable", "umark_btn_palered_bg_shape"));
			ll_bindphone_bg.setVisibility(View.GONE);
			rl_kefu_bg.setVisibility(View.VISIBLE);
			iv_ok.setVisibility(View.INVISIBLE);
		
		}
		
	}

	private void initView(){
		
		//1,绑定控件
		ivReturn=(ImageView) findViewById(ResourcesUtils.getIdByName(CustomerFindAccountActivity.this,"id","iv_return"));
		ivDelete=(ImageView) findViewById(ResourcesUtils.getIdByName(CustomerFindAccountActivity.this,"id","iv_delete"));
		btn_bindphone_find=(Button) findViewById(ResourcesUtils.getIdByName(CustomerFindAccountActivity.this,"id","btn_bindphone_find"));
		btn_kefu_find=(Button) findViewById(ResourcesUtils.getIdByName(CustomerFindAccountActivity.this,"id","btn_kefu_find"));
		rl_kefu_bg=(RelativeLayout) findViewById(ResourcesUtils.getIdByName(CustomerFindAccountActivity.this,"id","rl_kefu_bg"));
		
		iv_ok=(Button) findViewById(ResourcesUtils.getIdByName(CustomerFindAccountActivity.this,"id","iv_ok"));
		
		et_phone=(EditText) findViewById(ResourcesUtils.getIdByName(CustomerFindAccountActivity.this,"id","et_phone"));
		iv_input_phone=(ImageView) findViewById(ResourcesUtils.getIdByName(CustomerFindAccountActivity.this,"id","iv_input_phone"));
		
		btn_getcode=(Button) findViewById(ResourcesUtils.getIdByName(CustomerFindAccountActivity.this,"id","btn_getcode"));
		
		et_smscode=(EditText) findViewById(ResourcesUtils.getIdByName(CustomerFindAccountActivity.this,"id","et_smscode"));
		iv_input_code=(ImageView) findViewById(ResourcesUtils.getIdByName(CustomerFindAccountActivity.this, "id", "iv_input_code"));
		
		et_pwd=(EditText) findViewById(ResourcesUtils.getIdByName(CustomerFindAccountActivity.this,"id","et_pwd"));
		iv_input_pwd=(ImageView) findViewById(ResourcesUtils.getIdByName(CustomerFindAccountActivity.this, "id", "iv_input_pwd"));
		
		et_again_pwd=(EditText) findViewById(ResourcesUtils.getIdByName(CustomerFindAccountActivity.this,"id","et_again_pwd"));
		iv_input_again_pwd=(ImageView) findViewById(ResourcesUtils.getIdByName(CustomerFindAccountActivity.this, "id", "iv_input_again_pwd"));
		
		ll_bindphone_bg = (LinearLayout) findViewById(ResourcesUtils.getIdByName(CustomerFindAccountActivity.this, "id", "ll_bindphone_bg"));
		tvKefuPhone = (TextView) findViewById(ResourcesUtils.getIdByName(CustomerFindAccountActivity.this, "id", "tv_kefuphone"));
		tvKefuQq = (TextView) findViewById(ResourcesUtils.getIdByName(CustomerFindAccountActivity.this, "id", "tv_kefuqq"));
		//手机号和验证码 必须输入数字  键盘类型修改
		et_phone.setInputType(InputType.TYPE_CLASS_PHONE);
		et_smscode.setInputType(InputType.TYPE_CLASS_PHONE);
		et_pwd.setImeOptions(EditorInfo.IME_ACTION_DONE);
		et_again_pwd.setImeOptions(EditorInfo.IME_ACTION_DONE);
		
		//点击绑定手机找回账号 
		btn_bindphone_find.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The selected tab gets the palered background and the other gets yellow. The
				// confirm button is visible only here, so findAccount can only be reached from the
				// phone panel.
				btn_bindphone_find.setBackgroundResource(ResourcesUtils.getIdByName(CustomerFindAccountActivity.this, "drawable", "umark_btn_palered_bg_shape"));
				btn_kefu_find.setBackgroundResource(ResourcesUtils.getIdByName(CustomerFindAccountActivity.this, "drawable", "umark_btn_yellow_bg_shape"));
				ll_bindphone_bg.setVisibility(View.VISIBLE);
				rl_kefu_bg.setVisibility(View.GONE);
				iv_ok.setVisibility(View.VISIBLE);
			}
		});	
		
		//点击联系客服找回账号
		btn_kefu_find.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				btn_bindphone_find.setBackgroundResource(ResourcesUtils.getIdByName(CustomerFindAccountActivity.this, "drawable", "umark_btn_yellow_bg_shape"));
				btn_kefu_find.setBackgroundResource(ResourcesUtils.getIdByName(CustomerFindAccountActivity.this, "drawable", "umark_btn_palered_bg_shape"));
				ll_bindphone_bg.setVisibility(View.GONE);
				rl_kefu_bg.setVisibility(View.VISIBLE);
				iv_ok.setVisibility(View.INVISIBLE);
			}
		});
		
		//2,设置点击事件
		//退回到上一个界面
		ivReturn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		//关闭当前界面
		ivDelete.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				
				finish();
			}
		});
		
		//确认找回密码，获取页面中的数据，请求后台的服务器
		iv_ok.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Nothing is sent unless every field passes checkEditText, which has already shown
				// a toast for the first failure.
				boolean flag=checkEditText();//检查有效性
				if (flag) {
					findAccount();
				}
			}
		});
		
		et_phone.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (et_phone.getText().toString().trim().equals("")) {
				}else {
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
		
		et_smscode.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (et_smscode.getText().toString().trim().equals("")) {
				}else {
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
		et_pwd.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (et_pwd.getText().toString().trim().equals("")) {
				}else {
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
		et_again_pwd.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (et_again_pwd.getText().toString().trim().equals("")) {
				}else {
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		
		//获取验证码
		btn_getcode.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The phone is checked here as well as in checkEditText because a code can be
				// requested before the other fields are filled. The pattern needs a three-digit
				// prefix and then eight digits, eleven in all; for example 13812345678 matches
				// through 13[0-9].
				if (et_phone.getText().toString().trim().equals("")) {
					ToastUtils.ToastMsg(RalveLixSdk.getInstance().getActivity(), "手机号不能为空!");
				}else if(!et_phone.getText().toString().trim().matches("^((13[0-9])|(15[^4,\\D])|(14[57])|(17[0])|(17[7])|(18[0,0-9])|(19[9]))\\d{8}$")){
					ToastUtils.ToastMsg(RalveLixSdk.getInstance().getActivity(), "手机号输入不合法!");
				}else {
					// 创建定时器，验证码发送成功后启动
					timerCount=60;
					// A previous Timer is cancelled before being replaced, so repeated taps never
					// leave two countdowns driving the same button.
					if (timer != null) {
						timer.cancel();
					}
					timer=new Timer();
					// The task is only built here and not scheduled; if the request fails, this
					// timer never runs and is cancelled on the next tap or in onDestroy.
					task=new TimerTask() {
						
						@Override
						public void run() {
							//定时任务在子线程执行，刷新UI需切回主线程
							runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									// With a 1000 ms delay and period, tick one shows 59s and tick
									// 60 shows 0s. Tick 61 takes the count to -1, which cancels
									// both objects, restores the label and enables the button
									// again.
									timerCount--;
									btn_getcode.setText(timerCount + "s");
									btn_getcode.setEnabled(false);
									if (timerCount < 0) {
										timer.cancel();
										task.cancel();
										btn_getcode.setText("获取验证码");
										btn_getcode.setEnabled(true);
										timer = null;
										task = null;
									}
									}
								});
							
						}
					};
					getCode();// 获取手机验证码
				}
			}
		});
		
		tvKefuPhone.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				try {
					// The number is recovered by stripping the label prefix that initData wrote,
					// so that prefix text must stay identical in both places.
					String strings = tvKefuPhone.getText().toString().trim().replace("客服热线：", "");
					// ACTION_DIAL only fills in the dialer and places no call. Any exception from
					// starting it, such as no dialer app, is caught and ignored.
					Intent callintent = new Intent("android.intent.action.DIAL",Uri.parse("tel:" + strings));
					callintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(callintent);
				} catch (Exception e) {
				}

			}
		});
		
	}//end initView()
	
	@Override
	protected void onDestroy() {
		// 这个定时器需要的，释放掉
		if (timer != null) {
			// Cancelling here stops the background timer thread from posting UI updates to a
			// destroyed activity.
			timer.cancel();
			timer = null;
		}
		if (task != null) {
			task.cancel();
			task = null;
		}
		super.onDestroy();
	}
	protected void getCode(){
		// Sends request type 8 with the device fields from PhoneInfo, a username and the typed
		// phone as msisdn. The username comes from the stored userName preference: if it looks
		// like a phone number, DBUtils maps it to the bound account name; otherwise it is sent
		// unchanged.
		Map<String, String> parames=new HashMap<String, String>();
		parames.put("appid", PhoneInfo.APPID);
		parames.put("type", "8");
		parames.put("channel", PhoneInfo.CHANNEL);
		parames.put("ostype", PhoneInfo.OSTYPE);
		parames.put("mac", PhoneInfo.MAC);
		parames.put("clientUA", PhoneInfo.CLIENTUA);
		
		final String userName=PreferenceUtils.getString(RalveLixSdk.getInstance().getActivity(), "userName","");
		parames.put("sdkversion", "1.0");
		if( userName.matches("^((13[0-9])|(15[^4,\\D])|(14[57])|(17[0])|(17[7])|(18[0,0-9])|(19[9]))\\d{8}$")){
			String mUsername=DBUtils.getPhoneBindUserName(RalveLixSdk.getInstance().getActivity(), userName);
			parames.put("username",mUsername);
		}else{
			parames.put("username",userName);
		}
		
		parames.put("msisdn", et_phone.getText().toString().trim());
		LogUtils.output("获取验证码(找回密码)请求", parames.toString());
		// The progress circle is closed in both success and fail, so every reply path dismisses
		// it.
		ProgressCircleUtils.showProgress(CustomerFindAccountActivity.this,"","");
		HttpUtils.post("https://sdk-api.example/usercenter/sdk",parames, new HttpUtils.RequestListener() {
			
			@Override
			public void success(String str) {
				ProgressCircleUtils.closeProgress();
				LogUtils.output("获取验证码响应",str);
				try{
					JSONObject jsonObject=new JSONObject(str);
					int status=jsonObject.getInt("status");
					if (status==1) {
						// The countdown starts only on status 1, so a rejected request leaves the
						// button enabled for an immediate retry. Any other status shows the
						// server's message field.
						if (timer != null) {
							timer.schedule(task, 1000, 1000);
						}
						ToastUtils.ToastMsg(RalveLixSdk.getInstance().getActivity(),"短信已发送,请注意查收");
					}else {
						String message=jsonObject.getString("message");
						ToastUtils.ToastMsg(RalveLixSdk.getInstance().getActivity(),message);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					// A reply that is not JSON or lacks an int status lands here and shows the
					// same toast as a network failure.
					ToastUtils.ToastMsg(RalveLixSdk.getInstance().getActivity(),"验证码获取失败");
				}
			}
			
			@Override
			public void fail(String str) {
				ProgressCircleUtils.closeProgress();
				LogUtils.output("获取验证码响应","失败");
				ToastUtils.ToastMsg(RalveLixSdk.getInstance().getActivity(),"验证码获取失败");
			}
		});
	}
	//提交找回账号信息
	protected void findAccount(){
		// Sends request type 9 with the same device fields and username lookup as getCode, plus
		// the new password, phone and SMS code.
		Map<String, String> parames=new HashMap<String, String>();
		parames.put("appid", PhoneInfo.APPID);
		parames.put("type", "9");
		parames.put("channel", PhoneInfo.CHANNEL);
		parames.put("ostype", PhoneInfo.OSTYPE);
		parames.put("mac", PhoneInfo.MAC);
		parames.put("clientUA", PhoneInfo.CLIENTUA);
		
		final String userName=PreferenceUtils.getString(RalveLixSdk.getInstance().getActivity(), "userName","");
		parames.put("sdkversion", "1.0");
		if( userName.matches("^((13[0-9])|(15[^4,\\D])|(14[57])|(17[0])|(17[7])|(18[0,0-9])|(19[9]))\\d{8}$")){
			String mUsername=DBUtils.getPhoneBindUserName(RalveLixSdk.getInstance().getActivity(), userName);
			parames.put("username",mUsername);
		}else{
			parames.put("username",userName);
		}
		
		parames.put("password", et_pwd.getText().toString().trim());
		parames.put("msisdn", et_phone.getText().toString().trim());
		parames.put("verificationcode", et_smscode.getText().toString().trim());
		//日志中不输出密码
		Map<String, String> logParames=new HashMap<String, String>(parames);
		// Password is removed only from a copy of the map, so the request itself still carries it
		// while the log line omits it.
		logParames.remove("password");
		LogUtils.output("找回账号请求", logParames.toString());
		ProgressCircleUtils.showProgress(CustomerFindAccountActivity.this, "", "");
		HttpUtils.post("https://sdk-api.example/usercenter/sdk",parames, new HttpUtils.RequestListener() {
			
			@Override
			public void success(String str) {
				ProgressCircleUtils.closeProgress();
				LogUtils.output("找回账号响应",str);
				try{
					JSONObject jsonObject=new JSONObject(str);
					int status=jsonObject.getInt("status");
					if (status==1) {
						// On success the stored userName, not the looked-up bound name, is saved
						// along with the new password. Its user type is read from DBUtils and
						// saved too, and the same entry is written to the local user database
						// before the screen closes.
						PreferenceUtils.putString(RalveLixSdk.getInstance().getActivity(), "userName",
								userName);
						PreferenceUtils.putString(RalveLixSdk.getInstance().getActivity(), "passWord", et_pwd.getText().toString().trim());
						int userType = DBUtils.getUserType(RalveLixSdk.getInstance().getActivity(), userName);
						PreferenceUtils.putInt(RalveLixSdk.getInstance().getActivity(), "userNameType",userType);
						DBUtils.addUser(RalveLixSdk.getInstance().getActivity(), userName, et_pwd.getText().toString().trim(), userType);
						ToastUtils.ToastMsg(RalveLixSdk.getInstance().getActivity(), ResourcesUtils.getString(RalveLixSdk.getInstance().getActivity(), "pwdModifySuccess"));
						finish();
					}else {
						String message=jsonObject.getString("message");
						ToastUtils.ToastMsg(RalveLixSdk.getInstance().getActivity(), message);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					ToastUtils.ToastMsg(RalveLixSdk.getInstance().getActivity(), ResourcesUtils.getString(RalveLixSdk.getInstance().getActivity(), "netException"));
				}
			}
			
			@Override
			public void fail(String str) {
				ProgressCircleUtils.closeProgress();
				LogUtils.output("找回账号响应","失败");
				ToastUtils.ToastMsg(RalveLixSdk.getInstance().getActivity(), ResourcesUtils.getString(RalveLixSdk.getInstance().getActivity(), "netException"));
			}
		});
	}
	
	/**
	 * Every emptiness check runs before any format check, so one toast covers the first problem in
	 * field order. For example, a phone 123 with all other fields filled fails at the phone
	 * pattern, and an empty SMS code fails before the phone format is even tested. Returns true
	 * only when all nine checks pass.
	 */
	protected boolean checkEditText(){
		if (et_phone.getText().toString().trim().equals("")) {
			ToastUtils.ToastMsg(RalveLixSdk.getInstance().getActivity(), "手机号不能为空!");
			return false;
		}else if (et_smscode.getText().toString().trim().equals("")) {
			ToastUtils.ToastMsg(RalveLixSdk.getInstance().getActivity(), "验证码不能为空!");
			return false;
		}else if (et_pwd.getText().toString().trim().equals("")) {
			ToastUtils.ToastMsg(RalveLixSdk.getInstance().getActivity(), "密码不能为空!");
			return false;
		}else if (et_again_pwd.getText().toString().trim().equals("")) {
			ToastUtils.ToastMsg(RalveLixSdk.getInstance().getActivity(), "密码不能为空!");
			return false;
		}
		else if(!et_phone.getText().toString().trim().matches("^((13[0-9])|(15[^4,\\D])|(14[57])|(17[0])|(17[7])|(18[0,0-9])|(19[9]))\\d{8}$")){
			ToastUtils.ToastMsg(RalveLixSdk.getInstance().getActivity(), "手机号输入不合法!");
			return false;
		}else if(!et_smscode.getText().toString().trim().matches("^\\d{6}$")){
			// The SMS code must be exactly six digits, so 12345 or 12345a are both rejected.
			ToastUtils.ToastMsg(RalveLixSdk.getInstance().getActivity(), "验证码输入不合法!");
			return false;
		}else if(!et_pwd.getText().toString().trim().matches("^[a-zA-Z0-9]{6,16}$")){//数字或字母，6-16位 
			ToastUtils.ToastMsg(RalveLixSdk.getInstance().getActivity(), "密码输入不合法!");
			return false;
		}else if (!et_again_pwd.getText().toString().trim().matches("^[a-zA-Z0-9]{6,16}$")) {
			ToastUtils.ToastMsg(RalveLixSdk.getInstance().getActivity(), "密码输入不合法!");
			return false;
		}else if (!et_pwd.getText().toString().trim().equals(et_again_pwd.getText().toString().trim())) {
			// Both passwords are compared after trimming, the same form findAccount sends and
			// stores.
			ToastUtils.ToastMsg(RalveLixSdk.getInstance().getActivity(), "两次密码输入的不一致!");
			return false;
		}
		else {
			return true;
		}
	}
	

}
