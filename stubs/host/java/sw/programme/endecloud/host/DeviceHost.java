/*
 * The Android host's part, with Robolectric as the host: a CipherLab device's properties, its
 * ADB-over-Wi-Fi switch and network, creating and binding the app's services as Android would,
 * and running the main thread. Used by the start and the tests.
 */
package sw.programme.endecloud.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Looper;

import com.cipherlab.barcode.ReaderManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSystemProperties;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import sw.programme.endecloud.EnDeCloudService;
import sw.programme.endecloud.GeneralDefine;

public final class DeviceHost {
    public static final String SERIAL_NUMBER = "RS35-0001";
    public static final String MODEL = "rs35";
    /** The device's own address on its Wi-Fi network. */
    public static final String IP_ADDRESS = "192.168.1.20";

    private static final List<ServiceController<?>> services = new ArrayList<>();

    private DeviceHost() {
    }

    /** A CipherLab device with a 2D reader, on a Wi-Fi network with internet. */
    public static void cipherLabDevice() {
        ShadowBuild.setManufacturer("CipherLab");
        ShadowBuild.setDevice(MODEL);
        ShadowSystemProperties.override("persist.sys.deviceinfo.serialnumber", SERIAL_NUMBER);
        ShadowSystemProperties.override(ReaderManager.READER_TYPE_PROPERTY, "2D imager");
        ConnectivityManager connectivityManager = application().getSystemService(ConnectivityManager.class);
        shadowOf(connectivityManager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        Network network = connectivityManager.getActiveNetwork();
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(connectivityManager).setNetworkCapabilities(network, capabilities);
        LinkProperties linkProperties = new LinkProperties();
        linkProperties.addLinkAddress(new LinkAddress(IP_ADDRESS + "/24"));
        shadowOf(connectivityManager).setLinkProperties(network, linkProperties);
    }

    public static Application application() {
        return RuntimeEnvironment.getApplication();
    }

    /** Creates the service and lets bindService reach it, as Android does. */
    public static <T extends Service> T createService(Class<T> serviceClass) {
        ServiceController<T> controller = Robolectric.buildService(serviceClass).create();
        services.add(controller);
        T service = controller.get();
        Intent intent = new Intent(application(), serviceClass);
        shadowOf(application()).setComponentNameAndServiceForBindServiceForIntent(
                intent, new ComponentName(application(), serviceClass), service.onBind(intent));
        return service;
    }

    public static EnDeCloudService createEnDeCloudService() {
        return createService(EnDeCloudService.class);
    }

    /** Starts the next service the app asked Android to start, as Android would. */
    public static <T extends Service> T startRequestedService(Class<T> serviceClass) {
        Intent intent = shadowOf(application()).getNextStartedService();
        T service = createService(serviceClass);
        service.onStartCommand(intent, 0, 1);
        return service;
    }

    /** Stops a service the app asked to stop, as Android does. */
    public static void stopService(Class<? extends Service> serviceClass) {
        for (ServiceController<?> controller : services) {
            if (serviceClass.isInstance(controller.get())) {
                services.remove(controller);
                controller.destroy();
                return;
            }
        }
    }

    public static void destroyServices() {
        for (ServiceController<?> controller : services) controller.destroy();
        services.clear();
    }

    /** The device's ADB-over-Wi-Fi switch: it answers each request with success. */
    public static void adbOverWifi() {
        application().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                context.sendBroadcast(new Intent(GeneralDefine.INTENT_ACTION_ADB_OVER_WIFI_RESPONSE).putExtra("Status", 0));
            }
        }, new IntentFilter(GeneralDefine.INTENT_ACTION_ADB_OVER_WIFI_ENABLE));
    }

    public static void networkLost() {
        ConnectivityManager connectivityManager = application().getSystemService(ConnectivityManager.class);
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivityManager).getNetworkCallbacks()) {
            callback.onLost(connectivityManager.getActiveNetwork());
        }
    }

    public static void networkAvailable() {
        ConnectivityManager connectivityManager = application().getSystemService(ConnectivityManager.class);
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivityManager).getNetworkCallbacks()) {
            callback.onAvailable(connectivityManager.getActiveNetwork());
        }
    }

    /** Runs the main thread, its clock going with the wall clock, until the condition holds. */
    public static boolean runUntil(BooleanSupplier condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (System.currentTimeMillis() < end) {
            ShadowLooper shadowLooper = shadowOf(Looper.getMainLooper());
            shadowLooper.idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) return true;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return condition.getAsBoolean();
    }

    /** Runs the main thread for that long. */
    public static void run(long millis) {
        runUntil(() -> false, millis);
    }
}
