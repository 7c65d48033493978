/*
 * A single callback for adding one key and value to a request body.
 */
package com.dc.statistic.common;

/**
 * 
 * 请求内容模板
 * 
 */
public interface RequestContentTemplate {

	void appendBody(String key, Object value);
}
