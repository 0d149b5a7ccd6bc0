/*
 * Hosts the app's single screen. On creation it counts the launch in State, starts AudioService,
 * puts a new FolderFragment and PlayerFragment in their containers, hides the splash after a delay
 * and then runs the rating prompt, and starts push registration when the Play Services check
 * passes. Folder paths come from the directory chooser callbacks or from a "FOLDER_PATH" intent
 * extra, and are passed to the FolderFragment. Opening a folder's tracks swaps in a SongFragment
 * on the back stack and may show an interstitial ad. That ad depends on the launch count and the
 * last-shown time kept in State, and it is reloaded after it closes or after a failed load.
 */
package tiny.player.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import hotchemi.android.rate.AppRate;

import java.util.Timer;
import java.util.TimerTask;

import net.rdrei.android.dirchooser.DirectoryChooserFragment;

import tiny.player.MusicPlayer;
import tiny.player.R;
import tiny.player.fragments.FolderFragment;
import tiny.player.fragments.PlayerFragment;
import tiny.player.fragments.SongFragment;
import tiny.player.models.Config;
import tiny.player.models.Folder;
import tiny.player.models.Key;
import tiny.player.models.State;
import tiny.player.services.AudioService;
import tiny.player.services.RegistrationIntentService;

public class MainActivity extends AppCompatActivity
        implements DirectoryChooserFragment.OnFragmentInteractionListener {
    private static final String TAG = "MainActivity";
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    public ImageView pBackButton;
    /**
     * Both fragments are created anew in each onCreate, and adapters and callbacks reach them
     * through the getters; they are null until setupFolders and setupPlayer have run.
     */
    private FolderFragment mFolderFragment;
    private PlayerFragment mPlayerFragment;
    private InterstitialAd mInterstitial;

    private boolean mIsDestroyed;

    public enum MenuItem {
        SPLASH,
        FOLDER,
        PLAYER
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // null restores no old fragments: setupFolders and setupPlayer build new ones.
        super.onCreate(null);
        setContentView(R.layout.activity_main);
        // The value read is the count before this launch: a stored 4 is logged as 4 and saved as
        // 5. showBasicAd later compares the saved count with Config.AD_LAUNCH_COUNT.
        int totalLaunchTimes=State.getTotalLaunchTimes();
        Log.d(TAG,"totalLaunchTimes"+totalLaunchTimes);
        totalLaunchTimes++;
        State.setTotalLaunchTimes(totalLaunchTimes);
        // The screen name is set on the shared tracker, so the app-view hit sent in each onResume
        // carries it.
        MusicPlayer.getGaTracker().setScreenName("MainScreen");
        //setup AudioService
        startService(new Intent(this, AudioService.class));
        //Setup Fragments
        setupFolders();
        setupPlayer();

        //Remove Splash
        mIsDestroyed = false;
        // The splash stays for 1.5 seconds; mIsDestroyed stops the delayed task from touching
        // views after the activity is gone.
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!mIsDestroyed) {
                    removeSplash();
                    // The rating prompt runs only once the splash is gone, so its dialog appears
                    // over the real content. A launch that ends within 1.5 seconds is never
                    // reported to the rating library.
                    initRater();
                }
            }
        }, 1500L);

        //Android notifications
        if(checkPlayServices()) {
            //GCM
            Intent intent = new Intent(this, RegistrationIntentService.class);
            startService(intent);
        }
        setUpBackButton();
        setUpInterstitial();

    }
    /**
     * Sets no install-day wait, a threshold of 5 launches, a remind interval of 5 and a later
     * button. monitor() records the launch, and the dialog is shown only if those thresholds are
     * met.
     */
    public void initRater(){
        AppRate.with(this)
                .setInstallDays(0)
                .setLaunchTimes(5)
                .setRemindInterval(5)
                .setShowLaterButton(true)
                .setDebug(false)
                .monitor();
        // Show a dialog if meets conditions
        AppRate.showRateDialogIfMeetsConditions(this);
    }
    private void setUpBuyButton(){
    }
    /**
     * Places the back button at the right edge, with a right margin of folders_margin. Its top
     * margin is the header height minus 38dp on screens wider than 600dp, or minus 25dp otherwise.
     * For example, 1080px at density 2 is 540dp, so the top margin is the header height minus
     * 50px.
     */
    private void setUpBackButton(){
        pBackButton=(ImageView) findViewById(R.id.back_button);

        ViewGroup.MarginLayoutParams marginParams=new ViewGroup.MarginLayoutParams(pBackButton.getLayoutParams());
        DisplayMetrics dm=getResources().getDisplayMetrics();
        boolean isBig=false;
        // The int divided by the float density gives the width in dp as a float, so no rounding
        // happens before the 600 comparison.
        if(dm.widthPixels/dm.density >600)isBig=true;
        Log.d(TAG,"isBig:"+isBig+ "widthDP:"+dm.widthPixels/dm.density);
        marginParams.setMargins(0,(int)getResources().getDimension(R.dimen.player_header_height)-(int)((isBig ? 38 : 25) *dm.density), (int) getResources().getDimension(R.dimen.folders_margin), 0);
        // New RelativeLayout params carry the size and margins but none of the layout's rules, so
        // ALIGN_PARENT_RIGHT is the only rule left.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(marginParams);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        pBackButton.setLayoutParams(layoutParams);
        pBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Calls the inherited back handling, which pops the "song_list" back stack entry
                // if there is one and otherwise finishes the activity.
                MainActivity.super.onBackPressed();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume()");
        // getIntent() returns the launching intent on every resume, because onNewIntent does not
        // call setIntent. An unchanged FOLDER_PATH extra is therefore passed to the folder
        // fragment again on each resume.
        handleIntent(getIntent());
        MusicPlayer.getGaTracker().send(new HitBuilders.AppViewBuilder().build());
    }
    public void handleIntent(Intent intent){
        String addPath=intent.getStringExtra("FOLDER_PATH");
        Log.d(TAG, "addPath: " + addPath);
        if(addPath!=null){
            // Passes false as the second argument, where the chooser callback in onSelectDirectory
            // passes true.
            getFolderFragment().onSelectDirectory(addPath,false);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        Log.e(TAG, "onNewIntent()");
        handleIntent(intent);
    }

    /**
     * Check the device to make sure it has the Google Play Services APK. If
     * it doesn't, display a dialog that allows users to download the APK from
     * the Google Play Store or enable it in the device's system settings.
     */
    private boolean checkPlayServices() {
        // Any result other than SUCCESS returns false, so push registration is skipped. A
        // recoverable error shows the Play Services dialog with request code 9000; any other error
        // finishes the activity.
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, this,
                        PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                Log.i(TAG, "This device is not supported.");
                finish();
            }
            return false;
        }
        return true;
    }

    public FolderFragment getFolderFragment() {
        return mFolderFragment;
    }

    public PlayerFragment getPlayerFragment() {
        return mPlayerFragment;
    }

    public void removeSplash() {
        findViewById(R.id.fragment_splash).setVisibility(View.GONE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Flag read by the splash Runnable that this instance posted in onCreate.
        mIsDestroyed = true;
    }

    public void setupFolders() {
        FragmentManager fm = getSupportFragmentManager();
        // Each call creates a new fragment, and replace removes whatever fragment was already in
        // the container.
        mFolderFragment = new FolderFragment();
        FragmentTransaction transaction = fm.beginTransaction();
        transaction.replace(R.id.folder_container, mFolderFragment);
        transaction.commit();
    }

    public void setupPlayer() {
        FragmentManager fm = getSupportFragmentManager();
        mPlayerFragment = new PlayerFragment();
        FragmentTransaction transaction = fm.beginTransaction();
        transaction.replace(R.id.player_container, mPlayerFragment);
        transaction.commit();
    }

    @Override
    public void onSelectDirectory(@NonNull String path) {
        if (mFolderFragment != null) {
            mFolderFragment.onSelectDirectory(path, true);
        }
    }

    @Override
    public void onCancelChooser() {
        if (mFolderFragment != null) {
            mFolderFragment.onCancelChooser();
        }
    }

    @Override
    public boolean onKeyDown(int keycode, KeyEvent e) {
        if (e.getAction() == KeyEvent.ACTION_DOWN) {
            switch (keycode) {
                case KeyEvent.KEYCODE_VOLUME_UP:
                    break;
                case KeyEvent.KEYCODE_VOLUME_DOWN:
                    break;
            }
        }
        return super.onKeyDown(keycode, e);
    }
    private void setUpInterstitial(){
        // Wires the ad listener first, then makes the first load request, so callbacks for that
        // request are already handled.
        mInterstitial = new InterstitialAd(this);
        mInterstitial.setAdUnitId(Key.AD_MOB_ID);
        mInterstitial.setAdListener(new AdListener() {

            @Override
            public void onAdFailedToLoad(int errorCode) {
                Log.d(TAG, "Scheduling ad request");
                // Each failed load creates its own Timer, which retries after 450000 ms (7.5
                // minutes). The retry runs on the Timer thread, which is why requestAd posts to
                // the UI thread.
                final Timer timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        Log.d(TAG, "timer.schedule.run();");
                        // Ends the timer's thread; each failed load makes its own timer.
                        timer.cancel();
                        requestAd();
                    }
                }, 450000);
                super.onAdFailedToLoad(errorCode);
            }

            @Override
            public void onAdLoaded() {
                Log.d(TAG, "loaded");
                super.onAdLoaded();
            }

            @Override
            public void onAdOpened() {
                Log.d(TAG, "opened");
                super.onAdOpened();
            }

            @Override
            public void onAdClosed() {
                // Starts the next load as soon as an ad closes, so the next showBasicAd call can
                // find one ready.
                requestAd();
                Log.d(TAG, "closed");
                super.onAdClosed();
            }
        });
        requestAd();

    }
    public void requestAd(){
        Log.d(TAG, "request");
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Skips the request when an ad is already loaded, so retries and close callbacks
                // don't replace a ready ad.
                if (!mInterstitial.isLoaded()) {
                    AdRequest adRequest = new AdRequest.Builder().build();
                    mInterstitial.loadAd(adRequest);
                }
            }
        });
    }
    public void showBasicAd(){
        final long  time=System.currentTimeMillis();
        // Both conditions must hold: launches at least Config.AD_LAUNCH_COUNT, and more than
        // Config.AD_PERIOD milliseconds since the last shown ad. If no ad is loaded, nothing is
        // shown and the last-shown time is not updated, so the next call tries again.
        if(State.getTotalLaunchTimes()>=Config.AD_LAUNCH_COUNT&&time-State.getLastAdShowTime()>Config.AD_PERIOD){
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mInterstitial.isLoaded()) {
                        mInterstitial.show();
                        // The time is stored only after a real show, so a missed show does not
                        // restart the wait.
                        State.setLastAdShowTime(System.currentTimeMillis());
                    }
                }
            });

        }
    }
    /**
     * Replaces whatever is in folder_container with a new SongFragment for the folder, tagged and
     * stacked as "song_list" so Back brings the folder list back. mFolderFragment still refers to
     * the replaced fragment.
     */
    public void showTrackFragment(Folder item) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction tr = fm.beginTransaction();
        SongFragment songListFragment=new SongFragment();
        songListFragment.setFolder(item);
        tr.replace(R.id.folder_container, songListFragment, "song_list");
        tr.addToBackStack("song_list");
        tr.commit();
        showBasicAd();

    }

}
