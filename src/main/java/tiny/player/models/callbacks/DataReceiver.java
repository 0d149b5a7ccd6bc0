package tiny.player.models.callbacks;

import android.content.Context;

/**
 * Interface used to pass data to calling classes
 */
public interface DataReceiver {

    Context getContext();

    void onDataReceived(DataEvent dataEvent);
}
