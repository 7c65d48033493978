/*
 * Collects device and app details into key/value maps, serializes each as a one-element JSON list
 * with Gson, and posts the resulting HTTP request as an EventRunnable onto one background
 * HandlerThread, so uploads leave the caller's thread and run in posting order. The single
 * instance is built by init and reached through getInstance; the on* and log methods call
 * getInstance, so init must run first. The shared InitParameter gets its vst and log directory
 * filled in by the constructor when absent, and the payload builders read it. Log files are
 * uploaded once through StaLogFileRunnable, or repeatedly through StaPeriodLogRunnable, which
 * reposts itself on the same handler.
 */
package com.dc.statistic;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import com.dc.statistic.bean.InitParameter;
import com.dc.statistic.common.Contants;
import com.dc.statistic.common.HttpRequestEntity;
import com.dc.statistic.common.RequestContentTemplate;
import com.dc.statistic.utils.AlgorithmUtil;
import com.dc.statistic.utils.CommonUtil;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * 
 * 统计分析代理类
 * 
 * 
 */

public class StatisticProxy {

	/**
	 * Set once by init; later init calls return this same object and do not apply their arguments.
	 */
	private static StatisticProxy instance = null;
	private InitParameter initParameter = null;
	/**
	 * Bound to the looper of the "StatisticProxy" HandlerThread, so every posted runnable runs one
	 * at a time on that thread.
	 */
	private Handler handler = null;
	/**
	 * Only stored and read back through isRealTimeUpload; nothing in this class branches on it.
	 */
	private boolean isRealTimeUpload = false;
	private boolean isLog = false;
	/**
	 * Read by StaPeriodLogRunnable at each run to decide whether to reschedule; uploadInterval is
	 * in milliseconds, as passed to postDelayed.
	 */
	private boolean isPeriodUpload = false;
	private long uploadInterval = 0;
	private long entryTime = 0;
	private Context rootContext = null;
	/**
	 * Non-null only while periodic upload is on, which keeps a second periodic runnable from being
	 * posted.
	 */
	private StaPeriodLogRunnable periodLogRunnable = null;
	
	public static final String HTTP_RESPONSE_OK = "1";// 服务端服务正常的响应码
	
	private StatisticProxy(Context rootContext, InitParameter param) {
		this.rootContext = rootContext;
		// The thread is started before its looper is read, because getLooper returns a looper only
		// for a started thread.
		HandlerThread handlerThread = new HandlerThread("StatisticProxy");
		handlerThread.start();
		handler = new Handler(handlerThread.getLooper());
		this.initParameter = param;
		// Without a supplied vst, one is made from the device id plus the current system time,
		// hashed with AlgorithmUtil.MD5 and cut to characters 8 through 23, a 16-character slice;
		// each construction without a supplied vst makes a new value.
		if (initParameter.getVst() == null) {
			TelephonyManager tm = (TelephonyManager) rootContext.getSystemService(Context.TELEPHONY_SERVICE);
			String vst = tm.getDeviceId() + CommonUtil.getSystemTime();
			vst = AlgorithmUtil.MD5(vst);
			initParameter.setVst(vst.substring(8, 24));
		}
		// Default log directory is a hidden ".dcStatistic" folder on external storage with one
		// subfolder per package name, for example ".../.dcStatistic/<package name>".
		if (initParameter.getLogDirPath() == null) {
			String dirPath = Environment.getExternalStorageDirectory().getAbsolutePath()
					+ "/.dcStatistic/" + rootContext.getPackageName();
			initParameter.setLogDirPath(dirPath);
		}
	}

	/**
	 * 初始化，整个统计系统的入口
	 */
	public static StatisticProxy init(Context rootContext, InitParameter param) {
		// Only the first call builds the instance; the context and param of later calls are
		// ignored.
		if (instance == null) {
			instance = new StatisticProxy(rootContext, param);
		}
		return instance;
	}

	public static StatisticProxy getInstance() {
		return instance;
	}

	public void enableRealTimeUpload(boolean isEnable) {
		this.isRealTimeUpload = isEnable;
	}

	/**
	 * Enabling with an interval of zero or less returns without changing any state. Enabling while
	 * already running keeps the existing runnable and only updates the interval. Disabling marks
	 * the runnable interrupted and drops the reference, so a later enable creates and posts a
	 * fresh one.
	 */
	public void enablePeroidUpload(boolean isEnable, long interval) {
		StatisticProxy.getInstance().log("StatisticProxy.postClientFileDatas","start...isEnable" + isEnable + ", interval" + interval);
		if (isEnable && interval <= 0)
			return;
		this.isPeriodUpload = isEnable;
		this.uploadInterval = interval;
		if (isPeriodUpload) {
			if (this.periodLogRunnable == null) {
				periodLogRunnable = new StaPeriodLogRunnable(rootContext);
				// Posted without delay, so the first upload runs at once and later ones follow
				// every uploadInterval milliseconds.
				handler.post(periodLogRunnable);
			}
		} else {
			if (this.periodLogRunnable != null) {
				this.periodLogRunnable.setInterrupted(true);
				periodLogRunnable = null;
			}
		}
	}

	/**
	 * 软件第一次被安装后调用
	 */
	public void onFirst(Context context, String categoryId, String cityId) {
		// Builds the full device profile, adds cat and ct, and wraps it in a one-element list so
		// "devices" carries a JSON array such as [{"chl":...,"cat":...}]; the request is sent
		// later on the handler thread, so this returns before any network work.
		StatisticProxy.getInstance().log("StatisticProxy.onFirst", "start...");
		Map<String, Object> bodyMap = new HashMap<String, Object>();
		setFirstClientData(context, bodyMap);
		bodyMap.put("cat", categoryId);
		bodyMap.put("ct", cityId);
		List<Map<String, Object>> deviceList = new ArrayList<Map<String, Object>>();
		deviceList.add(bodyMap);
		Gson gson = new Gson();
		HttpRequestEntity httpRequestEntity = new HttpRequestEntity(initParameter.getUrl());
		httpRequestEntity.addParam("ak", initParameter.getStaAppkey());
		httpRequestEntity.addParam("devices", gson.toJson(deviceList));
		httpRequestEntity.setRequestCode(Contants.REQUEST_CODE.first.name());
		Runnable r = new EventRunnable(context, httpRequestEntity);
		handler.post(r);
	}

	/**
	 * 当应用每次启动时调用
	 */
	public void onLaunch(Context context, String categoryId, String cityId) {
		// Same shape as onFirst, but with the smaller launch fields, under the "visits" parameter
		// and the launch request code.
		StatisticProxy.getInstance().log("StatisticProxy.onLaunch", "start...");
		Map<String, Object> bodyMap = new HashMap<String, Object>();
		setLaunchClientData(context, bodyMap);
		bodyMap.put("cat", categoryId);
		bodyMap.put("ct", cityId);
		List<Map<String, Object>> visitList = new ArrayList<Map<String, Object>>();
		visitList.add(bodyMap);
		Gson gson = new Gson();
		HttpRequestEntity httpRequestEntity = new HttpRequestEntity(initParameter.getUrl());
		httpRequestEntity.setRequestCode(Contants.REQUEST_CODE.launch.name());
		httpRequestEntity.addParam("ak", initParameter.getStaAppkey());
		httpRequestEntity.addParam("visits", gson.toJson(visitList));
		Runnable r = new EventRunnable(context, httpRequestEntity);
		handler.post(r);
	}

	/**
	 * 事件
	 */
	public void onEvent(Context context, String cat, String ct, String av,
			String et, String el, String ser, String usr) {
		// cat, ser and usr are added only when non-null and non-empty; ct, av, et and el are
		// always put, even when null.
		StatisticProxy.getInstance().log("StatisticProxy.onEvent", "start...");
		Map<String, Object> bodyMap = new HashMap<String, Object>();
		setEventClientData(context, bodyMap);
		if (cat != null && !"".equals(cat)) {
			bodyMap.put("cat", cat);
		}
		bodyMap.put("ct", ct);
		bodyMap.put("av", av);
		bodyMap.put("et", et);
		bodyMap.put("el", el);
		if (ser != null && !"".equals(ser)) {
			bodyMap.put("ser", ser);
		}
		if (usr != null && !"".equals(usr)) {
			bodyMap.put("usr", usr);
		}
		List<Map<String, Object>> eventsList = new ArrayList<Map<String, Object>>();
		eventsList.add(bodyMap);
		Gson gson = new Gson();
		HttpRequestEntity httpRequestEntity = new HttpRequestEntity(initParameter.getUrl());
		httpRequestEntity.addParam("ak", initParameter.getStaAppkey());
		httpRequestEntity.addParam("events", gson.toJson(eventsList));
		httpRequestEntity.setRequestCode(Contants.REQUEST_CODE.event.name());
		Runnable r = new EventRunnable(context, httpRequestEntity);
		handler.post(r);
	}

	/**
	 * 页面数据查看
	 */
	public void onPageViews(Context context, String cat, String ct, String av,
			String ser, String usr, String tt, String pi, long entryTime) {
		// tt and entryTime go through String.valueOf, so a null tt is sent as the text "null" and
		// an entryTime of 1500 as "1500"; the entryTime parameter hides the field of the same
		// name.
		StatisticProxy.getInstance().log("StatisticProxy.onPageView", "start...");
		Map<String, Object> bodyMap = new HashMap<String, Object>();
		setPageViewClientData(context, bodyMap);
		if (cat != null && !"".equals(cat)) {
			bodyMap.put("cat", cat);
		}
		bodyMap.put("ct", ct);
		bodyMap.put("av", av);
		if (ser != null && !"".equals(ser)) {
			bodyMap.put("ser", ser);
		}
		if (usr != null && !"".equals(usr)) {
			bodyMap.put("usr", usr);
		}
		// pi, like cat, ser and usr, is left out when null or empty.
		if (pi != null && !"".equals(pi)) {
			bodyMap.put("pi", pi);
		}
		bodyMap.put("tt", String.valueOf(tt));
		bodyMap.put("lt", String.valueOf(entryTime));
		List<Map<String, Object>> pageViewList = new ArrayList<Map<String, Object>>();
		pageViewList.add(bodyMap);
		Gson gson = new Gson();
		HttpRequestEntity httpRequestEntity = new HttpRequestEntity(initParameter.getUrl());
		httpRequestEntity.addParam("ak", initParameter.getStaAppkey());
		httpRequestEntity.addParam("pageviews", gson.toJson(pageViewList));
		httpRequestEntity.setRequestCode(Contants.REQUEST_CODE.pageviews.name());
		Runnable r = new EventRunnable(context, httpRequestEntity);
		handler.post(r);
	}
	
	/**
	 * 立即上报日志文件
	 */
	public void postClientFileDatas() {
		// Runs one StaLogFileRunnable on the handler thread, queued behind any pending event
		// uploads.
		StatisticProxy.getInstance().log("StatisticProxy.postClientFileDatas", "start...");
		Runnable r = new StaLogFileRunnable(rootContext);
		handler.post(r);
	}
	
	public InitParameter getInitParameter() {
		return initParameter;
	}
	
	public void setInitParameter(InitParameter initParameter) {
		this.initParameter = initParameter;
	}

	/**
	 * The template builders match the map builders in purpose but write through appendBody with
	 * differing values: os "android", lt from CommonUtil.getTime, pt as the phone type, and
	 * hardware flags as booleans.
	 */
	private void setFirstClientData(Context context, RequestContentTemplate template) {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		WindowManager manager = (WindowManager)  context.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics  displaysMetrics =  new  DisplayMetrics();
	    manager.getDefaultDisplay().getMetrics(displaysMetrics);
	    LocationManager locationManager =  (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	    BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
	    SensorManager sm = (SensorManager)context.getSystemService(Context.SENSOR_SERVICE);
		
		template.appendBody("ak", initParameter.getStaAppkey());
		template.appendBody("chl", initParameter.getChl());
		template.appendBody("vst", initParameter.getVst());
		template.appendBody("dv", (tm.getDeviceId() == null) ? "" : tm.getDeviceId());
		template.appendBody("dvn", android.os.Build.MODEL);
		template.appendBody("lt", CommonUtil.getTime());
		template.appendBody("mfv", initParameter.getMfv());
		template.appendBody("os", "android");
		template.appendBody("osv", CommonUtil.getOsVersion(context));
		template.appendBody("lng", Locale.getDefault().getLanguage());
		template.appendBody("pt", tm.getPhoneType());
		
		template.appendBody("nw", CommonUtil.getNetworkTypeWIFI2G3G(context));
		
		// Takes the first three characters of the network operator string, for example "46001"
		// becomes "460".
		template.appendBody("mmc", tm.getNetworkOperator().substring(0, 3));
		template.appendBody("rsl", displaysMetrics.widthPixels + "x" + displaysMetrics.heightPixels);
		template.appendBody("imsi", tm.getSubscriberId());
		template.appendBody("mac", (wifiManager == null) ? null : wifiManager.getConnectionInfo().getMacAddress());
		template.appendBody("hbt", adapter != null);
		template.appendBody("hwf", wifiManager != null);
		template.appendBody("hgps", locationManager != null);
		Sensor s = sm.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
		template.appendBody("hgr", s != null);
		template.appendBody("dl", initParameter.getDl());
	}
	
	private void setLaunchClientData(Context context, RequestContentTemplate template) {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		
		template.appendBody("ak", initParameter.getStaAppkey());
		template.appendBody("chl", initParameter.getChl());
		template.appendBody("vst", initParameter.getVst());
		template.appendBody("dv", (tm.getDeviceId() == null) ? "" : tm.getDeviceId());
		template.appendBody("lt", CommonUtil.getTime());
		template.appendBody("mfv", initParameter.getMfv());
		template.appendBody("dl", initParameter.getDl());
	}
	
	private void setEventClientData(Context context, RequestContentTemplate template) {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		
		template.appendBody("ak", initParameter.getStaAppkey());
		template.appendBody("chl", initParameter.getChl());
		template.appendBody("vst", initParameter.getVst());
		template.appendBody("dv", (tm.getDeviceId() == null) ? "" : tm.getDeviceId());
		template.appendBody("lt", CommonUtil.getTime());
		template.appendBody("mfv", initParameter.getMfv());
	}

	/**
	 * Full profile used by onFirst. Hardware flags are added as "1" only when the manager, adapter
	 * or gyroscope is present; absent hardware leaves the key out rather than sending "0".
	 */
	private void setFirstClientData(Context context, Map<String, Object> bodyMap) {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		
		WindowManager manager = (WindowManager)  context.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics  displaysMetrics =  new  DisplayMetrics();
	    manager.getDefaultDisplay().getMetrics(displaysMetrics);
	    
	    LocationManager locationManager =  (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	    
	    BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
	    
	    SensorManager sm = (SensorManager)context.getSystemService(Context.SENSOR_SERVICE);
	    
	    // Read once and reused for both the length check and the imsi entry.
	    String subscriberId = tm.getSubscriberId();
		
		bodyMap.put("chl", initParameter.getChl());
		bodyMap.put("vst", initParameter.getVst());
		bodyMap.put("dv", (tm.getDeviceId() == null) ? "" : tm.getDeviceId());
		bodyMap.put("dvn", android.os.Build.MODEL);
		bodyMap.put("lt", CommonUtil.getSystemTime());
		bodyMap.put("mfv", initParameter.getMfv());
		bodyMap.put("os", "and");
		bodyMap.put("osv", CommonUtil.getOsVersion(context));
		bodyMap.put("lng", Locale.getDefault().getLanguage());
		
		// pt comes from CommonUtil.getNetworkType and is left out when that returns null.
		String phoneType = CommonUtil.getNetworkType(context);
		
		if (phoneType != null) {
			bodyMap.put("pt", phoneType);
		}
		bodyMap.put("nw", CommonUtil.getNetworkTypeWIFI2G3G(context));
		
		// A 15-digit id yields its first 5 digits as mmc; a null id or one shorter than 5
		// characters leaves mmc out.
		if (subscriberId != null && subscriberId.length() >= 5) {
			bodyMap.put("mmc", tm.getSubscriberId().substring(0, 5));
		}
		bodyMap.put("rsl", displaysMetrics.widthPixels + "x" + displaysMetrics.heightPixels);
		bodyMap.put("imsi", subscriberId);
		bodyMap.put("mac", (wifiManager == null) ? null : wifiManager.getConnectionInfo().getMacAddress());
		
		if (adapter != null) {
			bodyMap.put("hbt", "1");
		}
		if (wifiManager != null) {
			bodyMap.put("hwf", "1");
		}
		if (locationManager != null) {
			bodyMap.put("hgps", "1");
		}
		Sensor s = sm.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
		if (s != null) {
			bodyMap.put("hgr", "1");
		}
		bodyMap.put("dl", initParameter.getDl());
	}
	
	/**
	 * Launch payload: identity fields, an lt timestamp from getSystemTime and dl, with no hardware
	 * probing.
	 */
	private void setLaunchClientData(Context context, Map<String, Object> bodyMap) {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		
		bodyMap.put("chl", initParameter.getChl());
		bodyMap.put("vst", initParameter.getVst());
		bodyMap.put("dv", (tm.getDeviceId() == null) ? "" : tm.getDeviceId());
		bodyMap.put("lt", CommonUtil.getSystemTime());
		bodyMap.put("mfv", initParameter.getMfv());
		bodyMap.put("dl", initParameter.getDl());
	}
	
	/**
	 * Event payload: the launch fields without dl; onEvent then adds the event-specific keys.
	 */
	private void setEventClientData(Context context, Map<String, Object> bodyMap) {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		
		bodyMap.put("chl", initParameter.getChl());
		bodyMap.put("vst", initParameter.getVst());
		bodyMap.put("dv", (tm.getDeviceId() == null) ? "" : tm.getDeviceId());
		bodyMap.put("lt", CommonUtil.getSystemTime());
		bodyMap.put("mfv", initParameter.getMfv());
	}
	
	/**
	 * Leaves out lt because onPageViews sets lt from the caller's entry time.
	 */
	private void setPageViewClientData(Context context, Map<String, Object> bodyMap) {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		
		bodyMap.put("chl", initParameter.getChl());
		bodyMap.put("vst", initParameter.getVst());
		bodyMap.put("dv", (tm.getDeviceId() == null) ? "" : tm.getDeviceId());
		bodyMap.put("mfv", initParameter.getMfv());
	}

	public boolean isRealTimeUpload() {
		return isRealTimeUpload;
	}

	public boolean isLog() {
		return isLog;
	}

	public void setLog(boolean isLog) {
		this.isLog = isLog;
	}
	
	/**
	 * Writes "label:msg" to Logcat at info level under the tag "Statistical-Analysis", only after
	 * setLog(true).
	 */
	public void log(String label, String msg) {
		if (isLog) {
			Log.i("Statistical-Analysis", label + ":" + msg);
		}
	}

	/**
	 * Each run does one StaLogFileRunnable upload, then reposts itself after uploadInterval while
	 * periodic upload stays on; with an interval of 60000 the next run starts 60 seconds after
	 * this one ends.
	 */
	public class StaPeriodLogRunnable extends StaLogFileRunnable {

		private boolean isInterrupted = false;

		public StaPeriodLogRunnable(Context context) {
			super(context);
		}

		@Override
		public void run() {
			StatisticProxy.getInstance().log("StaPeriodLogRunnable.run", "running...");
			// An interrupted run neither uploads nor reposts, which ends the chain; disabling
			// works this way because the already-queued post is not removed from the handler.
			if (!isInterrupted) {
				super.run();
				// The outer fields are read at run time, so an interval changed through
				// enablePeroidUpload applies from the next reschedule.
				if (isPeriodUpload && uploadInterval > 0) {
					handler.postDelayed(this, uploadInterval);
				}
			}
		}

		public void setInterrupted(boolean isInterrupted) {
			this.isInterrupted = isInterrupted;
		}

	}
}
