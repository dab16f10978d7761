/*
 * Stand-in for the ad SDK's banner listener (the SDK is not served, and ad services are not rebuilt).
 */
package com.qq.e.ads.banner;

public interface BannerADListener {
    void onADReceiv();

    void onADExposure();

    void onADClosed();

    void onADClicked();

    void onADCloseOverlay();

    void onADLeftApplication();

    void onADOpenOverlay();

    void onNoAD(int errorCode);
}
