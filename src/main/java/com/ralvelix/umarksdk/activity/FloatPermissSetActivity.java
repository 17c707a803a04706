/*
 * Shows a prompt about the floating-window permission. The settings image opens the permission
 * settings through FloatingPermissonUtil and closes the prompt, while the delete image and the
 * back key just close it.
 */
package com.ralvelix.umarksdk.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;

import com.ralvelix.umarksdk.utils.FloatingPermissonUtil;
import com.ralvelix.umarksdk.utils.ResourcesUtils;

public class FloatPermissSetActivity extends Activity {
	
	private ImageView ivDelete;
	private ImageView ivGoSet;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(ResourcesUtils.getIdByName(FloatPermissSetActivity.this, "layout", "umark_floatpermissset"));
		initView();//初始化界面控件
		initData();//初始化界面数据
	}

	private void initView() {
		ivDelete = (ImageView) findViewById(ResourcesUtils.getIdByName(FloatPermissSetActivity.this, "id", "iv_delete"));
		ivGoSet = (ImageView) findViewById(ResourcesUtils.getIdByName(FloatPermissSetActivity.this, "id", "iv_bindphone"));
		ivDelete.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
					}
				});	
		ivGoSet.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// finish runs right after starting the settings screen, so returning from settings
				// goes past this prompt.
				FloatingPermissonUtil.openSetting(FloatPermissSetActivity.this);
				finish();
			}
		});	
		
	}

	private void initData() {
		
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning true consumes the back key after finishing, so the default back handling does
		// not also run.
		if (keyCode == KeyEvent.KEYCODE_BACK) {//返回键
			finish();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

}
