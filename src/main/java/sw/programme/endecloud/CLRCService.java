/*
 * Runs a remote control session: onStartCommand reads the Gson-encoded RCInfo from the "rcInfo"
 * extra and binds to EnDeCloudService. Once bound, the connection callback creates an
 * ADBOverWifiResponseReceiver for that service, registers it, marks it START and broadcasts an
 * enable request. onDestroy undoes this in reverse: it unbinds, marks the receiver STOP,
 * broadcasts a disable request and unregisters the receiver later on the main thread. The receiver
 * field doubles as the sign that a session began, so nothing is sent on destroy if binding never
 * connected.
 */
package sw.programme.endecloud;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.google.gson.Gson;

import sw.programme.endecloud.model.RCInfo;
import sw.programme.endecloud.receiver.ADBOverWifiResponseReceiver;
import sw.programme.endecloud.type.RemoteControlAction;

/**
 * Remote control session started by EnDeCloudService with the "rcInfo" extra. It turns ADB over
 * Wi-Fi on while it runs and off when it is stopped; the answers go to the running
 * EnDeCloudService.
 */
public class CLRCService extends Service {
    private static final String TAG = "EnDeCloudRC";

    private ADBOverWifiResponseReceiver adbOverWifiResponseReceiver;
    private boolean bound;

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Returns early on a repeated connection so the receiver is not registered twice.
            if (adbOverWifiResponseReceiver != null) return;

            EnDeCloudService enDeCloudService = ((EnDeCloudService.EnDeCloudBinder) service).getService();
            adbOverWifiResponseReceiver = new ADBOverWifiResponseReceiver(enDeCloudService);
            // Registered on the application so that the answer to turning it off still arrives
            // after this service is gone.
            getApplicationContext().registerReceiver(adbOverWifiResponseReceiver,
                    new IntentFilter(GeneralDefine.INTENT_ACTION_ADB_OVER_WIFI_RESPONSE));
            adbOverWifiResponseReceiver.setRemoteControlAction(RemoteControlAction.START);
            sendADBOverWifiBroadcast(true);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not offered; the service only runs through start commands.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent and a missing extra both leave rcInfo null, which stops the service
        // without binding.
        String rcInfoData = intent != null ? intent.getStringExtra("rcInfo") : null;
        RCInfo rcInfo = rcInfoData != null ? new Gson().fromJson(rcInfoData, RCInfo.class) : null;
        if (rcInfo == null) {
            stopSelf();
            return START_NOT_STICKY;
        }

        Log.i(TAG, "Remote control requested (host: " + rcInfo.getHost() + ", port: " + rcInfo.getPort() + ")");
        // The bound flag makes later start commands only log; a second request does not bind
        // again.
        if (!bound) {
            bound = bindService(new Intent(this, EnDeCloudService.class), serviceConnection, BIND_AUTO_CREATE);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (bound) unbindService(serviceConnection);
        if (adbOverWifiResponseReceiver == null) return;

        // The receiver is captured in a local so the delayed task unregisters this exact instance.
        ADBOverWifiResponseReceiver receiver = adbOverWifiResponseReceiver;
        receiver.setRemoteControlAction(RemoteControlAction.STOP);
        sendADBOverWifiBroadcast(false);
        // The delay of CHECK_RC_START_TIMEOUT milliseconds is the window left for that answer, and
        // the task uses the application context because this service is destroyed by then.
        new Handler(Looper.getMainLooper()).postDelayed(
                () -> getApplicationContext().unregisterReceiver(receiver), GeneralDefine.CHECK_RC_START_TIMEOUT);
    }

    private void sendADBOverWifiBroadcast(boolean enable) {
        Intent intent = new Intent(GeneralDefine.INTENT_ACTION_ADB_OVER_WIFI_ENABLE);
        intent.putExtra(GeneralDefine.INTENT_EXTRA_KEY_ADB_OVER_WIFI_ENABLE, enable);
        sendBroadcast(intent);
    }
}
