/*
 * Static helpers that convert dp to pixels, download an image as a Bitmap, and draw an inclusive
 * random int from one shared Random.
 */
package tiny.player.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Random;

public class Helpers {
    private static final String TAG = "Helpers";
    private static final Random sRandom = new Random();

    public static float dpToPx(Context context, float dp) {
        // Scales by display density: at density 2.0, 8 dp gives 16 px.
        return dp * context.getResources().getDisplayMetrics().density;
    }

    /**
     * Downloads and decodes an image; null when the URL can't be read or decoded.
     */
    public static Bitmap getBitmapFromURL(String src) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(src).openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            try {
                return BitmapFactory.decodeStream(input);
            } finally {
                // Closed in finally so the stream is released even when decoding throws.
                input.close();
            }
        } catch (Exception e) {
            Log.d(TAG, "getBitmapFromURL failed: " + src, e);
            return null;
        }
    }

    /**
     * A random number from min to max, both included.
     */
    public static int randInt(int min, int max) {
        // nextInt's bound is exclusive, hence the +1: min 1 and max 6 give nextInt(6), which is 0
        // to 5, shifted to 1 to 6. A max below min makes the bound non-positive and nextInt
        // throws.
        return sRandom.nextInt((max - min) + 1) + min;
    }
}
