// Stand-in for the ad network's interstitial listener (the real SDK is not available here).
package net.zucks.listener;

public interface AdInterstitialListener {
    void onReceiveAd();

    void onLoadFailure(Exception e);

    void onShowAd();

    void onShowFailure(Exception e);

    void onTapAd();

    void onCloseAd();

    void onCancelDisplayRate();
}
