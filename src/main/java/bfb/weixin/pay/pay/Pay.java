/*
 * Turns a server JSON reply into a payment launch. When the status is "0", startPay reads the
 * integer type and dispatches to a startJsPay overload with the order number, token, URL or app
 * id. Types 0, 1 and 5 go through PayPlugin with a token. Types 2, 3, 4, 6 and 7 open pay_url as a
 * view intent, and type 7 can instead run an Alipay PayTask. Type 8 reads pay_url as an object and
 * sends a WeChat PayReq. Other known statuses only show a toast, and parse errors are printed and
 * dropped.
 */
package bfb.weixin.pay.pay;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import bfb.weixin.pay.config.Config;

import com.alipay.sdk.app.PayTask;
import com.switfpass.pay.MainApplication;
import com.switfpass.pay.activity.PayPlugin;
import com.switfpass.pay.bean.RequestMsg;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.json.JSONException;
import org.json.JSONObject;

public class Pay  {

	public static int type = 0;

    public static IWXAPI msgApi;
    
    public static JSONObject mJson ;
	
	public static void startPay(final Activity mActivity , String mJsons){
			JSONObject s = null;
			try {
				s = new JSONObject(mJsons);
				if("0".equals(s.optString("status"))){
					// A missing or null type falls back to the type 7 path, using pay_url and
					// empty token and app id.
					if(s.isNull("type")){
						startJsPay(s.optString("out_order_no"), "" , 7 , s.optString("pay_url"),"",mActivity);
						return;
					}
					// Types outside 0 to 8 match no case and launch nothing.
					switch (s.optInt("type")) {
					case 0:
						startJsPay(s.optString("out_order_no"), s.optString("token_id"),0,"",s.optString("app_id"),mActivity);
						break;
					case 1:
						startJsPay(s.optString("out_order_no"), s.optString("token_id"),1,"",s.optString("app_id"),mActivity);
						break;
					case 2:
						startJsPay(s.optString("out_order_no"), "" , 2 , s.optString("pay_url"),"",mActivity);
						break;
					case 3:
						startJsPay(s.optString("out_order_no"), "" , 3 , s.optString("pay_url"),"",mActivity);
						break;
					case 4:
						startJsPay(s.optString("out_order_no"), "" , 4 , s.optString("pay_url"),"",mActivity);
						break;
					case 5:
						startJsPay(s.optString("out_order_no"), s.optString("token_id"),5,"",s.optString("app_id"),mActivity);
						break;
					case 6:
						startJsPay(s.optString("out_order_no"), "" , 6 , s.optString("pay_url"),"",mActivity);
						break;
					case 7:
						startJsPay(s.optString("out_order_no"), "" , 7 , s.optString("pay_url"),"",mActivity);
						break;
					case 8:
						// getJSONObject throws when pay_url is not a JSON object; the exception is
						// caught below and only printed, so nothing is launched.
						startJsPay("", "" , 8 , s.getJSONObject("pay_url"),"",mActivity);
						break;
					}
				}
				// The status checks are independent, but one status value matches at most one of
				// them.
				if("1001".equals(s.optString("status"))){
					Toast.makeText(mActivity, "参数为空!", Toast.LENGTH_SHORT).show();
				}
				if("1002".equals(s.optString("status"))){
					Toast.makeText(mActivity, "商户号与产品号不匹配", Toast.LENGTH_SHORT).show();
				}
				if("1000".equals(s.optString("status"))){
					Toast.makeText(mActivity, "未知错误，请重新请求!", Toast.LENGTH_SHORT).show();
				}
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
	}
	
	/**
	 * The payType switch picks the channel; arguments unused by a case may be empty strings.
	 */
	public static void startJsPay(String order , final String token_id , int payType , final String pay_url,String app_id,final Activity mActivity) {
			switch (payType) {
			case 0:
				final RequestMsg msg_wx = new RequestMsg();
				msg_wx.setTokenId(token_id);
				msg_wx.setOutTradeNo(order);
				msg_wx.setAppId(app_id);
				// Case 0 is app payment through PayPlugin, and is the only token case that also
				// passes the app id.
				msg_wx.setTradeType(MainApplication.WX_APP_TYPE);// 微信app支付类型 
				PayPlugin.unifiedAppPay(mActivity, msg_wx);
				break;
			case 1:
				final RequestMsg msg_me = new RequestMsg();
				msg_me.setTokenId(token_id);
				msg_me.setOutTradeNo(order);
				msg_me.setTradeType(MainApplication.PAY_WX_WAP);
				//跳转到微信web页面进行支付
				PayPlugin.unifiedH5Pay(mActivity, msg_me);
				break;
			case 2:
				Intent local_wxpay = new Intent();
	            local_wxpay.setAction("android.intent.action.VIEW");
	            local_wxpay.setData(Uri.parse(pay_url));
	            mActivity.startActivity(local_wxpay);
				break;
			case 3:
				Intent local_qq = new Intent();
				local_qq.setAction("android.intent.action.VIEW");
				local_qq.setData(Uri.parse(pay_url));
				mActivity.startActivity(local_qq);
				break;
			case 4:
				// Opens the URL only when some activity handles the Alipay scheme, otherwise shows
				// a toast.
				if(checkAliPayInstalled(mActivity)){
					Intent local = new Intent();
		            local.setAction("android.intent.action.VIEW");
		            local.setData(Uri.parse(pay_url));
		            mActivity.startActivity(local);
				}else{
					Toast.makeText(mActivity, "您尚未安装支付宝客户端，请安装后重试!", Toast.LENGTH_SHORT).show();
				}
				break;
			case 5:
				RequestMsg msg_zfb = new RequestMsg();
				msg_zfb.setTokenId(token_id);
				msg_zfb.setTradeType(MainApplication.PAY_NEW_ZFB_WAP);
				//跳转到支付宝web页面进行支付
				PayPlugin.unifiedH5Pay(mActivity, msg_zfb);
				break;
			case 6:
				if(checkAliPayInstalled(mActivity)){
					Intent local_alipay = new Intent();
		            local_alipay.setAction("android.intent.action.VIEW");
		            local_alipay.setData(Uri.parse(pay_url));
		            mActivity.startActivity(local_alipay);
				}else{
					Toast.makeText(mActivity, "您尚未安装支付宝客户端，请安装后重试!", Toast.LENGTH_SHORT).show();
				}
				break;
			case 7:
				// A pay_url containing the text "params" is parsed as JSON, and its params string
				// is handed to PayTask. Any other value is opened as a URL.
				if(-1 != pay_url.indexOf("params")){
					try {
						final String pay = new JSONObject(pay_url).optString("params");
						// PayTask.pay blocks until payment finishes, so it runs on a new thread;
						// its result string is discarded here.
						Runnable payRunnable = new Runnable() {
							@Override
							public void run() {
								PayTask alipay = new PayTask(mActivity);
								alipay.pay(pay,true);
							}
						};
						Thread payThread = new Thread(payRunnable);
						payThread.start();
					} catch (JSONException e1) {
						e1.printStackTrace();
					}
				}else{
					Intent local_Alipay = new Intent();
					local_Alipay.setAction("android.intent.action.VIEW");
					local_Alipay.setData(Uri.parse(pay_url));
					// Request code 0, so a result arrives in the activity's onActivityResult.
					mActivity.startActivityForResult(local_Alipay ,0);
				}
				break;
		}
	}
	
	/**
	 * Chosen only when pay_url is a JSONObject; order, token_id, payType and app_id are ignored
	 * here.
	 */
	public static void startJsPay(String order , final String token_id , int payType , JSONObject pay_url,String app_id,final Activity mActivity) {
		String app = pay_url.optString("app_id");
		// Also stores the app id globally so other code can read it from Config.
		Config.APP_ID = app;
		// Each call replaces the shared msgApi with a client for this app id.
		msgApi = WXAPIFactory.createWXAPI(mActivity, app);
		PayReq req = new PayReq();
		req.appId  	= app;
		req.partnerId  	= pay_url.optString("mch_id");
		req.prepayId = pay_url.optString("prepay_id");
		// Fixed package value the WeChat SDK requires for app payment requests.
		req.packageValue = "Sign=WXPay";
		req.nonceStr = pay_url.optString("nonce_str");
		req.timeStamp = pay_url.optString("timestamp");
		req.sign = pay_url.optString("sign");
		msgApi.sendReq(req);
	}
	
	
	/**
	 * Returns true when any installed activity resolves the alipays scheme URI, without checking
	 * package names.
	 */
	public static boolean checkAliPayInstalled(Context context) {
        Uri uri = Uri.parse("alipays://platformapi/startApp");
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        ComponentName componentName = intent.resolveActivity(context.getPackageManager());
        return componentName != null;
    }
	
}
