/*
 * Scans QR codes with the back camera and hands the first one whose JSON holds the enrollment key
 * back to the calling activity. onCreate builds a QR-only ML Kit scanner and an image-capture use
 * case, then starts the camera either at once or after the camera permission is granted, with
 * cameraStarted preventing a second bind. bindPreview binds preview, capture and analysis to this
 * activity's lifecycle and sends each analysed frame to the scanner. A match is put into the
 * result intent as raw text under INTENT_EXTRA_KEY_ENROLLMENT with QRCODE_READER_RESULT_CODE; the
 * camera is then unbound, and the activity finishes a second later.
 */
package sw.programme.endecloud;

import static sw.programme.endecloud.GeneralDefine.INTENT_EXTRA_KEY_ENROLLMENT;
import static sw.programme.endecloud.GeneralDefine.JSON_KEY_ENROLLMENT_FOR_QRCODE;
import static sw.programme.endecloud.GeneralDefine.QRCODE_READER_RESULT_CODE;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.Image;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.content.ContextCompat;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.mlkit.vision.barcode.BarcodeScanner;
import com.google.mlkit.vision.barcode.BarcodeScannerOptions;
import com.google.mlkit.vision.barcode.BarcodeScanning;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;

import java.util.List;
import java.util.concurrent.ExecutionException;

import org.json.JSONException;
import org.json.JSONObject;

public class QRCodeReaderActivity extends AppCompatActivity {
    private static final String TAG = "EnDeCloudQRCodeReader";
    /**
     * Matched in onRequestPermissionsResult to pick out this activity's own camera request.
     */
    private static final int REQUEST_CODE_CAMERA_PERMISSION = 1;
    private BarcodeScanner scanner;
    private ImageCapture imageCapture;
    /**
     * Set as soon as startCamera begins, before the camera provider is ready, so overlapping calls
     * bind only once.
     */
    private boolean cameraStarted;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qrcode_reader);

        BarcodeScannerOptions options =
                new BarcodeScannerOptions.Builder()
                        .setBarcodeFormats(Barcode.FORMAT_QR_CODE)
                        .build();
        // Limiting the scanner to QR codes means other barcode symbologies in view are not
        // reported.
        scanner = BarcodeScanning.getClient(options);

        imageCapture = new ImageCapture.Builder()
                .setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY)
                .build();

        // Without permission, onCreate stops here and the camera is started from
        // onRequestPermissionsResult once the user grants it.
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.CAMERA}, REQUEST_CODE_CAMERA_PERMISSION);
            return;
        }

        if (!cameraStarted) {
            startCamera();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == REQUEST_CODE_CAMERA_PERMISSION) {
            // A denial, or a request interrupted without a result, only shows a toast, and the
            // camera stays off.
            if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, "This application requires camera permission. Please check.", Toast.LENGTH_LONG).show();
            } else if (!cameraStarted) {
                startCamera();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Releases the scanner together with the activity; frames still in flight are not awaited.
        scanner.close();
    }

    private void startCamera() {
        if (cameraStarted) {
            return;
        }

        // Set before the asynchronous provider lookup, so a second call made during the wait
        // returns early.
        cameraStarted = true;

        ListenableFuture<ProcessCameraProvider> cameraProviderFuture = ProcessCameraProvider.getInstance(this);

        // The listener runs on the main thread after the provider future completes; if getting the
        // provider fails, nothing is bound.
        cameraProviderFuture.addListener(() -> {
            try {
                ProcessCameraProvider cameraProvider = cameraProviderFuture.get();
                bindPreview(cameraProvider);
            } catch (ExecutionException | InterruptedException ignore) {
            }
        }, ContextCompat.getMainExecutor(this));
    }

    private void bindPreview(ProcessCameraProvider cameraProvider) {
        try {
            Preview preview = new Preview.Builder()
                    .build();
            CameraSelector cameraSelector = CameraSelector.DEFAULT_BACK_CAMERA;

            PreviewView previewView = findViewById(R.id.previewView);
            preview.setSurfaceProvider(previewView.getSurfaceProvider());

            ImageAnalysis imageAnalysis =
                    new ImageAnalysis.Builder()
                            .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                            .build();
            imageAnalysis.setAnalyzer(ContextCompat.getMainExecutor(this), imageProxy -> {
                @SuppressLint("UnsafeOptInUsageError") Image mediaImage = imageProxy.getImage();

                if (mediaImage == null) {
                    return;
                }

                // Passing the rotation lets the scanner read the frame upright whatever the sensor
                // orientation is.
                InputImage image = InputImage.fromMediaImage(mediaImage, imageProxy.getImageInfo().getRotationDegrees());
                scanner.process(image)
                        .addOnSuccessListener(new OnSuccessListener<List<Barcode>>() {
                            @Override
                            public void onSuccess(List<Barcode> barcodes) {
                                // Each decoded code must have text that parses as a JSON object
                                // containing the enrollment key; a plain URL throws JSONException
                                // and is skipped.
                                for (Barcode barcode : barcodes) {
                                    String rawValue = barcode.getRawValue();
                                    if (rawValue == null) continue;

                                    try {
                                        JSONObject jsonObject = new JSONObject(rawValue);
                                        if (!jsonObject.has(JSON_KEY_ENROLLMENT_FOR_QRCODE)) continue;

                                        Intent intent = new Intent();
                                        // The whole raw QR text is returned, not only the value
                                        // under the enrollment key.
                                        intent.putExtra(INTENT_EXTRA_KEY_ENROLLMENT, rawValue);
                                        setResult(QRCODE_READER_RESULT_CODE, intent);

                                        // Delay a second to close activity
                                        new Handler().postDelayed(() -> finish(), 1000);

                                        // Unbinding stops preview and analysis, and the screen
                                        // stays up for one second before finish.
                                        cameraProvider.unbindAll();
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        })
                        .addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(@NonNull Exception e) {
                                Log.e(TAG, e.toString());
                            }
                        }).addOnCompleteListener(new OnCompleteListener<List<Barcode>>() {
                            @Override
                            public void onComplete(@NonNull Task<List<Barcode>> task) {
                                // Closing in the complete listener frees the frame after both
                                // success and failure, which lets the analyser deliver the next
                                // one.
                                imageProxy.close();
                            }
                        });
            });

            // All three use cases follow this activity's lifecycle; a binding failure is only
            // logged.
            cameraProvider.bindToLifecycle(this, cameraSelector, preview, imageCapture, imageAnalysis);
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
    }
}
