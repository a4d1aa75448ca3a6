package com.calroren.prodeformerface;

import java.util.TimerTask;

/**
 * Applies the held timed tool once per tick.
 */
public class ToolTimerTask extends TimerTask {
	private DeformerDoc doc;

	public ToolTimerTask(DeformerDoc doc) {
		this.doc = doc;
	}

	public void run() {
		doc.processToolTimer();
	}
}
