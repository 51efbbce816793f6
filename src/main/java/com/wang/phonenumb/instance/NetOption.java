/*
 * Holds the strings that HttpConnection joins into request URLs. LOCALHOST is the host and path
 * prefix, each TABLET_ value names the .php script passed as the table argument, and each ACTION_
 * value is sent as the act parameter. An action only means something together with its script,
 * which is why several names share a value, such as lists and del. These are compile-time
 * constants, so callers inline them and must be recompiled after a change.
 */
package com.wang.phonenumb.instance;

public class NetOption {
	public static final String LOCALHOST = "service.example/v2";

	// table
	public static final String TABLET_USER = "user";

	public static final String TABLET_SENDSMS = "sendsms";

	public static final String TABLET_JUDGE = "judge_code";

	public static final String TABLET_PHONENUMBER = "phonenumber";

	public static final String TABLET_BLACKLIST = "blacklist";

	public static final String TABLET_SINGLE = "single";

	public static final String TABLET_UPDATE = "checkupdate";

	/**
	 * The constant name and its value differ; the URL uses the value, giving lottery.php.
	 */
	public static final String TABLET_CHANGE_VNUM = "lottery";

	public static final String TABLET_MESSAGE = "message";

	// act
	public static final String ACTION_BASE = "base";
	// login
	public static final String ACTION_LOGIN = "login";
	// register
	public static final String ACTION_REGISTER = "register";
	// getcitylist
	public static final String ACTION_GET_CITY = "getcitylist";
	// getAvatar
	public static final String ACTION_ICON = "getavatar";
	// editnickname
	public static final String ACTION_CHANGENAME = "editnickname";
	// lostpassword
	public static final String ACTION_GETLOSTPASD = "lostpassword";
	// editpasswordnext
	public static final String ACTION_CHANGEPASD = "editpasswordnext";
	// changenumber
	public static final String ACTION_GET_NUM = "changenumber";
	// editpassword
	public static final String ACTION_EDITPASSWORD = "editpassword";
	// location
	public static final String ACTION_LOCATION = "location";
	// get：获取一个吉祥号码
	public static final String ACTION_VNUM_GET = "get";
	// accept:选中的吉祥号码保存
	public static final String ACTION_VNUM_ACCEPT = "accept";
	// ==========================
	// blacklist表-act
	// lists：获取黑名单列表
	public static final String ACTION_BLACKLIST_LISTS = "lists";
	// add:添加黑名单
	public static final String ACTION_BLACKLIST_ADD = "add";
	// del：删除黑名单
	public static final String ACTION_BLACKLIST_DEL = "del";
	// move：移动到相应分组
	public static final String ACTION_BLACKLIST_MOVE = "move";
	// classlists：获取分组列表
	public static final String ACTION_BLACKLIST_CLASSLISTS = "classlists";
	// classadd:添加分组
	public static final String ACTION_BLACKLIST_CLASSADD = "classadd";
	// classedit：编辑分组
	public static final String ACTION_BLACKLIST_CLASSEDIT = "classedit";
	// ==========================
	// single表-act
	// sharelist：获取分享列表
	public static final String ACTION_SINGLE_SHARELIST = "sharelist";
	// donatelist：请求捐赠记录列表
	public static final String ACTION_SINGLE_DONATELIST = "donatelist";
	// suggestadd：提交建议
	public static final String ACTION_SINGLE_ADDSUGGEST = "suggestadd";
	// ====================
	// updatadress
	public static final String ACTION_LIST_CLOSE = "close";
	public static final String ACTION_LIST_EDIT = "edit";
	public static final String ACTION_LIST_OPEN = "open";
	// ==================
	// sendsms:	发送验证码 number-----传入手机号code------返回“ok”或Error信息POST
	// ==================
	// phonenumber
	public static final String ACTION_LISTBINDNUMB = "lists";
	/**
	 * Same text as ACTION_BLACKLIST_DEL and ACTION_MESSAGE_DELE; only the table passed alongside
	 * decides which delete the server runs.
	 */
	public static final String ACTION_DEL = "del";
	// ====================
	// user----intercept
	public static final String ACTION_INTERCEPT = "intercept";
	/**
	 * These are ints, unlike the other constants. Request maps hold String values, so callers must
	 * convert them; for example, String.valueOf(ACTION_INTERCEPT_OPEN) gives 1.
	 */
	public static final int ACTION_INTERCEPT_OPEN = 1;
	public static final int ACTION_INTERCEPT_CLOSE = 0;
	//intercept-type
	public static final String ACTION_INTERCEPT_TYPE_LOCAL = "local";
	public static final String ACTION_INTERCEPT_TYPE_CLOUD = "cloud";
	
	
	//=======================
	//user----message
	//拉最新短信
	public static final String ACTION_MESSAGE_INDEX= "index";
	//本地拉取成功后，强制更改短信状态为'已接收-已送达'
	public static final String ACTION_MESSAGE_RECEIVED= "received";
	//已读短信
	public static final String ACTION_MESSAGE_READED= "readed";
	// type----block message
	public static final String ACTION_MESSAGE_BLOCK= "block";
	// type----sysmsg system message
	public static final String ACTION_MESSAGE_SYSMSG= "sysmsg";
	// 获取本地没有的短信 
	public static final String ACTION_MESSAGE_LIST= "list";
	// 删除同步
	public static final String ACTION_MESSAGE_DELE= "del";
	// 清空删除同步
	public static final String ACTION_MESSAGE_DELEALL= "delall";
	// 未接提醒 
	public static final String ACTION_MESSAGE_MISSED= "missed";
}
