// Stand-in for the WeChat SDK's factory: the handle it gives logs what the app registers and sends
// (tag "WXAPI") and answers true, as the WeChat app would accept it.
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.util.Log;

public class WXAPIFactory {

	public static IWXAPI createWXAPI(Context context, String appId) {
		return createWXAPI(context, appId, false);
	}

	/**
	 * checkSignature is ignored here, while the SDK uses it to decide whether to verify the WeChat
	 * app's signature.
	 */
	public static IWXAPI createWXAPI(Context context, final String appId, boolean checkSignature) {
		return new IWXAPI() {
			@Override
			public boolean registerApp(String id) {
				Log.i("WXAPI", "registerApp " + id);
				return true;
			}

			@Override
			public boolean sendReq(SendMessageToWX.Req req) {
				WXMediaMessage msg = req.message;
				Log.i("WXAPI", "sendReq app=" + appId + " scene=" + req.scene + " transaction=" + req.transaction
						+ " title=" + msg.title + " description=" + msg.description
						+ " url=" + ((WXWebpageObject) msg.mediaObject).webpageUrl
						+ " thumb=" + (msg.thumbData == null ? 0 : msg.thumbData.length));
				return true;
			}
		};
	}
}
