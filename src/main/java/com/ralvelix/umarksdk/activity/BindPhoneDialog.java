/*
 * Prompts the user to bind a phone. The bind icon opens TryRegisterActivity and closes this
 * screen. The close icon and the back key both close it and then have FloatManager, built for the
 * SDK's current activity, call createView.
 */
package com.ralvelix.umarksdk.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;

import com.ralvelix.umarksdk.RalveLixSdk;
import com.ralvelix.umarksdk.floatviews.FloatManager;
import com.ralvelix.umarksdk.utils.ResourcesUtils;

public class BindPhoneDialog extends Activity {

	private ImageView iv_delete, iv_bindphone;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(ResourcesUtils.getIdByName(BindPhoneDialog.this,
				"layout", "umark_dialog_bindphone"));
		initView();
		initData();
	}

	private void initData() {

	}

	@SuppressWarnings("deprecation")
	private void initView() {

		iv_delete = (ImageView) findViewById(ResourcesUtils.getIdByName(this,
				"id", "iv_delete"));
		iv_bindphone = (ImageView) findViewById(ResourcesUtils.getIdByName(
				BindPhoneDialog.this, "id", "iv_bindphone"));

		iv_delete.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// finish only schedules closing, so the createView call below still runs in this
				// same click.
				finish();
				// 创建悬浮球
				FloatManager
						.getFloatManager(
								RalveLixSdk.getInstance().getActivity())
						.createView();
			}
		});

		iv_bindphone.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// This path skips createView; the intent is built with the SDK's activity as its
				// context rather than this one.
				startActivity(new Intent(RalveLixSdk.getInstance()
						.getActivity(), TryRegisterActivity.class));
				finish();
			}
		});
	}

	@Override
	public void onBackPressed() {

		super.onBackPressed();
		// 创建悬浮球
		FloatManager.getFloatManager(RalveLixSdk.getInstance().getActivity())
				.createView();
	}
}
