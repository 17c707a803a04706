/*
 * Keeps a small user list in preferences: the count sits under "userListSize" and each record
 * under "userDBId" plus its index, as "name&&password&&type". Add, delete and the query methods
 * all walk indexes 0 to count-1 and split each record on "&&". Tokens, phone bindings and
 * session-lapse flags are stored separately under the prefixed keys noted below, one entry per
 * name or phone.
 */
package com.ralvelix.umarksdk.utils;

import android.content.Context;
import android.text.TextUtils;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * 用户信息存储工具类
 */
public class DBUtils {

	// 添加用户信息
	public static void addUser(Context context, String userName, String passWord, int userType) {

		// Both strings are trimmed without a null check, so callers must pass non-null values;
		// only types 1, 2 and 3 are accepted.
		if (TextUtils.equals(userName.trim(), "") || TextUtils.equals(passWord.trim(), "")
				|| !(userType == 1 || userType == 2 || userType == 3)) {
			return;
		}

		// 取得用户数
		int userListSize = PreferenceUtils.getInt(context, "userListSize", 0);

		// 如果用户已存在则修改密码和类型
		for (int i = 0; i < userListSize; i++) {
			String id = "userDBId" + i;
			String[] strUserInfos = PreferenceUtils.getString(context, id, "").split("&&");
			if (TextUtils.equals(strUserInfos[0], userName)) {
				PreferenceUtils.putString(context, id, userName + "&&" + passWord + "&&" + userType);
				return;
			}
		}

		// 如果用户不存在则新增用户
		PreferenceUtils.putInt(context, "userListSize", ++userListSize);
		PreferenceUtils.putString(context, "userDBId" + (userListSize - 1),
				userName + "&&" + passWord + "&&" + userType);
	}

	/**
	 * Blanks the matching slot rather than shifting later records, so the count stays the same and
	 * the other indexes stay valid; addUser never refills blank slots and always appends.
	 */
	public static void deleteUser(Context context, String userName) {

		if (TextUtils.equals(userName.trim(), "")) {
			return;
		}

		// 取得用户数
		int userListSize = PreferenceUtils.getInt(context, "userListSize", 0);

		// 删除指定用户
		for (int i = 0; i < userListSize; i++) {
			String id = "userDBId" + i;
			String[] strUserInfos = PreferenceUtils.getString(context, id, "").split("&&");

			if (TextUtils.equals(strUserInfos[0], userName)) {
				PreferenceUtils.putString(context, id, "");
				return;
			}
		}

	}

	// 查询所有用户信息
	public static LinkedHashMap<String, String> queryUser(Context context) {
		LinkedHashMap<String, String> maps = new LinkedHashMap<String, String>();
		int userListSize = PreferenceUtils.getInt(context, "userListSize", 0);
		for (int i = 0; i < userListSize; i++) {
			String id = "userDBId" + i;
			String[] strUserInfos = PreferenceUtils.getString(context, id, "").split("&&");
			// The order of these tests matters: a deleted slot splits to a single empty element,
			// and testing index 0 first stops the access to index 1.
			if (TextUtils.equals(strUserInfos[0], "") || TextUtils.equals(strUserInfos[1], "")) {
				continue;
			}

			maps.put(strUserInfos[0], strUserInfos[1]);
		}
		return maps;
	}

	// 查询所有用户所属类型信息
	public static LinkedHashMap<String, String> queryUserType(Context context) {
		LinkedHashMap<String, String> maps = new LinkedHashMap<String, String>();
		int userListSize = PreferenceUtils.getInt(context, "userListSize", 0);
		for (int i = 0; i < userListSize; i++) {
			String id = "userDBId" + i;
			String[] strUserInfos = PreferenceUtils.getString(context, id, "").split("&&");
			// The length test also guards the read of index 2, so records without a type are
			// skipped.
			if (strUserInfos.length != 3 || TextUtils.equals(strUserInfos[0], "")
					|| TextUtils.equals(strUserInfos[1], "")) {
				continue;
			}

			maps.put(strUserInfos[0], strUserInfos[2]);
		}
		return maps;
	}

	// 查询单独用户的密码
	public static String getPassWord(Context context, String userName) {
		// Returns "" when the name has no stored record.
		String passWord = "";
		LinkedHashMap<String, String> queryUser = queryUser(context);
		Set<Map.Entry<String, String>> entrySet = queryUser.entrySet();
		for (Map.Entry<String, String> entry : entrySet) {
			if (TextUtils.equals(entry.getKey(), userName)) {
				passWord = entry.getValue();
				break;
			}
		}
		return passWord;
	}

	public static int getUserType(Context context, String userName) {
		// Falls back to type 2 when the name is not found; stored types come from addUser, which
		// only writes 1 to 3.
		int userType = 2;// 默认类型
		LinkedHashMap<String, String> queryUser = queryUserType(context);
		Set<Map.Entry<String, String>> entrySet = queryUser.entrySet();
		for (Map.Entry<String, String> entry : entrySet) {
			if (TextUtils.equals(entry.getKey(), userName)) {
				userType = Integer.parseInt(entry.getValue());
				break;
			}
		}
		return userType;
	}

	// keytype:
	// userToken_
	// userPhoneBindUserName_

	/**
	 * 设置用户token
	 * 
	 */
	public static boolean addUserToken(Context context, String userName, String token) {

		boolean boo = false;
		if (context == null || userName == null || token == null || TextUtils.equals("", userName)
				|| TextUtils.equals("", token)) {
			return boo;
		}

		try {
			// The name is trimmed in the key, so " bob" and "bob" share one token entry.
			PreferenceUtils.putString(context, "userToken_" + userName.trim(), token.trim());
			boo = true;
		} catch (Exception e) {
			boo = false;
		}
		return boo;
	}

	/**
	 * 删除指定的用户token
	 * 
	 */
	public static boolean deleteUserToken(Context context, String userName) {
		boolean boo = false;
		if (context == null || userName == null || TextUtils.equals("", userName)) {
			return boo;
		}

		try {
			PreferenceUtils.remove(context, "userToken_" + userName.trim());
			boo = true;
		} catch (Exception e) {
			boo = false;
		}
		return boo;
	}

	/**
	 * 获取用户token
	 * 
	 */
	public static String getUserToken(Context context, String userName) {
		String token = "";
		if (context == null || userName == null || TextUtils.equals("", userName)) {
			return token;
		}

		try {
			// An absent key yields "".
			token = PreferenceUtils.getString(context, "userToken_" + userName.trim(), "");
		} catch (Exception e) {
			token = "";
		}
		return token;
	}

	/**
	 * 绑定当前手机号与游戏用户
	 * 
	 * @param phone
	 *            手机号
	 * @param userName
	 *            游戏用户名
	 * 
	 */
	public static boolean addPhoneBindUserName(Context context, String phone, String userName) {
		boolean boo = false;
		if (context == null || userName == null || phone == null || TextUtils.equals("", userName)
				|| TextUtils.equals("", phone)) {
			return boo;
		}

		try {
			// Each phone maps to one user name, so binding the phone again overwrites the earlier
			// name.
			PreferenceUtils.putString(context, "userPhoneBindUserName_" + phone.trim(), userName.trim());
			boo = true;
		} catch (Exception e) {
			boo = false;
		}
		return boo;
	}

	/**
	 * 删除绑定当前手机号与游戏用户
	 * 
	 * @param phone
	 *            手机号
	 */
	public static boolean deletePhoneBindUserName(Context context, String phone) {
		boolean boo = false;
		if (context == null || phone == null || TextUtils.equals("", phone)) {
			return boo;
		}

		try {
			PreferenceUtils.remove(context, "userPhoneBindUserName_" + phone.trim());
			boo = true;
		} catch (Exception e) {
			boo = false;
		}
		return boo;
	}

	/**
	 * 获取已绑定当前手机号的游戏用户
	 * 
	 * @param phone
	 *            手机号
	 * 
	 */
	public static String getPhoneBindUserName(Context context, String phone) {
		String userName = "";
		if (context == null || phone == null || TextUtils.equals("", phone)) {
			return userName;
		}

		try {
			userName = PreferenceUtils.getString(context, "userPhoneBindUserName_" + phone.trim(), "");
		} catch (Exception e) {
			userName = "";
		}
		return userName;
	}

	/**
	 * 设置会话是否已失效
	 * 
	 * @param lapseUserName
	 *            失效用户名
	 * @param isLapse
	 *            是否失效
	 */
	public static void setSidLapseUserName(Context context, String lapseUserName, boolean isLapse) {
		// Unlike the token keys, this key uses the untrimmed name, so " bob" and "bob" are
		// separate flags; a null name throws on trim.
		if (context == null || TextUtils.equals(lapseUserName.trim(), "")) {
			return;
		}

		PreferenceUtils.putBoolean(context, "sidLapseUserName_" + lapseUserName, isLapse);
	}

	/**
	 * 当前用户是否为失效用户
	 * 
	 * @param lapseUserName
	 *            失效用户名
	 * @return 是否为失效用户
	 */
	public static boolean isLapseUserName(Context context, String lapseUserName) {
		boolean boo = false;
		if (context == null || TextUtils.equals(lapseUserName.trim(), "")) {
			return boo;
		}

		// Names that were never flagged read as not lapsed.
		boo = PreferenceUtils.getBoolean(context, "sidLapseUserName_" + lapseUserName, false);
		return boo;
	}

}
