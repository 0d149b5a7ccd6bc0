/*
 * Carries the result of a data request to a DataReceiver: the payload, the request code and id,
 * and an error code with a message.
 */
package tiny.player.models.callbacks;

import tiny.player.MusicPlayer;
import tiny.player.R;

public class DataEvent {
    private Object data;
    private DataRequestCode requestCode;
    private int requestId;
    /**
     * -1 means success; hasError() tests only this code, so setting a message alone does not mark
     * an error.
     */
    private int errorCode = -1;
    /**
     * Read from resources when the object is built, so MusicPlayer's context must already exist.
     */
    private String errorMessage = MusicPlayer.getContext().getResources().getString(R.string.error_1);

    public Object getData() {
        return data;
    }
    public void setData(Object data) {
        this.data = data;
    }
    public DataRequestCode getRequestCode() {
        return requestCode;
    }
    public void setRequestCode(DataRequestCode requestCode) {
        this.requestCode = requestCode;
    }
    public int getRequestId() {
        return requestId;
    }
    public void setRequestId(int requestId) {
        this.requestId = requestId;
    }
    public int getErrorCode() {
        return errorCode;
    }
    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }
    public boolean hasError(){
        return errorCode != -1;
    }
    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }
    public String getErrorMessage() {
        return errorMessage;
    }
}
