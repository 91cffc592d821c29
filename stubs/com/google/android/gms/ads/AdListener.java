/*
 * Stand-in for Google Mobile Ads' AdListener (ad service not rebuilt): the callbacks an ad
 * reports to, each empty by default.
 */
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdClosed() {
    }

    public void onAdLeftApplication() {
    }
}
