package com.bumptech.glide.d;

import com.bumptech.glide.GlideBuilder;

/**
 * Stand-in for Glide's module interface under its shortened name: a module that configures the
 * GlideBuilder before Glide is built.
 */
public interface a {

    void a(GlideBuilder builder);
}
