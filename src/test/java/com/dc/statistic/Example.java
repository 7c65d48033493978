/*
 * Starts the SDK under Robolectric the way an app would and sends each of the four report kinds to
 * the server at STAT_URL, or to local port 8080. It then logs one more event and uploads it from
 * the log file. It asserts nothing, so results show only in the printed trace.
 */
package com.dc.statistic;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;

import com.dc.statistic.bean.InitParameter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * 
 * 示例：像应用一样启动SDK，向STAT_URL（默认本机8080端口）的统计服务上报；不是测试
 * 
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

	@Test
	public void run() {
		// Sends Android log output, including the trace turned on below, to standard output.
		ShadowLog.stream = System.out;
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		InitParameter param = new InitParameter();
		String url = System.getenv("STAT_URL");
		param.setUrl(url != null ? url : "http://127.0.0.1:8080/");
		param.setStaAppkey("example-key");
		StatisticProxy proxy = StatisticProxy.init(app, param);
		proxy.setLog(true);
		proxy.enableRealTimeUpload(true);
		proxy.onFirst(app, "news", "beijing");
		proxy.onLaunch(app, "news", "beijing");
		proxy.onEvent(app, "news", "beijing", "1.0", "click", "share", "", "user1");
		proxy.onPageViews(app, "news", "beijing", "1.0", "", "user1", "30", "home", System.currentTimeMillis());
		// From here on, events go to the log file, which postClientFileDatas then sends.
		proxy.enableRealTimeUpload(false);
		proxy.onEvent(app, "news", "beijing", "1.0", "click", "kept-in-log", "", "user1");
		proxy.postClientFileDatas();
		// Runs the proxy's queued work before the method returns.
		StatisticProxyTest.idle();
	}
}
