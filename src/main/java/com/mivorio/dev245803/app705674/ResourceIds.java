package com.mivorio.dev245803.app705674;

/**
 * The styleable attribute arrays that the custom views read.
 */
final class ResourceIds {

    /**
     * Aliases of the generated styleable arrays, one for each custom view that reads attributes.
     */
    static final class StyleAttributes {
        static final int[] ScrimInsetsFrameLayout = R.styleable.ScrimInsetsFrameLayout;
        static final int[] TintableImageView = R.styleable.TintableImageView;
        static final int[] SlidingPanel = R.styleable.SlidingPanel;
    }
}
