/*
 * Shows a recharge screen for one purchase, lets the user pick one of three payment methods,
 * places an order with a payment server and then polls that server for the result. onCreate binds
 * the views, fills them from the launching Intent's extras and starts ForegroundProcessService.
 * The chosen method lives in the shared PhoneInfo.PAYTYPE, and rechargeMoney dispatches on it. A
 * successful order stores payType and the server's order number, then passes channelResParams to
 * Pay.startPay; the next onStart sees payType and begins queryPayResult. Outcomes reach the SDK
 * through RalveLixSdk's mHandler: what 109 for a confirmed payment, and what 110 with a message
 * string for a failure.
 */
package com.ralvelix.umarksdk.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;

import bfb.weixin.pay.pay.Pay;

import com.ralvelix.umarksdk.RalveLixSdk;
import com.ralvelix.umarksdk.global.PhoneInfo;
import com.ralvelix.umarksdk.service.ForegroundProcessService;
import com.ralvelix.umarksdk.utils.HttpUtils;
import com.ralvelix.umarksdk.utils.HttpUtils.RequestListener;
import com.ralvelix.umarksdk.utils.LogUtils;
import com.ralvelix.umarksdk.utils.PreferenceUtils;
import com.ralvelix.umarksdk.utils.ProgressCircleUtils;
import com.ralvelix.umarksdk.utils.ProgressCircleUtils.OnPayProgressCancelListener;
import com.ralvelix.umarksdk.utils.ResourcesUtils;
import com.ralvelix.umarksdk.utils.ToastUtils;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance handles one purchase; its state is held in instance fields, except mActivity and
 * the polling settings, which are static.
 */
public class PayActivity extends Activity {
	private ImageView iv_return, iv_delete, iv_alipay, iv_wechat, iv_credit;
	private TextView tv_account, tv_goodsname, tv_danjia, tv_price;
	private static Activity mActivity = null;
	private String goodsName, goodsPrice;
	/**
	 * orderNumber starts as the Intent extra and is replaced by the server's number once an order
	 * is placed; a non-empty payType means a payment app was launched and the next onStart must
	 * query.
	 */
	private String roleId, serverId, orderNumber, cpExpansion, payType;
	/**
	 * Kept so that onDestroy stops the same service that onCreate started.
	 */
	private Intent foregroundService;
	/**
	 * Stays true until onStart has begun a result query or a failure has been reported; while true,
	 * onDestroy reports a failure (what = 110) to the SDK handler, so backing out or closing before
	 * paying counts as a failed recharge.
	 */
	private boolean isNotPayOperation = true;
	/**
	 * Polling settings shared by every instance. The counter starts at 0 and is reset only when a
	 * query succeeds or gives up, so with a maximum of 5 and a 1200 ms pause an order gets at most
	 * 6 requests, with 6000 ms of sleeping before the last one.
	 */
	private static int queryPayResultCount = 0, queryPayResultMaxCount = 5,
			queryPayResultTime = 1200;

	/**
	 * Returns the PayActivity most recently created, or null before onCreate has run.
	 */
	public static Activity getActivity() {
		return mActivity;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A SCREENDIRECTION of 0 selects landscape; any other value selects portrait.
		if (PhoneInfo.SCREENDIRECTION == 0) {
			LogUtils.output("屏幕方向", "0");
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE); // 横屏
		} else {
			LogUtils.output("屏幕方向", "1");
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); // 竖屏
		}
		// The layout is looked up by name and must be set before initView calls findViewById.
		setContentView(ResourcesUtils.getIdByName(this, "layout",
				"umark_recharge_vertical"));
		mActivity = this;
		// initView must run first, because initData writes into the TextViews it binds.
		initView();
		initData();
		// Cancelling the pay progress dialog closes the screen; if isNotPayOperation is still
		// true, onDestroy then reports the failure.
		ProgressCircleUtils
				.setOnPayProgressCancelListener(new OnPayProgressCancelListener() {

					@Override
					public void onPayProgressCancel() {
						finish();
					}
				});
		foregroundService = new Intent(this, ForegroundProcessService.class);
		startService(foregroundService);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (foregroundService != null) {
			stopService(foregroundService);
		}
		// A started result query or a reported failure clears this flag: the result was or will be
		// sent already, so the activity must not send a second one.
		if (this.isNotPayOperation) {
			Message msg = new Message();
			msg.what = 110;
			msg.obj = "充值失败";
			RalveLixSdk.getInstance().mHandler.sendMessage(msg);
		}
	}

	/**
	 * Copies the purchase extras into fields, shares the price in fen through
	 * PhoneInfo.GOODSPRICE, and fills the account, name and price rows.
	 */
	private void initData() {
		String userName = PreferenceUtils.getString(RalveLixSdk.getInstance()
				.getActivity(), "userName", "");
		Intent intent = getIntent();
		goodsName = intent.getStringExtra("goodsName");
		goodsPrice = intent.getStringExtra("goodsPrice");
		PhoneInfo.GOODSPRICE = goodsPrice;
		roleId = intent.getStringExtra("roleId");
		serverId = intent.getStringExtra("serverId");
		orderNumber = intent.getStringExtra("orderNumber");
		cpExpansion = intent.getStringExtra("cpExpansion");
		tv_account.setText("购买账号: " + userName);
		tv_goodsname.setText("商品名称: " + goodsName);
		// goodsPrice must be an integer string in fen, because Integer.parseInt throws
		// NumberFormatException on anything else. For "1999", 1999/100f is rounded HALF_UP to 2
		// places, giving 19.99. For "100" the double prints as "1.0", not "1.00".
		int goodsmoney = Integer.parseInt(goodsPrice);
		double rmb = new BigDecimal((float) goodsmoney / 100).setScale(2,
				BigDecimal.ROUND_HALF_UP).doubleValue();
		tv_danjia.setText("商品单价: " + rmb + "￥");
		tv_price.setText("应付金额: " + rmb + "￥");
		// Resets to 0 on every creation, so method 0 (alipay) is selected by default even if an
		// earlier screen chose another.
		PhoneInfo.PAYTYPE = 0;
	}

	private void initView() {
		iv_return = (ImageView) findViewById(ResourcesUtils.getIdByName(this,
				"id", "iv_return"));
		iv_delete = (ImageView) findViewById(ResourcesUtils.getIdByName(this,
				"id", "iv_delete"));
		tv_account = (TextView) findViewById(ResourcesUtils.getIdByName(this,
				"id", "tv_account"));
		tv_goodsname = (TextView) findViewById(ResourcesUtils.getIdByName(this,
				"id", "tv_goodsname"));
		tv_danjia = (TextView) findViewById(ResourcesUtils.getIdByName(this,
				"id", "tv_danjia"));
		tv_price = (TextView) findViewById(ResourcesUtils.getIdByName(this,
				"id", "tv_price"));
		iv_alipay = (ImageView) findViewById(ResourcesUtils.getIdByName(this,
				"id", "iv_alipay"));
		iv_wechat = (ImageView) findViewById(ResourcesUtils.getIdByName(this,
				"id", "iv_wechat"));
		iv_credit = (ImageView) findViewById(ResourcesUtils.getIdByName(this,
				"id", "iv_credit"));
		// Both the return and delete icons only finish the activity; onDestroy then sends the
		// failure message if no result was reported.
		iv_return.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				PayActivity.this.finish();
			}
		});
		iv_delete.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				PayActivity.this.finish();
			}
		});
		// Each payment icon sets PAYTYPE and swaps all three drawables so that only the chosen
		// icon shows its _press variant.
		iv_alipay.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				PhoneInfo.PAYTYPE = 0;
				iv_alipay.setImageResource(ResourcesUtils.getIdByName(
						PayActivity.this, "drawable", "umark_alipay_press"));
				iv_wechat.setImageResource(ResourcesUtils.getIdByName(
						PayActivity.this, "drawable", "umark_wechat"));
				iv_credit.setImageResource(ResourcesUtils.getIdByName(
						PayActivity.this, "drawable", "umark_credit"));
			}
		});
		iv_wechat.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				PhoneInfo.PAYTYPE = 1;
				iv_alipay.setImageResource(ResourcesUtils.getIdByName(
						PayActivity.this, "drawable", "umark_alipay"));
				iv_wechat.setImageResource(ResourcesUtils.getIdByName(
						PayActivity.this, "drawable", "umark_wechat_press"));
				iv_credit.setImageResource(ResourcesUtils.getIdByName(
						PayActivity.this, "drawable", "umark_credit"));
			}
		});
		iv_credit.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				PhoneInfo.PAYTYPE = 2;
				iv_alipay.setImageResource(ResourcesUtils.getIdByName(
						PayActivity.this, "drawable", "umark_alipay"));
				iv_wechat.setImageResource(ResourcesUtils.getIdByName(
						PayActivity.this, "drawable", "umark_wechat"));
				iv_credit.setImageResource(ResourcesUtils.getIdByName(
						PayActivity.this, "drawable", "umark_credit_press"));
			}
		});
	}

	/**
	 * The View parameter fits an onClick handler. Dispatch uses PAYTYPE: 0 goes to alipay, 1 to
	 * wechat and 2 to unionpay; any other value does nothing.
	 */
	public void rechargeMoney(View v) {
		LogUtils.output("商品名称", goodsName);
		LogUtils.output("商品价格", goodsPrice);
		switch (PhoneInfo.PAYTYPE) {
		case 0:
			alipay();
			break;
		case 1:
			wechat();
			break;
		case 2:
			unionpay();
			break;
		default:
			break;
		}
	}

	/**
	 * 把指定数额 从分转成元
	 * 
	 * @param amt
	 *            数 单位分
	 * @return 元
	 */
	public static float changeF2Y(String amt) {
		// Returns 0 when amt is null or not an integer, because the exception is swallowed. For
		// example, "1999" gives 19.99f.
		float money = 0;
		try {
			int i = Integer.parseInt(amt);
			BigDecimal bd = new BigDecimal((float) i / 100);
			bd = bd.setScale(2, BigDecimal.ROUND_HALF_UP);
			money = bd.floatValue();
		} catch (Exception e) {
		}
		return money;
	}

	private void unionpay() {
		ToastUtils.ToastMsg(RalveLixSdk.getInstance().getActivity(),
				"尚未开启银联支付业务!");
	}

	private void wechat() {
		// Order request (type "2"). It carries the device, app and user identifiers, the price in
		// fen, and the caller's role, server and order fields.
		Map<String, String> message = new HashMap<String, String>();
		message.put("appid", PhoneInfo.APPID);
		message.put("type", "2");
		message.put("ostype", PhoneInfo.OSTYPE);
		message.put("channel", PhoneInfo.CHANNEL);
		message.put("mac", PhoneInfo.MAC);
		message.put("sdkversion", "1.0");
		String userId = PreferenceUtils.getString(RalveLixSdk.getInstance()
				.getActivity(), "userId", "");
		message.put("username", userId);
		message.put("money", goodsPrice);
		message.put("roleid", roleId);
		message.put("serverid", serverId);
		message.put("orderNumber", orderNumber);
		// The expansion JSON is built by string concatenation from a payType code and the MAC;
		// cpExpansion is forwarded unchanged.
		String cpJsonStr = "{\"payType\":\"0\", \"deviceInfo\":\"" + PhoneInfo.MAC
				+ "\"}";
		message.put("cpExpansion", cpExpansion);
		message.put("expansion", cpJsonStr);
		LogUtils.output("微信请求:", message.toString());
		// The progress dialog opens before the post, and each callback path closes it first.
		ProgressCircleUtils.showPayProgress(this, "支付", "去微信支付");
		HttpUtils.post("https://pay.example/gamepay/pay", message,
				new RequestListener() {

					@Override
					public void success(String json) {
						ProgressCircleUtils.closeProgress();
						LogUtils.output("微信下单响应", json);
						JSONObject obj;
						try {
							obj = new JSONObject(json);
							int status = obj.getInt("status");
							// Status 1 means the order was placed. channelResParams is read
							// outside the inner try, so if it is absent, control goes to the
							// JSONException catch.
							if (status == 1) {
								JSONObject payJsonStr = obj
										.getJSONObject("channelResParams");
								try {
									// Setting payType before launching the payment app arms
									// onStart. The server's orderNumber replaces the caller's, so
									// the later query and the fail screen use it.
									payType = "1";
									orderNumber = obj.getString("orderNumber");
									RalveLixSdk.getInstance()
											.statReYunPaymentStart(orderNumber,
													"weixinpay",
													changeF2Y(goodsPrice));
									LogUtils.output(
											"",
											"热云上传---"
													+ changeF2Y(goodsPrice));
									Pay.startPay(PayActivity.this,
											payJsonStr.toString());
								} catch (Exception e) {
									// Any exception from the stat call or Pay.startPay lands here.
									// Clearing payType keeps onStart from querying, and clearing
									// the flag keeps onDestroy from sending a second 110.
									LogUtils.output("微信下单响应", "失败");
									ToastUtils
											.ToastMsg(
													RalveLixSdk.getInstance()
															.getActivity(),
													"微信客户端支付异常, 请检查您的微信客户端是否安装!");
									Message msg = new Message();
									msg.what = 110;
									msg.obj = "充值失败";
									RalveLixSdk.getInstance().mHandler
											.sendMessage(msg);
									payType = "";
									isNotPayOperation = false;
								}
							} else {
								// Any status other than 1 opens the fail screen and reports 110
								// once.
								LogUtils.output("微信下单响应", "失败");
								enterPayFailUI();
								Message msg = new Message();
								msg.what = 110;
								msg.obj = "充值失败";
								RalveLixSdk.getInstance().mHandler
										.sendMessage(msg);
								isNotPayOperation = false;
							}
						} catch (JSONException e) {
							// Reached when the body is not JSON or lacks status, channelResParams
							// or orderNumber.
							e.printStackTrace();
							LogUtils.output("微信下单响应", "失败");
							enterPayFailUI();
							Message msg = new Message();
							msg.what = 110;
							msg.obj = "充值失败";
							RalveLixSdk.getInstance().mHandler.sendMessage(msg);
							isNotPayOperation = false;
						}
					}

					@Override
					public void fail(String json) {
						// A transport failure reports the network message instead of the generic
						// one.
						ProgressCircleUtils.closeProgress();
						LogUtils.output("微信下单响应", "失败");
						enterPayFailUI();
						Message msg = new Message();
						msg.what = 110;
						msg.obj = "网络异常,支付失败";
						RalveLixSdk.getInstance().mHandler.sendMessage(msg);
						isNotPayOperation = false;
					}
				});
	}

	/**
	 * Works like wechat() except for the expansion payType code "1", the "alipay" label and
	 * payType "2". There is no inner catch around Pay.startPay, so only JSONException is handled
	 * in success.
	 */
	private void alipay() {
		Map<String, String> message = new HashMap<String, String>();
		message.put("appid", PhoneInfo.APPID);
		message.put("type", "2");
		message.put("ostype", PhoneInfo.OSTYPE);
		message.put("channel", PhoneInfo.CHANNEL);
		message.put("mac", PhoneInfo.MAC);
		message.put("sdkversion", "1.0");
		String userId = PreferenceUtils.getString(RalveLixSdk.getInstance()
				.getActivity(), "userId", "");
		message.put("username", userId);
		message.put("money", goodsPrice);
		message.put("roleid", roleId);
		message.put("serverid", serverId);
		message.put("orderNumber", orderNumber);
		String cpJsonStr = "{\"payType\":\"1\", \"deviceInfo\":\"" + PhoneInfo.MAC
				+ "\"}";
		message.put("cpExpansion", cpExpansion);
		message.put("expansion", cpJsonStr);
		LogUtils.output("支付宝请求:", message.toString());
		ProgressCircleUtils.showPayProgress(this, "支付", "去支付宝支付");
		HttpUtils.post("https://pay.example/gamepay/pay", message,
				new RequestListener() {

					@Override
					public void success(String json) {
						ProgressCircleUtils.closeProgress();
						LogUtils.output("支付宝下单响应", json);
						JSONObject obj;
						try {
							obj = new JSONObject(json);
							int status = obj.getInt("status");
							if (status == 1) {
								JSONObject payJsonStr = obj
										.getJSONObject("channelResParams");
								// "2" marks the order for the query that onStart runs when the
								// activity starts again.
								payType = "2";
								orderNumber = obj.getString("orderNumber");
								RalveLixSdk.getInstance().statReYunPaymentStart(
										orderNumber, "alipay",
										changeF2Y(goodsPrice));
								LogUtils.output("",
										"热云上传---" + changeF2Y(goodsPrice));
								Pay.startPay(PayActivity.this,
										payJsonStr.toString());
							} else {
								LogUtils.output("支付宝下单响应", "失败");
								enterPayFailUI();
								Message msg = new Message();
								msg.what = 110;
								msg.obj = "充值失败";
								RalveLixSdk.getInstance().mHandler
										.sendMessage(msg);
								isNotPayOperation = false;
							}
						} catch (JSONException e) {
							e.printStackTrace();
							LogUtils.output("支付宝下单响应", "失败");
							enterPayFailUI();
							Message msg = new Message();
							msg.what = 110;
							msg.obj = "充值失败";
							RalveLixSdk.getInstance().mHandler.sendMessage(msg);
							isNotPayOperation = false;
						}
					}

					@Override
					public void fail(String json) {
						ProgressCircleUtils.closeProgress();
						LogUtils.output("支付宝下单响应", "失败");
						enterPayFailUI();
						Message msg = new Message();
						msg.what = 110;
						msg.obj = "网络异常,支付失败";
						RalveLixSdk.getInstance().mHandler.sendMessage(msg);
						isNotPayOperation = false;
					}
				});
	}

	@Override
	protected void onStart() {
		super.onStart();
		// onStart also runs on first launch, when payType is still null, so a query starts only
		// after an order has been handed to a payment app.
		if (payType != null && !TextUtils.equals("", payType)) {
			try {
				ProgressCircleUtils.showPayProgress(this, "支付结果", "充值结果查询中");
				queryPayResult(orderNumber, payType);
			} catch (Exception e) {
			}
			// Cleared even if starting the query threw, so each order starts at most one polling
			// chain. Clearing the flag leaves result reporting to queryPayResult.
			payType = "";
			isNotPayOperation = false;
		}
	}

	/**
	 * Opens the failure screen with the current order number (the server's, once replaced), the
	 * server id and the price in fen.
	 */
	public void enterPayFailUI() {
		Intent intent = new Intent(this, PayFailActivity.class);
		intent.putExtra("tradeNo", orderNumber);
		intent.putExtra("rechargeQufu", serverId);
		intent.putExtra("goodsPrice", goodsPrice);
		startActivity(intent);
	}

	@SuppressLint("DefaultLocale")
	public void queryPayResult(final String orderNumber, final String payType) {
		Map<String, String> message = new HashMap<String, String>();
		message.put("appid", PhoneInfo.APPID);
		message.put("type", "4");
		message.put("channel", PhoneInfo.CHANNEL);
		message.put("mac", PhoneInfo.MAC);
		String userId = PreferenceUtils.getString(RalveLixSdk.getInstance()
				.getActivity(), "userId", "");
		message.put("username", userId);
		message.put("money", goodsPrice);
		message.put("orderNumber", orderNumber);
		LogUtils.output("支付结果查询请求:", message.toString());
		HttpUtils.post("https://pay.example/gamepay/pay", message,
				new RequestListener() {

					@Override
					public void success(String json) {
						LogUtils.output("支付结果查询响应", json);
						try {
							JSONObject obj = new JSONObject(json);
							int status = obj.getInt("status");
							// Status 1 confirms payment. The counter is reset for the next order,
							// and 109 is sent without a message object.
							if (status == 1) {
								// 支付成功
								LogUtils.output(
										"查询支付结果总时间",
										(queryPayResultCount * queryPayResultTime)
												+ "ms");
								queryPayResultCount = 0;
								ProgressCircleUtils.closeProgress();
								RalveLixSdk.getInstance().mHandler
										.sendEmptyMessage(109);
							} else {
								// 等待查询
								if (queryPayResultCount == queryPayResultMaxCount) {
									// 不再查询
									queryPayResultCount = 0;
									// Reached when the count is 5, after the sixth request. The
									// counter is already reset, and the fail screen and 110 tell
									// the user to check whether the recharge arrived.
									ProgressCircleUtils.closeProgress();
									enterPayFailUI();
									Message msg = new Message();
									msg.what = 110;
									msg.obj = "查询失败, 请确认实际充值是否到账";
									RalveLixSdk.getInstance().mHandler
											.sendMessage(msg);
								} else {
									// A not-yet-paid status schedules a retry on a new thread, so
									// the pause does not block the caller.
									new Thread() {

										@Override
										public void run() {
											try {
												Thread.sleep(queryPayResultTime);
											} catch (InterruptedException e) {
												e.printStackTrace();
											}
											// The increment comes after the sleep and before the
											// recursive call, so the next response compares
											// against the new count: requests run with counts 0
											// through 5.
											queryPayResultCount++;
											queryPayResult(orderNumber, payType);
										}

									}.start();
								}
							}
						} catch (JSONException e) {
							// An unparsable response is treated like a pending status: it retries
							// until the count reaches the maximum.
							if (queryPayResultCount == queryPayResultMaxCount) {
								// 不再查询
								queryPayResultCount = 0;
								ProgressCircleUtils.closeProgress();
								e.printStackTrace();
								enterPayFailUI();
								Message msg = new Message();
								msg.what = 110;
								msg.obj = "查询失败, 请确认实际充值是否到账";
								RalveLixSdk.getInstance().mHandler
										.sendMessage(msg);
							} else {
								new Thread() {

									@Override
									public void run() {
										try {
											Thread.sleep(queryPayResultTime);
										} catch (InterruptedException e) {
											e.printStackTrace();
										}
										queryPayResultCount++;
										queryPayResult(orderNumber, payType);
									}

								}.start();
							}
						}
					}

					@Override
					public void fail(String json) {
						// A transport failure follows the same retry-or-give-up rule, sharing the
						// same static counter.
						if (queryPayResultCount == queryPayResultMaxCount) {
							// 不再查询
							queryPayResultCount = 0;
							ProgressCircleUtils.closeProgress();
							enterPayFailUI();
							Message msg = new Message();
							msg.what = 110;
							msg.obj = "查询失败, 请确认实际充值是否到账";
							RalveLixSdk.getInstance().mHandler.sendMessage(msg);
						} else {
							new Thread() {

								@Override
								public void run() {
									try {
										Thread.sleep(queryPayResultTime);
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
									queryPayResultCount++;
									queryPayResult(orderNumber, payType);
								}

							}.start();
						}
					}
				});
	}

}
