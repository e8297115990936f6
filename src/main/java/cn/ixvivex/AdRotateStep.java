package cn.ixvivex;

class AdRotateStep implements Runnable {

	final AdRotateTask task;
	
	AdRotateStep(AdRotateTask r) {
		task = r;
	}
	
	@Override
	public void run() {
		// Moves back and forth across the banners, e.g. with 3 ads: 0, 1, 2, 1, 0, 1. An empty
		// list has none to move to.
		if (task.activity.mAds != null && task.activity.mAds.size() > 0) {
			int count = task.activity.mAds.size();
			
			if (task.index == 0) {
				task.direction = 1;
			}
			if (task.index == task.activity.mAds.size() - 1) {
				task.direction = -1;
			}
			
			task.index += task.direction;
			
			task.activity.mScrollScreen.snapToScreen(task.index % count);
	    }
	}
}
