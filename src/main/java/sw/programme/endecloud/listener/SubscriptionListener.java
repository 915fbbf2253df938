/*
 * Contract for subscription handlers: execute takes each incoming STOMP frame and may throw, and
 * onDestroy is the cleanup hook.
 */
package sw.programme.endecloud.listener;

import sw.programme.endecloud.type.StompFrame;

/**
 * @hide
 */
public interface SubscriptionListener {

    void execute(StompFrame stompFrame) throws Exception;

    void onDestroy();
}
