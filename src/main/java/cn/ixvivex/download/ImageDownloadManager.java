/*
 * Loads images from a cache directory by id. When an image is missing or will not decode, it
 * starts one DownloadTask per URL and broadcasts the id once that download finishes with data.
 * mTasks is keyed by URL, holds the tasks in flight, and is the lock for every change to them. The
 * shared listener removes a task when it finishes, fails or is cancelled. Nothing is queued until
 * start() is called, and stop() cancels everything and blocks new downloads again. tryLoad reads
 * the file named by the id in the same directory whose path and id are passed to each task.
 */
package cn.ixvivex.download;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Log;

import cn.ixvivex.Global;
import cn.ixvivex.Utilities;

import java.io.File;
import java.net.MalformedURLException;
import java.util.Collection;
import java.util.HashMap;

public class ImageDownloadManager
{
    public static final String ACTION_IMAGE_DOWNLOADED = "com.7youxi.IMAGE_DOWNLOADED";
    public static final String EXTRA_OUT_IMAGE_ID= "image_id";
    
    private static final String LOG = "ImageManager";
    
    private static final int TIMEOUT = 10000; //10s
    
    /**
     * Pairs the cache file name (id) with the URL to fetch it from; tryLoad builds it and hands it
     * to addDownload.
     */
    private static final class DownloadEntry
    {
        String id;
        String url;
    }
    
    private HashMap<String, DownloadTask> mTasks = new HashMap<String, DownloadTask>();
    /**
     * Maps each URL to the id it was queued under, so finishDownload can find the id to broadcast;
     * entries are added in addDownload and never removed in this class.
     */
    private HashMap<String, String> mIdUrls = new HashMap<String, String>();
    private boolean mAbortAll;
    
    /**
     * Every task shares this one listener; each finish, error or cancel callback drops the task
     * from mTasks under its lock, so the same URL can be queued again.
     */
    private DownloadTaskListener imageDownloadTaskListener = new DownloadTaskListener()
    {
        @Override
        public void updateProgress(DownloadTask task)
        {
        }
        
        @Override
        public void preDownload(DownloadTask task)
        {            
        }
        
        @Override
        public void finishDownload(DownloadTask task)
        {
            Log.i("TEST", task.getTotalSize() + " " + task.getTotalTime() + " " + task.getDownloadSpeed());
            
            // A broadcast goes out only when the URL maps to a non-empty id and the task reports a
            // size above zero, so an empty download raises no event.
            String id = mIdUrls.get(task.getUrl());
            if (!TextUtils.isEmpty(id) && task.getTotalSize() > 0)
            {
                notifyChange(ACTION_IMAGE_DOWNLOADED, id);
            }
            synchronized (mTasks)
            {
                mTasks.remove(task.getUrl());
            }
            return;
        }
        
        @Override
        public void errorDownload(DownloadTask task, int error)
        {
            synchronized (mTasks)
            {
                mTasks.remove(task.getUrl());
            }
        }
        
        @Override
        public void cancelDownload(DownloadTask task)
        {
            synchronized (mTasks)
            {
                mTasks.remove(task.getUrl());
            }
        }
    };
    
    private BitmapFactory.Options mDecodeOptions;
    
    /**
     * Starts true: addDownload ignores requests until start() clears it, and abort/abortAll do
     * nothing while stopped.
     */
    private boolean mStop = true;

    public ImageDownloadManager(Context context)
    {
        mDecodeOptions = new BitmapFactory.Options();
    }
    
    public void clearCache(String id)
    {
        File file = new File(Global.getCacheDir(), id);
        if (file.exists()) file.delete();
    }

    public void start()
    {
        if (mStop)
        {
            mStop = false;
            // Old files are pruned only on the stopped-to-started transition, so repeated start()
            // calls don't rescan the directory.
            removeOutOfDateFile();
        }
    }
    
    public void stop()
    {
        if (!mStop)
        {
            synchronized (mTasks)
            {
                // Every task in flight is cancelled and the map emptied; after this, addDownload
                // returns early until start() runs again.
                mStop = true;
                Collection<DownloadTask> c =  mTasks.values();
                for (DownloadTask task : c)
                {
                    task.cancel(true);
                }
                mTasks.clear();
            }
        }
    }

    public void abort(String url)
    {
        if (!mStop)
        {
            synchronized (mTasks)
            {
                // Looked up by URL, the same key addDownload used; an unknown URL is ignored.
                DownloadTask task = mTasks.get(url);
                if (task != null)
                {
                    task.cancel(true);
                    mTasks.remove(url);
                }
            }
        }
    }
    
    public void abortAll()
    {
        if (!mStop)
        {
            synchronized (mTasks)
            {
                mAbortAll = true;
                Collection<DownloadTask> c =  mTasks.values();
                for (DownloadTask task : c)
                {
                    task.cancel(true);
                }
                mTasks.clear();
            }
        }
    }
    
    /**
     * Returns the cached bitmap for id if it decodes. Otherwise it queues a download, when url is
     * non-empty and the network is available, and falls back to decoding resDefault. It returns
     * null if resDefault is 0 or fails to decode. An empty id skips both the cache and the
     * download.
     */
    public Bitmap tryLoad(String id, String url, int resDefault)
    {
        Bitmap bitmap = null;
        if (!TextUtils.isEmpty(id))
        {
            File file = new File(Global.getCacheDir(), id);
            if (file.exists())
            {
                try
                {
                    bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), mDecodeOptions);
                }
                catch (OutOfMemoryError e)
                {
                }
                // A file that fails to decode is deleted so the next attempt downloads it afresh,
                // including when decoding ran out of memory.
                if (bitmap == null)
                {
                    file.delete();
                }
            }
            if (bitmap == null && !TextUtils.isEmpty(url) && Utilities.isNetworkAvailable(Global.getContext()))
            {
                DownloadEntry entry = new DownloadEntry();
                entry.url = url;
                entry.id = id;
                addDownload(entry);
            }
        }
        if (bitmap == null && resDefault != 0)
        {
            try
            {
                // Any Throwable from decoding the fallback resource is swallowed, leaving bitmap
                // null.
                bitmap = BitmapFactory.decodeResource(Global.getContext().getResources(), resDefault);
            }
            catch (Throwable e)
            {
                
            }
        }
        return bitmap;
    }
    
    /**
     * Deduplicates by URL: while a task for entry.url is in mTasks, later entries with that URL
     * are dropped even if their id differs, so only the first id is broadcast.
     */
    public void addDownload(DownloadEntry entry)
    {
        if (entry == null) return;
        if (mStop) return;
        
        synchronized (mTasks)
        {
            try
            {
                if (!mTasks.containsKey(entry.url))
                {
                    mIdUrls.put(entry.url, entry.id);
                    // If this constructor throws MalformedURLException, the catch below only
                    // prints it; the URL then has an mIdUrls entry but no task, so a later call
                    // will try again.
                    DownloadTask task = new DownloadTask(Global.getContext(), 
                            entry.url, 
                            Global.getCacheDir().getAbsolutePath(),
                            entry.id,
                            imageDownloadTaskListener);
                    // The task is stored before execute so it is already in the map when a
                    // callback removes it.
                    mTasks.put(entry.url, task);
                    task.execute();
                }
            }
            catch (MalformedURLException e)
            {
                e.printStackTrace();
            }
        }
    }
    
    public void removeOutOfDateFile()
    {
        File path = Global.getCacheDir();
        File[] files = path.listFiles();
        if (files == null) return;
        // Seven days in milliseconds: 7 * 24 * 3600 = 604800 seconds, and times 1000l gives
        // 604,800,000; the long literal makes that last multiply use long arithmetic.
        long maxAgeMillis = 7 * 24 * 3600 * 1000l;
        long now = System.currentTimeMillis();
        for (File file : files)
        {
            // Files untouched for over seven days are deleted, except the one named
            // Global.LOADINGFILE, which is kept whatever its age.
            if (now - file.lastModified() > maxAgeMillis && !file.getName().equals(Global.LOADINGFILE))
            {
                file.delete();
            }
        }
    }
    
    private void notifyChange(String what, String id)
    {
        Intent intent = new Intent(what);
        intent.putExtra(ImageDownloadManager.EXTRA_OUT_IMAGE_ID, id);
        // FLAG_RECEIVER_REGISTERED_ONLY limits delivery to receivers registered at runtime;
        // receivers declared in a manifest are not started for it.
        intent.setFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
        Global.sendBroadcast(intent);
    }
}
