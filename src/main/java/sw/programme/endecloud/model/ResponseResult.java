package sw.programme.endecloud.model;

/**
 * The status part of a server's JSON answer, such as {"status": 1004}.
 */
public class ResponseResult {
    private final int status;

    public ResponseResult(int status) {
        this.status = status;
    }

    public int getStatus() {
        return status;
    }
}
