package com.google.android.gms.ads;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

/**
 * Stand-in for the ads service's interstitial, which can't be reached here. A load succeeds at
 * once while the device has a connected network and fails with a network error without one;
 * show() of a loaded ad opens and closes it through the listener.
 */
public class InterstitialAd {
    private static final String TAG = "InterstitialAd";
    private final Context mContext;
    private AdListener mListener = new AdListener() {
    };
    private String mAdUnitId;
    private boolean mLoaded;

    public InterstitialAd(Context context) {
        mContext = context;
    }

    public void setAdUnitId(String adUnitId) {
        mAdUnitId = adUnitId;
    }

    public void setAdListener(AdListener listener) {
        mListener = listener;
    }

    public boolean isLoaded() {
        return mLoaded;
    }

    /**
     * Unlike the Play services ad, the result is reported before loadAd returns.
     */
    public void loadAd(AdRequest request) {
        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        if (network != null && network.isConnected()) {
            mLoaded = true;
            mListener.onAdLoaded();
        } else {
            mListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NETWORK_ERROR);
        }
    }

    public void show() {
        if (mLoaded) {
            Log.i(TAG, "showing ad " + mAdUnitId);
            mLoaded = false;
            mListener.onAdOpened();
            mListener.onAdClosed();
        }
    }
}
