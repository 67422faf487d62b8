package com.bumptech.glide;

import com.bumptech.glide.load.DecodeFormat;

/**
 * Stand-in for Glide's GlideBuilder: holds the settings that modules set.
 */
public class GlideBuilder {

    /** The format bitmaps are decoded in. */
    public DecodeFormat g = DecodeFormat.DEFAULT;
}
