/*
 * Holds the current order's amount, description, token, app id, type and activity in one
 * process-wide instance. getInstance creates that instance lazily on first call, while getmOrder
 * returns it as is and may give null. StartActivity reads money as an integer count of hundredths.
 */
package bfb.weixin.pay.bean;

import android.app.Activity;

public class Order {
	
	String money;
	String body;
	String token_id;
	Activity mActivity;
	String app_id;
	public void setBody(String body) {
		this.body = body;
	}
	int type;
	private static Order mOrder = null;
	public static Order getmOrder() {
		return mOrder;
	}
	public String getMoney() {
		return money;
	}
	public String getBody() {
		return body;
	}
	public void setMoney(String money) {
		this.money = money;
	}
	public void setApp_id(String app_id) {
		this.app_id = app_id;
	}
	public String getApp_id() {
		return app_id;
	}
	/**
	 * Creates the shared instance on first call; later calls return that same object, so every
	 * setter changes the order seen everywhere.
	 */
	public static Order getInstance(){
		if(mOrder == null ){
			mOrder = new Order();
		}
		return mOrder;
	}
	public void setmActivity(Activity mActivity) {
		this.mActivity = mActivity;
	}
	public void setToken_id(String token_id) {
		this.token_id = token_id;
	}
	public void setType(int type) {
		this.type = type;
	}
	public Activity getmActivity() {
		return mActivity;
	}
	public int getType() {
		return type;
	}
	public String getToken_id() {
		return token_id;
	}
}
