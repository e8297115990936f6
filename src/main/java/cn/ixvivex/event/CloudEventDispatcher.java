/*
 * Runs a background thread that takes CloudEvents from a FIFO queue and passes each one through
 * the interceptors, then the listeners, stopping as soon as any of them clears the event's doit
 * flag. Registration methods change the master lists under their own locks and set a changed flag.
 * The dispatch thread works from private copies that it refreshes only when that flag is set, so
 * callbacks may register or unregister without disturbing the loop in progress. deliver() and
 * stopDispatching() wake the waiting thread through the queue's monitor.
 */
package cn.ixvivex.event;

import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

public class CloudEventDispatcher implements Runnable
{
    private static CloudEventDispatcher sInstance;

    private List<CloudEventListener> mListeners;
    private List<CloudEventListener> mListenerCopy;
    private Queue<CloudEventInterceptor> mInterceptors;
    private List<CloudEventInterceptor> mInterceptorCopy;
    private Queue<CloudEvent> mQueue;
    private boolean mStop;
    private boolean mListenerChanged;
    private boolean mInterceptorChanged;

    private CloudEventDispatcher()
    {
        mListeners = new LinkedList<CloudEventListener>();
        mListenerCopy = new LinkedList<CloudEventListener>();
        mInterceptors = new LinkedList<CloudEventInterceptor>();
        mInterceptorCopy = new LinkedList<CloudEventInterceptor>();
        mQueue = new LinkedList<CloudEvent>();
    }

    /**
     * Creates the single instance on first call and returns that same one afterwards.
     */
    public static CloudEventDispatcher getInstance()
    {
        if (sInstance == null)
        {
            sInstance = new CloudEventDispatcher();
        }
        return sInstance;
    }

    public void add(CloudEventListener l)
    {
        synchronized (mListeners)
        {
            // Inserted at the front, so the listener added most recently is called first.
            mListeners.add(0, l);
            mListenerChanged = true;
        }
    }

    public void remove(CloudEventListener l)
    {
        synchronized (mListeners)
        {
            if (!mListeners.isEmpty())
            {
                mListeners.remove(l);
                mListenerChanged = true;
            }
        }
    }

    public void addInterceptor(CloudEventInterceptor i)
    {
        synchronized (mInterceptors)
        {
            // Interceptors run in the order they were added.
            mInterceptors.offer(i);
            mInterceptorChanged = true;
        }
    }

    public void removeInterceptor(CloudEventInterceptor i)
    {
        synchronized (mInterceptors)
        {
            mInterceptors.remove(i);
            mInterceptorChanged = true;
        }
    }

    public void clearAll()
    {
        synchronized (mInterceptors)
        {
            mInterceptors.clear();
            mInterceptorChanged = true;
        }
        synchronized (mListeners)
        {
            mListeners.clear();
            mListenerChanged = true;
        }
    }

    public void startDispatching()
    {
        mStop = false;
        // Each call starts a new daemon thread, which will not keep the process alive on its own.
        final Thread t = new Thread(this);
        t.setName("WiGame Event Dispatcher");
        t.setDaemon(true);
        t.start();
    }

    public void stopDispatching()
    {
        synchronized (mQueue)
        {
            mStop = true;
            // Wakes the dispatch thread if it is waiting, so it sees mStop and leaves its loop;
            // events still queued are not delivered.
            mQueue.notify();
        }
    }

    public void deliver(CloudEvent e)
    {
        synchronized (mQueue)
        {
            mQueue.offer(e);
            mQueue.notify();
        }
    }

    public void debugDeliver(int eventId, int statusCode, String body, String[] keyValueList)
    {
    }

    @Override
    public void run()
    {
        int i, size;
        while (! mStop)
        {
            CloudEvent e;
            synchronized (mQueue)
            {
                if (mQueue.isEmpty())
                {
                    try
                    {
                        mQueue.wait();
                    }
                    catch (final InterruptedException ex)
                    {
                    }
                }
                // After a stop no event is taken; if wait returned with the queue still empty,
                // poll yields null and the loop goes round again.
                e = mStop ? null : mQueue.poll();
            }

            if (e != null)
            {
                // The snapshot is rebuilt only after a change, so most events reuse the existing
                // copy without taking the lock.
                if (mInterceptorChanged)
                {
                    synchronized (mInterceptors)
                    {
                        mInterceptorCopy.clear();
                        mInterceptorCopy.addAll(mInterceptors);
                        mInterceptorChanged = false;
                    }
                }
                size = mInterceptorCopy.size();
                // An interceptor that sets doit to false stops the remaining interceptors and
                // keeps the event from every listener; a listener doing the same stops the later
                // listeners.
                for (i = 0; i < size && e.doit; ++i)
                {
                    final CloudEventInterceptor interceptor = mInterceptorCopy.get(i);
                    interceptor.onInterceptCloudEvent(e);
                }

                if (e.doit)
                {
                    if (mListenerChanged)
                    {
                        synchronized (mListeners)
                        {
                            mListenerCopy.clear();
                            mListenerCopy.addAll(mListeners);
                            mListenerChanged = false;
                        }
                    }
                    size = mListenerCopy.size();
                    for (i = 0; i < size && e.doit; ++i)
                    {
                        final CloudEventListener l = mListenerCopy.get(i);
                        l.onCloudEvent(e);
                    }
                }
            }
        }
    }

}
