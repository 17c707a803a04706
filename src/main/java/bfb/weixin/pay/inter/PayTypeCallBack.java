/*
 * Hooks the checkout screen calls: one per payment tile, then startSearch on return.
 */
package bfb.weixin.pay.inter;

import android.app.Activity;
import android.app.Dialog;

public interface PayTypeCallBack {

	
	public abstract void startWxPay(Activity mActivity);
	
	public abstract void startAliPay(Activity mActivity);
	
	public abstract void startSearch(Dialog mDialog);
	
}
