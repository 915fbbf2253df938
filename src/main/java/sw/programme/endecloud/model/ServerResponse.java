/*
 * Parses a server's JSON reply into a status, message and ServerCommand, and extracts its optional
 * data object. Each helper returns null instead of throwing when the input is missing or
 * malformed.
 */
package sw.programme.endecloud.model;

import com.google.gson.Gson;

import org.json.JSONException;
import org.json.JSONObject;

import sw.programme.endecloud.type.ServerCommand;

public class ServerResponse {
    private final int status;
    private final String message;
    private final ServerCommand command;

    private ServerResponse(int status, String message, ServerCommand command) {
        this.status = status;
        this.message = message;
        this.command = command;
    }

    public static ServerResponse getServerResponse(JSONObject body) {
        if (body == null) {
            return null;
        }

        try {
            // Gson maps the JSON keys status, message and command onto the fields by name. Any
            // parse failure is swallowed and yields null, so callers must check for null.
            return new Gson().fromJson(body.toString(), ServerResponse.class);
        }
        catch (Exception e) {
            return null;
        }
    }

    public static JSONObject getData(JSONObject body) {
        if (!body.has("data")) {
            return null;
        }

        try {
            return body.getJSONObject("data");
        }
        catch (JSONException e) {
            return null;
        }
    }

    public int getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    public ServerCommand getCommand() {
        return command;
    }
}
