/*
 * Turns a DownloadManager status code into the name of its constant.
 */
package sw.programme.endecloud.util;

import android.app.DownloadManager;

public class DownloadUtil {

    private DownloadUtil() {}

    public static String getDownloadStatus(int status) {
        switch (status) {
            case DownloadManager.STATUS_PAUSED: {
                return "STATUS_PAUSED";
            }
            case DownloadManager.STATUS_PENDING: {
                return "STATUS_PENDING";
            }
            case DownloadManager.STATUS_RUNNING: {
                return "STATUS_RUNNING";
            }
            case DownloadManager.STATUS_SUCCESSFUL: {
                return "STATUS_SUCCESSFUL";
            }
            case DownloadManager.STATUS_FAILED: {
                return "STATUS_FAILED";
            }
        }

        // Any code outside the five DownloadManager states, including 0 or negative values, falls
        // through to "Unknown".
        return "Unknown";
    }
}
