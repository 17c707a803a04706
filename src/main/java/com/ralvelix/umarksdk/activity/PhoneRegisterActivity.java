/*
 * Logs in with a phone number and SMS code. A valid "get code" tap prepares a fresh 60 s
 * countdown, and getCode posts a type "10" request. On status 1, getCode stores the returned
 * account username in PhoneInfo.ACCOUNTBINDPHONE and only then starts the countdown. The OK button
 * requires the agreement toggle and valid inputs; phoneLogin then posts a type "11" request with
 * that username, verifies the returned sid through TokenCheckUtils and saves it to preferences and
 * the database. An AutoGetCode observer on the SMS provider lives from initData to onDestroy. The
 * close, return and back actions all reopen RegisterActivity.
 */
package com.ralvelix.umarksdk.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralvelix.umarksdk.RalveLixSdk;
import com.ralvelix.umarksdk.global.PhoneInfo;
import com.ralvelix.umarksdk.observer.AutoGetCode;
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
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class PhoneRegisterActivity extends Activity {
	private ImageView ivDelete;
	private EditText et_phone;
	private ImageView iv_input_phone;
	private Button btn_getcode;
	private EditText et_smscode;
	private ImageView iv_input_code;
	private ImageView iv_protocol;
	private TextView tv_protocol;
	private ImageView ivCheckProtocol;
	private RelativeLayout rlProtocol;
	private Button iv_ok;
	private ImageView iv_return;
	/**
	 * timer and task are shared by the get-code handler, the getCode callback, the UI-thread tick
	 * and onDestroy; all of them read and replace these fields.
	 */
	Timer timer;
	TimerTask task;
	private int timerCount = 60;// 倒计时间隔(60s)
	private AutoGetCode autoGetCode;
	/**
	 * Starts true, so the agreement is already checked; tapping rlProtocol flips it.
	 */
	private boolean isCheckProtocol = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(ResourcesUtils.getIdByName(this, "layout",
				"umark_phone_register"));
		initView();
		initData();
	}

	private void initData() {
		// The Handler is created here on the main thread, and the observer also receives the code
		// field.
		autoGetCode = new AutoGetCode(PhoneRegisterActivity.this,
				new Handler(), et_smscode);
		getContentResolver().registerContentObserver(
				Uri.parse("content://sms/"), true, autoGetCode);
	}

	private void initView() {
		ivDelete = (ImageView) findViewById(ResourcesUtils.getIdByName(this,
				"id", "iv_delete"));
		iv_return = (ImageView) findViewById(ResourcesUtils.getIdByName(this,
				"id", "iv_return"));
		iv_ok = (Button) findViewById(ResourcesUtils.getIdByName(this, "id",
				"iv_ok"));
		et_phone = (EditText) findViewById(ResourcesUtils.getIdByName(this,
				"id", "et_phone"));
		iv_input_phone = (ImageView) findViewById(ResourcesUtils.getIdByName(
				this, "id", "iv_input_phone"));
		btn_getcode = (Button) findViewById(ResourcesUtils.getIdByName(this,
				"id", "btn_getcode"));
		et_smscode = (EditText) findViewById(ResourcesUtils.getIdByName(this,
				"id", "et_smscode"));
		iv_input_code = (ImageView) findViewById(ResourcesUtils.getIdByName(
				this, "id", "iv_input_code"));
		//用户服务协议
		iv_protocol = (ImageView) findViewById(ResourcesUtils.getIdByName(
				this, "id", "iv_protocol"));
		tv_protocol= (TextView) findViewById(ResourcesUtils.getIdByName(
				this, "id", "tv_protocol"));
		ivCheckProtocol= (ImageView) findViewById(ResourcesUtils.getIdByName(
				this, "id", "iv_checkprotocol"));
		rlProtocol= (RelativeLayout) findViewById(ResourcesUtils.getIdByName(this,"id", "rl_protocol"));

		// TYPE_CLASS_PHONE shows a phone keypad, but it does not stop other characters; the regex
		// checks below reject them.
		et_phone.setInputType(InputType.TYPE_CLASS_PHONE);// 设置输入类型为电话键盘
		et_smscode.setInputType(InputType.TYPE_CLASS_PHONE);// 设置输入类型为电话键盘

		rlProtocol.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				isCheckProtocol= !isCheckProtocol;
				if (isCheckProtocol) {
					ivCheckProtocol.setVisibility(View.VISIBLE);
				} else {
					// INVISIBLE hides the tick but keeps its space, so the row layout does not
					// shift.
					ivCheckProtocol.setVisibility(View.INVISIBLE);
				}

			}
		});

		iv_protocol.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The intent is built with the SDK's activity as its context but is started from
				// this activity; the text label at 238 does the same.
				Intent intent = new Intent(RalveLixSdk.getInstance().getActivity(),ProtocolActivity.class);
				startActivity(intent);
			}
		});
		tv_protocol.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(RalveLixSdk.getInstance().getActivity(),ProtocolActivity.class);
				startActivity(intent);
			}
		});

		ivDelete.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				// Close and return behave the same as the back key: they reopen RegisterActivity
				// and finish this screen.
				Intent intent = new Intent(RalveLixSdk.getInstance()
						.getActivity(), RegisterActivity.class);
				startActivity(intent);
				finish();
			}
		});
		iv_return.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(RalveLixSdk.getInstance()
						.getActivity(), RegisterActivity.class);
				startActivity(intent);
				finish();
			}
		});
		iv_ok.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The agreement check comes first, so no input-validation toast appears until the
				// box is ticked.
				if(!isCheckProtocol){
					ToastUtils.ToastMsg(RalveLixSdk.getInstance()
							.getActivity(), "您尚未同意用户服务注册协议!");
					return;
				}
				boolean isSuccess = checkEditText();
				if(isSuccess){
					phoneLogin();
				}
			}
		});
		et_phone.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				boolean islist = et_phone.getText().toString().trim()
						.equals("");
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
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				boolean islist = et_smscode.getText().toString().trim().equals(
						"");
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		/**
		 * 获取验证码
		 */
		btn_getcode.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The empty check runs before the regex, so an empty field gets its own message.
				if (et_phone.getText().toString().trim().equals("")) {
					ToastUtils.ToastMsg(RalveLixSdk.getInstance()
							.getActivity(), "手机号不能为空!");
				} else {
					// The number must be a 3-digit prefix plus exactly 8 digits after trimming:
					// 13x, 15x except 154 (the class also excludes a comma), 145, 147, 170, 177,
					// 18x or 199. For example, 13812345678 passes and 15412345678 fails.
					if (!et_phone
							.getText()
							.toString()
							.trim()
							.matches(
									"^((13[0-9])|(15[^4,\\D])|(14[57])|(17[0])|(17[7])|(18[0,0-9])|(19[9]))\\d{8}$")) {
						ToastUtils.ToastMsg(RalveLixSdk.getInstance()
								.getActivity(), "手机号输入不合法!");
						return;
					}
					// A new Timer and task are made on every valid tap, but only scheduled once
					// the server confirms the code was sent. The previous timer is cancelled
					// first, whether it was counting down or left unscheduled by a failure.
					timerCount = 60;
					if (timer != null) {
						timer.cancel();
					}
					timer = new Timer();
					task = new TimerTask() {
						@Override
						public void run() {
							// TimerTask runs on the Timer's background thread, so the counter and
							// button changes are moved to the UI thread.
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									// The counter is decremented before it is shown, so the ticks
									// read 59s down to 0s. At -1 the button is reset on the same
									// tick.
									timerCount--;
									btn_getcode.setText(timerCount + "s");
									// Disabling the button on every tick blocks new get-code taps
									// until the countdown ends. Between the tap and the server
									// reply, the button stays enabled.
									btn_getcode.setEnabled(false);
									// Nulling both fields tells the next tap and the getCode
									// callback that no countdown is pending.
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
					getCode();
				}
			}
		});
	}

	/**
	 * 返回键监听
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean isOK = false;
		// The back key is consumed here and never reaches super, so the default back handling does
		// not run.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent intent = new Intent(RalveLixSdk.getInstance().getActivity(),
					RegisterActivity.class);
			startActivity(intent);
			finish();
			isOK = true;
		} else {
			isOK = super.onKeyDown(keyCode, event);
		}
		return isOK;
	}

	/**
	 * 检验控件内容是否合法
	 */
	protected boolean checkEditText() {
		// The checks run in a fixed order: phone empty, code empty, phone format, code format. The
		// first failure shows a toast and returns false. The code must be exactly six digits.
		boolean isCorrect = false;
		if (et_phone.getText().toString().trim().equals("")) {
			ToastUtils.ToastMsg(RalveLixSdk.getInstance().getActivity(),
					"手机号不能为空!");
			return isCorrect;
		}
		if (et_smscode.getText().toString().trim().equals("")) {
			ToastUtils.ToastMsg(RalveLixSdk.getInstance().getActivity(),
					"验证码不能为空!");
			return isCorrect;
		}
		if (!et_phone
				.getText()
				.toString()
				.trim()
				.matches(
						"^((13[0-9])|(15[^4,\\D])|(14[57])|(17[0])|(17[7])|(18[0,0-9])|(19[9]))\\d{8}$")) {
			ToastUtils.ToastMsg(RalveLixSdk.getInstance().getActivity(),
					"手机号输入不合法!");
			return isCorrect;
		}
		if (!et_smscode.getText().toString().trim().matches("^\\d{6}$")) {
			ToastUtils.ToastMsg(RalveLixSdk.getInstance().getActivity(),
					"验证码输入不合法!");
			return isCorrect;
		}
		isCorrect = true;
		return isCorrect;
	}

	/**
	 * 手机号登陆
	 */
	protected void phoneLogin() {
		Map<String, String> message = new HashMap<String, String>();
		message.put("appid", PhoneInfo.APPID);
		message.put("type", "11");
		message.put("channel", PhoneInfo.CHANNEL);
		message.put("ostype", PhoneInfo.OSTYPE);
		message.put("mac", PhoneInfo.MAC);
		message.put("sdkversion", "1.0");
		message.put("clientUA", PhoneInfo.CLIENTUA);
		// The username is the value getCode stored from account_info. If no code was obtained in
		// this session, the field keeps whatever value it held before.
		message.put("username", PhoneInfo.ACCOUNTBINDPHONE);
		message.put("msisdn", et_phone.getText().toString().trim());
		message.put("verificationcode", et_smscode.getText().toString().trim());

		// The progress circle shown here is closed in both the success and fail callbacks.
		ProgressCircleUtils.showProgress(PhoneRegisterActivity.this, "", "");
		HttpUtils.post("https://sdk-api.example/usercenter/sdk", message,
				new HttpUtils.RequestListener() {
					@Override
					public void success(String response) {
						ProgressCircleUtils.closeProgress();
						// 响应中含登录令牌(sid),不写入日志
						LogUtils.output("手机登录响应", "成功");
						try {
							JSONObject obj = new JSONObject(response);
							// A missing status key throws JSONException, which lands in the catch
							// below and is reported as a network exception.
							int status = obj.getInt("status");
							if (status == 1) {
								final String token = obj.getString("sid");
								// Nothing is stored until the token check succeeds. The check
								// receives the bound username, an empty second argument and the
								// new sid.
								TokenCheckUtils.checkToken2(PhoneRegisterActivity.this,PhoneInfo.ACCOUNTBINDPHONE,"",token, new TokenCheckUtils.OnCheckTokenListener() {
									@Override
									public void success(String msg) {
										// 保存登陆数据
										PreferenceUtils.putString(RalveLixSdk.getInstance().getActivity(),"phone", et_phone.getText().toString().trim());
										// The trimmed phone number is saved under both "phone" and
										// "userName", next to the sid.
										PreferenceUtils.putString(RalveLixSdk.getInstance().getActivity(),"sid", token);
										PreferenceUtils.putString(RalveLixSdk.getInstance().getActivity(), "userName",et_phone.getText().toString().trim());
										ToastUtils.ToastMsg(
												RalveLixSdk.getInstance().getActivity(),
												ResourcesUtils.getString(RalveLixSdk.getInstance().getActivity(),
														"loginSuccessMsg"));
										// The type 3 saved here matches the type passed to
										// DBUtils.addUser just below.
										PreferenceUtils.putInt(RalveLixSdk.getInstance().getActivity(),"userNameType", 3);
										DBUtils.addUser(RalveLixSdk.getInstance().getActivity(),
												et_phone.getText().toString().trim(),
												token,3);
										DBUtils.addUserToken(RalveLixSdk.getInstance().getActivity(),
												PhoneInfo.ACCOUNTBINDPHONE, token);
										DBUtils.addPhoneBindUserName(RalveLixSdk.getInstance().getActivity(),
												et_phone.getText().toString().trim(),PhoneInfo.ACCOUNTBINDPHONE);
										DBUtils.setSidLapseUserName(RalveLixSdk.getInstance().getActivity(),
												et_phone.getText().toString().trim(), false);
										// Message 103 is sent only on this path; every failure
										// path in phoneLogin sends 104 instead.
										RalveLixSdk.getInstance().mHandler.sendEmptyMessage(103);
										finish();
									}
									@Override
									public void fail(String error) {
										RalveLixSdk.getInstance().mHandler.sendEmptyMessage(104);
										ToastUtils.ToastMsg(RalveLixSdk.getInstance().getActivity(), error);
									}
								});
							} else {
								RalveLixSdk.getInstance().mHandler.sendEmptyMessage(104);
								String message = obj.getString("message");
								ToastUtils.ToastMsg(RalveLixSdk.getInstance().getActivity(), message);
							}
						} catch (JSONException e) {
							e.printStackTrace();
							RalveLixSdk.getInstance().mHandler.sendEmptyMessage(104);
							ToastUtils.ToastMsg(RalveLixSdk.getInstance().getActivity(),
									ResourcesUtils.getString(RalveLixSdk.getInstance().getActivity(),"netException"));
						}
					}
					@Override
					public void fail(String error) {
						RalveLixSdk.getInstance().mHandler.sendEmptyMessage(104);
						ProgressCircleUtils.closeProgress();
						LogUtils.output("手机登录响应", "失败");
						ToastUtils.ToastMsg(RalveLixSdk.getInstance().getActivity(),
								ResourcesUtils.getString(RalveLixSdk.getInstance().getActivity(),"netException"));
					}
				});
	}

	@Override
	protected void onDestroy() {
		// Cancelling stops further ticks from touching views after destroy. Nulling the timer
		// makes a late getCode success skip scheduling.
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		if (task != null) {
			task.cancel();
			task = null;
		}
		// The null check covers a destroy that happens before initData has created the observer.
		if (autoGetCode != null) {
			getContentResolver().unregisterContentObserver(autoGetCode);// 注销短信监听
		}
		super.onDestroy();
	}

	/**
	 * 获得短信验证码
	 */
	protected void getCode() {
		// Unlike phoneLogin, this type "10" request sends no username; the server returns the
		// username in account_info.
		Map<String, String> message = new HashMap<String, String>();
		message.put("appid", PhoneInfo.APPID);
		message.put("type", "10");
		message.put("channel", PhoneInfo.CHANNEL);
		message.put("ostype", PhoneInfo.OSTYPE);
		message.put("mac", PhoneInfo.MAC);
		message.put("clientUA", PhoneInfo.CLIENTUA);
		message.put("sdkversion", "1.0");
		message.put("msisdn", et_phone.getText().toString().trim());
		ProgressCircleUtils.showProgress(this, "", "");
		HttpUtils.post("https://sdk-api.example/usercenter/sdk", message,
				new HttpUtils.RequestListener() {
					@Override
					public void success(String response) {
						ProgressCircleUtils.closeProgress();
						LogUtils.output("获取验证码(手机登录)响应", response);
						try {
							JSONObject obj = new JSONObject(response);
							int status = obj.getInt("status");
							if (status == 1) {
								// A missing account_info or username throws JSONException, so the
								// catch shows the failure toast and the countdown is never
								// scheduled.
								PhoneInfo.ACCOUNTBINDPHONE = obj.getJSONObject(
										"account_info").getString("username");
								// The first tick comes after 1 s, then one per second. Schedule
								// the same task only once: a second schedule on it would throw.
								// No timer is left once onDestroy has run.
								if (timer != null) {
									timer.schedule(task, 1000, 1000);
								}
								ToastUtils.ToastMsg(RalveLixSdk.getInstance()
										.getActivity(), "短信已发送,请注意查收");
							} else {
								ToastUtils.ToastMsg(RalveLixSdk.getInstance()
										.getActivity(), obj
										.getString("message"));
							}
						} catch (JSONException e) {
							e.printStackTrace();
							ToastUtils.ToastMsg(RalveLixSdk.getInstance()
									.getActivity(), "验证码获取失败");
						}
					}
					@Override
					public void fail(String error) {
						// On failure the timer stays unscheduled and the button stays enabled, so
						// a retry tap cancels the unused timer and builds a new one.
						ProgressCircleUtils.closeProgress();
						LogUtils.output("获取验证码(手机登录)响应", "失败");
						ToastUtils.ToastMsg(RalveLixSdk.getInstance()
								.getActivity(), "验证码获取失败");
					}
				});
	}
	

}
