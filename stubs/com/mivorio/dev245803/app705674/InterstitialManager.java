package com.mivorio.dev245803.app705674;

/**
 * Stand-in for the ad service's interstitial manager: no ad is loaded, so there is nothing to
 * update.
 */
final class InterstitialManager {

    static void update() {
    }
}
