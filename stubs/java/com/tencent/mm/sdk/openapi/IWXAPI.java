// Stand-in for the WeChat SDK's API handle; the WeChat app is not on these machines.
package com.tencent.mm.sdk.openapi;

/**
 * Only two of the SDK interface's methods are declared here.
 */
public interface IWXAPI {
	boolean registerApp(String appId);

	boolean sendReq(SendMessageToWX.Req req);
}
