package com.wang.phonenumb.instance;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class HttpConnection {

	/**
	 * 网络连接超时时间
	 */
	private static final int TIMEOUT = 5000;

	/**
	 * 网路请求方法
	 */
	public static void requestService(String table,
			Map<String, String> requestContent, NetResponseListener l)// ?key1=value1&key2=value2
	{
		// Each entry becomes key=value& in the map's iteration order. Only values are URL-encoded
		// (spaces become +, and a null value becomes the text null); keys go in as given.
		StringBuffer sBuffer = new StringBuffer();
		Set<String> keySet = requestContent.keySet();
		if (keySet.size() > 0) {
			sBuffer.append("?");
			Iterator<Map.Entry<String, String>> ite = requestContent.entrySet()
					.iterator();
			while (ite.hasNext()) {
				Map.Entry<String, String> entry = ite.next();
				sBuffer.append(entry.getKey());
				sBuffer.append("=");
				sBuffer.append(URLEncoder.encode(String.valueOf(entry.getValue())));
				sBuffer.append("&");
			}
		}

		String params = sBuffer.length() > 0 ? sBuffer.substring(0, sBuffer.length() - 1) : "";
		String serviceURI = "http://" + NetOption.LOCALHOST + "/" + table
				+ ".php" + params;

		System.out.println("======================================");
		System.out.println(serviceURI);
		NetAsyncTask task = new NetAsyncTask(l);
		// execute returns at once, so this method never waits for or sees the reply; only the
		// listener does.
		task.execute(serviceURI);

	}

	/**
	 * Works like the first overload, except that the query always starts with act, which is not
	 * encoded. A null or empty map yields just ?act=value.
	 */
	public static void requestService(String table, String act,
			Map<String, String> requestContent, NetResponseListener l)// ?act=location&key1=value1&key2=value2
	{
		StringBuffer sBuffer = new StringBuffer();
		sBuffer.append("?");
		sBuffer.append("act=");
		sBuffer.append(act);
		String serviceURI = "";
		if (requestContent != null) {
			Set<String> keySet = requestContent.keySet();
			if (keySet.size() > 0) {
				sBuffer.append("&");
				Iterator<Map.Entry<String, String>> ite = requestContent.entrySet()
						.iterator();
				while (ite.hasNext()) {
					Map.Entry<String, String> entry = ite.next();
					sBuffer.append(entry.getKey());
					sBuffer.append("=");
					sBuffer.append(URLEncoder.encode(String.valueOf(entry.getValue())));
					sBuffer.append("&");
				}
			}
			if (sBuffer.length() > 0) {
				String params = keySet.size() > 0 ? sBuffer.substring(0, sBuffer.length() - 1) : sBuffer.toString();
				serviceURI = "http://" + NetOption.LOCALHOST + "/" + table
						+ ".php" + params;
			}
		} else {
			String params = sBuffer.toString();
			serviceURI = "http://" + NetOption.LOCALHOST + "/" + table + ".php"
					+ params;
		}
		NetAsyncTask task = new NetAsyncTask(l);
		task.execute(serviceURI);
		System.out.println(serviceURI);

	}

	/**
	 * 让Java来做这些任务吧——原生AsyncTask
	 * @PARAM String--->要去执行的后台任务，需要的参数类型
	 * @PARAM Integer--->执行后台任务过程中，message携带的类型，当我们需要携带回调参数到UI界面时，会用到该参数
	 * @PARAM String ---> 后台任务执行完毕后，返回接口，返回给ui的参数类型
	 */
	static class NetAsyncTask extends AsyncTask<String, Integer, String> {
		/**
		 * Collects the reply with a \n after every line, so a non-empty result always ends in a
		 * newline. It stays empty on connect or read failure, and that empty string is what the
		 * listener receives.
		 */
		String resultData = "";
		NetResponseListener l;
		InputStreamReader in = null;
		HttpURLConnection urlConn = null;
		BufferedReader buffer = null;

		public NetAsyncTask(NetResponseListener l) {
			super();
			this.l = l;
		}

		// 执行网络任务的后台进程
		@Override
		protected String doInBackground(String... params) {

			try {

				URL url = new URL(params[0]);
				if (url != null) {
					urlConn = (HttpURLConnection) url.openConnection();
					// TIMEOUT is 5000 ms and applies to both connecting and reading.
					urlConn.setConnectTimeout(TIMEOUT);// 超时设置
					// A server that never answers would otherwise hold AsyncTask's serial executor,
					// and every later request, for good.
					urlConn.setReadTimeout(TIMEOUT);
					// A refused connection ends the task early with an empty result; the finally
					// block below still runs.
					try {
						in = new InputStreamReader(urlConn.getInputStream());// 获得读取的内容
					} catch (ConnectException e) {
						System.out.println("服务器宕机了...");// 应该传一个异常回来，就能在UI线程来处理
						return resultData;
					}
					buffer = new BufferedReader(in);// 获取输入流对象
					String inputLine = null;
					while ((inputLine = buffer.readLine()) != null) {
						resultData += inputLine + "\n";
					}
					urlConn.disconnect();
					System.out.println(resultData);
				}

			} catch (MalformedURLException e) {
				System.out.println("域名无法解析");

				e.printStackTrace();
			} catch (IOException e) {
				// A read cut short leaves no partial reply for the listener to take as a whole one.
				resultData = "";
				e.printStackTrace();
			} finally {
				// Runs on every path, including the early return, and closes whichever readers
				// were opened.
				try {
					if (null != in) {
						in.close();
					}
					if (null != buffer) {
						buffer.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}

			}
			return resultData;

		}

		// 后台进程执行完毕之后，回到UI线程的执行 回调接口方法，把请求的结果返回到UI进程
		@Override
		protected void onPostExecute(String result) {

			l.onNetResponse(result);

		}

	}
}
