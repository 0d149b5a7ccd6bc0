/*
 * Turns hardware media-button presses into the app's own broadcasts. A key-down event for
 * play/pause, play, pause, next or previous is mapped to one of the action strings below and
 * re-sent with context.sendBroadcast. AudioService's headset receiver then picks it up by action
 * name. Other intents, key-up events and other key codes send nothing.
 */
package tiny.player.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.KeyEvent;

public class RemoteControlReceiver extends BroadcastReceiver {
    private static final String TAG = "RemoteControlReceiver";

    /**
     * These are the action names of the relayed broadcasts. AudioService registers a receiver
     * filtered on exactly these five strings, so renaming one here changes both ends.
     */
    public static final String ACTION_TOGGLE   = "ACTION_TOGGLE";
    public static final String ACTION_PLAY     = "ACTION_PLAY";
    public static final String ACTION_PAUSE    = "ACTION_PAUSE";
    public static final String ACTION_NEXT     = "ACTION_NEXT";
    public static final String ACTION_PREV     = "ACTION_PREV";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "onReceive(): " + intent.getAction());

        // Handle key event to control actual media player
        if (Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
            KeyEvent event = intent
                    .getParcelableExtra(Intent.EXTRA_KEY_EVENT);

            if (event != null) {
                Log.d(TAG, "action: " + event.getAction() + "; keyCode: " + event.getKeyCode());
                // Only send on down action
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    String myAction = null;
                    if (KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE == event.getKeyCode()) {
                        myAction = ACTION_TOGGLE;
                    } else if (KeyEvent.KEYCODE_MEDIA_PLAY == event.getKeyCode()) {
                        myAction = ACTION_PLAY;
                    } else if (KeyEvent.KEYCODE_MEDIA_PAUSE == event.getKeyCode()) {
                        myAction = ACTION_PAUSE;
                    } else if (KeyEvent.KEYCODE_MEDIA_NEXT == event.getKeyCode()) {
                        myAction = ACTION_NEXT;
                    } else if (KeyEvent.KEYCODE_MEDIA_PREVIOUS == event.getKeyCode()) {
                        myAction = ACTION_PREV;
                    }

                    Log.d(TAG, "my action: " + myAction);

                    // myAction stays null for keys not mapped above, such as volume keys, and then
                    // nothing is broadcast.
                    if (myAction != null) {
                        Intent i = new Intent();
                        i.setAction(myAction);
                        context.sendBroadcast(i);
                    }
                }
            }
        }
    }
}
