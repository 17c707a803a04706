/*
 * Lets the user attach a phone number to the stored account. The number is checked, an SMS code
 * request is posted, a countdown locks the code button, and the entered six-digit code is then
 * posted to bind the account. onCreate builds the views and wires every listener in initView. The
 * two request methods read the saved userName from preferences and share one endpoint, a common
 * parameter set and the same progress and toast handling. A second panel shows a support hotline,
 * and two buttons toggle between it and the bind form; the countdown state is shared between the
 * code button handler and onDestroy.
 */
package com.ralvelix.umarksdk.activity;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralvelix.umarksdk.RalveLixSdk;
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

public class BindPhoneActivity extends Activity {

	/**
	 * Seconds left on the code-button countdown; reset to 60 on each valid code request and
	 * decremented once per timer tick on the UI thread.
	 */
	private int timerCount = 60;
	private ImageView ivReturn, ivDelete, iv_input_phone, iv_input_code,
			iv_ok;
	private EditText et_phone, et_smscode;
	private Button btn_getcode,btn_bindphone_find,btn_kefu_find;
	/**
	 * Timer and task for the countdown; both are null when no countdown runs, and both are
	 * replaced whenever a new code is requested.
	 */
	Timer timer;
	TimerTask task;
	private LinearLayout ll_bindphone_bg;
	private RelativeLayout rl_kefu_bg;
	private TextView tv_kefuphone,tv_kefuqq;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(ResourcesUtils.getIdByName(this, "layout",
				"umark_activity_bindphone"));
		// initView must run after setContentView because every findViewById searches the layout
		// just set; before it each lookup would return null.
		initView();
		initData();
	}

	private void initData() {

	}

	/**
	 * Finds each view by resource type and name and attaches all listeners; no request is sent
	 * until the user taps.
	 */
	@SuppressWarnings("deprecation")
	private void initView() {

		ivReturn = (ImageView) findViewById(ResourcesUtils.getIdByName(this,
				"id", "iv_return"));
		ivDelete = (ImageView) findViewById(ResourcesUtils.getIdByName(this,
				"id", "iv_delete"));
		btn_bindphone_find = (Button) findViewById(ResourcesUtils.getIdByName(
				this, "id", "btn_bindphone_find"));
		btn_kefu_find = (Button) findViewById(ResourcesUtils.getIdByName(
				this, "id", "btn_kefu_find"));
		rl_kefu_bg = (RelativeLayout) findViewById(ResourcesUtils.getIdByName(
				this, "id", "rl_kefu_bg"));
		iv_ok = (ImageView) findViewById(ResourcesUtils.getIdByName(this, "id",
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

		ll_bindphone_bg = (LinearLayout) findViewById(ResourcesUtils
				.getIdByName(this, "id", "ll_bindphone_bg"));
		
		tv_kefuphone = (TextView) findViewById(ResourcesUtils
				.getIdByName(this, "id", "tv_kefuphone"));
		
		tv_kefuqq = (TextView) findViewById(ResourcesUtils
				.getIdByName(this, "id", "tv_kefuqq"));
		
		// Switches to the support panel. It disables its own button and enables the other so only
		// one toggle can be tapped, hides the bind form and fills the hotline text from PhoneInfo
		// each time.
		btn_bindphone_find.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				btn_bindphone_find.setEnabled(false);
				btn_kefu_find.setEnabled(true);
				ll_bindphone_bg.setVisibility(View.GONE);
				rl_kefu_bg.setVisibility(View.VISIBLE);
				tv_kefuphone.setText("客服热线："+PhoneInfo.KEFUPHONE);
			}
		});
		
		// Reverse toggle back to the bind form; the hotline text is left as it was.
		btn_kefu_find.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				btn_bindphone_find.setEnabled(true);
				btn_kefu_find.setEnabled(false);
				ll_bindphone_bg.setVisibility(View.VISIBLE);
				rl_kefu_bg.setVisibility(View.GONE);
			}
		});
		
		// Both the return and delete icons just close the activity; any running countdown is
		// stopped in onDestroy.
		ivReturn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();

			}
		});
		ivDelete.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				finish();

			}
		});
		// Binding is attempted only when checkEditText passes all four field checks; otherwise it
		// has already toasted the reason.
		iv_ok.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				boolean checkEditText = checkEditText();
				if (checkEditText) {
					bindAccount();
				}
			}
		});
		// Shows the hint icon only while the trimmed phone text is empty, so a field holding only
		// spaces still shows it.
		et_phone.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if (et_phone.getText().toString().trim().equals("")) {
					iv_input_phone.setVisibility(View.VISIBLE);
				} else {
					iv_input_phone.setVisibility(View.GONE);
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

		// Same hint logic as the phone field, applied to the code field and its icon.
		et_smscode.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

				if (et_smscode.getText().toString().trim().equals("")) {
					iv_input_code.setVisibility(View.VISIBLE);
				} else {
					iv_input_code.setVisibility(View.GONE);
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

		btn_getcode.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The number must be non-empty and match an allowed prefix (13x, 15x with x not 4,
				// 145, 147, 170, 177, 18x, 199) followed by eight digits, 11 digits in all;
				// 13812345678 passes, 12812345678 fails.
				if (et_phone.getText().toString().trim().equals("")) {
					ToastUtils.ToastMsg(RalveLixSdk.getInstance()
							.getActivity(), "手机号不能为空!");
				} else if (!et_phone
						.getText()
						.toString()
						.trim()
						.matches(
								"^((13[0-9])|(15[^4,\\D])|(14[57])|(17[0])|(17[7])|(18[0,0-9])|(19[9]))\\d{8}$")) {
					ToastUtils.ToastMsg(RalveLixSdk.getInstance()
							.getActivity(), "手机号输入不合法!");
				} else {
					// Cancels any running countdown before starting a new one, so only one timer
					// ticks and timerCount never drops twice per second.
					timerCount = 60;
					if (timer != null) {
						timer.cancel();
					}
					timer = new Timer();
					task = new TimerTask() {

						@Override
						public void run() {

							// The TimerTask runs on the timer's background thread, so the count
							// and button changes are posted to the UI thread, where views may be
							// touched.
							runOnUiThread(new Runnable() {

								@Override
								public void run() {
									timerCount--;
									btn_getcode.setText(timerCount + "s");
									btn_getcode.setEnabled(false);
									// First tick at 1 s shows 59s and the 60th shows 0s. The 61st
									// takes the count to -1, which stops the timer, restores the
									// label and re-enables the button, about 61 seconds after the
									// tap.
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

					// First tick comes after one second, then one every second. getCode is sent
					// right away and independently, so the countdown runs its full length whatever
					// the request returns.
					timer.schedule(task, 1000, 1000);
					getCode();

				}
			}
		});
	}

	/**
	 * Posts the bind request with type 13, the saved userName and the trimmed SMS code; unlike
	 * getCode it sends no phone number or password. The progress circle is shown before the post
	 * and closed in both callbacks.
	 */
	protected void bindAccount() {
		Map<String, String> param = new HashMap<String, String>();
		param.put("appid", PhoneInfo.APPID);
		param.put("type", "13");
		param.put("channel", PhoneInfo.CHANNEL);
		param.put("ostype", PhoneInfo.OSTYPE);
		param.put("mac", PhoneInfo.MAC);
		param.put("clientUA", PhoneInfo.CLIENTUA);
		String username = PreferenceUtils.getString(RalveLixSdk.getInstance()
				.getActivity(), "userName", "");
		param.put("sdkversion", "1.0");
		param.put("username", username);
		param.put("verificationcode", et_smscode.getText().toString().trim());

		ProgressCircleUtils.showProgress(BindPhoneActivity.this, "", "");
		HttpUtils.post("https://gamesdk.example/usercenter/sdk", param,
				new HttpUtils.RequestListener() {

					@Override
					public void success(String result) {
						ProgressCircleUtils.closeProgress();
						LogUtils.output("账号绑定手机响应", result);
						try {
							JSONObject jsonObject = new JSONObject(result);
							int status = jsonObject.getInt("status");
							// Either way the server's message is toasted; only status 1 closes the
							// screen. A response that is not JSON or lacks status or message
							// throws JSONException and ends in the generic failure toast.
							if (status == 1) {
								ToastUtils.ToastMsg(RalveLixSdk.getInstance()
										.getActivity(), jsonObject
										.getString("message"));
								finish();
							} else {
								ToastUtils.ToastMsg(RalveLixSdk.getInstance()
										.getActivity(), jsonObject
										.getString("message"));
							}

						} catch (JSONException e) {
							e.printStackTrace();
							ToastUtils.ToastMsg(RalveLixSdk.getInstance()
									.getActivity(), "账号绑定失败");

						}

					}

					@Override
					public void fail(String error) {
						ProgressCircleUtils.closeProgress();
						LogUtils.output("账号绑定手机响应", "失败");
						ToastUtils.ToastMsg(RalveLixSdk.getInstance()
								.getActivity(), "账号绑定失败");

					}
				});
	}

	@Override
	protected void onDestroy() {

		// Stops the countdown so no tick touches this activity's views after it is destroyed.
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		if (task !=null) {
			task.cancel();
			task =null;
		}
		super.onDestroy();
	}

	/**
	 * Requests an SMS code using type 12, the saved userName and passWord, and the trimmed phone
	 * number as msisdn. It is called only from the code button, after the number passes
	 * validation.
	 */
	protected void getCode() {

		Map<String, String> param = new HashMap<String, String>();
		param.put("appid", PhoneInfo.APPID);
		param.put("type", "12");
		param.put("channel", PhoneInfo.CHANNEL);
		param.put("ostype", PhoneInfo.OSTYPE);
		param.put("mac", PhoneInfo.MAC);
		param.put("clientUA", PhoneInfo.CLIENTUA);
		String username = PreferenceUtils.getString(RalveLixSdk.getInstance()
				.getActivity(), "userName", "");
		param.put("sdkversion", "1.0");
		param.put("username", username);
		String password = PreferenceUtils
				.getString(
						RalveLixSdk.getInstance().getActivity(),
						"passWord", "");
		param.put("password", password);

		param.put("msisdn", et_phone.getText().toString().trim());

		ProgressCircleUtils.showProgress(BindPhoneActivity.this, "", "");

		HttpUtils.post("https://gamesdk.example/usercenter/sdk", param,
				new HttpUtils.RequestListener() {

					@Override
					public void success(String result) {
						ProgressCircleUtils.closeProgress();
						LogUtils.output("获取验证码(账号绑定手机)响应", result);
						JSONObject jsonObject = null;
						try {
							jsonObject = new JSONObject(result);
							int status = jsonObject.getInt("status");
							// Both branches just toast the server message, and the countdown is
							// not reset when the status is not 1.
							if (status == 1) {
								ToastUtils.ToastMsg(RalveLixSdk.getInstance()
										.getActivity(), jsonObject
										.getString("message"));

							} else {
								ToastUtils.ToastMsg(RalveLixSdk.getInstance()
										.getActivity(), jsonObject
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
						ProgressCircleUtils.closeProgress();
						LogUtils.output("获取验证码(账号绑定手机)响应", "失败");
						ToastUtils.ToastMsg(RalveLixSdk.getInstance()
								.getActivity(), "验证码获取失败");

					}
				});
	}

	/**
	 * Checks in order: phone empty, code empty, phone pattern, then code of exactly six digits.
	 * The first failure is toasted and false is returned, so one tap shows one message; phone
	 * 13812345678 with code 12345 fails only on the last check.
	 */
	protected boolean checkEditText() {
		boolean result = false;
		if (et_phone.getText().toString().trim().equals("")) {
			ToastUtils.ToastMsg(RalveLixSdk.getInstance().getActivity(),
					"手机号不能为空!");
		} else if (et_smscode.getText().toString().trim().equals("")) {
			ToastUtils.ToastMsg(RalveLixSdk.getInstance().getActivity(),
					"验证码不能为空!");
		} else if (!et_phone
				.getText()
				.toString()
				.trim()
				.matches(
						"^((13[0-9])|(15[^4,\\D])|(14[57])|(17[0])|(17[7])|(18[0,0-9])|(19[9]))\\d{8}$")) {
			ToastUtils.ToastMsg(RalveLixSdk.getInstance().getActivity(),
					"手机号输入不合法!");
		} else if (!et_smscode.getText().toString().trim().matches("^\\d{6}$")) {

			ToastUtils.ToastMsg(RalveLixSdk.getInstance().getActivity(),
					"验证码输入不合法!");
		} else {
			result = true;
		}
		return result;
	}
}
