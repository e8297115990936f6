package cn.ixvivex.event;

/**
 * Interface for callbacks when cloud event routine is traversing.
 */
public interface CloudEventListener
{
    /**
     * Called on the dispatcher's daemon thread. Clearing e.doit skips the listeners after this
     * one.
     */
    void onCloudEvent(CloudEvent e);
}
