/*
 * Registers a new account from an account and password form, then signs the user in. The register
 * button first requires protocol consent, then valid input, and only then posts the fields with
 * device data from PhoneInfo. A status 1 reply's sid is passed to TokenCheckUtils.checkToken2, and
 * only its success saves the credentials and sid to preferences and DBUtils, opens the bind-phone
 * screen, sends handler message 103 and finishes this and any open LoginActivity. A rejected
 * status, an unparseable reply, a network error or a failed token check each send message 114 and
 * show a toast.
 */
package com.ralvelix.umarksdk.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralvelix.umarksdk.RalveLixSdk;
import com.ralvelix.umarksdk.global.PhoneInfo;
import com.ralvelix.umarksdk.utils.CheckInputUtil;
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

/**
 * 账号密码注册
 * 
 */
public class AccountRegisterActivity extends Activity {

	// 自定义控件

	/** 账号输入框 **/
	private EditText etAccount;
	/** 密码输入框 **/
	private EditText etPassword;
	/** 账号删除按钮 **/
	private ImageView ivDelete;
	/** 返回按钮 **/
	private ImageView ivReturn;
	/** 账号密码显示图标 **/
	private ImageView ivInputAccount;
	private ImageView ivInputPwd;
	/** 注册按钮 **/
	private Button btnRegister;
	/**
	 * iv_protocol and tv_protocol both open ProtocolActivity when tapped, so the icon and the text
	 * act as one link.
	 */
	private ImageView iv_protocol;
	private TextView tv_protocol;
	private ImageView ivCheckProtocol;
	private RelativeLayout rlProtocol;
	/**
	 * Consent starts granted, so ivCheckProtocol is visible on entry; each tap on rlProtocol flips
	 * this flag and sets the icon's visibility to match.
	 */
	private boolean isCheckProtocol = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout and every view id below are resolved by resource name through ResourcesUtils
		// instead of generated R constants, so the names must exist in the host's resources.
		setContentView(ResourcesUtils.getIdByName(this, "layout",
				"umark_account_register"));

		// Must run after setContentView, because every lookup in initView searches the layout set
		// there.
		initView();

	}

	/**
	 * 初始化控件
	 */
	private void initView() {

		// The account field is the view named et_phone and the password field the view named
		// et_smscode; renaming either in the layout breaks these lookups.
		etAccount = (EditText) findViewById(ResourcesUtils.getIdByName(this,
				"id", "et_phone"));
		etPassword = (EditText) findViewById(ResourcesUtils.getIdByName(this,
				"id", "et_smscode"));

		ivReturn = (ImageView) findViewById(ResourcesUtils.getIdByName(this,"id", "iv_return"));
		ivDelete = (ImageView) findViewById(ResourcesUtils.getIdByName(this,"id", "iv_delete"));
		ivInputAccount = (ImageView) findViewById(ResourcesUtils.getIdByName(this,"id", "iv_input_account"));
		ivInputPwd = (ImageView) findViewById(ResourcesUtils.getIdByName(this,"id", "iv_input_pwd"));

		btnRegister = (Button) findViewById(ResourcesUtils.getIdByName(this,"id", "btn_register"));
		iv_protocol = (ImageView) findViewById(ResourcesUtils.getIdByName(this, "id", "iv_protocol"));
		tv_protocol = (TextView) findViewById(ResourcesUtils.getIdByName(this, "id", "tv_protocol"));
		ivCheckProtocol = (ImageView) findViewById(ResourcesUtils.getIdByName(this, "id", "iv_checkprotocol"));
		rlProtocol = (RelativeLayout) findViewById(ResourcesUtils.getIdByName(this, "id", "rl_protocol"));
		// The account field takes text with the email-address variation; both fields use
		// IME_ACTION_DONE.
		etAccount.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		etAccount.setImeOptions(EditorInfo.IME_ACTION_DONE);
		etPassword.setImeOptions(EditorInfo.IME_ACTION_DONE);

		rlProtocol.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				isCheckProtocol = !isCheckProtocol;
				if (isCheckProtocol) {
					ivCheckProtocol.setVisibility(View.VISIBLE);
				} else {
					ivCheckProtocol.setVisibility(View.INVISIBLE);
				}

			}
		});

		etAccount.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

				if (etAccount.getText().toString().trim().equals("")) {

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

		etPassword.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

				if (etPassword.getText().toString().trim().equals("")) {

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

		btnRegister.setOnClickListener(new View.OnClickListener() {

						@Override
			public void onClick(View v) {
			    // Consent is checked before input validation, so without consent only the protocol
			    // toast appears and no field toasts are shown.
			    if(!isCheckProtocol){
			    	ToastUtils.ToastMsg(RalveLixSdk.getInstance().getActivity(),"您尚未同意用户服务注册协议!");
			    }else{
				boolean check = checkEditText();
				if (check) {
					register();

				}
			    }
			}
		});

		ivReturn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();

			}
		});

		ivDelete.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				finish();

			}
		});
        
		iv_protocol.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The intent is built with the SDK's activity as its context but is started from
				// this activity.
				Intent intent = new Intent(RalveLixSdk.getInstance().getActivity(), ProtocolActivity.class);
				startActivity(intent);
			}
		});
		
		tv_protocol.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(RalveLixSdk.getInstance().getActivity(), ProtocolActivity.class);
				startActivity(intent);
			}
		});
	}

	protected void register() {

		// Fixed fields are type "3" and sdkversion "1.0"; the rest come from PhoneInfo statics,
		// which must be filled before registration.
		Map<String, String> message = new HashMap<String, String>();
		message.put("appid", PhoneInfo.APPID);
		message.put("type", "3");
		message.put("channel", PhoneInfo.CHANNEL);
		message.put("ostype", PhoneInfo.OSTYPE);
		message.put("mac", PhoneInfo.MAC);
		message.put("clientUA", PhoneInfo.CLIENTUA);
		message.put("sdkversion", "1.0");

		// Values are trimmed here and trimmed the same way in every later read, so what is stored
		// matches what was sent.
		message.put("username", etAccount.getText().toString().trim());
		message.put("password", etPassword.getText().toString().trim());
		// The progress circle opened here is closed as the first step of both the success and the
		// fail callbacks.
		ProgressCircleUtils.showProgress(this, "", "");
		HttpUtils.post("https://usercenter.example/usercenter/sdk",
				message, new HttpUtils.RequestListener() {

					@Override
					public void success(String response) {
						ProgressCircleUtils.closeProgress();
						LogUtils.output("注册响应", response);

						try {
							JSONObject jsonObject = new JSONObject(response);

							// If status is missing or not an integer, getInt throws and control
							// jumps to the JSONException handler; a missing sid or message does
							// the same.
							int status = jsonObject.getInt("status");
							if (status == 1) {
								// 请求成功
								final String token = jsonObject.getString("sid");

								TokenCheckUtils.checkToken2(
										AccountRegisterActivity.this,
										etAccount.getText().toString().trim(),
										etPassword.getText().toString().trim(),
										token,
										new TokenCheckUtils.OnCheckTokenListener() {
											@Override
											public void success(String msg) {
												// The value 2 is written to userNameType, passed to
												// DBUtils.addUser and set as PhoneInfo.LOGINTYPE, so
												// all three record the same login type.
												PreferenceUtils
														.putInt(RalveLixSdk
																.getInstance()
																.getActivity(),
																"userNameType",
																2);
												PreferenceUtils
														.putString(
																RalveLixSdk
																		.getInstance()
																		.getActivity(),
																"userName",
																etAccount.getText()
																		.toString()
																		.trim());
												PreferenceUtils
														.putString(
																RalveLixSdk
																		.getInstance()
																		.getActivity(),
																"passWord",
																etPassword
																		.getText()
																		.toString()
																		.trim());
												PreferenceUtils
														.putString(
																RalveLixSdk
																		.getInstance()
																		.getActivity(),
																"sid", token);
												// The success text is read by name from the string
												// resource registerSuccessMsg.
												ToastUtils.ToastMsg(RalveLixSdk
														.getInstance()
														.getActivity(),
														ResourcesUtils
																.getString(
																		RalveLixSdk
																				.getInstance()
																				.getActivity(),
																		"registerSuccessMsg"));

												// 将账号信息写入 DBUtils
												DBUtils.addUser(RalveLixSdk
														.getInstance()
														.getActivity(),
														etAccount.getText()
																.toString()
																.trim(),
														etPassword.getText()
																.toString()
																.trim(), 2);
												// Stores the sid against the account name, next to
												// the user row added above.
												DBUtils.addUserToken(
														RalveLixSdk
																.getInstance()
																.getActivity(),
														etAccount.getText()
																.toString()
																.trim(), token);

												// Any exception from starting BindPhoneDialog is
												// ignored, so the handler message and the finish
												// calls below still run.
												try {

													// LOGINTYPE is set before the bind screen starts, so
													// that screen can read it.
													PhoneInfo.LOGINTYPE = 2;
													// 显示绑定手机页面
													Intent intent = new Intent(
															RalveLixSdk
																	.getInstance()
																	.getActivity(),
															BindPhoneDialog.class);
													startActivity(intent);
												} catch (Exception e) {

												}

												// Message 103 is sent only after preferences and the
												// database are written, so the handler sees the
												// stored account.
												RalveLixSdk
														.getInstance().mHandler
														.sendEmptyMessage(103);
												// LoginActivity.getActivity() returns null when no
												// login screen is held; in that case only this
												// activity finishes.
												if (LoginActivity.getActivity() != null)
													LoginActivity.getActivity()
															.finish();
												finish();

											}

											@Override
											public void fail(String msg) {
												// A failed token check writes nothing to preferences
												// or the database and leaves this form open, so the
												// user can try again.
												RalveLixSdk
														.getInstance().mHandler
														.sendEmptyMessage(114);
												ToastUtils
														.ToastMsg(
																RalveLixSdk
																		.getInstance()
																		.getActivity(),
																msg);
											}
										});

							} else {
								// For any status other than 1, the server's message text is shown;
								// if that key is missing, getString throws and the netException
								// toast is shown instead.
								RalveLixSdk.getInstance().mHandler
										.sendEmptyMessage(114);
								ToastUtils.ToastMsg(RalveLixSdk.getInstance()
										.getActivity(),
										jsonObject.getString("message"));
							}

						} catch (JSONException e) {
							// A parse error is reported the same way as a network failure: message
							// 114 and the netException toast.
							e.printStackTrace();
							RalveLixSdk.getInstance().mHandler
									.sendEmptyMessage(114);
							ToastUtils.ToastMsg(RalveLixSdk.getInstance()
									.getActivity(), ResourcesUtils.getString(
									RalveLixSdk.getInstance().getActivity(),
									"netException"));
						}
					}

					@Override
					public void fail(String error) {
						// A transport failure closes the progress, logs, sends 114 and shows
						// netException, and the form stays open.
						ProgressCircleUtils.closeProgress();
						LogUtils.output("注册响应", "失败");
						RalveLixSdk.getInstance().mHandler
								.sendEmptyMessage(114);
						ToastUtils.ToastMsg(RalveLixSdk.getInstance()
								.getActivity(), ResourcesUtils.getString(
								RalveLixSdk.getInstance().getActivity(),
								"netException"));
					}
				});
	}

	/**
	 * 输入信息的检查
	 * 
	 * @return 输入合法时为 true
	 */
	protected boolean checkEditText() {

		// The checks run in order, and the first one that fails ends the chain, so at most one
		// toast appears and flag stays false.
		boolean flag = false;

		// Order: empty account, empty password, CheckInputUtil.checkAccount, then the password
		// pattern. The checkAccount branch adds no toast of its own. The password must be 6 to 16
		// ASCII letters or digits after trimming, so "abc12" (5 characters) fails and "abc123"
		// passes.
		if (TextUtils.equals(etAccount.getText().toString().trim(), ""))
			ToastUtils.ToastMsg(RalveLixSdk.getInstance().getActivity(),
					"账号不能为空!");
		else if (TextUtils.equals(etPassword.getText().toString().trim(), ""))
			ToastUtils.ToastMsg(RalveLixSdk.getInstance().getActivity(),
					"密码不能为空!");
		else if (!CheckInputUtil.checkAccount(etAccount.getText().toString()
				.trim()))
			;
		else if (!etPassword.getText().toString().trim()
				.matches("^[a-zA-Z0-9]{6,16}$"))
			ToastUtils.ToastMsg(RalveLixSdk.getInstance().getActivity(),
					"密码输入不合法!");
		else
			flag = true;

		// A true result means every check passed and register() may send the trimmed values.
		return flag;
	}

}
