/*
 * The constant names are lower case, so name() gives each request kind exactly as written.
 */
package com.dc.statistic.common;

/**
 * 
 * 常量
 * 
 */
public class Contants {

	/**
	 * 请求类型
	 */
	public enum REQUEST_CODE {
		first, launch, event, pageviews
	}
}
