package com.mivorio.dev245803.app705674;

/**
 * The largest bitmap that a hardware-accelerated canvas can draw, as last seen by
 * MaxTextureSizeLinearLayout; 0 until one was seen.
 */
final class MaxTextureSize {
	/**
	 * These are static, so every screen in the process shares the last values seen.
	 */
	static int width;
	static int height;
}
