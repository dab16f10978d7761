/*
 * Stand-in for the ad SDK's banner sizes (the SDK is not served, and ad services are not rebuilt).
 */
package com.qq.e.ads.banner;

public enum ADSize {
    BANNER
}
