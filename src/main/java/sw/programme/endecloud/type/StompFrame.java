package sw.programme.endecloud.type;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * STOMP frame data structure
 */
public class StompFrame {

    /**
     * LOG prefix
     */
    private static final String TAG = "StompFrame";


    /**
     * Header pattern
     */
    private static final Pattern HEADER_PATTERN = Pattern.compile("([^:]+):(.*)");


    /**
     * The STOMP command
     */
    private final StompCommand stompCommand;


    /**
     * The StompFrame instance has the headers of the STOMP frame
     */
    private final Map<String, String> headers;


    /**
     * The StompFrame instance has the JSON object contained in the STOMP frame
     */
    private final JSONObject body;


    /**
     * Constructor
     * @param stompCommand The STOMP command type.
     * @param headers The map object for the headers of the STOMP frame
     * @param body The JSON object contained in the STOMP frame
     */
    public StompFrame(StompCommand stompCommand, Map<String, String> headers, JSONObject body) {
        this.stompCommand = stompCommand;
        this.headers = headers;
        this.body = body;
    }


    /**
     * Method to parse the STOMP frame data.
     * @param str The data in string received from the server.
     * @return The StompFrame instance parsed from the string data
     * @throws JSONException The error thrown in the JSON parsing
     */
    public static StompFrame parse(String str) throws JSONException {
        // Ignores the empty STOMP frame received
        if(str.trim().isEmpty()){
            // A null string throws here, while a blank one yields null, so callers must handle a
            // null frame.
            return null;
        }

        // Splits the received string data
        String[] arr = str.split("\n");
        // Splitting on "\n" leaves any "\r" at line ends, so with CRLF frames the command on line
        // one will not match a StompCommand name.
        if(arr.length == 0){
            return null;
        }

        // Parses the command
        StompCommand command = StompCommand.valueOf(arr[0]);

        // Parses the headers from the STOMP frame data
        int i = 1;
        Map<String, String> headers = new HashMap<String, String>();
        while (i < arr.length && !arr[i].isEmpty()) {
            final Matcher matcher = HEADER_PATTERN.matcher(arr[i]);
            if (matcher.matches()) {
                // The split is at the first colon, the value keeps any leading space, and a
                // repeated header name keeps its last value.
                headers.put(matcher.group(1), matcher.group(2));
            }
            i++;
        }

        // Parses the body JSON object from the STOMP frame data
        i = -1;
        JSONObject body = null;
        // The same blank separator line is located again to find where the body starts.
        for(int ii = 1; ii < arr.length; ii++){
            if(arr[ii].isEmpty()){
                i = ii + 1;
                break;
            }
        }
        // Only the single line after the separator is parsed, so a body spread over several lines
        // is not joined.
        if(i != -1 && i < arr.length){
            // trim also strips the trailing NUL frame terminator, since it removes all characters
            // at or below U+0020.
            str = arr[i].trim();

            if(!str.isEmpty())  body = new JSONObject(str);
        }

        // With no body line or a blank one, the frame gets an empty JSONObject, so parse never
        // returns a frame with a null body.
        if(null == body)    body = new JSONObject();

        return new StompFrame(command, headers, body);
    }


    /**
     * @return The STOMP command
     */
    public StompCommand getStompCommand() {
        return stompCommand;
    }


    /**
     * @return The headers object
     */
    public Map<String, String> getHeaders() {
        return headers;
    }


    /**
     * @return The JSON object contained in the STOMP frame
     */
    public JSONObject getBody() {
        return body;
    }
}
