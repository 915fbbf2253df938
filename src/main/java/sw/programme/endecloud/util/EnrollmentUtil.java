/*
 * Parses enrollment JSON text into an Enrollment. The result is accepted only if its own checksum
 * matches one recomputed from its host, port and code. Every failure, from null input through bad
 * JSON to a checksum mismatch, throws the same EnrollException with the invalid-enrollment-data
 * error code.
 */
package sw.programme.endecloud.util;

import static sw.programme.endecloud.GeneralDefine.JSON_KEY_ENROLLMENT_FOR_QRCODE;

import androidx.annotation.Nullable;

import com.google.gson.Gson;

import org.json.JSONException;
import org.json.JSONObject;

import sw.programme.endecloud.manager.EnDeCloudAgentDataManager;
import sw.programme.endecloud.model.Enrollment;
import sw.programme.endecloud.type.EnrollException;
import sw.programme.endecloud.type.ErrorCode;

public class EnrollmentUtil {

    private EnrollmentUtil() {}

    public static Enrollment parseEnrollmentData(@Nullable String enrollmentData) throws EnrollException {
        if (enrollmentData == null) {
            throw new EnrollException("Enrollment data is null", ErrorCode.INVALID_ENROLL_DATA.getCode());
        }

        Enrollment enrollment = null;

        JSONObject enrollmentDataObj = null;
        try {
            // Malformed JSON is swallowed here and caught by the null check just below.
            enrollmentDataObj = new JSONObject(enrollmentData);
        } catch (JSONException ignored) {}

        if (enrollmentDataObj == null || !enrollmentDataObj.has(JSON_KEY_ENROLLMENT_FOR_QRCODE)) {
            throw new EnrollException("Invalid enrollment data", ErrorCode.INVALID_ENROLL_DATA.getCode());
        }

        String enrollmentDataStr = null;
        try {
            // getJSONObject fails when the key holds a value that is not an object. That leaves
            // the string null and ends in the exception below.
            enrollmentDataStr = enrollmentDataObj.getJSONObject(JSON_KEY_ENROLLMENT_FOR_QRCODE).toString();
        } catch (JSONException ignored) {}

        if (enrollmentDataStr != null) {
            enrollment = new Gson().fromJson(enrollmentDataStr, Enrollment.class);
        }

        if (enrollment == null) {
            throw new EnrollException("Invalid enrollment data", ErrorCode.INVALID_ENROLL_DATA.getCode());
        }

        // The port is passed as its decimal string, for example 8080 as "8080".
        String checksumRef = EnDeCloudAgentDataManager.getEnrollmentBarcodeChecksum(enrollment.getHost(),
                String.valueOf(enrollment.getPort()), enrollment.getCode());

        // The comparison is exact, so any difference, including letter case, rejects the data.
        if (!checksumRef.equals(enrollment.getChecksum())) {
            throw new EnrollException("Invalid enrollment data", ErrorCode.INVALID_ENROLL_DATA.getCode());
        }

        return enrollment;
    }
}
