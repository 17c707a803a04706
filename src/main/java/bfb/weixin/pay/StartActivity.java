/*
 * Shows a checkout screen for the current Order and hands the chosen payment method to a
 * PayTypeCallBack. The callback is a static field, so setmPayType must be called before any
 * payment tile is tapped. The amount and description come from the Order singleton. The payment
 * tiles are hidden when the matching app is not installed. A static isPayIng flag connects a tap
 * to the next onResume: a tap sets it, and onResume clears it, shows a progress dialog and asks
 * the callback to query the result.
 */
package bfb.weixin.pay;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import bfb.weixin.pay.bean.Order;
import bfb.weixin.pay.inter.PayTypeCallBack;

import java.util.List;

/**
 * Builds its views from resources looked up by name, so layout and ids are resolved at runtime
 * through getIdByName.
 */
public class StartActivity extends Activity {
	
	private View view;
	
	private TextView tv_body,tv_money,tv_money_select;
	
	private ImageView iv_back;
	
	private RelativeLayout relativeLayout2;
	
	private RelativeLayout rl_yinlian,rl_weixin,rl_zhifubao;
	
	private View v_zhifubao,v_weixin;
	
	private static PayTypeCallBack mPayType;
	
	/**
	 * Static, so its value outlives this activity instance and is shared by every instance;
	 * setIsPayIng lets outside code reset it.
	 */
	private static Boolean isPayIng = false;
	
	private ProgressDialog mDialog ;
	
	public static void setIsPayIng(Boolean mIsPayIng){
		isPayIng = mIsPayIng;
	}
	
	public static void setmPayType(PayTypeCallBack mPayType) {
		StartActivity.mPayType = mPayType;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		view = LayoutInflater.from(this)
				.inflate(
						getIdByName(getApplication(), "layout",
								"activity_checkout"), null);
		setContentView(view);
		initView();
        if(Order.getInstance() != null){
        	// Money is an integer string divided by 100.0, so "1250" shows as 12.5 followed by the
        	// unit suffix. getInstance creates an empty Order when none exists, so money must be
        	// set first, or parseInt throws on null or non-numeric text.
        	tv_money.setText(Integer.parseInt(Order.getInstance().getMoney()) / 100.0 +"元");
        	tv_money_select.setText(Integer.parseInt(Order.getInstance().getMoney()) / 100.0 +"元");
        	tv_body.setText(Order.getInstance().getBody());
        }
        
        iv_back.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0) {
				finish();
			}
        });
        rl_yinlian.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0) {
				// This tile starts no payment; it only sets the flag, so the next onResume runs
				// the result query.
				isPayIng = true;
			}
        });
        
        rl_weixin.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0) {
				// Ignores further taps until onResume clears the flag, so one attempt cannot start
				// two payments.
				if(!isPayIng){
					mPayType.startWxPay(StartActivity.this);
					// Set after launching, so returning from the payment app triggers the query in
					// onResume.
					isPayIng = true;
				}
			}
        });
        rl_zhifubao.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0) {
				if(!isPayIng){
					mPayType.startAliPay(StartActivity.this);
					isPayIng = true;
				}
			}
        });
	}

	private void initView() {
		rl_yinlian = (RelativeLayout)view.findViewById(getIdByName(getApplication(), "id", "rl_yinlian"));
		tv_money = (TextView)view.findViewById(getIdByName(getApplication(), "id", "tv_money"));
		v_weixin = view.findViewById(getIdByName(getApplication(), "id", "v_weixin"));
		v_zhifubao = view.findViewById(getIdByName(getApplication(), "id", "v_zhifubao"));
		tv_money_select = (TextView)view.findViewById(getIdByName(getApplication(), "id", "tv_money_one"));
		tv_body = (TextView)view.findViewById(getIdByName(getApplication(), "id", "tv_body"));
		iv_back = (ImageView)view.findViewById(getIdByName(getApplication(), "id", "iv_back"));
		rl_weixin = (RelativeLayout)view.findViewById(getIdByName(getApplication(), "id", "rl_my_weixin"));
		rl_zhifubao = (RelativeLayout)view.findViewById(getIdByName(getApplication(), "id", "rl_zhifubao"));
		relativeLayout2 = (RelativeLayout)view.findViewById(getIdByName(getApplication(), "id", "relativeLayout2"));
		// Sizes the banner to the full screen width and one third of it in height, e.g. 1080 px
		// wide gives 360 px high.
		int windowWidth = getWindowPhoneWidth(StartActivity.this);
		android.view.ViewGroup.LayoutParams params = relativeLayout2.getLayoutParams();
		params.width = windowWidth;
		params.height =  windowWidth / 3;
		relativeLayout2.setLayoutParams(params);
		
		// Hides both the tile and its companion view so no empty row or stray separator remains.
		if(!isAliAvailable(StartActivity.this)){
			rl_zhifubao.setVisibility(View.GONE);
			v_zhifubao.setVisibility(View.GONE);
		}
		
		if(!isWeixinAvailable(StartActivity.this)){
			rl_weixin.setVisibility(View.GONE);
			v_weixin.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Scans every installed package and returns true on the first exact match with the WeChat
	 * package name, or false when none matches or the list is null.
	 */
	public static boolean isWeixinAvailable(Context context) {
		final PackageManager packageManager = context.getPackageManager();// 获取packagemanager
		List<PackageInfo> pinfo = packageManager.getInstalledPackages(0);// 获取所有已安装程序的包信息
		if (pinfo != null) {
			for (int i = 0; i < pinfo.size(); i++) {
				String pn = pinfo.get(i).packageName;
				if (pn.equals("com.tencent.mm")) {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Same scan as isWeixinAvailable, matching the Alipay package name.
	 */
	public static boolean isAliAvailable(Context context) {
		final PackageManager packageManager = context.getPackageManager();// 获取packagemanager
		List<PackageInfo> pinfo = packageManager.getInstalledPackages(0);// 获取所有已安装程序的包信息
		if (pinfo != null) {
			for (int i = 0; i < pinfo.size(); i++) {
				String pn = pinfo.get(i).packageName;
				if (pn.equals("com.eg.android.AlipayGphone")) {
					return true;
				}
			}
		}
		return false;
	}

	
	/**
	 * Looks up a resource id by type and name in the application's own package; returns 0 when
	 * nothing is found or the lookup throws.
	 */
	public static int getIdByName(Context context, String className, String name) {
		int id = 0;
		try {
			String packageName = context.getPackageName();
			id = context.getResources().getIdentifier(name, className, packageName);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return id;
	}
	
	/**
	 * Width in raw pixels of the current display metrics, not of this activity's window.
	 */
	public static int getWindowPhoneWidth(Context context) {
        DisplayMetrics localDisplayMetrics = context.getResources()
                .getDisplayMetrics();
        return localDisplayMetrics.widthPixels;
	}

	@Override
	protected void onStart() {
		super.onStart();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Clears the flag before querying, so each payment attempt leads to exactly one
		// startSearch; the callback receives the dialog and owns dismissing it.
		if (isPayIng) {
			isPayIng = false;
			mDialog = new ProgressDialog(this);
			mDialog.setMessage("正在加载...");
			mDialog.onStart();
			mDialog.show();
			mPayType.startSearch(mDialog);
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
