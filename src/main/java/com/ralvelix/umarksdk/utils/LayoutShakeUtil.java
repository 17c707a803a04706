/*
 * Plays a shake animation on a view, looking up the animation's resource id by type "anim" and
 * name "umark_shake_anim" through ResourcesUtils.
 */
package com.ralvelix.umarksdk.utils;

import android.app.Activity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

public class LayoutShakeUtil {
	
	/**
	 * view 对象抖动
	 * @param context
	 * @param view
	 */
	public static void shakeLayout(final Activity context, final View view) {
		Animation shake = AnimationUtils.loadAnimation(context, ResourcesUtils.getIdByName(context, "anim", "umark_shake_anim"));
		view.startAnimation(shake);
	} 

}
