/*
 * Shows a device status screen with model, serial number, IPv4 address, profile name and last
 * deployment time, plus an online, offline or not-enrolled indicator, all kept current by a bound
 * EnDeCloudService. onCreate starts and binds the service, and serviceConnection registers this
 * activity as its service, enrollment and network listener once the binder arrives. Those
 * callbacks set the shared flags enrolled, connected and networkAvailable, then call updateUI and
 * updateMainMenu to redraw. Deployment callbacks drive one modal dialog held in progressDialog,
 * from preparing through progress to completion or error. Until the service is bound, enrollment
 * state is read from saved preferences instead.
 */
package sw.programme.endecloud;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.Date;

import sw.programme.endecloud.listener.AgentEnrollEventListener;
import sw.programme.endecloud.listener.NetworkEventListener;
import sw.programme.endecloud.listener.ServiceEventListener;
import sw.programme.endecloud.type.DeploymentStatus;
import sw.programme.endecloud.type.ErrorCode;
import sw.programme.endecloud.util.DeviceUtil;
import sw.programme.endecloud.util.NetworkUtil;
import sw.programme.endecloud.util.PrefsUtil;

public class MainActivity extends AppCompatActivity implements ServiceEventListener, AgentEnrollEventListener, NetworkEventListener {
    private static final String TAG = "EnDeCloudMain";
    private static final String INFO_HINT_FORMAT = "%s: %s";
    /**
     * Null until serviceConnection.onServiceConnected runs, which happens asynchronously after
     * bindService, so every use checks for null first.
     */
    private EnDeCloudService enDeCloudService;
    /**
     * Starts false and is overwritten by updateUI from the service whenever the service is bound.
     */
    private boolean connected;
    private boolean enrolled;
    private boolean networkAvailable;
    private TextView profileHintText;
    private TextView lastUpdateHintText;
    private TextView connectionStatusText;
    private TextView ipHintText;
    private ImageView connectionStatusImage;
    private LinearLayout ipRowContainer;
    private LinearLayout profileRowContainer;
    private LinearLayout lastUpdateRowContainer;
    /**
     * Kept apart from the dialog so the progress callbacks can rewrite its hint text in place; it
     * is not cleared on dismiss, so those callbacks also test progressDialog.
     */
    private View progressDialogView;
    private Menu mainMenu;
    private AlertDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // On devices that fail this check the task closes and returns before the service is
        // started or bound and before any view field is set; onDestroy repeats the same check
        // before unbinding.
        if (!DeviceUtil.isCipherLabDevice()) {
            finishAffinity();
            return;
        }

        Intent intent = new Intent(this, EnDeCloudService.class);

        // From Android O a service started from the app must go through startForegroundService;
        // starting it as well as binding keeps it running after this activity unbinds.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(intent);
        } else {
            startService(intent);
        }

        // The service reference is not available yet when this returns; it arrives later in
        // serviceConnection.
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);

        initUI();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Check network status
        networkAvailable = NetworkUtil.isNetworkAvailable(this);

        // Both refreshes run on every resume, so state changed while another screen was in front,
        // such as after enrollment, shows up on return.
        updateMainMenu();
        updateUI();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Removing the listeners stops the service calling back into a destroyed activity; skipped
        // if the binding never completed.
        if (enDeCloudService != null) {
            enDeCloudService.removeServiceEventListener(this);
            enDeCloudService.removeAgentEnrollEventListener(this);
            enDeCloudService.removeNetworkEventListener(this);
        }

        // Bound in onCreate on CipherLab devices, connected or not yet.
        if (DeviceUtil.isCipherLabDevice()) {
            unbindService(serviceConnection);
        }

        // Dismissed here so an open deploy dialog does not outlive its window.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Stored so updateMainMenu can toggle items later; before this callback mainMenu is null
        // and updateMainMenu returns at once.
        mainMenu = menu;

        getMenuInflater().inflate(R.menu.main_menu, menu);

        updateMainMenu();

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.mainMenuEnroll) {
            startActivity(new Intent(this, EnrollmentActivity.class));
        } else if (id == R.id.mainMenuAbout) {
            showAboutDialog();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Initialize UI.
     */
    private void initUI() {
        connectionStatusImage = findViewById(R.id.connectionStatusImage);
        connectionStatusText = findViewById(R.id.connectionStatusText);

        // INFO_HINT_FORMAT yields label and value joined by a colon and space, for example "Model:
        // abc".
        String modelInfo = String.format(INFO_HINT_FORMAT, getString(R.string.main_model), Build.DEVICE);
        ((TextView) findViewById(R.id.modelHintText)).setText(modelInfo);

        String snInfo = String.format(INFO_HINT_FORMAT, getString(R.string.main_sn), DeviceUtil.getSerialNumber(this));
        ((TextView) findViewById(R.id.snHintText)).setText(snInfo);

        ipRowContainer = findViewById(R.id.ipRowContainer);
        ipHintText = findViewById(R.id.ipHintText);
        profileRowContainer = findViewById(R.id.profileRowContainer);
        profileHintText = findViewById(R.id.profileHintText);
        lastUpdateRowContainer = findViewById(R.id.lastUpdateRowContainer);
        lastUpdateHintText = findViewById(R.id.lastUpdateHintText);
    }

    /**
     * Update UI.
     */
    private void updateUI() {
        // Service callbacks reach this method as well, and runOnUiThread makes the view changes
        // run on the UI thread in either case.
        runOnUiThread(() -> {
            // Refreshed first because updateConnectionStatus and the row visibility below both
            // read this field.
            enrolled = isEnrolled();

            // When unbound, connected keeps its last value, which is false before any connection
            // callback.
            if (enDeCloudService != null) {
                connected = enDeCloudService.isConnected();
            }

            updateConnectionStatus();

            // IP hint
            ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            Network network = connectivityManager.getActiveNetwork();
            LinkProperties linkProperties = connectivityManager.getLinkProperties(network);
            String ip = "";

            // Null link properties leave ip empty, which hides the IP row below.
            if (linkProperties != null) {
                for (LinkAddress linkAddress : linkProperties.getLinkAddresses()) {
                    InetAddress inetAddress = linkAddress.getAddress();
                    if (inetAddress instanceof Inet4Address) ip = inetAddress.getHostAddress();
                }
            }

            if (ip != null && !ip.isEmpty()) {
                String ipInfo = String.format(INFO_HINT_FORMAT, getString(R.string.main_ip), ip);
                ipHintText.setText(ipInfo);
                ipRowContainer.setVisibility(View.VISIBLE);
            } else {
                ipRowContainer.setVisibility(View.GONE);
            }

            // Profile hint
            String profileName = PrefsUtil.getProfileName(this);

            // A missing or empty name is shown as "Unknown" rather than an empty value.
            if (profileName == null || profileName.isEmpty()) {
                profileName = "Unknown";
            }

            String profileInfo = String.format(INFO_HINT_FORMAT, getString(R.string.main_profile), profileName);
            profileHintText.setText(profileInfo);

            // Latest deployment time hint
            long lastDeployTime = PrefsUtil.getLastDeployTime(this);
            String lastDeployTimeText;

            // The stored value is epoch milliseconds; zero or less means no deployment has been
            // recorded and shows the not-deployed text.
            if (lastDeployTime > 0) {
                lastDeployTimeText = GeneralDefine.GENERAL_DATE_FORMAT.format(new Date(lastDeployTime));
            } else {
                lastDeployTimeText = getString(R.string.not_deployed);
            }

            String lastUpdateInfo = String.format(INFO_HINT_FORMAT, getString(R.string.main_last_update), lastDeployTimeText);
            lastUpdateHintText.setText(lastUpdateInfo);

            // Profile and last-update rows appear only when enrolled, while the IP row depends
            // only on finding an IPv4 address.
            int visibility = enrolled ? View.VISIBLE : View.GONE;
            profileRowContainer.setVisibility(visibility);
            lastUpdateRowContainer.setVisibility(visibility);
        });
    }

    /**
     * Update connection status (online, offline, or not enrolled).
     */
    private void updateConnectionStatus() {
        // Enrollment is tested before connection, so an unenrolled device shows not enrolled even
        // if connected; offline and not enrolled share the offline icon and differ only in tint
        // and text.
        runOnUiThread(() -> {
            Drawable drawable;
            int color;
            String statusText;

            if (enrolled) {
                if (connected) {
                    drawable = ContextCompat.getDrawable(this, R.drawable.ic_cloud_online);
                    color = ContextCompat.getColor(this, R.color.online);
                    statusText = getString(R.string.online);
                } else {
                    drawable = ContextCompat.getDrawable(this, R.drawable.ic_cloud_offline);
                    color = ContextCompat.getColor(this, R.color.offline);
                    statusText = getString(R.string.offline);
                }
            } else {
                drawable = ContextCompat.getDrawable(this, R.drawable.ic_cloud_offline);
                color = ContextCompat.getColor(this, R.color.not_enrolled);
                statusText = getString(R.string.not_enrolled);
            }

            connectionStatusText.setText(statusText);
            connectionStatusImage.setImageDrawable(drawable);
            // The color filter tints the single drawable, so one icon serves both offline and not
            // enrolled.
            connectionStatusImage.setColorFilter(color);
        });
    }

    /**
     * Prefers the live service state and falls back to the saved preference before binding, and
     * also stores the result in the enrolled field.
     */
    private boolean isEnrolled() {
        if (enDeCloudService != null) {
            enrolled = enDeCloudService.isEnrolled();
        } else {
            enrolled = PrefsUtil.isDeviceEnrolled(this);
        }

        return enrolled;
    }

    private void updateMainMenu() {
        if (mainMenu == null) {
            return;
        }

        // Read outside the runnable; the runnable then reads the field, not a captured copy.
        enrolled = isEnrolled();

        runOnUiThread(() -> {
            for (int i = 0; i < mainMenu.size(); i++) {
                MenuItem menuItem = mainMenu.getItem(i);
                // The enroll item is visible only while the device is not enrolled.
                if (menuItem.getItemId() == R.id.mainMenuEnroll) menuItem.setVisible(!enrolled);
            }
        });
    }

    private void showAboutDialog() {
        try {
            View dialogView = View.inflate(this, R.layout.about_dialog, null);
            // A null versionName is turned into an exception so it takes the same catch path,
            // which shows a toast instead of the dialog.
            String version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;

            if (version == null) {
                throw new Exception("Unable to get app version");
            }

            ((TextView) dialogView.findViewById(R.id.appNameText)).setText(getString(R.string.app_name));
            ((TextView) dialogView.findViewById(R.id.appVersionText)).setText(version);

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setView(dialogView);
            builder.setIcon(R.mipmap.ic_launcher_v2);
            builder.setTitle(R.string.app_name);
            builder.setPositiveButton(android.R.string.ok, (dialogInterface, i) -> {
                // Do nothing
            });
            builder.create().show();
        } catch (Exception e) {
            Log.e(TAG, e.toString());
            e.printStackTrace();
            // The toast joins the two strings with a single space.
            Toast.makeText(this, String.format("%s %s", getString(R.string.some_error_occurred), getString(R.string.please_try_again)), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onEnrolled() {
        // The flag changes at once, but the menu, screen and success toast follow 1500 ms later;
        // the Handler is built inside runOnUiThread, so it posts to the main looper.
        enrolled = true;

        // Show enrollment success message
        runOnUiThread(() -> new Handler().postDelayed(() -> {
            updateMainMenu();
            updateUI();
            Toast.makeText(this, R.string.device_enrolled_message, Toast.LENGTH_LONG).show();
        }, 1500));
    }

    @Override
    public void onEnrollStarted() {

    }

    @Override
    public void onEnrollFailed(ErrorCode errorCode) {

    }

    @Override
    public void onWifiProvisioningStarted() {

    }

    @Override
    public void onWifiProvisioningFinished() {

    }

    @Override
    public void onUnenrolled() {
        enrolled = false;

        runOnUiThread(() -> {
            try {
                // Any open progress dialog is closed and the reference cleared, so later progress
                // callbacks find no dialog and do nothing.
                if (progressDialog != null && progressDialog.isShowing()) {
                    try {
                        progressDialog.dismiss();
                    } catch (Exception ignore) {
                    } finally {
                        progressDialog = null;
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, e.toString());
                e.printStackTrace();
            }

            try {
                Toast.makeText(this, R.string.device_unenrolled_message, Toast.LENGTH_LONG).show();
                updateMainMenu();
                updateUI();

                // Refresh the UI once more after a second
                new Handler().postDelayed(this::updateUI, 1000);
            } catch (Exception e) {
                Log.e(TAG, e.toString());
                e.printStackTrace();
            }
        });
    }

    @Override
    public void onConnected() {
        // updateUI re-reads isConnected from the bound service, so the service's own state decides
        // what is drawn.
        connected = true;
        updateUI();
    }

    @Override
    public void onDisconnected() {
        connected = false;
        updateUI();
    }

    @Override
    public void onDeployPreparing() {
        // Only one progress dialog exists at a time; an earlier one is dismissed and replaced.
        runOnUiThread(() -> {
            try {
                if (progressDialog != null) {
                    try {
                        progressDialog.dismiss();
                    } catch (Exception ignore) {
                    } finally {
                        progressDialog = null;
                    }
                }

                progressDialogView = getLayoutInflater().inflate(R.layout.progress_dialog, null);
                ((TextView) progressDialogView.findViewById(R.id.progressDialogHintText)).setText(R.string.preparing_to_deploy);

                // Not cancelable, so it stays up until completion, error, unenrollment or destroy
                // closes it.
                progressDialog = new AlertDialog.Builder(this)
                        .setView(progressDialogView)
                        .setCancelable(false)
                        .create();
                progressDialog.show();
            } catch (Exception e) {
                Log.e(TAG, e.toString());
                e.printStackTrace();
            }
        });
    }

    @Override
    public void onDeployStarted() {
        runOnUiThread(() -> {
            try {
                // Text changes only while a dialog is showing; the view may still be set after the
                // dialog was cleared.
                if (progressDialog != null && progressDialogView != null) {
                    ((TextView) progressDialogView.findViewById(R.id.progressDialogHintText)).setText(R.string.starting_to_deploy);
                }
            } catch (Exception e) {
                Log.e(TAG, e.toString());
                e.printStackTrace();
            }
        });
    }

    @Override
    public void onDeployProgress(DeploymentStatus deploymentStatus, int percentage) {
        runOnUiThread(() -> {
            try {
                // DOWNLOADING gets the downloading label and every other status the deploying
                // label.
                int stringId = (deploymentStatus == DeploymentStatus.DOWNLOADING) ? R.string.downloading_configuration : R.string.deploying;
                // A percentage of -1 shows the label alone; DOWNLOADING with 42 shows the label
                // followed by " (42%)", where %% prints a literal percent sign.
                String progressText = percentage != -1 ? String.format("%s (%d%%)", getString(stringId), percentage) : getString(stringId);

                if (progressDialog != null && progressDialogView != null) {
                    ((TextView) progressDialogView.findViewById(R.id.progressDialogHintText)).setText(progressText);
                }
            } catch (Exception e) {
                Log.e(TAG, e.toString());
                e.printStackTrace();
            }
        });
    }

    @Override
    public void onDeployCompleted(boolean success) {
        runOnUiThread(() -> {
            try {
                if (progressDialog != null) {
                    try {
                        progressDialog.dismiss();
                    } catch (Exception ignore) {
                    } finally {
                        progressDialog = null;
                    }
                }

                // The outcome picks the toast text; the dialog is closed and the screen refreshed
                // in either case.
                int messageId = success ? R.string.deploy_success_message : R.string.deploy_fail_message;
                updateUI();
                Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
            } catch (Exception e) {
                Log.e(TAG, e.toString());
                e.printStackTrace();
            }
        });
    }

    @Override
    public void onDeployError(ErrorCode errorCode) {
        runOnUiThread(() -> {
            try {
                if (progressDialog != null) {
                    try {
                        progressDialog.dismiss();
                    } catch (Exception ignore) {
                    } finally {
                        progressDialog = null;
                    }
                }

                // Same teardown as completion, followed by a fixed error toast.
                updateUI();
                Toast.makeText(this, R.string.deploy_error_message, Toast.LENGTH_LONG).show();
            } catch (Exception e) {
                Log.e(TAG, e.toString());
                e.printStackTrace();
            }
        });
    }

    @Override
    public void onNetworkAvailable() {
        // Both network callbacks refresh the menu and screen; the IP row follows whatever network
        // is active at that moment.
        networkAvailable = true;
        updateMainMenu();
        updateUI();
    }

    @Override
    public void onNetworkLost() {
        networkAvailable = false;
        updateMainMenu();
        updateUI();
    }

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast holds only for the in-process binder returned by EnDeCloudService.
            EnDeCloudService.EnDeCloudBinder binder = (EnDeCloudService.EnDeCloudBinder) service;
            enDeCloudService = binder.getService();
            enDeCloudService.addServiceEventListener(MainActivity.this);
            enDeCloudService.addAgentEnrollEventListener(MainActivity.this);
            enDeCloudService.addNetworkEventListener(MainActivity.this);
            // Seeds the flags from the service right after binding; only the status indicator is
            // redrawn here, and the other rows wait for the next updateUI.
            enrolled = enDeCloudService.isEnrolled();
            connected = enDeCloudService.isConnected();
            updateConnectionStatus();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

        }
    };
}
