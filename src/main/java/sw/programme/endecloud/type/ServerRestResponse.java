package sw.programme.endecloud.type;

import sw.programme.endecloud.model.ResponseResult;

/**
 * The status part of a REST answer of the file service.
 */
public class ServerRestResponse extends ResponseResult {
    public ServerRestResponse(int status) {
        super(status);
    }
}
