/*
 * Holds global endpoint URLs and preference key names as mutable static strings. Pay overwrites
 * APP_ID whenever it builds a WeChat request.
 */
package bfb.weixin.pay.config;

import android.app.Activity;

/**
 *  urls  配置文件
 * 
 */
public class Config {
	public static String SELECT_URL_WX = "http://pay.example/sdk_transform/Pay_api";

	// 阿里支付回调
	public static String NO_ALI_CALLBACK = "http://pay.example/count_ali/count_ali";
	
	public static String APP_ID = "";

	public static String SHAR_APP = "paraid";

	public static String PAY_TYPE = "pay_type";
	
	public static String TRADIO_ON = "number";

	public static String HTTP_URL_CALLBACK_ALI = "http://pay.example/ali_pay/bfbaliappsdksearch";
	
	public static Activity CONGFIG_CONTEXT = null;

}
