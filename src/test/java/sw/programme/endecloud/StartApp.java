/*
 * Starts the agent in a simulated CipherLab device and prints its main screen to standard output.
 * It first sets up the device and a local ManagementServer with one profile. Then it registers the
 * AdcClient receiver and creates the service, in that order, before building MainActivity. If the
 * enroll system property is true, it broadcasts the server's enrollment code, waits for the status
 * text to read Online, and prints the screen again. Services are destroyed before the server shuts
 * down.
 */
package sw.programme.endecloud;

import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import sw.programme.endecloud.host.AdcClient;
import sw.programme.endecloud.host.DeviceHost;
import sw.programme.endecloud.host.ManagementServer;

/**
 * The start: the app on a CipherLab device, with Robolectric as Android and the management server
 * stand-in on this machine. Run by the README's start command, not by the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        DeviceHost.cipherLabDevice();
        ManagementServer server = new ManagementServer().start();
        // Profile id 1 is the id passed to enrollmentCode below. Its apps and blacklistPkgs arrays
        // are empty, so the profile names no apps and no blacklisted packages.
        server.addProfile(new JSONObject().put("id", 1).put("name", "Default profile").put("latestVersion", "1")
                .put("latestRevisionId", 1).put("apps", new JSONArray()).put("blacklistPkgs", new JSONArray()));
        String enrollmentCode = server.enrollmentCode(1, null);

        AdcClient.install(DeviceHost.application());
        DeviceHost.createEnDeCloudService();
        MainActivity mainActivity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Lets work queued during setup run before the first print.
        DeviceHost.run(500);
        printScreen(mainActivity);

        System.out.println("Enrollment code (QR code content) for the management server stand-in:");
        System.out.println(enrollmentCode);

        // Boolean.getBoolean reads a JVM system property: -Denroll=true enrolls, while an absent
        // or any other value skips enrollment.
        if (Boolean.getBoolean("enroll")) {
            System.out.println("Enrolling with it by the " + GeneralDefine.INTENT_ACTION_ENDECLOUD_ENROLL_DEVICE + " broadcast...");
            DeviceHost.application().sendBroadcast(new Intent(GeneralDefine.INTENT_ACTION_ENDECLOUD_ENROLL_DEVICE)
                    .putExtra(GeneralDefine.INTENT_EXTRA_KEY_ENDECLOUD_ENROLL_DATA, enrollmentCode));
            DeviceHost.runUntil(() -> text(mainActivity, R.id.connectionStatusText).equals("Online"), 30000);
            // Runs a while longer after Online so that later screen updates show in the second
            // print.
            DeviceHost.run(2000);
            printScreen(mainActivity);
        }

        DeviceHost.destroyServices();
        server.shutdown();
    }

    /**
     * Prints the title, then the status in brackets, then only the hint rows that are shown, so
     * the output changes with the activity's state. It then lists the visible menu items, for
     * example "Menu: [A] [B]".
     */
    private static void printScreen(MainActivity activity) {
        System.out.println("---- " + activity.getString(R.string.app_name) + " ----");
        System.out.println("[" + text(activity, R.id.connectionStatusText) + "]");
        int[] rows = {R.id.modelHintText, R.id.snHintText, R.id.ipHintText, R.id.profileHintText, R.id.lastUpdateHintText};
        for (int row : rows) {
            View view = activity.findViewById(row);
            if (view.isShown()) System.out.println(((TextView) view).getText());
        }
        // A fresh MenuBuilder gives onCreateOptionsMenu a menu to fill, whose items can then be
        // read one by one.
        Menu menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        StringBuilder items = new StringBuilder("Menu:");
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.isVisible()) items.append(" [").append(item.getTitle()).append("]");
        }
        System.out.println(items);
        System.out.println("--------");
    }

    /**
     * Fails with a ClassCastException if the view is not a TextView, and with a
     * NullPointerException if no view has this id.
     */
    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
