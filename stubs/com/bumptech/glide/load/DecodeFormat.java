package com.bumptech.glide.load;

/**
 * Stand-in for Glide's DecodeFormat: the bitmap formats a decode may prefer.
 */
public enum DecodeFormat {
    PREFER_ARGB_8888,
    PREFER_RGB_565;

    public static final DecodeFormat DEFAULT = PREFER_RGB_565;
}
