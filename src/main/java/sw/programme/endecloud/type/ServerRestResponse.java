package sw.programme.endecloud.type;

/**
 * The status part of a REST answer of the file service.
 */
public class ServerRestResponse {
    private final int status;

    public ServerRestResponse(int status) {
        this.status = status;
    }

    public int getStatus() {
        return status;
    }
}
