/*
 * Boots MainActivity through Host.launch, optionally with a music folder passed as the folder
 * system property. It then prints whether the splash is visible, the player's texts and each list
 * row to standard output.
 */
package tiny.player;

import android.view.View;
import android.widget.ListView;

import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tiny.player.activities.MainActivity;

/**
 * Starts the app under Robolectric as Android would and prints what the screen shows.
 * Run: mvn test -Dtest=StartApp [-Dfolder=/path/to/music]
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        final String folder = System.getProperty("folder");
        final MainActivity activity = Host.launch(folder).get();
        final ListView list = (ListView) activity.findViewById(R.id.listView);
        if (folder != null) {
            Host.await(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    // Row 0 is the add-folder row, so the list has more rows than saved folders
                    // once every folder row is listed. The non-empty check waits for the passed
                    // folder to be saved at all. The await result is ignored: after about five
                    // seconds the screen is printed as it stands.
                    return list.getAdapter().getCount() > activity.getFolderFragment().getFolders().size()
                            && !activity.getFolderFragment().getFolders().isEmpty();
                }
            });
        }
        boolean splash = activity.findViewById(R.id.fragment_splash).getVisibility() == View.VISIBLE;
        System.out.println("=== " + activity.getString(R.string.app_name) + (splash ? " (splash)" : ""));
        System.out.println("Player: " + Host.texts(activity.findViewById(R.id.player_container)));
        for (List<String> row : Host.rows(list)) {
            System.out.println("Row: " + row);
        }
        System.out.println("===");
    }
}
