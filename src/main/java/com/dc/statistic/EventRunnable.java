/*
 * Sends one statistics request, posting it at once when real-time upload is on and otherwise, or
 * when that post fails, appending it as a JSON line to the log file. run makes that choice. post
 * builds a UTF-8 form body from the request's parameters and counts a send as accepted only when
 * the reply text equals StatisticProxy.HTTP_RESPONSE_OK. StaLogFileRunnable reuses post to resend
 * logged lines, so both paths judge success the same way.
 */
package com.dc.statistic;

import android.content.Context;

import com.dc.statistic.common.HttpRequestEntity;
import com.google.gson.Gson;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;
import java.util.Scanner;

/**
 * 
 * 上报一条统计数据：实时上报时立即发送，否则或发送失败时存入日志文件
 * 
 */
public class EventRunnable implements Runnable {

	private HttpRequestEntity httpRequestEntity = null;

	public EventRunnable(Context context, HttpRequestEntity httpRequestEntity) {
		this.httpRequestEntity = httpRequestEntity;
	}

	@Override
	public void run() {
		// The && short-circuits: with real-time upload off no network call is made, and a false
		// from post falls through to the log.
		if (StatisticProxy.getInstance().isRealTimeUpload() && post(httpRequestEntity)) {
			return;
		}
		// Writes one compact Gson line per request, ended by a newline, because StaLogFileRunnable
		// reads the file back a line at a time.
		StaLogFileRunnable.save(new Gson().toJson(httpRequestEntity) + "\n", true);
	}

	/**
	 * 以表单POST发送请求，服务端返回HTTP_RESPONSE_OK时为成功
	 */
	static boolean post(HttpRequestEntity entity) {
		try {
			StringBuilder body = new StringBuilder();
			// Pairs follow the parameter map's insertion order, with '&' before every pair but the
			// first; e.g. ak=k1 then events=[] gives ak=k1&events=%5B%5D.
			for (Map.Entry<String, String> param : entity.getParams().entrySet()) {
				body.append(body.length() == 0 ? "" : "&").append(URLEncoder.encode(param.getKey(), "UTF-8"))
						.append("=").append(URLEncoder.encode(param.getValue(), "UTF-8"));
			}
			HttpURLConnection conn = (HttpURLConnection) new URL(entity.getUrl()).openConnection();
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			try (OutputStream out = conn.getOutputStream()) {
				out.write(body.toString().getBytes("UTF-8"));
			}
			// The \\A delimiter makes next() return the whole body as one token; an empty body
			// yields an empty string.
			try (Scanner scanner = new Scanner(conn.getInputStream(), "UTF-8").useDelimiter("\\A")) {
				String response = scanner.hasNext() ? scanner.next().trim() : "";
				StatisticProxy.getInstance().log("EventRunnable.post", entity.getRequestCode() + " response:" + response);
				return StatisticProxy.HTTP_RESPONSE_OK.equals(response);
			}
		} catch (Exception e) {
			// Any failure, from a bad URL to a refused connection or an error status, returns
			// false so the caller keeps the record.
			StatisticProxy.getInstance().log("EventRunnable.post", entity.getRequestCode() + " failed:" + e);
			return false;
		}
	}
}
