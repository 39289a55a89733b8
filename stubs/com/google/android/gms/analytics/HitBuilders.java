/*
 * Stand-in for the analytics service's hit builders: only the event builder the app uses, which
 * builds the hit as a map of its fields.
 */
package com.google.android.gms.analytics;

import java.util.LinkedHashMap;
import java.util.Map;

public final class HitBuilders {

	private HitBuilders() {
	}

	public static class EventBuilder {

		private final Map<String, String> mHit = new LinkedHashMap<String, String>();

		public EventBuilder setCategory(String category) {
			return set("category", category);
		}

		public EventBuilder setAction(String action) {
			return set("action", action);
		}

		public EventBuilder setLabel(String label) {
			return set("label", label);
		}

		private EventBuilder set(String field, String value) {
			if (value != null) mHit.put(field, value);
			return this;
		}

		public Map<String, String> build() {
			return new LinkedHashMap<String, String>(mHit);
		}
	}
}
