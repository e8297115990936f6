package cn.ixvivex.event;

/**
 * Interface for callbacks when cloud event routine is traversing.
 */
public interface CloudEventInterceptor
{
    /**
     * Callback when cloud event came to the event dispatcher.
     * <p>
     * Cloud event dispatcher will invoke this callback on every interceptor
     * registered when queue is traversing.
     * @param e The cloud event object.
     */
    void onInterceptCloudEvent(CloudEvent e);
}
