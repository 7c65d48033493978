/*
 * One request to the statistics service: its target url, a request code shown in post's log
 * messages, and its form parameters. Gson writes these fields to the log file and reads them back.
 */
package com.dc.statistic.common;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 
 * 发往统计服务的一个请求
 * 
 */
public class HttpRequestEntity {

	private String url;
	private String requestCode;
	/**
	 * Insertion order sets the POST body order; re-adding a key replaces its value but keeps its
	 * first position.
	 */
	private Map<String, String> params = new LinkedHashMap<String, String>();

	public HttpRequestEntity(String url) {
		this.url = url;
	}

	public void addParam(String key, String value) {
		params.put(key, value);
	}

	public String getUrl() {
		return url;
	}

	public String getRequestCode() {
		return requestCode;
	}

	public void setRequestCode(String requestCode) {
		this.requestCode = requestCode;
	}

	public Map<String, String> getParams() {
		return params;
	}
}
