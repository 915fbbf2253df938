/*
 * Feeds camera frames through ProcessCameraProvider.onCameraFrame into QRCodeReaderActivity. Only
 * a QR code holding an EnDeCloudEnrollment object ends the screen, with that exact text as its
 * result. Any other code leaves the screen open and cancelled. launchWithCamera grants camera
 * permission before the activity is built. The denial test builds it without the permission and
 * delivers the denial by calling onRequestPermissionsResult itself.
 */
package sw.programme.endecloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.camera.lifecycle.ProcessCameraProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import sw.programme.endecloud.host.CameraFrame;
import sw.programme.endecloud.host.DeviceHost;

@RunWith(RobolectricTestRunner.class)
public class QRCodeReaderActivityTest {
    /**
     * Returned unchanged in the result intent's enrollment extra, so the test compares the whole
     * string.
     */
    private static final String ENROLLMENT = "{\"EnDeCloudEnrollment\":{\"host\":\"10.0.0.1\",\"port\":8080,\"code\":\"ab12\",\"checksum\":\"00\"}}";

    private QRCodeReaderActivity launchWithCamera() {
        shadowOf(DeviceHost.application()).grantPermissions(Manifest.permission.CAMERA);
        return Robolectric.buildActivity(QRCodeReaderActivity.class).setup().get();
    }

    @Test
    public void enrollmentQrCodeInCameraFrameIsReturned() throws Exception {
        QRCodeReaderActivity activity = launchWithCamera();

        ProcessCameraProvider.onCameraFrame(CameraFrame.ofQrCode(ENROLLMENT), 90);
        // Gives the frame analysis 1500 ms of host time before the result is read.
        DeviceHost.run(1500);

        ShadowActivity shadowActivity = shadowOf(activity);
        assertEquals(GeneralDefine.QRCODE_READER_RESULT_CODE, shadowActivity.getResultCode());
        assertEquals(ENROLLMENT, shadowActivity.getResultIntent().getStringExtra("enrollment"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void otherQrCodeReturnsNothing() throws Exception {
        QRCodeReaderActivity activity = launchWithCamera();

        ProcessCameraProvider.onCameraFrame(CameraFrame.ofQrCode("{\"url\":\"https://example.com\"}"), 0);
        DeviceHost.run(1500);

        // No result was set, so it stays at the default RESULT_CANCELED and the screen keeps
        // scanning.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void deniedCameraPermissionShowsToast() {
        QRCodeReaderActivity activity = Robolectric.buildActivity(QRCodeReaderActivity.class).setup().get();

        // Simulates the user denying the camera request; a toast then asks the user to check the
        // permission.
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_DENIED});

        assertEquals("This application requires camera permission. Please check.", ShadowToast.getTextOfLatestToast());
    }
}
