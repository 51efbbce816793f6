/*
 * Callback that NetAsyncTask calls with the raw reply, or an empty string on failure.
 */
package com.wang.phonenumb.instance;

public interface NetResponseListener {
	// 该回调方法在后台执行完毕后，返回结果时被调用回来，开始处理逻辑代码
	// 参数是http请求返回的数据，该方法在UI线程中调用，可以在该方法里处理UI交互
	public void onNetResponse(String resultData);
}
