/*
 * Immutable value holding a host, port, URI, time string and token, set once in the constructor
 * and read through getters. The class is final and checks nothing, so null or empty values pass
 * through unchanged.
 */
package sw.programme.endecloud.model;

public final class RCInfo {
    private final String host;
    private final int port;
    private final String uri;
    private final String time;
    private final String token;

    public RCInfo(String host, int port, String uri, String time, String token) {
        this.host = host;
        this.port = port;
        this.uri = uri;
        this.time = time;
        this.token = token;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public String getUri() {
        return uri;
    }

    public String getTime() {
        return time;
    }

    public String getToken() {
        return token;
    }
}
