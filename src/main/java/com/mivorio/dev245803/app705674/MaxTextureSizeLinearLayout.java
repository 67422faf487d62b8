/*
 * Records the canvas's maximum bitmap width and height into MaxTextureSize on the first
 * hardware-accelerated draw. It then turns drawing off so later passes skip onDraw.
 */
package com.mivorio.dev245803.app705674;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class MaxTextureSizeLinearLayout extends LinearLayout {
	
	public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			if (canvas.isHardwareAccelerated()) {
				MaxTextureSize.width = canvas.getMaximumBitmapWidth();
				MaxTextureSize.height = canvas.getMaximumBitmapHeight();
			}
		}
		// Called even without hardware acceleration, so onDraw only gets one chance to record the
		// sizes.
		setWillNotDraw(true);
	}
	
	private void init() {
		// LinearLayout normally skips onDraw, so drawing is enabled here for onDraw to run at
		// least once.
		setWillNotDraw(false);
	}
}
