/*
 * Builds the download URL for a file revision. It chooses between a separate file server and the
 * main server, and between two path layouts. The path is formatted first, then combined with the
 * address and the chosen port through the shared request URL format.
 */
package sw.programme.endecloud.util;

import static sw.programme.endecloud.GeneralDefine.REQUEST_URL_FORMAT;
import static sw.programme.endecloud.GeneralDefine.URL_ENCODE_CHARSET;

import android.net.Uri;

import androidx.annotation.NonNull;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import sw.programme.endecloud.type.FileType;

public final class EDCResourceUtil {

    private static final String FILE_DOWNLOAD_URI_FORMAT = "/file/%d/%d/%s";
    private static final String V2_FILE_DOWNLOAD_URI_FORMAT = "/v2/file/%d/%d/%d?n=%s";

    private EDCResourceUtil() {}

    public static String getFileUrl(@NonNull String serverAddress,
                                    int serverPort,
                                    int fileServerPort,
                                    boolean useFileServer,
                                    int dataVersion,
                                    @NonNull FileType fileType,
                                    int fileId,
                                    int fileRevisionId,
                                    @NonNull String fileName) throws UnsupportedEncodingException {
        String uriPath;
        int port;
        // The file server always uses the v2 layout and its own port, whatever the data version.
        if (useFileServer) {
            uriPath = String.format(V2_FILE_DOWNLOAD_URI_FORMAT, fileType.getId(), fileId, fileRevisionId,
                    URLEncoder.encode(fileName, URL_ENCODE_CHARSET));
            port = fileServerPort;
        } else {
            // On the main server, data version 3 and above uses the v2 layout. Below that, the
            // older layout leaves out the file type id.
            if (dataVersion >= 3) {
                uriPath = String.format(V2_FILE_DOWNLOAD_URI_FORMAT, fileType.getId(), fileId, fileRevisionId,
                        URLEncoder.encode(fileName, URL_ENCODE_CHARSET));
            } else {
                // Uri.encode percent-encodes spaces, unlike URLEncoder in the v2 branches. For "a
                // b.txt" with id 7 and revision 3 this gives "/file/7/3/a%20b.txt", while the v2
                // query ends in "n=a+b.txt".
                uriPath = String.format(FILE_DOWNLOAD_URI_FORMAT, fileId, fileRevisionId, Uri.encode(fileName));
            }
            port = serverPort;
        }

        return String.format(REQUEST_URL_FORMAT, serverAddress, port, uriPath);
    }
}
