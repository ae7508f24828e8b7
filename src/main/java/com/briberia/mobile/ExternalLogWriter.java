/*
 * Writes log entries to shared preferences without blocking callers. log wraps each message as a
 * JSON object with level and timestamp and offers it to a bounded queue. A single daemon worker
 * waits for entries, drains whatever else is queued and appends the batch to a JSON array stored
 * under one preferences key, which keeps only the newest 100 entries.
 */
package com.briberia.mobile;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ExternalLogWriter {
	private static final int MAX_ENTRIES = 100;
	private static final int MAX_QUEUE_SIZE = 200;
	private static volatile ExternalLogWriter instance;
	private final BlockingQueue<JSONObject> queue = new LinkedBlockingQueue<>(MAX_QUEUE_SIZE);
	private final SharedPreferences prefs;

	private ExternalLogWriter(Context context) {
		prefs = context.getSharedPreferences(BuildConfig.PREFS_NAME, Context.MODE_PRIVATE);
		// Low priority and daemon status keep the worker from competing with the UI or keeping the
		// process alive.
		Thread worker = new Thread(this::processQueue, "external-log-writer");
		worker.setDaemon(true);
		worker.setPriority(Thread.MIN_PRIORITY);
		worker.start();
	}

	public static ExternalLogWriter getInstance(Context context) {
		if (instance == null) {
			synchronized (ExternalLogWriter.class) {
				if (instance == null) {
					// Keeps the application context, so the singleton does not hold an activity.
					instance = new ExternalLogWriter(context.getApplicationContext());
				}
			}
		}
		return instance;
	}

	public void log(int level, String msg) {
		try {
			JSONObject entry = new JSONObject();
			entry.put("level", level);
			entry.put("log", msg);
			entry.put("timestamp", System.currentTimeMillis());
			// offer returns false instead of waiting when 200 entries are queued, so the entry is
			// dropped and only a warning is logged.
			if (!this.queue.offer(entry)) {
				Logger.warn("External log queue full, entry dropped: " + msg);
			}
		} catch (Exception e) {
			Logger.error("Error queueing external log", e);
		}
	}

	private void processQueue() {
		List<JSONObject> batch = new ArrayList<>();
		while (true) {
			try {
				batch.clear();
				// take blocks for the first entry; drainTo then pulls the rest so a burst is saved
				// with one write.
				batch.add(queue.take());
				queue.drainTo(batch);
				persist(batch);
			} catch (InterruptedException ie) {
				Thread.currentThread().interrupt();
				return;
			} catch (Exception e) {
				Logger.error("Error writing external log", e);
			}
		}
	}

	private void persist(List<JSONObject> entries) {
		JSONArray logs;
		try {
			String stored = prefs.getString(Prefs.EXTERNAL_LOG_KEY, null);
			// Missing, empty or unparsable stored data all start from an empty array.
			logs = (stored == null || stored.isEmpty()) ? new JSONArray() : new JSONArray(stored);
		} catch (JSONException e) {
			Logger.error("Corrupt external log, starting fresh", e);
			logs = new JSONArray();
		}

		for (JSONObject entry : entries) {
			logs.put(entry);
		}
		// Trims from the front, so the oldest go first: 95 stored plus a batch of 10 gives 105,
		// and 5 are removed.
		while (logs.length() > MAX_ENTRIES) {
			logs.remove(0);
		}

		prefs.edit().putString(Prefs.EXTERNAL_LOG_KEY, logs.toString()).apply();
	}
}
