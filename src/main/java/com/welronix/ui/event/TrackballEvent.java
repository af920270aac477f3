package com.welronix.ui.event;

import com.welronix.ui.View;

public class TrackballEvent extends Event {
	public  static final int CLICK = 1;
	public  static final int UNCLICK = 2;
	public  static final int MOVE = 3;

	private int type;
	private int status;
	private float dx;
	private float dy;

	/**
	 * These accumulators are static, so they are shared by every instance and every caller.
	 */
	private static long lastTrackballEvent = 0; // To avoid multiple trackball events in a row
	private static float adx = 0;
	private static float ady = 0;

	/**
	 * Represents a trackball event.
	 * @param type The event type (CLICK, UNCLICK or MOVE)
	 * @param timestamp Time of occurrence in milliseconds
	 * @param status Status bits of the event
	 * @param dx Horizontal movement
	 * @param dy Vertical movement
	 */
	public TrackballEvent(int type, long timestamp,int status, float dx, float dy) {
		super(timestamp);
		this.type = type;
		this.status = status;
		this.dx = dx;
		this.dy = dy;
	}

	public static void appendTrackballEvent(int dx, int dy) {
		// DirectorEventHandler passes only -1, 0 or 1 per axis.
		adx += dx;
		ady += dy;
	}

	public static TrackballEvent dispatchAppendedMove() {
		TrackballEvent event = null;
		if (adx != 0 || ady !=0) {
			// At most one move is sent per 100 ms. Until then, further steps keep adding up.
			if (System.currentTimeMillis()-lastTrackballEvent > 100) { // To avoid multiple trackball events in a row
				// The sum is scaled down. For example, 7 steps right give dx 1.4, which getDX
				// reports as 1.
				event = new TrackballEvent(MOVE, System.currentTimeMillis(), 0, adx/5f, ady/5f);
				lastTrackballEvent = System.currentTimeMillis();
				adx = ady = 0;
			}
		}
		return event;
	}

	public boolean dispatch(View scene)
	{
		return scene.trackballEvent(this);
	}

	public int getDX() {
		// The cast truncates toward zero, so -0.8 becomes 0. Use getDXF to keep small moves.
		return (int) dx;
	}

	public float getDXF() {
		return dx;
	}

	public int getDY() {
		return (int) dy;
	}
	
	public float getDYF() {
		return dy;
	}

	/**
	 * Returns the status of the event as an integer.
	 * @return The status bits of the event
	 */
	public int getStatus()
	{
		return status;
	}
	
	public int getType() {
		return type;
	}
}
