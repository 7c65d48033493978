/*
 * Resends every request held in the log file and rewrites the file with only the lines the server
 * did not accept. run parses each line back into an HttpRequestEntity, posts it through
 * EventRunnable.post and collects the refused lines, then overwrites the file with them. save is
 * also the appending writer EventRunnable uses. The file's location is read from StatisticProxy's
 * init parameter on every call.
 */
package com.dc.statistic;

import android.content.Context;

import com.dc.statistic.common.HttpRequestEntity;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;

/**
 * 
 * 上报日志文件中的数据，服务端接受的从日志中删除，其余留待下次上报
 * 
 */
public class StaLogFileRunnable implements Runnable {

	private static final String LOG_FILE_NAME = "statistic.log";

	public StaLogFileRunnable(Context context) {
	}

	@Override
	public void run() {
		File file = getLogFile();
		// Nothing has been logged yet, so there is nothing to send and no file is created.
		if (!file.exists()) {
			return;
		}
		StringBuilder rest = new StringBuilder();
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"))) {
			Gson gson = new Gson();
			String line;
			while ((line = reader.readLine()) != null) {
				HttpRequestEntity entity = null;
				try {
					entity = gson.fromJson(line, HttpRequestEntity.class);
				} catch (JsonParseException e) {// 损坏的行无法上报，从日志中删除
					StatisticProxy.getInstance().log("StaLogFileRunnable.run", e.toString());
				}
				// A refused or unsent record is kept verbatim; a line that parsed to null is
				// dropped.
				if (entity != null && !EventRunnable.post(entity)) {
					rest.append(line).append("\n");
				}
			}
		} catch (IOException e) {
			// The file is left as it was, so no record is lost, though records already accepted in
			// this pass will be sent again.
			StatisticProxy.getInstance().log("StaLogFileRunnable.run", e.toString());
			return;
		}
		// When every line was accepted, this truncates the file to empty rather than deleting it.
		save(rest.toString(), false);
	}

	/**
	 * 写入日志文件，append为false时覆盖
	 */
	static void save(String text, boolean append) {
		File file = getLogFile();
		file.getParentFile().mkdirs();
		try (Writer writer = new OutputStreamWriter(new FileOutputStream(file, append), "UTF-8")) {
			writer.write(text);
		} catch (IOException e) {
			StatisticProxy.getInstance().log("StaLogFileRunnable.save", e.toString());
		}
	}

	private static File getLogFile() {
		return new File(StatisticProxy.getInstance().getInitParameter().getLogDirPath(), LOG_FILE_NAME);
	}
}
