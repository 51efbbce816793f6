/*
 * Holds app-wide string constants: an app id, a Chinese share message, and the key names
 * ShowMsgActivity uses for title, message and thumbnail data.
 */
package com.wang.phonenumb;

public class Constants {

    public static final String APP_ID = "YOUR_WECHAT_APP_ID";
    public static final String SHARE_CONTENT   = "这是我@网购卫兵 获得的虚拟号码，以后网购用它，我的手机号码就不会泄露了。";

    public static class ShowMsgActivity {
        public static final String STitle = "showmsg_title";
        public static final String SMessage = "showmsg_message";
        public static final String BAThumbData = "showmsg_thumb_data";
    }
}
