package com.mivorio.dev245803.app705674;

/**
 * What a player can do with what it plays.
 */
interface PlayerFeatures {

    enum Feature { SEEK_TO }

    /**
     * True when the player can do the feature with what it now plays.
     */
    boolean supports(Feature feature);
}
