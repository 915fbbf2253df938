/*
 * Immutable record pairing a profile revision id with integer status and progress values. The
 * integers are stored as given and never checked or range-limited here.
 */
package sw.programme.endecloud.model;

public class DeployRecordInfo {
    private final int profileRevisionId;
    private final int status;
    private final int progress;

    public DeployRecordInfo(int profileRevisionId, int status, int progress) {
        this.profileRevisionId = profileRevisionId;
        this.status = status;
        this.progress = progress;
    }

    public int getProfileRevisionId() {
        return profileRevisionId;
    }

    public int getStatus() {
        return status;
    }

    public int getProgress() {
        return progress;
    }
}
