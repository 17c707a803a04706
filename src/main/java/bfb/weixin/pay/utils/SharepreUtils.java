/*
 * Stores and reads string, boolean, int and long values in one private preferences file, whose
 * handle is cached in a static field the first time any method runs. Every write opens an editor,
 * puts a single value and commits it at once, while reads return the given default when the key is
 * absent.
 */
package bfb.weixin.pay.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

/**
 * 基础的共有SharedPreference的操作类
 *
 *
 */
public class SharepreUtils {

	/**
	 * Shared by every method and filled from the first Context passed in, so once it is set, later
	 * Context arguments are ignored.
	 */
	private static  SharedPreferences sp;
	/**
	 * Name of the single preferences file that every key in this class lives in.
	 */
	private static String CONFIG = "config";

	/**
	 * 清空所有保存的配置
	 * @param context
	 */
	public static void clear(Context context){
		if(sp == null){
			sp = context.getSharedPreferences(CONFIG, Context.MODE_PRIVATE);
		}
		Editor et = sp.edit();
		// Removes every key in the file, including keys written by other code that uses the same
		// file name.
		et.clear();
		// commit writes synchronously on the calling thread; the boolean result it returns is
		// dropped.
		et.commit();
	}



	public static void saveInfo(Context context, String key, String value) {
		if(sp == null){
				sp = context.getSharedPreferences(CONFIG, Context.MODE_PRIVATE);
			}
		Editor et = sp.edit();
		et.putString(key, value);
		et.commit();
	}

	public static void saveInfo(Context context, String key, boolean value) {
		if(sp == null){
				sp = context.getSharedPreferences(CONFIG, Context.MODE_PRIVATE);
			}
		Editor et = sp.edit();
		et.putBoolean(key, value);
		et.commit();
	}

	/**
	 * The boxed Long is unboxed for putLong, so a null value throws NullPointerException instead
	 * of storing anything.
	 */
	public static void saveInfo(Context context, String key, Long value) {
		if(sp == null){
				sp = context.getSharedPreferences(CONFIG, Context.MODE_PRIVATE);
			}
		Editor et = sp.edit();
		et.putLong(key, value);
		et.commit();
	}
	public static void saveInfo(Context context, String key, int value) {
		if(sp == null){
			sp = context.getSharedPreferences(CONFIG, Context.MODE_PRIVATE);
		}
		Editor et = sp.edit();
		et.putInt(key, value);
		et.commit();
	}



	public static void saveInfo(Context context, String key, long value) {
		if(sp == null){
				sp = context.getSharedPreferences(CONFIG, Context.MODE_PRIVATE);
			}
		Editor et = sp.edit();
		et.putLong(key, value);
		et.commit();
	}

	public static boolean getInfo(Context context, String key, boolean defValue) {
		if(sp == null){
				sp = context.getSharedPreferences(CONFIG, Context.MODE_PRIVATE);
			}
		return sp.getBoolean(key, defValue);
	}
	/**
	 * The default is unboxed before the lookup, so a null defValue throws even when the key
	 * exists.
	 */
	public static Long getInfo(Context context, String key, Long defValue) {
		if(sp == null){
				sp = context.getSharedPreferences(CONFIG, Context.MODE_PRIVATE);
			}
		return sp.getLong(key, defValue);
	}

	public static String getInfo(Context context, String key, String defValue) {
		if(sp == null){
				sp = context.getSharedPreferences(CONFIG, Context.MODE_PRIVATE);
			}
		return sp.getString(key, defValue);
	}

	public static int getInfo(Context context, String key, int defValue) {
		if(sp == null){
				sp = context.getSharedPreferences(CONFIG, Context.MODE_PRIVATE);
			}
		return sp.getInt(key, defValue);
	}

	/**
	 * Behaves the same as the int overload of getInfo; it exists only as a separately named entry
	 * point.
	 */
	public static int getInfoInt(Context context, String key, int defValue) {
		if(sp == null){
			sp = context.getSharedPreferences(CONFIG, Context.MODE_PRIVATE);
		}
		return sp.getInt(key, defValue);
	}



	/**
	 * Reading a key that was stored under another type makes SharedPreferences throw
	 * ClassCastException rather than return the default.
	 */
	public static long getInfo(Context context, String key, long defValue) {
		if(sp == null){
				sp = context.getSharedPreferences(CONFIG, Context.MODE_PRIVATE);
			}
		return sp.getLong(key, defValue);
	}
}
