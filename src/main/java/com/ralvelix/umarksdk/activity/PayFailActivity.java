/*
 * Shows a failed-recharge screen. onCreate fixes the orientation from PhoneInfo.SCREENDIRECTION
 * and inflates a layout found by resource name. initView then binds the views and click handlers,
 * and initData fills them from the launching Intent's extras and the PhoneInfo support contacts.
 * Tapping the phone text opens the dialer, and returnGame closes both this screen and the
 * PayActivity instance.
 */
package com.ralvelix.umarksdk.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralvelix.umarksdk.global.PhoneInfo;
import com.ralvelix.umarksdk.utils.LogUtils;
import com.ralvelix.umarksdk.utils.ResourcesUtils;

import java.math.BigDecimal;

public class PayFailActivity extends Activity {
	private ImageView iv_return;
	private ImageView iv_delete;
	private TextView umark_apv_order;
	private TextView umark_apv_qufu;
	private TextView umark_apv_price;
	private TextView umark_apv_tv_qq;
	private TextView umark_apv_tv_phone;
	private String tradeNo;
	private String rechargeQufu;
	private String goodsPrice;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A value of 0 selects landscape; any other value selects portrait.
		if(PhoneInfo.SCREENDIRECTION == 0){
			LogUtils.output("屏幕方向", "0");
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);//横屏
		}else{
			LogUtils.output("屏幕方向", "1");
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);//竖屏
		}
		// The same layout name is used for both orientations.
		setContentView(ResourcesUtils.getIdByName(this, "layout", "umark_recharge_fail_vertical"));
		// initView must run before initData, because initData writes into the views that initView
		// binds.
		initView();
		initData();
	}

	private void initData() {
		Intent intent = getIntent();
		tradeNo = intent.getStringExtra("tradeNo");
		rechargeQufu = intent.getStringExtra("rechargeQufu");
		goodsPrice = intent.getStringExtra("goodsPrice");
		umark_apv_order.setText("充值订单: "+tradeNo);
		umark_apv_qufu.setText("充值区服: "+rechargeQufu);
		// goodsPrice is read as a whole number of hundredths; a missing or non-integer extra makes
		// parseInt throw NumberFormatException.
		int price = Integer.parseInt(goodsPrice);
		// For example, 1999 becomes 19.99f. The BigDecimal takes that float's exact binary value,
		// and HALF_UP at scale 2 rounds it back to 19.99. A price of 1000 prints as "10.0",
		// because a double drops trailing zeros.
		BigDecimal b = new BigDecimal(price/100f); 
		double  f1 = b.setScale(2,BigDecimal.ROUND_HALF_UP).doubleValue(); 
		umark_apv_price.setText("充值金额: "+f1+"￥");
		umark_apv_tv_qq.setText(PhoneInfo.KEFUQQ);
		umark_apv_tv_phone.setText(PhoneInfo.KEFUPHONE);
	}

	private void initView() {
		iv_return = (ImageView)findViewById(ResourcesUtils.getIdByName(this, "id", "iv_return"));
		iv_delete = (ImageView)findViewById(ResourcesUtils.getIdByName(this, "id", "iv_delete"));
		umark_apv_order = (TextView)findViewById(ResourcesUtils.getIdByName(this, "id", "umark_apv_order"));
		umark_apv_qufu = (TextView)findViewById(ResourcesUtils.getIdByName(this, "id", "umark_apv_qufu"));
		umark_apv_price = (TextView)findViewById(ResourcesUtils.getIdByName(this, "id", "umark_apv_price"));
		umark_apv_tv_qq = (TextView)findViewById(ResourcesUtils.getIdByName(this, "id", "umark_apv_tv_qq"));
		umark_apv_tv_phone = (TextView)findViewById(ResourcesUtils.getIdByName(this, "id", "umark_apv_tv_phone"));
		
		iv_return.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				 finish();
			}
		});
		iv_delete.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		umark_apv_tv_phone.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String phone = umark_apv_tv_phone.getText().toString().trim();
				// Dialing is skipped when the support phone text is blank.
				if(!TextUtils.equals(phone, "")){
					call(phone);
				}
			}
		});
	}

	/**
	 * ACTION_DIAL opens the dialer with the number filled in but does not place the call; any
	 * exception from starting it is dropped.
	 */
	private void call(String phone) {
		try {
			Intent phoneIntent = new Intent("android.intent.action.DIAL",
					Uri.parse("tel:" + phone));
			phoneIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(phoneIntent);
		} catch (Exception e) {
		}
	}
	/**
	 * Finishes the activity returned by PayActivity.getActivity() first, then this one.
	 */
	public void returnGame(View view){
		PayActivity.getActivity().finish();
		finish();
	}
	
}
