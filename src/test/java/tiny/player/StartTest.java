package tiny.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.View;
import android.widget.ListView;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tiny.player.activities.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startShowsFolderListAndPlayerStripWithoutSplash() throws Exception {
        MainActivity activity = Host.launch(null).get();

        assertEquals(View.GONE, activity.findViewById(R.id.fragment_splash).getVisibility());
        ListView list = (ListView) activity.findViewById(R.id.listView);
        assertEquals(Arrays.asList(Arrays.asList("+ Add folder")), Host.rows(list));
        assertEquals(Arrays.asList(activity.getString(R.string.track_title_default_text)),
                Host.texts(activity.findViewById(R.id.player_container)));
        assertNotNull(activity.getPlayerFragment().getAudioService());
        assertEquals(1, tiny.player.models.State.getTotalLaunchTimes());
    }
}
