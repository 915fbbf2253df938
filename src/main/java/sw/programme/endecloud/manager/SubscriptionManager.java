/*
 * Keeps a single process-wide registry of STOMP-style subscriptions sent over an OkHttp WebSocket,
 * mapping each destination path to its listener and to a numeric id. subscribe assigns the next
 * id, records the path in both maps and sends a SUBSCRIBE frame. unsubscribe looks that id up,
 * sends UNSUBSCRIBE and drops both entries. getListener lets incoming messages be routed by path,
 * and destroy tells every registered listener to tear down. Both maps are plain HashMaps with no
 * locking.
 */
package sw.programme.endecloud.manager;

import java.util.HashMap;
import java.util.Map;

import okhttp3.WebSocket;

import sw.programme.endecloud.listener.SubscriptionListener;

public class SubscriptionManager {
    private static final SubscriptionManager INSTANCE = new SubscriptionManager();

    private final Map<String, SubscriptionListener> subscriptionPathListenerMap;
    private final Map<String, Integer> subscriptionPathIdMap;
    /**
     * Starts at -1 so that the first subscribe sends id 0. It only ever grows, so ids are never
     * reused within the process.
     */
    private int subscriptionId;

    private SubscriptionManager() {
        subscriptionPathListenerMap = new HashMap<>();
        subscriptionPathIdMap = new HashMap<>();
        subscriptionId = -1;
    }

    public static SubscriptionManager getInstance() {
        return INSTANCE;
    }

    public void subscribe(WebSocket webSocket,
                          String subscriptionPath,
                          SubscriptionListener subscriptionListener) {
        subscriptionId += 1;
        subscriptionPathListenerMap.put(subscriptionPath, subscriptionListener);
        // Subscribing to a path that is already present replaces both its listener and its id, so
        // a later unsubscribe sends the newer id.
        subscriptionPathIdMap.put(subscriptionPath, subscriptionId);
        // A STOMP frame: the command line, one header per line, a blank line that ends the
        // headers, and a NUL byte that ends the frame.
        webSocket.send("SUBSCRIBE\n"
                + "id:" + subscriptionId + "\n"
                + "destination:" + subscriptionPath + "\n\n\0");
    }

    public void unsubscribe(WebSocket webSocket, String subscriptionPath) {
        if (!subscriptionPathIdMap.containsKey(subscriptionPath)) {
            return;
        }
        Integer subscriptionId = subscriptionPathIdMap.get(subscriptionPath);
        if (subscriptionId == null) {
            return;
        }
        webSocket.send("UNSUBSCRIBE\n"
                + "id:" + subscriptionId.toString() + "\n\n\0");
        subscriptionPathIdMap.remove(subscriptionPath);
        subscriptionPathListenerMap.remove(subscriptionPath);
    }

    public SubscriptionListener getListener(String subscriptionPath) {
        if (!subscriptionPathListenerMap.containsKey(subscriptionPath)) {
            return null;
        }
        return subscriptionPathListenerMap.get(subscriptionPath);
    }

    /**
     * Calls onDestroy on every listener but leaves both maps and the id counter as they are.
     */
    public void destroy() {
        for (Map.Entry<String, SubscriptionListener> entry : subscriptionPathListenerMap.entrySet()) {
            SubscriptionListener subscriptionListener = entry.getValue();
            subscriptionListener.onDestroy();
        }
    }
}
