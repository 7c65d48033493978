/*
 * Carries the settings handed to StatisticProxy.init as plain fields with unchecked getters and
 * setters. The tests expect init itself to fill vst with 16 hex digits and logDirPath with a
 * folder ending in .dcStatistic/<package name>.
 */
package com.dc.statistic.bean;

/**
 * 
 * 统计初始化参数
 * 
 */
public class InitParameter {

	private String url;// 统计服务地址
	/**
	 * Sent to the server as the ak form parameter, as the tests' report check expects.
	 */
	private String staAppkey;
	private String chl;
	private String vst;
	private String mfv;
	private String dl;
	private String logDirPath;// 日志文件目录

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getStaAppkey() {
		return staAppkey;
	}

	public void setStaAppkey(String staAppkey) {
		this.staAppkey = staAppkey;
	}

	public String getChl() {
		return chl;
	}

	public void setChl(String chl) {
		this.chl = chl;
	}

	public String getVst() {
		return vst;
	}

	public void setVst(String vst) {
		this.vst = vst;
	}

	public String getMfv() {
		return mfv;
	}

	public void setMfv(String mfv) {
		this.mfv = mfv;
	}

	public String getDl() {
		return dl;
	}

	public void setDl(String dl) {
		this.dl = dl;
	}

	public String getLogDirPath() {
		return logDirPath;
	}

	public void setLogDirPath(String logDirPath) {
		this.logDirPath = logDirPath;
	}
}
