/*
 * Runs one HTTP request per call on a new background thread and delivers the outcome to a
 * DataReceiver as a DataEvent. handleRequest unpacks an options map filled by subclasses such as
 * GcmController and calls HttpController.doRequest. ErrorUtil inspects the reply, and the event is
 * then passed to the receiver from that background thread.
 */
package tiny.player.controllers;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;

import tiny.player.models.callbacks.DataEvent;
import tiny.player.models.callbacks.DataReceiver;
import tiny.player.models.callbacks.DataRequestCode;
import tiny.player.models.callbacks.ErrorUtil;

public class RequestController {

    private static final String TAG = "Controller";

    /**
     * Handle server query in separate thread
     * and pass response to DataReceiver
     */
    public void handleRequest(HashMap<String, Object> options) {
        Log.d(TAG, "handleRequest()");
        final DataReceiver dataReceiver = (DataReceiver) options.get("data_receiver");
        final DataRequestCode requestCode = (DataRequestCode) options.get("request_code");
        final Context context = (Context) options.get("context");
        final List<NameValuePair> params = (List<NameValuePair>) options.get("params");
        final String url = (String) options.get("url");
        final HttpController.Method method = (HttpController.Method) options.get("method");

        // 8800 marks a request without an explicit id
        int requestId;
        final int finalRequestId;
        try {
            // A missing request_id gives null, and unboxing null throws NullPointerException, so
            // the catch substitutes 8800; a present id such as 5 is used as it is.
            requestId = (Integer) options.get("request_id");
        } catch (NullPointerException e) {
            requestId = 8800;
        }
        finalRequestId = requestId;

        Thread requestThread = new Thread(new Runnable() {
            String response = null;
            @Override
            public void run() {
                    DataEvent data = new DataEvent();

                    // For the 8800 sentinel, the event's request id is left unset.
                    if (finalRequestId != 8800) {
                        data.setRequestId(finalRequestId);
                    }
                    data.setRequestCode(requestCode);
                    try {
                        // Params are always wrapped in a UTF-8 form entity, so doRequest never
                        // sees null form data, and the method still comes from the options map.
                        response = HttpController.getInstance().doRequest(url,
                                new UrlEncodedFormEntity(params, "UTF-8"), method);
                    } catch (Exception e) {
                        e.printStackTrace();
                        // On failure, response stays null and error code 1 is set before ErrorUtil
                        // runs.
                        data.setErrorCode(1);
                    }

                    ErrorUtil.checkError(data, response);
                    // The raw response becomes the event's data only when neither the exception
                    // path nor ErrorUtil has marked an error.
                    if (!data.hasError()) {
                        data.setData(response);
                    }
                    // The receiver is called on this background thread, not the UI thread.
                    dataReceiver.onDataReceived(data);
            }
        });
        requestThread.start();
    }
}
