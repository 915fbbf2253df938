/*
 * Immutable enrollment result data: profile id, profile name and data version. Without
 * SerializedName annotations, Gson maps it by the Java field names when it sits inside
 * EnrollResponseResult.
 */
package sw.programme.endecloud.model;

public class EnrollInfo {
    private final int profileId;
    private final String profileName;
    private final int dataVersion;

    public EnrollInfo(int profileId, String profileName, int dataVersion) {
        this.profileId = profileId;
        this.profileName = profileName;
        this.dataVersion = dataVersion;
    }

    public int getProfileId() {
        return profileId;
    }

    public String getProfileName() {
        return profileName;
    }

    public int getDataVersion() {
        return dataVersion;
    }
}
