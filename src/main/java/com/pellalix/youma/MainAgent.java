/*
 * Adapts the ChannelAgent lifecycle (initialize, login, logout, pay and role reports) to
 * RalveLixSdk and the TrackingIO analytics calls. initialize reads the numeric app and channel ids
 * and TrackingIO keys from ConfigHelper and reports the SDK's init outcome through
 * triggerInitializedEvent. A successful login stores the user id in uid, which pay later puts into
 * both its signature and its request body, so login must come before pay. pay signs and posts an
 * order to the payment server, reads back an order number, then opens the SDK payment. The role
 * reports parse a game JSON string, forward it to the SDK and also call the base class.
 */
package com.pellalix.youma;

import android.app.Activity;
import android.util.Log;

import com.pellalix.android.ActivityManager;
import com.pellalix.android.DeviceTool;
import com.pellalix.channel.ChannelAgent;
import com.pellalix.channel.ConfigHelper;
import com.reyun.sdk.TrackingIO;
import com.ralvelix.umarksdk.RalveLixSdk;
import com.ralvelix.umarksdk.bean.InitConfigure;
import com.ralvelix.umarksdk.bean.LoginResult;
import com.ralvelix.umarksdk.bean.PayInfo;
import com.ralvelix.umarksdk.bean.PayResult;
import com.ralvelix.umarksdk.bean.RoleInfo;
import com.ralvelix.umarksdk.bean.RoleLevelParams;
import com.ralvelix.umarksdk.bean.RoleLoginParams;
import com.ralvelix.umarksdk.interfaces.OnSdkCreateRoleListener;
import com.ralvelix.umarksdk.interfaces.OnSdkInitListener;
import com.ralvelix.umarksdk.interfaces.OnSdkLoginListener;
import com.ralvelix.umarksdk.interfaces.OnSdkLogoutListener;
import com.ralvelix.umarksdk.interfaces.OnSdkPayListener;
import com.ralvelix.umarksdk.interfaces.OnSdkRoleLevelListener;
import com.ralvelix.umarksdk.interfaces.OnSdkRoleLoginListener;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONObject;

/**
 * Most calls that fail inside a try here are silently ignored, so callers get no event on failure.
 */
public class MainAgent extends ChannelAgent {

	/**
	 * Set only by initialize; the other methods fetch a fresh Activity from ActivityManager on
	 * each call.
	 */
	private Activity activity;
	public String reyunAppkey;
	public String reyunChannelId;
	/**
	 * Null until a login succeeds; pay reads it, and string concatenation turns a null into the
	 * text "null".
	 */
	public String uid;

	public MainAgent() {
	}

	public String getChannelID() {
		 return ConfigHelper.getChannelID();
	}

	@Override
	public String getAgentID() {
		return "";
	}
	
	public String getInitUrl() {
		return  ConfigHelper.getChannelInitUrl();
	}
	
	@Override
	public void initialize() {
		// The Activity is captured once here and passed to both TrackingIO and the SDK init.
		activity = ActivityManager.getActivity();

		InitConfigure initConfigure = new InitConfigure();
		// Integer.valueOf throws NumberFormatException on a missing or non-numeric value, and
		// nothing here catches it, so initialize would throw before the SDK init runs.
		initConfigure.appid = Integer.valueOf( ConfigHelper.getAppID());     //游戏id，由游马分配，必填项
		initConfigure.channel = Integer.valueOf( ConfigHelper.getConfig("channel_channel"));    //渠道id，由游马分配，必填项
		initConfigure.screenDirection = 1;

		reyunAppkey= ConfigHelper.getConfig("channel_reyunAppkey");
		reyunChannelId= ConfigHelper.getConfig("channel_reyunChannelId");
		TrackingIO.initWithKeyAndChannelId(activity,reyunAppkey,reyunChannelId);

		// The listener turns the SDK's asynchronous result into the base class's initialized
		// event, true on success and false on failure.
		RalveLixSdk.getInstance().init(activity, initConfigure, new OnSdkInitListener() {
			@Override
			public void onSuccess() {
				triggerInitializedEvent(true);
			}

			@Override
			public void onFailed(String msg) {
				triggerInitializedEvent(false);
			}
		});
	}

	@Override
	public void login(String extra) {
		RalveLixSdk.getInstance().login(ActivityManager.getActivity(), new OnSdkLoginListener() {
			@Override
			public void onSuccess(LoginResult result) {
				// Builds the login payload passed to triggerLoginEvent as a JSON string with
				// username, token and time; uid is kept for pay.
				try {
					JSONObject json_obj = new JSONObject();
					json_obj.put("username", result.userId);
					uid=result.userId;
					json_obj.put("token", result.token);
					json_obj.put("time", result.time);
					triggerLoginEvent(json_obj.toString());
				}catch (Exception e){

				}
			}

			// No login event is triggered on failure.
			@Override
			public void onFailed(String msg) {
			}
		});
	}

	@Override
	public void logout(String extra) {
		RalveLixSdk.getInstance().logout(ActivityManager.getActivity(), new OnSdkLogoutListener() {
			@Override
			public void onSuccess() {
				triggerLogoutEvent();
			}

			@Override
			public void onFailed() {}
		});
	}

	@Override
	public void pay(String itemInfo, String orderID, String sku, double price) {
		// itemInfo must be JSON holding RoleID, ZoneID, ProductName and ProductDesc; a missing key
		// makes get throw, and the catch below ends the payment with no SDK call.
		Activity activity = ActivityManager.getActivity();
		try {
			// 转化为json
			JSONObject json_obj = new JSONObject(itemInfo);
			String roleid = json_obj.get("RoleID").toString();
			String serverid = json_obj.get("ZoneID").toString();
			String goodsName = json_obj.get("ProductName").toString();
			String productdesc = json_obj.get("ProductDesc").toString();
			// The order id and device id are joined with an underscore, e.g. order "A1" on device
			// "d9" gives "A1_d9"; the same value is sent as cpOrderId and cpExpansion.
			String attach=orderID+"_"+DeviceTool.getDeviceID();
			// The price is cast to int before scaling to cents, e.g. 6.99 becomes 6 and then
			// "600".
			String money=String.valueOf(((int)price)*100);
			// Fields are concatenated in a fixed order, with the order key appended directly after
			// "currency=CNY" without a separator; the signature only matches if this order and
			// form stay the same.
			String md5_sign = "username="+uid+"&cpOrderId="+attach+"&roleId="+roleid+"&money="+money+"&currency=CNY"+  ConfigHelper.getConfig("channel_orderKey");  //md5加密字段，字段顺序不可以乱。
			md5_sign=MD5(md5_sign);
			String url = "https://yht.ralvelix.com/umarkpay/pay";    //游马支付正式地址

			// Only the title and description are URL-encoded; the other values are inserted as
			// they are.
			String data = "appid=" +  ConfigHelper.getConfig("channel_app_id") + "&type=1&money=" + money + "&roleid=" + roleid + "&serverid=" + serverid + "&cpExpansion=" + attach + "&orderTitle=" + URLEncoder.encode(goodsName, "UTF-8") + "&orderDesc=" + URLEncoder.encode(productdesc, "UTF-8") + "&productId=" + 0 + "&cpOrderId=" + attach + "&currency=CNY&username=" + uid + "&sign=" + md5_sign;
			// postData blocks until the server answers or its read timeout passes, and returns
			// null on a non-200 status or any error.
			String data_req = postData( url, data);
			JSONObject jsonObject1 = new JSONObject(data_req);
			// The server's order number is required by PayInfo, so the SDK payment can only start
			// after this request succeeds.
			String orderNumber = jsonObject1.getString("orderNumber");

			PayInfo payInfo = new PayInfo();
			payInfo.goodsName = goodsName;      //商品名称，比如钻石
			payInfo.goodsPrice = money;      //商品价格，单位为分
			payInfo.roleid= roleid;//角色id，必填项
			payInfo.serverid= serverid;//服务器id，必填项
			payInfo.orderNumber = orderNumber;//订单号必填项
			payInfo.cpExpansion = attach;//游戏透传参数
			// Payment results are received but not passed on; no event is triggered here for
			// success or failure.
			RalveLixSdk.getInstance().pay(activity, payInfo, new OnSdkPayListener() {
				@Override
				public void onSuccess(PayResult payResult) {}

				@Override
				public void onFailed(String msg) {}
			});
		} catch (Exception e) {
		}
	}

	@Override
	public void reportLoginRole(String userExtraJsonString){
		try {
			JSONObject json_obj = new JSONObject(userExtraJsonString);
			String playerId = json_obj.get("RoleID").toString();
			String areaId = json_obj.get("ZoneID").toString();
			String eventTime = json_obj.get("CreateRoleTime").toString();
			String playerName = json_obj.get("RoleName").toString();
			String areaName = json_obj.get("ZoneName").toString();
			RoleLoginParams roleLoginParams = new RoleLoginParams();
			roleLoginParams.playerId = playerId; //游戏角色playerid
			roleLoginParams.playerName = playerName;//游戏角色名
			roleLoginParams.areaId = areaId;//渠道区服id
			roleLoginParams.areaName = areaName;//渠道区服名称
			roleLoginParams.serverId = areaId;//游戏区服id
			roleLoginParams.serverName = areaName;//游戏区服名
			roleLoginParams.childChannel ="0";//子渠道标识
			roleLoginParams.eventTime = eventTime;//事件时间
			// The SDK's own comment gives 0 as no and 1 as yes; 1 is sent on every role login.
			roleLoginParams.isTest =1;//是否测试：0（否）1（是）
			// TrackingIO gets the account id from UserID, while the SDK gets the role and zone
			// fields.
			TrackingIO.setLoginSuccessBusiness(json_obj.get("UserID").toString()); 		//热云数据上报

			RalveLixSdk.getInstance().roleLogin(ActivityManager.getActivity(), roleLoginParams, new OnSdkRoleLoginListener() {
				@Override
				public void onSuccess() {
					Log.e("json_obj_SendUserInfo=", "角色登陆上报成功" );
				}

				@Override
				public void onFailed(String msg) {
				}
			});
		}
		catch(Exception e){
		}
		// Called outside the try, so the base class is notified even when parsing or the SDK call
		// fails.
		super.reportLoginRole(userExtraJsonString);
	}

	@Override
	public void reportCreateRole(String userExtraJsonString) {
		try {
			JSONObject json_obj = new JSONObject(userExtraJsonString);
			String playerId = json_obj.get("RoleID").toString();
			String areaId = json_obj.get("ZoneID").toString();
			String eventTime = json_obj.get("CreateRoleTime").toString();
			String playerName = json_obj.get("RoleName").toString();
			String areaName = json_obj.get("ZoneName").toString();
			RoleInfo roleCreateParams = new RoleInfo();
			roleCreateParams.playerId = playerId; //游戏角色playerid
			roleCreateParams.playerName = playerName;//游戏角色名
			roleCreateParams.areaId = areaId;//渠道区服id
			roleCreateParams.areaName = areaName;//渠道区服名称
			roleCreateParams.serverId = areaId;//游戏区服id
			roleCreateParams.serverName = areaName;//游戏区服名
			roleCreateParams.childChannel = "0";//子渠道标识
			roleCreateParams.eventTime = eventTime;//事件时间
			roleCreateParams.isTest =1;//是否测试：0（否）1（是）
			// The account registration is reported to TrackingIO before the SDK's create-role
			// request is made.
			TrackingIO.setRegisterWithAccountID(json_obj.get("UserID").toString()); //热云数据上报

			RalveLixSdk.getInstance().createRole(ActivityManager.getActivity(), roleCreateParams, new OnSdkCreateRoleListener() {
				@Override
				public void onSuccess() {
					Log.e("json_obj_SendUserInfo=", "创建角色上报成功" );
				}
				@Override
				public void onFailed(String msg) {

				}
			});
		}
		catch(Exception e){
		}
		// As with role login, the base class is notified whether or not the steps above succeeded.
		super.reportCreateRole(userExtraJsonString);
	}

	@Override
	public  void  reportLevelUp(String userExtraJsonString){
		// Unlike the other role reports, the base class is notified before the SDK report.
		super.reportLevelUp(userExtraJsonString);
		try {
			JSONObject json_obj = new JSONObject(userExtraJsonString);
			String playerId = json_obj.get("RoleID").toString();
			String playerName = json_obj.get("RoleName").toString();
			String areaId = json_obj.get("ZoneID").toString();
			String areaName = json_obj.get("ZoneName").toString();
			// The event time sent with the level-up comes from the CreateRoleTime key.
			String eventTime = json_obj.get("CreateRoleTime").toString();
			RoleLevelParams roleLevelParams = new RoleLevelParams();
			roleLevelParams.playerId = playerId;					//游戏角色playerId
			roleLevelParams.playerName = playerName;					//游戏角色名称
			roleLevelParams.areaId = areaId;					//渠道区服id
			roleLevelParams.areaName = areaName;			//渠道区服名称
			roleLevelParams.serverId = areaId;							//游戏区服id
			roleLevelParams.serverName = areaName;					//游戏区服名
			roleLevelParams.childChannel = "0";								//子渠道标识
			roleLevelParams.eventTime = eventTime;				//事件时间
			roleLevelParams.isTest = 1;										//是否测试: 0（否）1（是）

			RalveLixSdk.getInstance().roleLevel(ActivityManager.getActivity(), roleLevelParams, new OnSdkRoleLevelListener() {
				@Override
				public void onSuccess() {
					Log.e("json_obj_SendUserInfo=", "升级角色上报成功" );
				}

				@Override
				public void onFailed(String msg) {
				}
			});
		}
		catch (Exception e){

		}
	}

	/**
	 * Sends data as a form-encoded POST body and returns the response text for HTTP 200, otherwise
	 * null.
	 */
	public String postData(String url_, String data)
	{
		String result = null;

		try
		{
			URL url = new URL(url_);
			HttpURLConnection conn = (HttpURLConnection)url.openConnection();
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setReadTimeout(5000);

			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			// Content-Length counts the bytes in the default charset, not the characters, so it
			// matches what write sends below.
			conn.setRequestProperty("Content-Length", String.valueOf(data.getBytes().length));

			OutputStream outputStream = conn.getOutputStream();
			outputStream.write(data.getBytes());
			// The body must be written and the stream closed before getResponseCode, which
			// completes the request.
			outputStream.close();

			int response = conn.getResponseCode();
			if(response == HttpURLConnection.HTTP_OK) {
				InputStream inputStream = conn.getInputStream();
				return dealResponseResult(inputStream); //处理服务器的响应结果
			}
		}
		catch (Exception e)
		{

		}

		return result;
	}

	/**
	 * Copies the stream in 1024-byte chunks into memory; if a read fails, the bytes gathered so
	 * far are still decoded with the platform default charset.
	 */
	private static String dealResponseResult(InputStream inputStream) {
		String resultData = null;      //存储处理结果
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		byte[] data = new byte[1024];
		int len = 0;
		try {
			while((len = inputStream.read(data)) != -1) {
				byteArrayOutputStream.write(data, 0, len);
			}
			inputStream.close();
		}
		catch (Exception e)
		{

		}

		resultData = new String(byteArrayOutputStream.toByteArray());
		return resultData;
	}

	/**
	 * Returns the lowercase hex MD5 of the UTF-8 bytes, always 32 characters.
	 */
	public static String MD5(String s){
		try {
			byte[] btInput = s.getBytes("UTF-8");
			MessageDigest mdInst = MessageDigest.getInstance("MD5");
			mdInst.update(btInput);
			byte[] md = mdInst.digest();
			StringBuilder ret = new StringBuilder(md.length * 2);
			for (byte b : md) {
				// Pads values below 16 so each byte gives two digits: 0x0A becomes "0a", not "a".
				if ((b & 0xFF) < 0x10) {
					ret.append("0");
				}
				// Masking with 0xFF turns a negative byte into 0 to 255, e.g. -1 becomes 255 and
				// prints as "ff".
				ret.append(Integer.toHexString(b & 0xFF));
			}
			return ret.toString();
		} catch (NoSuchAlgorithmException e) {
			// Checked exceptions become unchecked so callers need no try block; in pay the outer
			// catch absorbs them.
			throw new RuntimeException("NoSuchAlgorithmException", e);
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException("UnsupportedEncodingException", e);
		}
	}
}
