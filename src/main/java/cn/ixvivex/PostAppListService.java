/*
 * Runs as a started service that uploads the device's package list changes and then stops itself.
 * onStartCommand checks the network, initializes Global if needed, registers for cloud events and
 * starts a background diff-and-post. onCloudEvent waits for the post result and, on success, moves
 * the temporary app list preference into the saved one before stopping.
 */
package cn.ixvivex;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import cn.ixvivex.event.CloudEvent;
import cn.ixvivex.event.CloudEventDispatcher;
import cn.ixvivex.event.CloudEventListener;

public class PostAppListService extends Service implements CloudEventListener {

    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }
    
    /**
     * Without network it stops at once and returns START_NOT_STICKY; otherwise it returns the
     * default Service result.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        int ret;
        if (Utilities.isNetworkAvailable(this)) {
            if (Global.getContext() == null) {
                Global.init(getApplicationContext());
            }
            CloudEventDispatcher.getInstance().add(this);
            postAppList();
            ret = super.onStartCommand(intent, flags, startId);
        } else {
            stopSelf();
            ret = START_NOT_STICKY;
        }
        return ret;
    }
    
    @Override
    public void onDestroy() {
        CloudEventDispatcher.getInstance().remove(this);
        super.onDestroy();
    }
    
    /**
     * The saved list is read on the calling thread; the diff against installed packages and the
     * upload run on a minimum-priority thread.
     */
    private void postAppList() {
        String oldAppList = PrefManager.getAppListString(this);
        Thread thread = new Thread() {

            @Override
            public void run() {
                String deletedInfos = Utilities
                        .getInstalledDeletedPackageList(
                                Utilities.getInstalledPackageInfo(),
                                oldAppList);

                String deviceModel = DeviceInfo.getModel();
                CloudApi.postAppLists(deletedInfos, deviceModel);
            }
        };
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();
    }

    @Override
    public void onCloudEvent(CloudEvent event) {
        switch (event.id) {
            // app list posted
            case CloudEvent.EV_POST_APPLIST:
                // On failure the saved list is left unchanged, so the next run diffs against the
                // same baseline. The service stops whether or not the post succeeded.
                if (!event.failed) {
                    PrefManager.setAppListString(this,
                            PrefManager.getTempAppListString(this));
                    PrefManager.setTempAppListString(this, "");
                }
                stopSelf();
                break;
        }
    }
}
