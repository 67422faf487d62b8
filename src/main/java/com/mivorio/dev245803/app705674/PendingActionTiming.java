package com.mivorio.dev245803.app705674;

/**
 * When an interstitial's pending action runs: before the ad shows, right after it shows, when it
 * completes or when it is dismissed.
 */
final class PendingActionTiming {
    /**
     * Plain int constants compared by value, so each must stay distinct.
     */
    static final int BEFORE_SHOW = 0;
    static final int AFTER_SHOW = 1;
    static final int ON_COMPLETE = 2;
    static final int ON_DISMISS = 3;
}
