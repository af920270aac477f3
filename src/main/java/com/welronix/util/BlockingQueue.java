/*
 * Adds waiting reads to Queue: get blocks until put stores an item and calls notify. The timed get
 * waits at most once and returns null if the queue is still empty.
 */
package com.welronix.util;

public class BlockingQueue extends Queue {
	public BlockingQueue() {
	}

	@Override
	public synchronized Object get() {
		while (size() == 0) {
			try {
				wait();
			} catch (InterruptedException ex) {
			}
		}
		return super.get();
	}

	public synchronized Object get(float timeout) {
		if (size() == 0) {
			// The timeout is in seconds, so 0.25 gives a 250 ms wait.
			long duration = (int) (1000.f * timeout);
			try {
				wait(duration);
			} catch (InterruptedException ex) {
			}
		}
		if (size() == 0)
			return null;
		return super.get();
	}

	@Override
	public synchronized Object peek() {
		return super.peek();
	}

	@Override
	public synchronized Object peek(int n) {
		return super.peek(n);
	}

	@Override
	public synchronized void put(Object obj) {
		super.put(obj);
		notify();
	}
}
