/*
 * Validates an account string before it is used, showing a toast through the SDK's current
 * activity for the first rule it breaks and returning whether it passed. The checks run in a fixed
 * order, so each call shows at most one message.
 */
package com.ralvelix.umarksdk.utils;

import android.text.TextUtils;

import com.ralvelix.umarksdk.RalveLixSdk;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 校验用户输入信息的合法性
 * 
 */
public class CheckInputUtil {

	// 效验账号
	public static boolean checkAccount(String strInput) {
		// A null input returns false with no toast; only the final else branch sets true, so
		// "abc123" passes while "123456" or "abcdef" do not.
		boolean boo = false;
		if (strInput != null) {
			// 判断是否为空
			if (TextUtils.equals("", strInput)) {
				ToastUtils.ToastMsg(RalveLixSdk.getInstance().getActivity(), "账号输入不能为空!");
			}

			// 包含有中文
			else if (CheckInputUtil.isContainChinese(strInput)) {
				ToastUtils.ToastMsg(RalveLixSdk.getInstance().getActivity(), "账号输入不能包含中文!");

			}

			else if (strInput.matches("[0-9]*")) {
				ToastUtils.ToastMsg(RalveLixSdk.getInstance().getActivity(), "账号输入不能全为数字!");
			}

			else if (strInput.matches("[a-zA-Z]*")) {
				ToastUtils.ToastMsg(RalveLixSdk.getInstance().getActivity(), "账号输入不能全为英文!");
			}

			else if (CheckInputUtil.isContainNoLegal(strInput)) {
				ToastUtils.ToastMsg(RalveLixSdk.getInstance().getActivity(), "账号输入不能包含非法字符!");
			}

			else {
				boo = true;
			}
		}
		return boo;
	}

	// 判断是否含有中文
	private static boolean isContainChinese(String str) {

		Pattern p = Pattern.compile("[\u4e00-\u9fa5]");
		Matcher m = p.matcher(str);
		return m.find();
	}

	// 判断是否含有特殊字符
	private static boolean isContainNoLegal(String str) {

		// A single listed ASCII or full-width punctuation mark, including space and underscore, or
		// a newline, carriage return or tab anywhere in the input makes the account invalid.
		String regEx = "[ _`~!@#$%^&*()+=|{}':;',\\[\\].<>/?~！@#￥%……&*（）——+|{}【】‘；：”“’。，、？]|\n|\r|\t";
		Pattern p = Pattern.compile(regEx);
		Matcher m = p.matcher(str);
		return m.find();
	}

}
