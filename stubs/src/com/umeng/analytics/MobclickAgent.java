// Stand-in for the Umeng analytics MobclickAgent: nothing is sent; sessions, error reporting and
// events are recorded in memory (static, for tests to read).
package com.umeng.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MobclickAgent {

	public static boolean sErrorReporting = false;
	public static int sResumeCount = 0;
	public static final List<Event> sEvents = Collections.synchronizedList(new ArrayList<Event>());

	/** One recorded event: its id and its attributes (empty when none were given). */
	public static class Event {
		public final String id;
		public final Map<String, String> attributes;

		Event(String id, Map<String, String> attributes) {
			this.id = id;
			this.attributes = attributes;
		}

		@Override
		public String toString() {
			return id + attributes;
		}
	}

	/**
	 * Only a flag is set; unlike the Umeng SDK, no handler is installed to catch and report
	 * uncaught exceptions.
	 */
	public static void onError(Context context) {
		sErrorReporting = true;
	}

	public static void onResume(Context context) {
		sResumeCount++;
	}

	public static void onEvent(Context context, String eventId) {
		sEvents.add(new Event(eventId, new HashMap<String, String>()));
	}

	public static void onEvent(Context context, String eventId, Map<String, String> attributes) {
		sEvents.add(new Event(eventId, new HashMap<String, String>(attributes)));
	}
}
