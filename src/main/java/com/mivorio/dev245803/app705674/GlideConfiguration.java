/*
 * Assigns PREFER_ARGB_8888 to the builder's field g.
 */
package com.mivorio.dev245803.app705674;

import com.bumptech.glide.GlideBuilder;

public class GlideConfiguration implements com.bumptech.glide.d.a {

	@Override
	public final void a(GlideBuilder builder) {
		builder.g = com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888;
	}
}
