/*
 * Mutable pair of enrolled and connected flags, so either state can change on the same object
 * after it is created.
 */
package sw.programme.endecloud.model;

public class NotificationStatus {
    private boolean enrolled;
    private boolean connected;

    public NotificationStatus(boolean enrolled, boolean connected) {
        this.enrolled = enrolled;
        this.connected = connected;
    }

    public boolean isEnrolled() {
        return enrolled;
    }

    public void setEnrolled(boolean enrolled) {
        this.enrolled = enrolled;
    }

    public boolean isConnected() {
        return connected;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }
}
