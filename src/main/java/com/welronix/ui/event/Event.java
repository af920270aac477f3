/*
 * Base for queued input events: each keeps its timestamp in milliseconds and routes itself to a
 * view through dispatch.
 */
package com.welronix.ui.event;

import com.welronix.ui.View;

public abstract class Event {
	public static final int STATUS_FAKE_EVENT = 1 << 14;
	private long timestamp;

	protected Event(long timestampMillis) {
		timestamp = timestampMillis;
	}

	public abstract boolean dispatch(View scene);

	/**
	 * @return Milliseconds of event
	 */
	public long getTimestamp() {
		return timestamp;
	}
}
