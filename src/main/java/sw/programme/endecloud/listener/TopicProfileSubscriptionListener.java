/*
 * Picks profile messages out of STOMP frames and hands them to
 * ServerCommandListener.onProfileReceived. A frame counts only when its JSON body has both
 * "command" and "data" and the command names PROFILE_INFO; any other command is ignored. Unlike
 * the server-response handler, no status is checked. Parsing errors are logged and never escape
 * execute.
 */
package sw.programme.endecloud.listener;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;

import org.json.JSONObject;

import sw.programme.endecloud.model.ProfileInfo;
import sw.programme.endecloud.model.ServerResponse;
import sw.programme.endecloud.type.ServerCommand;
import sw.programme.endecloud.type.StompFrame;

/**
 * @hide
 * Handles profile messages received on the profile topic subscription
 */
public class TopicProfileSubscriptionListener implements SubscriptionListener {

    private final static String TAG = "EnDeCloudTopicProfile";

    private final Context context;
    private final ServerCommandListener serverCommandListener;

    public TopicProfileSubscriptionListener(Context context, ServerCommandListener serverCommandListener) {
        this.context = context;
        this.serverCommandListener = serverCommandListener;
    }

    @Override
    public void execute(StompFrame stompFrame) {
        try {
            // get the message body
            JSONObject bodyObject = stompFrame.getBody();

            if (bodyObject.has("command") && bodyObject.has("data")) {
                String command = bodyObject.getString("command");
                // valueOf throws IllegalArgumentException for a name that is not a ServerCommand
                // constant. An unknown command therefore ends in the catch block instead of being
                // skipped quietly.
                if (ServerCommand.valueOf(command) == ServerCommand.PROFILE_INFO) {
                    JSONObject dataObject = ServerResponse.getData(bodyObject);
                    // A missing data object, or a Gson result of null below, drops the frame
                    // without a callback.
                    if (dataObject == null) return;
                    ProfileInfo profileInfo = new Gson().fromJson(dataObject.toString(), ProfileInfo.class);
                    if (profileInfo == null) return;
                    if (serverCommandListener != null) {
                        serverCommandListener.onProfileReceived(profileInfo);
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Holds no resources, so there is nothing to release.
     */
    @Override
    public void onDestroy() {

    }
}
