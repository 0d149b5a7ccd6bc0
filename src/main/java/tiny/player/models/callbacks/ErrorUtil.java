/*
 * Parses a JSON server response and records any error it reports on a DataEvent.
 */
package tiny.player.models.callbacks;

import org.json.JSONObject;

public class ErrorUtil {
    private static final String TAG = "ErrorUtil";

    public static void checkError(DataEvent data, String response) {
        String errorMessage = "Unknown error";
        try {
            JSONObject root = new JSONObject(response);
            // A status of "error" copies data.id and data.message onto the event; a missing
            // status, malformed JSON or a null response throws and is caught below, setting code
            // 1.
            if (root.get("status").equals("error")) {
                JSONObject dataJson = root.getJSONObject("data");
                int errorCode = dataJson.getInt("id");
                String messageJson = dataJson.getString("message");
                if (messageJson != null) errorMessage = messageJson;
                data.setErrorCode(errorCode);
                data.setErrorMessage(errorMessage);
            } else {
                if (response == null || response.equals(""))
                    data.setErrorCode(1);
            }
        } catch (Exception e) {
            e.printStackTrace();
            data.setErrorCode(1);
        }
    }
}
