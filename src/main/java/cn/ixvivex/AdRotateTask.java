/*
 * Timer task whose ticks each run an AdRotateStep on the UI thread, which moves index by
 * direction.
 */
package cn.ixvivex;

import java.util.TimerTask;

class AdRotateTask extends TimerTask {

	int index = 0;
	int direction = 1;
	final GameTodayActivity activity;
	
	AdRotateTask(GameTodayActivity activity) {
		this.activity = activity;
	}
	
	public void run() {
		activity.runOnUiThread(new AdRotateStep(this));
	}
}
