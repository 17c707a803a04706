/*
 * Keeps at most one loading dialog in a static field: each show call first dismisses the current
 * one, builds a new LoadingDialog and shows it. Pressing back cancels the dialog and notifies the
 * single registered cancel listener, and closeProgress dismisses the dialog and clears the field.
 */
package com.ralvelix.umarksdk.utils;

import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;

import com.ralvelix.umarksdk.view.LoadingDialog;

// 这个类用来显示和取消圆圈虚块用
public class ProgressCircleUtils {

	private static LoadingDialog mProgress = null;
	private static OnPayProgressCancelListener mCancelListener;

	public static void showProgress(final Context activity, String pTitle, String pMsg) {
		// Dismissing first means a second show replaces the previous dialog rather than stacking
		// on top of it.
		closeProgress();
		mProgress = new LoadingDialog(activity, pMsg);// 加载等待框
		mProgress.setTitle(pTitle);
		mProgress.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				// 捕获按钮
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					onCancelProgress();
				}
				// Returning false leaves the key unconsumed, so the dialog's own back handling
				// still runs after this.
				return false;
			}
		});

		mProgress.show();

	}

	public static void showPayProgress(final Context activity, String pTitle, String pMsg) {
		closeProgress();
		mProgress = new LoadingDialog(activity, pMsg);// 加载等待框
		mProgress.setTitle(pTitle);
		// Same as showProgress but with the load and title backgrounds turned on.
		mProgress.setLoadBgVisible(true);
		mProgress.setTitleBgVisible(true);
		mProgress.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				// 捕获按钮
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					onCancelProgress();
				}
				return false;
			}
		});

		mProgress.show();

	}

	public static LoadingDialog getProgress() {
		return mProgress;
	}

	public static void closeProgress() {
		if (mProgress != null) {
			mProgress.dismiss();
			mProgress = null;
		}
	}

	private static void onCancelProgress() {
		if (mProgress != null) {
			// cancel does not clear mProgress; only closeProgress resets the field.
			mProgress.cancel();
			if(mCancelListener != null){
				mCancelListener.onPayProgressCancel();
			}
		}
	}

	public static void setOnPayProgressCancelListener(OnPayProgressCancelListener l) {
		mCancelListener = l;
	}

	public interface OnPayProgressCancelListener {
		void onPayProgressCancel();
	}

}
