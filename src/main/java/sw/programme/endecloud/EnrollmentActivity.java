/*
 * Enrolls the device with the EnDeCloud service from an enrollment QR code, which arrives either
 * as the result of QRCodeReaderActivity or as a broadcast from the hardware barcode reader.
 * onCreate leaves at once on non-matching devices. Otherwise it binds the service, registers the
 * result launcher and the reader broadcast receiver, and shows a blocking progress dialog.
 * checkInitialization then polls until both the reader service broadcast and the service binding
 * have arrived. Both scan paths pass the payload to enrollDevice, whose enrolling flag keeps a
 * single request in flight. The service answers through the AgentEnrollEventListener callbacks,
 * which swap progress dialogs, show an error or close the activity, posting their UI work with
 * runOnUiThread.
 */
package sw.programme.endecloud;

import static sw.programme.endecloud.GeneralDefine.DEVICE_ENROLLED_DELAY_MILLIS;
import static sw.programme.endecloud.GeneralDefine.INTENT_EXTRA_KEY_ENROLLMENT;
import static sw.programme.endecloud.GeneralDefine.JSON_KEY_ENROLLMENT_FOR_QRCODE;
import static sw.programme.endecloud.GeneralDefine.QRCODE_READER_RESULT_CODE;
import static sw.programme.endecloud.GeneralDefine.READER_QRCODE_CODE_TYPE;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.cipherlab.barcode.ReaderManager;
import com.cipherlab.barcode.decoder.KeyboardEmulationType;
import com.cipherlab.barcode.decoderparams.ReaderOutputConfiguration;

import org.json.JSONObject;

import sw.programme.endecloud.listener.AgentEnrollEventListener;
import sw.programme.endecloud.type.EnrollmentMethod;
import sw.programme.endecloud.type.ErrorCode;
import sw.programme.endecloud.util.DeviceUtil;

/**
 * Acts as the click handler for the scan button and as the enrollment listener that the service
 * calls once the binding has registered it.
 */
public class EnrollmentActivity extends AppCompatActivity implements
        View.OnClickListener,
        AgentEnrollEventListener {
    private static final String TAG = "EnDeCloudEnrollment";

    /**
     * Created during construction on the main thread, so the polls it posts run there. onDestroy
     * clears it so that no poll fires after the activity is gone.
     */
    private final Handler initHandler = new Handler();

    /**
     * Stays null until onServiceConnected runs, and every use checks for null first.
     */
    private EnDeCloudService enDeCloudService;

    /**
     * Set only by BarcodeReaderReceiver on the SERVICE_CONNECTED broadcast. It is half of the
     * readiness condition checked by checkInitialization.
     */
    private boolean readerServiceConnected;
    private ReaderManager readerManager;

    /**
     * Holds whichever blocking dialog is current: first the initializing one, later the Wi-Fi or
     * enrolling one. It is set to null after each dismissal that the code intends to be final.
     */
    private AlertDialog progressDialog;

    /**
     * Set true just before calling enroll. It is cleared by onEnrollFailed or by the delayed step
     * in onEnrolled, and while it is true enrollDevice ignores any new scan.
     */
    private boolean enrolling;

    private LinearLayout enrollmentLayout;
    private TextView enrollmentHintText;

    private BarcodeReaderReceiver barcodeReaderReceiver;

    private ActivityResultLauncher<Intent> qrcodeReaderResultLauncher;

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            EnDeCloudService.EnDeCloudBinder binder = (EnDeCloudService.EnDeCloudBinder) service;
            enDeCloudService = binder.getService();

            // Registration lets the service report enrollment progress here. onDestroy removes it
            // again.
            enDeCloudService.addAgentEnrollEventListener(EnrollmentActivity.this);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_enrollment);

        // On other devices the whole task is finished before any binding or registration.
        // onDestroy repeats the same device check so that it unbinds only what was bound, and it
        // skips the receiver and the reader because both are still null.
        if (!DeviceUtil.isCipherLabDevice()) {
            finishAffinity();
            return;
        }

        bindService(new Intent(this, EnDeCloudService.class), serviceConnection, BIND_AUTO_CREATE);

        // Activity result launchers have to be registered before the activity is started, which is
        // why this happens in onCreate and not in onClick.
        qrcodeReaderResultLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                new QRCodeReaderActivityResultCallback());

        readerManager = ReaderManager.InitInstance(this);

        barcodeReaderReceiver = new BarcodeReaderReceiver();

        // SERVICE_CONNECTED marks the reader as ready, and PASS_DATA_2_APP carries the decoded
        // scans.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.cipherlab.barcodebaseapi.SERVICE_CONNECTED");
        intentFilter.addAction("com.cipherlab.barcodebaseapi.PASS_DATA_2_APP");
        registerReceiver(barcodeReaderReceiver, intentFilter);

        initUI();

        // Runs the first readiness check straight away. If anything is missing, it keeps
        // rescheduling itself.
        checkInitialization();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        initHandler.removeCallbacksAndMessages(null);

        if (enDeCloudService != null) {
            enDeCloudService.removeAgentEnrollEventListener(this);
        }

        // Bound in onCreate on CipherLab devices, connected or not yet.
        if (DeviceUtil.isCipherLabDevice()) {
            unbindService(serviceConnection);
        }

        if (barcodeReaderReceiver != null) {
            unregisterReceiver(barcodeReaderReceiver);
        }

        if (readerManager != null) {
            // Release is called only when InitInstance ran, that is, on matching devices.
            readerManager.Release();
        }

        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    private void initUI() {
        View progressDialogView = getLayoutInflater().inflate(R.layout.progress_dialog, null);

        TextView hintText = progressDialogView.findViewById(R.id.progressDialogHintText);
        hintText.setText(R.string.initializing);

        // The dialog cannot be cancelled, so the user cannot reach the scan button before both
        // services are ready.
        progressDialog = new AlertDialog.Builder(this).setView(progressDialogView)
                .setCancelable(false).create();
        progressDialog.show();

        enrollmentLayout = findViewById(R.id.enrollmentLayout);
        enrollmentHintText = findViewById(R.id.enrollmentHintText);

        Button qrcodeReaderBtn = findViewById(R.id.qrcodeReaderBtn);
        qrcodeReaderBtn.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.qrcodeReaderBtn) {
            qrcodeReaderResultLauncher.launch(new Intent(this, QRCodeReaderActivity.class));
        }
    }

    /**
     * Example trace: the first check runs at 0 s and then again every 1000 ms. If the binding
     * arrives at 0.5 s and the reader broadcast at 2.3 s, the dialog is dismissed on the check at
     * 3 s.
     */
    private void checkInitialization() {
        // Poll every second until both the reader service and the EnDeCloud service are ready
        if (!readerServiceConnected || enDeCloudService == null) {
            initHandler.postDelayed(() -> checkInitialization(), 1000);
            return;
        }

        progressDialog.dismiss();
        progressDialog = null;
    }

    /**
     * A scan that arrives while a request is in flight is dropped. If the service is not bound
     * yet, nothing happens and the flag stays false. An exception from enroll is reported as
     * SYSTEM_ERROR, and onEnrollFailed then clears the flag that was set here.
     */
    private void enrollDevice(String enrollmentData) {
        try {
            if (enrolling) {
                return;
            }

            if (enDeCloudService != null) {
                enrolling = true;
                enDeCloudService.enroll(enrollmentData, EnrollmentMethod.AGENT);
            }
        } catch (Exception e) {
            Log.e(TAG, e.toString());
            e.printStackTrace();

            onEnrollFailed(ErrorCode.SYSTEM_ERROR);
        }
    }

    /**
     * Only results whose code equals QRCODE_READER_RESULT_CODE and that carry a non-null
     * enrollment extra reach enrollDevice. A cancelled or empty result is ignored without any
     * message.
     */
    private class QRCodeReaderActivityResultCallback implements ActivityResultCallback<ActivityResult> {
        @Override
        public void onActivityResult(ActivityResult result) {
            if (result.getResultCode() != QRCODE_READER_RESULT_CODE) {
                return;
            }

            Intent intent = result.getData();
            if (intent == null) {
                return;
            }

            String enrollmentData = intent.getStringExtra(INTENT_EXTRA_KEY_ENROLLMENT);
            if (enrollmentData == null) {
                return;
            }

            Log.d(TAG, "enrollment data: " + enrollmentData);

            enrollDevice(enrollmentData);
        }
    }

    @Override
    public void onWifiProvisioningStarted() {
        runOnUiThread(() -> {
            try {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }

                View progressDialogView = getLayoutInflater().inflate(R.layout.progress_dialog, null);
                TextView hintText = progressDialogView.findViewById(R.id.progressDialogHintText);
                hintText.setText(R.string.configuring_wifi);
                progressDialog = new AlertDialog.Builder(EnrollmentActivity.this).setView(progressDialogView)
                        .setCancelable(false).create();
                progressDialog.show();
            } catch (Exception e) {
                Log.e(TAG, e.toString());
                e.printStackTrace();
            }
        });
    }

    @Override
    public void onWifiProvisioningFinished() {

    }

    @Override
    public void onEnrollStarted() {
        runOnUiThread(() -> {
            try {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }

                View progressDialogView = getLayoutInflater().inflate(R.layout.progress_dialog, null);
                TextView hintText = progressDialogView.findViewById(R.id.progressDialogHintText);
                hintText.setText(R.string.enrolling_device);
                progressDialog = new AlertDialog.Builder(EnrollmentActivity.this).setView(progressDialogView)
                        .setCancelable(false).create();
                progressDialog.show();
            } catch (Exception e) {
                Log.e(TAG, e.toString());
                e.printStackTrace();
            }
        });
    }

    @Override
    public void onEnrollFailed(ErrorCode errorCode) {
        // Invalid data only clears the flag, so the user can scan another code. No dialog is
        // shown, and any progress dialog stays as it is.
        if (errorCode == ErrorCode.INVALID_ENROLL_DATA) {
            enrolling = false;
            return;
        }

        runOnUiThread(() -> {
            // The dialog is dismissed here but its reference is kept.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            int errorMessage;

            // Each known error code maps to its own message. Any other code, SYSTEM_ERROR among
            // them, gets the generic try-again text.
            if (errorCode == ErrorCode.MAX_DEVICE_ALLOWED_LIMIT) {
                errorMessage = R.string.unable_enroll_reach_max_allowed_device_number;
            } else if (errorCode == ErrorCode.DEVICE_ALREADY_ENROLLED) {
                errorMessage = R.string.unable_enroll_device_already_enrolled;
            } else if (errorCode == ErrorCode.LICENSE_EXPIRED) {
                errorMessage = R.string.unable_enroll_device_license_expired;
            } else if (errorCode == ErrorCode.CONNECT_ERROR) {
                errorMessage = R.string.unable_enroll_device_connect_error;
            } else {
                errorMessage = R.string.error_occurred_try_again;
            }

            AlertDialog errorDialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.fail_to_enroll)
                    .setMessage(errorMessage)
                    .setNeutralButton(R.string.ok, (dialog, which) -> dialog.dismiss())
                    .create();
            errorDialog.show();

            // The flag is cleared only after the error dialog has been built and shown on the UI
            // thread.
            enrolling = false;
        });
    }

    @Override
    public void onEnrolled() {
        runOnUiThread(() -> {
            // A Handler created inside runOnUiThread is bound to the main looper. It waits
            // DEVICE_ENROLLED_DELAY_MILLIS, which is 1500 ms, before clearing the flag and closing
            // the activity.
            new Handler().postDelayed(() -> {
                enrolling = false;
                progressDialog.dismiss();
                finish();
            }, DEVICE_ENROLLED_DELAY_MILLIS);
        });
    }

    @Override
    public void onUnenrolled() {

    }

    private class BarcodeReaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.cipherlab.barcodebaseapi.SERVICE_CONNECTED")) {
                // A reader type whose name contains "2D" gets the hint text for 2D readers. Every
                // other type gets the alternative hint.
                String readerType = readerManager.GetReaderType().toString();
                int enrollmentHintTextResId;
                if (readerType.contains("2D")) {
                    enrollmentHintTextResId = R.string.enroll_device_hint_for_with_2d_reader;
                } else {
                    enrollmentHintTextResId = R.string.enroll_device_hint_for_without_2d_reader;
                }
                enrollmentHintText.setText(enrollmentHintTextResId);

                // Reads the current output settings, then writes them back with keyboard emulation
                // turned off, so decoded data is not sent out as keystrokes. This activity takes
                // it from the PASS_DATA_2_APP broadcast instead.
                ReaderOutputConfiguration config = new ReaderOutputConfiguration();
                readerManager.Get_ReaderOutputConfiguration(config);
                config.enableKeyboardEmulation = KeyboardEmulationType.None;
                readerManager.Set_ReaderOutputConfiguration(config);

                // The scan area becomes visible only once the reader has reported that it is
                // connected.
                enrollmentLayout.setVisibility(View.VISIBLE);

                readerServiceConnected = true;
            } else if (intent.getAction().equals("com.cipherlab.barcodebaseapi.PASS_DATA_2_APP")) {
                try {
                    // A missing extra defaults to 0, which does not match the QR code type, so
                    // such broadcasts fall through the switch and are ignored.
                    int codeType = intent.getIntExtra("Decoder_CodeType",0);
                    switch (codeType) {
                        case READER_QRCODE_CODE_TYPE: {
                            String data = intent.getStringExtra("Decoder_Data");
                            if (data == null || data.isEmpty()) {
                                return;
                            }

                            // Non-JSON text makes the constructor throw, and the catch below logs
                            // it. A JSON payload that lacks the enrollment key is dropped. An
                            // accepted payload is passed on as the raw string, not as the parsed
                            // object.
                            JSONObject jsonObject = new JSONObject(data);
                            if (!jsonObject.has(JSON_KEY_ENROLLMENT_FOR_QRCODE)) {
                                return;
                            }

                            Log.d(TAG, "enrollment data: " + data);

                            enrollDevice(data);

                            break;
                        }
                    }
                }catch (Exception e){
                    Log.e(TAG, e.toString());
                    e.printStackTrace();
                }
            }
        }
    }
}
