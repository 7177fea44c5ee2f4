// Stand-in for the streaming SDK's status timer task: each tick runs a StatusUpdater on the view's UI thread.
package com.veldano.streaming.view;

import java.util.TimerTask;

class StatusTimerTask extends TimerTask {
	final R5VideoView view;

	StatusTimerTask(R5VideoView view) {
		this.view = view;
	}

	@Override
	public void run() {
		view.post(new StatusUpdater(this));
	}
}
