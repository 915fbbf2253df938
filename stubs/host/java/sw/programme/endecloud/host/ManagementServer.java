/*
 * Stand-in for the management server, which commands other machines: HTTP and WebSocket/STOMP
 * on this machine's loopback, on okhttp's MockWebServer. It issues enrollment codes for its own
 * host and port, enrolls devices, hands out tokens, answers what the agent sends from its own
 * state, serves profiles' files, and lets the start and the tests push profiles and commands.
 */
package sw.programme.endecloud.host;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.json.JSONException;
import org.json.JSONObject;

public final class ManagementServer {
    private static final String SERVER_RESPONSE = "/user/queue/server/response";

    /** A frame the agent sent. */
    public static final class Sent {
        public final String serialNumber;
        public final String destination;
        public final JSONObject body;

        Sent(String serialNumber, String destination, JSONObject body) {
            this.serialNumber = serialNumber;
            this.destination = destination;
            this.body = body;
        }
    }

    private static final class Device {
        final String serialNumber;
        final String model;
        volatile int profileId;
        volatile String alias;
        volatile JSONObject deployRecord;
        volatile Session session;

        Device(String serialNumber, String model, int profileId) {
            this.serialNumber = serialNumber;
            this.model = model;
            this.profileId = profileId;
        }
    }

    private final MockWebServer server = new MockWebServer();
    private final Map<String, Integer> enrollmentCodes = new ConcurrentHashMap<>();
    private final Map<Integer, JSONObject> profiles = new ConcurrentHashMap<>();
    private final Map<String, Device> devices = new ConcurrentHashMap<>();
    private final Map<String, Device> tokens = new ConcurrentHashMap<>();
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final List<Sent> sent = new CopyOnWriteArrayList<>();
    private final List<String> agilityDataRequestIds = new CopyOnWriteArrayList<>();
    private final AtomicInteger connections = new AtomicInteger();
    private final AtomicInteger messageId = new AtomicInteger();

    public volatile int deviceLimit = 100;
    public volatile boolean licenceExpired;
    public volatile int dataVersion = 4;
    public volatile int waterLevel;
    /** While false, the server takes frames and answers none. */
    public volatile boolean answering = true;
    /** While true, the server closes each connection at its STOMP CONNECT, unanswered. */
    public volatile boolean closingAtConnect;
    /** How long the server waits before it answers the close of a connection. */
    public volatile long closeAnswerDelayMillis;

    public ManagementServer() {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                try {
                    return handle(request);
                } catch (JSONException e) {
                    return json(400, "{\"error\":\"1001\"}");
                }
            }
        });
    }

    public ManagementServer start() throws IOException {
        server.start(InetAddress.getLoopbackAddress(), 0);
        return this;
    }

    public void shutdown() throws IOException {
        server.shutdown();
    }

    public String host() {
        return server.getHostName();
    }

    public int port() {
        return server.getPort();
    }

    public void addProfile(JSONObject profile) throws JSONException {
        profiles.put(profile.getInt("id"), profile);
    }

    public void addFile(int fileId, int fileRevisionId, byte[] content) {
        files.put(fileId + "/" + fileRevisionId, content);
    }

    /** A new enrollment code for the profile, as its QR code holds it. */
    public String enrollmentCode(int profileId, JSONObject wifiProvisioning) throws JSONException {
        String code = UUID.randomUUID().toString().substring(0, 8);
        enrollmentCodes.put(code, profileId);
        JSONObject enrollment = new JSONObject()
                .put("host", host())
                .put("port", port())
                .put("code", code)
                .put("checksum", AgentRules.checksum("enroll-barcode", host(), port(), code));
        if (wifiProvisioning != null) {
            enrollment.put("wifi_provisioning", AgentRules.encrypt(wifiProvisioning.toString()));
        }
        return new JSONObject().put("EnDeCloudEnrollment", enrollment).toString();
    }

    /** A device the server has enrolled before. */
    public void addDevice(String serialNumber, String model, int profileId) {
        devices.put(serialNumber, new Device(serialNumber, model, profileId));
    }

    public boolean isEnrolled(String serialNumber) {
        return devices.containsKey(serialNumber);
    }

    public boolean isConnected(String serialNumber) {
        Device device = devices.get(serialNumber);
        return device != null && device.session != null && device.session.connected;
    }

    /** How many WebSocket connections the server has accepted. */
    public int connections() {
        return connections.get();
    }

    public List<Sent> sent(String destination) {
        List<Sent> matching = new ArrayList<>();
        for (Sent s : sent) {
            if (s.destination.equals(destination)) matching.add(s);
        }
        return matching;
    }

    public boolean isSubscribed(String serialNumber, String destination) {
        Device device = devices.get(serialNumber);
        return device != null && device.session != null && device.session.subscriptions.containsKey(destination);
    }

    /** The server forgets the device, as when it is removed on the server. */
    public void removeDevice(String serialNumber) {
        devices.remove(serialNumber);
        tokens.values().removeIf(device -> device.serialNumber.equals(serialNumber));
    }

    public void setDeviceAlias(String serialNumber, String alias) {
        devices.get(serialNumber).alias = alias;
    }

    public void setDeviceProfile(String serialNumber, int profileId) {
        devices.get(serialNumber).profileId = profileId;
    }

    /** The deployment record the server holds for the device. */
    public JSONObject deployRecord(String serialNumber) {
        return devices.get(serialNumber).deployRecord;
    }

    public void setDeployRecord(String serialNumber, JSONObject record) {
        devices.get(serialNumber).deployRecord = record;
    }

    /** Pushes the device's profile on its profile topic. */
    public void pushProfile(String serialNumber) throws JSONException {
        Device device = devices.get(serialNumber);
        JSONObject body = new JSONObject().put("command", "PROFILE_INFO").put("data", profiles.get(device.profileId));
        device.session.message(String.format("/topic/profile/%d", device.profileId), body);
    }

    /** Sends a server command to the device, as an answer on its server response queue. */
    public void sendCommand(String serialNumber, String command, Object data) throws JSONException {
        devices.get(serialNumber).session.respond(200, command, data);
    }

    /** A device check for commands to this device, made by the library's rule. */
    public JSONObject deviceCheck(String serialNumber) throws JSONException {
        Device device = devices.get(serialNumber);
        long time = System.currentTimeMillis();
        return new JSONObject()
                .put("serialNumber", serialNumber)
                .put("model", device.model)
                .put("timeMillis", time)
                .put("checksum", AgentRules.checksum("device-check", serialNumber, device.model, time));
    }

    public JSONObject featureCheck(String serialNumber, int feature) throws JSONException {
        Device device = devices.get(serialNumber);
        long time = System.currentTimeMillis();
        return new JSONObject()
                .put("serialNumber", serialNumber)
                .put("model", device.model)
                .put("feature", feature)
                .put("timeMillis", time)
                .put("checksum", AgentRules.checksum("feature-check", serialNumber, device.model, feature, time));
    }

    /** The remote control session the server offers the device, with its token. */
    public JSONObject rcInfo(String serialNumber) throws JSONException {
        long time = System.currentTimeMillis();
        return new JSONObject()
                .put("host", host())
                .put("port", port())
                .put("uri", "/rc/" + serialNumber)
                .put("time", String.valueOf(time))
                .put("token", AgentRules.checksum("rc-token", serialNumber, time));
    }

    private MockResponse handle(RecordedRequest request) throws JSONException {
        String path = request.getPath();
        if (path.equals("/cipherlab-endecloud/websocket")) {
            String authorization = request.getHeader("Authorization");
            Device device = authorization == null ? null : tokens.get(authorization.replace("Bearer ", ""));
            if (device == null || !devices.containsKey(device.serialNumber)) {
                return json(403, "{\"status\":1004}");
            }
            connections.incrementAndGet();
            return new MockResponse().withWebSocketUpgrade(new Session(device));
        }
        if (path.equals("/device/enroll")) return enroll(new JSONObject(request.getBody().readUtf8()));
        if (path.equals("/device/token")) return token(new JSONObject(request.getBody().readUtf8()));
        if (path.equals("/health/status")) return json(200, "{\"status\":200}");
        if (path.equals("/file/service/status")) {
            return json(200, new JSONObject().put("status", 200)
                    .put("data", new JSONObject().put("wl", waterLevel)).toString());
        }
        // /v2/file/{type}/{id}/{revision}?n={name} and /file/{id}/{revision}/{name}
        String[] parts = path.split("[/?]");
        byte[] file = null;
        if (path.startsWith("/v2/file/") && parts.length >= 6) file = files.get(parts[4] + "/" + parts[5]);
        if (path.startsWith("/file/") && parts.length >= 4) file = files.get(parts[2] + "/" + parts[3]);
        if (file != null) return new MockResponse().setBody(new Buffer().write(file));
        return new MockResponse().setResponseCode(404);
    }

    private MockResponse enroll(JSONObject request) throws JSONException {
        String code = request.getString("cod");
        String serialNumber = request.getString("sn");
        String model = request.getString("mod");
        String checksum = AgentRules.checksum("device-enroll", code, serialNumber, model,
                request.getString("osnm"), request.getString("osver"), request.getString("oscb"),
                request.getString("agver"));
        Integer profileId = enrollmentCodes.get(code);
        if (profileId == null || !checksum.equals(request.getString("cksum"))) {
            return json(400, "{\"error\":\"1001\"}");
        }
        if (licenceExpired) return json(403, "{\"error\":\"1015\"}");
        if (devices.containsKey(serialNumber)) return json(406, "{\"error\":\"1003\"}");
        if (devices.size() >= deviceLimit) return json(403, "{\"error\":\"1002\"}");

        addDevice(serialNumber, model, profileId);
        JSONObject data = new JSONObject()
                .put("profileId", profileId)
                .put("profileName", profiles.get(profileId).getString("name"))
                .put("dataVersion", dataVersion);
        return json(200, new JSONObject().put("status", 200).put("message", "OK").put("data", data).toString());
    }

    private MockResponse token(JSONObject request) throws JSONException {
        Device device = devices.get(request.getString("sn"));
        String checksum = AgentRules.checksum("token-request", request.getString("sn"), request.getString("mod"),
                request.getInt("pfid"));
        if (device == null || !checksum.equals(request.getString("cksum"))) {
            return json(403, "{\"status\":1004}");
        }
        String token = UUID.randomUUID().toString();
        tokens.put(token, device);
        return json(200, new JSONObject().put("status", 200).put("message", "OK")
                .put("data", new JSONObject().put("accessToken", token)).toString());
    }

    private static MockResponse json(int code, String body) {
        return new MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(body);
    }

    /** One device's WebSocket connection speaking STOMP. */
    private final class Session extends WebSocketListener {
        final Device device;
        final Map<String, String> subscriptions = new ConcurrentHashMap<>();
        volatile WebSocket webSocket;
        volatile boolean connected;

        Session(Device device) {
            this.device = device;
        }

        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            this.webSocket = webSocket;
            device.session = this;
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            try {
                // Parses a frame less strictly than STOMP 1.2: the content-length header is
                // ignored, the body runs to the end of the text with every NUL removed and is
                // trimmed, and header values are not unescaped.
                int end = text.indexOf("\n\n");
                String[] head = text.substring(0, end < 0 ? text.length() : end).split("\n");
                String body = end < 0 ? "" : text.substring(end + 2).replace("\0", "").trim();
                Map<String, String> headers = new ConcurrentHashMap<>();
                for (int i = 1; i < head.length; i++) {
                    int colon = head[i].indexOf(':');
                    if (colon > 0) headers.put(head[i].substring(0, colon), head[i].substring(colon + 1));
                }
                switch (head[0]) {
                    case "CONNECT":
                        if (closingAtConnect) {
                            webSocket.close(1011, "Server unavailable");
                            break;
                        }
                        connected = true;
                        // Answers CONNECT with version 1.2 whatever accept-version the client
                        // sent, and with no heart-beat header, so no heart-beats are agreed.
                        webSocket.send("CONNECTED\nversion:1.2\n\n\0");
                        break;
                    case "SUBSCRIBE":
                        // Subscriptions are keyed by destination, so a second SUBSCRIBE to the
                        // same destination replaces the first id, where STOMP 1.2 lets a client
                        // hold several subscriptions to one destination; message() then sends on
                        // the newest id only.
                        subscriptions.put(headers.get("destination"), headers.get("id"));
                        break;
                    case "UNSUBSCRIBE":
                        subscriptions.values().remove(headers.get("id"));
                        break;
                    case "DISCONNECT":
                        connected = false;
                        webSocket.send("RECEIPT\nreceipt-id:" + headers.get("receipt") + "\n\n\0");
                        break;
                    case "SEND":
                        JSONObject json = body.isEmpty() ? new JSONObject() : new JSONObject(body);
                        String destination = headers.get("destination");
                        sent.add(new Sent(device.serialNumber, destination, json));
                        if (answering) answer(destination, json);
                        break;
                    // Any other command is ignored; no ERROR frame is ever sent, and ACK, NACK,
                    // BEGIN, COMMIT and ABORT have no effect.
                    default:
                        break;
                }
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            connected = false;
            try {
                Thread.sleep(closeAnswerDelayMillis);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            webSocket.close(1000, null);
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            connected = false;
        }

        private void answer(String destination, JSONObject body) throws JSONException {
            if (!devices.containsKey(device.serialNumber)) {
                if (destination.endsWith("/update/device")) respond(404, "DEVICE_STATUS", null);
                return;
            }
            if (destination.equals("/app/update/device") || destination.equals("/app/v2/update/device")) {
                String checksum;
                if (destination.equals("/app/update/device")) {
                    checksum = AgentRules.checksum("device-status", body.get("sn"), body.get("mod"), body.get("osnm"),
                            body.get("osver"), body.get("oscb"), body.get("agver"), body.get("btcap"),
                            body.get("wfsig"), body.get("pfid"));
                } else {
                    List<Object> values = new ArrayList<>();
                    for (String column : body.getString("cols").split(",")) values.add(body.opt(column));
                    checksum = AgentRules.checksum("device-status-v2", values.toArray());
                }
                if (!checksum.equals(body.optString("cksum"))) {
                    respond(400, "DEVICE_STATUS", null);
                    return;
                }
                respond(200, "DEVICE_STATUS", new JSONObject().put("dataVersion", dataVersion)
                        .put("deviceAlias", device.alias));
            } else if (destination.startsWith("/app/get/profile/") || destination.equals("/app/v2/get/profile")) {
                respond(200, "PROFILE_INFO", profiles.get(device.profileId));
            } else if (destination.equals("/app/update/deployment")) {
                device.deployRecord = new JSONObject()
                        .put("profileRevisionId", body.getInt("Pfrid"))
                        .put("status", body.getInt("stat"))
                        .put("progress", body.getInt("pgs"));
                respond(200, "UPDATE_DEPLOYMENT", body.getString("upid"));
            } else if (destination.equals("/app/get/latest/deployment/record")) {
                if (device.deployRecord == null) respond(404, "LATEST_DEPLOY_RECORD", null);
                else respond(200, "LATEST_DEPLOY_RECORD", device.deployRecord);
            } else if (destination.equals("/app/add/agility/data")) {
                String requestId = body.getString("dtrqid");
                String checksum = AgentRules.checksum("agility-data", body.get("sn"), body.get("mod"), requestId,
                        body.get("dtrqmt"), body.get("dtrqdttp"), body.get("dtrqdt"), body.get("dtrqts"),
                        body.get("env"), body.get("ts"));
                boolean accepted = checksum.equals(body.optString("chsum")) && !agilityDataRequestIds.contains(requestId);
                if (accepted) agilityDataRequestIds.add(requestId);
                respond(accepted ? 200 : 400, "AGILITY_DATA", Integer.parseInt(requestId));
            }
        }

        void respond(int status, String command, Object data) throws JSONException {
            JSONObject response = new JSONObject().put("status", status).put("message", status == 200 ? "OK" : "Error")
                    .put("command", command);
            if (data != null) response.put("data", data);
            message(SERVER_RESPONSE, response);
        }

        void message(String destination, JSONObject body) {
            String subscription = subscriptions.get(destination);
            if (subscription == null) return;
            webSocket.send("MESSAGE\ndestination:" + destination + "\nsubscription:" + subscription
                    + "\nmessage-id:" + messageId.incrementAndGet() + "\ncontent-type:application/json\n\n"
                    + body + "\0");
        }
    }
}
