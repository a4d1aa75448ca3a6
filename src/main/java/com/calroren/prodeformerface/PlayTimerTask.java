package com.calroren.prodeformerface;

import java.util.TimerTask;

/**
 * Shows the next play frame once per tick.
 */
public class PlayTimerTask extends TimerTask {
	private DeformerDoc doc;

	public PlayTimerTask(DeformerDoc doc) {
		this.doc = doc;
	}

	public void run() {
		doc.processPlayTimer();
	}
}
