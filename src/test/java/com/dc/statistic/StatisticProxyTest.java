/*
 * Robolectric tests that call StatisticProxy's public methods and check what a local HttpServer
 * receives. The server decodes each form request into received and answers with the next entry
 * queued in answers. The proxy's work runs on a looper thread named StatisticProxy, so tests call
 * idle before reading received. setUp returns the shared proxy to a known state: real-time upload
 * on, periodic upload off, earlier tasks drained, log file deleted and both queues emptied.
 */
package com.dc.statistic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.os.Looper;

import com.dc.statistic.bean.InitParameter;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * 
 * 各项统计任务经StatisticProxy发往测试服务
 * 
 */
@RunWith(RobolectricTestRunner.class)
public class StatisticProxyTest {

	// StatisticProxy是单例：服务与其地址在所有测试间共用
	private static HttpServer server;
	/**
	 * One map per request, from parameter name to decoded value, in arrival order.
	 */
	private static final BlockingQueue<Map<String, String>> received = new LinkedBlockingQueue<>();
	private static final BlockingQueue<String> answers = new LinkedBlockingQueue<>();// 空时应答HTTP_RESPONSE_OK
	private Application app;
	private StatisticProxy proxy;

	@Before
	public void setUp() throws IOException {
		if (server == null) {
			startServer(0);
		}
		app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		InitParameter param = new InitParameter();
		param.setUrl("http://127.0.0.1:" + server.getAddress().getPort() + "/sta");
		param.setStaAppkey("key1");
		proxy = StatisticProxy.init(app, param);
		proxy.enableRealTimeUpload(true);
		proxy.enablePeroidUpload(false, 0);
		// Draining first lets tasks left from an earlier test finish before the log and queues are
		// cleared, so their output cannot leak into this test.
		idle();
		logFile().delete();
		received.clear();
		answers.clear();
	}

	private static void startServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> {
			Map<String, String> params = new LinkedHashMap<>();
			// The \\A delimiter reads the whole body; each pair splits on its first '=' only, so a
			// value containing '=' stays whole.
			for (String pair : new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A").next().split("&")) {
				String[] kv = pair.split("=", 2);
				params.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
			}
			received.add(params);
			String answer = answers.isEmpty() ? StatisticProxy.HTTP_RESPONSE_OK : answers.poll();
			exchange.sendResponseHeaders(200, answer.length());
			exchange.getResponseBody().write(answer.getBytes(StandardCharsets.UTF_8));
			exchange.close();
		});
		server.start();
	}

	/** 等待StatisticProxy的handler处理完，可先推进时钟 */
	private static void idle(Duration duration) {
		for (Looper looper : ShadowLooper.getAllLoopers()) {
			// Only the proxy's own looper is advanced, found by thread name. idleFor moves its
			// clock on and runs every task due by then, so Duration.ZERO runs just what is already
			// due.
			if ("StatisticProxy".equals(looper.getThread().getName())) {
				shadowOf(looper).idleFor(duration);
			}
		}
	}

	static void idle() {
		idle(Duration.ZERO);
	}

	/** 服务收到的下一条报告：kind参数中唯一的一项 */
	private Map<String, Object> report(String kind) {
		// Idling first lets queued sends reach the server. The named parameter holds a JSON array;
		// e.g. visits=[{"cat":"cat1"}] returns {cat=cat1}.
		idle();
		Map<String, String> params = received.poll();
		assertEquals("key1", params.get("ak"));
		List<Map<String, Object>> list = new Gson().fromJson(params.get(kind), new TypeToken<List<Map<String, Object>>>() {}.getType());
		assertEquals(1, list.size());
		return list.get(0);
	}

	private File logFile() {
		return new File(proxy.getInitParameter().getLogDirPath(), "statistic.log");
	}

	private String readLog() throws IOException {
		return new String(Files.readAllBytes(logFile().toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void initSetsUpOnceWithVstAndLogFolder() {
		// A second init, even with empty parameters, returns the existing instance.
		assertSame(proxy, StatisticProxy.init(app, new InitParameter()));
		assertSame(proxy, StatisticProxy.getInstance());
		assertTrue(proxy.getInitParameter().getVst().matches("[0-9a-f]{16}"));
		assertTrue(proxy.getInitParameter().getLogDirPath().endsWith("/.dcStatistic/" + app.getPackageName()));
	}

	@Test
	public void onFirstReportsTheDevice() {
		proxy.onFirst(app, "cat1", "city1");
		Map<String, Object> device = report("devices");
		assertEquals("cat1", device.get("cat"));
		assertEquals("city1", device.get("ct"));
		assertEquals(proxy.getInitParameter().getVst(), device.get("vst"));
		// hwf is 1 while the Wi-Fi service is present; removing that service below makes both hwf
		// and mac absent.
		assertEquals("1", device.get("hwf"));
		// 无Wi-Fi的设备
		((ShadowContextImpl) Shadow.extract(app.getBaseContext())).removeSystemService(Context.WIFI_SERVICE);
		proxy.onFirst(app, "cat1", "city1");
		device = report("devices");
		assertFalse(device.containsKey("hwf"));
		assertFalse(device.containsKey("mac"));
	}

	@Test
	public void onLaunchReportsAVisit() {
		proxy.onLaunch(app, "cat1", "city1");
		Map<String, Object> visit = report("visits");
		assertEquals("cat1", visit.get("cat"));
		assertEquals("city1", visit.get("ct"));
	}

	@Test
	public void onEventReportsTheEvent() {
		proxy.onEvent(app, "cat1", "city1", "1.0", "click", "buy", "ser1", "usr1");
		Map<String, Object> event = report("events");
		assertEquals("cat1", event.get("cat"));
		assertEquals("click", event.get("et"));
		assertEquals("buy", event.get("el"));
		assertEquals("ser1", event.get("ser"));
		assertEquals("usr1", event.get("usr"));
	}

	@Test
	public void onEventLeavesOutEmptyCatSerAndUsr() {
		// Empty cat, ser and usr are left out of the report rather than sent empty, while ct is
		// still sent.
		proxy.onEvent(app, "", "city1", "1.0", "click", "buy", "", "");
		Map<String, Object> event = report("events");
		assertFalse(event.containsKey("cat"));
		assertFalse(event.containsKey("ser"));
		assertFalse(event.containsKey("usr"));
		assertEquals("city1", event.get("ct"));
	}

	@Test
	public void onPageViewsReportsTtAndLtAsStrings() {
		proxy.onPageViews(app, "cat1", "city1", "1.0", "ser1", "usr1", "12", "page1", 34L);
		Map<String, Object> pageView = report("pageviews");
		// Gson would read a JSON number here as a Double, so matching "12" shows tt and lt travel
		// as strings; lt, passed as the long 34, arrives as "34".
		assertEquals("12", pageView.get("tt"));
		assertEquals("34", pageView.get("lt"));
		assertEquals("page1", pageView.get("pi"));
	}

	@Test
	public void withoutRealTimeUploadTheReportWaitsInTheLogForPostClientFileDatas() throws IOException {
		// A truncated line ahead of the real record checks that an unparsable line is dropped
		// without stopping the upload; the empty log at the end shows it was removed.
		StaLogFileRunnable.save("{\"url\":\"htt\n", true);// 写入时中断的行
		proxy.enableRealTimeUpload(false);
		proxy.onLaunch(app, "cat1", "city1");
		idle();
		// With real-time upload off, the visit waits in the log and nothing reaches the server.
		assertTrue(received.isEmpty());
		proxy.postClientFileDatas();
		assertEquals("city1", report("visits").get("ct"));
		assertEquals("", readLog());
	}

	@Test
	public void refusedOrUnreachableReportsStayInTheLogUntilAccepted() throws IOException {
		// The server answers 0, refusing the event, so the event goes to the log.
		answers.add("0");
		proxy.onEvent(app, "cat1", "city1", "1.0", "click", "buy", "ser1", "usr1");
		idle();
		int port = server.getAddress().getPort();
		// With the server stopped, the launch post cannot connect, so the launch is logged after
		// the event.
		server.stop(0);
		proxy.onLaunch(app, "cat1", "city1");
		idle();
		// Restarted on the same port that the proxy's URL points to.
		startServer(port);
		received.clear();
		// The log holds the event and then the visit, so this 0 refuses the event and the visit is
		// accepted.
		answers.add("0");
		proxy.postClientFileDatas();
		idle();
		assertEquals(2, received.size());
		assertTrue(readLog().contains("events"));
		assertFalse(readLog().contains("visits"));
		received.clear();
		// Nothing is refused this time, so the event is accepted and the log is emptied.
		proxy.postClientFileDatas();
		assertEquals("click", report("events").get("et"));
		assertEquals("", readLog());
	}

	@Test
	public void periodicUploadSendsTheLogAtOnceThenEachIntervalUntilOff() {
		proxy.enableRealTimeUpload(false);
		proxy.onLaunch(app, "cat1", "city1");
		// Turning periodic upload on sends the log at once, so report finds the visit without
		// advancing the clock; later sends follow each 60000 ms.
		proxy.enablePeroidUpload(true, 60000);
		report("visits");
		proxy.onLaunch(app, "cat2", "city1");
		idle(Duration.ofMinutes(1));
		assertEquals("cat2", report("visits").get("cat"));
		proxy.enablePeroidUpload(false, 0);
		proxy.onLaunch(app, "cat3", "city1");
		// Two minutes pass with upload off and a new record in the log, yet nothing is sent.
		idle(Duration.ofMinutes(2));
		assertTrue(received.isEmpty());
	}

	@Test
	public void periodicUploadWithoutIntervalIsIgnored() {
		proxy.enableRealTimeUpload(false);
		proxy.onLaunch(app, "cat1", "city1");
		// An interval of 0 starts no upload, even after a minute.
		proxy.enablePeroidUpload(true, 0);
		idle(Duration.ofMinutes(1));
		assertTrue(received.isEmpty());
	}

	@Test
	public void traceGoesToLogcatOnlyWhileOn() {
		proxy.setLog(true);
		proxy.log("label", "on");
		proxy.setLog(false);
		proxy.log("label", "off");
		// Trace entries use this tag and the text label:message; only the entry written while
		// tracing was on appears.
		List<ShadowLog.LogItem> items = ShadowLog.getLogsForTag("Statistical-Analysis");
		assertEquals(1, items.size());
		assertEquals("label:on", items.get(0).msg);
	}
}
